/*
 * Drives the app end to end: start pushes the launcher's controller, then for every step take
 * acts, settle pumps the main looper while calling follow, and print dumps the top screen and a
 * PNG. The shown deque mirrors the back stack, and top always reads its head. After start, follow
 * is the only code that pushes or pops, building game activities in landscape and returning in
 * portrait. Dialog state comes from the latest dialog Robolectric recorded, so take and print both
 * check that it is still showing.
 */
package dev.miveno.nativehost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start, not a test: runs the app under Robolectric and plays the host's part. It
 * starts the launcher, lets it work until it is no longer busy, prints its status card and report
 * and writes the screen to target/start-0.png. The steps in -Dsteps (comma-separated) are then
 * taken as a person would, each followed by the same print and target/start-N.png: a text clicks
 * the shown dialog's item or button, or the shown button with that text; "back" presses Back;
 * "tap X Y" touches the game screen at X, Y of its 1280x720 space. An activity that the app starts
 * is created and shown, and a SurfaceView's surface is reported created, as a device would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LauncherStart {
    /**
     * The head is the shown activity; the launcher at the bottom is never popped, so the deque is
     * never empty after start.
     */
    private final Deque<ActivityController<? extends Activity>> shown = new ArrayDeque<>();
    /**
     * PNG suffix, read then incremented: start writes 0 and the Nth step writes N.
     */
    private int screens;
    /**
     * The last toast printed, compared by identity so each toast is printed once.
     */
    private Toast toast;

    @Test public void start() throws Exception {
        shown.push(Robolectric.buildActivity(MainActivity.class).setup());
        settle();
        print("start");
        // Without the property the split gives one empty string, which the blank check skips, so
        // only the start screen is printed.
        for (String step : System.getProperty("steps", "").split(",")) {
            if (step.isBlank()) continue;
            take(step.trim());
            settle();
            print(step.trim());
        }
    }

    private Activity top() { return shown.peek().get(); }

    private void take(String step) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (step.equals("back")) {
            top().onBackPressed();
        } else if (step.startsWith("tap ")) {
            // The coordinates must follow single spaces: "tap 640 360" splits into tap, 640 and
            // 360.
            String[] at = step.split(" ");
            // The controls view covers the game's 1280x720 area.
            Host.tap(Host.views(top().getWindow().getDecorView(), GameControlView.class).get(0),
                    Float.parseFloat(at[1]), Float.parseFloat(at[2]));
        } else if (items(dialog).contains(step)) {
            shadowOf(dialog).clickOnItem(items(dialog).indexOf(step));
        } else {
            // A showing dialog's buttons win over the activity's, and only the first visible
            // button with exactly that text is clicked.
            View button = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), step) : null;
            if (button == null) button = find(top().getWindow().getDecorView(), step);
            if (button == null) throw new IllegalArgumentException("Nothing shown to click: " + step);
            button.performClick();
        }
    }

    private static List<CharSequence> items(AlertDialog dialog) {
        return dialog == null || !dialog.isShowing() || dialog.getListView() == null
                ? List.of() : Arrays.asList(shadowOf(dialog).getItems());
    }

    private static View find(View root, String text) {
        return Host.views(root, Button.class).stream()
                .filter(view -> view.isShown() && text.contentEquals(view.getText())).findFirst().orElse(null);
    }

    /** Runs the main looper, with time for the app's threads, until the launcher is not busy. */
    private void settle() throws Exception {
        for (int round = 0; round < 600; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // idleFor runs main-looper work on simulated time; the real sleep lets the app's other
            // threads advance.
            Thread.sleep(20);
            follow();
            // Ten rounds always run, and after that it stops once the top is another activity or
            // the card no longer reads preparing; after 600 rounds it gives up silently. state is
            // consulted only for the launcher, where it throws if no status text is found.
            if (round >= 10 && !(top() instanceof MainActivity && top().getString(R.string.ui_preparing_29ecb)
                    .contentEquals(state().getText()))) return;
        }
    }

    /** Shows an activity that the app started, and goes back when the shown one finishes. */
    private void follow() throws Exception {
        // Only one started intent is taken per call, so activities started together appear one per
        // settle round.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null) {
            // Every activity other than the launcher counts as the game and gets landscape
            // qualifiers before it is built.
            boolean game = !next.getComponent().getClassName().equals(MainActivity.class.getName());
            shown.peek().pause().stop();
            RuntimeEnvironment.setQualifiers(game ? "+land" : "+port");
            shown.push(Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup());
            shadowOf(Looper.getMainLooper()).idle();
            for (SurfaceView surface : Host.views(top().getWindow().getDecorView(), SurfaceView.class)) {
                // Each callback on the fake holder hears of creation and of a 1280x720 surface,
                // the space that tap coordinates use.
                for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
                    callback.surfaceCreated(surface.getHolder());
                    callback.surfaceChanged(surface.getHolder(), 1, 1280, 720);
                }
            }
        } else if (top().isFinishing() && shown.size() > 1) {
            // The finished activity is destroyed, and the one below goes through restart, start
            // and resume, in portrait.
            shown.pop().pause().stop().destroy();
            RuntimeEnvironment.setQualifiers("+port");
            shown.peek().restart().start().resume();
        }
    }

    /**
     * Finds the card headline by matching any of three status texts; throws if none is showing.
     */
    private TextView state() {
        for (TextView view : Host.views(top().getWindow().getDecorView(), TextView.class)) {
            for (int text : new int[] {R.string.ui_first_setup_91d38, R.string.ui_preparing_29ecb,
                    R.string.ui_game_files_available_ebeba}) {
                if (top().getString(text).contentEquals(view.getText())) return view;
            }
        }
        throw new IllegalStateException("No status card");
    }

    private void print(String step) throws Exception {
        System.out.println("== " + step + " (" + top().getClass().getSimpleName() + ")");
        View decor = top().getWindow().getDecorView();
        if (top() instanceof MainActivity) {
            TextView state = state();
            ViewGroup card = (ViewGroup) state.getParent();
            System.out.println("State: " + state.getText());
            // The detail is taken to be the view right after the headline in the same card, and
            // anything but a TextView there throws.
            System.out.println("Detail: " + ((TextView) card.getChildAt(card.indexOfChild(state) + 1)).getText());
            for (TextView view : Host.views(decor, TextView.class)) {
                if (view.isTextSelectable()) System.out.println("Report:\n" + view.getText());
            }
        } else {
            for (TextView view : Host.views(decor, TextView.class)) {
                if (view.isShown() && view.length() > 0) System.out.println("Text: " + view.getText());
            }
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage()
                    + " " + items(dialog));
        }
        if (ShadowToast.getLatestToast() != toast) System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        toast = ShadowToast.getLatestToast();
        // The launcher's whole scrolling page, or the shown screen of another activity.
        List<ScrollView> page = Host.views(decor, ScrollView.class);
        // On the launcher the first ScrollView's child is drawn, giving the whole page rather than
        // the visible part.
        View drawn = page.isEmpty() ? decor : page.get(0).getChildAt(0);
        // The view must already be laid out; a zero width or height makes createBitmap throw.
        Bitmap screen = Bitmap.createBitmap(drawn.getWidth(), drawn.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        canvas.drawColor(0xFF0C0F13);
        drawn.draw(canvas);
        // The target directory must exist, because FileOutputStream does not create it.
        File file = new File("target", "start-" + screens++ + ".png");
        try (FileOutputStream output = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("Screen: " + file.getAbsolutePath());
    }
}
