/*
 * Inflates a row of transport buttons (previous, pause, play, next and an optional replay) into a
 * parent container and forwards their clicks to one MediaPlayerControllerHandler. setParentView
 * must run first, because it finds the buttons that setOnTouchImage and switchPlayAndPauseButton
 * use. switchPlayAndPauseButton, hide and show do nothing until a root view exists. Play and pause
 * share one slot, and exactly one of them is visible at a time; after setup the play button shows.
 * Clicks that arrive before a handler is set are dropped.
 */
package com.syvavio.android.media;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.syvavio.R;

public class MediaPlayerController {

	private View rootView;
	private Context context;

	private ImageButton previousButton;
	private ImageButton pauseButton;
	private ImageButton playButton;
	private ImageButton nextButton;

	private MediaPlayerControllerHandler mediaPlayerControllerHandler;

	public MediaPlayerController(Context context) {
		this.context = context;
	}

	public void setParentView(ViewGroup parentContainer, int rootViewId) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With no root given, the inflated root's own layout attributes are not turned into layout
		// params, so addView gives it the container's default params.
		rootView = inflater.inflate(rootViewId, null);
		if (rootView != null) {
			// The buttons are wired before the view joins the container, so it never shows without
			// listeners.
			initControllerView();
			parentContainer.addView(rootView);
		}
	}

	private void initControllerView() {
		// The layout must contain these four ids; only the replay button may be absent.
		previousButton = (ImageButton) rootView.findViewById(R.id.previousButton);
		previousButton.setOnClickListener(previousButtonOnClickListener);
		pauseButton = (ImageButton) rootView.findViewById(R.id.pauseButton);
		pauseButton.setOnClickListener(pauseButtonOnClickListener);
		playButton = (ImageButton) rootView.findViewById(R.id.playButton);
		playButton.setOnClickListener(playButtonOnClickListener);
		nextButton = (ImageButton) rootView.findViewById(R.id.nextButton);
		nextButton.setOnClickListener(nextButtonOnClickListener);
		ImageButton replayButton = (ImageButton) rootView.findViewById(R.id.replayButton);
		if (replayButton != null) {
			replayButton.setOnClickListener(replayButtonOnClickListener);
		}
		// Starts in the not-playing look, with play shown and pause hidden.
		switchPlayAndPauseButton(false);
	}

	/**
	 * Each pair is a normal and a pressed drawable resource id; the call needs setParentView to
	 * have found the buttons.
	 */
	public void setOnTouchImage(int previousImage, int clickPreviousImage, int pauseImage, int clickPauseImage,
			int playImage, int clickPlayImage, int nextImage, int clickNextImage) {
		setOnTouchImage(previousButton, previousImage, clickPreviousImage);
		setOnTouchImage(pauseButton, pauseImage, clickPauseImage);
		setOnTouchImage(playButton, playImage, clickPlayImage);
		setOnTouchImage(nextButton, nextImage, clickNextImage);
	}

	/**
	 * Swaps the background to the pressed image on finger down and back on finger up.
	 */
	private void setOnTouchImage(final ImageButton button, final int image, final int clickImage) {
		button.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					button.setBackgroundResource(clickImage);
				else if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
					button.setBackgroundResource(image);
				}
				// Returning false leaves the event unconsumed, so the button's own handling still
				// runs and its click listener still fires.
				return false;
			}
		});
	}

	/**
	 * true means playback is running, so pause is offered. INVISIBLE keeps the hidden button's
	 * space, so the neighbouring buttons do not shift when the two swap.
	 */
	public void switchPlayAndPauseButton(boolean play) {
		if (rootView != null) {
			if (play) {
				pauseButton.setVisibility(View.VISIBLE);
				playButton.setVisibility(View.INVISIBLE);
			} else {
				playButton.setVisibility(View.VISIBLE);
				pauseButton.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * GONE also frees the overlay's layout space; show restores it.
	 */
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

	private View.OnClickListener previousButtonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Every listener checks for a handler, so a click before
			// setMediaPlayerControllerHandler is ignored.
			if (mediaPlayerControllerHandler != null) mediaPlayerControllerHandler.previoius();
		}
	};

	private View.OnClickListener pauseButtonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mediaPlayerControllerHandler != null) mediaPlayerControllerHandler.pause();
		}
	};

	private View.OnClickListener playButtonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mediaPlayerControllerHandler != null) mediaPlayerControllerHandler.play();
		}
	};

	private View.OnClickListener nextButtonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mediaPlayerControllerHandler != null) mediaPlayerControllerHandler.next();
		}
	};

	private View.OnClickListener replayButtonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mediaPlayerControllerHandler != null) mediaPlayerControllerHandler.replay();
		}
	};

	/**
	 * A later call replaces the earlier handler; passing null makes every button inert.
	 */
	public void setMediaPlayerControllerHandler(MediaPlayerControllerHandler mediaPlayerControllerHandler) {
		this.mediaPlayerControllerHandler = mediaPlayerControllerHandler;
	}

	public interface MediaPlayerControllerHandler {
		public void previoius();

		public void pause();

		public void play();

		public void next();

		public void replay();
	}
}
