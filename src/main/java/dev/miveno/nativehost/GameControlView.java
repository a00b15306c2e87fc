/*
 * Draws and routes touch input for an on-screen game control overlay laid out in a fixed 1280 by
 * 720 virtual space, scaling both drawing and touch coordinates to the view's real size. Outside
 * editing, the top-left and top-right toolbar pills toggle play, open the menu or switch between
 * the foot and vehicle profiles, and other touches reach the current GameControls only while
 * playing. Editing works on two drafts, one per profile, which are dragged and resized in place
 * and written to preferences only on save. Leaving edit mode always rebuilds the controls from
 * stored preferences.
 */
package dev.miveno.nativehost;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Map;

final class GameControlView extends View {
    private static final Typeface LABEL_FONT = Typeface.create("sans-serif-medium", Typeface.NORMAL);

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GameControls.Sink sink;
    private final Runnable menu;
    private final Map<String, String> buttonLabels;
    private GameControls controls;
    private boolean playing;
    private boolean vehicle;
    private boolean editing;
    private Runnable editDone;
    /**
     * Per-profile drafts that exist only during editing; the active one is also the config of
     * controls, so drags and sliders change it directly.
     */
    private ControlConfig footDraft, vehicleDraft;
    /**
     * -2 means nothing is selected, -1 the joystick, and 0 or more an index into config.buttons.
     */
    private int selected = -1;
    /**
     * Pointer id that pressed a toolbar pill, or -1; while it is set, no touch reaches controls.
     */
    private int toolbarPointer = -1;
    private int dragPointer = -1;
    /**
     * Which pill the toolbar press began on: 0 top-left play toggle, 1 top-right options, 2 the
     * profile switch in the second row.
     */
    private int toolbarSide;
    /**
     * dragX and dragY hold the offset from the finger to the grabbed centre, so the item does not
     * jump under the finger; downX and downY hold the press point for the drag slop check.
     */
    private float dragX, dragY, downX, downY;
    private boolean moved;

    GameControlView(Context context, GameControls.Sink sink, Runnable menu) {
        super(context);
        this.sink = sink;
        this.menu = menu;
        buttonLabels = ControlLabels.load(context);
        reload();
        setContentDescription(getContext().getString(R.string.ui_touch_movement_camera_and_action_buttons_t_0efc8));
    }
    /**
     * The old controls are cancelled first, so inputs they hold are released before they are
     * replaced.
     */
    void reload() {
        if (controls != null) controls.cancel();
        controls = new GameControls(ControlPreferences.load(getContext(), vehicle), sink);
        invalidate();
    }
    /**
     * Inputs are released first so nothing stays pressed while the layout is being edited.
     */
    void edit(Runnable done) {
        releaseAll();
        footDraft = ControlPreferences.load(getContext(), false);
        vehicleDraft = ControlPreferences.load(getContext(), true);
        controls = new GameControls(
            vehicle ? vehicleDraft : footDraft, sink);
        editing = true; editDone = done; selected = -1;
        invalidate();
    }
    /**
     * Returns false when not editing, so the caller can handle the event some other way.
     */
    boolean cancelEdit() {
        if (!editing) return false;
        finishEdit(false); return true;
    }

    private void finishEdit(boolean save) {
        if (save) {
            ControlPreferences.saveLayout(getContext(), footDraft);
            ControlPreferences.saveLayout(getContext(), vehicleDraft);
        }
        editing = false; reload();
        // editDone is cleared before it runs, so each edit's callback runs at most once.
        if (editDone != null) { Runnable done = editDone; editDone = null; done.run(); }
    }

    private void switchProfile() {
        releaseAll(); vehicle = !vehicle; selected = -1; dragPointer = -1;
        // While editing, the other profile's draft is reused, so unsaved changes to both profiles
        // survive switching back and forth.
        controls = new GameControls(editing
            ? (vehicle ? vehicleDraft : footDraft)
            : ControlPreferences.load(getContext(), vehicle), sink);
        invalidate();
    }

