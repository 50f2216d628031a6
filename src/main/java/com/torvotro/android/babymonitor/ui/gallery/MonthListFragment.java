/*
 * An empty list fragment that adds nothing to ListFragment.
 */
package com.torvotro.android.babymonitor.ui.gallery;

import android.support.v4.app.ListFragment;

public class MonthListFragment extends ListFragment {
}
