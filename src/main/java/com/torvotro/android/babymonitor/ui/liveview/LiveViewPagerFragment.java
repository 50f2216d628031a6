/*
 * Hosts a pager with one live-view page per device profile plus a trailing no-device page, and a
 * shared control bar that acts on whichever page is current. The adapter registers each page it
 * builds in innerFragments, keyed by position. Button handlers, lifecycle callbacks and
 * page-change callbacks look up the current page there and drive it for record, talk, time-lapse,
 * PTZ, snapshot and music. Page switches are deferred: onPageSelected only flags the change, and
 * onPageScrollStateChanged calls leave() on the previous page and enter() on the new one once
 * scrolling goes idle. Mute state is held both in the system music stream and in the mute button's
 * selected flag, and a three-step tutorial overlay can lock portrait orientation until it is
 * dismissed.
 */
package com.torvotro.android.babymonitor.ui.liveview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.torvotro.android.babymonitor.R;
import com.torvotro.android.babymonitor.storage.UserPreferences;
import com.torvotro.android.babymonitor.ui.OnBackPressedListener;
import com.torvotro.android.babymonitor.ui.setting.SettingsActivity;
import com.torvotro.android.babymonitor.util.FeatureStatsUtil;
import com.syvavio.android.sat.SatDeviceProfile;
import com.syvavio.android.ui.UiUtils;
import com.syvavio.android.view.JViewPager;
import com.syvavio.android.view.ViewPagerIndicator;
import com.syvavio.sat.SatDevice;
import com.syvavio.sat.SatManager;
import com.syvavio.sat.SatService;

import java.util.ArrayList;

public class LiveViewPagerFragment extends Fragment implements OnBackPressedListener, ViewPagerIndicator.OnPageChangeListener {

    /**
     * Argument keys read in onCreate: a parcelable list of profiles, whose size getCount depends
     * on; a tutorial flag; and an optional device uid that onStart uses to jump to that device's
     * page.
     */
    public static final String ARGS_PROFILES = "Args.Profiles";
    public static final String ARGS_SHOW_TUTORIAL = "Args.ShowTutorial";
    public static final String ARGS_EVENT_NOTIFICATION_DEVICE_UID = "Args.Uid";

    /**
     * Contract each pager page implements so this fragment can drive it without knowing its class;
     * leave() and enter() bracket the period a page is current, and controlEnabled() decides
     * whether the title and buttons are refreshed from it.
     */
    public interface ViewPagerInnerFragment {
        public void playAudio();
        public boolean controlEnabled();
        public boolean ptzEnabled();
        void leave();
        void enter();
    }

    /**
     * Builds pages lazily from the outer fragment's profile list; as an inner class it reads
     * satDeviceProfiles, viewPager and innerFragments directly.
     */
    public class LiveViewPagerAdapter extends FragmentPagerAdapter {

        private Context context;

        public LiveViewPagerAdapter(Fragment fragment) {
            // The child fragment manager makes the pages children of this fragment rather than of
            // the activity.
            super(fragment.getChildFragmentManager());
            context = fragment.getActivity();
        }

        @Override
        public int getCount() {
            // One page per profile plus one extra; for example, 2 profiles give 3 pages, with
            // positions 0 and 1 as devices and 2 as the no-device page. An empty list still yields
            // one page.
            return satDeviceProfiles.size() + 1;
        }

        @Override
        public Fragment getItem(int p) {
            Fragment f = null;
            boolean isReady = false;
            // The position just past the last profile is the no-device page, which gets no
            // arguments.
            if (satDeviceProfiles.size() == p) {
                f = Fragment.instantiate(context, NoDeviceFragment.class.getName(), null);
            } else {
                Bundle args = new Bundle();
                args.putInt("LiveViewFragment.Position", p);
                args.putParcelable("LiveViewFragment.Profile", satDeviceProfiles.get(p));
                // Only a page created at the current position is marked ready, so a neighbour
                // built ahead off-screen starts not ready.
                if (viewPager.getCurrentItem() == p) {
                    args.putBoolean("LiveViewFragment.IsReady", true);
                    isReady = true;
                }
                f = Fragment.instantiate(context, LiveViewFragment.class.getName(), args);
            }
            // Registers the page by position, and every later lookup goes through this map. The
            // cast requires both page classes to implement ViewPagerInnerFragment, and a page
            // recreated at the same position replaces the earlier entry.
            innerFragments.put(p, (ViewPagerInnerFragment) f);
            // When the current page has just been built, the title and buttons are refreshed from
            // it right away.
            if (isReady) {
                updateUserInterface();
            }
            return f;
        }
    }

