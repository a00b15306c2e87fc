/*
 * Holds one touch-control setup, either on-foot or vehicle: look and aim tuning, toggles, joystick
 * placement, and its own copy of the default buttons, which can be moved without touching the
 * shared defaults. hit returns the first button containing a point at the current scale, and
 * sanitize bounds the tuning values.
 */
package dev.miveno.nativehost;

final class ControlConfig {
    final boolean vehicle;
    final ControlLayout.Button[] buttons;
    float sensitivity = 1f, aimSensitivity = .55f, deadZone = .18f, scale = 1, opacity = .62f;
    boolean invertY, aimToggle = true, sprintToggle = true;
    float joyX = 180, joyY = 550, joySize = 1, joyOpacity = .62f;

    ControlConfig(boolean vehicle) { this.vehicle = vehicle; buttons = ControlLayout.copyDefaults(vehicle); }
    ControlConfig() { this(false); }

    String layoutPrefix() { return vehicle ? "vehicle.hud1." : "hud1."; }

    ControlLayout.Button hit(float x, float y) {
        for (ControlLayout.Button b : buttons) if (b.contains(x, y, scale)) return b;
        return null;
    }

    void sanitize() {
        sensitivity = clamp(sensitivity, .25f, 3f); aimSensitivity = clamp(aimSensitivity, .25f, 1f);
        deadZone = clamp(deadZone, .1f, .35f); scale = clamp(scale, .85f, 1.3f); opacity = clamp(opacity, .25f, 1f);
    }

    /**
     * Non-finite input such as NaN falls back to the lower bound a.
     */
    static float clamp(float v, float a, float b) { return Float.isFinite(v) ? Math.max(a, Math.min(b, v)) : a; }
}
