/*
 * Adapts a list of gallery files to grid cells, each showing a square thumbnail, a video or
 * time-lapse badge, and a green background when selected. Selection lives in checkedId, keyed by
 * list position: toggle flips an entry, clearId and clear empty the map, and getFiles maps it back
 * to files. Thumbnails are decoded from disk, scaled to 192x192, and cached in an LruCache keyed
 * by the decoded file's absolute path. An mp4 is shown through its sibling .jpeg.
 */
package com.torvotro.android.babymonitor.ui.gallery;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torvotro.android.babymonitor.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class GridViewAdapter extends ArrayAdapter<File> {
    private LruCache<String, Bitmap> mMemoryCache;
    /**
     * Maps position to selected flag; a missing entry means not selected.
     */
    private HashMap<Integer, Boolean> checkedId= new HashMap<>();

    @SuppressLint("UseSparseArrays")
    public GridViewAdapter(Context context, ArrayList<File> data) {
        super(context, 0, data);
        // With a 256 MB heap this is 262144 KB, giving a 32768 KB cache; sizes are in kilobytes to
        // match sizeOf.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 8;
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // The first bitmap stored for a key is kept; later puts for it are ignored.
        if (getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }


    @Override
    public void clear() {
        // Clearing items also drops selection, because the old positions no longer refer to
        // anything.
        super.clear();
        checkedId.clear();
        notifyDataSetChanged();
    }

    /**
     * Clear selected items
     */
    public void clearId() {
        checkedId.clear();
        notifyDataSetChanged();
    }

    /**
     * Toggle select state
     *
     * @param position index of item
     */
    public void toggle(int position) {
        Boolean value = checkedId.get(position);
        // A null or false entry becomes true, and true becomes false; the entry stays in the map
        // either way.
        checkedId.put(position, value == null || !value);
        Log.e("devuser", "value " + checkedId);
        notifyDataSetChanged();
    }

    /**
     * Get selected files
     */
    public ArrayList<File> getFiles() {
        ArrayList<File> results = new ArrayList<>();
        // Positions toggled off remain as false entries and are skipped here.
        for (int key : checkedId.keySet()) {
            if (checkedId.get(key)) {
                results.add(getItem(key));
            }
        }
        return results;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;
        if (row == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            row = inflater.inflate(R.layout.adapter_gallery, parent, false);

            holder = new ViewHolder();
            holder.video = (ImageView) row.findViewById(R.id.video);
            holder.image = (ImageView) row.findViewById(R.id.image);
            holder.timelapse = (ImageView) row.findViewById(R.id.timelapse);

            int width = row.getResources().getDisplayMetrics().widthPixels;
            // Each cell is a column minus 2 px, so 1080 px over 3 columns gives 358 px squares.
            int columnWidth = width / getContext().getResources().getInteger(R.integer.num_col) - 2;
            RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(columnWidth, columnWidth);
            holder.image.setLayoutParams(layoutParam);

            row.setTag(holder);

        } else {
            holder = (ViewHolder) row.getTag();
        }
        File f = getItem(position);
        // The time-lapse check must come first because those names also contain .mp4; both
        // branches then load the sibling .jpeg thumbnail instead of the video.
        if (f.getName().endsWith("T.mp4")||f.getName().endsWith("Te.mp4")) {
            f = new File(f.getAbsolutePath().replace(".mp4", ".jpeg"));
            holder.timelapse.setVisibility(View.VISIBLE);
            holder.video.setVisibility(View.GONE);
        } else if (f.getName().contains(".mp4")) {
            f = new File(f.getAbsolutePath().replace(".mp4", ".jpeg"));
            holder.video.setVisibility(View.VISIBLE);
            holder.timelapse.setVisibility(View.GONE);
        } else {
            holder.video.setVisibility(View.GONE);
            holder.timelapse.setVisibility(View.GONE);
        }
        // The key is the path actually decoded, the .jpeg for videos, so a video and its thumbnail
        // share one entry.
        Bitmap bitmap = getBitmapFromMemCache(f.getAbsolutePath());
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
            if (bitmap != null) {
                // Thumbnails are cached at a fixed 192x192 whatever the cell size. A file that
                // fails to decode clears the recycled view's previous image.
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, 192, 192, false);
                // createScaledBitmap may return the source itself when no scaling is needed
                if (scaled != bitmap) {
                    bitmap.recycle();
                }
                holder.image.setImageBitmap(scaled);
                addBitmapToMemoryCache(f.getAbsolutePath(), scaled);
            } else {
                holder.image.setImageDrawable(null);
            }
        } else {
            holder.image.setImageBitmap(bitmap);
        }
        // The background is set in both branches because recycled rows keep the previous item's
        // colour.
        Boolean value = checkedId.get(position);
        if (value != null && value) {
            row.setBackgroundColor(row.getContext().getResources().getColor(android.R.color.holo_green_light));
        } else {
            row.setBackgroundColor(row.getContext().getResources().getColor(android.R.color.transparent));
        }
        return row;
    }

    /**
     * Holds a row's views so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        ImageView video;
        ImageView image;
        ImageView timelapse;
    }

}
