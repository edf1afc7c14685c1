/*
 * Entry screen that fills R.id.container with a fragment chosen by network state: the welcome
 * fragment when online, a connecting fragment when offline, and a no-network fragment if offline
 * for 30 seconds. onResume registers a connectivity receiver, starts push registration when Play
 * services are available and picks the first fragment. The receiver, the timeout timer and onPause
 * share mIsNetworkDisconnected and mConnectingToNetworkTimer. Each creation also starts an update
 * check whose listener shows a prompt dialog and download progress. A device notification callback
 * logs in again and recreates the activity when a new auth key arrives.
 */
package com.raltatia.ui.welcome;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.widget.Toast;

import com.github.snowdream.android.app.AbstractUpdateListener;
import com.github.snowdream.android.app.DownloadTask;
import com.github.snowdream.android.app.UpdateFormat;
import com.github.snowdream.android.app.UpdateInfo;
import com.github.snowdream.android.app.UpdateManager;
import com.github.snowdream.android.app.UpdateOptions;
import com.github.snowdream.android.app.UpdatePeriod;
import com.raltatia.ui.R;
import com.raltatia.ui.activity.BaseActivity;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.gcm.RegistrationIntentService;
import com.raltatia.ui.helper.History;
import com.raltatia.ui.helper.Utils;
import com.raltatia.ui.notify.DeviceNotifier;
import com.raltatia.ui.notify.PlaybackTimer;

import java.util.Timer;
import java.util.TimerTask;

