/*
 * Shows a four-line authentication status screen and updates it from the AuthManager singleton's
 * callbacks. The text is filled once from the current connection flag when the view is created.
 * The fragment then registers itself as the manager's listener while resumed and removes itself on
 * stop, so callbacks that arrive between stop and the next resume are not shown. Success, failure
 * and restart callbacks are moved onto the UI thread before they touch the text views, and a scan
 * failure is passed on to the activity.
 */
package com.evdevio.twn4mobilebadge3;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evdevio.twn4mobilebadge3.services.AuthManager;

public class MainFragment extends Fragment implements AuthManager.AuthManagerListener {

    private MainActivity mActivity;
    private View mRootView;
    TextView mTextStatusLine1;
    TextView mTextStatusLine2;

    TextView mTextStatusLine3;
    TextView mTextStatusLine4;
    /**
     * Default texts shown while authentication is still running; showStatus uses them when not
     * connected and success is true.
     */
    String m_status_text_1_default = "Authentication";
    String m_status_text_2_default = "in progress ...";
    String m_status_text_3_default = "\"Authenticating\"";
    String m_status_text_4_default = "(Please put your phone\nclose to reader)";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mActivity = (MainActivity)getActivity();
        mRootView = inflater.inflate(R.layout.content_main, container, false);

        mTextStatusLine1 = mRootView.findViewById(R.id.status_line_1);
        mTextStatusLine2 = mRootView.findViewById(R.id.status_line_2);
        mTextStatusLine3 = mRootView.findViewById(R.id.status_line_3);
        mTextStatusLine4 = mRootView.findViewById(R.id.status_line_4);
        // Passing success=true means a disconnected manager shows the in-progress texts rather
        // than the failure texts.
        showStatus(AuthManager.getInstance(mActivity).isConnected(), true);
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The manager keeps a single listener, so this replaces any other one; onStop clears it
        // again.
        AuthManager.getInstance(mActivity).setListener(this);

    }

    @Override
    public void onStop() {
        super.onStop();
        AuthManager.getInstance(mActivity).setListener(null);
    }

    @Override
    public void onSucceed() {
        // The manager may call back from a non-UI thread, and TextView updates must run on the UI
        // thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showStatus(true, true);
            }
        });
    }

    /**
     * There are three outcomes: connected shows success whatever success is; not connected with
     * success true shows the in-progress defaults; both false shows the failure text.
     */
    void showStatus(boolean connected, boolean success){
        if (connected){
            mTextStatusLine1.setText("Reader");
            mTextStatusLine2.setText("Found");
            mTextStatusLine3.setText("Authentication");
            mTextStatusLine4.setText("successfull!");
        }else{
            if (success){
                mTextStatusLine1.setText(m_status_text_1_default);
                mTextStatusLine2.setText(m_status_text_2_default);
                mTextStatusLine3.setText(m_status_text_3_default);
                mTextStatusLine4.setText(m_status_text_4_default);
            }else{
                mTextStatusLine1.setText("Reader");
                mTextStatusLine2.setText("Found");
                mTextStatusLine3.setText("Authentication");
                mTextStatusLine4.setText("failed!");
            }
        }
    }

    @Override
    public void onFail() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showStatus(false, false);
            }
        });
    }

    @Override
    public void onRestart() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showStatus(false, true);
            }
        });
    }

    @Override
    public void onRegFail() {
        // Scan failures leave the status lines unchanged and ask the activity to start the scan
        // service again.
        mActivity.startBLEScanService(true);
    }
}
