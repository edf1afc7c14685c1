// Stand-in for the Cast Companion Library's NoConnectionException, written for this app: thrown
// by VideoCastManager when no cast device is connected.
package com.google.android.libraries.cast.companionlibrary.cast.exceptions;

import java.io.IOException;

public class NoConnectionException extends IOException {
}
