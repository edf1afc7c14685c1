// Stand-in for the snowdream updater's UpdatePeriod, written for this app: the number of days
// between two update checks, 0 meaning every time.
package com.github.snowdream.android.app;

public class UpdatePeriod {

    final int days;

    public UpdatePeriod(int days) {
        this.days = days;
    }
}
