/*
 * Checks that game data is imported into files/game.data after the bundled copy has been removed.
 * It covers two sources: a zip picked through an activity result, and an installed package whose
 * APK holds the data. Each test starts from a launcher that has finished its own start-up import,
 * then deletes the file so that the import has work to do.
 */
package dev.miveno.nativehost;

import static dev.miveno.nativehost.Host.button;
import static dev.miveno.nativehost.Host.click;
import static dev.miveno.nativehost.Host.report;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    /** The launcher with its prepared data removed, so that an import has work to do. */
    private static MainActivity launcherWithoutData() throws Exception {
        MainActivity launcher = Host.launcher();
        // The file is made writable before deletion, and both steps must succeed; && stops at the
        // first failure, so the assertion covers both.
        assertTrue(data(launcher).setWritable(true) && data(launcher).delete());
        return launcher;
    }

    private static File data(MainActivity launcher) { return new File(launcher.getFilesDir(), "game.data"); }

    private static void assertImported(MainActivity launcher) throws Exception {
        Host.await(() -> button(launcher, R.string.ui_launch_game_5e285).isEnabled());
        // Besides the report line, the imported bytes must equal the three joined chunks exactly.
        assertTrue(report(launcher), report(launcher).startsWith("Game data ready: 3577 bytes; SHA-256 verified."));
        assertArrayEquals(Host.gameData(), Files.readAllBytes(data(launcher).toPath()));
    }

    @Test public void pickedZipWithTheSplitPartsIsImported() throws Exception {
        MainActivity launcher = launcherWithoutData();
        File picked = new File(launcher.getCacheDir(), "content.zip");
        // The zip holds the game data split into parts, in order, as DataRulesTest builds them.
        Files.write(picked.toPath(), DataRulesTest.zip(DataRulesTest.parts(Host.gameData(), DataRulesTest.inOrder())));
        Intent result = new Intent().setData(Uri.fromFile(picked));

        // A result for request code 2, and a cancelled one for code 1, must both be ignored:
        // afterwards the data file must still be missing and the launcher must still be free to
        // prepare files.
        launcher.onActivityResult(2, Activity.RESULT_OK, result);
        launcher.onActivityResult(1, Activity.RESULT_CANCELED, result);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(button(launcher, R.string.ui_prepare_game_files).isEnabled());
        assertFalse(data(launcher).exists());

        // Only request code 1 with RESULT_OK starts the import from the picked file.
        launcher.onActivityResult(1, Activity.RESULT_OK, result);
        assertImported(launcher);
    }

    @Test public void installedPrototypeIsImportedAndItsAbsenceExplained() throws Exception {
        MainActivity launcher = launcherWithoutData();
        // With no matching package installed, the click must open the file-selection dialog
        // instead of importing.
        click(launcher, R.string.ui_import_from_installed_prototype_ab243);
        assertEquals(launcher.getString(R.string.ui_select_game_file_41364),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        File apk = new File(launcher.getCacheDir(), "prototype.apk");
        // The APK only needs to be a zip with a manifest entry (16 zero bytes) and the data under
        // assets/bin/game.data.
        Files.write(apk.toPath(), DataRulesTest.zip("AndroidManifest.xml", new byte[16],
                "assets/bin/game.data", Host.gameData()));
        PackageInfo prototype = new PackageInfo();
        prototype.packageName = "dev.miveno.port";
        prototype.applicationInfo = new ApplicationInfo();
        prototype.applicationInfo.packageName = prototype.packageName;
        prototype.applicationInfo.publicSourceDir = apk.getPath();
        // Registering the package with publicSourceDir pointing at that zip lets the second click
        // find and read it.
        shadowOf(launcher.getPackageManager()).installPackage(prototype);
        click(launcher, R.string.ui_import_from_installed_prototype_ab243);
        assertImported(launcher);
    }
}
