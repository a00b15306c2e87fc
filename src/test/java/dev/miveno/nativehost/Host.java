/*
 * Test-side helpers shared by the Robolectric tests. They advance the main looper while giving the
 * app's own threads real time to work. They also find views by type or label, send touches scaled
 * from a 1280x720 space, and pick items in the latest dialog. They read bundled assets as well.
 * Everything is static and works on the main looper that the test thread drives.
 */
package dev.miveno.nativehost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Plays the host's part in the tests: runs the main looper with time for the app's threads. */
final class Host {
    private Host() {}

    static void await(BooleanSupplier done) throws InterruptedException {
        // Each round advances the looper clock by 100 ms and then sleeps 20 ms of real time. The
        // 600 rounds cap the wait at 60 simulated seconds and about 12 real ones before it fails.
        // The condition is checked only after idling, so the looper always runs at least once.
        for (int round = 0; round < 600; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("The app did not settle");
    }

    /** The launcher once it is no longer busy: its retry button is enabled again. */
    static ActivityController<MainActivity> start() throws InterruptedException {
        // setup runs create, start and resume; the wait covers the launcher's start-up work on its
        // own threads.
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> button(launcher.get(), R.string.ui_prepare_game_files).isEnabled());
        return launcher;
    }

    static MainActivity launcher() throws InterruptedException {
        // Only the activity is returned, so callers cannot drive its lifecycle afterwards.
        return start().get();
    }

    /** A touch on a view at X, Y of the 1280x720 space that it shows, sent through its window. */
    static void touch(View view, int action, float x, float y) {
        int[] origin = new int[2];
        // The event goes to the root view, so the view's offset in its window is added to the
        // scaled point.
        view.getLocationInWindow(origin);
        long now = SystemClock.uptimeMillis();
        // A view 640 wide at window x 10 maps x=320 to 10 + 320*640/1280 = 170; down and up share
        // one timestamp, so a tap takes no time.
        MotionEvent event = MotionEvent.obtain(now, now, action, origin[0] + x * view.getWidth() / 1280f,
                origin[1] + y * view.getHeight() / 720f, 0);
        view.getRootView().dispatchTouchEvent(event);
        event.recycle();
    }

    static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
        // Runs the work the two events posted, so effects are visible when tap returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(Activity activity, int text) throws InterruptedException {
        button(activity, text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Button button(Activity activity, int text) {
        for (Button view : views(activity.getWindow().getDecorView(), Button.class)) {
            // The first match in depth-first order wins; text is compared by content, so a styled
            // label still matches.
            if (activity.getString(text).contentEquals(view.getText())) return view;
        }
        throw new AssertionError("No button " + activity.getString(text));
    }

    /** Chooses an item of the dialog that is shown. */
    static void choose(int text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<CharSequence> items = Arrays.asList(shadowOf(dialog).getItems());
        // Matches by the item's text, looked up in the application's resources rather than the
        // dialog's own.
        shadowOf(dialog).clickOnItem(items.indexOf(RuntimeEnvironment.getApplication().getString(text)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The launcher's report output, the one selectable text. */
    static String report(MainActivity launcher) {
        for (TextView view : views(launcher.getWindow().getDecorView(), TextView.class)) {
            // Relies on the report being the only selectable TextView; the first one found is
            // returned.
            if (view.isTextSelectable()) return view.getText().toString();
        }
        throw new AssertionError("No report");
    }

    @SuppressWarnings("unchecked")
    static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) found.add((T) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    static byte[] asset(String name) throws IOException {
        try (InputStream input = RuntimeEnvironment.getApplication().getAssets().open(name)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Reads the whole asset into memory; the stream is closed by the try block even when
            // reading fails.
            input.transferTo(bytes);
            return bytes.toByteArray();
        }
    }

    /** The bundled game data, joined from its chunks. */
    static byte[] gameData() throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // Parts 0 to 2 are appended in order; "%03d" gives names such as game.data.000.chunk, and
        // any missing chunk throws IOException.
        for (int part = 0; part < 3; part++) data.write(asset(String.format("bundled/game.data.%03d.chunk", part)));
        return data.toByteArray();
    }
}
