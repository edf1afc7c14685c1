package com.raltatia.ui;

import android.os.Looper;

import com.raltatia.stub.backend.Backend;
import com.raltatia.ui.backend.Api;

import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the backend stand-in with its data as shipped, and waiting for answers.
 */
public final class Fixtures {

    public interface Condition {
        boolean met() throws Exception;
    }

    private Fixtures() {
    }

    /**
     * Starts (or resets) the backend stand-in. The Api singleton is dropped too: it would hold an
     * earlier test's application, its preferences and its queue.
     */
    public static Backend backend() {
        ReflectionHelpers.setStaticField(Api.class, "mInstance", null);
        return Backend.start();
    }

    /**
     * Idles the main looper, where network answers arrive, until the condition holds.
     */
    public static void waitFor(Condition condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.met()) {
            if (System.currentTimeMillis() > deadline) {
                fail("no answer in time");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
