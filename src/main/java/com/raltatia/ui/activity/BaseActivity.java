package com.raltatia.ui.activity;

import android.support.v7.app.AppCompatActivity;

import com.raltatia.ui.helper.History;

/**
 * The base of the app's screens.
 */
public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onPause() {
        super.onPause();
        // A screen the user leaves for good (Back) is not one to return to when the app is
        // reopened; the welcome screen would otherwise send Back straight into it again.
        if (isFinishing()) {
            History.getInstance(this).clearHistory();
        }
    }
}
