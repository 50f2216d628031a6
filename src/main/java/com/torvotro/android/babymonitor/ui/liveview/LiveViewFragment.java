/*
 * Runs one camera page of the live-view pager. It finds the camera's device, chooses between a
 * direct LAN address and the relayed service addresses, and shows video, snapshots or audio in a
 * media player shared by all pages. At creation, two discovery paths look for the camera on the
 * LAN: the stored previous IP and a network search. The first MAC match switches the page to RTSP.
 * The parent pager calls enter and leave as the page becomes current or not, and player and
 * service callbacks feed detectLiveViewState, which picks one of four overlays. The page also
 * sends camera HTTP commands for volume, music and streaming, records video, and runs a
 * timer-driven time-lapse capture.
 */
package com.torvotro.android.babymonitor.ui.liveview;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GestureDetectorCompat;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torvotro.android.babymonitor.R;
import com.torvotro.android.babymonitor.oem.CameraCommand;
import com.torvotro.android.babymonitor.oem.CameraSearchTask;
import com.torvotro.android.babymonitor.storage.DeviceConfiguration;
import com.torvotro.android.babymonitor.ui.NotiService;
import com.torvotro.android.babymonitor.ui.gallery.GalleryUtils;
import com.torvotro.android.babymonitor.ui.music.MusicListActivity;
import com.torvotro.android.babymonitor.ui.music.MusicPlay;
import com.torvotro.android.babymonitor.ui.music.MusicUtil;
import com.torvotro.android.babymonitor.util.FFmpegService;
import com.torvotro.android.babymonitor.util.FeatureStatsUtil;
import com.torvotro.android.babymonitor.util.GetPreviousIpAsyncTask;
import com.torvotro.android.babymonitor.util.HttpClientTask;
import com.torvotro.android.babymonitor.util.OnSwipeListener;
import com.syvavio.android.media.MediaPlayer;
import com.syvavio.android.media.Playback;
import com.syvavio.android.media.SnapshotPlayer;
import com.syvavio.android.media.StatefulPlayer;
import com.syvavio.android.sat.SatDeviceProfile;
import com.syvavio.android.sat.module.TwoWayAudio;
import com.syvavio.android.ui.UiUtils;
import com.syvavio.android.view.JViewPager;
import com.syvavio.android.view.ZoomView;
import com.syvavio.sat.SatDevice;
import com.syvavio.sat.SatManager;
import com.syvavio.sat.SatService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the pager's inner-page contract, where enter and leave start and stop playback;
 * onResume calls enter itself only when the arguments marked the page ready.
 */
