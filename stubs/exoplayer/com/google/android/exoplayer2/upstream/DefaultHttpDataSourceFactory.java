// Stand-in for ExoPlayer 2.7's DefaultHttpDataSourceFactory, written for this app: makes data
// sources that GET a URI over HttpURLConnection with the given user agent, treat an answer other
// than 2xx as an IOException and report their transfers to the listener.
package com.google.android.exoplayer2.upstream;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DefaultHttpDataSourceFactory implements DataSource.Factory {
    private static final int TIMEOUT_MS = 8000;

    private final String userAgent;
    private final TransferListener<? super DataSource> listener;

    public DefaultHttpDataSourceFactory(String userAgent, TransferListener<? super DataSource> listener) {
        this.userAgent = userAgent;
        this.listener = listener;
    }

    @Override
    public DataSource createDataSource() {
        return new HttpDataSource();
    }

    private final class HttpDataSource implements DataSource {
        private HttpURLConnection connection;
        private InputStream stream;

        @Override
        public void open(DataSpec dataSpec) throws IOException {
            connection = (HttpURLConnection) new URL(dataSpec.uri.toString()).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", userAgent);
            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode > 299) {
                // ExoPlayer throws InvalidResponseCodeException, an IOException subclass that
                // carries the response code and headers. Here callers get a plain IOException,
                // with the code only in its message.
                throw new IOException("Response code: " + responseCode);
            }
            stream = connection.getInputStream();
            if (listener != null) {
                listener.onTransferStart(this, dataSpec);
            }
        }

        @Override
        public int read(byte[] buffer, int offset, int readLength) throws IOException {
            int read = stream.read(buffer, offset, readLength);
            if (read > 0 && listener != null) {
                listener.onBytesTransferred(this, read);
            }
            return read;
        }

        @Override
        public void close() {
            if (connection == null) {
                return;
            }
            connection.disconnect();
            connection = null;
            if (stream != null) {
                stream = null;
                if (listener != null) {
                    listener.onTransferEnd(this);
                }
            }
        }
    }
}
