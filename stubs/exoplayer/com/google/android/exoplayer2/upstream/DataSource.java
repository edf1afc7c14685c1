// Stand-in for ExoPlayer 2.7's DataSource, written for this app: reads the data at a DataSpec.
// The app only names DataSource.Factory; SimpleExoPlayer uses open, read and close.
package com.google.android.exoplayer2.upstream;

import java.io.IOException;

public interface DataSource {
    interface Factory {
        DataSource createDataSource();
    }

    void open(DataSpec dataSpec) throws IOException;

    /** Returns the number of bytes read, or -1 at the end of the data. */
    int read(byte[] buffer, int offset, int readLength) throws IOException;

    /** Safe to call when open failed. */
    void close();
}
