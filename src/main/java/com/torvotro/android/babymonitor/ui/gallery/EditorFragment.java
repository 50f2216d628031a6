/*
 * Lets the user decorate a saved gallery photo or video. It shows the picture, or plays the clip
 * with a looping background track, under a selectable frame image, and exports the result through
 * FFmpeg. onCreate reads the path from the arguments and starts a background copy of the bundled
 * frames and tracks into an editor directory, because the FFmpeg commands built on export read
 * them by file path. onCreateView picks a frame resolution tier from the picture height, starts
 * the players for videos and wires the roll and export buttons. The roll and export handlers share
 * mImageIndex, mMusicIndex and mResolutionIndex, so the export uses the frame and track on screen.
 */
package com.torvotro.android.babymonitor.ui.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvotro.android.babymonitor.R;
import com.torvotro.android.babymonitor.util.FFmpegService;
import com.torvotro.android.babymonitor.util.FeatureStatsUtil;
import com.syvavio.android.ui.UiUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Registered as the surface callback so the video player can be given the surface once it exists.
 */
public class EditorFragment extends Fragment implements SurfaceHolder.Callback{

    public static final String PLAYER_FRAGMENT_ARGS_TITLE = "PlayerFragment.Title";
    public static final String PLAYER_FRAGMENT_ARGS_PATH = "PlayerFragment.Path";
    public static final String PLAYER_FRAGMENT_NO_CONTORL = "PlayerFragment.Control";
    public static final String PNG = ".png";
    private static final String JPEG = ".jpeg";
    private static final String MP4 = ".mp4";

    /**
     * Rows are resolution tiers (240p, 480p, 720p) chosen by mResolutionIndex, and columns are
     * frame choices chosen by mImageIndex. The array must keep the same shape as mImageName,
     * because the copy task writes each resource under the name at the same position and export
     * reads the frame back by that name.
     */
    private Integer[][] mImageIds = {{R.drawable.frame01_240p, R.drawable.frame02_240p, R.drawable.frame03_240p,
            R.drawable.frame04_240p, R.drawable.frame05_240p, R.drawable.frame06_240p,
            R.drawable.frame07_240p, R.drawable.frame08_240p, R.drawable.frame09_240p, R.drawable.frame10_240p},
            {R.drawable.frame01_480p, R.drawable.frame02_480p, R.drawable.frame03_480p,
                    R.drawable.frame04_480p, R.drawable.frame05_480p, R.drawable.frame06_480p,
                    R.drawable.frame07_480p, R.drawable.frame08_480p, R.drawable.frame09_480p, R.drawable.frame10_480p},
            {R.drawable.frame01_720p, R.drawable.frame02_720p, R.drawable.frame03_720p,
                    R.drawable.frame04_720p, R.drawable.frame05_720p, R.drawable.frame06_720p,
                    R.drawable.frame07_720p, R.drawable.frame08_720p, R.drawable.frame09_720p, R.drawable.frame10_720p}
    };

    /**
     * Kept parallel with mMusicName by index, for the same copy-then-read-by-name reason as the
     * frame tables.
     */
    private Integer[] mMusicIds = {R.raw.childish_fun, R.raw.happiness, R.raw.happy_piano_and_bells,
            R.raw.happy_sweet, R.raw.happy_vibes, R.raw.joyful_moments, R.raw.live_the_moment,
            R.raw.shiny_happy_world, R.raw.soft_raindrops};

    private String[][] mImageName = {{"frame01_240p.png", "frame02_240p.png", "frame03_240p.png",
            "frame04_240p.png", "frame05_240p.png", "frame06_240p.png",
            "frame07_240p.png", "frame08_240p.png", "frame09_240p.png", "frame10_240p.png"},
            {"frame01_480p.png", "frame02_480p.png", "frame03_480p.png",
                    "frame04_480p.png", "frame05_480p.png", "frame06_480p.png",
                    "frame07_480p.png", "frame08_480p.png", "frame09_480p.png", "frame10_480p.png"},
            {"frame01_720p.png", "frame02_720p.png", "frame03_720p.png",
                    "frame04_720p.png", "frame05_720p.png", "frame06_720p.png",
                    "frame07_720p.png", "frame08_720p.png", "frame09_720p.png", "frame10_720p.png"}
    };

    private String[] mMusicName = {"childish_fun.mp3", "happiness.mp3", "happy_piano_and_bells.mp3",
            "happy_sweet.mp3", "happy_vibes.mp3", "joyful_moments.mp3", "live_the_moment.mp3",
            "shiny_happy_world.mp3", "soft_raindrops.mp3"};