public class LiveViewFragment extends Fragment implements
        LiveViewPagerFragment.ViewPagerInnerFragment {

    public static final String TAG = "bamboo";

    public static final String LIVE_VIEW_FRAGMENT_ARGS_POSITION = "LiveViewFragment.Position";
    public static final String LIVE_VIEW_FRAGMENT_ARGS_PROFILE = "LiveViewFragment.Profile";
    public static final String LIVE_VIEW_FRAGMENT_ARGS_IS_READY = "LiveViewFragment.IsReady";
    /**
     * Static because MediaPlayer.getInstance gives every page the same player; it records whether
     * that player is attached to a page layout, and compareAndSet in initMediaPlayer and
     * stopMediaPlayer lets only one caller attach or detach per cycle.
     */
    public static AtomicBoolean isMediaPlayerInit = new AtomicBoolean(false);

    /**
     * Names the two built-in lullabies carry on the camera's SD card; uploadMusic compares them
     * with the card's list and playMusicFromSDCard sends them for menu items 0 and 1.
     */
    public static final String DEFAULT_MUSIC_1 = "musical_box";
    public static final String DEFAULT_MUSIC_2 = "sleepy_box";

    private View rootView;
    /**
     * Edits the "LatestConfig" preferences, where the relayed stream's local IP is stored under
     * the device MAC whenever a relayed stream starts; onCreate reads that entry back as the
     * previous-IP hint.
     */
    private SharedPreferences.Editor mPreferenceEditor;

    /**
     * Index of this page in the parent pager; playMedia, both service observers and the music stop
     * callback act only while the pager's current item equals it.
     */
    private int position;
    private SatDeviceProfile profile;
    private SatDevice satDevice;
    /**
     * RV, WBSS and CM services of the device. Their localIp and localPort are used whenever the
     * camera is not reached on the LAN, and the WBSS address also carries the volume, music and
     * stream HTTP commands.
     */
    private SatService streamService;
    private SatService snapshotService;
    private SatService moduleService;

    private View touchView;

    private ViewGroup topLayout;
    private ViewGroup displayLayout;
    private FrameLayout mediaPlayerLayout;
    private ImageView snapshotImageView;
    private ViewGroup deviceOfflineLayout;
    private ViewGroup loadingLayout;
    private ViewGroup noVideoLayout;

    private Button mReconnectButton;

    private ViewGroup mVolumeFrameLayout;
    /**
     * Music volume in seek-bar units. It starts at MAX_AUDIO_VOLUME, then follows the seek bar and
     * camera replies, and it is sent to the camera again before phone music plays.
     */
    private int mMusicVolume;
    SeekBar mSeekBar;

    /**
     * Portrait size of the video area, fixed in onAttach and also handed to the snapshot player
     * when it attaches its image view.
     */
    private int displayLayoutWidth;
    private int displayLayoutHeight;
    private JViewPager viewPager;

    private Handler handler = new Handler();

    /**
     * True once a LAN address has been confirmed. It routes playback to RTSP at cameraLanIp,
     * blocks the snapshot preview and makes onGetIpDone ignore later matches. The reconnect button
     * clears it.
     */
    private boolean isLanAccessible;
    /**
     * Read from the arguments; the first onResume that sees it true calls enter and clears it, so
     * later resumes do not start playback on their own.
     */
    private boolean isReadyToPlay;

    private GestureDetectorCompat mDetector;

    private LiveViewPagerFragment mParentFragment;

    private MediaPlayer mediaPlayer;
    private SnapshotPlayer snapshotPlayer;
    private Playback playback;

    private TwoWayAudio twoWayAudio;
    private MusicPlay musicPlay;
    /**
     * A second snapshot player used only as the frame source for time-lapse; it is built once and
     * reused by later captures.
     */
    private SnapshotPlayer snapshotRecord;
    /**
     * Base folder and file name of the current recording, set by startRecord and read by
     * stopRecord.
     */
    String recordPath, recordFileName;
    /**
     * Non-null only between startTimeLapse and stopTimeLapse; isTimeLapseStart reports its
     * presence.
     */
    private Timer timer;
    private String timeLapseName;
    /**
     * Keeps at most one reconnect thread alive; tryToReconnect starts a new thread only when this
     * is null or finished.
     */
    private Thread mReconnectThread;

    private CameraCommand mCameraCommand;
    private CameraSearchTask mCameraSearch;
    private String cameraLanIp;
    /**
     * Pending volume request; sendCgiCommand cancels it before sending the next, so only the
     * newest reply updates the seek bar.
     */
    private AsyncTask<String, Void, JSONObject> mCgiSender = null;
    private GetPreviousIpAsyncTask mGetPreviousIp;
    /**
     * Time-lapse tick counter and frame number in file names. It starts at -1 so the first tick
     * writes frame 0, and it is stepped back when a tick yields no usable frame.
     */
    private int timeLapseIndex = 0;
    /**
     * Latches that end the periodic battery and storage checks once a check returns true.
     */
    private boolean batteryWarned, hasEnoughStorage;

    @Override
    public void onAttach(android.app.Activity context) {
        super.onAttach(context);

        // Sizes the display as a 4:3 box across the short side of the screen, whatever the current
        // orientation. For example, 1080x1920 gives width 1080 and height (int)(1080 * 0.75) =
        // 810.
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);

        displayLayoutWidth =  Math.min(metrics.widthPixels, metrics.heightPixels);
        displayLayoutHeight = (int) (displayLayoutWidth * 0.75);

        // The parent pager provides the view pager, button state updates and the record, talk and
        // time-lapse buttons used throughout this page.
        mParentFragment = (LiveViewPagerFragment) getParentFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments must contain the profile; its uid selects the device from SatManager, and
        // all setup below is skipped when no device is known for it.
        Bundle bundle = getArguments();

        position = bundle.getInt(LIVE_VIEW_FRAGMENT_ARGS_POSITION);
        profile = bundle.getParcelable(LIVE_VIEW_FRAGMENT_ARGS_PROFILE);
        isReadyToPlay = bundle.getBoolean(LIVE_VIEW_FRAGMENT_ARGS_IS_READY);

        // prepare for video
        SatManager satManager = SatManager.getInstance();
        satDevice = satManager.getSatDevice(profile.uid);

        if (satDevice != null) {
            mCameraCommand = CameraCommand.createCameraCommand(satDevice.uid);
            loadDeviceConfig();

            // CM carries two-way audio and phone music, and WBSS carries snapshots. Only the
            // snapshot service is observed here; the RV stream service is loaded and observed
            // later, in enter or tryToReconnect.
            moduleService = satDevice.getSatService("CM");
            snapshotService = satDevice.getSatService("WBSS");
            if (snapshotService != null) {
                snapshotService.addObserver(snapshotServiceObserver);
            }

            // Listeners on the shared singleton act for whichever page is playing. Any zoom other
            // than 1.0 locks paging, so pan gestures are not taken as page swipes.
            mediaPlayer = MediaPlayer.getInstance();
            mediaPlayer.addOnZoomListener(new ZoomView.OnZoomListener() {

                @Override
                public void onTrans(float x, float y) {

                }

                @Override
                public void onScale(float scale) {
                    setEnablePager(mediaPlayer.getZoom() == 1.0f);
                }
            });

            // Clearing first leaves a single state listener on the shared player, the one
            // belonging to the page created last.
            mediaPlayer.removePlayerStateListener();
            mediaPlayer.addPlayerStateListener(new MediaPlayer.PlayerStateListener() {

                @Override
                public void onStateChange(StatefulPlayer.PlayerState newState) {
                    ((LiveViewPagerFragment) getParentFragment()).updateButtonState(true);
                    if (isPlaying()) {
                        setEnablePager(mediaPlayer.getZoom() == 1.0f);
                    } else {
                        setEnablePager(true);
                        if(getActivity() == null ) {
                            return;
                        }
                        // In kept-audio mode the first normal stop after a Play state is ignored,
                        // and a later one binds NotiService. Example: Play sets firstAudio, the
                        // next NormalStop clears it, and a further NormalStop with firstAudio
                        // false binds the service with the device uid.
                        boolean keepAudio = playback != null && playback.mrl.contains("audio") && LiveViewPagerFragment.isKeepAudio(getActivity());
                        if(keepAudio) {
                            switch (mediaPlayer.getPlayerState()) {
                                case PlayerStatePlay:
                                    firstAudio = true;
                                    break;
                                case PlayerStateNormalStop:
                                    if(firstAudio) {
                                    Log.e("liveview", "-------- firstAudio ");
                                    firstAudio = false;
                                } else {
                                    getActivity().bindService(new Intent(getActivity(), NotiService.class).setAction("Open").putExtra("MainActivity.Args.Uid", streamService.satDevice.uid), mConnection, Context.BIND_AUTO_CREATE);
                                }
                                    break;

                            }
                        }
                    }
                }
            });

            // Each creation starts in relay mode; only onGetIpDone switches to LAN after an
            // address is confirmed.
            isLanAccessible = false;
            satDevice.isLanAccessible = false;

            SharedPreferences preferences = getActivity().getSharedPreferences("LatestConfig", Context.MODE_PRIVATE);
            mPreferenceEditor = preferences.edit();

            // Both discovery paths end in onGetIpDone, and whichever confirms a LAN address first
            // decides cameraLanIp.
            GetPreviousIpAsyncTask.GetIpDone getIpDone = new GetPreviousIpAsyncTask.GetIpDone() {
                @Override
                public void getIpDone(String localIp) {
                    onGetIpDone(localIp);
                }
            };
            mGetPreviousIp = new GetPreviousIpAsyncTask(getIpDone);

            // search for local IP
            CameraSearchTask.Callback callback = new CameraSearchTask.Callback() {

                @Override
                public void getIpDone(String[] ip, String mac) {
                    checkCamera(ip);
                }
            };
            // The search's addresses are not used directly: checkCamera asks each one for its MAC,
            // and only a matching reply reaches onGetIpDone.
            mCameraSearch = CameraSearchTask.createCameraSearchTask(satDevice.uid,
                    callback, 1000);

            Log.d("Bamboo", "Device " + satDevice.macAddress + " get previous IP");

            // Passes the IP saved for this MAC, or null when none has been saved yet, together
            // with the MAC itself.
            mGetPreviousIp.execute(preferences.getString(satDevice.macAddress, null), satDevice.macAddress);

            Log.d("Bamboo", "Device " + satDevice.macAddress + " camera search");
            mCameraSearch.execute();

            // Starting music volume until a camera reply or the seek bar sets it.
            mMusicVolume = mCameraCommand.MAX_AUDIO_VOLUME;

            TimeLapse.checkTempFile(getActivity(), profile.uid);
        }
    }

    /**
     * Set when audio playback starts, so the state listener can skip the first normal stop before
     * binding NotiService.
     */
    private boolean firstAudio = true;

    /**
     * Sends one HTTP MAC query to port 80 of each candidate. Replies arrive on separate tasks, so
     * several may match, but onGetIpDone acts only on the first. A null array does nothing.
     */
    private void checkCamera(String[] ip) {
        if (ip != null) {
            for (int i = 0; i < ip.length; i++) {
                final String device = ip[i];

                String url = "http://" + device + mCameraCommand.CGI_GET_MAC_ADDRESS;
                new HttpClientTask(ip[i], 80, new HttpClientTask.Callback() {

                    @Override
                    public void onSuccess(JSONObject result) {
                        try {
                            String mac = mCameraCommand.getMacAddress(result);
                            // Turns a reply such as "aa:bb:cc:11:22:33" into "AABBCC112233" before
                            // comparing it with satDevice.macAddress.
                            mac = mac.replaceAll(":", "").toUpperCase(Locale.US);
                            Log.d("Bamboo", "Returned MAC: " + mac);

                            if (mac.equals(satDevice.macAddress)) {
                                onGetIpDone(device);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed() {
                    }
                }).execute(url);
            }
        }
    }

    /**
     * Switches the page to LAN mode once and stores the address both here and on the shared
     * device, where the music and SD-card commands read it. The snapshot preview is dropped
     * because LAN playback uses RTSP only, and video restarts only if the page is resumed.
     */
    private void onGetIpDone(String device) {
        if (!isLanAccessible) {
            // find the camera in local
            isLanAccessible = true;
            satDevice.isLanAccessible = true;
            cameraLanIp = device;
            satDevice.localIp = device;

            stopSnapshot();
            if (isResumed() && mParentFragment != null) {
                playMedia();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_live_view, container, false);

        topLayout = (ViewGroup) rootView.findViewById(R.id.topLayout);

        displayLayout = (ViewGroup) rootView.findViewById(R.id.displayLayout);
        // Applies the portrait height from onAttach; handleScreenOrientation switches it to
        // WRAP_CONTENT in landscape.
        setDisplayLayoutHeight(displayLayoutHeight);

        // to detect the gesture
        touchView = rootView.findViewById(R.id.touchView);
        touchView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The detector is built on the first touch with the address of that moment, LAN
                // port 80 or the snapshot service's port, and it keeps that address for all later
                // touches.
                if (mDetector == null) {
                    String ip;
                    int port;
                    if (isLanAccessible) {
                        ip = cameraLanIp ;
                    } else {
                        ip = snapshotService.localIp;
                    }
                    port = isLanAccessible ? 80 : snapshotService.localPort;
                    mDetector = new GestureDetectorCompat(getActivity(), new OnSwipeListener(ip, port, mCameraCommand));
                }
                mDetector.onTouchEvent(event);
                // Returning true consumes every touch on this overlay.
                return true;
            }
        });

        snapshotImageView = (ImageView) rootView.findViewById(R.id.snapshotImageView);
        mediaPlayerLayout = (FrameLayout) rootView.findViewById(R.id.mediaPlayerLayout);
        deviceOfflineLayout = (ViewGroup) rootView.findViewById(R.id.deviceOfflineLayout);
        loadingLayout = (ViewGroup) rootView.findViewById(R.id.loadingLayout);
        noVideoLayout = (ViewGroup) rootView.findViewById(R.id.noVideoLayout);

        mVolumeFrameLayout = (ViewGroup) rootView.findViewById(R.id.volumeFrameLayout);
        mVolumeFrameLayout.setVisibility(View.GONE);
        mSeekBar = (SeekBar) rootView.findViewById(R.id.volumeSeekBar);

        // When onCreate found no device, it is looked up again here; if it is still missing, no
        // view is created.
        if (mCameraCommand == null) {
            Bundle bundle = getArguments();
            profile = bundle.getParcelable(LiveViewFragment.LIVE_VIEW_FRAGMENT_ARGS_PROFILE);
            SatManager satManager = SatManager.getInstance();
            satDevice = satManager.getSatDevice(profile.uid);
            if (satDevice == null) {
                return null;
            }
            mCameraCommand = CameraCommand.createCameraCommand(satDevice.uid);
        }

        // Every progress change, whether from a drag or from setProgress in a sendCgiCommand
        // reply, sends the value to the camera and becomes the music volume.
        mSeekBar.setMax(mCameraCommand.MAX_AUDIO_VOLUME);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                setAudioOutVolume(progress);
                mMusicVolume = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // do nothing
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // do nothing
            }


        });

        mReconnectButton = (Button) rootView.findViewById(R.id.reconnectButton);
        mReconnectButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing LAN mode makes the next play go through the relay.
                isLanAccessible = false;

                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // Without a network only a toast appears and the current overlay stays;
                        // otherwise the loading overlay shows while the reconnect runs.
                        if (isOnline()) {
                            setLiveViewLayout(LiveViewState.LiveViewStateLoading);
                            tryToReconnect();
                        } else {
                            Toast.makeText(getActivity(), R.string.check_network_connection, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });

        Button helpButton = (Button) rootView.findViewById(R.id.helpButton);
        helpButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), OfflineQuestionActivity.class);
                startActivity(intent);
            }
        });

        // Baby details are stored per camera in "OptionConfig" under the MAC followed by a field
        // name; the banner stays hidden unless the BabyDisplay flag is set.
        SharedPreferences preferences = getActivity().getSharedPreferences("OptionConfig", Context.MODE_PRIVATE);
        String babyName = preferences.getString(satDevice.macAddress + "BabyName" , "");
        String babyBirthday = preferences.getString(satDevice.macAddress + "BabyBirthday" , "");
        String babyGender = preferences.getString(satDevice.macAddress + "BabyGender" , "");
        boolean babyDisplay = preferences.getBoolean(satDevice.macAddress + "BabyDisplay" , false);

        if (babyDisplay) {
            SimpleDateFormat defaultSdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            Date birthday = null;
            try {
                // The birthday is stored as yyyyMMdd. A parse failure leaves it null, and the
                // banner then shows no birthday and no day count.
                birthday = defaultSdf.parse(babyBirthday);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            Calendar now = Calendar.getInstance();
            Calendar bir = Calendar.getInstance();
            // With no parsed birthday the calendar falls back to now, which gives 0 days, but that
            // value is not shown. For example, a birthday 2 days and 5 hours ago gives 2.
            bir.setTime(birthday != null ? birthday : now.getTime());
            // The difference is truncated, so a birthday later today counts as 0 days.
            long days = (now.getTimeInMillis() - bir.getTimeInMillis()) / DateUtils.DAY_IN_MILLIS;

            RelativeLayout babyInfoLayout = (RelativeLayout) rootView.findViewById(R.id.babyInfoLayout);
            babyInfoLayout.setVisibility(View.VISIBLE);

            ImageView babyGenderImage = (ImageView) rootView.findViewById(R.id.genderImage);
            // Any value other than "M", including an empty one, shows the female icon.
            babyGenderImage.setImageResource(babyGender.equals("M")?R.drawable.ic_male:R.drawable.ic_female);

            TextView babyNameText = (TextView) rootView.findViewById(R.id.babyNameText);
            babyNameText.setText(babyName);

            TextView babyBirthdayText = (TextView) rootView.findViewById(R.id.babyBirthdayText);
            SimpleDateFormat showSdf = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
            babyBirthdayText.setText(birthday != null ? showSdf.format(birthday) : "");

            TextView babyDaysText = (TextView) rootView.findViewById(R.id.birthDaysText);
            babyDaysText.setText(birthday != null ? days + " "+ getString(R.string.diff_days) : "");
        }

        // Uses the device-status check only, so the page starts on the offline or the loading
        // overlay until a player reports.
        updateUserInterfaceInner(true);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        int orientation = getResources().getConfiguration().orientation;
        handleScreenOrientation(orientation);
    }

    /**
     * Tracks the NotiService binding made during kept-audio playback; onResume unbinds it when the
     * page returns to the foreground.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mIsBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mIsBound = false;
        }
    };
    boolean mIsBound = false;

    @Override
    public void onResume() {
        super.onResume();

        // Unbinding before enter lets the page's own playback take over from the notification
        // service.
        if(mIsBound) {
            getActivity().unbindService(mConnection);
            mIsBound = false;
        }

        // enter normally comes from the pager; this covers a page created as the one already
        // shown.
        if (isReadyToPlay) {
            isReadyToPlay = false;
            enter();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes the observers so the service objects stop calling into this destroyed page.
        if (streamService != null) {
            streamService.deleteObserver(streamServiceObserver);
        }

        if (snapshotService != null) {
            snapshotService.deleteObserver(snapshotServiceObserver);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        handleScreenOrientation(newConfig.orientation);
    }

    /**
     * Runs the connect call off the main thread, then reloads the RV service so the stream
     * observer is attached to the current service object; that observer calls playMedia when the
     * service notifies.
     */
    private void tryToReconnect() {
        if (mReconnectThread == null || !mReconnectThread.isAlive()) {
            mReconnectThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    SatManager satManager = SatManager.getInstance();
                    satDevice = satManager.getSatDevice(profile.uid);
                    if (satDevice != null) {
                        satDevice.connect();

                        loadStreamService();
                    }
                }
            });
            mReconnectThread.start();
        }
    }

    /**
     * Needs a profile; true only when the shared media player or this page's snapshot player is in
     * the Playing state, not merely Play.
     */
    public boolean isPlaying() {
        boolean isPlaying = false;

        if (profile != null) {
            isPlaying |= mediaPlayer != null && mediaPlayer.getPlayerState() == StatefulPlayer.PlayerState.PlayerStatePlaying;
            isPlaying |= snapshotPlayer != null && snapshotPlayer.getPlayerState() == StatefulPlayer.PlayerState.PlayerStatePlaying;
        }

        return isPlaying;
    }

    private void setDisplayLayoutHeight(int height) {
        ViewGroup.LayoutParams params = displayLayout.getLayoutParams();
        params.height = height;
        displayLayout.setLayoutParams(params);
    }

    /**
     * Orientations other than landscape and portrait leave the layout unchanged. Afterwards both
     * players are asked to resize, the snapshot player only while video is not playing.
     */
    private void handleScreenOrientation(int orientation) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setLayoutVisibility(false);

        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            setLayoutVisibility(true);
        }

        if (snapshotPlayer != null
                && mediaPlayer.getPlayerState() != StatefulPlayer.PlayerState.PlayerStatePlaying) {
            snapshotPlayer.postChangeSnapshotSize();
        }

        if (mediaPlayer != null) {
            mediaPlayer.postChangeSurfaceSize();
        }
    }

    /**
     * Landscape hides the top bar and the page header and lets the display wrap its content;
     * portrait restores both and the fixed 4:3 height.
     */
    private void setLayoutVisibility(boolean portrait) {
        int visibility = View.GONE;
        if (portrait) {
            visibility = View.VISIBLE;
            UiUtils.showTopBar(getActivity());
            setDisplayLayoutHeight(displayLayoutHeight);
        } else {
            UiUtils.hideTopBar(getActivity());
            setDisplayLayoutHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        topLayout.setVisibility(visibility);
    }

    /**
     * Posts to the main thread so that player callbacks from any thread can update views; callers
     * already on it use updateUserInterfaceInner directly.
     */
    private void updateUserInterface(final boolean checkDeviceStatus) {

        handler.post(new Runnable() {

            @Override
            public void run() {
                updateUserInterfaceInner(checkDeviceStatus);
            }
        });
    }

    private void updateUserInterfaceInner(boolean checkDeviceStatus) {
        LiveViewState liveViewState = detectLiveViewState(checkDeviceStatus);
        Log.i("liveview", "liveViewState = " + liveViewState);
        setLiveViewLayout(liveViewState);
    }

    /**
     * With checkDeviceStatus only the device matters: missing or offline gives Offline, anything
     * else Loading. Otherwise player states decide in order: any Playing wins, then any Play shows
     * Loading, then a media-player ErrorStop shows Reconnect. A snapshot error alone still shows
     * Loading.
     */
    private LiveViewState detectLiveViewState(boolean checkDeviceStatus) {
        LiveViewState liveViewState = LiveViewState.LiveViewStateLoading;

        if (checkDeviceStatus) {
            if (satDevice == null
                    || satDevice.status == SatDevice.SatDeviceStatus.SAT_DEVICE_STATUS_OFFLINE) {
                liveViewState = LiveViewState.LiveViewStateOffline;
            }
        } else {
            StatefulPlayer.PlayerState mediaPlayerState = (mediaPlayer != null) ? mediaPlayer
                    .getPlayerState() : StatefulPlayer.PlayerState.PlayerStateNormalStop;
            StatefulPlayer.PlayerState snapshotPlayerState = (snapshotPlayer != null) ? snapshotPlayer
                    .getPlayerState() : StatefulPlayer.PlayerState.PlayerStateNormalStop;

            Log.e("liveview", "mediaPlayerState = " + mediaPlayerState);
            Log.e("liveview", "snapshotPlayerState = " + snapshotPlayerState);

            if (mediaPlayerState == StatefulPlayer.PlayerState.PlayerStatePlaying
                    || snapshotPlayerState == StatefulPlayer.PlayerState.PlayerStatePlaying) {
                liveViewState = LiveViewState.LiveViewStatePlaying;
            } else if (mediaPlayerState == StatefulPlayer.PlayerState.PlayerStatePlay
                    || snapshotPlayerState == StatefulPlayer.PlayerState.PlayerStatePlay) {
                liveViewState = LiveViewState.LiveViewStateLoading;
            } else if (mediaPlayerState == StatefulPlayer.PlayerState.PlayerStateErrorStop) {
                liveViewState = LiveViewState.LiveViewStateReconnect;
            } else {
                liveViewState = LiveViewState.LiveViewStateLoading;
            }
        }

        return liveViewState;
    }

    /**
     * Shows at most one of the three overlays; Playing hides all of them so the video or snapshot
     * shows through.
     */
    private void setLiveViewLayout(LiveViewState liveViewState) {

        switch (liveViewState) {
            case LiveViewStateOffline:
                deviceOfflineLayout.setVisibility(View.VISIBLE);
                loadingLayout.setVisibility(View.INVISIBLE);
                noVideoLayout.setVisibility(View.INVISIBLE);
                break;
            case LiveViewStateLoading:
                loadingLayout.setVisibility(View.VISIBLE);
                deviceOfflineLayout.setVisibility(View.INVISIBLE);
                noVideoLayout.setVisibility(View.INVISIBLE);
                break;
            case LiveViewStateReconnect:
                noVideoLayout.setVisibility(View.VISIBLE);
                deviceOfflineLayout.setVisibility(View.INVISIBLE);
                loadingLayout.setVisibility(View.INVISIBLE);
                break;
            case LiveViewStatePlaying:
                noVideoLayout.setVisibility(View.INVISIBLE);
                deviceOfflineLayout.setVisibility(View.INVISIBLE);
                loadingLayout.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Called when this page becomes current. It unlocks paging and re-enables the camera's video
     * stream in kept-audio mode. With a network it reloads the stream service, asks for the
     * volume, starts playback and syncs music. The volume bar shows only while phone music plays.
     */
    @Override
    public void enter() {
        setEnablePager(true);
        if (LiveViewPagerFragment.isKeepAudio(getActivity())) {
            setVideoStreamEnable(true);
        }

        if (isOnline()) {
            loadStreamService();
            getAudioOutVolume();
            play();
            syncMusic();
        }

        // music play volume seekbar
        if (musicPlay != null && true == musicPlay.isPlaying()) {
            mVolumeFrameLayout.setVisibility(View.VISIBLE);
        } else {
            mVolumeFrameLayout.setVisibility(View.GONE);
        }

        // change the time lapse button state
        mParentFragment.setTimeLapseButton(isTimeLapseStart());
    }
    /**
     * Called when the page stops being current. It clears the record button and two-way audio, and
     * if video was starting or playing it stops both players and marks the shared player
     * NormalStop for the next page.
     */
    @Override
    public void leave() {
        StatefulPlayer.PlayerState mediaPlayerState = (mediaPlayer != null) ? mediaPlayer
                .getPlayerState() : StatefulPlayer.PlayerState.PlayerStateNormalStop;
        if (true == mParentFragment.isRecordButtonSelected()) {
            mParentFragment.setRecordButton(false, this);
        }

        // shutdown two-way audio
        stopTwoWayAudio();

        if (mediaPlayerState == StatefulPlayer.PlayerState.PlayerStatePlay
                || mediaPlayerState == StatefulPlayer.PlayerState.PlayerStatePlaying) {
            stop();
            mediaPlayer.setPlayerState(StatefulPlayer.PlayerState.PlayerStateNormalStop);
        }
    }

    /**
     * Audio-only playback. It binds NotiService, turns off the camera's video stream, and plays
     * the audio path over RTSP on the LAN or through the relayed URL with the device credentials.
     * In relay mode the IP is saved under the MAC for the next previous-IP lookup.
     */
    @Override
    public void playAudio() {
        firstAudio = true;

        Log.e("liveview", "playAudio");
        if (streamService != null)
            getActivity().bindService(new Intent(getActivity(), NotiService.class).setAction("Open").putExtra("MainActivity.Args.Uid", streamService.satDevice.uid), mConnection, Context.BIND_AUTO_CREATE);
        String urlPath = mCameraCommand.AUDIO_STREAM_PATH;

        setVideoStreamEnable(false);

        Log.i("liveview", "play audio");
        if (initMediaPlayer()) {
            mediaPlayerLayout.setVisibility(View.INVISIBLE);

            List<Playback> listPlayback = new ArrayList<Playback>();
            if (true == isLanAccessible) {
                // use RTSP streaming
                String url = "rtsp://" + cameraLanIp + urlPath;
                Log.d("liveview", "Play audio from LAN: " + url);
                listPlayback.add(new Playback("LAN", url));
            } else {
                String url = String.format(
                        Locale.US,
                        "%s%s:%s@%s:%d%s",
                        streamService.urlPrefix,
                        streamService.satDevice.defaultId,
                        streamService.satDevice.defaultPw,
                        streamService.localIp,
                        streamService.localPort,
                        urlPath);
                // the url carries the device credentials, so only the address is logged
                Log.d("liveview", "Play audio from streamServiceObserver: " + streamService.localIp + ":" + streamService.localPort + urlPath);

                listPlayback.add(new Playback(streamService.name, url));

                mPreferenceEditor.putString(satDevice.macAddress, streamService.localIp);
                mPreferenceEditor.commit();
                Log.d("liveview", "Save IP: " + streamService.localIp);
            }

            mediaPlayer.setPlaylist(listPlayback, 0);
            mediaPlayer.play();
        }
    }

    /**
     * Does nothing until the activity's view pager can be found.
     */
    private void setEnablePager(boolean enable) {
        if (getPager() != null) {
            getPager().setPagingEnabled(enable);
        }
    }

    @Override
    public boolean controlEnabled() {
        return true;
    }

    /**
     * Only cameras whose uid starts with "A07CC" report pan-tilt control.
     */
    @Override
    public boolean ptzEnabled() {
        boolean enabled = false;
        if(satDevice != null) {
            enabled = satDevice.uid.startsWith("A07CC") ;
        }
        return enabled;
    }

    /**
     * In relay mode a snapshot preview starts first, and mediaPlayerPlaying drops it once video
     * frames arrive; LAN mode uses the RTSP stream only.
     */
    private void play() {
        if (!isLanAccessible) {
            // don't do this for LAN mode
            playSnapshot();
        }
        playMedia();
    }

    /**
     * Stops and detaches both players and restores the empty display background.
     */
    private void stop() {
        stopMediaPlayer();
        stopSnapshot();
        displayLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.macaron_background_display));
    }

    /**
     * Does nothing in LAN mode or while the snapshot service has no port. The image view stays
     * hidden until snapshotPlayerPlaying shows it.
     */
    private void playSnapshot() {
        if (initSnapshotPlayer()) {
            Log.e("liveview", "playSnapshot");

            snapshotImageView.setVisibility(View.INVISIBLE);

            int port = snapshotService.localPort;
            if(port == 0) {
                port = 1;
            }
            String url = String.format(
                    Locale.US,
                    "%s%s:%s@%s:%d%s",
                    snapshotService.urlPrefix,
                    snapshotService.satDevice.defaultId,
                    snapshotService.satDevice.defaultPw,
                    snapshotService.localIp,
                    port,
                    snapshotService.urlPath);

            // the url carries the device credentials, so only the address is logged
            Log.e("liveview", "snapshot url =" + snapshotService.localIp + ":" + port + snapshotService.urlPath);

            Playback playback = new Playback(snapshotService.name, url, snapshotService.satDevice.defaultId, snapshotService.satDevice.defaultPw);
            snapshotPlayer.setPlayback(playback);
            Log.d("Bamboo", "Play snapshot");
            snapshotPlayer.play();
        }
    }

    /**
     * Releases the snapshot player completely, so the next playSnapshot builds a new one with
     * fresh listeners and handler. With no player it only hides the image view.
     */
    private void stopSnapshot() {
        if (snapshotPlayer != null) {
            Log.e("liveview", "stopSnapshot");
            snapshotPlayer.removePlayerStateListener();
            snapshotPlayer.stop();
            snapshotPlayer.setSnapshotPlayerHandler(null);
            snapshotPlayer.detachImageView();
            snapshotPlayer = null;
        }

        if (snapshotImageView != null) {
            snapshotImageView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Returns true when a player already exists or one could be built. It fails in LAN mode or
     * when the snapshot service is missing or has port 0. The state listener refreshes the
     * parent's buttons only while in relay mode.
     */
    private boolean initSnapshotPlayer() {
        boolean isInitSuccessful = false;
        if (isLanAccessible) {
            Log.e("liveview", "initSnapshotPlayer fail");
        } else if (snapshotPlayer != null) {
            // need not to re-init snapshot player.
            isInitSuccessful = true;
        } else {
            if ((snapshotService != null) && (snapshotService.localPort != 0)) {
                snapshotPlayer = new SnapshotPlayer();
                snapshotPlayer.addPlayerStateListener(new MediaPlayer.PlayerStateListener() {

                    @Override
                    public void onStateChange(final StatefulPlayer.PlayerState newState) {

                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                if (!isLanAccessible) {
                                    Log.e("liveview", "snapshotPlayer update " + newState);
                                    ((LiveViewPagerFragment) (getParentFragment()))
                                            .updateButtonState(true);
                                }
                            }
                        });
                    }
                });

                snapshotPlayer.attachImageView(snapshotImageView, displayLayoutWidth,
                        displayLayoutHeight, getActivity());
                snapshotPlayer.setSnapshotPlayerHandler(snapshotPlayerHandler);
                isInitSuccessful = true;
            }
        }

        return isInitSuccessful;
    }

    /**
     * Snapshot events: when a frame starts showing, the overlay is re-derived, the paper
     * background is set and the image is shown; the other events only re-derive the overlay. The
     * activity check keeps resource access off a detached page.
     */
    private SnapshotPlayer.SnapshotPlayerHandler snapshotPlayerHandler = new SnapshotPlayer.SnapshotPlayerHandler() {

        @Override
        public void snapshotPlayerPlayOn(Playback playback) {
            Log.v("liveview", "snapshotPlayerPlayOn");
            updateUserInterface(false);

        }

        @Override
        public void snapshotPlayerPlaying() {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    Log.v("liveview", "snapshotPlayerPlaying");
                    if (getActivity() != null) {
                        updateUserInterfaceInner(false);
                        displayLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.macaron_background_paper));
                        snapshotImageView.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        @Override
        public void snapshotPlayerStopped() {
            Log.v("liveview", "snapshotPlayerStopped");
            updateUserInterface(false);
        }

        @Override
        public void snapshotPlayerEncounteredError() {
            Log.v("liveview", "snapshotPlayerEncounteredError");
            updateUserInterface(false);
        }

    };

    /**
     * Only the current page uses the shared player, and a player already Playing is left alone.
     * The stream path is the per-camera quality URL from OptionConfig, or VIDEO_QUALITY_LOW when
     * the page is detached or has no device.
     */
    private void playMedia() {
        if (position == mParentFragment.viewPager.getCurrentItem()) {
            if (!initMediaPlayer()) {
                Log.i("liveview", "initMediaPlayer is false");
            } else {
                if(mediaPlayer.getPlayerState() == StatefulPlayer.PlayerState.PlayerStatePlaying) {
                    return ;
                }
                mediaPlayerLayout.setVisibility(View.INVISIBLE);

                List<Playback> listPlayback = new ArrayList<Playback>();

                String urlPath = "";
                if(isAdded() && satDevice != null) {
                    SharedPreferences pref = getActivity().getSharedPreferences("OptionConfig", Context.MODE_PRIVATE);
                    urlPath = pref.getString(satDevice.macAddress + "VideoQualityUrl", mCameraCommand.VIDEO_QUALITY_LOW);
                } else {
                    urlPath = mCameraCommand.VIDEO_QUALITY_LOW;
                }

                if (true == isLanAccessible) {
                    // use RTSP streaming
                    String url = "rtsp://" + cameraLanIp + urlPath;
                    Log.d("liveview", "Play video from LAN: " + url);
                    listPlayback.add(new Playback("LAN", url));
                    FeatureStatsUtil.addFeatureUse(getActivity(), FeatureStatsUtil.Feature.LOCAL);
                } else {
                    String url ;
                    if(satDevice.uid.startsWith("J02CC")) {
                        // J02CC cameras use fixed stream credentials
                        url = String.format(
                                Locale.US,
                                "%s%s:%s@%s:%d%s",
                                streamService.urlPrefix,
                                "admin",
                                "CAMERA_PASSWORD_PLACEHOLDER",
                                streamService.localIp,
                                streamService.localPort,
                                urlPath);
                    } else {
                        url = String.format(
                                Locale.US,
                                "%s%s:%s@%s:%d%s",
                                streamService.urlPrefix,
                                streamService.satDevice.defaultId,
                                streamService.satDevice.defaultPw,
                                streamService.localIp,
                                streamService.localPort,
                                urlPath);
                    }
                    // the url carries the device credentials, so only the address is logged
                    Log.d("liveview", "Play video from streamServiceObserver: " + streamService.localIp + ":" + streamService.localPort + urlPath);

                    listPlayback.add(new Playback(streamService.name, url));

                    // Saving the relayed IP lets the next onCreate try it as the previous IP for
                    // this MAC.
                    mPreferenceEditor.putString(satDevice.macAddress, streamService.localIp);
                    mPreferenceEditor.commit();
                    Log.d("liveview", "Save MAC:IP = " + satDevice.macAddress + ":" + streamService.localIp);
                    if(streamService.localIp.equals("127.0.0.1")) {
                        FeatureStatsUtil.addFeatureUse(getActivity(), FeatureStatsUtil.Feature.REMOTE);
                    } else {
                        FeatureStatsUtil.addFeatureUse(getActivity(), FeatureStatsUtil.Feature.LOCAL);
                    }
                }

                mediaPlayer.setPlaylist(listPlayback, 0);
                mediaPlayer.play();
            }
        }
    }

    /**
     * Always stops the shared player, but detaches it only when the flag shows it is attached;
     * compareAndSet lets one caller do the detach.
     */
    private void stopMediaPlayer() {
        Log.e("liveview", "stopMediaPlayer");
        mediaPlayer.stop();
        if (isMediaPlayerInit.get() && isMediaPlayerInit.compareAndSet(true, false)) {
            mediaPlayer.setMediaPlayerHandler(null);
            mediaPlayer.detachParentView();
        }
        mediaPlayerLayout.setVisibility(View.INVISIBLE);

    }

    /**
     * Needs LAN mode or an RV service with a nonzero port. The first caller after a detach
     * attaches the shared player to this page's layout and handler, and later callers reuse that
     * attachment. Returns whether a playlist may be set.
     */
    private boolean initMediaPlayer() {
        boolean isInitSuccessful = false;

        if ((isLanAccessible)
                || ((streamService != null) && (streamService.localPort != 0))) {
            if (isMediaPlayerInit.compareAndSet(false, true)) {
                mediaPlayer.attachParentView(mediaPlayerLayout, getActivity());
                mediaPlayer.setMediaPlayerHandler(mediaPlayerHandler);
            }

            isInitSuccessful = true;
        }

        return isInitSuccessful;
    }

    /**
     * Events from the shared player. PlayOn keeps the playback so the state listener can check for
     * an audio URL, and Playing switches the display from the snapshot to the video.
     */
    private MediaPlayer.MediaPlayerHandler mediaPlayerHandler = new MediaPlayer.MediaPlayerHandler() {

        @Override
        public void mediaPlayerPlayOn(Playback playback) {
            Log.v("liveview", "mediaPlayerPlayOn");
            LiveViewFragment.this.playback = playback ;
            updateUserInterface(false);
        }

        @Override
        public void mediaPlayerPlaying() {
            if (getActivity() != null) {
                displayLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.macaron_background_paper));
                stopSnapshot();
                mediaPlayerLayout.setVisibility(View.VISIBLE);
                Log.v("liveview", "mediaPlayerPlaying");
                updateUserInterface(false);
            }
        }

        @Override
        public void mediaPlayerPaused() {
            // do nothing
        }

        @Override
        public void mediaPlayerStopped() {
            Log.v("liveview", "mediaPlayerStopped");
            updateUserInterface(false);
        }

        // End of stream and errors are handled alike: the player is detached, the overlay
        // re-derived, the device reconnected on a background thread, and play called again with
        // the current services.
        @Override
        public void mediaPlayerEndReached() {
            stopMediaPlayer();
            Log.v("liveview", "mediaPlayerEndReached");
            updateUserInterface(false);
            tryToReconnect();
            play();
        }

        @Override
        public void mediaPlayerEncounteredError() {
            stopMediaPlayer();
            Log.v("liveview", "mediaPlayerEncounteredError");
            updateUserInterface(false);
            tryToReconnect();
            play();
        }

        //  We would play the live with the default size.
        @Override
        public void mediaPlayerSizeChange(int width, int height) {

        }
    };


    /**
     * Called when the snapshot service notifies. Only the visible current page reacts, and on the
     * main thread it starts the preview if the page is resumed, in relay mode and not already
     * showing video.
     */
    private Observer snapshotServiceObserver = new Observer() {

        @Override
        public void update(Observable observable, Object object) {
            Log.e("liveview", "snapshotServiceObserver in");
            if (isVisible()
                    && getPager().getCurrentItem() == position) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        Log.e("liveview", "snapshotServiceObserver run with isLanAccessible = "
                                + isLanAccessible);
                        if (isResumed()) {
                            if (!isLanAccessible
                                    && mediaPlayer.getPlayerState() != StatefulPlayer.PlayerState.PlayerStatePlaying) {
                                playSnapshot();
                            }

                        }
                        Log.e("liveview", "snapshotServiceObserver finished");
                    }
                });
            } else {
                Log.e("liveview", "snapshotServiceObserver return");
            }
        }
    };

    /**
     * Called when the RV service notifies. On the visible current page in relay mode it starts
     * video and then drops the snapshot preview.
     */
    private Observer streamServiceObserver = new Observer() {

        @Override
        public void update(Observable observable, Object object) {
            Log.e("liveview", "streamServiceObserver in");
            if (isVisible()
                    && getPager().getCurrentItem() == position) {
                Log.e("liveview", "local ip " + streamService.localIp);
                Log.e("liveview", "local port " + streamService.localPort);
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        Log.e("liveview", "streamServiceObserver run with isLanAccessible = "
                                + isLanAccessible);
                        if (isResumed()) {
                            if (!isLanAccessible) {
                                playMedia();
                                stopSnapshot();
                            }
                        }
                        Log.e("liveview", "streamServiceObserver run finished");
                    }
                });
            } else {
                Log.e("liveview", "streamServiceObserver return");
            }
        }
    };

    /**
     * Saves a PNG frame from the shared player under this camera's gallery folder, with a
     * generated name.
     */
    public void snapshot() {
        String path = GalleryUtils.getNewPath(profile.uid);
        String fileName = GalleryUtils.getFileName() + ".png";
        File file = new File(path, fileName);
        snapshot(file.getAbsolutePath());
    }

    private void snapshot(String filepath) {
        mediaPlayer.snapshot(filepath);
    }

    /**
     * Saves a JPEG still beside the recording as its preview, then starts recording to the same
     * base path; stopRecord reuses recordPath and recordFileName.
     */
    public void startRecord() {
        recordFileName = GalleryUtils.getFileName();
        recordPath = GalleryUtils.getNewPath(profile.uid);
        File file = new File(recordPath, recordFileName);

        snapshot(file.getAbsolutePath() + ".jpeg");

        mediaPlayer.videoRecordStart(file.getAbsolutePath());
    }

    /**
     * For "J02CC" cameras the recording is looked up as an .avi file one second after stopping
     * and, if it exists, converted to MP4 with FFmpeg; other cameras keep the player's output as
     * is.
     */
    public void stopRecord() {
        mediaPlayer.videoRecordStop();
        if(satDevice.uid.startsWith("J02CC")) {
            File file = new File(recordPath, recordFileName + ".avi");
            try {
                // give the recorder time to finish writing the file
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (file.exists()) {


                // Re-encodes audio with libfaac at 128k and video as MPEG-4 at 1200k.
                String cmd = "-i " + file.getAbsolutePath() + " -acodec libfaac -b:a 128k -vcodec mpeg4 -b:v 1200k -flags +aic+mv4 " + recordPath + recordFileName + ".mp4";

                convertAVItoMP4(cmd);
            }
        }
    }

    private void convertAVItoMP4(String cmd){
        FFmpegService.executeFFmpegCmd(getActivity(), cmd, "", "", 2);
    }

    public boolean isTimeLapseStart(){
        Log.e("liveview", "isTimeLapseStart " + (timer != null));
        return timer != null;
    }

    /**
     * needCheck true runs the mobile-data and storage checks, and either one can stop here with a
     * dialog. Pressing OK restarts with needCheck false, which skips both checks. Then every 500
     * ms a frame is fetched from snapshotRecord and saved as name_index.jpeg in the temp folder.
     */
    public void startTimeLapse(boolean needCheck){

        if(needCheck) {
            ConnectivityManager manager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            // Only the mobile network type is checked, whether or not another network is also
            // connected.
            NetworkInfo activeNetwork = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            boolean is3g = (activeNetwork == null) ? false : activeNetwork.isConnectedOrConnecting();
            if (is3g) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.hint);
                builder.setMessage(R.string.three_g_warn);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        startTimeLapse(false);
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.create().show();
                return;
            }
            // The free-space threshold before starting is larger than the 52428800 passed to the
            // periodic check during capture.
            boolean hasEnoughSize = TimeLapse.enoughSize(614400000L);
            if (!hasEnoughSize) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.hint);
                builder.setMessage(R.string.not_enough_file_size);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        startTimeLapse(false);
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.create().show();
                return;
            }
        }

        mParentFragment.setTimeLapseButton(true);

        // Needs the snapshot service; the recorder is built once from its address and reused.
        initSnapshotRecord();

        timeLapseIndex = -1 ;
        timeLapseName = GalleryUtils.getFileName();

        batteryWarned = false ;
        hasEnoughStorage = false;

        // A non-daemon timer thread runs the ticks until stopTimeLapse cancels it.
        timer = new Timer(false);

        TimeLapse.showNotification(getActivity().getApplicationContext(), timeLapseName, profile.uid);

        timer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {

                // The timer thread writes timeLapseIndex, batteryWarned and hasEnoughStorage.
                // checkInputStream and writeDataToFile also change the index from this thread,
                // while stopTimeLapse reads it on the main thread.
                timeLapseIndex++;

                // check the battery every 200 ticks (100s)
                if(!batteryWarned && timeLapseIndex % 200 ==0
                        && getActivity() != null) {
                    batteryWarned = TimeLapse.warnIfBatteryLow(getActivity());
                }

                if(!hasEnoughStorage && timeLapseIndex % 200 ==0
                        && getActivity() != null) {
                    hasEnoughStorage = TimeLapse.enoughSize(52428800L);
                }

                String saveFileName = timeLapseName + "_" + timeLapseIndex;

                // the longer the recording runs, the fewer frames are kept
                if(timeLapseIndex >= 1200 && timeLapseIndex < 2400) {
                    // Ticks 0 to 1199 keep every frame, 1200 to 2399 every 2nd, 2400 to 4799 every
                    // 4th, 4800 to 9599 every 8th and 9600 to 19199 every 16th. At 500 ms a tick,
                    // these bands begin at 10, 20, 40 and 80 minutes. Skipped ticks still advance
                    // the index, so frame numbers have gaps, e.g. 1200, 1202, 1204.
                    if (timeLapseIndex % 2 != 0) {
                        return;
                    }
                } else if(timeLapseIndex >= 2400 && timeLapseIndex < 4800) {
                    if (timeLapseIndex % 4 != 0) {
                        return;
                    }
                } else if(timeLapseIndex >= 4800 && timeLapseIndex < 9600) {
                    if (timeLapseIndex % 8 != 0) {
                        return;
                    }
                } else if(timeLapseIndex >= 9600 && timeLapseIndex < 19200) {
                    if (timeLapseIndex % 16 != 0) {
                        return;
                    }
                } else if(timeLapseIndex >= 19200) {
                    // full stop.
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            stopTimeLapse();
                        }
                    });
                }

                // From tick 19200 on, the stop is only posted, so this tick still fetches a frame.
                // A null stream means no frame, and checkInputStream then steps the index back.
                InputStream inputStream = snapshotRecord.getFile();
                checkInputStream(inputStream);

                if (inputStream != null) {
                    writeDataToFile(inputStream, saveFileName, true);
                }
            }

        }, 0, 500L) ;
    }


    /**
     * Builds the recorder only once; a port of 0 or below is replaced by 1 in the URL, as in
     * playSnapshot.
     */
    private void initSnapshotRecord(){
        if (snapshotRecord == null) {
            snapshotRecord = new SnapshotPlayer();

            int port ;
            if(snapshotService.localPort > 0) {
                port = snapshotService.localPort;
            } else {
                port = 1;
            }
            String url = String.format(
                    Locale.US,
                    "%s%s:%s@%s:%d%s",
                    snapshotService.urlPrefix,
                    snapshotService.satDevice.defaultId,
                    snapshotService.satDevice.defaultPw,
                    snapshotService.localIp,
                    port,
                    snapshotService.urlPath);

            // the url carries the device credentials, so only the address is logged
            Log.e("liveview", "snapshot url =" + snapshotService.localIp + ":" + port + snapshotService.urlPath);

            Playback playback = new Playback(snapshotService.name, url, snapshotService.satDevice.defaultId, snapshotService.satDevice.defaultPw);
            snapshotRecord.setPlayback(playback);

        }
    }

    /**
     * Cancels the timer, copies frame 0 from the temp folder as the T.jpeg preview, and passes the
     * frames and the last index to TimeLapse.load to build name + "Tp.mp4". The parent's button is
     * reset even when no capture was running.
     */
    public void stopTimeLapse(){
        mParentFragment.setTimeLapseButton(false);

        if(timer !=null) {
            try {
                timer.cancel();
            } catch(Exception ee){

            }
            timer = null ;
        }
        String newPath = GalleryUtils.getNewPath(profile.uid);

        File mp4 = new File(newPath, timeLapseName + "Tp.mp4");

        // create the thumbnail T.jpeg from the first frame xxxxx_0.jpeg
        File firstFrame = new File(GalleryUtils.getTempPath(profile.uid), timeLapseName + "_0.jpeg");
        File thumbnail = new File(newPath, timeLapseName + "T.jpeg");

        try {
            thumbnail.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        TimeLapse.copy(firstFrame, thumbnail);

        if(getActivity() != null) {
            // Needs an attached activity; after detach the frames stay in the temp folder.
            TimeLapse.load(getActivity().getApplicationContext(), mp4, newPath + "tmp/", timeLapseName, timeLapseIndex);
        }
    }

    /**
     * Consecutive ticks without a frame; any frame resets it to 0.
     */
    private int skipCount = 0;
    private void checkInputStream(InputStream inputStream) {

        if (inputStream == null) {

            // Post-increment: the stop fires when the count was already 600, i.e. on the 601st
            // empty tick in a row, and the count restarts from 0.
            if (skipCount++ >= 600) {
                // stop after about 5 minutes without any snapshot
                skipCount = 0;
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        stopTimeLapse();
                    }
                });
            }

            // keep the index unchanged
            timeLapseIndex -- ;

        } else {
            skipCount = 0;
        }

    }

    /**
     * Copies the stream into path/file.jpeg in 1 KB chunks; any exception is only logged. A
     * zero-length file is deleted and the index stepped back, so the next tick writes its frame
     * under this number.
     */
    private void writeDataToFile(InputStream is, String file, boolean needCreateTempDir) {

        String path ;
        if(needCreateTempDir) {
            path = GalleryUtils.getTempPath(profile.uid);
        } else {
            path = GalleryUtils.getNewPath(profile.uid);
        }
        File dirLocation = new File(path);
        dirLocation.mkdirs();

        File outputFile = new File(path, file + ".jpeg");
        Log.e(TAG, "new file " + outputFile.getName());

        try {
            FileOutputStream fos = new FileOutputStream(outputFile);
            byte[] buf = new byte[1024];
            int len = 0;
            // read returns -1 at the end of the stream, and a 0 would also end the loop.
            while ((len = is.read(buf)) > 0) {
                fos.write(buf, 0, len);
            }
            fos.close();
            is.close();
        } catch (Exception e) {
            Log.e(TAG, "error: " + e.getMessage());
        }



        // drop empty files
        if (outputFile.length() == 0L) {
            Log.e(TAG, outputFile.getName() + " length is 0 !!!");

            outputFile.delete();

            // keep the index unchanged
            timeLapseIndex -- ;
        }
    }

    /**
     * Returns false without a CM port. Otherwise it sets the camera volume to its maximum so
     * speech can be heard, and starts TwoWayAudio to the CM address.
     */
    public boolean startTwoWayAudio() {
        boolean isTwoWayAudioStarted = true;

        if ((moduleService == null) || (moduleService.localPort == 0)) {
            isTwoWayAudioStarted = false;
        } else {
            String portString = "" + moduleService.localPort;

            // Make sure that the volume is max
            setAudioOutVolume(mCameraCommand.MAX_AUDIO_VOLUME);
            twoWayAudio = new TwoWayAudio(moduleService.localIp, portString, true);
        }
        return isTwoWayAudioStarted;
    }

    /**
     * Releases the audio channel and resets the parent's talk button; does nothing when no session
     * runs.
     */
    public void stopTwoWayAudio() {
        if (twoWayAudio != null) {
            twoWayAudio.stop();
            twoWayAudio = null;

            mParentFragment.setTalkButton(false);
        }
    }

    /**
     * The menu lists the two defaults, then the custom songs, then customize and stop. Example:
     * with custom songs [a, b], positions 2 and 3 are a and b, 4 opens the list editor and 5
     * stops. Returns false when there is neither a CM port nor LAN access.
     */
    public boolean startMusicPlay() {

        boolean isMusicPlayStarted = false;
        if (((moduleService != null) && (moduleService.localPort != 0)) || satDevice.isLanAccessible) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            final List<String> defaultItemList = Arrays.asList("Lullaby 1", "Lullaby 2");
            final List<String> musicItemList = new ArrayList<String>();
            musicItemList.addAll(defaultItemList);
            musicItemList.addAll(MusicUtil.getMusicList());
            musicItemList.add(getString(R.string.customize_list));
            musicItemList.add(getString(R.string.stop));

            final String[] musicItems = musicItemList.toArray(new String[0]);

            builder.setItems(musicItems, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, final int which) {
                    String music = musicItems[which];

                    if (music.equals(getString(R.string.stop))) {
                        stopMusicPlay();
                    } else if (music.equals(getString(R.string.customize_list))) {
                        Intent intent = new Intent(getActivity(), MusicListActivity.class);
                        getActivity().startActivity(intent);
                    } else {
                        // "A07CC" cameras first ask the SD card capacity: "0 B" or a failed
                        // request streams from the phone, anything else plays from the card.
                        if (satDevice.uid.startsWith("A07CC")) {

                            String url = "http://" + snapshotService.localIp + ":"+ snapshotService.localPort + mCameraCommand.CGI_GET_SDCARD_INFO;
                            new HttpClientTask(snapshotService.localIp, snapshotService.localPort, new HttpClientTask.Callback() {

                                @Override
                                public void onSuccess(JSONObject aResult) {
                                    try {
                                        String capacity = aResult.getString(mCameraCommand.CAPACITY);
                                        if (capacity.equals("0 B")) {
                                            playMusicFromPhone(musicItems, defaultItemList, which);
                                        } else {
                                            // Positions 0 and 1 send the card names musical_box
                                            // and sleepy_box; a custom song is sent under its list
                                            // name.
                                            String item = which == 0 ? DEFAULT_MUSIC_1 : (which == 1 ? DEFAULT_MUSIC_2 : musicItems[which]);
                                            playMusicFromSDCard(item);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }

                                @Override
                                public void onFailed() {
                                    playMusicFromPhone(musicItems, defaultItemList, which);
                                }
                            }).execute(url);
                        } else {
                            playMusicFromPhone(musicItems, defaultItemList, which);
                        }

                        mVolumeFrameLayout.setVisibility(View.VISIBLE);
                    }
                }
            }).show();

            isMusicPlayStarted = true;
        }

        return isMusicPlayStarted;
    }

    /**
     * Restores the chosen volume, stops any running MusicPlay and streams either a raw lullaby or
     * a file from the music folder. The stop callback hides the volume bar only while this page is
     * current.
     */
    private void playMusicFromPhone(String[] musicItems, List<String> defaultMusicList, int which) {
        setAudioOutVolume(mMusicVolume);

        String ip = satDevice.isLanAccessible ? satDevice.localIp : moduleService.localIp;
        // On the LAN the stream goes to the fixed port 50000 at the LAN IP; otherwise to the CM
        // service address.
        String port = satDevice.isLanAccessible ? "50000" : "" + moduleService.localPort;

        if (musicPlay != null) {
            musicPlay.stopMusic();
        }
        musicPlay = new MusicPlay(getActivity(), ip, port, true, new MusicPlay.Callback() {
            @Override
            public void onMusicPlayStop() {
                if(getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (position == mParentFragment.viewPager.getCurrentItem()) {
                                mVolumeFrameLayout.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }
        });

        // Example: with custom songs [a, b], which 3 gives 3 - 2 = 1 and plays the music folder
        // path followed by b.
        if (which < defaultMusicList.size()) {
            musicPlay.playMusic(getSongIndex(which));
        } else {
            musicPlay.playMusic(MusicUtil.getMusicPath()
                    + MusicUtil.getMusicList().get(which - defaultMusicList.size()));
        }
    }

    /**
     * On the LAN the command goes to port 80 of the LAN IP; otherwise the host is the CM service's
     * IP and the port is the snapshot service's port. The reply is ignored.
     */
    private void playMusicFromSDCard(String music) {
        String ip = satDevice.isLanAccessible ? satDevice.localIp : moduleService.localIp;
        int port = satDevice.isLanAccessible ? 80 : snapshotService.localPort;

        String url = "http://" + ip + ":" + port + mCameraCommand.playMusic(music);
        new HttpClientTask(ip, port, null).execute(url);
    }

    /**
     * Same addressing as playMusicFromSDCard, sending the stop-music command.
     */
    private void stopMusicFromSDCard() {
        String ip = satDevice.isLanAccessible ? satDevice.localIp : moduleService.localIp;
        int port = satDevice.isLanAccessible ? 80 : snapshotService.localPort;

        String url = "http://" + ip + ":" + port + mCameraCommand.stopMusic();
        new HttpClientTask(ip, port, null).execute(url);
    }

    /**
     * Same addressing as playMusicFromSDCard, sending the command that stops the camera's alarm
     * music.
     */
    private void stopAutoPlay() {
        String ip = satDevice.isLanAccessible ? satDevice.localIp : moduleService.localIp;
        int port = satDevice.isLanAccessible ? 80 : snapshotService.localPort;

        String url = "http://" + ip + ":" + port + mCameraCommand.stopAlarmMusic();
        new HttpClientTask(ip, port, null).execute(url);
    }

    /**
     * Stops all three sources, phone stream, SD-card music and alarm music, without tracking which
     * one is running, then hides the volume bar.
     */
    public void stopMusicPlay() {
        if (musicPlay != null) {
            musicPlay.stopMusic();
            musicPlay = null;
        }
        stopMusicFromSDCard();
        stopAutoPlay();
        mVolumeFrameLayout.setVisibility(View.GONE);
    }

    /**
     * Applies a saved video quality as the RV service alias; when none is saved the alias is left
     * unchanged.
     */
    private void loadDeviceConfig() {
        DeviceConfiguration deviceConfig = DeviceConfiguration.getDefault(profile.uid);

        String videoQuality = deviceConfig.getVideoQuality();
        if (videoQuality != null) {
            satDevice.setSatServiceAlias("RV",
                    videoQuality);
        }
    }

    /**
     * Moves the observer only when the new service has a different purpose; the new service then
     * gets the stream observer added and becomes streamService.
     */
    private void loadStreamService() {
        Log.e("liveview", "loadStreamService");
        if (satDevice != null) {
            SatService service = satDevice.getSatService("RV");
            if (service != null) {

                // change the observer from last service.
                if (streamService != null
                        && !streamService.purpose.equals(service.purpose)) {
                    streamService.deleteObserver(streamServiceObserver);
                }

                streamService = service;
                streamService.addObserver(streamServiceObserver);
            }
        }
    }

    /**
     * Looks the pager up in the activity once and caches it; returns null while detached and not
     * yet cached.
     */
    private JViewPager getPager() {
        if ((viewPager == null) && (getActivity() != null)) {
            viewPager = (JViewPager) getActivity().findViewById(R.id.viewPager);
        }

        return viewPager;
    }

    /**
     * Maps menu positions 0 and 1 to the raw lullaby resources; any other position returns 0.
     */
    private int getSongIndex(int which) {
        int songIndex = 0;
        switch (which) {
            case 0:
                songIndex = R.raw.musical_box;
                break;
            case 1:
                songIndex = R.raw.sleepy_box;
                break;
        }
        return songIndex;
    }

    /**
     * Asks the camera for its output volume; the reply moves the seek bar and sets mMusicVolume.
     */
    private void getAudioOutVolume() {
        if (snapshotService != null) {
            String url = "http://" + snapshotService.localIp + ":" + snapshotService.localPort + mCameraCommand.CGI_GET_AUDIO_VOLUME;
            sendCgiCommand(url);
        }
    }

    /**
     * The volume is given in seek-bar units, and CameraCommand builds the camera command from it.
     * The reply goes through the same handler as a volume query.
     */
    private void setAudioOutVolume(int volume) {
        if (snapshotService != null) {
            String url = "http://" + snapshotService.localIp + ":" + snapshotService.localPort + mCameraCommand.setAudioVolume(volume);
            sendCgiCommand(url);
        }
    }

    /**
     * Cancels the pending request before sending, so at most one request's reply moves the seek
     * bar. Replies give a camera volume, which getAudioVolumeProgress maps to seek-bar units.
     */
    private void sendCgiCommand(String cmd) {
        if (mCgiSender != null) {
            mCgiSender.cancel(true);
            mCgiSender = null;
        }
        mCgiSender = new HttpClientTask(snapshotService.localIp, snapshotService.localPort, new HttpClientTask.Callback() {

            @Override
            public void onSuccess(JSONObject aResult) {
                try {
                    int originVolume = aResult.getInt(mCameraCommand.AUDIO_VOLUME);
                    int resultVolume = mCameraCommand.getAudioVolumeProgress(originVolume);
                    mSeekBar.setProgress(resultVolume);
                    mMusicVolume = resultVolume;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed() {
                Log.d(TAG, "Failed to get audio out volume");
            }
        }).execute(cmd);
    }

    /**
     * True while the active network is connected or connecting; false with no active network.
     */
    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * GONE removes the gesture overlay from touch handling, so touches reach the views below.
     */
    public void setTouchViewVisibility(boolean visible) {
        if (visible) {
            touchView.setVisibility(View.VISIBLE);
        } else {
            touchView.setVisibility(View.GONE);
        }
    }

    /**
     * The four overlay states chosen by detectLiveViewState and drawn by setLiveViewLayout.
     */
    private enum LiveViewState {
        LiveViewStateOffline,
        LiveViewStateLoading,
        LiveViewStateReconnect,
        LiveViewStatePlaying
    }

    /**
     * Only "A07CC" cameras get this command, sent to the snapshot service address; other cameras
     * keep streaming video. enter turns the stream on in kept-audio mode and playAudio turns it
     * off.
     */
    private void setVideoStreamEnable(boolean enable) {

        if(satDevice != null && satDevice.uid.startsWith("A07CC")) {
            String url = "http://" + snapshotService.localIp + ":" + snapshotService.localPort + mCameraCommand.setVideoStreamEnable(enable);
            new HttpClientTask(snapshotService.localIp, snapshotService.localPort, null).execute(url);
        }
    }

    /**
     * For "A07CC" cameras only: reads the SD card capacity, where "0 B" counts as no card. The
     * result is stored as MAC + "HasSDCard" in OptionConfig, and with a card uploadMusic sends the
     * missing songs.
     */
    private void syncMusic() {
        if (satDevice != null && satDevice.uid.startsWith("A07CC")) {
            final String CGI_SDCARD_INFO = "http://" + snapshotService.localIp + ":" + snapshotService.localPort + mCameraCommand.CGI_GET_SDCARD_INFO;
            new HttpClientTask(snapshotService.localIp, snapshotService.localPort, new HttpClientTask.Callback() {

                @Override
                public void onSuccess(JSONObject aResult) {
                    try {
                        FragmentActivity activity = getActivity();
                        if (activity != null) {
                            SharedPreferences preferences = getActivity().getSharedPreferences("OptionConfig", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = preferences.edit();
                            String capacity = aResult.getString(mCameraCommand.CAPACITY);
                            if (!capacity.equals("0 B")) {
                                uploadMusic();
                                editor.putBoolean(satDevice.macAddress + "HasSDCard", true);
                            } else {
                                editor.putBoolean(satDevice.macAddress + "HasSDCard", false);
                            }
                            editor.commit();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailed() {
                }
            }).execute(CGI_SDCARD_INFO);
        }
    }


    /**
     * Fetches the card's song list and uploads the custom songs and built-in lullabies missing
     * from it, by name. Example: card [a, musical_box] and phone [a, b] upload b and sleepy_box.
     */
    private void uploadMusic() {
        // the list may come back after the user has left the page; the upload needs only the app
        final Context context = getActivity().getApplicationContext();
        final String CGI_MUSIC_LIST = "http://" + snapshotService.localIp + ":" + snapshotService.localPort + mCameraCommand.CGI_GET_MUSIC_LIST;
        HttpClientTask task = new HttpClientTask(snapshotService.localIp, snapshotService.localPort, new HttpClientTask.Callback() {
            @Override
            public void onSuccess(JSONObject aResult) {
                try {

                    JSONArray ms = aResult.getJSONArray(mCameraCommand.MUSIC_LIST);

                    List<String> remoteMusicList = new ArrayList<>();
                    for (int j = 0; j < ms.length(); j++) {
                        String name = ms.getString(j);
                        remoteMusicList.add(name);
                    }

                    // upload custom music the SD card does not have yet
                    List<String> localMusicList = new ArrayList<>(MusicUtil.getMusicList());
                    // removeAll leaves only the phone songs whose exact names the card lacks.
                    localMusicList.removeAll(remoteMusicList);
                    for (String s : localMusicList) {
                        String localUrl = MusicUtil.getMusicPath() + s;
                        File music = new File(localUrl);
                        Log.e(TAG, "upload custom Music: " + music.getName());
                        MusicUtil.uploadMusic(mCameraCommand, snapshotService.localIp + ":" + snapshotService.localPort, music, music.getName());
                    }

                    // upload the built-in lullabies the SD card does not have yet
                    List<String> localDefaultMusicList = new ArrayList<>();
                    localDefaultMusicList.add(DEFAULT_MUSIC_1);
                    localDefaultMusicList.add(DEFAULT_MUSIC_2);
                    localDefaultMusicList.removeAll(remoteMusicList);
                    for (String s : localDefaultMusicList) {
                        // Only the two default names can remain here, so any name other than
                        // DEFAULT_MUSIC_1 is the second lullaby.
                        int index = s.equals(DEFAULT_MUSIC_1) ? 0 : 1;
                        InputStream inputStream = context.getResources().openRawResource(getSongIndex(index));
                        Log.e(TAG, "upload default Music: " + s);
                        MusicUtil.uploadMusic(context, mCameraCommand, snapshotService.localIp + ":" + snapshotService.localPort, inputStream, s);
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailed() {

            }
        });
        task.execute(CGI_MUSIC_LIST);

    }
}
