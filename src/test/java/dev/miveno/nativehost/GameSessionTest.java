/*
 * Drives a whole game session under Robolectric. A launcher click yields the GameActivity intent,
 * which the test builds itself. It then fires the surface callbacks and waits for the status
 * overlay to hide. Taps and pause-menu choices follow, and the test checks the report that leaving
 * stores in the launcher's preferences. launch must run first in every test, because it sets home,
 * game and controls. leave is the only exit path used, and it returns the stored report.
 */
package dev.miveno.nativehost;

import static dev.miveno.nativehost.Host.button;
import static dev.miveno.nativehost.Host.choose;
import static dev.miveno.nativehost.Host.click;
import static dev.miveno.nativehost.Host.report;
import static dev.miveno.nativehost.Host.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameSessionTest {
    /**
     * Kept as a controller, not an activity, so a test can later restart and resume the same
     * launcher and read its report view again.
     */
    private ActivityController<MainActivity> home;
    private GameActivity game;
    private GameControlView controls;

    /** Launch game from the launcher; the test plays the host's part by creating the surface. */
    private void launch() throws Exception {
        home = Host.start();
        click(home.get(), R.string.ui_launch_game_5e285);
        // Robolectric records the requested start without running it, so the intent is taken here
        // and the activity is built from it below.
        Intent started = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
        // Pausing and stopping the launcher mirrors what happens when the game covers it on a
        // device.
        home.pause().stop();
        game = Robolectric.buildActivity(GameActivity.class, started).setup().get();
        controls = Host.views(game.getWindow().getDecorView(), GameControlView.class).get(0);
        SurfaceView surface = Host.views(game.getWindow().getDecorView(), SurfaceView.class).get(0);
        // No real surface is ever created here, so every registered callback gets surfaceCreated
        // by hand; without this the overlay would never hide and await would fail.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        // The first TextView found depth-first in the window is taken to be the status overlay.
        TextView status = Host.views(game.getWindow().getDecorView(), TextView.class).get(0);
        // The overlay hides once statusNative reports presented frames.
        Host.await(() -> status.getVisibility() == View.GONE);
    }

    /**
     * Backs out through the pause menu, waits for the activity to finish, and reads "lastReport",
     * giving "" when nothing was stored.
     */
    private String leave() throws Exception {
        game.onBackPressed();
        choose(R.string.ui_return_to_launcher_2a9bb);
        Host.await(game::isFinishing);
        return home.get().getPreferences(Context.MODE_PRIVATE).getString("lastReport", "");
    }

    private static int count(String text, String part) {
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one is the number
        // of non-overlapping matches: "a],b]" split on "]" gives ["a", ",b", ""], so 2; quote
        // makes the brackets literal.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test public void sessionTakesTouchesAndControlsAndLeavesItsReport() throws Exception {
        launch();
        assertTrue(home.get().getPreferences(Context.MODE_PRIVATE).getBoolean("pending", false));
        // Coordinates are in the 1280x720 space; only this first tap appears in
        // pointer_events_received, as the events for 320,360 checked below.
        tap(controls, 320, 360);
        tap(controls, 100, 40);
        tap(controls, 1120, 440);
        String session = leave();

        assertTrue(session, session.startsWith("RavenDroid 0.20-full\nrobolectric robolectric Android 15 API 35\n"
                + "Test=unity-live-surface\n{\"session\":"));
        assertTrue(session, session.contains("\"audio_muted\":false,\"pointer_events\":2,"
                + "\"pointer_events_received\":[[0,320,360],[2,320,360]]"));
        assertTrue(session, session.contains("[2,0,1],[2,0,0]"));
        // The [0,27,1],[0,27,0] pair is the Escape press and release that the pause-menu test
        // counts.
        assertTrue(session, session.contains("[0,27,1],[0,27,0]"));
        // The pending flag, set while the session ran, must be cleared once the report is stored.
        assertFalse(home.get().getPreferences(Context.MODE_PRIVATE).getBoolean("pending", true));
        // Bringing the launcher back must show the same report text in its selectable view once it
        // is idle again.
        home.restart().start().resume();
        Host.await(() -> button(home.get(), R.string.ui_launch_game_5e285).isEnabled());
        assertEquals(session, report(home.get()));
    }

    @Test public void pauseMenuResumesConfiguresEditsAndLeavesControlsOff() throws Exception {
        launch();
        tap(controls, 100, 40);
        game.onBackPressed();
        choose(R.string.ui_resume_game_a6329);
        assertTrue(controls.playing());
        game.onBackPressed();
        choose(R.string.ui_configure_controls_d0cf0);
        // Confirms the configure dialog with its positive button, after which play resumes.
        ControlsTest.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(controls.playing());
        game.onBackPressed();
        choose(R.string.ui_edit_button_layout_edaa6);
        assertFalse(controls.playing());
        // Back while editing cancels the edit.
        game.onBackPressed();
        // One Back press while editing must return straight to play, with no menu to choose from.
        assertTrue(controls.playing());
        game.onBackPressed();
        choose(R.string.ui_touch_menus_805ee);
        assertFalse(controls.playing());
        String session = leave();
        // Each pause from play sends Escape, and each return to play sends it again.
        assertEquals(7, count(session, "[0,27,1]"));
        assertEquals(7, count(session, "[0,27,0]"));
    }

    @Test public void launcherOpenedDuringASessionWaitsForIt() throws Exception {
        launch();
        // A second launcher built while the session is running must show the busy message and keep
        // its launch button disabled.
        MainActivity waiting = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("A native session is running or stopping safely…", report(waiting));
        assertFalse(button(waiting, R.string.ui_launch_game_5e285).isEnabled());
        leave();
        Host.await(() -> button(waiting, R.string.ui_launch_game_5e285).isEnabled());
        // A normal exit must not leave a crash report behind.
        assertFalse(waiting.getPreferences(Context.MODE_PRIVATE).contains("lastCrashReport"));
    }
}
