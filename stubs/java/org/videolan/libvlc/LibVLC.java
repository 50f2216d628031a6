// Stand-in for libVLC's org.videolan.libvlc.LibVLC, the native video renderer. It decodes nothing:
// playMRL opens a TCP connection to the MRL's host and port (RTSP: sends OPTIONS and reads the
// status line) and posts the events a player gets; snapshot writes a blank PNG of the video size;
// recording writes a black clip (with silent sound for an mp4, as a camera records; Debian's ffmpeg
// program) until videoRecordStop.
package org.videolan.libvlc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Surface;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class LibVLC {
	public static final int defaultVolume = 100;

	private static final int VIDEO_WIDTH = 1280;
	private static final int VIDEO_HEIGHT = 720;
	private static final int TIMEOUT_MILLIS = 5000;

	private static LibVLC instance;
	private static Context appContext;

	private String mrl;
	private Socket connection;
	private boolean loaded = false;
	private boolean playing = false;
	private boolean paused = false;
	private long startMillis;
	private long pausedTime;
	private IVideoPlayer videoPlayer;
	private Process recorder;
	private int volume = defaultVolume;

	/**
	 * Unlike libVLC's getInstance, which can throw LibVlcException when the native library fails
	 * to load, this stub never throws and always hands back its one shared instance.
	 */
	public static synchronized LibVLC getInstance() throws LibVlcException {
		if (instance == null) {
			instance = new LibVLC();
		}
		return instance;
	}

	public static void setContext(Context context) {
		appContext = context;
	}

	static Context getAppContext() {
		return appContext;
	}

	/** The renderer writes no log. */
	public static void setLogPath(String args) {
	}

	public void setVerboseMode(boolean verbose) {
	}

	/**
	 * The body is empty here: libVLC's init starts the native library and may throw, but this stub
	 * needs no setup and never fails.
	 */
	public void init(Context context) throws LibVlcException {
	}

	public void destroy() {
		stop();
	}

	/**
	 * The surface is ignored because nothing is drawn. The player only hears the fixed 1280x720
	 * size, at once if a stream is already loaded, otherwise when playMRL succeeds.
	 */
	public synchronized void attachSurface(Surface surface, IVideoPlayer player) {
		videoPlayer = player;
		if (loaded) {
			player.setSurfaceSize(VIDEO_WIDTH, VIDEO_HEIGHT, VIDEO_WIDTH, VIDEO_HEIGHT, 1, 1);
		}
	}

	public synchronized void detachSurface() {
		videoPlayer = null;
	}

	/**
	 * The volume is only stored and always reported as success. No sound is produced, unlike in
	 * libVLC.
	 */
	public synchronized int setVolume(int volume) {
		this.volume = volume;
		return 0;
	}

	public void setAudioVolume(int volume) {
		setVolume(volume);
	}

	/**
	 * libVLC returns from playMRL and plays on its own threads. This stub blocks the caller while
	 * it connects and, for RTSP, while it waits for the OPTIONS answer, up to 5000 ms for each.
	 */
	public void playMRL(String mrl) {
		synchronized (this) {
			closeConnection();
			this.mrl = mrl;
		}
		Socket socket;
		try {
			socket = open(mrl);
		} catch (IOException e) {
			socket = null;
		}
		IVideoPlayer player;
		synchronized (this) {
			if (!mrl.equals(this.mrl)) {
				close(socket);
				return;
			}
			if (socket == null) {
				EventHandler.getInstance().callback(EventHandler.MediaPlayerEncounteredError);
				return;
			}
			connection = socket;
			loaded = true;
			playing = true;
			paused = false;
			startMillis = System.currentTimeMillis();
			player = videoPlayer;
		}
		watch(socket);
		EventHandler.getInstance().callback(EventHandler.MediaPlayerPlaying);
		if (player != null) {
			player.setSurfaceSize(VIDEO_WIDTH, VIDEO_HEIGHT, VIDEO_WIDTH, VIDEO_HEIGHT, 1, 1);
		}
		EventHandler.getInstance().callback(EventHandler.MediaPlayerVout);
	}

	/** Connects to the MRL's host and port; for RTSP also asks OPTIONS and wants a 200 answer. */
	private Socket open(String mrl) throws IOException {
		int schemeEnd = mrl.indexOf("://");
		String scheme = mrl.substring(0, schemeEnd).toLowerCase();
		String rest = mrl.substring(schemeEnd + 3);
		int slash = rest.indexOf('/');
		String authority = slash < 0 ? rest : rest.substring(0, slash);
		String path = slash < 0 ? "/" : rest.substring(slash);
		authority = authority.substring(authority.lastIndexOf('@') + 1);
		int colon = authority.lastIndexOf(':');
		String host = colon < 0 ? authority : authority.substring(0, colon);
		int port;
		if (colon >= 0) {
			port = Integer.parseInt(authority.substring(colon + 1));
		} else {
			port = scheme.equals("rtsp") ? 554 : 80;
		}

		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(host, port), TIMEOUT_MILLIS);
			if (scheme.equals("rtsp")) {
				socket.setSoTimeout(TIMEOUT_MILLIS);
				OutputStream out = socket.getOutputStream();
				out.write(("OPTIONS rtsp://" + authority + path + " RTSP/1.0\r\nCSeq: 1\r\nUser-Agent: LibVLC\r\n\r\n").getBytes("UTF-8"));
				out.flush();
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
				String status = in.readLine();
				if (status == null || !status.matches("RTSP/1\\.0 200( .*)?")) {
					throw new IOException("RTSP OPTIONS answered " + status);
				}
				String line;
				do {
					line = in.readLine();
				} while (line != null && line.length() > 0);
				socket.setSoTimeout(0);
			}
		} catch (IOException e) {
			socket.close();
			throw e;
		}
		return socket;
	}

	/** A connection the far end closes ends the playback with an error, as a dropped stream does. */
	private void watch(final Socket socket) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					InputStream in = socket.getInputStream();
					byte[] buffer = new byte[4096];
					while (in.read(buffer) >= 0) {
					}
				} catch (IOException e) {
				}
				boolean dropped;
				synchronized (LibVLC.this) {
					dropped = (connection == socket);
					if (dropped) {
						stopRecording();
						closeConnection();
					}
				}
				if (dropped) {
					EventHandler.getInstance().callback(EventHandler.MediaPlayerEncounteredError);
				}
			}
		}, "LibVLC-stream");
		thread.setDaemon(true);
		thread.start();
	}

	public void stop() {
		boolean wasLoaded;
		synchronized (this) {
			wasLoaded = loaded;
			mrl = null;
			stopRecording();
			closeConnection();
		}
		if (wasLoaded) {
			EventHandler.getInstance().callback(EventHandler.MediaPlayerStopped);
		}
	}

	private void closeConnection() {
		Socket socket = connection;
		connection = null;
		loaded = false;
		playing = false;
		paused = false;
		close(socket);
	}

	private static void close(Socket socket) {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	public void pause() {
		synchronized (this) {
			if (!playing) {
				return;
			}
			playing = false;
			paused = true;
			pausedTime = System.currentTimeMillis() - startMillis;
		}
		EventHandler.getInstance().callback(EventHandler.MediaPlayerPaused);
	}

	public void play() {
		synchronized (this) {
			if (!paused) {
				return;
			}
			paused = false;
			playing = true;
			startMillis = System.currentTimeMillis() - pausedTime;
		}
		EventHandler.getInstance().callback(EventHandler.MediaPlayerPlaying);
	}

	public synchronized boolean isPlaying() {
		return playing;
	}

	/** A live stream has no length: 0 while media is loaded, -1 when none is. */
	public synchronized long getLength() {
		return loaded ? 0 : -1;
	}

	public synchronized long getTime() {
		if (!loaded) {
			return 0;
		}
		return paused ? pausedTime : System.currentTimeMillis() - startMillis;
	}

	/**
	 * This is not a seek as in libVLC. It only shifts the clock that getTime reads, and it does so
	 * even when nothing is loaded.
	 */
	public synchronized void setTime(long time) {
		startMillis = System.currentTimeMillis() - time;
		pausedTime = time;
	}

	/** Writes a PNG of the video size; 0 on success, -1 when nothing plays or the file fails. */
	public int snapshot(String path) {
		if (!videoIsRecordable()) {
			return -1;
		}
		Bitmap bitmap = Bitmap.createBitmap(VIDEO_WIDTH, VIDEO_HEIGHT, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLACK);
		try {
			FileOutputStream out = new FileOutputStream(path);
			try {
				// PNG ignores the quality on Android; Robolectric's ImageIO takes 0 as full compression.
				bitmap.compress(Bitmap.CompressFormat.PNG, 0, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			return -1;
		} finally {
			bitmap.recycle();
		}
		return 0;
	}

	/** Records to base.mp4 (base.avi for a ".264" stream) until videoRecordStop. */
	public synchronized boolean videoRecordStart(String base) {
		if (!loaded || recorder != null) {
			return false;
		}
		String file = base + (mrl.endsWith(".264") ? ".avi" : ".mp4");
		// A camera's mp4 clip carries its sound first and the video second; its .264 stream has
		// no sound.
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("ffmpeg.path", "ffmpeg"), "-hide_banner", "-loglevel", "error", "-y", "-re"));
		if (file.endsWith(".mp4")) {
			command.addAll(Arrays.asList("-f", "lavfi", "-i", "anullsrc=r=8000:cl=mono"));
		}
		command.addAll(Arrays.asList("-f", "lavfi", "-i", "color=c=black:s=" + VIDEO_WIDTH + "x" + VIDEO_HEIGHT + ":r=15"));
		if (file.endsWith(".mp4")) {
			command.addAll(Arrays.asList("-map", "0:a", "-map", "1:v"));
		}
		command.addAll(Arrays.asList("-c:v", "mpeg4", "-c:a", "aac", file));
		ProcessBuilder builder = new ProcessBuilder(command);
		builder.redirectErrorStream(true);
		builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
		try {
			recorder = builder.start();
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	public synchronized boolean videoRecordStop() {
		return stopRecording();
	}

	/** ffmpeg ends the file properly on "q". */
	private boolean stopRecording() {
		Process process = recorder;
		if (process == null) {
			return false;
		}
		recorder = null;
		try {
			OutputStream in = process.getOutputStream();
			in.write('q');
			in.close();
			if (!process.waitFor(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)) {
				process.destroy();
			}
		} catch (IOException e) {
			process.destroy();
		} catch (InterruptedException e) {
			process.destroy();
		}
		return true;
	}

	public synchronized boolean videoIsRecording() {
		return recorder != null;
	}

	public synchronized boolean videoIsRecordable() {
		return loaded;
	}

	public Map<String, Object> getStats() {
		return new HashMap<String, Object>();
	}
}
