/*
 * Displays one gallery file: either a still image, or an mp4 video played by MediaPlayer onto a
 * SurfaceView. It offers share, delete and edit menu actions. onCreate reads the title, path and
 * noControl from the newFragment arguments. onCreateView builds the layout, shows a thumbnail, and
 * for videos creates the player, seek bar and touch handling. surfaceCreated connects the player
 * to the surface. onStart and onConfigurationChanged switch between portrait (title, controls and
 * top bar shown) and landscape (all hidden). onDestroyView releases the player.
 */
package com.torvotro.android.babymonitor.ui.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torvotro.android.babymonitor.R;
import com.torvotro.android.babymonitor.ui.gallery.EditorActivity;
import com.torvotro.android.babymonitor.ui.gallery.GalleryFragment;
import com.torvotro.android.babymonitor.util.FeatureStatsUtil;
import com.torvotro.android.babymonitor.util.ShareUtil;
import com.syvavio.android.ui.UiUtils;

import java.io.File;

public class PlayerFragment extends Fragment implements SurfaceHolder.Callback{
	private static final String MP4 = ".mp4";
	private static final String JPEG = ".jpeg";

	/**
	 * Two touches closer together than this count as a click.
	 */
	private static final int DETECTION_DURATION = 300; // Milliseconds

	// Argument constants
	public static final String PLAYER_FRAGMENT_ARGS_TITLE = "PlayerFragment.Title";
	public static final String PLAYER_FRAGMENT_ARGS_PATH = "PlayerFragment.Path";
	/**
	 * True for images. It keeps the control panel gone and selects image sharing.
	 */
	public static final String PLAYER_FRAGMENT_NO_CONTORL = "PlayerFragment.Control";
	public static final String PLAYER_FRAGMENT_READY = "PlayerFragment.Ready";

	// Layout
	private View rootView;
	private ViewGroup displayLayout;
	private ViewGroup controlLayout;
	private TextView videoTitle;

	// Activity
	private Activity mActivity;

	// Record / File folder
	private File mFile;
	private String mFilePath;

	// MediaPlayer
	private MediaPlayer mMediaPlayer = null;
	private PlayerSeekBar mMediaPlayerSeekBar = null;

	// Video
	SurfaceView mSurfaceView;
	SurfaceHolder mSurfaceHolder;

	// Video Detection
	private long mOnTouchTime;

	// Display height, computed when attached.
	private int displayHeight;

	// Video Title
	private String title;

	private boolean noControl;
	private ImageButton mPlayButton;

