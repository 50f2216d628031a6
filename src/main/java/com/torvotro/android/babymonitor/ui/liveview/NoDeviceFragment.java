package com.torvotro.android.babymonitor.ui.liveview;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import com.torvotro.android.babymonitor.R;
import com.torvotro.android.babymonitor.storage.UserPreferences;
import com.torvotro.android.babymonitor.ui.wizard.AddCameraActivity;

/**
 * Fragment displayed in the LiveViewPagerFragment when there is no device
 * Displays "Add Camera", meanwhile disables the parent's buttons
 * Call AddCameraActivity when the "Add Camera" button is clicked
 */
public class NoDeviceFragment extends Fragment implements LiveViewPagerFragment.ViewPagerInnerFragment {

    private ViewGroup displayLayout;
    /**
     * Computed in onAttach, which runs before onCreateView, so it is set before the layout is
     * sized.
     */
    private int displayLayoutHeight;

    private boolean isGuestMode;

    @Override
    public void onAttach(android.app.Activity context) {
        super.onAttach(context);

        // Get the smaller screen dimension
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        // Using the smaller of width and height keeps the height the same in portrait and
        // landscape, e.g. 1080x1920 gives 1080 and a height of 810 px.
        int dimension = Math.min(metrics.widthPixels, metrics.heightPixels);

        // Set height of the no-device layout according to the smaller screen dimension
        this.displayLayoutHeight = (int)(dimension * 0.75);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_no_device, container, false);

        // Set the height of the view
        this.displayLayout = (ViewGroup) v.findViewById(R.id.displayLayout);
        setDisplayLayoutHeight(this.displayLayoutHeight);

        // Check if running as guest
        UserPreferences pref = UserPreferences.getDefault();
        // Read once when the view is created; a guest-mode change takes effect only when the view
        // is rebuilt.
        isGuestMode = (Boolean)pref.get(UserPreferences.Key.KeyGuestMode);

        // Set button's onclick action
        ImageButton addCameraButton = (ImageButton) v.findViewById(R.id.addCameraButton);
        addCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isGuestMode) {
                    Toast.makeText(getActivity(), R.string.guest_feature, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Start an AddCameraActivity
                Intent intent = new Intent(getActivity(), AddCameraActivity.class);
                // The click can arrive after the fragment is detached, when getActivity() returns
                // null.
                if (getActivity() != null) {
                    getActivity().startActivity(intent);
                }
            }
        });

        return v;
    }

    private void setDisplayLayoutHeight(int height) {
        ViewGroup.LayoutParams params = displayLayout.getLayoutParams();
        params.height = height;
        displayLayout.setLayoutParams(params);
    }

    /**
     * Assumes this fragment is always hosted inside a LiveViewPagerFragment; the cast fails under
     * any other parent.
     */
    @Override
    public void enter() {
        // Get parent fragment
        LiveViewPagerFragment parent = (LiveViewPagerFragment)getParentFragment();

        // Disable the parent's buttons
        parent.updateButtonState(false);
    }

    @Override
    public void leave() {
        // DO NOTHING
    }

    /**
     * Live-view controls and PTZ stay off because there is no camera to control.
     */
    @Override
    public boolean controlEnabled() {
        return false;
    }

    @Override
    public boolean ptzEnabled() {
        return false;
    }

    @Override
    public void playAudio() {
        // DO NOTHING
    }

}
