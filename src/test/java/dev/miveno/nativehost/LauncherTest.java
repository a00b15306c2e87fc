/*
 * Robolectric checks of the launcher screen. They cover the logo, status card and buttons, and the
 * import of the bundled data at start. They also cover a failed preparation and its retry, the
 * help menu's three items and the audio dialog. Most checks find views by their label text through
 * Host and rely on the order in which views appear in the layout.
 */
package dev.miveno.nativehost;

import static dev.miveno.nativehost.Host.button;
import static dev.miveno.nativehost.Host.choose;
import static dev.miveno.nativehost.Host.click;
import static dev.miveno.nativehost.Host.report;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private static List<String> texts(MainActivity launcher) {
        // Buttons are TextViews too, so the list holds every label in depth-first layout order;
        // neighbouring indices are used to pair a card's title with its text.
        return Host.views(launcher.getWindow().getDecorView(), TextView.class).stream()
                .map(view -> view.getText().toString()).toList();
    }

    @Test public void launcherShowsItsLogoStatusCardAndActions() throws Exception {
        MainActivity launcher = Host.launcher();
        assertNotNull(Host.views(launcher.getWindow().getDecorView(), ImageView.class).get(0).getDrawable());
        List<String> texts = texts(launcher);
        int state = texts.indexOf(launcher.getString(R.string.ui_game_files_available_ebeba));
        // The line straight after the state title must be the hint, so moving these views apart in
        // the layout breaks the test.
        assertEquals(launcher.getString(R.string.ui_ready_when_you_are_enable_in_game_controls_0126d), texts.get(state + 1));
        for (int action : new int[] {R.string.ui_launch_game_5e285, R.string.ui_prepare_game_files,
                R.string.ui_controls_and_sensitivity_dd47b, R.string.ui_edit_button_layout_92a0b,
                R.string.ui_audio_b3773, R.string.ui_help_and_session_report_d54b4}) {
            assertTrue(button(launcher, action).isShown());
            assertTrue(button(launcher, action).isEnabled());
        }
        // The two optional actions exist in the layout but must be hidden by default.
        assertFalse(button(launcher, R.string.ui_small_arm64_test_49a39).isShown());
        assertFalse(button(launcher, R.string.ui_import_from_installed_prototype_ab243).isShown());
    }

    @Test public void bundledGameIsJoinedVerifiedAndImportedAtStart() throws Exception {
        MainActivity launcher = Host.launcher();
        // The file written at start must be byte-for-byte the three chunks joined.
        assertArrayEquals(Host.gameData(), Files.readAllBytes(new File(launcher.getFilesDir(), "game.data").toPath()));
        assertTrue(report(launcher).startsWith(launcher.getString(R.string.ui_bundled_game_ready)
                + "\nGame data ready: 3577 bytes; SHA-256 verified."));
    }

    @Test public void failedPreparationReportsAndPrepareGameFilesRetries() throws Exception {
        // A non-empty directory at game.data.partial is made before the launcher starts, so its
        // start-up import cannot clear it and fails with the IOException checked below.
        File blocker = new File(RuntimeEnvironment.getApplication().getFilesDir(), "game.data.partial/kept");
        assertTrue(blocker.mkdirs());
        MainActivity launcher = Host.launcher();
        assertTrue(report(launcher).startsWith("Could not import game data: java.io.IOException: "
                + "Could not remove the previous partial import\n" + launcher.getString(R.string.ui_bundled_game_failed)));
        List<String> texts = texts(launcher);
        int state = texts.indexOf(launcher.getString(R.string.ui_first_setup_91d38));
        assertEquals(launcher.getString(R.string.ui_bundled_game_failed), texts.get(state + 1));
        // With the import failed, launching must stay disabled, while Host.launcher still returns
        // because the prepare button is enabled again.
        assertFalse(button(launcher, R.string.ui_launch_game_5e285).isEnabled());

        // The child goes first because a directory can only be deleted once it is empty; then a
        // retry must succeed.
        assertTrue(blocker.delete() && blocker.getParentFile().delete());
        click(launcher, R.string.ui_prepare_game_files);
        Host.await(() -> button(launcher, R.string.ui_launch_game_5e285).isEnabled());
        assertTrue(report(launcher).startsWith(launcher.getString(R.string.ui_bundled_game_ready)));
    }

    @Test public void helpShowsHowToPlayCopiesTheReportAndShowsTheLicense() throws Exception {
        MainActivity launcher = Host.launcher();
        click(launcher, R.string.ui_help_and_session_report_d54b4);
        // Each help choice reopens the menu first, because choosing an item closes it.
        choose(R.string.ui_how_to_play_9e414);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(launcher.getString(R.string.ui_deploy_8f72e), shadowOf(dialog).getTitle());

        click(launcher, R.string.ui_help_and_session_report_d54b4);
        choose(R.string.ui_copy_last_session_report_6e7df);
        ClipboardManager clipboard = (ClipboardManager) launcher.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied clip must equal the text shown in the report view.
        assertEquals(report(launcher), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(launcher.getString(R.string.ui_session_report_copied_94f93), ShadowToast.getTextOfLatestToast());

        click(launcher, R.string.ui_help_and_session_report_d54b4);
        choose(R.string.ui_audio_library_license_50dcc);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(launcher.getString(R.string.ui_open_source_audio_library_ddaf2), shadowOf(dialog).getTitle());
        // The license dialog shows the bundled text asset decoded as UTF-8, unchanged.
        assertEquals(new String(Host.asset("third-party-audio.txt"), StandardCharsets.UTF_8), shadowOf(dialog).getMessage());

        click(launcher, R.string.ui_audio_b3773);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(launcher.getString(R.string.ui_game_audio_1790a), shadowOf(dialog).getTitle());
    }
}
