/*
 * Wraps the LibVLC native player in a process-wide singleton that owns an inflated layout with a
 * video surface and a zoomable frame. Playback commands run on a dedicated looper thread: start
 * and stop post tasks to its handler, so the tasks run one at a time in posting order and the
 * caller returns at once. Native events arrive at vlcEventHandler, which updates the paused and
 * ended flags and the player state, then calls the MediaPlayerHandler. The expected order is
 * getInstance, init, attachParentView, then setPlaylist and play, and surface size changes are
 * recomputed on the UI thread of the attached activity.
 */
package com.syvavio.android.media;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.syvavio.R;
import com.syvavio.android.view.ZoomView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.videolan.libvlc.EventHandler;
import org.videolan.libvlc.IVideoPlayer;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.LibVlcException;

/**
 * 将JNI提供的媒体播放器进行封装。对上层提供更方便的API接口
 * 
 * 
 */
public class MediaPlayer implements IVideoPlayer , StatefulPlayer{
	/**
	 * Passed to setVerboseMode each time init runs.
	 */
	private final boolean LIBVLC_VERBOSE_MODE = true;
	private static MediaPlayer instance;
	public LibVLC libVlc;
	private SurfaceView vlcSurfaceView;
	private SurfaceHolder vlcSurfaceHolder;

	private ZoomView mSurfaceFrame;

	private View rootView = null;
	/**
	 * The no-argument Handler constructor binds to the looper of the thread that constructs the
	 * player. The first getInstance call must therefore come from a thread with a looper, normally
	 * the main thread, and VLC events are then handled on that thread.
	 */
	private Handler vlcEventHandler = new VlcEventHandler(this);
	/**
	 * Set when VLC reports a pause, and cleared on playing, stopped, end or error. play() reads it
	 * to choose between resuming and restarting the current item.
	 */
	private boolean isMediaPlayerPaused = false;
	/**
	 * Set on end of media or on error. While it is true, a Stopped event is reported as
	 * PlayerStateErrorStop and Vout events are ignored.
	 */
	private boolean isMediaPlayerEnd = false;

	private List<Playback> mediaPlaylist = null;
	/**
	 * -1 means nothing is selected. validatePlaylist treats any negative index as no playlist, so
	 * previous, next and the start task then do nothing.
	 */
	private int currentMediaPlaylistIndex = -1;

	private MediaPlayerHandler mediaPlayerHandler;

	/**
	 * Coded size of the video, which together with the visible size and the mSarNum/mSarDen ratio
	 * below holds what setSurfaceSize last received. It stays zero until then, which makes
	 * changeSurfaceSize return early.
	 */
	private int videoWidth = 0;
	private int videoHeight = 0;
	private int mVideoVisibleHeight = 0;
	private int mVideoVisibleWidth = 0;
	private int mSarNum = 0;
	private int mSarDen = 0;

	/**
	 * 1.0 表示原视频大小,2.0 表示放大到2倍
	 */
	private float scale = 1.0f;

	private ZoomView.OnZoomListener listener;

	private static enum SURFACE_DISPLAY_MODE {
		SURFACE_ORIGINAL, SURFACE_FIT_HORIZONTAL, SURFACE_FIT_VERTICAL, SURFACE_FILL, SURFACE_16_9, SURFACE_4_3
	}

	/**
	 * Chosen again by detectOrientation on each size change: fit vertical in landscape, fit
	 * horizontal in portrait.
	 */
	private SURFACE_DISPLAY_MODE currentSurfaceMode;
	private Activity activity;

	private StatefulPlayer.PlayerState playerState;

	/**
	 * Listeners are called synchronously, in insertion order, on whatever thread calls
	 * setPlayerState.
	 */
	private ArrayList<PlayerStateListener> playerStateListeners = new ArrayList<MediaPlayer.PlayerStateListener>();