    private PagerAdapter pagerAdapter;
    public JViewPager viewPager;
    private ViewPagerIndicator viewPagerIndicator;
    private ArrayList<SatDeviceProfile> satDeviceProfiles;
    private ViewGroup controlLayout;
    private ImageButton mMusicButton;
    private ImageButton mMuteButton;
    private ImageButton mRecordButton;
    private ImageButton mTimeLapseButton;
    private Button mSanpshotButton;
    private Button mTalkButton;
    private ImageButton mPTZButton;
    private TutorialLayout mTutorialOneLayout;
    private TutorialLayout mTutorialTwoLayout;
    private TutorialLayout mTutorialThreeLayout;
    private View frameLayout;

    /**
     * Filled only by getItem; get() yields null for any position whose page has not been created
     * yet, which every lookup checks for.
     */
    private SparseArray<ViewPagerInnerFragment> innerFragments = new SparseArray<>();
    /**
     * Set by onPageSelected and consumed by onPageScrollStateChanged, so the leave/enter swap
     * happens once, after the scroll settles.
     */
    private boolean innerFragmentChanged;
    /**
     * Position of the page last given enter(), so that page can be given leave() on the next
     * switch.
     */
    private int savedCurrentItem;
    /**
     * The record button toggles against this flag, which only setRecordButton changes, rather than
     * against any view state.
     */
    private boolean isRecordSelected;
    /**
     * Mute state captured when talk starts, so stopping talk unmutes only if the stream was not
     * muted before.
     */
    private boolean isMuteBeforeTalk;
    private boolean mIsShowTutorial;
    /**
     * True when guest mode is on and guest audio is off; it forces mute on resume and keeps the
     * mute button disabled.
     */
    private boolean mIsGuestMute;
    private boolean isGuestMode;

    /**
     * Static, so every instance shares it; onResume sets it true and isKeepAudio combines it with
     * a setting.
     */
    private static boolean keepAudio = false;
    /**
     * Set when the user confirms leaving during a time-lapse, so the next back press skips the
     * time-lapse check once and clears the flag.
     */
    private boolean leaveWhenTimeLapse = false;

    /**
     * Consumed in onStart and reset to null once the matching page is selected.
     */
    private String notificationDeviceUid = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("LiveViewPager", "onCreate");
        Bundle args = getArguments();
        // The adapter and onStart both read this list without a null check, so the profiles
        // argument must be supplied.
        satDeviceProfiles = args.getParcelableArrayList(ARGS_PROFILES);
        mIsShowTutorial = args.getBoolean(ARGS_SHOW_TUTORIAL, false);
        notificationDeviceUid = args.getString(ARGS_EVENT_NOTIFICATION_DEVICE_UID);
        pagerAdapter = new LiveViewPagerAdapter(this);
        isRecordSelected = false;
        isMuteBeforeTalk = false;
        UserPreferences preferences = UserPreferences.getDefault();
        // Both preference values are cast to Boolean, so the stored values must be Booleans.
        isGuestMode = (Boolean) preferences.get(getActivity(), UserPreferences.Key.KeyGuestMode);
        boolean isAudioEnable = (Boolean) preferences.get(UserPreferences.Key.KeyGuestAudioEnable);
        // The non-short-circuit & evaluates both sides but gives the same result as &&; with guest
        // mode on and audio disabled it yields true.
        mIsGuestMute = isGuestMode & (!isAudioEnable);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.d("LiveViewPager", "onCreateView");

