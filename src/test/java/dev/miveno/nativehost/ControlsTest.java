/*
 * Exercises the launcher's controls dialog and the button layout editor through real views, then
 * reads what they left in the "controls" shared preferences; ControlPreferences.load is checked
 * directly against values written there. The dialog helpers act on the latest dialog and idle the
 * main looper. editor builds the activity from the intent the launcher started, because
 * Robolectric only records started activities.
 */
package dev.miveno.nativehost;

import static dev.miveno.nativehost.Host.click;
import static dev.miveno.nativehost.Host.tap;
import static dev.miveno.nativehost.Host.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    private static SharedPreferences controls() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("controls", Context.MODE_PRIVATE);
    }

    private static View dialogBody() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    }

    static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling runs whatever the click posted to the main looper before the test reads results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A single move straight to the target between down and up is enough for the editor to count a
     * drag.
     */
    private static void drag(View view, float fromX, float fromY, float toX, float toY) {
        touch(view, MotionEvent.ACTION_DOWN, fromX, fromY);
        touch(view, MotionEvent.ACTION_MOVE, toX, toY);
        touch(view, MotionEvent.ACTION_UP, toX, toY);
    }

    @Test public void controlsDialogSavesOnSaveAndDropsOnCancel() throws Exception {
        MainActivity launcher = Host.launcher();
        click(launcher, R.string.ui_controls_and_sensitivity_dd47b);
        List<SeekBar> sliders = Host.views(dialogBody(), SeekBar.class);
        sliders.get(0).setProgress(100);
        sliders.get(2).setProgress(0);
        List<CheckBox> switches = Host.views(dialogBody(), CheckBox.class);
        switches.get(0).setChecked(true);
        switches.get(1).setChecked(false);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(3f, controls().getFloat("sensitivity", 0), 1e-5);
        assertEquals(.85f, controls().getFloat("scale", 0), 1e-5);
        assertTrue(controls().getBoolean("invertY", false));
        assertFalse(controls().getBoolean("aimToggle", true));
        // sprintToggle is expected true even though its switch was never touched.
        assertTrue(controls().getBoolean("sprintToggle", false));

        click(launcher, R.string.ui_controls_and_sensitivity_dd47b);
        Host.views(dialogBody(), SeekBar.class).get(0).setProgress(0);
        // Cancel leaves the stored sensitivity at 3 even though the slider was moved to 0.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3f, controls().getFloat("sensitivity", 0), 1e-5);
    }

    private static ControlEditorActivity editor(MainActivity launcher) throws Exception {
        click(launcher, R.string.ui_edit_button_layout_92a0b);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ControlEditorActivity.class.getName(), started.getComponent().getClassName());
        // Built by hand from the recorded intent, so its extras reach the editor.
        return Robolectric.buildActivity(ControlEditorActivity.class, started).setup().get();
    }

    private static GameControlView controlView(ControlEditorActivity editor) {
        return Host.views(editor.getWindow().getDecorView(), GameControlView.class).get(0);
    }

    @Test public void editorMovesAndSizesButtonsOfBothProfilesAndSaves() throws Exception {
        MainActivity launcher = Host.launcher();
        ControlEditorActivity editor = editor(launcher);
        GameControlView view = controlView(editor);
        drag(view, 1120, 440, 900, 300);
        // A tap without a drag opens the size and opacity of the button.
        tap(view, 1000, 500);
        Host.views(dialogBody(), SeekBar.class).get(0).setProgress(100);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // The toolbar tap at 300,40 changes profile, so the next drag is stored under the vehicle.
        // prefix.
        tap(view, 300, 40);
        drag(view, 1120, 480, 1000, 400);
        // Edits are held in memory until saved, so nothing is written yet.
        assertFalse(controls().contains("hud1.1000.x"));
        // The toolbar tap at 100,40 saves and finishes the editor.
        tap(view, 100, 40);

        assertTrue(editor.isFinishing());
        assertEquals(900, controls().getFloat("hud1.1000.x", 0), 1e-3);
        assertEquals(300, controls().getFloat("hud1.1000.y", 0), 1e-3);
        assertEquals(100, controls().getFloat("hud1.1002.r", 0), 1e-3);
        assertEquals(1000, controls().getFloat("vehicle.hud1.87.x", 0), 1e-3);
        assertEquals(400, controls().getFloat("vehicle.hud1.87.y", 0), 1e-3);
        // The untouched joystick is saved too, at its x of 180.
        assertEquals(180, controls().getFloat("hud1.joy.x", 0), 1e-3);
    }

    @Test public void editorResetAndCancelDropChanges() throws Exception {
        MainActivity launcher = Host.launcher();
        ControlEditorActivity editor = editor(launcher);
        GameControlView view = controlView(editor);
        drag(view, 1120, 440, 900, 300);
        drag(view, 180, 550, 400, 400);
        // 900,40 resets to defaults, so the save that follows writes the original 1120 and 180.
        tap(view, 900, 40);
        tap(view, 100, 40);
        assertEquals(1120, controls().getFloat("hud1.1000.x", 0), 1e-3);
        assertEquals(180, controls().getFloat("hud1.joy.x", 0), 1e-3);

        editor = editor(launcher);
        drag(controlView(editor), 1120, 440, 900, 300);
        // Back after a drag keeps the earlier stored value of 1120.
        editor.onBackPressed();
        assertTrue(editor.isFinishing());
        assertEquals(1120, controls().getFloat("hud1.1000.x", 0), 1e-3);
    }

    @Test public void loadClampsStoredValuesAndFallsBackForCrouch() {
        controls().edit().putFloat("sensitivity", 10).putFloat("scale", Float.NaN).putFloat("hud1.32.r", 500)
                .putFloat("hud1.32.x", -50).putFloat("hud1.32.alpha", 0).putFloat("hud1.joy.size", 5)
                .putFloat("hud1.joy.x", 0).putFloat("hud1.67.x", 700).putFloat("hud1.67.y", 400).commit();
        // load clamps each stored value into its range rather than rejecting it.
        ControlConfig config = ControlPreferences.load(RuntimeEnvironment.getApplication(), false);
        // 10 is cut to 3, and a NaN scale becomes .85.
        assertEquals(3f, config.sensitivity, 0);
        assertEquals(.85f, config.scale, 0);
        ControlLayout.Button jump = config.buttons[2], crouch = config.buttons[4];
        // A radius of 500 is cut to 100, an x of -50 rises to 85 = 100 × .85, and an opacity of 0
        // rises to .1.
        assertEquals(100, jump.r, 0);
        assertEquals(85, jump.x, 1e-3);
        assertEquals(.1f, jump.opacity, 0);
        assertEquals(1.6f, config.joySize, 0);
        // A joystick size of 5 is cut to 1.6, and an x of 0 rises to the scaled reach: 84 × .85 ×
        // 1.6 = 114.24.
        assertEquals(84 * .85f * 1.6f, config.joyX, 1e-3);
        // With no hud1.17 keys stored, crouch takes its position from the hud1.67 keys.
        assertEquals(700, crouch.x, 0);
        assertEquals(400, crouch.y, 0);

        controls().edit().putFloat("hud1.17.x", 600).commit();
        crouch = ControlPreferences.load(RuntimeEnvironment.getApplication(), false).buttons[4];
        assertEquals(600, crouch.x, 0);
        // Once hud1.17.x exists the hud1.67 values are no longer used, so y is 596 rather than
        // 400.
        assertEquals(596, crouch.y, 0);
    }
}
