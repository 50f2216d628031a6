/*
 * ListView adapter that shows optional fixed text rows, followed by Wi-Fi scan results. Positions
 * below the number of strings are text rows and later positions index the scan list, and getCount,
 * getItem, getItemViewType and scanView all apply that same offset. Both kinds of row use one
 * layout held in a ViewHolder. Scan rows get a signal icon picked from the level and whether the
 * network is secured, while text rows hide the icon.
 */
package com.torvotro.android.babymonitor.ui.wizard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvotro.android.babymonitor.R;

import java.util.List;

public class WifiAdapter extends BaseAdapter {
  /**
   * Number of signal buckets asked of calculateSignalLevel, which gives levels 0 to 3, one for
   * each case in scanView.
   */
  public static final int MAX_LEVEL = 4;

  /**
   * Optional fixed rows shown before the scan results; null when the two-argument constructor is
   * used.
   */
  private String[] textStrings;
  /**
   * Held by reference, so changes to the caller's list show up after notifyDataSetChanged.
   */
  private List<ScanResult> results;
  private Context context;

  public WifiAdapter(Context context, List<ScanResult> results) {
    this.context = context;
    this.results = results;
  }

  public WifiAdapter(Context context, List<ScanResult> results, String[] textStrings) {
    this.context = context;
    this.results = results;
    this.textStrings = textStrings;
  }

  /**
   * Text rows plus scan rows, so 2 strings and 5 results give 7.
   */
  public int getCount() {
    int length1 = results.size();
    int length2 = (textStrings == null) ? 0 : textStrings.length;

    return length1 + length2;
  }

  /**
   * Positions below textStrings.length return a String and later ones a ScanResult; with 2
   * strings, position 3 returns results.get(1), so callers must cast according to the row type.
   */
  public Object getItem(int position) {
    if (textStrings != null) {
      if (position < textStrings.length) {
        return textStrings[position];
      }
      position -= textStrings.length;
    }
    return results.get(position);
  }

  public long getItemId(int position) {
    // Every row reports id 0.
    return 0;
  }

  /**
   * Keeps a row's views in its tag, so recycled rows skip findViewById.
   */
  private static class ViewHolder {
    TextView SSID;
    ImageView level;
  }

  @SuppressLint("InflateParams")
  public View getView(int position, View convertView, ViewGroup parent) {
    final int viewType = getItemViewType(position);

    // Type 0 is a scan row and type 1 a text row, as decided by getItemViewType.
    if (viewType == 0) {
      return scanView(position, convertView, parent);
    } else {
      return normalView(position, convertView, parent);
    }
  }

  private View normalView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder;
    if (convertView == null) {
      holder = new ViewHolder();
      LayoutInflater layoutInflater = LayoutInflater.from(context);
      convertView = layoutInflater.inflate(R.layout.adapter_wifi, null);

      holder.SSID = (TextView) convertView.findViewById(R.id.ssid);
      holder.level = (ImageView) convertView.findViewById(R.id.signalImageView);

      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }

    // Text rows come first, so their position indexes textStrings without any shift.
    holder.SSID.setText(textStrings[position]);
    // Text rows show no signal icon; INVISIBLE keeps the icon's space in the layout.
    holder.level.setVisibility(View.INVISIBLE);

    return convertView;
  }

  private View scanView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder;
    if (convertView == null) {
      holder = new ViewHolder();
      LayoutInflater layoutInflater = LayoutInflater.from(context);
      convertView = layoutInflater.inflate(R.layout.adapter_wifi, null);

      holder.SSID = (TextView) convertView.findViewById(R.id.ssid);
      holder.level = (ImageView) convertView.findViewById(R.id.signalImageView);

      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }

    if (textStrings != null) {
      // Shifts past the text rows so the position indexes the scan list.
      position -= textStrings.length;
    }

    final ScanResult data = results.get(position);
    // Only a network whose capabilities are exactly "[ESS]" counts as open; any other string,
    // including one with extra flags, gets the lock icon.
    final boolean isSecured = !data.capabilities.equals("[ESS]");
    holder.SSID.setText(data.SSID);

    switch (WifiManager.calculateSignalLevel(data.level, MAX_LEVEL)) {
      case 0:
        if (isSecured) {
          holder.level.setImageResource(R.drawable.ic_wifi_pw_01);
        } else {
          holder.level.setImageResource(R.drawable.ic_wifi_01);
        }
        break;
      case 1:
        if (isSecured) {
          holder.level.setImageResource(R.drawable.ic_wifi_pw_02);
        } else {
          holder.level.setImageResource(R.drawable.ic_wifi_02);
        }
        break;
      case 2:
        if (isSecured) {
          holder.level.setImageResource(R.drawable.ic_wifi_pw_03);
        } else {
          holder.level.setImageResource(R.drawable.ic_wifi_03);
        }
        break;
      case 3:
        if (isSecured) {
          holder.level.setImageResource(R.drawable.ic_wifi_pw_04);
        } else {
          holder.level.setImageResource(R.drawable.ic_wifi_04);
        }
        break;
    }

    return convertView;
  }

  /**
   * With no text strings, every position is type 0.
   */
  public int getItemViewType (int position) {
    int length = (textStrings == null) ? 0 : textStrings.length;
    if (length > 0 && position < length) {
      return 1;
    } else {
      return 0;
    }
  }

  public int getViewTypeCount () {
    // Two types let the list recycle a row only into a row of the same kind, so a text row with
    // its hidden icon is never reused for a scan row, which does not reset visibility.
    return 2;
  }
}
