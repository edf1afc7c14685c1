package com.raltatia.ui.activity;

import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.raltatia.ui.R;
import com.raltatia.ui.fragment.ErrorFragment;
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

    /**
     * Shows the error in place of the form; its "Try again" button brings the form back with the
     * focus on the given field.
     */
    protected void showErrorInPlaceOf(final View form, final View focus, String title, CharSequence message) {
        form.setVisibility(View.GONE);

        final ErrorFragment errorFragment = ErrorFragment.newInstance(title, message);
        final FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.container, errorFragment).commit();
        fragmentManager.executePendingTransactions();

        errorFragment.setButtonText(getString(R.string.try_again));
        errorFragment.setButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragmentManager.beginTransaction().remove(errorFragment).commit();
                form.setVisibility(View.VISIBLE);
                focus.requestFocus();
            }
        });
    }
}