public class WelcomeActivity
        extends BaseActivity {

    private final static String TAG = WelcomeActivity.class.getName();
    private Api mApi;
    private BroadcastReceiver mConnectivityChangeReceiver;
    /**
     * True while a connecting or no-network screen is shown; the receiver acts only on changes of
     * this flag.
     */
    private boolean mIsNetworkDisconnected = false;
    private Timer mConnectingToNetworkTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);
        mApi = Api.getInstance(this.getApplicationContext());
        // Runs once per activity creation, not on each resume.
        setupAutoUpdater();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The activity is logged in again and recreated only when mApi reports the key changed;
        // onNoApiAuth does nothing.
        PlaybackTimer.getInstance(this).getDeviceNotifier().sendNotification(0L, new DeviceNotifier.OnNotifyDeviceListener() {
            @Override
            public void onApiAuthKey(String apiAuthKey, String username) {
                if (mApi.apiAuthKeyChanged(apiAuthKey)) {
                    Utils.login(WelcomeActivity.this, apiAuthKey, username);
                    recreate();
                }

            }

            @Override
            public void onNoApiAuth() {
            }
        });

        // A new receiver is built and registered on each resume and unregistered in onPause, so it
        // only runs while the activity is in the foreground.
        mConnectivityChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any action other than CONNECTIVITY_ACTION is logged and ignored.
                if (intent.getAction().compareTo(ConnectivityManager.CONNECTIVITY_ACTION) != 0) {
                    Log.e(TAG, "Unknown intent action: " + intent.getAction());
                    return;
                }
                ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                // Connecting also counts as online; the welcome fragment is restored and the timer
                // cancelled only on a change from disconnected.
                if ((networkInfo != null) && networkInfo.isConnectedOrConnecting()) {
                    Log.d(TAG, "Got network isConnected()");
                    if (mIsNetworkDisconnected) {
                        cancelConnectingToNetworkTimer();
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        ft.replace(R.id.container, WelcomeFragment.newInstance());
                        ft.commit();
                    }
                    mIsNetworkDisconnected = false;
                } else {
                    // A non-null network in a state other than connected, connecting or
                    // DISCONNECTED is logged and ignored.
                    if ((networkInfo != null) && (networkInfo.getState() != NetworkInfo.State.DISCONNECTED)) {
                        Log.d(TAG, "Ignoring network info state: " + networkInfo.getState().toString());
                    } else {
                        // A missing extra defaults to true, so it counts as no connectivity;
                        // repeated disconnect broadcasts do not restart the timer because of the
                        // flag check.
                        boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
                        if (noConnectivity) {
                            Log.d(TAG, "Got network disconnect and there is no other connection available");
                            if (!mIsNetworkDisconnected) {
                                showConnectingToNetwork();
                            }
                            mIsNetworkDisconnected = true;
                        } else
                            Log.d(TAG, "Got network disconnect, but we still have connectivity");
                    }
                }
            }
        };
        registerReceiver(mConnectivityChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        boolean playServicesAvailable = Utils.checkGooglePlayServices(this);

        if (playServicesAvailable) {
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }

        // History is cleared whether or not it redirected; commitAllowingStateLoss does not throw
        // if state was already saved.
        if (Utils.isNetworkConnected(this)) {
            boolean historyRedirected = History.getInstance(this).redirectHistory();
            History.getInstance(this).clearHistory();
            if (!historyRedirected) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.container, WelcomeFragment.newInstance());
                ft.commitAllowingStateLoss();
            }
        } else {
            // The flag is set so a later connect broadcast switches back to the welcome fragment.
            mIsNetworkDisconnected = true;
            showConnectingToNetwork();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling first keeps the timeout from swapping fragments while paused; the receiver
        // field is nulled so it is never unregistered twice.
        cancelConnectingToNetworkTimer();
        if (mConnectivityChangeReceiver != null) {
            unregisterReceiver(mConnectivityChangeReceiver);
            mConnectivityChangeReceiver = null;
        }
    }

    private void cancelConnectingToNetworkTimer() {
        if (mConnectingToNetworkTimer != null) {
            mConnectingToNetworkTimer.cancel();
            mConnectingToNetworkTimer.purge();
            // Nulling the field is what the pending UI runnable checks before showing the
            // no-network screen.
            mConnectingToNetworkTimer = null;
        }
    }

    private void showConnectingToNetwork() {
        // Any earlier timeout is dropped so only one 30-second countdown runs.
        cancelConnectingToNetworkTimer();
        mConnectingToNetworkTimer = new Timer();
        // Show the no-network screen if still not connected after 30 seconds
        mConnectingToNetworkTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.d(TAG, "Connecting to network expired ...");
                // The screen is swapped on the main thread, and only while the timeout is still
                // pending there: onPause and a reconnect cancel it and drop the timer.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mConnectingToNetworkTimer != null) {
                            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                            ft.replace(R.id.container, NoNetworkFragment.newInstance());
                            ft.commit();
                        }
                    }
                });
            }
        }, 30000L);
        // The connecting screen appears at once; the timeout only replaces it later.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.container, ConnectingFragment.newInstance());
        ft.commit();
    }

    private void setupAutoUpdater() {
        String checkUrl = getString(R.string.autoupdate_check_url);
        UpdateManager manager = new UpdateManager(this);
        // Checks the URL from a string resource, expects JSON and compares package names; results
        // arrive at AutoUpdateListener.
        UpdateOptions options = new UpdateOptions.Builder(this)
                .checkUrl(checkUrl)
                .updateFormat(UpdateFormat.JSON)
                .updatePeriod(new UpdatePeriod(0))
                .checkPackageName(true)
                .build();
        manager.check(this, options, new AutoUpdateListener());
    }

    private class AutoUpdateListener extends AbstractUpdateListener {
        /**
         * Kept so the "checking" toast can be cancelled when the update dialog appears.
         */
        private Toast toast = null;
        /**
         * Created on the first progress callback and reused after that.
         */
        private ProgressDialog progressDialog = null;

        @Override
        public void onStart() {
            Context context = this.getContext();
            if (context != null) {
                toast = Toast.makeText(context, R.string.autoupdate_checking, Toast.LENGTH_SHORT);
                toast.show();
            }
        }

        @Override
        public void onFinish() {
        }

        @Override
        public void onShowUpdateUI(final UpdateInfo info) {
            if (info != null) {
                Context context = this.getContext();
                if (context != null) {
                    if (toast != null) {
                        toast.cancel();
                        toast = null;
                    }

                    // Not cancelable, so the user must pick confirm (informUpdate) or skip
                    // (informSkip).
                    AlertDialog dialog = new AlertDialog.Builder(context)
                            .setTitle(context.getText(R.string.autoupdate_update_tips))
                            .setMessage(getUpdateTips(info))
                            .setPositiveButton(context.getText(R.string.autoupdate_confirm), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    informUpdate(info);
                                }
                            })
                            .setNeutralButton(context.getText(R.string.autoupdate_skip), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    informSkip(null);
                                }
                            })
                            .setCancelable(false)
                            .create();
                    dialog.show();
                }
            }
        }

        @Override
        public void onShowNoUpdateUI() {
            Context context = this.getContext();
            if (context != null) {
                Toast.makeText(context, R.string.autoupdate_no_update, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onShowUpdateProgressUI(UpdateInfo info, DownloadTask task, int progress) {
            Context context = this.getContext();
            if ((context != null) && (task != null) && (info != null)) {
                // The first call only creates and shows the dialog; dismissal happens on a later
                // call that reaches 100.
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(context);
                    progressDialog.setMessage("Downloading, please wait ...");
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setCancelable(false);
                    progressDialog.setProgress(progress);
                    progressDialog.show();
                } else {
                    progressDialog.setProgress(progress);
                    if (progress >= 100) {
                        progressDialog.dismiss();
                    }
                }
            }
        }

        @Override
        public void ExitApp() {
            // Dismisses the download dialog if one was shown.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }

    }

}
