/*
 * Shows a source as a series of still images: every 500 ms a Timer task fetches the playback's mrl
 * over HTTP, decodes it scaled toward the player size and posts the bitmap to uiHandler. uiHandler
 * puts the bitmap into a weakly held ImageView and recycles the one it replaces. State becomes
 * Playing on the first decoded image and returns to NormalStop on stop or after five failed
 * fetches in a row. Every state change goes to the registered listeners, and milestones go to the
 * SnapshotPlayerHandler. setPlayback must come before play; attachImageView supplies the view and
 * target size.
 */
package com.syvavio.android.media;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SnapshotPlayer implements StatefulPlayer {

	/**
	 * Applied separately to connecting and to reading.
	 */
	private static final int TIMEOUT_IN_MILLIS = 4000;
	private static final int SNAPSHOT_PERIOD_IN_MILLIS = 500;
	/**
	 * Counts consecutive failures; any decoded image resets it.
	 */
	private static final int SNAPSHOT_FAIL_LIMIT = 5;

	private static final int SNAPSHOT_PLAYER_POST_CHANGE_SNAPSHOT_SIZE = 1;
	private static final int SNAPSHOT_PLAYER_POST_SNAPSHOT = 2;

	private Playback playback;
	private StatefulPlayer.PlayerState playerState;
	private CopyOnWriteArrayList<MediaPlayer.PlayerStateListener> playerStateListeners = new CopyOnWriteArrayList<MediaPlayer.PlayerStateListener>();
	private SnapshotPlayerHandler snapshotPlayerHandler;
	/**
	 * A weak reference, so the player does not keep the view alive; getImageView yields null once
	 * the view is collected.
	 */
	private WeakReference<ImageView> imageViewReference;
	private HttpURLConnection mURLConnection;

	private Activity activity;

	private int playerWidth;
	private int playerHeight;

	/**
	 * Bound to the Looper of the thread that builds the player, so the view updates here run on
	 * that thread.
	 */
	private Handler uiHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			boolean retVal = true;
			switch (msg.what) {
			case SNAPSHOT_PLAYER_POST_CHANGE_SNAPSHOT_SIZE:
				changeSnapshotSize();
				break;
			case SNAPSHOT_PLAYER_POST_SNAPSHOT:
				// The previous bitmap is recycled only after the new one is set, so the view never
				// shows a recycled bitmap; with no view, the new bitmap is not kept.
				Bitmap bitmap = (Bitmap) msg.obj;
				ImageView imageView = getImageView();
				if (imageView != null) {
					imageView.setImageBitmap(bitmap);
					if (mLastSnapshot != null) {
						mLastSnapshot.recycle();
					}
					mLastSnapshot = bitmap;
				}
				break;
			default:
				retVal = false;
			}
			return retVal;
		}
	});

	private TimerTask snapshotPlayerTimerTask;
	Bitmap mLastSnapshot;
	private Timer timer;
	/**
	 * Checked by the task before posting, so an image fetched just before stop is dropped.
	 */
	private boolean running = false;
	private int failCount = 0;

	public SnapshotPlayer() {
		// No listener can be registered yet, so this sets the state without notifying anyone.
		setPlayerState(StatefulPlayer.PlayerState.PlayerStateNormalStop);
	}

	public void setSnapshotPlayerHandler(SnapshotPlayerHandler snapshotPlayerHandler) {
		this.snapshotPlayerHandler = snapshotPlayerHandler;
	}

	public void setPlayback(Playback playback) {
		this.playback = playback;
	}

	public void attachImageView(ImageView imageView, int width, int height, Activity activity) {
		imageViewReference = new WeakReference<ImageView>(imageView);
		this.playerWidth = width;
		this.playerHeight = height;
		this.activity = activity;
	}

	public void detachImageView() {
		// Only the activity is cleared, which makes changeSnapshotSize a no-op; the view reference
		// stays.
		this.activity = null;
	}

	/**
	 * Callable from any thread; the resize runs on uiHandler's thread.
	 */
	public void postChangeSnapshotSize() {
		Message msg = new Message();
		msg.what = SNAPSHOT_PLAYER_POST_CHANGE_SNAPSHOT_SIZE;
		uiHandler.sendMessage(msg);
	}

	/**
	 * Landscape sizes the view to the full display; portrait uses the size given to
	 * attachImageView. Example: a 1920x1080 landscape display gives 1920x1080, while portrait uses
	 * playerWidth x playerHeight.
	 */
	private void changeSnapshotSize() {
		if (activity != null) {
			DisplayMetrics dm = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
			int screenWidth = dm.widthPixels;
			int screenHeight = dm.heightPixels;
			// A zero dimension makes the product zero, so the resize is skipped.
			if (screenWidth * screenHeight == 0) return;

			int targetWidth;
			int targetHeight;
			boolean landscape = false;
			DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
			if (metrics.widthPixels > metrics.heightPixels) {
				landscape = true;
			}
			if (landscape) {
				targetWidth = screenWidth;
				targetHeight = screenHeight;
			} else {
				targetWidth = playerWidth;
				targetHeight = playerHeight;
			}

			ImageView imageView = getImageView();
			if (imageView != null) {
				ViewGroup.LayoutParams lp = imageView.getLayoutParams();
				lp.width = targetWidth;
				lp.height = targetHeight;
				imageView.setLayoutParams(lp);
			}
		}
	}

	private ImageView getImageView() {
		ImageView imageView = null;
		if (imageViewReference != null) {
			imageView = imageViewReference.get();
			if (imageView != null) {
				return imageView;
			}
		}
		return null;
	}

	public void play() {
		// Stopping first tears down any earlier timer and connection, so play also restarts. State
		// stays as is until the first image arrives.
		stop();
		if (snapshotPlayerHandler != null) {
			snapshotPlayerHandler.snapshotPlayerPlayOn(playback);
		}
		snapshotPlayerTimerTask = new SnapshotPlayerTimerTask();
		// each play has its own timer, whose thread stop() ends; a player never played has none
		timer = new Timer();
		try {
			// A zero delay fetches the first image at once; Timer.schedule repeats with a fixed
			// delay after each run.
			timer.schedule(snapshotPlayerTimerTask, 0, SNAPSHOT_PERIOD_IN_MILLIS);
		} catch (IllegalStateException e) {
		}
		running = true;
	}

	/**
	 * The stopped callback and the state change happen only when a task was active; failCount is
	 * reset either way. disconnect aborts a download in progress.
	 */
	public void stop() {
		running = false;
		if (timer != null) {
			timer.cancel();
		}
		if (mURLConnection != null) {
			mURLConnection.disconnect();
		}
		if (snapshotPlayerTimerTask != null) {
			snapshotPlayerTimerTask.cancel();
			snapshotPlayerTimerTask = null;
			if (snapshotPlayerHandler != null) {
				snapshotPlayerHandler.snapshotPlayerStopped();
			}
			setPlayerState(PlayerState.PlayerStateNormalStop);
		}
		failCount = 0;
	}

	private class SnapshotPlayerTimerTask extends TimerTask {
		private Lock lock = new ReentrantLock();

		@Override
		public void run() {
			// tryLock skips the tick instead of waiting when the lock is already held.
			if (lock.tryLock()) {
				try {
					Bitmap bitmap = getSnapshot();
					if (running && bitmap != null) {
						Message msg = new Message();
						msg.what = SNAPSHOT_PLAYER_POST_SNAPSHOT;
						msg.obj = bitmap;
						uiHandler.sendMessage(msg);
					}
				} finally {
					lock.unlock();
				}
			}
		}
	}

	/**
	 * Picks a power-of-two factor that keeps both decoded sides at least the requested size.
	 * Example: 1280x720 against 320x180 halves to 640x360. At factor 1, 640>320 and 360>180, so it
	 * becomes 2; at 2, 320>320 fails, so it returns 2 and the image decodes at 640x360.
	 */
	private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;
			while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	private Bitmap decodeSampledBitmapFromStream(InputStream is) {
		// Buffers the whole stream in an array that grows to twice the needed size. Example: reads
		// of 1024 bytes grow it to 2048, then 6144. An IOException keeps what was read so far.
		byte[] bytearray = new byte[0];
		byte[] buf = new byte[1024];
		int n;
		int totalRead = 0;
		try {
			while ((n = is.read(buf)) > -1) {
				if (n != 0) {
					if (totalRead + n > bytearray.length) {
						byte[] newbuf = new byte[(totalRead + n) * 2];
						System.arraycopy(bytearray, 0, newbuf, 0, totalRead);
						bytearray = newbuf;
					}
					System.arraycopy(buf, 0, bytearray, totalRead, n);
					totalRead += n;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// The first pass reads only the dimensions; the second decodes at the chosen sample size.
		BitmapFactory.decodeByteArray(bytearray, 0, totalRead, options);
		options.inSampleSize = calculateInSampleSize(options, playerWidth, playerHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(bytearray, 0, totalRead, options);
	}

	/**
	 * Opens a fresh connection, replacing the shared one, and returns its stream, or null when
	 * opening fails.
	 */
	public InputStream getFile() {
		InputStream is = null;
		initConnection();
		try {
			is = mURLConnection.getInputStream();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return is;
	}

	/**
	 * Each call opens a new connection. A decoded image resets failCount and, on the first success
	 * only, moves the state to Playing and notifies the handler. A null image or an exception
	 * counts as one failure; the fifth in a row reports an error and stops the player.
	 */
	public Bitmap getSnapshot() {
		Bitmap bitmap = null;
		initConnection();
		try {
			if (mURLConnection != null) {
				InputStream is = mURLConnection.getInputStream();
				if (is != null) {
					bitmap = decodeSampledBitmapFromStream(is);
					if (bitmap != null) {
						failCount = 0;
						if (getPlayerState() != PlayerState.PlayerStatePlaying) {
							setPlayerState(PlayerState.PlayerStatePlaying);
							if (snapshotPlayerHandler != null) {
								snapshotPlayerHandler.snapshotPlayerPlaying();
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			bitmap = null;
		}

		if (bitmap == null) {
			failCount++;
			if (failCount >= SNAPSHOT_FAIL_LIMIT) {
				setPlayerState(PlayerState.PlayerStateNormalStop);
				if (snapshotPlayerHandler != null) {
					snapshotPlayerHandler.snapshotPlayerEncounteredError();
				}
				stop();
			}
		}
		return bitmap;
	}

	/**
	 * Disconnects the previous connection before opening a new one. Errors are printed and not
	 * rethrown, and a null playback is not guarded.
	 */
	private void initConnection() {
		if (mURLConnection != null) {
			mURLConnection.disconnect();
		}
		URL url;
		try {
			url = new URL(playback.mrl);
			mURLConnection = (HttpURLConnection) url.openConnection();
			mURLConnection.setConnectTimeout(TIMEOUT_IN_MILLIS);
			mURLConnection.setReadTimeout(TIMEOUT_IN_MILLIS);
			mURLConnection.connect();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public PlayerState getPlayerState() {
		return this.playerState;
	}

	@Override
	public void setPlayerState(PlayerState playerState) {
		// Listeners are called synchronously on the calling thread, which may be the timer thread.
		// The copy-on-write list lets them register or unregister during notification.
		this.playerState = playerState;
		for (MediaPlayer.PlayerStateListener listener : playerStateListeners) {
			listener.onStateChange(playerState);
		}
	}

	public void addPlayerStateListener(MediaPlayer.PlayerStateListener listener) {
		this.playerStateListeners.add(listener);
	}

	public void removePlayerStateListener(MediaPlayer.PlayerStateListener listener) {
		this.playerStateListeners.remove(listener);
	}

	/**
	 * Removes every listener at once.
	 */
	public void removePlayerStateListener() {
		this.playerStateListeners.clear();
	}

	/**
	 * Callbacks run on whichever thread triggers them: the caller of play or stop, or the timer
	 * thread.
	 */
	public interface SnapshotPlayerHandler {
		void snapshotPlayerPlayOn(Playback playback);

		void snapshotPlayerPlaying();

		void snapshotPlayerStopped();

		void snapshotPlayerEncounteredError();
	}
}