	/**
	 * The looper thread starts here, and the constructor waits until run() has set mHandler, so a
	 * start or stop posted immediately after construction finds it.
	 */
	private MediaPlayer() {
		// No listener can be registered yet, so this only records and logs the initial state.
		setPlayerState(StatefulPlayer.PlayerState.PlayerStateNormalStop);
		thread.start();
		synchronized (thread) {
			// The loop guards against spurious wake-ups. An interrupt is swallowed and the wait
			// resumes, so the handler exists once the constructor returns.
			while (thread.mHandler == null) {
				try {
					thread.wait();
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * Field initialisers run before the constructor body, so the thread object already exists when
	 * the constructor starts it, even though it is declared below.
	 */
	LooperThread thread = new LooperThread();

	public static MediaPlayer getInstance() {
		// Locking on the class ensures that concurrent first calls create only one player.
		synchronized (MediaPlayer.class) {
			if (null == instance) {
				instance = new MediaPlayer();
			}
			return instance;
		}
	}

	public static void setLogPath(String path) {
		// The path is turned into a command-line style option before it is handed to LibVLC.
		String args = "--logfile=" + path;
		LibVLC.setLogPath(args);
	}

	@SuppressLint("InflateParams")
	public void init(Context context) {
		// The layout is inflated only once, so repeated init calls keep the same views and
		// surface. The LibVLC context and initialisation below run on every call.
		if (rootView == null) {
			LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rootView = mInflater.inflate(R.layout.layout_media_player, null);
			if (rootView == null) {
				return;
			}
			initPlayerView(context);
		}

		// A LibVlcException raised during setup is caught here and not rethrown.
		try {
			LibVLC.setContext(context);
			libVlc = LibVLC.getInstance();
			libVlc.setVerboseMode(LIBVLC_VERBOSE_MODE);
			libVlc.init(context);
		} catch (LibVlcException e) {
		}
	}

	private void initPlayerView(Context context) {
		vlcSurfaceView = (SurfaceView) rootView.findViewById(R.id.player_surface);
		vlcSurfaceHolder = vlcSurfaceView.getHolder();
		// Keeps the screen on while the surface is shown. The callback attaches the native output
		// to the surface and detaches it as the surface changes.
		vlcSurfaceHolder.setKeepScreenOn(true);
		vlcSurfaceHolder.addCallback(vlcSurfaceHolderCallback);
		vlcSurfaceHolder.setFormat(getFormat(1));
		vlcSurfaceView.setVisibility(View.VISIBLE);

		mSurfaceFrame = (ZoomView) rootView.findViewById(R.id.player_surface_frame);
		mSurfaceFrame.addOnZoomListener(new ZoomView.OnZoomListener() {

			@Override
			public void onTrans(float x, float y) {
				if (listener != null) {
					listener.onTrans(x, y);
				}
			}

			@Override
			public void onScale(float scale) {
				// The size is recomputed only when a gesture changes the scale, but the outer
				// listener is told on every call.
				if (MediaPlayer.this.scale != scale) {
					MediaPlayer.this.scale = scale;
					changeSurfaceSize();
				}
				if (listener != null) {
					listener.onScale(scale);
				}
			}
		});

		// This has no effect until attachParentView has set the activity, because
		// postChangeSurfaceSize checks for it.
		postChangeSurfaceSize();
	}

	public float getZoom() {
		return scale;
	}

	/**
	 * Unlike a pinch, this stores the scale and notifies the listener without resizing anything.
	 * The new scale applies on the next changeSurfaceSize.
	 */
	public void setZoom(float scale) {
		this.scale = scale;
		if (listener != null) {
			listener.onScale(scale);
		}
	}

	/**
	 * Only one outer listener is kept, so a second call replaces the first.
	 */
	public void addOnZoomListener(ZoomView.OnZoomListener listener) {
		this.listener = listener;
	}

	private SurfaceHolder.Callback vlcSurfaceHolderCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			// Runs on every size or format change and hands the new Surface to LibVLC, with this
			// player as its IVideoPlayer.
			libVlc.attachSurface(holder.getSurface(), MediaPlayer.this);
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Detaches the native output so it no longer draws to a surface that is being
			// destroyed.
			libVlc.detachSurface();
		}
	};

	/**
	 * Maps a surface format code to the pixel format passed to the surface
	 * holder. Unknown codes are returned unchanged.
	 */
	private int getFormat(int fmt) {
		// Most codes map to themselves and the rest are remapped. For example, 5 becomes 1, 22
		// becomes 20, and 32, 33 and 34 all become 17.
		switch (fmt) {
		case 1:
			fmt = 1;
			break;
		case 2:
			fmt = 2;
			break;
		case 3:
			fmt = 3;
			break;
		case 4:
			fmt = 4;
			break;
		case 5:
			fmt = 1;
			break;
		case 6:
			fmt = 6;
			break;
		case 7:
			fmt = 7;
			break;
		case 16:
			fmt = 16;
			break;
		case 17:
			fmt = 17;
			break;
		case 20:
			fmt = 20;
			break;
		case 22:
			fmt = 20;
			break;
		case 32:
			fmt = 17;
			break;
		case 33:
			fmt = 17;
			break;
		case 34:
			fmt = 17;
			break;
		case 35:
			fmt = 16;
			break;
		case 36:
			fmt = 842094169;
			break;
		default:
			break;
		}
		return fmt;
	}

	private void addVlcEventHandler() {
		EventHandler em = EventHandler.getInstance();
		// Registers with the shared EventHandler so that VLC events reach vlcEventHandler.
		// attachParentView calls this and detachParentView undoes it.
		em.addHandler(vlcEventHandler);
	}

	private void removeVlcEventHandler() {
		EventHandler em = EventHandler.getInstance();
		em.removeHandler(vlcEventHandler);
	}

	private ViewGroup parentView = null;

	public void attachParentView(ViewGroup parent, Activity activity) {
		this.activity = activity;
		rootView.setTag(activity);
		// A view can have only one parent, so rootView is removed from any previous container
		// before it is added to the new one.
		if ((rootView != null) && rootView.getParent() != null) {
			((ViewGroup) rootView.getParent()).removeView(rootView);
		}
		parent.addView(rootView);
		// Remembered so that detachParentView removes the view from exactly this container.
		parentView = parent;
		addVlcEventHandler();
	}

	public void detachParentView() {
		// Removing the handler first means no VLC event reaches the handler or the state listeners
		// after the detach.
		removeVlcEventHandler();
		if (parentView != null) {
			parentView.removeView(rootView);
			parentView = null;
		} else if ((rootView != null) && rootView.getParent() != null) {
			((ViewGroup) rootView.getParent()).removeView(rootView);
		}
		// With the activity cleared, postChangeSurfaceSize and changeSurfaceSize do nothing until
		// the next attach.
		activity = null;
	}

	public void destroy() {
		LibVLC.setContext(null);
		activity = null;
		// The steps below run only if init has set libVlc; otherwise instance and the looper
		// thread are left as they are.
		if (libVlc != null) {
			libVlc.destroy();
			// Quitting the looper ends the worker thread; tasks posted afterwards never run, so the
			// next getInstance makes a new player.
			thread.mHandler.getLooper().quit();
			libVlc = null;
			instance = null;
		}
	}

	public void setMediaPlayerHandler(MediaPlayerHandler handler) {
		mediaPlayerHandler = handler;
	}

	/**
	 * 接受上层传递的播放列表和将要播放的片段的播放位置
	 * 
	 * @param playlist
	 *            上层传入的播放列表，数据类型为Playback的列表
	 * @param playlistIndex
	 *            播放列表某个将要播放播放片段的位置(索引)
	 */
	public void setPlaylist(List<Playback> playlist, int playlistIndex) {
		currentMediaPlaylistIndex = playlistIndex;
		// The list is copied, so later changes to the caller's list do not affect playback. A null
		// playlist throws NullPointerException here.
		mediaPlaylist = new ArrayList<Playback>(playlist);
		if ((mediaPlaylist != null) && (mediaPlaylist.size() > 0)) {
		}
	}

	private boolean emptyPlaylist() {
		// True when there is no list, when the index is negative, or when the list has no items.
		return (!validatePlaylist()) || (mediaPlaylist.size() == 0);
	}

	/**
	 * Validate the existence of playlist and the playlist index
	 * 
	 * @return true if the playlist exists and the play index is not
	 *         negative. Otherwise return false.
	 */
	private boolean validatePlaylist() {
		return (mediaPlaylist != null) && (currentMediaPlaylistIndex >= 0);
	}

	private void start() {
		// This Thread is never started. It is posted as a Runnable, so run executes on the looper
		// thread after any earlier start or stop.
		Thread t = new Thread() {
			@Override
			public void run() {
				if (!emptyPlaylist()) {
					if (hasLoadedMedia()) {
						// Stop the previously loaded playback before playing
						// the next one.
						Log.e("bamboo", "In start(): LibVLC stop");
						libVlc.stop();
						Log.e("bamboo", "In start(): LibVLC stop finished");
					}
					Playback currentPlayback = mediaPlaylist.get(currentMediaPlaylistIndex);
					libVlc.setVolume(LibVLC.defaultVolume);
					libVlc.playMRL(currentPlayback.mrl);
					if ((mediaPlayerHandler != null) && (currentPlayback != null)) {
						// Called on the looper thread, not on the UI thread.
						mediaPlayerHandler.mediaPlayerPlayOn(currentPlayback);
					}
				}
			}
		};
		thread.mHandler.post(t);
		// The state changes at once on the calling thread, before the posted task has loaded
		// anything, and even if the playlist turns out to be empty.
		setPlayerState(StatefulPlayer.PlayerState.PlayerStatePlay);
	}

	public void setAudioVolume(int volume) {
		libVlc.setAudioVolume(volume);
	}

	/**
	 * Snapshot the video
	 * 
	 * @param dest
	 *            path
	 */
	public int snapshot(String dest) {
		return libVlc.snapshot(dest);
	}

	/**
	 * Start video recording
	 * 
	 * @param dst
	 *            path to store the video
	 * @return whether the recording starts successfully
	 */
	public boolean videoRecordStart(String dst) {
		return libVlc.videoRecordStart(dst);
	}

	/**
	 * stop the video recording
	 */
	public boolean videoRecordStop() {
		return libVlc.videoRecordStop();
	}

	/**
	 * whether the video is recording
	 */
	public boolean videoIsRecording() {
		return libVlc.videoIsRecording();
	}

	/**
	 * whether the video is recordable
	 */
	public boolean videoIsRecordable() {
		return libVlc.videoIsRecordable();
	}

	/**
	 * 判断MediaPlayer是否已经放置了播放内容,调用libVLC.getLength()
	 * 
	 * @return 若已经放置了任务，返回true, 若没有，返回false
	 */
	private boolean hasLoadedMedia() {
		// Only a length of exactly -1 counts as no media; any other value, including 0, counts as
		// loaded.
		return libVlc.getLength() != -1;
	}

	public void previous() {
		if (!emptyPlaylist()) {
			// Wraps around: with three items, index 0 moves to 2; any other index steps back by
			// one.
			currentMediaPlaylistIndex = currentMediaPlaylistIndex <= 0 ? mediaPlaylist.size() - 1 : currentMediaPlaylistIndex - 1;
			start();
		}
	}

	public void pause() {
		// Has no effect unless LibVLC reports that it is playing. The paused flag is set later, by
		// the Paused event.
		if (libVlc.isPlaying()) {
			libVlc.pause();
		}
	}

	public void play() {
		// Resumes the loaded item if VLC last reported a pause; otherwise start reloads the item
		// at the current index.
		if (isMediaPlayerPaused) {
			libVlc.play();
		} else {
			start();
		}
	}

	public void next() {
		if (!emptyPlaylist()) {
			// Wraps around: with three items, index 2 moves to 0.
			currentMediaPlaylistIndex = (currentMediaPlaylistIndex == mediaPlaylist.size() - 1) ? 0 : currentMediaPlaylistIndex + 1;
			start();
		}
	}

	public void replay() {
		// Restarts the current index from the beginning even while it is playing, because the
		// start task stops any loaded media first.
		start();
	}

	public void stop() {
		// No player state is set here; the state follows the Stopped event from VLC.
		Thread t = new Thread() {
			@Override
			public void run() {
				if (libVlc != null) {
					Log.e("bamboo", "LibVLC stop");
					long ms = System.currentTimeMillis();
					libVlc.stop();
					ms = (System.currentTimeMillis() - ms);
					Log.e("bamboo", "LibVLC stop takes " + ms + " ms");
				}
			}
		};
		// Queued behind any pending start task, so a play followed by a stop ends stopped.
		thread.mHandler.post(t);
	}

	public boolean isReachEnd() {
		return isMediaPlayerEnd;
	}

	/**
	 * 获取带宽信息
	 * 
	 * @return
	 */
	public Map<String, Object> getStats() {
		return libVlc.getStats();
	}

	@Override
	public void setSurfaceSize(int width, int height, int visible_width, int visible_height, int sar_num, int sar_den) {

		// As the IVideoPlayer callback, this stores the geometry and then posts the recompute to
		// the UI thread, because views may only be changed there.
		videoWidth = width;
		videoHeight = height;
		mVideoVisibleHeight = visible_height;
		mVideoVisibleWidth = visible_width;
		mSarNum = sar_num;
		mSarDen = sar_den;
		postChangeSurfaceSize();
	}

	public void postChangeSurfaceSize() {
		// Without an attached activity the request is dropped, not deferred.
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					changeSurfaceSize();
				}
			});
		}
	}

	/**
	 * Sizes the surface to the screen while keeping the video's aspect ratio, then multiplies by
	 * the zoom scale. Example: a 1080 by 1920 portrait screen and a 1280 by 720 video with a 1:1
	 * ratio give ar 1.778. Fit horizontal keeps dw at 1080 and sets dh to (int)(1080 / 1.778) =
	 * 607. At scale 2.0 the surface becomes 2160 by 1214, while the frame stays 1080 by 607.
	 */
	private void changeSurfaceSize() {
		if (activity != null) {
			// get screen size
			DisplayMetrics displaymetrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			int dw = displaymetrics.widthPixels;
			int dh = displaymetrics.heightPixels;

			detectOrientation();

			// sanity check
			if (dw * dh == 0 || videoWidth * videoHeight == 0) {
				return;
			}

			// compute the aspect ratio
			double ar, vw;
			// A ratio of exactly 1.0 means the visible width is used as is; otherwise the width is
			// stretched by the ratio. For example, 704 visible pixels at 12/11 give about 768, and
			// with 480 rows ar is about 1.6.
			double density = (double) mSarNum / (double) mSarDen;
			if (density == 1.0) {
				/* No indication about the density, assuming 1:1 */
				vw = mVideoVisibleWidth;
				ar = (double) mVideoVisibleWidth / (double) mVideoVisibleHeight;
			} else {
				/* Use the specified aspect ratio */
				vw = mVideoVisibleWidth * density;
				ar = vw / mVideoVisibleHeight;
			}

			// compute the display aspect ratio
			double dar = (double) dw / (double) dh;

			// The two fit modes use the video ratio. The 16:9 and 4:3 modes shrink whichever side
			// overflows, ORIGINAL uses the video's visible size, and SURFACE_FILL has no case, so
			// it keeps the full screen size.
			switch (currentSurfaceMode) {
			case SURFACE_FIT_HORIZONTAL:
				dh = (int) (dw / ar);
				break;
			case SURFACE_FIT_VERTICAL:
				dw = (int) (dh * ar);
				break;
			case SURFACE_16_9:
				ar = 16.0 / 9.0;
				if (dar < ar)
					dh = (int) (dw / ar);
				else
					dw = (int) (dh * ar);
				break;
			case SURFACE_4_3:
				ar = 4.0 / 3.0;
				if (dar < ar)
					dh = (int) (dw / ar);
				else
					dw = (int) (dh * ar);
				break;
			case SURFACE_ORIGINAL:
				dh = mVideoVisibleHeight;
				dw = (int) vw;
				break;
			}

			// binds displays the aspect ratio
			vlcSurfaceHolder.setFixedSize(videoWidth, videoHeight);

			ViewGroup.LayoutParams lp = vlcSurfaceView.getLayoutParams();

			// When the coded width exceeds the visible width, the view is widened in proportion,
			// so the visible part fills dw and the extra columns fall outside the frame.
			if (videoWidth == mVideoVisibleWidth) {
				lp.width = (int) (dw * scale);
			} else {
				lp.width = (int) (videoWidth * dw / mVideoVisibleWidth * scale);
			}

			// Example: with a coded height of 1088, a visible height of 1080 and dh of 1080, the
			// view is 1088 high at scale 1.0.
			if (videoHeight == mVideoVisibleHeight) {
				lp.height = (int) (dh * scale);
			} else {
				// The integer product videoHeight * dh is divided before the scale applies, so the
				// result is truncated twice.
				lp.height = (int) (videoHeight * dh / mVideoVisibleHeight * scale);
			}

			vlcSurfaceView.setLayoutParams(lp);

			// The frame gets the unscaled size, so at any scale above 1.0 the surface is larger
			// than its frame.
			lp = mSurfaceFrame.getLayoutParams();
			lp.width = dw;
			lp.height = dh;
			mSurfaceFrame.setLayoutParams(lp);

			vlcSurfaceView.invalidate();

			if (mediaPlayerHandler != null) {
				// Receives the unscaled frame size, not the scaled surface size.
				mediaPlayerHandler.mediaPlayerSizeChange(dw, dh);
			}
		}
	}

	/**
	 * 判断设备的方向
	 */
	private void detectOrientation() {
		// Uses the resources' metrics, which are separate from the window display metrics the
		// caller reads.
		Resources res = activity.getResources();
		DisplayMetrics metrics = res.getDisplayMetrics();
		if (metrics.widthPixels > metrics.heightPixels) {
			currentSurfaceMode = SURFACE_DISPLAY_MODE.SURFACE_FIT_VERTICAL;
		} else {
			currentSurfaceMode = SURFACE_DISPLAY_MODE.SURFACE_FIT_HORIZONTAL;
		}
	}

	/**
	 * mediaPlayerPlayOn is called on the looper thread, mediaPlayerSizeChange from
	 * changeSurfaceSize, and the rest from vlcEventHandler.
	 */
	public interface MediaPlayerHandler {
		void mediaPlayerSizeChange(int width, int height);

		void mediaPlayerPlayOn(Playback playback);

		void mediaPlayerEndReached();

		void mediaPlayerPlaying();

		void mediaPlayerPaused();

		void mediaPlayerStopped();

		void mediaPlayerEncounteredError();
	}

	/**
	 * Holds a strong reference to the player, and reads the event id from the message data under
	 * the key "event".
	 */
	private static class VlcEventHandler extends Handler {
		private MediaPlayer mediaPlayer;

		public VlcEventHandler(MediaPlayer mp) {
			mediaPlayer = mp;
		}

		@Override
		public void handleMessage(Message msg) {
			int eventId = msg.getData().getInt("event");
			switch (eventId) {
			case EventHandler.MediaPlayerPlaying:
				Log.i("jintin", "MediaPlayerPlaying");
				// Playing is reported to listeners here only when resuming from a pause; otherwise
				// only the Vout case reports it.
				if (mediaPlayer.isMediaPlayerPaused) {

					mediaPlayer.setPlayerState(PlayerState.PlayerStatePlaying);

					if (mediaPlayer.mediaPlayerHandler != null) {
						mediaPlayer.mediaPlayerHandler.mediaPlayerPlaying();
					}
				}
				mediaPlayer.isMediaPlayerPaused = false;
				mediaPlayer.isMediaPlayerEnd = false;
				break;
			case EventHandler.MediaPlayerPaused:
				Log.i("jintin", "MediaPlayerPaused");
				mediaPlayer.isMediaPlayerPaused = true;
				if (mediaPlayer.mediaPlayerHandler != null) {
					mediaPlayer.mediaPlayerHandler.mediaPlayerPaused();
				}

				break;
			case EventHandler.MediaPlayerStopped:
				Log.i("jintin", "MediaPlayerStopped");
				mediaPlayer.isMediaPlayerPaused = false;

				// A stop is normal unless an end or an error came first, in which case it is an
				// error stop.
				if (!mediaPlayer.isMediaPlayerEnd) {

					mediaPlayer.setPlayerState(PlayerState.PlayerStateNormalStop);

				} else {
					mediaPlayer.setPlayerState(PlayerState.PlayerStateErrorStop);
				}

				if (mediaPlayer.mediaPlayerHandler != null) {
					mediaPlayer.mediaPlayerHandler.mediaPlayerStopped();
				}

				break;
			case EventHandler.MediaPlayerVout:
				Log.i("jintin", "MediaPlayerVout");
				// Ignored after an end or an error until a Playing event clears the flag.
				if (!mediaPlayer.isMediaPlayerEnd) {
					mediaPlayer.setPlayerState(PlayerState.PlayerStatePlaying);
					if (mediaPlayer.mediaPlayerHandler != null) {
						mediaPlayer.mediaPlayerHandler.mediaPlayerPlaying();
					}
					mediaPlayer.isMediaPlayerEnd = false;
				}
				break;
			case EventHandler.MediaPlayerEndReached:
				Log.i("jintin", "MediaPlayerEndReached");
				mediaPlayer.isMediaPlayerPaused = false;
				mediaPlayer.isMediaPlayerEnd = true;

				// Reaching the end is recorded as PlayerStateErrorStop, the same state as an
				// error. Only the MediaPlayerHandler callbacks tell the two apart.
				mediaPlayer.setPlayerState(StatefulPlayer.PlayerState.PlayerStateErrorStop);

				if (mediaPlayer.mediaPlayerHandler != null) {
					mediaPlayer.mediaPlayerHandler.mediaPlayerEndReached();
				}
				break;
			case EventHandler.MediaPlayerEncounteredError:
				Log.i("jintin", "MediaPlayerEncounteredError");
				mediaPlayer.isMediaPlayerPaused = false;
				mediaPlayer.isMediaPlayerEnd = true;

				mediaPlayer.setPlayerState(StatefulPlayer.PlayerState.PlayerStateErrorStop);

				if (mediaPlayer.mediaPlayerHandler != null) {
					mediaPlayer.mediaPlayerHandler.mediaPlayerEncounteredError();
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Runs a looper so that posted playback tasks execute one at a time, off the caller's thread.
	 */
	public class LooperThread extends Thread {

		public volatile Handler mHandler;

		@Override
		@SuppressLint("HandlerLeak")
		public void run() {
			Looper.prepare();

			// Created on this thread after Looper.prepare, so the handler is bound to this
			// thread's looper.
			mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// only posted runnables are executed on this thread
				}
			};
			synchronized (this) {
				// Wakes the constructor, which is waiting on this thread object.
				notifyAll();
			}

			// Blocks until destroy quits the looper.
			Looper.loop();
		}
	}

	/**
	 * @see com.syvavio.android.media.StatefulPlayer#getPlayerState()
	 */
	@Override
	public PlayerState getPlayerState() {
		return playerState;
	}

	/**
	 * @see com.syvavio.android.media.StatefulPlayer#setPlayerState(com.syvavio.android
	 *      .media.StatefulPlayer.PlayerState)
	 */
	@Override
	public void setPlayerState(PlayerState playerState) {
		Log.i("jintin", "new STATE = " + playerState);
		// Listeners are notified even when the state has not changed.
		this.playerState = playerState;
		for (PlayerStateListener playerStateListener : playerStateListeners) {
			playerStateListener.onStateChange(playerState);
		}
	}

	/**
	 * 播放器状态改变的接口事件
	 */
	public interface PlayerStateListener {
		public void onStateChange(PlayerState playerState);
	}

	public void addPlayerStateListener(PlayerStateListener playerStateListener) {
		// Duplicates are not checked, so a listener added twice is notified twice.
		playerStateListeners.add(playerStateListener);
	}

	public void removePlayerStateListener(PlayerStateListener playerStateListener) {
		playerStateListeners.remove(playerStateListener);
	}

	/**
	 * This overload, which takes no argument, removes every listener.
	 */
	public void removePlayerStateListener() {
		playerStateListeners.clear();
	}

	public int getVideoHeight() {
		return videoHeight;
	}

	public int getVideoWidth() {
		return videoWidth;
	}

}
