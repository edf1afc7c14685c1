/*
 * Stand-in for the device that runs the app (the start command's host): runs the app under
 * Robolectric with the backend stand-in, launches the manifest's launcher activity as a device
 * would (or a named activity with extras, like `am start`), and reads commands from standard
 * input:
 *   click <text or id> | key <KEYCODE_NAME> | type <id> <text> | back | wait <seconds>
 *   swipe <text or id> left|right|up|down | start <Activity> [key=value ...] | shot <file.png>
 *   net on|off | quit
 * After each step it prints the visible screen (texts, ids, focus) and what the cast device
 * plays. It does the device's part and nothing more: has Play services, as a TV does, idles the
 * main looper and moves the clock, lets network answers arrive, brings an activity that the app
 * started to the front, runs services the app started and syncs it requested, and tells the app
 * when its network goes down or comes back ("net").
 */
package com.raltatia.stub.host;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.raltatia.stub.backend.Backend;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class Host {
    private static final String PACKAGE = "com.raltatia.ui";

    private final List<ActivityController<? extends Activity>> mStack = new ArrayList<>();
    private int mToasts;
    private NetworkInfo mNetwork;

    public static void main(String[] args) {
        System.setProperty("host.args", String.join(" ", args));
        Result result = new JUnitCore().run(Host.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Backend.start();
        PlayServicesShadow.install();
        // A device has an Android ID; Robolectric's has none.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "5e1d0c2b3a4f6978");
        // A TV is driven by a remote, not in touch mode: views focusable only outside touch mode take the focus.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        String args = System.getProperty("host.args", "").trim();
        if (args.isEmpty()) {
            launch();
        } else {
            start(args);
        }
        step("started");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.equals("quit")) {
                break;
            }
            try {
                command(line);
            } catch (RuntimeException e) {
                System.out.println("! " + e);
            }
            step(line);
        }
        while (!mStack.isEmpty()) {
            finishTop();
        }
    }

    private void command(String line) throws Exception {
        String[] parts = line.split("\\s+", 2);
        String arg = parts.length > 1 ? parts[1] : "";
        switch (parts[0]) {
            case "click":
                click(arg);
                break;
            case "key":
                key(KeyEvent.keyCodeFromString(arg.startsWith("KEYCODE_") ? arg : "KEYCODE_" + arg));
                break;
            case "type":
                String[] typed = arg.split("\\s+", 2);
                View field = find(root(), typed[0]);
                if (!(field instanceof EditText)) {
                    throw new IllegalArgumentException("no field " + typed[0]);
                }
                field.requestFocus();
                ((EditText) field).setText(typed.length > 1 ? typed[1] : "");
                break;
            case "swipe":
                int cut = arg.lastIndexOf(' ');
                swipe(cut > 0 ? arg.substring(0, cut).trim() : "", arg.substring(cut + 1));
                break;
            case "back":
                key(KeyEvent.KEYCODE_BACK);
                break;
            case "wait":
                advance((long) (Double.parseDouble(arg) * 1000));
                break;
            case "start":
                start(arg);
                break;
            case "shot":
                shot(arg);
                break;
            case "net":
                network(arg.equals("on"));
                break;
            default:
                throw new IllegalArgumentException("unknown command " + parts[0]);
        }
    }

    // ---- activities

    /** Starts the manifest's launcher activity, the TV launcher first. */
    private void launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).setPackage(PACKAGE);
        for (String category : new String[]{Intent.CATEGORY_LEANBACK_LAUNCHER, Intent.CATEGORY_LAUNCHER}) {
            List<ResolveInfo> found = app().getPackageManager().queryIntentActivities(new Intent(main).addCategory(category), 0);
            if (!found.isEmpty()) {
                bringUp(new Intent(main).addCategory(category)
                        .setClassName(PACKAGE, found.get(0).activityInfo.name));
                return;
            }
        }
        throw new IllegalStateException("the manifest names no launcher activity");
    }

    /** "start <Activity> [key=value ...]": the class by its simple or full name, int and boolean values typed. */
    private void start(String arg) throws Exception {
        String[] words = arg.split("\\s+");
        Intent intent = new Intent().setClassName(PACKAGE, activityClass(words[0]));
        for (int i = 1; i < words.length; i++) {
            String[] pair = words[i].split("=", 2);
            String value = pair.length > 1 ? pair[1] : "";
            if (value.matches("-?\\d+")) {
                intent.putExtra(pair[0], Integer.parseInt(value));
            } else if (value.equals("true") || value.equals("false")) {
                intent.putExtra(pair[0], Boolean.parseBoolean(value));
            } else {
                intent.putExtra(pair[0], value);
            }
        }
        bringUp(intent);
    }

    private String activityClass(String name) throws Exception {
        if (name.contains(".")) {
            return name;
        }
        for (android.content.pm.ActivityInfo info : app().getPackageManager()
                .getPackageInfo(PACKAGE, android.content.pm.PackageManager.GET_ACTIVITIES).activities) {
            if (info.name.endsWith("." + name)) {
                return info.name;
            }
        }
        throw new IllegalArgumentException("the manifest declares no activity " + name);
    }

    @SuppressWarnings("unchecked")
    private void bringUp(Intent intent) {
        ComponentName component = intent.getComponent();
        Class<? extends Activity> type;
        try {
            type = (Class<? extends Activity>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        int flags = intent.getFlags();
        // Of the intent's flags only CLEAR_TASK and CLEAR_TOP are honored here; a device also
        // applies SINGLE_TOP, REORDER_TO_FRONT and the manifest's launch modes, which this host
        // ignores, so every start builds a new activity instance.
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!mStack.isEmpty()) {
                finishTop();
            }
        } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = mStack.size() - 1; i >= 0; i--) {
                if (mStack.get(i).get().getClass() == type) {
                    while (mStack.size() > i) {
                        finishTop();
                    }
                    break;
                }
            }
        }
        // The order differs from a device's, which pauses the old screen, resumes the new one and
        // only then stops the old one; here the old screen is fully stopped before the new one is
        // created.
        if (!mStack.isEmpty()) {
            top().pause().stop();
        }
        mStack.add(Robolectric.buildActivity(type, intent).setup());
    }

    private ActivityController<? extends Activity> top() {
        return mStack.get(mStack.size() - 1);
    }

    /**
     * A device pauses the finishing screen, resumes the one beneath and only then stops and
     * destroys the finishing one; here it is destroyed at once, and settle() restarts and resumes
     * the screen beneath afterwards.
     */
    private void finishTop() {
        ActivityController<? extends Activity> controller = mStack.remove(mStack.size() - 1);
        Activity activity = controller.get();
        if (!activity.isDestroyed()) {
            activity.finish();
            controller.pause().stop().destroy();
        }
    }

    /** What the app asked of the device since the last step: finished screens, new screens, services. */
    private void settle() {
        for (boolean busy = true; busy; ) {
            busy = false;
            while (!mStack.isEmpty() && top().get().isFinishing()) {
                finishTop();
                if (!mStack.isEmpty()) {
                    top().restart().resume();
                }
                busy = true;
            }
            for (Intent intent; (intent = shadowOf(app()).getNextStartedActivity()) != null; busy = true) {
                if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(PACKAGE)) {
                    bringUp(intent);
                } else {
                    System.out.println("(handed to another app: " + intent + ")");
                }
            }
            for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; busy = true) {
                if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(PACKAGE)) {
                    runService(intent);
                } else {
                    System.out.println("(handed to another app: " + intent + ")");
                }
            }
            busy |= runRequestedSyncs();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @SuppressWarnings("unchecked")
    private void runService(Intent intent) {
        try {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            // The intent service's handleIntent runs here on the calling thread and finishes
            // before this returns, while on a device onHandleIntent runs on the service's own
            // worker thread.
            if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent().destroy();
            } else {
                // A device delivers a further start of a running service to the same instance,
                // with a rising start id; here each start builds a new instance with start id 1
                // that is never destroyed.
                Robolectric.buildService((Class<? extends Service>) type, intent).create().startCommand(0, 1);
            }
        } catch (ClassNotFoundException e) {
            System.out.println("(no service " + intent.getComponent() + ")");
        }
    }

    /** Runs the syncs the app requested since the last look, each on its adapter's own thread. */
    @SuppressWarnings("unchecked")
    private boolean runRequestedSyncs() {
        boolean ran = false;
        Intent action = new Intent("android.content.SyncAdapter").setPackage(PACKAGE);
        for (ResolveInfo info : app().getPackageManager().queryIntentServices(action, PackageManager.GET_META_DATA)) {
            String authority = syncAuthority(info.serviceInfo);
            for (Account account : AccountManager.get(app()).getAccounts()) {
                ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, authority);
                // Several requests for one account and authority become one run because the count
                // is reset, and only explicit requests run: no periodic or automatic syncs as a
                // device's sync manager would schedule.
                if (status == null || status.syncRequests == 0) {
                    continue;
                }
                status.syncRequests = 0;
                ran = true;
                try {
                    Intent intent = new Intent(action).setClassName(PACKAGE, info.serviceInfo.name);
                    Service service = Robolectric.buildService((Class<? extends Service>) Class.forName(info.serviceInfo.name), intent).create().get();
                    final CountDownLatch done = new CountDownLatch(1);
                    // The device's sync manager is the system: adapters take requests from it alone.
                    ShadowBinder.setCallingUid(Process.SYSTEM_UID);
                    ISyncAdapter.Stub.asInterface(service.onBind(intent)).startSync(new ISyncContext.Stub() {
                        @Override
                        public void sendHeartbeat() {
                        }

                        @Override
                        public void onFinished(SyncResult result) {
                            done.countDown();
                        }
                    }, authority, account, status.syncExtras != null ? status.syncExtras : new Bundle());
                    // The wait ends after 30 seconds whether or not the adapter reported back, and
                    // the service built for it is never unbound or destroyed, unlike on a device.
                    done.await(30, TimeUnit.SECONDS);
                } catch (Exception e) {
                    System.out.println("(sync of " + authority + " failed: " + e + ")");
                } finally {
                    ShadowBinder.setCallingUid(Process.myUid());
                }
            }
        }
        return ran;
    }

    private static String syncAuthority(ServiceInfo service) {
        try (XmlResourceParser parser = service.loadXmlMetaData(app().getPackageManager(), "android.content.SyncAdapter")) {
            while (parser.next() != XmlResourceParser.START_TAG) {
                // up to the sync-adapter element
            }
            return parser.getAttributeValue("http://schemas.android.com/apk/res/android", "contentAuthority");
        } catch (Exception e) {
            throw new IllegalStateException("no sync adapter description for " + service.name, e);
        }
    }

    /** The device's network going down or coming back, with the broadcast a device sends then. */
    private void network(boolean on) {
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (mNetwork == null) {
            mNetwork = connectivity.getActiveNetworkInfo();
        }
        shadowOf(connectivity).setActiveNetworkInfo(on ? mNetwork : null);
        app().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !on));
    }

    /**
     * Lets the given time pass in steps of 100 ms, real time too, so network answers arrive. A
     * wait of more than a minute passes in 600 longer steps, each still with 100 ms of real time.
     */
    private void advance(long millis) throws InterruptedException {
        // The clock moves in steps of at least 100 ms, so a handler posted for an exact later time
        // may run up to one step late; for a wait of two minutes, 120000 / 600 gives steps of 200
        // ms.
        long step = Math.max(100, millis / 600);
        for (long passed = 0; passed < millis; passed += step) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            settle();
        }
    }

    private void step(String what) throws InterruptedException {
        advance(1500);
        System.out.println("== " + what);
        if (mStack.isEmpty()) {
            System.out.println("(the app has no screen)");
            return;
        }
        System.out.println("[" + top().get().getClass().getSimpleName() + "]");
        print(top().get().getWindow().getDecorView(), "");
        Dialog dialog = dialog();
        if (dialog != null) {
            System.out.println("[dialog]");
            print(dialog.getWindow().getDecorView(), "");
        }
        MediaInfo cast = casting();
        if (cast != null) {
            System.out.println("[cast] " + cast.getMetadata().getString(MediaMetadata.KEY_TITLE) + " " + cast.getContentId());
        }
        if (ShadowToast.shownToastCount() > mToasts) {
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        }
        mToasts = ShadowToast.shownToastCount();
    }

    /** What the cast device plays, or null when nothing is connected or loaded. */
    private static MediaInfo casting() {
        try {
            VideoCastManager manager = VideoCastManager.getInstance();
            return manager.isConnected() && manager.isRemoteMediaLoaded() ? manager.getRemoteMediaInformation() : null;
        } catch (Exception e) {
            return null;
        }
    }

    private void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = idName(view);
        String text = view instanceof TextView ? ((TextView) view).getText().toString().replace('\n', ' ') : null;
        String next = indent;
        if (id != null || (text != null && !text.isEmpty())) {
            StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
            if (id != null) {
                line.append(" #").append(id);
            }
            if (text != null && !text.isEmpty()) {
                line.append(" \"").append(text).append('"');
            }
            if (view.isFocused()) {
                line.append(" [focused]");
            }
            if (view.isSelected()) {
                line.append(" [selected]");
            }
            System.out.println(line);
            next = indent + "  ";
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), next);
            }
        }
    }

    private static String idName(View view) {
        if (view.getId() == View.NO_ID || (view.getId() >>> 24) != 0x7f) {
            return null;
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---- input

    /** The front screen's dialog shown last of those still showing. */
    private Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Context context = shown.get(i).getContext();
            while (context instanceof ContextWrapper && !(context instanceof Activity)) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (shown.get(i).isShowing() && !mStack.isEmpty() && context == top().get()) {
                return shown.get(i);
            }
        }
        return null;
    }

    private View root() {
        Dialog dialog = dialog();
        return dialog != null ? dialog.getWindow().getDecorView() : top().get().getWindow().getDecorView();
    }

    /** A shown view whose id name or text is the given one. */
    private static View find(View view, String name) {
        if (!view.isShown()) {
            return null;
        }
        if (name.equals(idName(view)) || (view instanceof TextView
                && ((TextView) view).getText().toString().trim().equalsIgnoreCase(name))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void click(String name) {
        View view = find(root(), name);
        if (view == null) {
            throw new IllegalArgumentException("nothing shown is called " + name);
        }
        // A device clicks by touch on the view under the finger; here the nearest clickable
        // ancestor of the matched view gets focus and performClick directly.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.requestFocus();
        view.performClick();
    }

    /**
     * A finger moving across the named view in the given direction: it lands on the view's
     * centre and travels a third of the window's shorter side in 50 ms, through the window as a
     * touch does.
     */
    private void swipe(String name, String direction) {
        View window = root();
        View view = find(window, name);
        if (view == null) {
            throw new IllegalArgumentException("nothing shown is called " + name);
        }
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        float distance = Math.min(window.getWidth(), window.getHeight()) / 3f;
        float dx = direction.equals("left") ? -distance : direction.equals("right") ? distance : 0;
        float dy = direction.equals("up") ? -distance : direction.equals("down") ? distance : 0;
        if (dx == 0 && dy == 0) {
            throw new IllegalArgumentException("swipe left, right, up or down, not " + direction);
        }
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= 5; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Six events 10 ms apart: a down at the centre, four moves and an up at the full
            // distance, e.g. on a 960 by 540 window each step moves 36 pixels of the 180.
            MotionEvent event = MotionEvent.obtain(down, down + i * 10, action, x + dx * i / 5, y + dy * i / 5, 0);
            window.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** A key press; arrow keys the app leaves alone move the focus, as the device's view root does. */
    private void key(int code) {
        // These events carry no time stamps or input source, unlike a device's key events.
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, code);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, code);
        Dialog dialog = dialog();
        boolean handled = dialog != null ? dialog.dispatchKeyEvent(down) : top().get().dispatchKeyEvent(down);
        handled |= dialog != null ? dialog.dispatchKeyEvent(up) : top().get().dispatchKeyEvent(up);
        int direction = 0;
        switch (code) {
            case KeyEvent.KEYCODE_DPAD_UP:
                direction = View.FOCUS_UP;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                direction = View.FOCUS_DOWN;
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                direction = View.FOCUS_LEFT;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                direction = View.FOCUS_RIGHT;
                break;
        }
        // A device's view root moves the focus while handling the key's down event; here it moves
        // only after both down and up were dispatched.
        if (!handled && direction != 0) {
            View focused = root().findFocus();
            View next = focused != null ? focused.focusSearch(direction) : null;
            if (next != null) {
                next.requestFocus(direction);
            } else if (focused == null) {
                // With nothing focused, the first arrow key focuses the screen's default view.
                root().restoreDefaultFocus();
            }
        }
    }

    private void shot(String file) throws Exception {
        View root = top().get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        Dialog dialog = dialog();
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            Canvas canvas = new Canvas(bitmap);
            // The dialog is drawn centred with no dimming behind it, while a device positions it
            // by its window's gravity and dims the screen beneath by default.
            canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(wrote " + file + ")");
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