        View view = inflater.inflate(R.layout.fragment_live_view_pager, container, false);
        viewPager = (JViewPager) view.findViewById(R.id.viewPager);
        // A fresh adapter replaces the one made in onCreate, and the newly inflated pager is
        // attached to it.
        pagerAdapter = new LiveViewPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);

        viewPagerIndicator = (ViewPagerIndicator) view.findViewById(R.id.viewPagerIndicator);
        // Binding the indicator routes page events to this fragment through the
        // OnPageChangeListener callbacks below.
        viewPagerIndicator.setViewPager(viewPager);
        viewPagerIndicator.setOnPageChangeListener(this);

        controlLayout = (ViewGroup) view.findViewById(R.id.controlLayout);

        mMusicButton = (ImageButton) view.findViewById(R.id.musicButton);
        mRecordButton = (ImageButton) view.findViewById(R.id.recordButton);
        mTimeLapseButton = (ImageButton) view.findViewById(R.id.timeLapseButton);
        mMuteButton = (ImageButton) view.findViewById(R.id.muteButton);
        mPTZButton = (ImageButton) view.findViewById(R.id.ptzButton);
        mSanpshotButton = (Button) view.findViewById(R.id.snapshotButton);
        mTalkButton = (Button) view.findViewById(R.id.audioButton);
        frameLayout = view.findViewById(R.id.sectionFragmentHolder);

        mMusicButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	// Guest mode blocks music with a toast, as it does for the PTZ and talk buttons.
            	if(isGuestMode){
            		Toast.makeText(getActivity(), R.string.guest_feature, Toast.LENGTH_SHORT).show();
            	}else{
                ViewPagerInnerFragment innerFragment = innerFragments.get(viewPager
                        .getCurrentItem());
                // Only device pages can play music; on the no-device page or a page not yet
                // created the click does nothing.
                if (innerFragment instanceof LiveViewFragment) {
                    ((LiveViewFragment) innerFragment).startMusicPlay();
                    FeatureStatsUtil.addFeatureUse(getActivity(), FeatureStatsUtil.Feature.MUSIC);
                }
            	}
            }
        });

        mMuteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Toggles relative to the button's selected flag, which setMuteButton keeps in
                // step with the system music stream.
                setMuteButton(!mMuteButton.isSelected());
                FeatureStatsUtil.addFeatureUse(getActivity(), FeatureStatsUtil.Feature.MUTE);
            }
        });

        mRecordButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The stat is counted on every click, whether recording starts or stops.
                setRecordButton(!isRecordSelected);
                FeatureStatsUtil.addFeatureUse(getActivity(), FeatureStatsUtil.Feature.RECORD);
            }
        });

        mTimeLapseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ViewPagerInnerFragment innerFragment = innerFragments.get(viewPager
                        .getCurrentItem());
                if (innerFragment instanceof LiveViewFragment) {
                    // The page's own time-lapse state decides between starting and stopping, so
                    // the icon state does not matter here.
                    boolean start = ((LiveViewFragment) innerFragment).isTimeLapseStart();
                    if (!start) {
                        ((LiveViewFragment) innerFragment).startTimeLapse(true);
                        FeatureStatsUtil.addFeatureUse(getActivity(), FeatureStatsUtil.Feature.TIMELAPSE);
                    } else {
                        ((LiveViewFragment) innerFragment).stopTimeLapse();
                    }
                }
            }
        });

        mPTZButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	if(isGuestMode){
            		Toast.makeText(getActivity(), R.string.guest_feature, Toast.LENGTH_SHORT).show();
            	} else {
            		// unselect is true when PTZ is currently on and this click turns it off; the
            		// pager gets the opposite of the new PTZ state through setPagingEnabled, and
            		// the page's touch view gets the new state.
            		boolean unselect = mPTZButton.isSelected();
                    mPTZButton.setSelected(!unselect);
                    viewPager.setPagingEnabled(unselect);
                    ViewPagerInnerFragment innerFragment = innerFragments.get(viewPager
                            .getCurrentItem());
                    if (innerFragment instanceof LiveViewFragment)
                        ((LiveViewFragment) innerFragment).setTouchViewVisibility(!unselect);
                    // The stat is counted only when PTZ is switched on.
                    if (!unselect)
                        FeatureStatsUtil.addFeatureUse(getActivity(), FeatureStatsUtil.Feature.PANTILT);
            	}
            }

        });

        mSanpshotButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ViewPagerInnerFragment viewPagerInnerFragment = innerFragments.get(viewPager
                        .getCurrentItem());
                if (viewPagerInnerFragment instanceof LiveViewFragment)
                    ((LiveViewFragment) viewPagerInnerFragment).snapshot();
                // The snapshot stat is counted even when the current page is not a device page.
                FeatureStatsUtil.addFeatureUse(getActivity(), FeatureStatsUtil.Feature.SNAPSHOT);
            }
        });

        mTalkButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	if(isGuestMode){
            		Toast.makeText(getActivity(), R.string.guest_feature, Toast.LENGTH_SHORT).show();
            	}else{
                    // isTalk is the state before the click. Because setTalkButton forces mute on
                    // during talk, the mute button is disabled while talking and re-enabled when
                    // talk stops.
                    boolean isTalk = mTalkButton.isSelected();
                    setTalkButton(!isTalk);
                    mMuteButton.setEnabled(isTalk);
                    if (!isTalk)
                        FeatureStatsUtil.addFeatureUse(getActivity(), FeatureStatsUtil.Feature.TALK);
            	}
            }
        });

        // tutorial
        mTutorialOneLayout = (TutorialLayout) view.findViewById(R.id.tutorialOneLayout);
        // Three tutorial overlays are chained by next and back buttons; every skip or done button
        // hides its overlay and releases the portrait lock set at the end of this method.
        Button tutorialOneSkipButton = (Button) mTutorialOneLayout
                .findViewById(R.id.tutorialOneSkipButton);
        tutorialOneSkipButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mTutorialOneLayout.setVisibility(View.GONE);
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        });
        Button tutorialOneNextButton = (Button) mTutorialOneLayout
                .findViewById(R.id.tutorialOneNextButton);
        tutorialOneNextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mTutorialOneLayout.setVisibility(View.GONE);
                mTutorialTwoLayout.setVisibility(View.VISIBLE);
            }
        });

        mTutorialTwoLayout = (TutorialLayout) view.findViewById(R.id.tutorialTwoLayout);
        Button tutorialTwoSkipButton = (Button) mTutorialTwoLayout
                .findViewById(R.id.tutorialTwoSkipButton);
        tutorialTwoSkipButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mTutorialTwoLayout.setVisibility(View.GONE);
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        });
        Button tutorialTwoBackButton = (Button) mTutorialTwoLayout
                .findViewById(R.id.tutorialTwoBackButton);
        tutorialTwoBackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mTutorialTwoLayout.setVisibility(View.GONE);
                mTutorialOneLayout.setVisibility(View.VISIBLE);
            }
        });
        Button tutorialTwoNextButton = (Button) mTutorialTwoLayout
                .findViewById(R.id.tutorialTwoNextButton);
        tutorialTwoNextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mTutorialTwoLayout.setVisibility(View.GONE);
                mTutorialThreeLayout.setVisibility(View.VISIBLE);
            }
        });

        mTutorialThreeLayout = (TutorialLayout) view.findViewById(R.id.tutorialThreeLayout);
        Button tutorialThreeDoneButton = (Button) mTutorialThreeLayout
                .findViewById(R.id.tutorialThreeDoneButton);
        tutorialThreeDoneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mTutorialThreeLayout.setVisibility(View.GONE);
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        });
        Button tutorialThreeBackButton = (Button) mTutorialThreeLayout
                .findViewById(R.id.tutorialThreeBackButton);
        tutorialThreeBackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mTutorialThreeLayout.setVisibility(View.GONE);
                mTutorialTwoLayout.setVisibility(View.VISIBLE);
            }
        });

        // The tutorial starts at step one and holds portrait until a skip or done button releases
        // the orientation.
        if (mIsShowTutorial) {
            mTutorialOneLayout.setVisibility(View.VISIBLE);
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        return view;
    }

    @Override
    public boolean onBackPressed() {
        // While any created page is recording a time-lapse, back shows a confirm dialog instead of
        // leaving; confirming stops that page's time-lapse and finishes the activity.
        if (!leaveWhenTimeLapse) {
            // innerFragments is keyed by page position; valueAt(i) walks every created page, in
            // whatever order the pages were made.
            for (int i = 0; i < innerFragments.size(); i++) {
                final ViewPagerInnerFragment f = innerFragments.valueAt(i);
                if (f instanceof LiveViewFragment && ((LiveViewFragment) f).isTimeLapseStart()) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    alertDialog.setTitle(R.string.hint);
                    alertDialog.setMessage(R.string.timelapse_recording_leave);
                    alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Set before finishing so the next back press skips this check once.
                            leaveWhenTimeLapse = true;
                            ((LiveViewFragment) f).stopTimeLapse();
                            getActivity().finish();
                        }
                    });

                    alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.create().show();
                    // Back is consumed here, and only the first recording page found triggers the
                    // dialog.
                    return true;
                }
            }
        } else {
            leaveWhenTimeLapse = false;
        }
        
        boolean result = false;
        // A visible section holder means a child screen covers the pager. Back goes first to the
        // gallery fragment, if it is present and handles back itself; otherwise the child back
        // stack is popped, the holder hidden and the current page re-entered.
        if(frameLayout.getVisibility() == View.VISIBLE){
        	FragmentManager fm = this.getChildFragmentManager();
        	Fragment f = fm.findFragmentByTag("gallery");
        	if(f != null){
	        	OnBackPressedListener onBackPressedListener = (OnBackPressedListener) f;
	    		if(onBackPressedListener.onBackPressed()) {
	    			return true;
	    		}
        	}
    		fm.popBackStack();
    		frameLayout.setVisibility(View.GONE);
	        
	        // The uncovered page gets enter() again; onResume skips enter() while the holder is
	        // visible.
	        ViewPagerInnerFragment innerFragment = innerFragments.get(viewPager.getCurrentItem());
	        if(innerFragment != null) {
		        innerFragment.enter();
	        }
	        updateUserInterface();
	        result = true;
        }
        // Returning false lets the caller handle back when nothing here consumed it.
        return result;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("LiveViewPager", "onStart");
        // Jumps to the page of the device named in the notification; indexOf gives the profile's
        // position, which equals its page position because device pages come first.
        if (notificationDeviceUid != null) {
            for (SatDeviceProfile profile : satDeviceProfiles) {
                if (profile.uid.equals(notificationDeviceUid)) {
                    int position = satDeviceProfiles.indexOf(profile);
                    viewPager.setCurrentItem(position);
                    // Cleared so the jump happens only once, not on every later start.
                    notificationDeviceUid = null;
                }
            }
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        Log.d("LiveViewPager", "onResume");
        // Re-applies the bars and controls for the current orientation on every resume.
        int orientation = getResources().getConfiguration().orientation;
        handleScreenOrientation(orientation);
        updateUserInterface();
        // The current page is entered only when the holder is hidden and at least one page exists;
        // if that page is not yet created, savedCurrentItem keeps its old value.
        if (frameLayout.getVisibility() != View.VISIBLE && innerFragments.size() > 0) {
            int currentItem = viewPager.getCurrentItem();
            ViewPagerInnerFragment innerFragment = innerFragments.get(currentItem);
            if (innerFragment != null) {
                innerFragment.enter();
                savedCurrentItem = currentItem;
            }
        }
        
        // keepAudio is set again on every resume. Guest mute forces the stream muted; otherwise
        // the mute button's selected state is re-applied to the system stream, because onPause
        // unmutes it.
        setKeepAudio(true);
        if (mIsGuestMute) {
            setMuteButton(true);
        } else {
            setMuteButton(mMuteButton.isSelected());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        
        AudioManager audioManager = (AudioManager) getActivity().getSystemService(
            Context.AUDIO_SERVICE);
        // The music stream is unmuted on pause so the mute set by this screen does not persist
        // outside it.
        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
        
        if (innerFragments.size() > 0) {
            int currentItem = viewPager.getCurrentItem();
            ViewPagerInnerFragment innerFragment = innerFragments.get(currentItem);
            if (innerFragment != null) {
                // isPlaying is read before leave() so it reflects the page while still current; if
                // audio is kept and the page was playing, playAudio() is called after leaving.
                boolean isPlaying = isPlaying();
                innerFragment.leave();
                if (isKeepAudio(getActivity()) && isPlaying) {
                    innerFragment.playAudio();
                }
            }
        }
    }
    
    public static void setKeepAudio(boolean isKeepAudio) {
        keepAudio = isKeepAudio;
    }
    
    public static boolean isKeepAudio(Context context) {
        // True only when the static flag is set and the audio-mode setting is enabled for this
        // context.
        return keepAudio && SettingsActivity.enableAudioMode(context);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Called for configuration changes the activity handles itself; landscape hides the top
        // bar and controls, portrait shows them.
        handleScreenOrientation(newConfig.orientation);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Only the first and last pages of a move are swapped. For example, settling from page 0
        // onto page 2 in one scroll gives page 0 leave() and page 2 enter(), while page 1 gets
        // neither.
        if (innerFragmentChanged && state == ViewPager.SCROLL_STATE_IDLE) {
            innerFragmentChanged = false;

            ViewPagerInnerFragment innerFragment = innerFragments.get(savedCurrentItem);
            if (innerFragment != null) {
                innerFragment.leave();
            }

            int currentItem = viewPager.getCurrentItem();
            innerFragment = innerFragments.get(currentItem);
            if (innerFragment != null) {
                innerFragment.enter();
            }
            savedCurrentItem = currentItem;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int pos) {
        // Only marks the change, so the leave/enter swap waits for idle, but the title and buttons
        // refresh at once.
        innerFragmentChanged = true;
        int orientation = getResources().getConfiguration().orientation;
        handleScreenOrientation(orientation);
        updateUserInterface();
    }

    private void handleScreenOrientation(int orientation) {
        // Other orientation values leave the bars and controls unchanged.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            UiUtils.hideTopBar(getActivity());
            setLayoutVisibility(false);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            UiUtils.showTopBar(getActivity());
            setLayoutVisibility(true);
        }
    }

    private void setLayoutVisibility(boolean visible) {
        int viewVisibility = visible ? View.VISIBLE : View.GONE;
        viewPagerIndicator.setVisibility(viewVisibility);
        controlLayout.setVisibility(viewVisibility);
    }

    public boolean isPlaying() {
        int currentItem = viewPager.getCurrentItem();
        ViewPagerInnerFragment f = innerFragments.get(currentItem);
        // The no-device page, or a page not yet created, counts as not playing.
        return f instanceof LiveViewFragment ? ((LiveViewFragment) f).isPlaying() : false;
    }

    /**
     * Buttons are enabled only when isReady is true and the current page is playing; nothing
     * changes while the current page is not yet created.
     */
    void updateButtonState(boolean isReady) {
        if (viewPager != null) {
            int currentItem = viewPager.getCurrentItem();
            final ViewPagerInnerFragment f = innerFragments.get(currentItem);
            if (f != null) {
                // The non-short-circuit & calls isPlaying() even when isReady is false.
                boolean isEnabled = isReady & isPlaying();
                mMusicButton.setEnabled(isEnabled);
                mRecordButton.setEnabled(isEnabled);
                mTimeLapseButton.setEnabled(isEnabled);
                if (isEnabled && f instanceof LiveViewFragment) {
                    setTimeLapseButton(((LiveViewFragment) f).isTimeLapseStart());
                } else {
                    setTimeLapseButton(false);
                }
                mSanpshotButton.setEnabled(isEnabled);
                mTalkButton.setEnabled(isEnabled);
                // PTZ also needs the page to report support for it.
                mPTZButton.setEnabled(f.ptzEnabled() & isEnabled);
                // Guest mute keeps the mute button disabled whatever the playback state.
                if (mIsGuestMute) {
                    mMuteButton.setEnabled(false);
                } else {
                    mMuteButton.setEnabled(isEnabled);
                }
            }
        }
    }

    public void updateUserInterface() {
        int currentItem = viewPager.getCurrentItem();
        ViewPagerInnerFragment currentPagerFragment = innerFragments.get(currentItem);
        if (currentPagerFragment != null) {
            // Pages without controls only get the generic live-view title, and the buttons keep
            // their previous state.
            if (currentPagerFragment.controlEnabled()) {

                // set title
                SatDeviceProfile profile = satDeviceProfiles.get(currentItem);
                SatManager satManager = SatManager.getInstance();
                // The title comes from the device service matching the profile's purpose. If the
                // device is unknown the title is left as it was, but the buttons are still
                // updated.
                SatDevice satDevice = satManager.getSatDevice(profile.uid);
                if (satDevice != null) {
                    SatService satService = satDevice.getSatService(profile.purpose);
                    String title = satService != null ? satService.name : "WHAT";
                    getActivity().setTitle(title);
                }
                Log.e("LiveViewPager", "updateUserInterface update");
                updateButtonState(true);
            } else {
                getActivity().setTitle(getResources().getText(R.string.title_live_view));
                
            }
        }
    }

    public void setRecordButton(boolean recording) {
        setRecordButton(recording, innerFragments.get(viewPager.getCurrentItem()));
    }

    /**
     * Record state is tracked in isRecordSelected rather than read from the page; while recording,
     * the animated drawable loops.
     */
    public void setRecordButton(boolean recording, ViewPagerInnerFragment viewPagerInnerFragment) {
        if (viewPagerInnerFragment instanceof LiveViewFragment) {
            if (recording) {
                ((LiveViewFragment) viewPagerInnerFragment).startRecord();
                mRecordButton.setImageResource(R.drawable.recording);
                AnimationDrawable frameAnimation = (AnimationDrawable) mRecordButton.getDrawable();
                frameAnimation.setOneShot(false);
                frameAnimation.start();
                isRecordSelected = true;
            } else {
                ((LiveViewFragment) viewPagerInnerFragment).stopRecord();
                AnimationDrawable frameAnimation = (AnimationDrawable) mRecordButton.getDrawable();
                frameAnimation.stop();
                mRecordButton.setImageResource(R.drawable.icon_recording);
                isRecordSelected = false;
            }
        } else {
            // Off a device page the icon is reset only while recording is on.
            if (isRecordSelected) {
                AnimationDrawable frameAnimation = (AnimationDrawable) mRecordButton.getDrawable();
                frameAnimation.stop();
                mRecordButton.setImageResource(R.drawable.icon_recording);
                isRecordSelected = false;
            }
        }
    }
    
    public void setTimeLapseButton(boolean isTimeLapseStart) {
        // Starting swaps in the animated drawable and loops it. Stopping acts only if the current
        // drawable is animated, so repeated false calls leave the static icon alone.
        if (isTimeLapseStart) {
            mTimeLapseButton.setImageResource(R.drawable.timelapse);
            AnimationDrawable frameAnimation = (AnimationDrawable) mTimeLapseButton.getDrawable();
            frameAnimation.setOneShot(false);
            frameAnimation.start();
        } else {
            Drawable drawable = mTimeLapseButton.getDrawable();
            if (drawable instanceof AnimationDrawable) {
                AnimationDrawable frameAnimation = (AnimationDrawable) mTimeLapseButton
                        .getDrawable();
                frameAnimation.stop();
                mTimeLapseButton.setImageResource(R.drawable.icon_timelapse);
            }
        }
    }

    /**
     * Starting talk mutes the stream unless it was already muted, and stopping talk unmutes only
     * if it was not. For example, with mute off, talk on sets mute on and isMuteBeforeTalk false;
     * talk off then sets mute off again.
     */
    public void setTalkButton(boolean talking) {
        ViewPagerInnerFragment viewPagerInnerFragment = innerFragments.get(viewPager
                .getCurrentItem());
        if (viewPagerInnerFragment instanceof LiveViewFragment) {
            if (true == talking) {
                ((LiveViewFragment) viewPagerInnerFragment).startTwoWayAudio();
                isMuteBeforeTalk = mMuteButton.isSelected();
                if (!isMuteBeforeTalk) {
                    setMuteButton(true);
                }
            } else {
                ((LiveViewFragment) viewPagerInnerFragment).stopTwoWayAudio();
                if (!isMuteBeforeTalk) {
                    setMuteButton(false);
                }
            }
            mTalkButton.setSelected(talking);
        } else {
            // On a page that is not a device page, the mute state from before talk is restored and
            // the talk button is cleared.
            setMuteButton(isMuteBeforeTalk);
            mTalkButton.setSelected(false);
        }
    }

    public boolean isRecordButtonSelected() {
        return isRecordSelected;
    }

    /**
     * Sets the system music stream and the button's selected flag together; the mute toggle and
     * onResume rely on the two staying in step.
     */
    private void setMuteButton(boolean muted) {
        AudioManager audioManager = (AudioManager) getActivity().getSystemService(
                Context.AUDIO_SERVICE);
        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, muted);
        mMuteButton.setSelected(muted);
    }

    /**
     * updateButtonState sets this button again on the next refresh, which can override the value
     * set here.
     */
    public void setPTZButtonState(boolean enabled) {
        mPTZButton.setEnabled(enabled);
    }

}
