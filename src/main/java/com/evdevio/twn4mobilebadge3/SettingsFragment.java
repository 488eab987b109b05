/*
 * Lets the user set the signal-strength threshold and the background mode, reading both from the
 * AuthManager singleton and writing both back to it. The slider stores the threshold inverted as
 * progress = 90 - rssi, so its 0..60 range covers rssi 90 down to 30, which the label shows as a
 * negative dBm value.
 */
package com.evdevio.twn4mobilebadge3;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import com.evdevio.twn4mobilebadge3.services.AuthManager;

public class SettingsFragment extends Fragment {

    private AppCompatSeekBar seekRssi;
    private AppCompatTextView textRssi;
    private AppCompatCheckBox checkService;
    private MainActivity mActivity;
    private View mRootView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mActivity = (MainActivity)getActivity();
        mRootView = inflater.inflate(R.layout.fragment_settings, container, false);

        seekRssi = mRootView.findViewById(R.id.seekRssi);
        textRssi = mRootView.findViewById(R.id.textRssi);
        checkService = mRootView.findViewById(R.id.checkService);

        String rssi = "Short\n(-"+AuthManager.getInstance(mActivity).getRssi()+"dBm)";
        textRssi.setText(rssi);

        // For example, a stored rssi of 70 gives progress 20; dragging to 0 yields 90, shown as
        // -90dBm, and dragging to 60 yields 30.
        seekRssi.setMax(60);
        seekRssi.setKeyProgressIncrement(1);
        seekRssi.setProgress(90 - AuthManager.getInstance(mActivity).getRssi());
        seekRssi.setFocusable(false);

        // The listener is attached after the initial setProgress, so opening the screen does not
        // write the stored value back. Every later change is saved at once, not only when the drag
        // ends.
        seekRssi.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                String rssi = "Short\n(-"+(90 - seekRssi.getProgress())+"dBm)";
                textRssi.setText(rssi);
                AuthManager.getInstance(mActivity).setRssi(mActivity, 90 - seekRssi.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // The checked state is set before the listener is attached for the same reason, so only
        // user toggles reach setBackgroundMode.
        checkService.setChecked(AuthManager.getInstance(mActivity).getBackgroundMode());
        checkService.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AuthManager.getInstance(mActivity).setBackgroundMode(isChecked);
            }
        });

        return mRootView;
    }

}