    private ImageView mImageView;
    private TextView videoTitle;
    private ImageView mPhotoFrame;
    private ViewGroup displayLayout;
    private MediaPlayer mVideoPlayer;
    private MediaPlayer mAudioPlayer;
    private String title;
    private String mFilePath;
    private String mExternalStorageDirectory;

    private Activity mActivity;
    private int mImageIndex;
    private int mMusicIndex;
    /**
     * Track and clip lengths in milliseconds, used on export to work out how many copies of the
     * track cover the clip.
     */
    private int mAudioDuration;
    private int mVideoDuration;
    /**
     * Three quarters of the shorter screen side, computed in onAttach and reused whenever a photo
     * returns to portrait.
     */
    private int displayHeight;
    private int mResolutionIndex;
    private boolean mIsVideo;
    private boolean mIsTimelapse;
    private AsyncTask<Void, Void, Void> mCopyFileTask;

    private View rootView;

    SurfaceHolder mSurfaceHolder;
    SurfaceView mSurfaceView;

    /**
     * Packs title, path and flag into the arguments bundle, so they are read back in onCreate and
     * survive fragment re-creation.
     */
    public static EditorFragment newFragment(String title, String path, boolean noControl) {
        EditorFragment fragment = new EditorFragment();
        Bundle args = new Bundle();
        args.putString(PLAYER_FRAGMENT_ARGS_TITLE, title);
        args.putString(PLAYER_FRAGMENT_ARGS_PATH, path);
        args.putBoolean(PLAYER_FRAGMENT_NO_CONTORL, noControl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        // Taking the shorter side gives the same value whatever orientation the fragment attaches
        // in, e.g. 1080x1920 gives 1080, and 1080 * 0.75 = 810.
        int height = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        displayHeight = (int) (height * (3.0 / 4.0));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            title = args.getString(PLAYER_FRAGMENT_ARGS_TITLE);
            mFilePath = args.getString(PLAYER_FRAGMENT_ARGS_PATH);
            // True only when the text after the last dot is exactly "mp4", so "clip.MP4" counts as
            // a photo here.
            mIsVideo = mFilePath.substring(mFilePath.lastIndexOf(".") + 1).equals("mp4");
            // A time-lapse is recognised by a path containing "T.mp4", e.g. "clip12T.mp4". Export
            // then maps the clip's stream 0:0 instead of 0:1.
            mIsTimelapse = mFilePath.contains("T"+MP4);
        }
        // The trailing slash lets file names be appended directly when export builds its paths.
        mExternalStorageDirectory = Environment.getExternalStorageDirectory().toString() + "/Torvotro/editor/";
        mActivity = getActivity();
        mImageIndex = 0;
        mMusicIndex = 0;
        // The copy starts here, before any view exists, so the files are usually in place by the
        // time the user exports. Export does not wait for it.
        copyFilesToSDCard();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_editor, container, false);

        videoTitle = rootView.findViewById(R.id.videoTitle);
        videoTitle.setText(title);

        displayLayout = rootView.findViewById(R.id.displayLayout);
        setDisplayHeight(displayHeight);

        mImageView = rootView.findViewById(R.id.imageView);
        // For a video, the picture shown is the JPEG thumbnail beside it with the same base name,
        // e.g. "a.mp4" becomes "a.jpeg".
        String path = mFilePath;
        if (path.contains(MP4)){
            path = path.replace(MP4,JPEG);
        }
        mImageView.setImageURI(Uri.fromFile(new File(path)));
        // The displayed picture's height picks the frame tier, e.g. a 600-pixel-high picture
        // selects the 480p row.
        setResolutionIndex(getImageHeight(path));

        mSurfaceView = rootView.findViewById(R.id.surfaceView);
        mSurfaceHolder = mSurfaceView.getHolder();
        mSurfaceHolder.addCallback(this);

        mPhotoFrame = rootView.findViewById(R.id.photoFrame);
        mPhotoFrame.setImageResource(mImageIds[mResolutionIndex][mImageIndex]);

        // The audio player is created for photos too, so the roll handler and onDestroyView can
        // use it unconditionally, but it only starts for videos.
        mAudioPlayer = MediaPlayer.create(mActivity, mMusicIds[mMusicIndex]);
        mAudioPlayer.setLooping(true);

