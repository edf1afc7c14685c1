/*
 * Runs a network download speed test: the activity shows a loading fragment, asks the backend
 * through Api for test settings, then shows a SpeedTestFragment whose background task times a TCP
 * connect as latency and a file download as throughput in bits per second. A completed download is
 * posted to the backend through sendResults and replaced by SpeedTestResultsFragment, which grades
 * the speed against the slow and average thresholds the activity took from the settings. Every
 * screen is swapped into the single container R.id.fragment, and the nested fragments reach the
 * activity by casting their host at attach time. The grade thresholds are saved across recreation.
 * A settings request still awaited when the activity pauses is cancelled and sent again on resume.
 */
package com.raltatia.ui.speedtest;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.raltatia.ui.R;
import com.raltatia.ui.activity.BaseActivity;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.fragment.ErrorFragment;
import com.raltatia.ui.fragment.LoadingFragment;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class SpeedTestActivity extends BaseActivity {

    private static final String TAG = SpeedTestActivity.class.getName();

    /**
     * Shared Api instance taken from the application context; used for the settings request, both
     * result uploads and cancelling pending settings requests by tag.
     */
    private Api mApi;

    /**
     * Inclusive upper bound, in bits per second, of the slow grade; speeds above it and up to
     * mGradeAverage grade as average, and anything higher grades as fast. Both come from the
     * settings response or from the defaults in loadSpeedTestSettings.
     */
    private long mGradeSlow;
    private long mGradeAverage;

    /**
     * Set when a pause cancelled the settings request while the loading screen showed, so that
     * onResume asks again.
     */
    private boolean mSettingsCancelled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speed_test);
        mApi = Api.getInstance(getApplicationContext());
        // Only a fresh start requests settings; on recreation super.onCreate restores the fragment
        // that was showing, so only the thresholds need restoring here.
        if (savedInstanceState == null) {
            loadSpeedTest();
        } else {
            // The results screen grades by the thresholds of the settings it was measured with.
            mGradeSlow = savedInstanceState.getLong("grade_slow");
            mGradeAverage = savedInstanceState.getLong("grade_average");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("grade_slow", mGradeSlow);
        outState.putLong("grade_average", mGradeAverage);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mSettingsCancelled) {
            loadSpeedTestSettings();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels pending settings requests under this tag, so their callbacks do not replace
        // fragments while the activity is paused; onResume asks again if they were still awaited.
        mApi.cancelAll("Api:getSpeedTestSettings");
        // True only while the loading fragment is displayed, because any other fragment in the
        // container means the settings response had already been handled.
        mSettingsCancelled = getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof LoadingFragment;
    }

    /**
     * Read by SpeedTestResultsFragment when it picks the grade for the measured speed.
     */
    public long getGradeSlow() {
        return mGradeSlow;
    }

    public long getGradeAverage() {
        return mGradeAverage;
    }

    /**
     * Also reached from the results screen's test-again button; the loading fragment is committed
     * first so that any callback of the new request replaces it.
     */
    private void loadSpeedTest() {
        LoadingFragment loadingFragment = LoadingFragment.newInstance(getString(R.string.speedtest_loading_settings));
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment, loadingFragment);
        transaction.commit();
        loadSpeedTestSettings();
    }

    /**
     * A status of 200 needs download_url, expected_byte_size and location, and a missing one
     * throws JSONException, which ends on the JSON error screen. The isp inside location and the
     * grades object are optional. Without grades the thresholds fall back to 3,000,000 and
     * 4,000,000 bits per second.
     */
    private void loadSpeedTestSettings() {
        mApi.getSpeedTestSettings(
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getInt("status") == 200) {
                                String downloadUrl = response.getString("download_url");
                                int expectedSizeInBytes = response.getInt("expected_byte_size");
                                String isp;
                                JSONObject location = response.getJSONObject("location");

                                if (location.has("isp")) {
                                    isp = location.getString("isp");
                                } else {
                                    isp = getString(R.string.speedometer_default_isp);
                                }

                                if (response.has("grades")) {
                                    JSONObject grades = response.getJSONObject("grades");
                                    mGradeSlow = grades.getLong("slow");
                                    mGradeAverage = grades.getLong("average");
                                } else {
                                    mGradeSlow = 3000000;
                                    mGradeAverage = 4000000;
                                }

                                // Opens and closes a TCP connection to the download host in the
                                // background before the user starts the test, and its outcome is
                                // ignored. A malformed URL is dropped silently here; the start
                                // button parses it again and shows an error screen there.
                                try {
                                    URL initUrl = new URL(downloadUrl);
                                    new InitialiseNetworkTask().execute(initUrl);
                                } catch (MalformedURLException ignored) {
                                }
                                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                SpeedTestFragment speedTestFragment = SpeedTestFragment.newInstance(downloadUrl, expectedSizeInBytes, isp);
                                transaction.replace(R.id.fragment, speedTestFragment);
                                transaction.commit();
                            } else {
                                // For example, status 503 with title "Unavailable" gives the
                                // heading "503. Unavailable", and the reason becomes the message.
                                showErrorFragment(response.getString("status") + ". " + response.getString("title"), response.getString("reason"));
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());
                            showErrorFragment(
                                    getResources().getString(R.string.json_error_title),
                                    getResources().getString(R.string.json_error_message));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());
                        showErrorFragment(
                                getResources().getString(R.string.communication_error_title),
                                getResources().getString(R.string.communication_error_details));
                    }
                });
    }

    /**
     * Public so the fragments can show errors too. executePendingTransactions runs the replace at
     * once, so the error fragment is attached before setButtonDefaultAction is called on it.
     */
    public void showErrorFragment(String title, CharSequence message) {
        ErrorFragment errorFragment = ErrorFragment.newInstance(title, message);
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.fragment, errorFragment).commit();
        fragmentManager.executePendingTransactions();
        errorFragment.setButtonDefaultAction();
    }

    /**
     * Called after every completed download, whether or not the user is logged in. Failures and
     * non-200 replies are only logged and never shown to the user.
     */
    private void sendResults(long downloadSpeed, long latency) {
        mApi.storeSpeedTestResult(
                downloadSpeed,
                latency,
                getDeviceName(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getInt("status") != 200) {
                                Log.e(TAG, response.getString("status") + ". " + response.getString("title") + ":" + response.getString("reason"));
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());
                    }
                }
        );
    }

    private String getDeviceName() {
        // Manufacturer and model, then the word Android and the release string, all separated by
        // single spaces.
        return Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
    }

    /**
     * Connects to port 80 of the URL's host, whatever port the URL itself names, with a 15 second
     * timeout. It closes at once, and it swallows every IOException, so it never affects the UI.
     */
    private class InitialiseNetworkTask extends AsyncTask<URL, Void, Void> {

        @Override
        protected Void doInBackground(URL... params) {
            try {
                Socket soc = new Socket();
                soc.setKeepAlive(false);
                soc.connect(new InetSocketAddress(params[0].getHost(), 80), 15000);
                soc.close();
            } catch (IOException ignored) {
            }
            return null;
        }
    }

    /**
     * Shows the graded result of one finished test. Speed, latency and ISP travel in the argument
     * bundle, so they survive recreation, while the grade thresholds are read from the host
     * activity when the view is built.
     */
    public static class SpeedTestResultsFragment extends Fragment {

        private SpeedTestActivity mSpeedTestActivity;

        private static final String ARG_DOWNLOAD_SPEED = "arg_download_speed";
        private static final String ARG_LATENCY = "arg_latency";
        private static final String ARG_ISP = "arg_isp";

        private TextView mIconView;
        private TextView mResultView;
        private TextView mResultActionView;
        private TextView mResultGradeView;
        private TextView mIspView;
        private TextView mLatencyView;
        private TextView mDownloadView;

        private Button mTestAgainButton;
        private Button mSendResultsButton;

        private long mDownloadSpeed;
        private long mLatency;
        private String mIsp;

        public SpeedTestResultsFragment() {
        }

        public static SpeedTestResultsFragment newInstance(long downloadSpeed, long latency, String isp) {

            SpeedTestResultsFragment fragment = new SpeedTestResultsFragment();
            Bundle args = new Bundle();
            args.putLong(ARG_DOWNLOAD_SPEED, downloadSpeed);
            args.putLong(ARG_LATENCY, latency);
            args.putString(ARG_ISP, isp);
            fragment.setArguments(args);

            return fragment;
        }

        /**
         * Both attach overloads store the host cast to SpeedTestActivity. If the host is some
         * other activity, each one rethrows ClassCastException with a message naming that host.
         */
        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            try {
                mSpeedTestActivity = (SpeedTestActivity) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement SpeedTestActivity");
            }
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            try {
                mSpeedTestActivity = (SpeedTestActivity) context;
            } catch (ClassCastException e) {
                throw new ClassCastException(context.toString() + " must implement SpeedTestActivity");
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Arguments are null only when the fragment is built without newInstance; the fields
            // then keep 0 and null.
            if (getArguments() != null) {
                mDownloadSpeed = getArguments().getLong(ARG_DOWNLOAD_SPEED);
                mLatency = getArguments().getLong(ARG_LATENCY);
                mIsp = getArguments().getString(ARG_ISP);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View rootView = inflater.inflate(R.layout.fragment_speed_test_results, container, false);

            mIconView = (TextView) rootView.findViewById(R.id.speedtest_result_icon);
            mResultView = (TextView) rootView.findViewById(R.id.speedtest_result);
            mResultActionView = (TextView) rootView.findViewById(R.id.speedtest_result_action);
            mResultGradeView = (TextView) rootView.findViewById(R.id.speedtest_result_grade);

            // Bands are inclusive at the top. With thresholds of 3,000,000 and 4,000,000, a speed
            // of 3,000,000 grades C, 3,500,000 grades B and 4,000,001 grades A. The B band exists
            // only while mGradeSlow is below mGradeAverage.
            if (mDownloadSpeed <= mSpeedTestActivity.getGradeSlow()) {
                mIconView.setBackgroundResource(R.drawable.speedtest_face_slow);
                mResultView.setText(R.string.speedtest_result_slow);
                mResultActionView.setText(R.string.speedtest_result_action_slow);
                mResultGradeView.setText(R.string.speedtest_grade_c);
                mResultGradeView.setTextColor(ContextCompat.getColor(mSpeedTestActivity, R.color.speedtest_grade_slow));
            } else if (mDownloadSpeed <= mSpeedTestActivity.getGradeAverage()) {
                mIconView.setBackgroundResource(R.drawable.speedtest_face_average);
                mResultView.setText(R.string.speedtest_result_average);
                mResultActionView.setText(R.string.speedtest_result_action_average);
                mResultGradeView.setText(R.string.speedtest_grade_b);
                mResultGradeView.setTextColor(ContextCompat.getColor(mSpeedTestActivity, R.color.speedtest_grade_average));
            } else {
                mIconView.setBackgroundResource(R.drawable.speedtest_face_fast);
                mResultView.setText(R.string.speedtest_result_fast);
                mResultActionView.setText(getString(R.string.speedtest_result_action_fast, getString(R.string.app_name)));
                mResultGradeView.setText(R.string.speedtest_grade_a);
                mResultGradeView.setTextColor(ContextCompat.getColor(mSpeedTestActivity, R.color.speedtest_grade_fast));
            }

            mIspView = (TextView) rootView.findViewById(R.id.speedtest_result_isp);
            mIspView.setText(getString(R.string.speedtest_result_isp, mIsp));

            mLatencyView = (TextView) rootView.findViewById(R.id.speedtest_result_latency);
            // Latency is the millisecond connect time that DownloadFilesTask measured before
            // downloading.
            mLatencyView.setText(getString(R.string.speedtest_result_latency_value, mLatency));

            mDownloadView = (TextView) rootView.findViewById(R.id.speedtest_result_download);
            mDownloadView.setText(format(mDownloadSpeed));

            mTestAgainButton = (Button) rootView.findViewById(R.id.test_again);
            mSendResultsButton = (Button) rootView.findViewById(R.id.send_results);

            // Restarts the whole flow, settings request included, through the outer activity's
            // private loadSpeedTest, which a nested class may call.
            mTestAgainButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSpeedTestActivity.loadSpeedTest();
                }
            });
            mTestAgainButton.requestFocus();

            // Unlike the automatic sendResults, this upload needs a logged-in user and reports
            // success or failure to the user in toasts; when nobody is logged in it only shows a
            // login hint.
            mSendResultsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Api api = Api.getInstance(mSpeedTestActivity);
                    if (!api.isLoggedIn()) {
                        Toast.makeText(mSpeedTestActivity, R.string.speedtest_login, Toast.LENGTH_LONG).show();
                    } else {
                        api.sendSpeedTestResult(
                                mDownloadSpeed,
                                mLatency,
                                new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        try {
                                            if (response.getInt("status") == 200) {
                                                Toast.makeText(mSpeedTestActivity, R.string.speedtest_results_sent, Toast.LENGTH_LONG).show();
                                            } else {
                                                Toast.makeText(mSpeedTestActivity, response.getString("status") + ". " + response.getString("title") + ":" + response.getString("reason"), Toast.LENGTH_LONG).show();
                                            }
                                        } catch (JSONException e) {
                                            Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());
                                            Toast.makeText(mSpeedTestActivity, getResources().getString(R.string.json_error_message), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());
                                        Toast.makeText(mSpeedTestActivity, getResources().getString(R.string.communication_error_details), Toast.LENGTH_LONG).show();
                                    }
                                }
                        );
                    }
                }
            });

            return rootView;
        }

        @Override
        public void onStop() {
            super.onStop();
        }

        /**
         * Uses decimal SI prefixes. exp is floor(log base 1000 of the speed), so 2,500,000 gives a
         * ratio of about 2.13, exp 2, prefix M and the value 2.5. Zero is handled separately
         * because log(0) is negative infinity, and values under 1000 get no prefix. Even the
         * largest long only reaches exp 6, which is E.
         */
        private String format(long bitsPerSecond) {

            String speedText;

            if (bitsPerSecond == 0) {
                speedText = getString(R.string.speedtest_result_format_speed, 0, "M");
            } else if (bitsPerSecond < 1000) {
                speedText = getString(R.string.speedtest_result_format_speed, bitsPerSecond, "");
            } else {
                int exp = (int) (Math.log(bitsPerSecond)/Math.log(1000));
                String prefix = "" + ("KMGTPE").charAt(exp - 1);
                speedText = getString(R.string.speedtest_result_format_speed, bitsPerSecond / Math.pow(1000, exp), prefix);
            }

            return speedText;
        }
    }

    /**
     * Lets the user start and stop the download measurement while a Speedometer shows the ISP,
     * progress percentage and current speed. Each start press creates a new DownloadFilesTask.
     */
    public static class SpeedTestFragment extends Fragment {

        private SpeedTestActivity mSpeedTestActivity;

        private static final String ARG_DOWNLOAD_URL = "arg_download_url";
        private static final String ARG_EXPECTED_SIZE_IN_BYTES = "arg_expected_size_in_bytes";
        private static final String ARG_ISP = "arg_isp";

        private String mDownloadUrl;
        private int mExpectedSizeInBytes;
        private String mIsp;

        private Speedometer mSpeedometer;

        private Button mStartTestButton;
        private Button mStopTestButton;

        /**
         * Most recent download task, null until the first start; it is cancelled by the stop
         * button and by onStop.
         */
        private DownloadFilesTask mDownloadFilesTask;

        public SpeedTestFragment() {}

        public static SpeedTestFragment newInstance(String downloadUrl, int expectedBytesSize, String isp) {

            SpeedTestFragment fragment = new SpeedTestFragment();
            Bundle args = new Bundle();
            args.putString(ARG_DOWNLOAD_URL, downloadUrl);
            args.putInt(ARG_EXPECTED_SIZE_IN_BYTES, expectedBytesSize);
            args.putString(ARG_ISP, isp);
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            try {
                mSpeedTestActivity = (SpeedTestActivity) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement SpeedTestActivity");
            }
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            try {
                mSpeedTestActivity = (SpeedTestActivity) context;
            } catch (ClassCastException e) {
                throw new ClassCastException(context.toString() + " must implement SpeedTestActivity");
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (getArguments() != null) {
                mDownloadUrl = getArguments().getString(ARG_DOWNLOAD_URL);
                mExpectedSizeInBytes =  getArguments().getInt(ARG_EXPECTED_SIZE_IN_BYTES);
                mIsp =  getArguments().getString(ARG_ISP);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View rootView = inflater.inflate(R.layout.fragment_speed_test, container, false);

            mSpeedometer = (Speedometer) rootView.findViewById(R.id.speedometer);
            mSpeedometer.setIsp(mIsp);

            mStartTestButton = (Button) rootView.findViewById(R.id.start);
            mStopTestButton = (Button) rootView.findViewById(R.id.stop);

            // The URL is parsed on each press, and a malformed one replaces this screen with an
            // error fragment. Once the task starts, the stop button takes the start button's
            // place.
            mStartTestButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        URL downloadUrl = new URL(mDownloadUrl);
                        mDownloadFilesTask = new DownloadFilesTask(mExpectedSizeInBytes);
                        mDownloadFilesTask.execute(downloadUrl);

                        mStartTestButton.setVisibility(View.GONE);
                        mStopTestButton.setVisibility(View.VISIBLE);
                        mStopTestButton.requestFocus();

                    } catch (MalformedURLException e) {
                        String title = getString(R.string.speedtest_error_title);
                        String message = getString(R.string.speedtest_init_error_message);
                        mSpeedTestActivity.showErrorFragment(title, message);
                    }
                }
            });
            mStartTestButton.requestFocus();

            // After cancel the task does not run onPostExecute, so no results screen or upload
            // follows a stop; its onCancelled stops the speedometer instead.
            mStopTestButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelDownload();
                    mStartTestButton.setVisibility(View.VISIBLE);
                    mStartTestButton.requestFocus();
                    mStopTestButton.setVisibility(View.GONE);
                }
            });

            return rootView;
        }

        @Override
        public void onStop() {
            super.onStop();
            // Leaving the screen aborts the download, so a background task never commits a results
            // fragment after this fragment has stopped.
            cancelDownload();
        }

        /**
         * Does nothing before the first start. cancel(true) also interrupts the background thread,
         * and the read loop checks isCancelled after each chunk.
         */
        private void cancelDownload() {
            if (mDownloadFilesTask != null) {
                mDownloadFilesTask.cancel(true);
            }
        }

        /**
         * Runs the measurement off the UI thread. Progress values are published as pairs of
         * percentage and bits per second, and the result is the final bits-per-second figure, or 0
         * after an IOException.
         */
        private class DownloadFilesTask extends AsyncTask<URL, Long, Long> {

            /**
             * Minimum gap in milliseconds between two progress publications.
             */
            private static final int UPDATE_THRESHOLD = 100;

            /**
             * Set by doInBackground when an IOException occurs, then read on the UI thread by
             * onPostExecute to choose the error screen over the results.
             */
            private Exception mExceptionThrown;

            private long mStartTime;
            private long mConnectionLatency;
            /**
             * Byte count reported by the server; it is used only for the percentage. A larger
             * actual download pushes the percentage past 100, and 0 makes the ratio infinite,
             * which the int cast turns into Integer.MAX_VALUE.
             */
            private int mExpectedSizeInBytes;

            public DownloadFilesTask(int expectedSizeInBytes) {
                mExpectedSizeInBytes = expectedSizeInBytes;
            }

            protected Long doInBackground(URL... urls) {
                // Measured before the download starts, so the latency covers name resolution plus
                // the TCP handshake to port 80.
                mConnectionLatency = getLatency(urls[0].getHost());

                HttpURLConnection con = null;
                InputStream stream = null;

                try {
                    long updateStart, updateDelta = 0;
                    int bytesIn = 0, read;
                    // With caches off and Connection: close, every run reads from the network over
                    // a new connection. A read that stalls for 5 seconds throws a timeout
                    // IOException and ends on the error screen.
                    con = (HttpURLConnection) urls[0].openConnection();
                    con.setDefaultUseCaches(false);
                    con.setUseCaches(false);
                    con.setRequestProperty("Connection", "close");
                    con.setConnectTimeout(10000);
                    con.setReadTimeout(5000);
                    con.connect();
                    stream = con.getInputStream();
                    // The clock starts only after getInputStream has returned, so connection setup
                    // and response headers are left out of the throughput.
                    mStartTime = System.currentTimeMillis();
                    updateStart = System.currentTimeMillis();
                    byte[] data = new byte[2048];

                    // updateDelta is recomputed after each chunk, so the publish check sees the
                    // time elapsed up to the previous chunk, and the first publication comes only
                    // after at least 100 ms of reading.
                    while ((read = stream.read(data, 0, data.length)) != -1) {
                        if (isCancelled()) {
                            stream.close();
                            // The partial speed returned here goes to onCancelled, which ignores
                            // it, so a stopped test produces no result.
                            return calculate(bytesIn);
                        }
                        bytesIn += read;
                        // Publish progress at most once per UPDATE_THRESHOLD milliseconds
                        if (updateDelta >= UPDATE_THRESHOLD) {
                            long bps = calculate(bytesIn);
                            // For example, 1,048,576 bytes read of an expected 4,194,304 gives 25.
                            int percent = (int) (((double) bytesIn / (double) mExpectedSizeInBytes) * 100);
                            publishProgress((long) percent, bps);
                            updateStart = System.currentTimeMillis();
                        }
                        updateDelta = System.currentTimeMillis() - updateStart;
                    }
                    return calculate(bytesIn);
                } catch (IOException e) {
                    mExceptionThrown = e;
                } finally {
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (con != null) {
                        con.disconnect();
                    }
                }
                return 0L;
            }

            /**
             * Runs on the UI thread with the percentage and the speed in bits per second taken
             * from publishProgress.
             */
            protected void onProgressUpdate(Long... progress) {
                mSpeedometer.update(progress[0].intValue(), progress[1]);
            }

            /**
             * On success the speedometer is set to 100 percent, the result is uploaded without
             * waiting, the buttons are reset, and the results fragment then replaces this one in
             * the activity's container.
             */
            protected void onPostExecute(Long result) {

                if (mExceptionThrown != null) {
                    Log.e(TAG, !TextUtils.isEmpty(mExceptionThrown.getMessage()) ? mExceptionThrown.getMessage() : mExceptionThrown.toString());
                    String title = getString(R.string.speedtest_error_title);
                    String message = getString(R.string.speedtest_error_message_exception);
                    mSpeedTestActivity.showErrorFragment(title, message);
                } else {
                    mSpeedometer.update(100, result);
                    mSpeedTestActivity.sendResults(result, mConnectionLatency);
                    mStartTestButton.setVisibility(View.VISIBLE);
                    mStartTestButton.requestFocus();
                    mStopTestButton.setVisibility(View.GONE);

                    FragmentTransaction transaction = mSpeedTestActivity.getSupportFragmentManager().beginTransaction();
                    SpeedTestResultsFragment speedTestResultsFragment = SpeedTestResultsFragment.newInstance(result, mConnectionLatency, mIsp);
                    transaction.replace(R.id.fragment, speedTestResultsFragment);
                    transaction.commit();
                }
            }

            /**
             * Called in place of onPostExecute for a cancelled task.
             */
            protected void onCancelled(Long result) {
                mSpeedometer.stop();
            }

            /**
             * Returns the elapsed milliseconds whether or not the connect succeeded, so an
             * unreachable host reports about the full 15000 ms timeout and a refused connection
             * reports the time taken to fail.
             */
            private long getLatency(String host) {

                long latencyStartTime = System.currentTimeMillis();
                try {
                    Socket soc = new Socket();
                    soc.setKeepAlive(false);
                    soc.connect(new InetSocketAddress(host, 80), 15000);
                    soc.close();
                } catch (IOException ignored) {}
                return (System.currentTimeMillis() - latencyStartTime);
            }

            /**
             * Gives bits per second, dividing by the elapsed milliseconds before multiplying by
             * 1000, so the result is always a multiple of 1000. For example, 1,000,000 bytes in
             * 2,500 ms gives 8,000,000 / 2,500 = 3,200, which becomes 3,200,000. A zero elapsed
             * time is counted as 1 ms so the division cannot fail.
             */
            private long calculate(long bytesIn) {
                long downloadTime = (System.currentTimeMillis() - mStartTime);
                if (downloadTime == 0) {
                    downloadTime = 1;
                }
                return ((8 * bytesIn) / downloadTime) * 1000;
            }
        }

    }
}
