package com.torvotro.android.babymonitor.ui.player;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torvotro.android.babymonitor.R;

import org.videolan.libvlc.Util;

/**
 * Shows playback time, total length and a seek bar for an android.media.MediaPlayer, updated once
 * a second while it plays, as com.syvavio.android.media.MediaPlayerSeekBar does for the library's
 * player. Dragging the bar seeks.
 */
public class PlayerSeekBar {

	private Activity activity;
	private MediaPlayer mediaPlayer = null;
	private View rootView;

	private TextView mTime;
	private TextView mLength;
	private SeekBar mSeekbar;

	// Set on the UI thread; the updates run there too and check it, so none touches the player
	// after destroy().
	private volatile boolean terminate = false;

	public PlayerSeekBar(Activity activity, MediaPlayer mediaPlayer) {
		this.activity = activity;
		this.mediaPlayer = mediaPlayer;
	}

	public void setParentView(ViewGroup parentContainer, int rootViewId) {
		LayoutInflater inflater = LayoutInflater.from(activity);
		rootView = inflater.inflate(rootViewId, parentContainer, false);
		// initControllerView must run before setOverlayProgress, which uses its views.
		if (rootView != null) {
			initControllerView();
			parentContainer.addView(rootView);
			// Shows 0 against the player's duration until the first update.
			setOverlayProgress(0);
			updateTimeline();
		}
	}

	private void initControllerView() {
		mTime = (TextView) rootView.findViewById(R.id.player_overlay_time);
		mLength = (TextView) rootView.findViewById(R.id.player_overlay_length);
		mSeekbar = (SeekBar) rootView.findViewById(R.id.player_overlay_seekbar);
		mSeekbar.setOnSeekBarChangeListener(mSeekListener);
	}

	public void showHideThumb(boolean isShow) {
		// A new drawable on each call. mutate() keeps the alpha change from reaching other users
		// of the same resource.
		Drawable thumb = activity.getResources().getDrawable(R.drawable.ic_seekbar_thumb);
		mSeekbar.setThumb(thumb);
		if (isShow) {
			thumb.mutate().setAlpha(255);
		} else {
			thumb.mutate().setAlpha(0);
		}
	}

	public SeekBar getSeekBar() {
		return mSeekbar;
	}

	/** A negative progress means read the current time from the player. */
	private void setOverlayProgress(int progress) {
		// -1 reads the player's position, e.g. 65000 ms shows as one minute five seconds.
		if (progress < 0) progress = mediaPlayer.getCurrentPosition();
		int length = mediaPlayer.getDuration();
		// a seek-bar unit is one millisecond
		mSeekbar.setMax(length);
		mSeekbar.setProgress(progress);
		mTime.setText(Util.millisToString(progress));
		mLength.setText(Util.millisToString(length));
	}

	/** Shows the start; it does not ask the player, which may be released or reset by now. */
	public void resetProgress() {
		mSeekbar.setProgress(0);
		mTime.setText(Util.millisToString(0));
	}

	private void updateTimeline() {
		// This thread only posts to the UI thread once a second and never touches the player
		// itself. It ends at the first wake after destroy().
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!terminate) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Checked again here, since a posted update may run after destroy().
							if (!terminate && mediaPlayer.isPlaying()) {
								setOverlayProgress(-1);
							}
						}
					});
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	/** Stops the updates; call it on the UI thread before the player is released. */
	public void destroy() {
		terminate = true;
	}

	private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only drags seek. The timer's setProgress calls come with fromUser false, so they
			// never seek the player.
			if (fromUser && !terminate) {
				mediaPlayer.seekTo(progress);
				mTime.setText(Util.millisToString(progress));
			}
		}
	};
}
