package com.torvotro.android.babymonitor.ui.wizard;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.torvotro.android.babymonitor.R;
import com.syvavio.android.view.JViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the wizard's pages one at a time, as its child fragments. Swipes are off: a page is
 * entered only through the Next/Back buttons or the pages' own performNextClick and
 * performBindClick, and it starts its work in its onButtonClick.
 */
public class WizardViewPagerFragment extends Fragment {

    /**
     * Implemented by the pages; called each time the wizard enters the page.
     */
    public interface OnButtonClick {
        void onButtonClick();
    }

    private List<Fragment> mFragments = new ArrayList<Fragment>();
    private int mCurrentPage;

    private JViewPager mViewPager;
    private FragmentPagerAdapter mPagerAdapter;
    private Button mNextButton;
    private Button mBackButton;

    public static Fragment newFragment(List<Fragment> fragments) {
        WizardViewPagerFragment fragment = new WizardViewPagerFragment();
        // The list is held as given, not copied; the adapter and the buttons read it by position,
        // so it must not change while the wizard runs.
        fragment.mFragments = fragments;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_wizard_view_pager, container, false);

        mPagerAdapter = new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return mFragments.get(position);
            }

            @Override
            public int getCount() {
                return mFragments.size();
            }
        };

        mViewPager = (JViewPager) rootView.findViewById(R.id.wizardViewPager);
        // With paging off, the page changes only through showPage, which starts the page through
        // onButtonClick.
        mViewPager.setPagingEnabled(false);
        mViewPager.setAdapter(mPagerAdapter);
        // Puts the pager back on mCurrentPage without animation when the view is made again.
        // Unlike showPage, this does not call onButtonClick.
        mViewPager.setCurrentItem(mCurrentPage, false);

        mNextButton = (Button) rootView.findViewById(R.id.wizardNextButton);
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performNextClick();
            }
        });

        mBackButton = (Button) rootView.findViewById(R.id.wizardBackButton);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back on the first page does nothing.
                if (mCurrentPage > 0) {
                    showPage(mCurrentPage - 1);
                }
            }
        });

        updateButtons();

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results come to this parent fragment and are passed on to every attached page, so
        // whichever page started the activity gets its result.
        for (Fragment fragment : mFragments) {
            if (fragment.isAdded()) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * The adapter over the pages given to newFragment: getItem(i) is the i-th of them.
     */
    public FragmentPagerAdapter getPagerAdapter() {
        return mPagerAdapter;
    }

    /**
     * Goes to the next page and starts it; does nothing on the last page.
     */
    public void performNextClick() {
        if (mCurrentPage + 1 < mFragments.size()) {
            showPage(mCurrentPage + 1);
        }
    }

    /**
     * Goes to the CameraBindFragment page and starts it.
     */
    public void performBindClick() {
        // Only the first CameraBindFragment in the list is used; with none, nothing happens.
        for (int i = 0; i < mFragments.size(); i++) {
            if (mFragments.get(i) instanceof CameraBindFragment) {
                showPage(i);
                break;
            }
        }
    }

    /**
     * For a page's onButtonClick; the next showPage shows the button again unless it is on the
     * last page.
     */
    public void setNextButtonGone() {
        mNextButton.setVisibility(View.GONE);
    }

    public void setBackButtonGone() {
        mBackButton.setVisibility(View.GONE);
    }

    /**
     * Both buttons show again on every page (Next not on the last, Back not on the first); the
     * page hides them in its onButtonClick when it moves on by itself.
     */
    private void showPage(int position) {
        mCurrentPage = position;
        mViewPager.setCurrentItem(position);
        // The buttons are reset before onButtonClick runs, so a page that hides them there keeps
        // them hidden.
        updateButtons();

        Fragment page = mFragments.get(position);
        if (page instanceof OnButtonClick) {
            ((OnButtonClick) page).onButtonClick();
        }
    }

    private void updateButtons() {
        // With 3 pages, page 0 shows only Next, page 1 shows both and page 2 shows only Back.
        mNextButton.setVisibility(mCurrentPage < mFragments.size() - 1 ? View.VISIBLE : View.GONE);
        mBackButton.setVisibility(mCurrentPage > 0 ? View.VISIBLE : View.GONE);
    }
}
