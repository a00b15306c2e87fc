/*
 * Turns touch pointers in the 1280 by 720 virtual space into events sent through Sink: presses and
 * releases for buttons and joystick directions, relative motion for look drags, and a reset when
 * everything is cancelled. Each pointer gets a Finger whose role is chosen on down from the button
 * under it, the joystick area or look, and move and up act on that role. Presses are counted per
 * action, so fingers that overlap send one press and one release. Any failed send makes the next
 * recover call cancel all state.
 */
package dev.miveno.nativehost;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class GameControls {
    interface Sink { boolean send(int type, int code, int value); }

    private final Sink sink;
    final ControlConfig config;
    private final Map<Integer, Finger> fingers = new HashMap<>();
    /**
     * Number of sources currently holding each action; an entry is removed when its count reaches
     * zero.
     */
    private final Map<Integer, Integer> held = new HashMap<>();
    /**
     * Pointer id that owns the joystick, or -1, so only one finger can steer at a time.
     */
    private int joystick = -1;
    private boolean aimed, sprinting, faulted;
    /**
     * Drawing position of the joystick centre. joyDx and joyDy are the knob offset from it in
     * virtual units.
     */
    float joyX = 180f, joyY = 550f;
    float joyDx, joyDy;

    GameControls(ControlConfig config, Sink sink) {
        this.config = config; this.sink = sink;
        config.sanitize(); joyX = config.joyX; joyY = config.joyY;
    }

    boolean held(int action) { return held.getOrDefault(action, 0) > 0; }

    int pointers() { return fingers.size(); }

    private void send(int type, int code, int value) {
        // A failed send only sets a flag; the public entry points then cancel through recover.
        if (!sink.send(type, code, value)) faulted = true;
    }

    private void action(int action, boolean active) {
        int count = held.getOrDefault(action, 0);
        int next = active ? count + 1 : Math.max(0, count - 1);
        if (next == 0) held.remove(action); else held.put(action, next);
        // Sends only when the count crosses zero: going from 1 to 2 sends nothing, and going from
        // 1 to 0 sends a release. Actions from 1000 up go out as type 2 with 1000 subtracted.
        if (count == 0 == (next == 0)) return;
        send(action >= 1000 ? 2 : 0, action >= 1000 ? action - 1000 : action, next > 0 ? 1 : 0);
    }

    void down(int pointer, float x, float y) {
        // Negative ids, ids already down and points outside the virtual screen are ignored.
        if (pointer < 0 || fingers.containsKey(pointer) || !valid(x, y)) return;
        ControlLayout.Button button = config.hit(x, y); int role = ControlLayout.LOOK;
        if (button != null) role = button.action;
        else if (!config.vehicle && (config.joyX == 180f && config.joyY == 550f
                ? x < 350f && y > 350f : Math.hypot(x - config.joyX, y - config.joyY)
                < config.joySize * 110f * config.scale) && joystick == -1) role = ControlLayout.JOYSTICK;
        Finger finger = new Finger(role, x, y); fingers.put(pointer, finger);
        if (role == ControlLayout.JOYSTICK) {
            joystick = pointer; joyX = config.joyX; joyY = config.joyY; joyDx = joyDy = 0f;
        } else if (role == ControlLayout.AIM && config.aimToggle) {
            // With toggles on, each press flips the state, and up leaves it held.
            aimed = !aimed; action(role, aimed);
        } else if (role == 16 && config.sprintToggle) {
            sprinting = !sprinting; action(role, sprinting);
        } else if (role >= 0) action(role, true);
        recover();
    }

    void move(int pointer, float x, float y) {
        Finger finger = fingers.get(pointer); if (finger == null || !Float.isFinite(x) || !Float.isFinite(y)) return;
        if (finger.role == ControlLayout.JOYSTICK) joystick(finger, x, y);
        else if (finger.role == ControlLayout.LOOK || finger.role == ControlLayout.FIRE || config.vehicle) {
            // In the vehicle profile a finger held on 65 or 68 that slides onto the other swaps
            // which one is held, without sending motion.
            if (config.vehicle && (finger.role == 65 || finger.role == 68)) {
                ControlLayout.Button hovered = config.hit(x, y);
                if (hovered != null && (hovered.action == 65 || hovered.action == 68)
                        && hovered.action != finger.role) {
                    action(finger.role, false); finger.role = hovered.action;
                    action(finger.role, true); finger.x = x; finger.y = y; recover(); return;
                }
            }
            float sensitivity = config.sensitivity * (held(ControlLayout.AIM) ? config.aimSensitivity : 1f);
            // Fractions carry over in rx and ry, so slow drags still move the view: at sensitivity
            // 0.5, a 3-unit move gives 1 unit now and keeps 0.5.
            finger.rx += (x - finger.x) * sensitivity;
            finger.ry += (y - finger.y) * sensitivity * (config.invertY ? -1 : 1);
            int dx = (int) finger.rx;
            int dy = (int) finger.ry; finger.rx -= dx; finger.ry -= dy;
            if (dx != 0 || dy != 0) send(1,
                Math.max(-4096, Math.min(4096, dx)), Math.max(-4096, Math.min(4096, dy)));
        }
        finger.x = x; finger.y = y; recover();
    }

    private void joystick(Finger finger, float x, float y) {
        float radius = 84f * config.scale * config.joySize;
        // The offset is measured from where the finger first landed, not from the drawn centre,
        // and is normalised by the radius and then capped at length 1.
        float dx = (x - finger.originX) / radius, dy = (y - finger.originY) / radius;
        float distance = (float) Math.hypot(dx, dy);
        if (distance > 1f) { dx /= distance; dy /= distance; }
        joyDx = dx * radius; joyDy = dy * radius;
        Set<Integer> next = new HashSet<>();
        if (distance >= config.deadZone) {
            // A direction is pressed past 0.30 and held until it falls below 0.18, so the key does
            // not flicker near the edge. Both axes can be active, giving diagonals.
            if (dx > (finger.keys.contains(68) ? 0.18f : 0.30f)) next.add(68);
            if (dx < -(finger.keys.contains(65) ? 0.18f : 0.30f)) next.add(65);
            if (dy > (finger.keys.contains(83) ? 0.18f : 0.30f)) next.add(83);
            if (dy < -(finger.keys.contains(87) ? 0.18f : 0.30f)) next.add(87);
        }
        // Keys that left the set are released before new ones are pressed.
        for (int key : finger.keys) if (!next.contains(key)) action(key, false);
        for (int key : next) if (!finger.keys.contains(key)) action(key, true);
        finger.keys = next;
    }

    void up(int pointer) {
        Finger finger = fingers.remove(pointer); if (finger == null) return;
        for (int key : finger.keys) action(key, false);
        if (finger.role == ControlLayout.JOYSTICK) { joystick = -1; joyDx = joyDy = 0f; }
        else if (finger.role >= 0 && !(finger.role == ControlLayout.AIM && config.aimToggle)
                && !(finger.role == 16 && config.sprintToggle)) action(finger.role, false);
        recover();
    }

    void cancel() {
        fingers.clear(); held.clear(); joystick = -1; aimed = sprinting = false;
        // The reset goes straight to the sink rather than through send, so a failure here does not
        // set faulted again.
        joyDx = joyDy = 0f; faulted = false; sink.send(3, 0, 0);
    }

    private void recover() {
        if (faulted) cancel();
    }

    private boolean valid(float x, float y) {
        return Float.isFinite(x) && Float.isFinite(y)
            && x >= 0 && x < 1280 && y >= 0 && y < 720;
    }

    private static final class Finger {
        int role; float x, y; final float originX, originY;
        /**
         * role can change while the finger is down, through the vehicle key swap; the origin stays
         * where the finger landed.
         */
        float rx, ry; Set<Integer> keys = new HashSet<>();
        Finger(int role, float x, float y) { this.role = role; this.x = x; this.y = y; originX = x; originY = y; }
    }
}
