/*
 * Inflates a time overlay (elapsed label, total label and seek bar) and keeps it in step with the
 * libVlc instance held by the given MediaPlayer. setParentView starts a background thread that,
 * once a second while libVlc is playing, posts a refresh to the UI thread. The thread runs until
 * destory sets the shared terminate flag, and each setParentView call starts another one. A user
 * drag writes the new time into libVlc. Touches are consumed, freezing the bar, while the player
 * reports it has reached the end.
 */
package com.syvavio.android.media;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syvavio.R;

import org.videolan.libvlc.Util;

public class MediaPlayerSeekBar {

	private Activity activity;
	private MediaPlayer mediaPlayer = null;
	private View rootView;

	private TextView mTime;
	private TextView mLength;
	private SeekBar mSeekbar;

	/**
	 * volatile so the polling thread sees the write made by destory on another thread.
	 */
	private volatile boolean terminate = false;

	public MediaPlayerSeekBar(Activity activity, MediaPlayer mediaPlayer) {
		this.activity = activity;
		this.mediaPlayer = mediaPlayer;
	}

	public void setParentView(ViewGroup parentContainer, int rootViewId) {
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootView = inflater.inflate(rootViewId, null);
		if (rootView != null) {
			initControllerView();
			parentContainer.addView(rootView);
			// Polling starts only after the views exist, since each refresh writes to them.
			updateTimeline();
		}
	}

	private void initControllerView() {
		mTime = (TextView) rootView.findViewById(R.id.player_overlay_time);
		mLength = (TextView) rootView.findViewById(R.id.player_overlay_length);
		mSeekbar = (SeekBar) rootView.findViewById(R.id.player_overlay_seekbar);
		mSeekbar.setOnSeekBarChangeListener(mSeekListener);
		mSeekbar.setOnTouchListener(mTouchListener);
	}

	public void showHideThumb(boolean isShow) {
		// Loads the drawable anew on each call; mutate gives it its own state, so the alpha change
		// does not reach other users of the same resource.
		Drawable thumb = activity.getResources().getDrawable(R.drawable.ic_seekbar_thumb);
		mSeekbar.setThumb(thumb);
		if (isShow) {
			thumb.mutate().setAlpha(255);
		} else {
			thumb.mutate().setAlpha(0);
		}
	}

	/**
	 * Any negative progress means "use libVlc's current time". Example: time 65000 and length
	 * 180000 set the bar's max to 180000 and its progress to 65000, and both labels are formatted
	 * from milliseconds. Returns the progress applied, or 0 without touching the views when libVlc
	 * is null.
	 */
	private int setOverlayProgress(int progress) {
		if (mediaPlayer.libVlc == null) return 0;
		if (progress < 0) progress = (int) mediaPlayer.libVlc.getTime();
		int length = (int) mediaPlayer.libVlc.getLength();
		mSeekbar.setMax(length);
		mSeekbar.setProgress(progress);
		mTime.setText(Util.millisToString(progress));
		mLength.setText(Util.millisToString(length));
		return progress;
	}

	public void resetProgress() {
		// Puts the bar and elapsed label at zero while refreshing the total length.
		setOverlayProgress(0);
	}

	private void updateTimeline() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!terminate) {
					// A paused or missing player leaves the display as it was.
					if (mediaPlayer.libVlc != null && mediaPlayer.libVlc.isPlaying()) {
						update();
					}
					try {
						// An interruption is ignored; only terminate ends the loop.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
				}

			}

			private void update() {
				// View updates are marshalled to the UI thread.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setOverlayProgress(-1);
					}
				});
			}
		});
		thread.start();
	}

	public void destory() {
		// The loop notices this on its next check, up to about a second later; playback itself is
		// not touched.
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
			// setProgress calls from setOverlayProgress report fromUser false, so only real drags
			// reach libVlc and no feedback loop forms.
			if (fromUser && mediaPlayer.libVlc != null) {
				mediaPlayer.libVlc.setTime(progress);
				setOverlayProgress(progress);
				mTime.setText(Util.millisToString(progress));
			}
		}
	};

	private View.OnTouchListener mTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returning true consumes the touch, so the bar cannot be dragged once the end is
			// reached.
			return mediaPlayer.isReachEnd();
		}
	};
}
