/*
 * Keeps touch-control settings in the private "controls" SharedPreferences and rebuilds a
 * ControlConfig from them. A dialog edits the tuning values and toggles, and saveLayout stores
 * button and joystick placement. load starts from the default buttons, applies saved values, then
 * clamps each value so missing or bad entries land in range. Button keys are per action under a
 * mode prefix, while joystick keys always use "hud1.joy.". The dialog and saveLayout write
 * separate key sets, so neither overwrites the other's values.
 */
package dev.miveno.nativehost;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

final class ControlPreferences {
    interface Change { void set(float value); }

    static ControlConfig load(Context context) { return load(context, false); }
    static ControlConfig load(Context context, boolean vehicle) {
        SharedPreferences p = context.getSharedPreferences("controls", Context.MODE_PRIVATE);
        ControlConfig c = new ControlConfig(vehicle);
        c.sensitivity = p.getFloat("sensitivity", 1f);
        c.aimSensitivity = p.getFloat("aimSensitivity", .55f);
        c.scale = p.getFloat("scale", 1f);
        c.opacity = p.getFloat("opacity", .62f);
        c.invertY = p.getBoolean("invertY", false);
        c.aimToggle = p.getBoolean("aimToggle", true);
        c.sprintToggle = p.getBoolean("sprintToggle", true);
        // Sanitizing before the button loop matters, because place below uses c.scale, which must
        // already lie within 0.85..1.3.
        c.sanitize();
        for (ControlLayout.Button b : c.buttons) {
            // Keys come from the action code, not the label, so two buttons with the same action
            // would share one saved layout. Within each default table the actions are distinct.
            String k = c.layoutPrefix() + b.action + ".";
            // Without its own saved layout, crouch uses the one stored under action 67.
            if (!vehicle && b.action == 17 && !p.contains(k + "x")) k = "hud1.67.";
            // The radius is read before place, so the position is clamped with the saved radius.
            // The radius is held to 20..100 and the opacity to 0.1..1.
            b.r = ControlConfig.clamp(p.getFloat(k + "r", b.r), 20, 100);
            b.opacity = ControlConfig.clamp(p.getFloat(k + "alpha", 1), .1f, 1);
            ControlLayout.place(b, p.getFloat(k + "x", b.x), p.getFloat(k + "y", b.y), c.scale);
        }
        c.joySize = ControlConfig.clamp(p.getFloat("hud1.joy.size", 1f), .6f, 1.6f);
        c.joyOpacity = ControlConfig.clamp(p.getFloat("hud1.joy.alpha", .62f), .1f, 1);
        // The joystick base radius of 84 is scaled by button scale and joystick size. Example:
        // scale 1.3 and size 1.6 give jr 174.72, which keeps joyX in 174.72..1105.28. These keys
        // are read in both modes.
        float jr = 84 * c.scale * c.joySize;
        c.joyX = ControlConfig.clamp(p.getFloat("hud1.joy.x", 180), jr, 1280 - jr);
        c.joyY = ControlConfig.clamp(p.getFloat("hud1.joy.y", 550), 90 + jr, 720 - jr);
        return c;
    }

