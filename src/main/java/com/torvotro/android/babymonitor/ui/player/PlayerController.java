/*
 * Inflates a play/pause control bar into a parent view and forwards taps to a
 * MediaPlayerControllerHandler. setParentView must run first. Until then rootView is null, and
 * switchPlayAndPauseButton, hide and show do nothing. Previous and next are hidden. Play and pause
 * swap visibility so that only one shows at a time.
 */
package com.torvotro.android.babymonitor.ui.player;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.torvotro.android.babymonitor.R;

public class PlayerController {

	// Context
	private Context context = null;

	// Root view of the controller
	private View rootView = null;

	// Current Media Player
	private MediaPlayerControllerHandler mediaPlayerControllerHandler = null;

	// Control Buttons
	private ImageButton previousButton = null;
	private ImageButton pauseButton = null;
	private ImageButton playButton = null;
	private ImageButton nextButton = null;

	
	/**
	 * Callback for the player. Only play and pause are called from this class.
	 */
	public interface MediaPlayerControllerHandler {
		void play();

		void pause();

		void previoius();

		void next();

		void replay();
	}

	public PlayerController(Context context) {
		this.context = context;
	}

	/**
	 * The layout is inflated with a null root and then added to parentView. If inflation yields
	 * null, the buttons stay unset.
	 */
	public void setParentView(ViewGroup parentView, int layoutResource) {
		// Get layout spec
		rootView = ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				layoutResource, null);

		// Initialization using references
		if (rootView != null) {
			// Initialization
			initControllerView();

			// Append to the parent view
			parentView.addView(rootView);
		}
	}

	private void initControllerView() {

		// Previous Button
		previousButton = (ImageButton) rootView
				.findViewById(R.id.previousButton);
		// Previous and next are removed from the layout (GONE) and get no click listeners.
		previousButton.setVisibility(View.GONE);

		// Pause Button
		pauseButton = (ImageButton) rootView.findViewById(R.id.pauseButton);
		pauseButton.setOnClickListener(pauseButtonOnClickListener);

		// Play Button
		playButton = (ImageButton) rootView.findViewById(R.id.playButton);
		playButton.setOnClickListener(playButtonOnClickListener);

		// Next Button
		nextButton = (ImageButton) rootView.findViewById(R.id.nextButton);
		nextButton.setVisibility(View.GONE);

		// Initial Display , Play = visible
		switchPlayAndPauseButton(false);
	}

	/**
	 * true shows pause and false shows play. INVISIBLE keeps the hidden button's space, so the
	 * other one does not shift.
	 */
	public void switchPlayAndPauseButton(boolean isPlaying) {
		if (rootView != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
				playButton.setVisibility(View.INVISIBLE);
			} else {
				playButton.setVisibility(View.VISIBLE);
				pauseButton.setVisibility(View.INVISIBLE);
			}
		}
	}

	public void hide() {
		if (rootView != null) {
			rootView.setVisibility(View.GONE);
		}
	}

	public void show() {
		if (rootView != null) {
			rootView.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * May be null. Taps are then ignored, and the buttons do not swap.
	 */
	public void setMediaPlayerControllerHandler(
			MediaPlayerControllerHandler mediaPlayerControllerHandler) {
		this.mediaPlayerControllerHandler = mediaPlayerControllerHandler;
	}

	/*****************
	 * Button Support
	 *****************/
	private View.OnClickListener pauseButtonOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Pause
			if (mediaPlayerControllerHandler != null) {
				mediaPlayerControllerHandler.pause();
				// After pausing, the play button is shown again.
				switchPlayAndPauseButton(false);
			}
		}
	};

	private View.OnClickListener playButtonOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Play
			if (mediaPlayerControllerHandler != null) {
				mediaPlayerControllerHandler.play();
				switchPlayAndPauseButton(true);
			}
		}
	};
}
