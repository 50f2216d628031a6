/*
 * Plays a live preview from the connected camera on the second wizard step, through the shared
 * MediaPlayer singleton. onStart attaches the player to the layout and sets this fragment as its
 * handler; onPause stops playback and onStop detaches it. onButtonClick builds an RTSP path from
 * the current SSID and a CameraCommand, then plays it as a one-item playlist. A player error
 * switches currentState to the banner state, and updateUserInterface shows the matching overlay.
 */
package com.torvotro.android.babymonitor.ui.wizard;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.torvotro.android.babymonitor.R;
import com.torvotro.android.babymonitor.oem.CameraCommand;
import com.torvotro.android.babymonitor.util.LoggerUtil;
import com.syvavio.android.media.MediaPlayer;
import com.syvavio.android.media.MediaPlayerController;
import com.syvavio.android.media.MediaPlayerSeekBar;
import com.syvavio.android.media.Playback;
import com.syvavio.android.ui.UiUtils;

import java.util.ArrayList;

public class CameraPreviewFragment extends Fragment implements MediaPlayer.MediaPlayerHandler,
        MediaPlayerController.MediaPlayerControllerHandler, WizardViewPagerFragment.OnButtonClick {

    // All state the player fragment can be in
    private enum PlayerFragmentState {
        PlayerFragmentStateMedia, // Show media
        layerFragmentStateBanner, // Show banner
        PlayerFragmentStateDownload // Show download ad
    }


    // Views
    private View rootView;
    private ViewGroup displayLayout = null;
    private ViewGroup bannerLayout = null;
    private ViewGroup downloadLayout = null;

    // State
    private PlayerFragmentState currentState = null;
    /**
     * Computed in onAttach and applied in onCreateView; it is 0 before attach.
     */
    private int displayHeight = 0;

    // MediaPlayer
    private MediaPlayer mediaPlayer = null;
    private MediaPlayerSeekBar mediaPlayerSeekBar = null;

    // Key used to get arguments from Bundle
    public final static String PLAYER_FRAGMENT_ARGS_TITLE = "PlayerFragment.Title";
    public final static String PLAYER_FRAGMENT_ARGS_PATH = "PlayerFragment.Path";
    public final static String PLAYER_FRAGMENT_NO_CONTORL = "PlayerFragment.Control";


    private String path = null;
    private String title = null;
    private Activity activity = null;

    /**
     * The platform recreates fragments through this no-argument constructor.
     */
    public CameraPreviewFragment() {
        // Empty constructor - required
    }

    // Create a new preview fragment
    public static CameraPreviewFragment newFragment() {
        CameraPreviewFragment fragment = new CameraPreviewFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);

        DisplayMetrics displaysMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displaysMetrics);
        // Uses the shorter screen side, so portrait and landscape give the same value; e.g.
        // 1080x1920 gives 1080*0.75 = 810 px, with the cast truncating.
        int windowWidth = Math.min(displaysMetrics.widthPixels, displaysMetrics.heightPixels);
        displayHeight = (int) (windowWidth * 0.75);
    }

    // Fragment lifecycle management

    /**
     * onCreate() initializes the fragment
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts in the media state, so onStart hides both overlays.
        currentState = PlayerFragmentState.PlayerFragmentStateMedia;

        // Cached here for attachParentView and UiUtils.hideTopBar.
        activity = getActivity();
        // Init Media Player
        mediaPlayer = MediaPlayer.getInstance();
    }

    /**
     * onCreateView() displays the content view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_add_camera_preview,
                container, false);


        displayLayout = (ViewGroup) rootView.findViewById(R.id.displayLayout);
        // displayLayout must be found first, since setDisplayHeight edits its layout params.
        setDisplayHeight(displayHeight);

        bannerLayout = (ViewGroup) rootView.findViewById(R.id.bannerLayout);
        downloadLayout = (ViewGroup) rootView.findViewById(R.id.downloadLayout);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Init
        initMediaPlayer();

        // Init first view
        int orientation = getResources().getConfiguration().orientation;
        // Sets the layout for the current orientation first, then the overlays for the current
        // state.
        handleScreenOrientation(orientation);
        updateUserInterface();
    }

    @Override
    public void onPause() {
        super.onPause();
        //Always call stop() onPause
        mediaPlayer.stop();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Clearing the handler means later player callbacks no longer reach this fragment.
        mediaPlayer.setMediaPlayerHandler(null);
        mediaPlayer.detachParentView();

        if (mediaPlayerSeekBar != null) {
            mediaPlayerSeekBar.destory();
            mediaPlayerSeekBar = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Applies the new orientation's layout and resizes the video surface.
        handleScreenOrientation(newConfig.orientation);
    }

    private void setDisplayHeight(int pixelHeight) {
        ViewGroup.LayoutParams layoutParams = displayLayout.getLayoutParams();
        layoutParams.height = pixelHeight;
        displayLayout.setLayoutParams(layoutParams);
    }

    /**
     * Orientations other than landscape and portrait skip the layout change but still resize the
     * surface.
     */
    private void handleScreenOrientation(int orientation) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setLayoutVisibility(false);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            setLayoutVisibility(true);
        }
        mediaPlayer.postChangeSurfaceSize();
    }

    /**
     * Whatever the orientation, hides the top bar and lets the display area wrap its content,
     * replacing the height from onAttach.
     */
    private void setLayoutVisibility(boolean isPortrait) {
        UiUtils.hideTopBar(activity);
        setDisplayHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void updateUserInterface() {
        switch (currentState) {
            case PlayerFragmentStateMedia:
                bannerLayout.setVisibility(View.INVISIBLE);
                downloadLayout.setVisibility(View.INVISIBLE);
                break;

            case layerFragmentStateBanner:
                bannerLayout.setVisibility(View.VISIBLE);
                downloadLayout.setVisibility(View.INVISIBLE);
                break;

            case PlayerFragmentStateDownload:
                downloadLayout.setVisibility(View.VISIBLE);
                bannerLayout.setVisibility(View.INVISIBLE);
                break;

            default:
                break;
        }
    }

    private void initMediaPlayer() {
        ViewGroup mediaPlayerLayout = (ViewGroup) rootView.findViewById(R.id.mediaPlayerLayout);
        // rootView must already exist, so this depends on onCreateView having run.
        mediaPlayer.attachParentView(mediaPlayerLayout, activity);
        mediaPlayer.setMediaPlayerHandler(this);
    }

    private void playMedia() {
        // path stays null until onButtonClick, so nothing plays before it runs.
        if (path != null) {
            Log.d("bamboo", "CameraPreviewFragment path = " + path);
            ArrayList<Playback> playbackList = new ArrayList<Playback>();
            Playback myPlayback = new Playback(title, path);
            playbackList.add(myPlayback);

            // A single-item playlist, started at index 0.
            mediaPlayer.setPlaylist(playbackList, 0);
            mediaPlayer.play();
        }
    }

    /**
     * Media started
     */
    @Override
    public void mediaPlayerPlayOn(Playback playback) {

    }

    /**
     * Media playing
     */
    @Override
    public void mediaPlayerPlaying() {
        displayLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.macaron_background_paper));
    }

    /**
     * Media paused
     */
    @Override
    public void mediaPlayerPaused() {
    }

    /**
     * Media stopped
     */
    @Override
    public void mediaPlayerStopped() {

    }

    /**
     * Media ended playing
     */
    @Override
    public void mediaPlayerEndReached() {

    }

    /**
     * Media player encountered an error
     */
    @Override
    public void mediaPlayerEncounteredError() {
        displayLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.macaron_background_paper));
        // An error moves to the banner state, which shows bannerLayout and hides downloadLayout.
        currentState = PlayerFragmentState.layerFragmentStateBanner;
        updateUserInterface();
    }

    @Override
    public void mediaPlayerSizeChange(int width, int height) {

    }

    @Override
    public void previoius() {
        // These controller callbacks pass straight to the shared player.
        mediaPlayer.previous();
    }

    @Override
    public void pause() {
        mediaPlayer.pause();
    }

    @Override
    public void play() {
        mediaPlayer.play();
    }

    @Override
    public void next() {
        mediaPlayer.next();
    }

    @Override
    public void replay() {
        mediaPlayer.replay();
    }

    @Override
    public void onButtonClick() {
        WifiManager wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
        // The SSID is read when the button is clicked, so the preview targets whichever camera is
        // connected at that moment.
        String connectSSID = wifiManager.getConnectionInfo().getSSID();
        // A null SSID reads as an empty one: no camera network.
        connectSSID = (connectSSID != null) ? connectSSID.replace("\"", "") : "";
        CameraCommand cameraCommand = CameraCommand.createCameraCommand(connectSSID);
        title = "Live View";
        // SSIDs starting with G01- get a URL with user info; others get a plain one. In both, the
        // address is followed directly by the quality string, with no separator added.
        if (connectSSID.startsWith("G01-"))
            path = "rtsp://admin:CAMERA_PASSWORD@" + cameraCommand.CAMERA_DEFAULT_ADDRESS + cameraCommand.VIDEO_QUALITY_HIGH;
        else
            path = "rtsp://" + cameraCommand.CAMERA_DEFAULT_ADDRESS + cameraCommand.VIDEO_QUALITY_HIGH;
        LoggerUtil.appendLog("[Info] Current STEP: 2");
        try {
            // Blocks the calling thread for 1 s before playback starts.
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        playMedia();
    }
}
