/*
 * Hosts the app's main screen: the activity puts MainFragment into its container and swaps in
 * SettingsFragment from the options menu. Each resume tells AuthManager the app is in front and
 * starts BLEScanService; each pause tells AuthManager it went to the background, and the tests
 * show that scanning then stops unless background mode is on.
 */
package com.evdevio.twn4mobilebadge3;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.evdevio.twn4mobilebadge3.services.AuthManager;
import com.evdevio.twn4mobilebadge3.services.BLEScanService;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Only on a fresh start: after recreation the fragment manager restores whatever fragment
        // was in the container, and replacing it here would drop that.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new MainFragment())
                    .commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AuthManager.getInstance(this).onGoingToForeground();
        // the service enables the reader scan on every start
        startBLEScanService(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // MainActivityTest shows that scanning stops after this call unless AuthManager's
        // background mode is on.
        AuthManager.getInstance(this).onGoingToBackground();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new SettingsFragment())
                    .addToBackStack(null)
                    .commit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /***
     * Starts the BLE scan service
     * @param restart stop the running service first, so that its onDestroy closes the reader
     */
    public void startBLEScanService(boolean restart) {
        Intent intent = new Intent(this, BLEScanService.class);
        if (restart) {
            stopService(intent);
        }
        // If the service is already running, Android delivers another start command to the same
        // instance, so without restart nothing is torn down.
        startService(intent);
    }
}
