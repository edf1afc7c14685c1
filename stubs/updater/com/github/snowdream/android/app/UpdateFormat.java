// Stand-in for the snowdream updater's UpdateFormat, written for this app: the format of the
// update-check answer; only JSON is read (see UpdateManager).
package com.github.snowdream.android.app;

public enum UpdateFormat {
    JSON
}