    static void show(final Context context, final Runnable changed) {
        // Edits an on-foot config. Only the tuning fields and toggles this dialog shows are saved,
        // and button layout is left untouched.
        final ControlConfig c = load(context);
        LinearLayout l = new LinearLayout(context); l.setOrientation(LinearLayout.VERTICAL); l.setPadding(32, 12, 32, 12);
        slider(context, l, context.getString(R.string.ui_look_sensitivity_d2c60), c.sensitivity, .25f, 3f, v -> c.sensitivity = v);
        slider(context, l, context.getString(R.string.ui_aim_sensitivity_0f32a), c.aimSensitivity, .25f, 1f, v -> c.aimSensitivity = v);
        slider(context, l, context.getString(R.string.ui_button_size_cfbb1), c.scale, .85f, 1.3f, v -> c.scale = v);
        slider(context, l, context.getString(R.string.ui_control_visibility_1cc69), c.opacity, .25f, 1f, v -> c.opacity = v);
        final CheckBox inv = new CheckBox(context); inv.setText(context.getString(R.string.ui_invert_vertical_look_e0108)); inv.setChecked(c.invertY); l.addView(inv);
        final CheckBox aim = new CheckBox(context); aim.setText(context.getString(R.string.ui_tap_to_toggle_aim_d697e)); aim.setChecked(c.aimToggle); l.addView(aim);
        final CheckBox spr = new CheckBox(context); spr.setText(context.getString(R.string.ui_tap_to_toggle_sprint_f1186)); spr.setChecked(c.sprintToggle); l.addView(spr);
        TextView h = new TextView(context); h.setText(context.getString(R.string.ui_left_thumb_movement_right_area_look_hold_a_0ef50)); l.addView(h);
        ScrollView sv = new ScrollView(context); sv.addView(l);
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.ui_touch_controls_c6ad8)).setView(sv)
                .setNegativeButton(context.getString(R.string.ui_cancel_14d24), null);
        // Nothing is stored until Save, so Cancel discards slider changes held in c. apply updates
        // the in-memory preferences at once and writes to disk in the background, so a changed
        // callback that calls load sees the new values.
        builder.setPositiveButton(context.getString(R.string.ui_save_b8094), (dialog, which) -> {
            context.getSharedPreferences("controls", Context.MODE_PRIVATE).edit()
                .putFloat("sensitivity", c.sensitivity).putFloat("aimSensitivity", c.aimSensitivity)
                .putFloat("scale", c.scale).putFloat("opacity", c.opacity)
                .putBoolean("invertY", inv.isChecked())
                .putBoolean("aimToggle", aim.isChecked()).putBoolean("sprintToggle", spr.isChecked())
                .apply();
            if (changed != null) changed.run();
        }).show();
    }

    static void saveLayout(Context context, ControlConfig c) {
        // Writes each button's position, radius and opacity as given, without clamping. load
        // clamps them when they are read back.
        SharedPreferences.Editor e = context.getSharedPreferences("controls", Context.MODE_PRIVATE).edit();
        for (ControlLayout.Button b : c.buttons) {
            String k = c.layoutPrefix() + b.action + ".";
            e.putFloat(k + "x", b.x).putFloat(k + "y", b.y).putFloat(k + "r", b.r).putFloat(k + "alpha", b.opacity);
        }
        // Vehicle layouts skip the joystick keys, yet load reads the same keys in both modes, so
        // the vehicle config uses the on-foot joystick placement.
        if (!c.vehicle) e.putFloat("hud1.joy.x", c.joyX).putFloat("hud1.joy.y", c.joyY)
            .putFloat("hud1.joy.size", c.joySize).putFloat("hud1.joy.alpha", c.joyOpacity);
        e.apply();
    }

    static void slider(Context c, LinearLayout root, final String name, float value, final float min, final float max, final Change change) {
        final TextView label = new TextView(c); root.addView(label);
        // Maps the value onto 0..100. Example: sensitivity 1 in 0.25..3 gives round(0.75*100/2.75)
        // = 27. The progress is set before the listener is attached, so the initial position does
        // not call change.
        SeekBar seek = new SeekBar(c); seek.setMax(100); seek.setProgress(Math.round((value - min) * 100 / (max - min))); root.addView(seek);
        label.setText(name + " · " + Math.round(value * 100) + "%");
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Progress p maps back linearly, so 27 becomes 0.25 + 2.75*0.27 = 0.9925, and any move
            // snaps the value to hundredths of the range. The label shows the raw value times 100,
            // so sensitivity 3 reads 300%.
            public void onProgressChanged(SeekBar s, int p, boolean user) { float v = min + (max - min) * p / 100; change.set(v); label.setText(name + " · " + Math.round(v * 100) + "%"); }
            public void onStartTrackingTouch(SeekBar s) {}
            public void onStopTrackingTouch(SeekBar s) {}
        });
    }
}
