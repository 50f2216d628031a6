/*
 * Streams audio from a raw resource or a file to a TCP server on a background thread. It connects
 * with retries and then sends one 8000-byte chunk per second, each framed by an "audio,8000"
 * header line and a trailing CRLF. The public flags are shared with the caller: isTerminate ends
 * both the retries and the send loop, and isEnable pauses sending without ending the stream.
 * Callback.onMusicPlayStop runs when streaming ends or the connection fails.
 */
package com.torvotro.android.babymonitor.ui.music;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class MusicPlay {
	/**
	 * Chunk size in bytes. At one chunk per second this sends 8000 bytes a second.
	 */
	private static final int AUDIO_OUT_BYTE = 8000;
	public boolean isTerminate = false;
	/**
	 * While false, the send loop keeps sleeping without reading, so playback pauses in place.
	 */
	public boolean isEnable = false;
	public boolean needFlush = false;
	String ip, port;
	protected InputStream mInputStream;
	protected Callback done;
	protected boolean isPlaying;
	Socket socket;

	public interface Callback {
		public void onMusicPlayStop();
	}

	protected Context mContext;

	public MusicPlay(Context context, String ip, String port, boolean enable, Callback done) {
		this.ip = ip;
		this.port = port;
		isEnable = enable;
		isTerminate = false;
		mContext = context;
		this.done = done;
	}

	public void stopMusic() {
		isTerminate = true;
	}

	/**
	 * Does nothing when there is no context, so no thread starts and no callback runs.
	 */
	public void playMusic(int songId) {
		if (mContext != null) {
			mInputStream = mContext.getResources().openRawResource(songId);
			playMusicThread();
		}
	}

	/**
	 * If the file is missing, only a stack trace is printed, no thread starts and the callback is
	 * not called.
	 */
	public void playMusic(String songPath) {
		try {
			mInputStream = new BufferedInputStream(new FileInputStream(songPath));
			playMusicThread();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	public void playMusicThread() {
		Thread streamThread = new Thread(new Runnable() {
			@Override
			public void run() {
				isPlaying = true;
				if (!connectSocket(ip, port)) {
					Log.d("bamboo", "Connect socket failed");
					try {
						mInputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					done.onMusicPlayStop();
					isPlaying = false;
					return;
				}

				OutputStream os = null;
				try {
					os = socket.getOutputStream();
				} catch (IOException e1) {
					e1.printStackTrace();
				}

				byte[] outBuffer = new byte[AUDIO_OUT_BYTE];
				// A chunk of zero bytes goes out before any audio is read.
				sendVoice(outBuffer, os);
				int totalTimes = 0;
				int currentTimes = 0;
				int audioSize;
				try {
					// The total size comes from available(), and only whole chunks are counted:
					// 20500 bytes gives 2 sends, and the last 4500 bytes are not sent.
					audioSize = mInputStream.available();
					totalTimes = audioSize / AUDIO_OUT_BYTE;
					Log.d("bamboo","audioSize = " + audioSize + ", totalTimes = " + totalTimes);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				while (!isTerminate && (currentTimes < totalTimes)) {
					if (isEnable) {
						try {
							mInputStream.read(outBuffer, 0, AUDIO_OUT_BYTE);
							sendVoice(outBuffer, os);
							currentTimes++;
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					try {
						// The one-second sleep paces the sends, and it also runs while paused.
						Thread.sleep(1000);
					} catch (InterruptedException ie) {
					}
				}

				try {
					if (os != null) {
						os.close();
					}
					mInputStream.close();
					mInputStream = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				// Runs on normal end and after stop. dispose then closes the socket.
				done.onMusicPlayStop();
				isPlaying = false;
				dispose();
			}

			private void sendVoice(byte[] outBuffer, OutputStream os) {
				String command = "audio,8000\r\n";
				try {
					os.write(command.getBytes());
					os.write(outBuffer, 0, AUDIO_OUT_BYTE);
					os.write("\r\n".getBytes());
				} catch (IOException e) {
					e.printStackTrace();
					Log.d("bamboo", e.toString());
				}
			}
		});
		streamThread.start();
	}

	/**
	 * Tries up to 10 times, with a 10-second connect timeout and a 3-second wait after each
	 * failure, so the worst case is about 130 seconds. It returns false early if isTerminate is
	 * set.
	 */
	private boolean connectSocket(String ip, String port) {
		boolean ret = true;
		int retryTime = 0;
		int maxRetryTime = 10; // Retry 10 times to connect server
		while (retryTime < maxRetryTime && !isTerminate) {
			// Create a socket on the first try and after a failed one
			if (socket == null) {
				socket = new Socket();
				InetSocketAddress isa = new InetSocketAddress(ip, Integer.parseInt(port));
				try {
					socket.connect(isa, 10000);
				} catch (IOException e) {
					e.printStackTrace();
					// closed and dropped, so the next try connects a new socket
					dispose();
				}
			}

			// Check socket is connected
			if (socket == null || !socket.isConnected()) {
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				retryTime++;
				continue;
			} else {
				Log.d("bamboo", "socket is connected");
				return ret;
			}
		}
		return false;
	}

	private void dispose() {
		try {
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		socket = null;
	}

	/**
	 * Has the same effect as stopMusic.
	 */
	public void stop() {
		isTerminate = true;
	}

	public boolean isPlaying() {
		return isPlaying;
	}

}
