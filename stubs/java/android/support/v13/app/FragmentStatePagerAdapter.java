/*
 * Stands in for support-v13's FragmentStatePagerAdapter (support-v13 is not served). Written for
 * what PlayerActivity needs: a subclass names its pages (getItem) and their number (getCount); each
 * page is a framework fragment put into the pager when the pager asks for it and taken out when
 * the pager drops it, so pages far from the current one are rebuilt from getItem. Only the page
 * being looked at offers its options menu. Pages are not kept across a saved instance state.
 */
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public abstract class FragmentStatePagerAdapter extends PagerAdapter {
	private final FragmentManager manager;
	/** Adds and removals gathered during one pager update, committed in finishUpdate. */
	private FragmentTransaction pending;
	/** The page the user is looking at. */
	private Fragment onScreen;

	public FragmentStatePagerAdapter(FragmentManager manager) {
		this.manager = manager;
	}

	/** The fragment showing page number position. */
	public abstract Fragment getItem(int position);

	private FragmentTransaction pending() {
		if (pending == null) {
			pending = manager.beginTransaction();
		}
		return pending;
	}

	@Override
	public Object instantiateItem(ViewGroup pager, int position) {
		Fragment page = getItem(position);
		// a page off screen offers no menu until it becomes the current one
		page.setMenuVisibility(false);
		pending().add(pager.getId(), page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup pager, int position, Object page) {
		// The page's state is dropped here; support-v13's adapter saves it with
		// saveFragmentInstanceState and restores it when the page is rebuilt.
		pending().remove((Fragment) page);
	}

	@Override
	public void setPrimaryItem(ViewGroup pager, int position, Object page) {
		if (page == onScreen) {
			return;
		}
		if (onScreen != null) {
			onScreen.setMenuVisibility(false);
		}
		onScreen = (Fragment) page;
		// the pager passes null while it has no pages
		if (onScreen != null) {
			onScreen.setMenuVisibility(true);
		}
	}

	@Override
	public void finishUpdate(ViewGroup pager) {
		if (pending == null) {
			return;
		}
		FragmentTransaction done = pending;
		pending = null;
		done.commitAllowingStateLoss();
		manager.executePendingTransactions();
	}

	@Override
	public boolean isViewFromObject(View view, Object page) {
		return view == ((Fragment) page).getView();
	}
}
