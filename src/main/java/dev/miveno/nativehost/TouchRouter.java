/*
 * Turns screen touches into events in a fixed 1280x720 space and follows one pointer from down to
 * up or cancel. Kinds are 0 down, 1 move, 2 up and 3 cancel. lastX and lastY keep the last mapped
 * point so that a cancel can report it.
 */
package dev.miveno.nativehost;

/** Linearly maps touches across the fitted framebuffer and owns one active pointer id. */
final class TouchRouter {
    static final class Event {
        final int kind;
        final int x;
        final int y;
        Event(int kind, int x, int y) {
            this.kind = kind;
            this.x = x;
            this.y = y;
        }
    }

    private int active = -1;
    private int lastX;
    private int lastY;

    int active() {
        return active;
    }

    /**
     * Returns the largest 16:9 box inside the screen: 2400x1080 is wider than 16:9, so the result
     * is 1080*1280/720 = 1920 by 1080.
     */
    static int[] fit(int screenWidth, int screenHeight) {
        if (screenWidth < 1 || screenHeight < 1) {
            return new int[] {1, 1};
        }
        if (screenWidth * 720L > screenHeight * 1280L) {
            return new int[] {Math.max(1, (int) ((screenHeight * 1280L) / 720L)), screenHeight};
        }
        return new int[] {screenWidth, Math.max(1, (int) ((screenWidth * 720L) / 1280L))};
    }

    private Event map(int kind, float x, float y, int width, int height) {
        if (width < 1 || height < 1 || !Float.isFinite(x) || !Float.isFinite(y)) {
            return null;
        }
        // Floors, then clamps: x 960 on width 1920 gives 640. An x equal to width would give 1280
        // and is clamped to 1279.
        lastX = (int) Math.max(0, Math.min(1279, Math.floor(x * 1280.0 / width)));
        lastY = (int) Math.max(0, Math.min(719, Math.floor(y * 720.0 / height)));
        return new Event(kind, lastX, lastY);
    }

    Event down(int pointer, float x, float y, int width, int height) {
        // A second finger is ignored while one is active, and so is any touch outside the view.
        if (active != -1 || pointer < 0 || x < 0 || y < 0 || x >= width || y >= height) return null;
        Event event = map(0, x, y, width, height);
        if (event != null) active = pointer;
        return event;
    }

    Event move(int pointer, float x, float y, int width, int height) {
        return pointer == active && active != -1 ? map(1, x, y, width, height) : null;
    }

    Event up(int pointer, float x, float y, int width, int height) {
        if (pointer != active || active == -1) return null;
        Event event = map(2, x, y, width, height);
        active = -1;
        // If the release point can't be mapped, e.g. NaN coordinates, the gesture still ends, as a
        // cancel at the last mapped point.
        return event == null ? new Event(3, lastX, lastY) : event;
    }

    Event cancel() {
        if (active == -1) return null;
        active = -1;
        return new Event(3, lastX, lastY);
    }
}
