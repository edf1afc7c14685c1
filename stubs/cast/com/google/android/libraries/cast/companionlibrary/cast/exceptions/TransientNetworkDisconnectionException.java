// Stand-in for the Cast Companion Library's TransientNetworkDisconnectionException, written for
// this app: declared where the callers catch it; the stand-in's connection is never interrupted.
package com.google.android.libraries.cast.companionlibrary.cast.exceptions;

import java.io.IOException;

public class TransientNetworkDisconnectionException extends IOException {
}