        if (mFilePath.contains(MP4))
        {
            mAudioPlayer.start();
            mAudioDuration = mAudioPlayer.getDuration();

            // MediaPlayer.create returns null when the clip cannot be opened. In that case the
            // surface stays hidden and the layout keeps the height set above.
            mVideoPlayer = MediaPlayer.create(mActivity, Uri.fromFile(new File(mFilePath)));
            if (mVideoPlayer != null) {
                mVideoPlayer.setOnCompletionListener(mediaPlayerCompletionListener);
                mVideoPlayer.start();
                mVideoDuration = mVideoPlayer.getDuration();
                mSurfaceView.setVisibility(View.VISIBLE);
                // Called after the player is created, because the video's width and height are
                // needed to fit the display area to the clip's aspect ratio.
                setDisplayMetrics();
            }
        }


        ImageButton rollButton = rootView.findViewById(R.id.rollButton);
        rollButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeatureStatsUtil.addFeatureUse(getActivity(), FeatureStatsUtil.Feature.EDITOR_ROLL);
                // Wraps around the ten frames of the current tier, e.g. index 9 goes back to 0.
                mImageIndex = (mImageIndex+1) % mImageIds[mResolutionIndex].length;
                mPhotoFrame.setImageResource(mImageIds[mResolutionIndex][mImageIndex]);

                if (mIsVideo) {
                    // The player is stopped and prepared again whether it plays, ended or was
                    // stopped by onPause, so start() finds it prepared; a video that could not
                    // be opened has no player.
                    if (mVideoPlayer!=null)
                    {
                        mVideoPlayer.stop();            // Stop the player
                        try {
                            mVideoPlayer.prepare();     // Re-allocation
                        }
                        catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                        }
                        mVideoPlayer.start();
                        mSurfaceView.setVisibility(View.VISIBLE);
                    }

