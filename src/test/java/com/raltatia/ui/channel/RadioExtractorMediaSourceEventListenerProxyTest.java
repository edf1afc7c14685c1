/*
 * Checks that the load-error proxy, built with no delegate, drops an error without failing, and
 * once a delegate is set passes later errors to it unchanged.
 */
package com.raltatia.ui.channel;

import com.google.android.exoplayer2.source.ExtractorMediaSource;

import org.junit.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class RadioExtractorMediaSourceEventListenerProxyTest {

    @Test
    public void forwardsLoadErrorsOnlyWhileADelegateIsSet() {
        final List<IOException> received = new ArrayList<>();
        RadioExtractorMediaSourceEventListenerProxy proxy = new RadioExtractorMediaSourceEventListenerProxy(null);
        IOException dropped = new IOException("dropped");
        IOException forwarded = new IOException("forwarded");

        proxy.onLoadError(dropped);
        proxy.setEventListener(new ExtractorMediaSource.EventListener() {
            @Override
            public void onLoadError(IOException error) {
                received.add(error);
            }
        });
        proxy.onLoadError(forwarded);

        assertEquals(1, received.size());
        // assertSame rather than assertEquals: IOException has no value equality, so identity
        // shows the very instance was passed through, not wrapped.
        assertSame(forwarded, received.get(0));
    }
}