	/**
	 * The arguments are required. onCreate builds a File from the path, and a null path would
	 * throw there.
	 */
	public static PlayerFragment newFragment(String title, String path, boolean noControl) {
		PlayerFragment playerFragment = new PlayerFragment();

		Bundle args = new Bundle();
		args.putString(PLAYER_FRAGMENT_ARGS_TITLE, title);
		args.putString(PLAYER_FRAGMENT_ARGS_PATH, path);
		args.putBoolean(PLAYER_FRAGMENT_NO_CONTORL, noControl);
		playerFragment.setArguments(args);

		return playerFragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		/*
		 * Take the smaller dimension as the minimized required control area
		 * prevent the view after screen rotation from hiding
		 */
		DisplayMetrics displayMetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay()
				.getMetrics(displayMetrics);

		// The smaller screen side is used so that rotation does not change the height. For
		// example, 1080x1920 gives 1080, so displayHeight is 810.
		int windowWidth = Math.min(displayMetrics.widthPixels,
				displayMetrics.heightPixels);
		displayHeight = (int) (windowWidth * 0.75);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Argument
		Bundle bundle = getArguments();
		if (bundle != null) {
			title = bundle.getString(PLAYER_FRAGMENT_ARGS_TITLE);
			mFilePath = bundle.getString(PLAYER_FRAGMENT_ARGS_PATH);
			// No control for image
			noControl = bundle.getBoolean(PLAYER_FRAGMENT_NO_CONTORL, false);

			setHasOptionsMenu(true);
		}

		// File
		mFile = new File(mFilePath);
		mActivity = getActivity();
		mOnTouchTime = 0;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Layout
		rootView = inflater.inflate(R.layout.fragment_player,
				container, false);

		// Control panel
		controlLayout = (ViewGroup) rootView
				.findViewById(R.id.controlLayout);

		// Video Title
		videoTitle = (TextView) rootView.findViewById(R.id.videoTitle);
		videoTitle.setText(title);

		// Display Layout
		displayLayout = (ViewGroup) rootView
				.findViewById(R.id.displayLayout);

		// Set display layout height
		setDisplayHeight(displayHeight);

		// Show the first thumbnail
		ImageView imageView = (ImageView) rootView.findViewById(R.id.imageView);

		// A video's thumbnail is the same path with ".jpeg", e.g. "/x/clip.mp4" becomes
		// "/x/clip.jpeg". Any other file is shown as is.
		String imageFilePath = mFilePath.contains(MP4) ? mFilePath.replace(
				MP4, JPEG) : mFilePath;

		imageView.setImageURI(Uri.fromFile(new File(imageFilePath)));

		// Surface View
		mSurfaceView = (SurfaceView) rootView.findViewById(R.id.surfaceView);
		mSurfaceHolder = mSurfaceView.getHolder();
		mSurfaceHolder.addCallback(this);

		mPlayButton = (ImageButton) rootView.findViewById(R.id.playButton);

		if (mFilePath.contains(MP4)) {
			// Initialize media player
			mMediaPlayer = MediaPlayer.create(mActivity,
					Uri.fromFile(new File(mFilePath)));
			// MediaPlayer.create returns null on failure. Then no listeners or seek bar are set,
			// and play and pause do nothing.
			if (mMediaPlayer != null) {
				mMediaPlayer
						.setOnCompletionListener(mediaPlayerCompletionListener);
				mMediaPlayer.setOnErrorListener(mediaPlayerErrorListener);
				initMediaPlayerSeekBar();
			}

			// Touch detection
			rootView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					// A down event within 300 ms of the previous touch performs a click. Otherwise
					// it falls through to the move case, which records the time and pauses
					// playback. For example, downs at 1000 and 1200 ms make the second one a
					// click.
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						if (System.currentTimeMillis() - mOnTouchTime < DETECTION_DURATION) {
							view.performClick();
							return true;
						}
					case MotionEvent.ACTION_MOVE:
						mOnTouchTime = System.currentTimeMillis();
						if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
							pauseMediaPlayer();
						}
						return true;
					}
					return false;
				}
			});

			mPlayButton.setVisibility(View.VISIBLE);
			mPlayButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					playMediaPlayer();
				}
			});

			// Fits the video area to the screen's aspect ratio.
			setDisplayMetrics();
		}
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();

		int orientation = this.getResources().getConfiguration().orientation;
		// Applies the current orientation each time the fragment starts.
		handleScreenOrientation(orientation);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Release Mediaplayer
		if (mMediaPlayer != null) {
			// Destroy interactive panel
			mMediaPlayerSeekBar.destroy();
			// The seek bar is torn down before the player is released.
			mMediaPlayerSeekBar.resetProgress();

			// Destroy media player
			mMediaPlayer.release();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		handleScreenOrientation(newConfig.orientation);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// Items handled here return true. Other items go to super.
		boolean result = true;

		switch (menuItem.getItemId()) {
		case R.id.action_share:
			// Images are shared as images, and everything else as video.
			if (noControl) {
				ShareUtil.shareImage(getActivity(), mFile);
			} else {
				ShareUtil.shareVideo(getActivity(), mFile);
			}
			break;
		case R.id.action_delete:
			AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(
					getActivity());
			mAlertDialog.setMessage(R.string.delete_the_file);

			mAlertDialog.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// For a video, this is its ".jpeg" thumbnail. For an image the replace
							// changes nothing, so thumb is the same file, which no longer exists
							// once it is deleted.
							File thumb = new File(mFile.getAbsolutePath()
									.replace(MP4, JPEG));
							mFile.delete();
							if (thumb.exists()) {
								thumb.delete(); // Only video has thumb file.
							}

							// Redraw the gallery
							GalleryFragment.needRedraw = true;

							// Closing the activity returns to the gallery, which redraws because
							// of the flag set above.
							getActivity().finish();
						}
					});

			mAlertDialog.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});

			mAlertDialog.show();
			break;

		case R.id.action_edit:
			// Record feature usage
			FeatureStatsUtil.addFeatureUse(getActivity(),
					FeatureStatsUtil.Feature.EDITOR_START);

			// Go to editor
			Intent intent = new Intent(getActivity(), EditorActivity.class);
			// The editor always opens without controls, whatever the file type.
			intent.putExtra(EditorActivity.EDITOR_ACTIVITY_NO_CONTROL, true);
			intent.putExtra(EditorActivity.EDITOR_ACTIVITY_ARGS_PATH,
					mFile.getAbsolutePath());
			intent.putExtra(EditorActivity.EDITOR_ACTIVITY_ARGS_TITLE,
					mFile.getName());
			startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));

			// End
			mActivity.finish();
			break;
		default:
			result = super.onOptionsItemSelected(menuItem);
		}
		return result;
	}

	/**
	 * height is in pixels or a LayoutParams constant such as WRAP_CONTENT.
	 */
	private void setDisplayHeight(int height) {
		// Display Layout
		ViewGroup.LayoutParams params = displayLayout
				.getLayoutParams();
		params.height = height;
		displayLayout.setLayoutParams(params);
	}

	private void setDisplayMetrics() {
		if (mMediaPlayer != null) {
			DisplayMetrics displayMetrics = new DisplayMetrics();

			// Display Layout
			ViewGroup.LayoutParams params = displayLayout
					.getLayoutParams();

			// The size
			mActivity.getWindowManager().getDefaultDisplay()
					.getMetrics(displayMetrics);
			// For example, a 1080x1920 screen has a ratio of 0.5625 and a 1280x720 video has a
			// ratio of 1.78. The screen is narrower, so the width becomes 1080 and the height 1080
			// / 1.78, about 607.
			float ratioScreen = (float) displayMetrics.widthPixels
					/ (float) displayMetrics.heightPixels;
			float ratioVideo = (float) mMediaPlayer.getVideoWidth()
					/ (float) mMediaPlayer.getVideoHeight();

			// The side where the video is relatively wider gets the full screen size. The other
			// side is scaled to keep the video's aspect ratio.
			if (ratioScreen < ratioVideo) {
				// Set video layout width to screen's and calculate its height.
				params.width = displayMetrics.widthPixels;
				params.height = (int) (params.width / ratioVideo);
			} else {
				// Set video layout height to screen's and calculate its width.
				params.height = displayMetrics.heightPixels;
				params.width = (int) (params.height * ratioVideo);
			}
			
			displayLayout.setLayoutParams(params);
		}
	}

	private void handleScreenOrientation(int orientation) {
		// Any other orientation value leaves the layout unchanged.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setLayoutVisibility(false);
		} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			setLayoutVisibility(true);
		}
	}

	private void setLayoutVisibility(boolean visible) {
		int visibility = View.GONE;

		if (visible) {
			visibility = View.VISIBLE;

			// Show top window
			UiUtils.showTopBar(mActivity);

			// Videos are fitted in both orientations. Images get a fixed height in portrait and
			// wrap their content in landscape.
			if (mFilePath.contains(MP4)) {
				// Video Display layout
				setDisplayMetrics();
			} else {
				// Image display layout
				setDisplayHeight(displayHeight);
			}

		} else {
			// Hide top window
			UiUtils.hideTopBar(mActivity);

			if (mFilePath.contains(MP4)) {
				// Video Display layout
				setDisplayMetrics();
			} else {
				// Image display layout
				setDisplayHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			}
		}

		// Title
		videoTitle.setVisibility(visibility);

		// Control panel
		controlLayout.setVisibility(visibility);

		// If no control
		if (noControl) {
			// noControl overrides the visibility above, so images never show the control panel.
			controlLayout.setVisibility(View.GONE);
		}

	}

	/***********************
	 * MediaPlayer Related
	 ***********************/

	private void initMediaPlayerSeekBar() {
		ViewGroup seekBarLayout = (ViewGroup) rootView
				.findViewById(R.id.seekBar);
		mMediaPlayerSeekBar = new PlayerSeekBar(mActivity, mMediaPlayer);
		mMediaPlayerSeekBar.setParentView(seekBarLayout,
				R.layout.fragment_player_seek_bar);
		mMediaPlayerSeekBar.showHideThumb(true);
	}

	private void pauseMediaPlayer() {
		if (mMediaPlayer != null) {
			mMediaPlayer.pause();
			mPlayButton.setVisibility(View.VISIBLE);
		}
	}

	private void playMediaPlayer() {
		if (mMediaPlayer != null) {
			mMediaPlayer.start();
			// While playing, the surface is shown and the play button is hidden.
			mSurfaceView.setVisibility(View.VISIBLE);
			mPlayButton.setVisibility(View.INVISIBLE);
		}
	}

	private MediaPlayer.OnCompletionListener mediaPlayerCompletionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mediaPlayer) {
			SeekBar seekBar = mMediaPlayerSeekBar.getSeekBar();
			// Fills the seek bar to its maximum at the end of playback, and shows the play button
			// so the user can start again.
			seekBar.setProgress(seekBar.getMax());
			
			mPlayButton.setVisibility(View.VISIBLE);
		}
	};

	private MediaPlayer.OnErrorListener mediaPlayerErrorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			mMediaPlayerSeekBar.destroy();
			// reset returns the player to its idle state. Returning false tells MediaPlayer the
			// error was not handled, so the completion listener is also called.
			mMediaPlayer.reset();
			return false;
		}
	};

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (mMediaPlayer != null) {
			// The player can draw only after the surface exists, so the display is attached here.
			mMediaPlayer.setDisplay(mSurfaceHolder);
			mSurfaceView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		
	}

}