                    // Cycles through the nine tracks in order, wrapping from the last back to the
                    // first.
                    mMusicIndex = (mMusicIndex+1) % mMusicIds.length;
                    // The old player is released before being replaced, so the next track starts
                    // from its beginning, looping like the first one.
                    mAudioPlayer.release();
                    mAudioPlayer = MediaPlayer.create(mActivity, mMusicIds[mMusicIndex]);
                    mAudioPlayer.setLooping(true);
                    mAudioPlayer.start();
                    mAudioDuration = mAudioPlayer.getDuration();
                }
            }
        });

        ImageButton exportButton = rootView.findViewById(R.id.exportButton);
        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeatureStatsUtil.addFeatureUse(getActivity(), FeatureStatsUtil.Feature.EDITOR_FINISH);
                // The file name without its folder or extension, e.g. "/dir/clip5.mp4" gives
                // "clip5".
                String inputTitle = mFilePath.substring(mFilePath.lastIndexOf("/")+1, mFilePath.lastIndexOf("."));
                // Export uses the frame copied to external storage, at the same tier and index as
                // the frame on screen.
                String imagePath = mExternalStorageDirectory + mImageName[mResolutionIndex][mImageIndex];
                String outputPath;
                String ffmpegCmd;

                if (mIsVideo) {
                    String mp3Path = mExternalStorageDirectory+mMusicName[mMusicIndex];
                    String mp3ExtendedPath = mExternalStorageDirectory+"concat.wav";
                    // Ceiling division, e.g. a 70000 ms clip and a 30000 ms track give (70000 +
                    // 29999) / 30000 = 3 copies.
                    int numOfLoops = (mVideoDuration+mAudioDuration-1)/mAudioDuration;
                    if (numOfLoops>1) {
                        // Builds numOfLoops copies joined by "|" for FFmpeg's concat protocol.
                        // With 3, the start is "a|", the loop adds one more "a|", and the last
                        // append gives "a|a|a".
                        String mp3ConcatPath = mp3Path+"|";
                        String CatStr = mp3ConcatPath;
                        for (int i=0;i<numOfLoops-2;i++) {
                            CatStr = CatStr.concat(mp3ConcatPath);
                        }
                        String ffmpegCmdTemp = CatStr.concat(mp3Path);
                        ffmpegCmd = "-i concat:" + ffmpegCmdTemp
                                + " -y "
                                + mp3ExtendedPath;
                        // Writes the repeated track to concat.wav, which the overlay command below
                        // then reads instead of the single track.
                        FFmpegService.executeFFmpegCmd(getActivity(),ffmpegCmd,mFilePath,"",3);
                    }
                    // When one copy of the track already covers the clip, the original mp3 is used
                    // directly.
                    if (numOfLoops>1)
                        mp3Path = mp3ExtendedPath;
                    if (mIsTimelapse)
                    {
                        // The output sits in the same folder with "e" added to the name, e.g.
                        // "/dir/clip5T.mp4" becomes "/dir/clip5Te.mp4".
                        outputPath = mFilePath.split(inputTitle)[0] + inputTitle + "e" + MP4;
                        // The three maps take video from the clip, the frame image and the chosen
                        // track. -shortest ends the output with its shortest input. The overlay
                        // puts the frame at x = 0 and y = main_h - overlay_h, so it sits at the
                        // bottom-left.
                        ffmpegCmd = "-i " + mFilePath
                                + " -i " + imagePath
                                + " -i " + mp3Path
                                + " -strict -2 -b:v 1M -map 0:0 -map 1:0 -map 2:0 -shortest -y -filter_complex overlay=0:main_h-overlay_h-0 "
                                + outputPath;
                    }
                    else
                    {
                        // Same naming and overlay as the time-lapse branch. The only difference is
                        // that the clip's video is taken from stream 0:1.
                        outputPath = mFilePath.split(inputTitle)[0] + inputTitle + "e" + MP4;
                        ffmpegCmd = "-i " + mFilePath
                                + " -i " + imagePath
                                + " -i " + mp3Path
                                + " -strict -2 -b:v 1M -map 0:1 -map 1:0 -map 2:0 -shortest -y -filter_complex overlay=0:main_h-overlay_h-0 "
                                + outputPath;
                    }
                }
                else { // image editor
                    // Photos get the frame overlaid the same way and are saved as a PNG with "e"
                    // added to the name.
                    outputPath= mFilePath.split(inputTitle)[0] + inputTitle + "e" + PNG;
                    ffmpegCmd = "-i " + mFilePath
                            + " -i " + imagePath
                            + " -y -filter_complex overlay=0:main_h-overlay_h-0 "
                            + outputPath;
                }
                // trigger a ffmpeg execution
                FFmpegService.executeFFmpegCmd(getActivity(),ffmpegCmd,mFilePath,inputTitle,2);

                if (mIsVideo) {
                    // Grabs the first frame of the exported video as a .jpeg beside it. This is
                    // the same naming rule onCreateView uses to find a video's thumbnail.
                    ffmpegCmd =  "-i " + outputPath
                            + " -ss 00:00:00"
                            + " -f image2"
                            + " -vframes 1"
                            + " -y "
                            + outputPath.replace("mp4", "jpeg");
                    FFmpegService.executeFFmpegCmd(getActivity(),ffmpegCmd,mFilePath,inputTitle,2);
                }
                // The activity is closed as soon as the commands are handed to FFmpegService,
                // without waiting for them to finish.
                getActivity().finish();
            }
        });

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Applies the current orientation on start, since onConfigurationChanged only reports
        // later changes.
        int currentOrientation = getResources().getConfiguration().orientation;
        handleScreenOrientation(currentOrientation);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The players are stopped rather than released, so the roll handler can still call prepare
        // on the video player. Release happens in onDestroyView.
        if (mVideoPlayer != null) {
            mVideoPlayer.stop();
        }

        if (mAudioPlayer != null) {
            mAudioPlayer.stop();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Released here because both players are created in onCreateView, so each view lifetime
        // frees its own players.
        if (mVideoPlayer != null) {
            mVideoPlayer.release();
        }

        if (mAudioPlayer != null) {
            mAudioPlayer.release();
        }

        if (mCopyFileTask != null) {
            // Dropping the reference after cancelling means a second onDestroyView does not cancel
            // the task again.
            mCopyFileTask.cancel(true);
            mCopyFileTask = null;

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        handleScreenOrientation(newConfig.orientation);
    }

    private void copyFilesToSDCard()
    {

        // The copying runs on an AsyncTask worker thread, off the UI thread.
        mCopyFileTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params)
            {
                String pathName = mExternalStorageDirectory;
                File filePath = new File(pathName);
                if (!filePath.exists()) {
                    // Creates the whole chain of directories up to editor/ if any part is missing.
                    filePath.mkdirs();
                }

                for (int j=0; j<mImageIds.length; j++)
                {
                    for (int k=0; k<mImageIds[j].length; k++)
                    {
                        // The streams are opened even when the file already exists, and in that
                        // case they are never closed. The activity's resources stay readable after
                        // the user leaves, so the copy goes on to its end.
                        InputStream is = mActivity.getResources().openRawResource(mImageIds[j][k]);
                        File file = new File(filePath, mImageName[j][k]);
                        // Files already present are skipped, so the copying cost is paid only on
                        // the first run.
                        if (!file.exists())
                        {
                            Log.e("bamboo", "copying images...");
                            long t1 = System.currentTimeMillis();
                            try {
                                FileOutputStream fos = new FileOutputStream(file);
                                byte[] buffer = new byte[1024];
                                int count;
                                // read returns -1 at end of stream, so the loop copies in 1 KB
                                // chunks until the resource is exhausted.
                                while ((count = is.read(buffer)) > 0) {
                                    fos.write(buffer, 0, count);
                                }
                                is.close();
                                fos.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Log.e("bamboo", "copying takes " + (System.currentTimeMillis() - t1) + " ms");
                        }
                    }
                }

                // Copies the tracks with the same skip-if-present rule, so export can pass them to
                // FFmpeg by path.
                for (int i=0; i<mMusicIds.length; i++)
                {
                    InputStream is = mActivity.getResources().openRawResource(mMusicIds[i]);
                    File file = new File(filePath, mMusicName[i]);
                    if (!file.exists())
                    {
                        Log.e("bamboo", "copying music ...");
                        long t1 = System.currentTimeMillis();
                        try {
                            FileOutputStream fos = new FileOutputStream(file);
                            byte[] buffer = new byte[1024];
                            int count;
                            while ((count = is.read(buffer)) > 0) {
                                fos.write(buffer, 0, count);
                            }
                            is.close();
                            fos.close();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Log.e("bamboo", "copying takes " + (System.currentTimeMillis() - t1) + " ms");
                    }
                }

                return null;
            }

        }.execute();
    }

    /**
     * Only the height changes. The value may be a pixel count or a LayoutParams constant such as
     * WRAP_CONTENT.
     */
    private void setDisplayHeight(int height) {
        ViewGroup.LayoutParams params = displayLayout.getLayoutParams();
        params.height = height;
        displayLayout.setLayoutParams(params);
    }

    private void setDisplayMetrics() {

        // No player means no video size to fit, so the layout is left as it is.
        if (mVideoPlayer == null)
            return;

        final DisplayMetrics displayMetrics = new DisplayMetrics();
        ViewGroup.LayoutParams params = displayLayout.getLayoutParams();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        float screenProportion = (float) displayMetrics.widthPixels / (float) displayMetrics.heightPixels;
        float videoProportion = (float) mVideoPlayer.getVideoWidth() / (float) mVideoPlayer.getVideoHeight();

        // Fits the video inside the screen while keeping its aspect ratio. Example: a 1080x1920
        // portrait screen has ratio 0.5625 and a 1920x1080 video has ratio 1.778. Because 0.5625 <
        // 1.778, the width becomes 1080 and the height 1080 / 1.778, about 607. Otherwise the
        // height fills the screen and the width follows.
        if (screenProportion < videoProportion) {
            params.width = displayMetrics.widthPixels;
            params.height = (int) (params.width / videoProportion);
        } else {
            params.height = displayMetrics.heightPixels;
            params.width = (int) (params.height * videoProportion);
        }

        displayLayout.setLayoutParams(params);
    }


    private void handleScreenOrientation(int orientation) {
        // Orientations other than landscape and portrait leave the layout untouched.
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
            UiUtils.showTopBar(mActivity);
            // Videos are refitted to the current screen metrics in both orientations. Photos get
            // the fixed height in portrait and wrap their content in landscape.
            if (mFilePath.contains(MP4)) {
                setDisplayMetrics();
            } else {
                setDisplayHeight(displayHeight);
            }
        } else {
            UiUtils.hideTopBar(mActivity);
            if (mFilePath.contains(MP4)) {
                setDisplayMetrics();
            } else {
                setDisplayHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }

        videoTitle.setVisibility(visibility);
    }

    private void setResolutionIndex(int picHeight) {
        // Below 480 gives the 240p row, 480 to 719 the 480p row, and 720 or more the 720p row. A
        // file that cannot be decoded reports a height of -1 and lands in row 0.
        if (picHeight < 480) {
            mResolutionIndex = 0;
        } else if (picHeight < 720) {
            mResolutionIndex = 1;
        } else {
            mResolutionIndex = 2;
        }
    }

    private int getImageHeight(String imagePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds are decoded, so the height is read without allocating the bitmap's
        // pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        return options.outHeight;
    }

    /**
     * When the clip ends, the looping track is stopped so music does not play on past the video.
     */
    private MediaPlayer.OnCompletionListener mediaPlayerCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            mAudioPlayer.stop();
        }
    };

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The player is created and started in onCreateView, before the surface exists, so its
        // output is attached here once the surface is ready.
        if (mVideoPlayer != null)
            mVideoPlayer.setDisplay(mSurfaceHolder);
    }

    /**
     * Size or format changes need no handling because setDisplayMetrics sizes the layout directly.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    /**
     * Nothing is detached here; the players are stopped in onPause and released in onDestroyView.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }
}
