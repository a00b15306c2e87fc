/*
 * Runs the launcher's diagnostic tests through its buttons and checks their reports, the copied
 * files and the rendered frame. It then seeds the state a crashed native test would leave and
 * checks that the next start turns it into a crash report. run clicks a test and waits until its
 * button is enabled again, taken as the test having finished, before it reads the report.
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

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {
    private static String run(MainActivity launcher, int test) throws Exception {
        click(launcher, test);
        Host.await(() -> button(launcher, test).isEnabled());
        return report(launcher);
    }

    @Test public void diagnosticsRunTheNativeTestsAndShowTheRenderedFrame() throws Exception {
        MainActivity launcher = Host.launcher();
        click(launcher, R.string.ui_help_and_session_report_d54b4);
        // Choosing diagnostic tools from the help dialog shows the test buttons.
        Host.choose(R.string.ui_diagnostic_tools_90042);
        assertTrue(button(launcher, R.string.ui_small_arm64_test_49a39).isShown());

        String smoke = run(launcher, R.string.ui_small_arm64_test_49a39);
        assertTrue(smoke, smoke.startsWith("RavenDroid 0.20-full\nrobolectric robolectric Android 15 API 35\n"));
        assertTrue(smoke, smoke.contains("\nTest=small-aot artifact_bytes=256 "));
        // The expected hash is read from the packaged manifest's smoke entry, so the check follows
        // the asset; the native stage lines must appear in order.
        assertTrue(smoke, smoke.contains("\n{\"test\":\"small-aot\",\"aot_bytes\":256,\"aot_sha256\":\""
                + new JSONObject(new String(Host.asset("native/manifest.json"), StandardCharsets.UTF_8))
                        .getJSONObject("artifacts").getJSONObject("smoke").getString("sha256")
                + "\"}\nNative stages:\nreading AOT file\nAOT file read: 256 bytes\ndone\n"));
        // The artifact is copied byte for byte into the code cache under miveno-aot/smoke.cwasm.
        assertArrayEquals(Host.asset("native/smoke.cwasm.bin"),
                Files.readAllBytes(new File(launcher.getCodeCacheDir(), "miveno-aot/smoke.cwasm").toPath()));

        String dataSha = new JSONObject(new String(Host.asset("native/data-profile.json"), StandardCharsets.UTF_8))
                .getString("dataSha256");
        String unity = run(launcher, R.string.ui_unity_filesystem_test_62867);
        // The size and hash of the data must match the dataSha256 in the packaged data profile.
        assertTrue(unity, unity.contains("\"game_data_bytes\":3577,\"game_data_sha256\":\"" + dataSha + "\"}"));

        String graphics = run(launcher, R.string.ui_bounded_rendering_test_246a3);
        assertTrue(graphics, graphics.contains("\nTest=unity-native-gles ") && graphics.contains("game frame rendered"));
        // The frame is the second ImageView in the launcher window, holding a 64x36 bitmap.
        ImageView frame = Host.views(launcher.getWindow().getDecorView(), ImageView.class).get(1);
        Bitmap bitmap = ((BitmapDrawable) frame.getDrawable()).getBitmap();
        assertEquals(64, bitmap.getWidth());
        assertEquals(36, bitmap.getHeight());
        // The stand-in draws the game data's bytes as pixels: "Uni", "tyW".
        assertEquals(0xFF556E69, bitmap.getPixel(0, 0));
        assertEquals(0xFF747957, bitmap.getPixel(1, 0));
        // A finished test clears the pending flag that marks a test in progress.
        assertFalse(launcher.getPreferences(Context.MODE_PRIVATE).getBoolean("pending", true));
    }

    @Test public void pendingTestLeftByADeadProcessBecomesACrashReport() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Activity.getPreferences uses the activity's class name, so this file is what the
        // launcher later reads as its own preferences; pending marks a test that never finished.
        app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().putBoolean("pending", true)
                .putString("lastReport", "Test=small-aot started=before").commit();
        // The stages in this log are appended under Last native stages.
        Files.writeString(new File(app.getFilesDir(), "native-progress.log").toPath(), "reading AOT file\n");
        ShadowActivityManager manager = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
        // REASON_CRASH_NATIVE appears as reason=5 in the report, alongside status 6 and the
        // tombstone summary.
        manager.addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                .setReason(ApplicationExitInfo.REASON_CRASH_NATIVE).setStatus(6).setDescription("crash")
                .setTraceInputStream(new ByteArrayInputStream(NativeCrashSummaryTest.tombstone())).build());

        MainActivity launcher = Host.launcher();
        SharedPreferences saved = launcher.getPreferences(Context.MODE_PRIVATE);
        String crash = saved.getString("lastCrashReport", "");
        // The crash report first explains the early end, then gives the exit details, the
        // tombstone, the crashing thread, the last stages and the earlier report.
        assertTrue(crash, crash.startsWith("The process ended before the previous native test completed.\n"
                + "RavenDroid 0.20-full\n"));
        assertTrue(crash, crash.contains(" reason=5 status=6 PSS_KiB=0 crash\nAndroid native tombstone:\n"
                + "signal=6 SIGABRT code=-6 SI_TKILL\n"));
        assertTrue(crash, crash.contains("Crashing thread tid=42 RavenNativeProbe\n"));
        assertTrue(crash, crash.endsWith("\nLast native stages:\nreading AOT file\n\nTest=small-aot started=before"));
        // Turning the leftover state into a report clears pending.
        assertFalse(saved.getBoolean("pending", true));
        // Bundled preparation then runs again.
        assertTrue(report(launcher).startsWith(launcher.getString(R.string.ui_bundled_game_ready)));
    }
}