    private void editOptions() {
        // Nothing is selected at -2, and the vehicle profile has no joystick, so -1 is ignored
        // there.
        if (selected < -1 || (vehicle && selected < 0)) return;
        ControlConfig config = controls.config; LinearLayout body = new LinearLayout(getContext());
        body.setOrientation(LinearLayout.VERTICAL); body.setPadding(28, 12, 28, 12);
        if (selected < 0) {
            ControlPreferences.slider(getContext(), body, getContext().getString(R.string.ui_joystick_size_da33f), config.joySize, 0.6f, 1.6f,
                value -> { config.joySize = value; placeJoy(config, config.joyX, config.joyY); invalidate(); });
            ControlPreferences.slider(getContext(), body, getContext().getString(R.string.ui_opacity_67e55), config.joyOpacity, 0.1f, 1f,
                value -> { config.joyOpacity = value; invalidate(); });
        } else {
            ControlLayout.Button button = config.buttons[selected];
            // The size slider shows a ratio to the default radius, and its range maps to absolute
            // radii 20 to 100; with a default radius of 40 it runs from 0.5 to 2.5.
            float base = ControlLayout.defaults(vehicle)[selected].r;
            ControlPreferences.slider(getContext(), body, getContext().getString(R.string.ui_button_size_cfbb1), button.r / base, 20f / base, 100f / base,
                value -> { button.r = value * base; ControlLayout.place(button, button.x, button.y, config.scale); invalidate(); });
            ControlPreferences.slider(getContext(), body, getContext().getString(R.string.ui_opacity_67e55), button.opacity, 0.1f, 1f,
                value -> { button.opacity = value; invalidate(); });
        }
        new AlertDialog.Builder(getContext()).setTitle(selected < 0 ? "Joystick" : buttonLabels.getOrDefault(
                config.buttons[selected].label, config.buttons[selected].label)).setView(body)
            .setPositiveButton(getContext().getString(R.string.ui_ok_2dfaa), null).show();
    }

    /**
     * Keeps the whole joystick circle on screen and below the toolbar, then copies the result into
     * controls so drawing follows it. With scale 1 and joySize 1 the radius is 84, so x is bounded
     * to 84..1196 and y to 174..636.
     */
    private void placeJoy(ControlConfig config, float x, float y) {
        float radius = 84f * config.scale * config.joySize;
        config.joyX = ControlConfig.clamp(x, radius, 1280f - radius);
        config.joyY = ControlConfig.clamp(y, 90f + radius, 720f - radius);
        controls.joyX = config.joyX; controls.joyY = config.joyY;
    }

