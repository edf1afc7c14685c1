package com.raltatia.ui;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltatia.stub.backend.Backend;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.notify.PlaybackTimer;

import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the backend stand-in with its data as shipped, waiting for answers, and
 * reading and clicking the screen.
 */
public final class Fixtures {

    public interface Condition {
        boolean met() throws Exception;
    }

    private Fixtures() {
    }

    /**
     * Starts (or resets) the backend stand-in. The Api and PlaybackTimer singletons are dropped
     * too: they would hold an earlier test's application (its preferences and its queue), and the
     * timer an earlier test's start time.
     */
    public static Backend backend() {
        ReflectionHelpers.setStaticField(Api.class, "mInstance", null);
        ReflectionHelpers.setStaticField(PlaybackTimer.class, "mInstance", null);
        return Backend.start();
    }

    /**
     * Idles the main looper, where network answers arrive, until the condition holds.
     */
    public static void waitFor(Condition condition) throws Exception {
        poll(condition, 20, () -> shadowOf(Looper.getMainLooper()).idle());
    }

    /**
     * Runs the main looper's tasks one at a time until the condition holds, so that a test can act
     * between two network answers.
     */
    public static void stepUntil(Condition condition) throws Exception {
        poll(condition, 5, () -> shadowOf(Looper.getMainLooper()).runOneTask());
    }

    /**
     * Takes the step after each pause until the condition holds, for ten seconds at most.
     */
    private static void poll(Condition condition, long pauseMs, Runnable step) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.met()) {
            if (System.currentTimeMillis() > deadline) {
                fail("no answer in time");
            }
            Thread.sleep(pauseMs);
            step.run();
        }
    }

    /**
     * The message of the loading screen, or null while none shows.
     */
    public static String loadingMessage(Activity activity) {
        TextView message = (TextView) activity.findViewById(R.id.loading_message);
        return message != null ? message.getText().toString() : null;
    }

    /**
     * The text of the view, once the screen has it.
     */
    public static String text(Activity activity, int id) throws Exception {
        waitFor(() -> activity.findViewById(id) != null);
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * A finger's swipe across the view, from its centre by dx and dy pixels.
     */
    public static void swipe(View view, int dx, int dy) {
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        for (int i = 0; i <= 2; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(0, i * 20, action, x + dx * i / 2f, y + dy * i / 2f, 0));
        }
    }

    /**
     * The fragment shown in the screen's R.id.container.
     */
    public static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * A click on the shown view with exactly this text, as a user's: on it or the control holding
     * it.
     */
    public static void click(Activity activity, String text) {
        View found = find(activity, text);
        assertNotNull("nothing shows " + text, found);
        while (!found.isClickable()) {
            found = (View) found.getParent();
        }
        found.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The shown view with exactly this text, or null.
     */
    public static View find(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
