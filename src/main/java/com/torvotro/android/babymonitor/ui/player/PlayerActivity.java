/*
 * Shows the media files passed in the launching intent as a swipeable pager, with one
 * PlayerFragment per file, opened at a given position. Files whose name contains ".png" are opened
 * without playback controls.
 */
package com.torvotro.android.babymonitor.ui.player;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.view.Menu;

import com.torvotro.android.babymonitor.R;
import com.syvavio.android.view.JViewPager;

import java.io.File;
import java.util.ArrayList;

public class PlayerActivity extends Activity {

	/**
	 * Intent extra keys; only the list and position keys are read here.
	 */
	public static final String PLAYER_ACTIVITY_ARRAY_LIST = "PlayerActivity.ArrayList";
	public static final String PLAYER_ACTIVITY_ARRAY_POSITION = "PlayerActivity.ArrayPosition";
	public static final String PLAYER_ACTIVITY_ARGS_TITLE = "PlayerActivity.Title";
	public static final String PLAYER_ACTIVITY_ARGS_PATH = "PlayerActivity.Path";
	public static final String PLAYER_ACTIVITY_NO_CONTROL = "PlayerActivity.NoControl";

	public static final String PNG = ".png";

	private ArrayList<File> mGalleryArrayList;

	public JViewPager mViewPager;
	private PagerAdapter mPagerAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_player);

		Bundle bundle = getIntent().getExtras();
		// Without extras no adapter is set, and mGalleryArrayList stays null.
		if (bundle != null) {
			// The extra must hold a serialized ArrayList of File; the cast is unchecked.
			mGalleryArrayList = (ArrayList<File>) bundle.get(PLAYER_ACTIVITY_ARRAY_LIST);
			// Defaults to 0, the first page, when no position is given.
			int initPosition = bundle.getInt(PLAYER_ACTIVITY_ARRAY_POSITION);

			mPagerAdapter = new PlayerPagerAdapter(getFragmentManager());
			mViewPager = (JViewPager) findViewById(R.id.viewPager);
			mViewPager.setAdapter(mPagerAdapter);
			mViewPager.setCurrentItem(initPosition);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.player, menu);
		return true;
	}

	@Override
	public void finish() {
		super.finish();

		// Close without transition animation
		overridePendingTransition(0, 0);
	}

	/**
	 * FragmentStatePagerAdapter keeps only the saved state of off-screen pages, not the fragments
	 * themselves.
	 */
	public class PlayerPagerAdapter extends FragmentStatePagerAdapter {

        public PlayerPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
        	File file = mGalleryArrayList.get(i);
        	// The third argument is true for names containing ".png". For example, "a.png" gives
        	// true and "b.mp4" gives false.
        	return PlayerFragment.newFragment(file.getName(),  file.getAbsolutePath(), file.getName().contains(PNG) ? true : false);
        }

        @Override
        public int getCount() {
            return mGalleryArrayList.size();
        }
    }

}