    private boolean editTouch(MotionEvent event) {
        int action = event.getActionMasked(); int index = event.getActionIndex();
        float x = x(event, index), y = y(event, index); ControlConfig config = controls.config;
        if (action == MotionEvent.ACTION_DOWN) {
            // These zones match the pills drawn in edit mode. A press between 200 and 210 hits no
            // pill but is still consumed.
            if (y < 78f) {
                if (x < 200f) finishEdit(true);
                else if (x > 1080f) finishEdit(false);
                else if (x > 820f) {
                    // Reset touches only the draft of the profile on screen. It takes positions
                    // and radii from a fresh default config and restores both opacities and the
                    // joystick size.
                    ControlConfig defaults = new ControlConfig(vehicle);
                    for (int i = 0; i < config.buttons.length; i++) {
                        ControlLayout.Button button = config.buttons[i], fresh = defaults.buttons[i];
                        button.x = fresh.x; button.y = fresh.y; button.r = fresh.r; button.opacity = 1f;
                    }
                    config.joySize = 1f; config.joyOpacity = 0.62f;
                    placeJoy(config, 180f, 550f); invalidate();
                }
                else if (x > 540f) editOptions();
                else if (x > 210f) switchProfile();
                return true;
            }
            // selected is set to -2 before the hit test, so a press on empty space clears the
            // selection; buttons are tested before the joystick.
            ControlLayout.Button hit = config.hit(x, y); selected = -2;
            if (hit != null) { for (int i = 0; i < config.buttons.length; i++) if (config.buttons[i] == hit) selected = i; dragX = x - hit.x; dragY = y - hit.y; }
            else if (!vehicle && Math.hypot(x - config.joyX, y - config.joyY) <= 84f * config.scale * config.joySize) {
                selected = -1; dragX = x - config.joyX; dragY = y - config.joyY;
            }
            // A drag is tracked only when a button or the joystick was hit.
            if (selected >= -1) { dragPointer = event.getPointerId(index); downX = x; downY = y; moved = false; }
            invalidate(); return true;
        }
        if (action == MotionEvent.ACTION_MOVE && dragPointer != -1) {
            index = event.findPointerIndex(dragPointer); if (index < 0) return true;
            // Movement under 6 virtual units is ignored until a drag has begun, so a tap does not
            // shift the item.
            if (!moved && Math.hypot(x(event, index) - downX, y(event, index) - downY) < 6) return true;
            x = x(event, index) - dragX; y = y(event, index) - dragY;
            if (selected == -1) placeJoy(config, x, y); else ControlLayout.place(config.buttons[selected], x, y, config.scale);
            moved = true; invalidate(); return true;
        }
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) && event.getPointerId(index) == dragPointer) {
            // A release that never moved counts as a tap and opens the size and opacity dialog for
            // the selected item.
            dragPointer = -1; performClick(); if (!moved) editOptions();
        } else if (action == MotionEvent.ACTION_CANCEL) dragPointer = -1;
        return true;
    }

    boolean playing() { return playing; }

    /**
     * Cancelling first releases every held input, unlike resumePlaying, which changes only the
     * flag.
     */
    void setPlaying(boolean value) { controls.cancel(); playing = value; invalidate(); }

    void resumePlaying(boolean value) { playing = value; invalidate(); }

    void releaseAll() {
        controls.cancel(); toolbarPointer = -1; invalidate();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec), height = MeasureSpec.getSize(heightSpec);
        int[] size = TouchRouter.fit(width, height); setMeasuredDimension(size[0], size[1]);
    }

    /**
     * Maps view pixels into the 1280-wide virtual space; on a 1920-pixel-wide view, x 960 becomes
     * 640.
     */
    private float x(MotionEvent event, int index) { return event.getX(index) * 1280f / getWidth(); }

    private float y(MotionEvent event, int index) { return event.getY(index) * 720f / getHeight(); }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A zero size would divide by zero in the coordinate mapping.
        if (getWidth() == 0 || getHeight() == 0) return false;
        if (editing) return editTouch(event);
        int action = event.getActionMasked(), index = event.getActionIndex();
        if (action == MotionEvent.ACTION_DOWN) {
            float x = x(event, index);
            float y = y(event, index);
            // Toolbar zones: the top row left of 270 or right of 1050, and the second row, 80 to
            // 140, left of 270.
            if ((y < 78 && (x < 270 || x > 1050)) || (y >= 80 && y < 140 && x < 270)) {
                toolbarPointer = event.getPointerId(index);
                toolbarSide = y >= 80 ? 2 : (x < 270 ? 0 : 1);
                return true;
            }
            // When not playing, other presses return false so the touch is not consumed by this
            // view.
            if (!playing) return false;
        }
        // While a toolbar press is active, every event is consumed here and none go to controls.
        if (toolbarPointer != -1) {
            if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP)
                    && event.getPointerId(index) == toolbarPointer) {
                float x = x(event, index);
                float y = y(event, index); toolbarPointer = -1;
                // The pill acts only if the finger is released inside the same zone it pressed, so
                // sliding off cancels the tap.
                if (toolbarSide == 2 && y >= 80 && y < 140 && x < 270) switchProfile();
                else if (y < 78) { if (toolbarSide == 0 && x < 270) setPlaying(!playing);
                    else if (toolbarSide == 1 && x > 1050) menu.run(); }
                performClick();
            } else if (action == MotionEvent.ACTION_CANCEL) { toolbarPointer = -1; controls.cancel(); }
            return true;
        }
        if (!playing) return false;
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            controls.down(event.getPointerId(index), x(event, index), y(event, index));
        } else if (action == MotionEvent.ACTION_MOVE) {
            // MOVE carries every active pointer, so each one is forwarded, not only the action
            // index.
            for (int i = 0; i < event.getPointerCount(); i++) controls.move(event.getPointerId(i), x(event, i), y(event, i));
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
            controls.up(event.getPointerId(index));
        } else if (action == MotionEvent.ACTION_CANCEL) {
            controls.cancel();
        }
        invalidate(); return true;
    }

    @Override
    public boolean performClick() {
        super.performClick(); return true;
    }

    private void text(Canvas canvas, String value, float x, float y, float size, int color) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setTextSize(size);
        paint.setTypeface(LABEL_FONT);
        paint.setTextAlign(Paint.Align.CENTER);
        // Offsetting the baseline by half of ascent plus descent centres the glyphs vertically on
        // y.
        canvas.drawText(value, x, y - (paint.ascent() + paint.descent()) / 2f, paint);
    }

    private void pill(Canvas canvas, float left, float right, String label) {
        paint.setColor(0xb51a2636);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(left, 16, right, 64, 14, 14, paint);
        text(canvas, label, (left + right) / 2f, 40, 18, 0xffeff5ff);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // All drawing below uses virtual 1280 by 720 coordinates, matching the touch mapping.
        canvas.scale(getWidth() / 1280f, getHeight() / 720f);
        if (editing) {
            pill(canvas, 16, 195, getContext().getString(R.string.ui_save_01b2b));
            pill(canvas, 210, 510, getContext().getString(vehicle
                ? R.string.ui_vehicle_on_foot_e5ddf
                : R.string.ui_on_foot_vehicle_fa3fd));
            pill(canvas, 540, 810, getContext().getString(R.string.ui_size_opacity_267f4));
            pill(canvas, 825, 1070, getContext().getString(R.string.ui_reset_4a8fc));
            pill(canvas, 1085, 1264, getContext().getString(R.string.ui_cancel_20763));
            text(canvas, getContext().getString(R.string.ui_drag_buttons_tap_to_adjust_8f616), 640, 108, 17, 0xffeff5ff);
        } else {
            pill(canvas, 16, 260, playing ? getContext().getString(R.string.ui_touch_menus_a4ea9) : getContext().getString(R.string.ui_enable_controls_580d7));
            // The profile pill is shifted down 70, to 86..134, which falls inside the 80..140
            // touch zone.
            canvas.save(); canvas.translate(0, 70);
            pill(canvas, 16, 260, vehicle ? getContext().getString(R.string.ui_vehicle_on_foot_e5ddf) : getContext().getString(R.string.ui_on_foot_vehicle_fa3fd));
            canvas.restore();
            pill(canvas, 1060, 1264, getContext().getString(R.string.ui_options_a13f4));
        }
        if (playing || editing) {
            // With config opacity 0.8, alpha is 204; a button opacity of 0.5 then gives 102, so
            // the fill becomes 0x66142030.
            int alpha = Math.round(controls.config.opacity * 255f);
            float scale = controls.config.scale;
            for (ControlLayout.Button button : controls.config.buttons) {
                boolean held = controls.held(button.action);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor((Math.round(alpha * button.opacity) << 24) | (held ? 0x2a8bda : 0x142030));
                canvas.drawCircle(button.x, button.y, button.r * scale, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(editing && selected >= 0 && controls.config.buttons[selected] == button ? 4f : held ? 3f : 1.5f);
                paint.setColor(editing && selected >= 0 && controls.config.buttons[selected] == button
                    ? 0xff89caff : held ? 0xffb8e1ff : 0x99dce8f4);
                // The alpha is set after the colour, so it overrides the alpha byte of the outline
                // colour.
                paint.setAlpha(Math.round(alpha * button.opacity));
                canvas.drawCircle(button.x, button.y, button.r * scale, paint);
                String label = buttonLabels.getOrDefault(button.label, button.label);
                float size = button.action == ControlLayout.FIRE ? 22 : 15;
                paint.setTypeface(LABEL_FONT); paint.setTextSize(size);
                float width = paint.measureText(label), max = button.r * scale * 1.75f;
                // Labels shrink to fit 1.75 times the drawn radius: with radius 40 at scale 1 the
                // limit is 70, so a 15-point label measuring 100 is drawn at 10.5.
                if (width > max) size *= max / width;
                text(canvas, label, button.x, button.y, size,
                    (Math.round(alpha * button.opacity) << 24) | 0xf1f6fc);
            }
            if (!vehicle) {
                paint.setStyle(Paint.Style.FILL);
                // The joystick base uses half the alpha of its outline and knob.
                paint.setColor((Math.round(controls.config.joyOpacity * 128) << 24) | 0x142030);
                canvas.drawCircle(controls.joyX, controls.joyY, 84f * scale * controls.config.joySize, paint);
                paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2);
                paint.setColor((Math.round(controls.config.joyOpacity * 255) << 24) | 0xdce8f4);
                canvas.drawCircle(controls.joyX, controls.joyY, 84f * scale * controls.config.joySize, paint);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor((Math.round(controls.config.joyOpacity * 255) << 24) | 0xdce8f4);
                // The knob sits at the centre plus the finger offset that GameControls computes,
                // which is limited to the base radius.
                canvas.drawCircle(controls.joyX + controls.joyDx, controls.joyY + controls.joyDy,
                    30f * scale * controls.config.joySize, paint);
            }
        }
        canvas.restore();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Releasing on detach means no key stays pressed once the view is gone.
        releaseAll(); super.onDetachedFromWindow();
    }
}
