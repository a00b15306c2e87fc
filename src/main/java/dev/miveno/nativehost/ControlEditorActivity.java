/*
 * Fills the screen with the launcher backdrop (match parent), centres a wrap-content
 * GameControlView above it and puts that view into edit mode. The edit's end, saved or cancelled,
 * finishes the activity, and Back cancels the edit rather than closing the screen directly.
 */
package dev.miveno.nativehost;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;

/** The launcher's "Edit button layout" screen: the controls overlay in edit mode over the backdrop. */
public final class ControlEditorActivity extends Activity {
    private GameControlView controls;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        FrameLayout root = new FrameLayout(this);
        root.addView(new LauncherBackdrop(this), new FrameLayout.LayoutParams(-1, -1));
        // No game runs behind the editor, so nothing receives the controls' input.
        controls = new GameControlView(this, (kind, code, action) -> false, () -> {});
        root.addView(controls, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        setContentView(root);
        // Saving or cancelling the edit closes the screen.
        controls.edit(this::finish);
    }

    @Override public void onBackPressed() {
        // Drops unsaved moves and sizes; the screen then closes through the callback given to
        // edit.
        controls.cancelEdit();
    }
}
