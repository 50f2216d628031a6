/*
 * Shows the media files stored for one device uid in a grid and lets the user open, share or
 * delete them. getFile scans the uid's folder from GalleryUtils.getPath, and the resulting list
 * feeds both the GridViewAdapter and the PlayerActivity intent. A long click turns on selectMode,
 * which makes onCreateOptionsMenu inflate the select menu and makes plain clicks toggle selection
 * instead of opening the player. Each way out of select mode clears the adapter's selection and
 * invalidates the options menu: back, pause, hiding, or a finished delete.
 */
package com.torvotro.android.babymonitor.ui.gallery;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.torvotro.android.babymonitor.R;
import com.torvotro.android.babymonitor.ui.OnBackPressedListener;
import com.torvotro.android.babymonitor.ui.player.PlayerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class GalleryFragment extends Fragment implements OnBackPressedListener {
    /**
     * Static, so it is shared by every instance; when set true, the next onResume reloads the list
     * from disk and resets it to false.
     */
    public static boolean needRedraw = false;
    /**
     * These suffixes are matched with contains, so a name holding one anywhere, not only at its
     * end, counts as that type.
     */
    public static final String MP4 = ".mp4";
    public static final String PNG = ".png";
    public static final String JPEG = ".jpeg";
    public static final String AVI = ".avi";
    private GridViewAdapter customGridAdapter;
    /**
     * ArrayAdapter keeps this list as its backing store, so the adapter's clear, addAll and remove
     * change it too, and the player always receives the current contents.
     */
    private ArrayList<File> mGalleryArrayList;
    /**
     * Created lazily in registerBroadcastReceiver and nulled in onDestroy, so at most one receiver
     * is registered per instance.
     */
    private BroadcastReceiver mFinishReceiver;
    private String uid;

    /**
     * While true, taps toggle selection and the select menu is shown.
     */
    private boolean selectMode = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must carry "uid"; GallerySectionFragment supplies it from the chosen
        // profile.
        uid = getArguments().getString("uid");
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading through the adapter rather than replacing it keeps the grid's adapter and
        // mGalleryArrayList in step.
        if (needRedraw) {
            needRedraw = false;
            customGridAdapter.clear();
            customGridAdapter.addAll(getFile());
        }
        if (getActivity() != null) {
            registerBroadcastReceiver(getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gallery, container, false);

        final GridView gridView = (GridView) view.findViewById(R.id.gridView);
        mGalleryArrayList = getFile();
        customGridAdapter = new GridViewAdapter(getActivity(), mGalleryArrayList);
        int width = getResources().getDisplayMetrics().widthPixels;
        // Integer division splits the screen evenly; for example, 1080 px with num_col 3 gives
        // columns of 360 px.
        int columnWidth = width / getActivity().getResources().getInteger(R.integer.num_col);
        gridView.setColumnWidth(columnWidth);
        // NO_STRETCH keeps each column at exactly the computed width, which the adapter's square
        // cells rely on.
        gridView.setStretchMode(GridView.NO_STRETCH);
        gridView.setAdapter(customGridAdapter);
        gridView.setEmptyView(view.findViewById(R.id.empty));

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,
                                    View view,
                                    int position,
                                    long id) {
                if (selectMode)
                    customGridAdapter.toggle(position);
                else {
                    Intent mIntent = new Intent(getActivity(),
                            PlayerActivity.class);
                    // The whole list and the tapped position are passed so the player can move to
                    // neighbouring items; ArrayList and File are both Serializable.
                    mIntent.putExtra(PlayerActivity.PLAYER_ACTIVITY_ARRAY_LIST,
                            mGalleryArrayList);
                    mIntent.putExtra(PlayerActivity.PLAYER_ACTIVITY_ARRAY_POSITION,
                            position);
                    startActivity(mIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
                }
            }
        });
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true consumes the long press, so no plain click follows to immediately
                // toggle the item back.
                selectMode = true;
                getActivity().invalidateOptionsMenu();
                customGridAdapter.toggle(position);
                return true;
            }
        });
        return view;
    }

    /**
     * Deletes any .avi file it meets and keeps only regular files whose names contain neither
     * .jpeg nor "Tp", so the jpeg thumbnails that GridViewAdapter draws for each mp4 never appear
     * as items. A missing, unreadable or empty folder makes listFiles return null or nothing,
     * shows a toast, and yields an empty list. Names sort descending, so b.mp4 precedes a.png.
     */
    private ArrayList<File> getFile() {
        ArrayList<File> data = new ArrayList<>();
        String path = GalleryUtils.getPath(uid, false);
        File newPath = new File(path);
        File[] list = newPath.listFiles();

        if (list == null || list.length == 0) {
            Toast.makeText(getActivity(), "No Resource", Toast.LENGTH_SHORT).show();
        } else {
            //清除avi文件
            for (File f : list) {
                String fileName = f.getName();

                if (fileName.contains(AVI))
                    f.delete();

                // A just-deleted .avi fails isFile here, so it is never added.
                if (f.isFile()
                        && !fileName.contains(JPEG)
                        && !fileName.contains("Tp"))
                    data.add(f);
            }
            Collections.sort(data, new Comparator<File>() {
                @Override
                public int compare(File file1, File file2) {
                    // 注意：此处为反序compare1-compare2
                    return -file1.getName().compareTo(file2.getName());
                }
            });
        }
        return data;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Inflate the menu items for use in the action bar
        if (selectMode)
            inflater.inflate(R.menu.select, menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_share) {
            //分享多个图片
            Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            ArrayList<Uri> uris = new ArrayList<>();
            // Shares only the selected files, typed as images, videos or both.
            String type = null;
            for (File image : customGridAdapter.getFiles()) {
                Uri uri = Uri.fromFile(image);
                uris.add(uri);
                String fileType = image.getName().contains(MP4) ? "video/*" : "image/*";
                type = type == null || type.equals(fileType) ? fileType : "*/*";
            }
            shareIntent.setType(type);
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            startActivity(shareIntent);
            return true;
        } else if (id == R.id.action_delete) {
            //弹出alertdialog提示是否删除文件
            AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(getActivity());
            mAlertDialog.setMessage(R.string.delete_files);
            mAlertDialog.setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Each selected file is removed from the adapter and disk, along with
                            // its sibling thumbnail; for an mp4 that is the same path ending in
                            // .jpeg, while for a png the replace changes nothing, so the "jpeg" is
                            // the file itself, already gone, and exists is false.
                            for (File file : customGridAdapter.getFiles()) {
                                File jpeg = new File(
                                        file.getAbsolutePath().replace(".mp4", ".jpeg"));
                                customGridAdapter.remove(file);
                                file.delete();
                                if (jpeg.exists())
                                    jpeg.delete();
                            }
                            // Leaving select mode after the delete hides the menu, since no
                            // selection remains.
                            selectMode = false;
                            customGridAdapter.clearId();
                            getActivity().invalidateOptionsMenu();
                        }
                    });
            mAlertDialog.setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            mAlertDialog.show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Pausing drops any selection, so returning to the screen never shows a stale menu.
        if (selectMode) {
            selectMode = false;
            customGridAdapter.clearId();
            getActivity().invalidateOptionsMenu();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregister since the activity is about to be closed.
        if (mFinishReceiver != null) {
            getActivity().unregisterReceiver(mFinishReceiver);
            mFinishReceiver = null;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only hiding ends select mode; becoming visible again changes nothing.
        if (hidden && selectMode) {
            selectMode = false;
            customGridAdapter.clearId();
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Returning true tells GallerySectionFragment the back press was used to leave select
        // mode; false lets it navigate instead.
        if (selectMode) {
            selectMode = false;
            customGridAdapter.clearId();
            getActivity().invalidateOptionsMenu();
            return true;
        } else {
            return false;
        }
    }

    private void registerBroadcastReceiver(Context context) {
        if (mFinishReceiver == null) {
            mFinishReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context ctx, Intent intent) {
                    // Any ATTACH_DATA broadcast comes here; one without the "action" extra is
                    // none of these.
                    String finishType = intent.getStringExtra("action");
                    // Only these two "action" values refresh the grid from disk.
                    if ("FFmpegService.FINISH_GALLERY_EDIT".equals(finishType)
                            || "FFmpegService.FINISH_TIME_LAPSE".equals(finishType)) {
                        customGridAdapter.clear();
                        customGridAdapter.addAll(getFile());
                        // Once an edit or time-lapse job reports done, the shared concat.wav under
                        // the editor folder is removed.
                        String concatPath = Environment.getExternalStorageDirectory().toString()
                                + "/Torvotro/editor/"
                                + "concat.wav";
                        File concatFile = new File(concatPath);
                        if (concatFile != null && concatFile.exists()) {
                            concatFile.delete();
                        }
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            // ACTION_ATTACH_DATA is the only action filtered; the "action" extra is what tells the
            // finish events apart.
            filter.addAction(Intent.ACTION_ATTACH_DATA);
            context.registerReceiver(mFinishReceiver, filter);
        }
    }
}
