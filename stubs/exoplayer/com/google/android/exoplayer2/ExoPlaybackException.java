// Stand-in for ExoPlayer 2.7's ExoPlaybackException, written for this app: a playback error and
// its kind. The stand-in player raises TYPE_SOURCE errors itself; the factories make each kind.
package com.google.android.exoplayer2;

import java.io.IOException;

public final class ExoPlaybackException extends Exception {
    public static final int TYPE_SOURCE = 0;
    public static final int TYPE_RENDERER = 1;
    public static final int TYPE_UNEXPECTED = 2;

    public final int type;
    /** The index of the failing renderer for TYPE_RENDERER, -1 otherwise. */
    public final int rendererIndex;

    private ExoPlaybackException(int type, Exception cause, int rendererIndex) {
        super(cause);
        this.type = type;
        this.rendererIndex = rendererIndex;
    }

    public static ExoPlaybackException createForSource(IOException cause) {
        return new ExoPlaybackException(TYPE_SOURCE, cause, -1);
    }

    public static ExoPlaybackException createForRenderer(Exception cause, int rendererIndex) {
        return new ExoPlaybackException(TYPE_RENDERER, cause, rendererIndex);
    }

    public static ExoPlaybackException createForUnexpected(RuntimeException cause) {
        return new ExoPlaybackException(TYPE_UNEXPECTED, cause, -1);
    }

    /** Only for TYPE_SOURCE. */
    public IOException getSourceException() {
        return (IOException) getCause();
    }

    /** Only for TYPE_RENDERER. */
    public Exception getRendererException() {
        return (Exception) getCause();
    }

    /** Only for TYPE_UNEXPECTED. */
    public RuntimeException getUnexpectedException() {
        return (RuntimeException) getCause();
    }
}
