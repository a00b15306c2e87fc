/*
 * Runs a launcher that imports game data into app storage and checks it with SHA-256, copies
 * verified AOT code from assets into the code cache, and then runs native tests or opens
 * GameActivity. Long work runs on worker threads that post results back through runOnUiThread. The
 * busy flag and setBusy disable the action buttons, so only one import or test runs at a time.
 * Reports are saved in activity preferences under "lastReport". A "pending" flag marks a native
 * test in flight, so if the process dies mid-test, the next onCreate builds a crash report from
 * exit reasons and the native progress log. Once the runtime library has loaded and nothing is
 * busy, the bundled data import starts on its own.
 */
package dev.miveno.nativehost;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.system.Os;
import android.system.OsConstants;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.support.Main;

import io.avm.r7.s;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Launcher: imports and verifies game data, prepares AOT code and runs native tests. */
public final class MainActivity extends Activity {
    /**
     * True while an import or native test owns the launcher. New work checks it first, and setBusy
     * derives every button's enabled state from it.
     */
    private volatile boolean busy;
    /**
     * Set once the automatic bundled import has been started, so onCreate, the crash reader and
     * waitForNative start it at most once. The retry action clears it before trying again.
     */
    private boolean bundledPreparationStarted;
    private TextView output;
    private Button play;

    private LauncherScreen launcher;
    private Button choose, installed, smoke, unity, graphics;
    private final Handler nativePoll = new Handler(Looper.getMainLooper());
    private ImageView frame;
    /**
     * Stays false if loading the native library throws. Test starts, automatic import, the play
     * action and onResume all check it.
     */
    private boolean runtimeLoaded;

    /**
     * The last text shown. It is copied to the clipboard and used as a fallback when preferences
     * hold no saved report.
     */
    private String report = "";

    @Override public void onCreate(Bundle saved) {
        Main.Start(this);
        s.g(this);
        super.onCreate(saved);
        // Must run before any setReport or setBusy call, since both use views that buildLauncher
        // assigns.
        buildLauncher();
        // A report saved by an earlier run is shown in preference to a fresh device summary.
        String lastPersistedReport = getPreferences(MODE_PRIVATE).getString("lastReport", "");
        // pending is still true when an earlier native test never committed its final report.
        boolean pendingNativeTest = getPreferences(MODE_PRIVATE).getBoolean("pending", false);
        setReport(lastPersistedReport.isEmpty() ? deviceReport() : lastPersistedReport);
        try {
            System.loadLibrary("miveno_native_host");
            runtimeLoaded = true;
        } catch (LinkageError loadError) {
            setReport("Unable to load ARM64 native runtime: " + loadError + "\n" + deviceReport());
        }
        // Buttons start disabled while the outcome of an earlier test is unresolved.
        setBusy(pendingNativeTest);
        // If the runtime still reports native work, poll until it finishes. A pending flag without
        // a busy runtime means the earlier test ended before committing its report.
        if (pendingNativeTest && runtimeLoaded && isNativeBusy()) {
            waitForNative();
        } else if (pendingNativeTest) {
            // Assemble the crash report off the UI thread so the launcher stays responsive.
            setReport("Reading native crash details from the previous test…");
            new Thread(() -> {
                String previousReport = "The process ended before the previous native test completed.\n"
                        + deviceReport() + "\n" + exitReport()
                        + "\nLast native stages:\n" + readProgress()
                        + "\n" + lastPersistedReport;
                // commit() writes synchronously on this worker, so the cleared flag and crash
                // report are stored before the UI reacts.
                getPreferences(MODE_PRIVATE).edit().putBoolean("pending", false)
                        .putString("lastReport", previousReport)
                        .putString("lastCrashReport", previousReport).commit();
                runOnUiThread(() -> {
                    // The activity may have been destroyed while the report was being assembled.
                    if (isDestroyed()) return;
                    setReport(previousReport);
                    setBusy(false);
                    // This retries the automatic import now that busy is false. The call at the
                    // end of onCreate returned early because busy was still set.
                    prepareBundledGame();
                });
            }, "RavenCrashReader").start();
        }
        // Returns at once while busy is set. The polling and crash-reader paths call it again when
        // they finish.
        prepareBundledGame();
    }

    @Override protected void onResume() {
        super.onResume();
        if (output == null || !runtimeLoaded) return;
        // Restarts the poll that onPause removed if native work is still running. When idle, it
        // reloads the saved report, which a worker may have committed while the activity was
        // paused.
        if (isNativeBusy()) {
            waitForNative();
        } else if (!busy) {
            setReport(getPreferences(MODE_PRIVATE).getString("lastReport", report));
        }
    }

    @Override protected void onPause() {
        // Stops the 500 ms poll while hidden, so no UI updates run in the background.
        nativePoll.removeCallbacksAndMessages(null);
        super.onPause();
    }

    /**
     * Existing callbacks are removed first so only one 500 ms polling chain exists at a time.
     * "pending" stays set until the worker has committed its final report after native code ends.
     */
    private void waitForNative() {
        nativePoll.removeCallbacksAndMessages(null);
        if (isNativeBusy() || getPreferences(MODE_PRIVATE).getBoolean("pending", false)) {
            setBusy(true);
            setReport("A native session is running or stopping safely…");
            nativePoll.postDelayed(this::waitForNative, 500);
        } else {
            setBusy(false);
            setReport(getPreferences(MODE_PRIVATE).getString("lastReport", report));
            // Once idle, starts the automatic bundled import that was skipped while busy.
            prepareBundledGame();
        }
    }

    /**
     * beginImport itself skips the copy when game.data already matches the profile, so this call
     * is cheap after the first successful import.
     */
    private void prepareBundledGame() {
        if (bundledPreparationStarted || busy || !runtimeLoaded) return;
        bundledPreparationStarted = true;
        beginImport(this::openBundledData, true);
    }

    /**
     * Opens the bundled game data as one stream over the numbered asset chunks, after checking the
     * bundled manifest against the data profile.
     */
    private InputStream openBundledData() throws Exception {
        byte[] manifestBytes;
        try (InputStream input = getAssets().open("bundled/manifest.json")) {
            manifestBytes = readBounded(input, 65_536);
        }
        JSONObject manifest = new JSONObject(new String(manifestBytes, StandardCharsets.UTF_8));
        GameDataImporter.Profile profile = dataProfile();
        JSONArray parts = manifest.getJSONArray("parts");
        // Format, total size and SHA-256 must equal the data profile, so a bundle built for
        // different data is rejected before anything is copied.
        if (manifest.getInt("format") != 1 || manifest.getLong("dataBytes") != profile.bytes
                || !manifest.getString("dataSha256").equals(profile.sha256)) throw new IOException("Bundled profile mismatch");
        // Each part entry must name its own index, for example entry 2 must be
        // game.data.002.chunk, so the stream below can open chunks by index alone.
        for (int index = 0; index < parts.length(); index++) {
            String expected = String.format(Locale.ROOT, "game.data.%03d.chunk", index);
            if (!parts.getJSONObject(index).getString("file").equals(expected)) throw new IOException("Invalid bundled data part");
        }
        // BundledDataStream receives the part count and a callback that opens chunk N from
        // assets/bundled.
        return new BundledDataStream(parts.length(), index -> getAssets().open(String.format(Locale.ROOT,
                "bundled/game.data.%03d.chunk", index), AssetManager.ACCESS_BUFFER));
    }

    private File gameDataFile() { return new File(getFilesDir(), "game.data"); }
    private File progressFile() { return new File(getFilesDir(), "native-progress.log"); }

    /**
     * Writes the TextView, so it must run on the UI thread; workers reach it through
     * runOnUiThread.
     */
    private void setReport(String value) { report = value; output.setText(value); refreshHome(); }

    private void refreshHome() {
        // Passes the busy state, whether game.data exists and the report text to the home screen.
        if (launcher != null) launcher.status(busy, gameDataFile().isFile(), report);
    }

    /**
     * The lambdas passed are, in order: open GameActivity, restart the bundled import, import from
     * the installed package's APK, copy the report, and start the smoke, Unity and graphics tests.
     */
    private void buildLauncher() {
        launcher = new LauncherScreen(this, () -> {
            // The game opens only when idle and the runtime is loaded.
            if (!busy && runtimeLoaded) startActivity(new Intent(this, GameActivity.class));
        }, () -> { if (!busy) { bundledPreparationStarted = false; prepareBundledGame(); } }, () -> {
            try {
                // Reads the installed package's APK directly. If the package is absent or
                // unreadable, a dialog points to choosing a file instead.
                String source = getPackageManager().getApplicationInfo("dev.miveno.port", 0).publicSourceDir;
                beginImport(() -> new FileInputStream(source));
            } catch (PackageManager.NameNotFoundException | SecurityException error) {
                new AlertDialog.Builder(this).setTitle(R.string.ui_select_game_file_41364).setMessage(
                        R.string.ui_the_prototype_is_not_installed_select_your_d8ce4)
                        .setPositiveButton(R.string.ui_ok_2dfaa, null).show();
            }
        }, () -> ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(
                ClipData.newPlainText(getString(R.string.ui_ravendroid_b77d3), report)),
        () -> startTest(true), () -> startTest(false),
        () -> startTest(false, true));
        // Fields mirror the screen's views so setBusy and startTest can reach them directly.
        output = launcher.output;
        frame = launcher.frame;
        play = launcher.play;
        choose = launcher.choose;
        installed = launcher.installed;
        smoke = launcher.smoke;
        unity = launcher.unity;
        graphics = launcher.graphics;
    }

    private void setBusy(boolean value) {
        busy = value;
        refreshHome();
        smoke.setEnabled(!value && runtimeLoaded);
        // Buttons that need game data also require game.data to exist. Every button listed is
        // disabled while busy or when the runtime is not loaded.
        unity.setEnabled(!value && runtimeLoaded && gameDataFile().isFile());
        graphics.setEnabled(!value && runtimeLoaded && gameDataFile().isFile());
        play.setEnabled(!value && runtimeLoaded && gameDataFile().isFile());
        installed.setEnabled(!value && runtimeLoaded);
        choose.setEnabled(!value && runtimeLoaded);
        // Keeps the screen on during long imports and tests.
        if (value) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void startTest(boolean smokeTest) { startTest(smokeTest, false); }

    private void startTest(boolean smokeTest, boolean renderFrame) {
        if (busy || !runtimeLoaded) return;
        setBusy(true);
        // Clears the previous frame so an old image is not shown alongside a new run.
        if (renderFrame) frame.setImageDrawable(null);
        setReport("Preparing the ARM64 AOT file from the signed APK and verifying SHA-256…");
        // The four-argument Thread constructor asks for a 16 MiB stack for this worker.
        new Thread(null, () -> {
            String result;
            try {
                long dataStart = SystemClock.elapsedRealtime();
                // The full tests need game.data to match the profile; the smoke test runs without
                // it.
                if (!smokeTest && !GameDataImporter.matches(gameDataFile(), dataProfile())) {
                    throw new IOException("Import matching game data first; saved data is missing or from a different build");
                }
                long dataMillis = SystemClock.elapsedRealtime() - dataStart;
                long prepareStart = SystemClock.elapsedRealtime();
                // The smoke test uses the smoke artifact; both full tests share the unity
                // artifact.
                File artifact = prepareAot(smokeTest ? "smoke" : "unity");
                long prepareMillis = SystemClock.elapsedRealtime() - prepareStart;
                // Opening the log truncates it, and sync makes the empty file durable, so stages
                // read later belong only to this run.
                try (FileOutputStream initialProgress = new FileOutputStream(progressFile())) {
                    initialProgress.getFD().sync();
                }
                String prelude = deviceReport() + "\nTest=" + (smokeTest ? "small-aot"
                        : (renderFrame ? "unity-native-gles" : "unity-aot-filesystem"))
                        + " artifact_bytes=" + artifact.length()
                        + " asset_prepare_ms=" + prepareMillis
                        + " data_verify_ms=" + dataMillis
                        + " started=" + new Date();
                // pending is committed synchronously before native code starts. If the process
                // dies inside native code, the next onCreate finds it and builds a crash report
                // around this prelude.
                getPreferences(MODE_PRIVATE).edit().putBoolean("pending", true).putString("lastReport", prelude).commit();
                runOnUiThread(() -> setReport(prelude + "\nLoading precompiled code…"));
                String nativeResult;
                if (smokeTest) {
                    nativeResult = runSmokeNative(artifact.getAbsolutePath(), progressFile().getAbsolutePath());
                } else if (renderFrame) {
                    nativeResult = runGraphicsNative(artifact.getAbsolutePath(),
                            progressFile().getAbsolutePath(), gameDataFile().getAbsolutePath());
                } else {
                    nativeResult = runProbeNative(artifact.getAbsolutePath(), progressFile().getAbsolutePath(),
                            gameDataFile().getAbsolutePath());
                }
                // readProgress runs after native code returns so it captures every stage written.
                result = prelude + "\n" + nativeResult + "\nNative stages:\n" + readProgress();
                // nativeResult must parse as JSON. A parse failure falls into the catch, which
                // replaces the whole report with a failure message.
                JSONObject nativeJson = new JSONObject(nativeResult);
                // The frame is read only when the graphics run reports rendered_game_frame. The
                // PPM file is capped at 16 MiB and decoded with the sha256 from the capture
                // section.
                if (renderFrame && nativeJson.optBoolean("rendered_game_frame")) {
                    byte[] frameBytes;
                    try (InputStream input = new FileInputStream(new File(getFilesDir(), "native-game-frame.ppm"))) {
                        frameBytes = readBounded(input, 16 * 1024 * 1024);
                    }
                    JSONObject capture = nativeJson.getJSONObject("graphics").getJSONObject("capture");
                    NativeFrame image = NativeFrame.decode(frameBytes, capture.getString("sha256"));
                    // The Bitmap is built on the worker; only setImageBitmap is posted to the UI
                    // thread.
                    Bitmap bitmap = Bitmap.createBitmap(image.pixels, image.width, image.height, Bitmap.Config.ARGB_8888);
                    runOnUiThread(() -> { if (!isDestroyed()) frame.setImageBitmap(bitmap); });
                }
            } catch (Exception | LinkageError error) {
                // LinkageError is caught as well, so native link failures still produce a report
                // that includes the progress log.
                result = "Native test failed: " + error + "\n" + deviceReport() + "\n" + readProgress();
            }
            String finalResult = result;
            // pending is cleared only together with the final report, which waitForNative relies
            // on before it stops polling.
            getPreferences(MODE_PRIVATE).edit().putBoolean("pending", false).putString("lastReport", finalResult).commit();
            runOnUiThread(() -> { if (isDestroyed()) return; setReport(finalResult); setBusy(false); });
        }, "RavenNativeProbe", 16L * 1024 * 1024).start();
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Request code 1 with a URI is imported through the content resolver.
        if (request == 1 && result == RESULT_OK && data != null && data.getData() != null) {
            Uri source = data.getData();
            beginImport(() -> getContentResolver().openInputStream(source));
        }
    }

    /**
     * A deferred opener, so the stream is created on the import worker inside try-with-resources.
     */
    private interface ImportSource { InputStream open() throws Exception; }

    /**
     * Loads the expected data size, SHA-256 and part count from assets. It rejects profiles for
     * another wasm build and any part count other than 15.
     */
    private GameDataImporter.Profile dataProfile() throws Exception {
        byte[] bytes; try (InputStream input = getAssets().open("native/data-profile.json")) {
            bytes = readBounded(input, 65_536); }
        JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        if (json.getInt("format") != 1 || !json.getString("wasmSha256").equals(
                BuildProfile.WASM_SHA256) ||
                json.getInt("partCount") != 15) throw new IOException("Game data build profile mismatch");
        return new GameDataImporter.Profile(json.getLong("dataBytes"), json.getString("dataSha256"), json.getInt("partCount"));
    }

    private void beginImport(ImportSource source) { beginImport(source, false); }

    private void beginImport(ImportSource source, boolean automatic) {
        // Returns silently if another operation already holds busy.
        if (busy) return; setBusy(true); setReport(automatic
                ? getString(R.string.ui_preparing_bundled_game) : "Importing and verifying game data…");
        new Thread(() -> {
            String result; try {
                GameDataImporter.Profile profile = dataProfile();
                long start = SystemClock.elapsedRealtime();
                // An existing game.data that already matches the profile skips the copy, leaving
                // only the timing and the ready message.
                if (!GameDataImporter.matches(gameDataFile(), profile)) {
                    // 16 MiB of headroom. Automatic imports also reserve room for the unity AOT
                    // artifact size read from native/manifest.json.
                    long requiredPreparation = 16L * 1024 * 1024;
                    if (automatic) {
                        byte[] manifestBytes;
                        try (InputStream input = getAssets().open("native/manifest.json")) {
                            manifestBytes = readBounded(input, 65_536);
                        }
                        JSONObject manifest = new JSONObject(new String(manifestBytes, StandardCharsets.UTF_8));
                        requiredPreparation += manifest.getJSONObject("artifacts").getJSONObject("unity").getLong("bytes");
                    }
                    // Example: a 1,000,000,000-byte profile with a 50,000,000-byte artifact needs
                    // at least 1,066,777,216 usable bytes for an automatic import.
                    if (getFilesDir().getUsableSpace() < profile.bytes + requiredPreparation) {
                        throw new IOException(automatic ? getString(R.string.ui_bundled_game_storage)
                                : "About 1.1 GB of free storage is required for game data");
                    }
                    try (InputStream input = source.open()) {
                        // ContentResolver.openInputStream can return null, hence the explicit
                        // check.
                        if (input == null) throw new IOException("Could not open APK/ZIP. Try Choose file.");
                        // Progress is a whole percentage: 300 of 1,200 bytes gives 100*300/1200 =
                        // 25. The 100L keeps the product in long arithmetic for gigabyte sizes.
                        GameDataImporter.importData(input, gameDataFile(), profile, (written, total) -> runOnUiThread(() -> {
                            if (!isDestroyed()) setReport(automatic ? getString(R.string.ui_bundled_game_progress,
                                    (int) (100L * written / total)) : "Importing game data: %" + (100L * written / total));
                        }));
                    }
                }
                result = (automatic ? getString(R.string.ui_bundled_game_ready) + "\n" : "")
                        + "Game data ready: " + profile.bytes + " bytes; SHA-256 verified.\nImport/verification time: "
                        + (SystemClock.elapsedRealtime() - start) + " ms.\nThe Unity + filesystem test is available under Help.";
            } catch (Exception error) {
                result = "Could not import game data: " + error + "\n" + (automatic
                        ? getString(R.string.ui_bundled_game_failed) : "If the installed APK cannot be read, use Choose file to select your game content APK or ZIP.");
            }
            String finalResult = result;
            // Only lastReport is stored; imports never change pending.
            getPreferences(MODE_PRIVATE).edit().putString("lastReport", finalResult).commit();
            // busy is released only here, after the result is saved.
            runOnUiThread(() -> { if (isDestroyed()) return; setReport(finalResult); setBusy(false); });
        }, "RavenDataImport").start();
    }

    /**
     * Checks the manifest against this build's runtime, fuel setting, opt level, target, engine
     * profile and wasm hash. It returns the cached copy in the code cache, copying from assets
     * only when that copy fails the size and SHA-256 check.
     */
    private File prepareAot(String name) throws Exception {
        byte[] manifestBytes; try (InputStream input = getAssets().open("native/manifest.json")) {
            manifestBytes = readBounded(input, 65_536); }
        JSONObject manifest = new JSONObject(new String(manifestBytes, StandardCharsets.UTF_8));
        if (manifest.getInt("format") != 1 || !manifest.getString("runtime").equals("wasmtime-49.0.0") ||
                manifest.getBoolean("fuel") != NativeAssets.usesFuel() || (!manifest.getString("optLevel").equals("none") &&
                !manifest.getString("optLevel").equals("speed")) ||
                !manifest.getString("target").equals(BuildConfig.NATIVE_AOT_TARGET) ||
                !manifest.optString("engineProfile", "legacy").equals(BuildConfig.NATIVE_ENGINE_PROFILE) ||
                manifest.getBoolean("nativeUnwindInfo") || !manifest.getString("wasmSha256").equals(
                BuildProfile.WASM_SHA256)) {
            throw new IOException("AOT build profile mismatch");
        }
        JSONObject artifact = manifest.getJSONObject("artifacts").getJSONObject(name);
        String expectedFile = name + ".cwasm.bin";
        // The asset name must be exactly the artifact name plus .cwasm.bin, so the manifest cannot
        // point the copy at another asset.
        if (!artifact.getString("file").equals(expectedFile)) throw new IOException("Invalid AOT asset path");
        String expectedHash = artifact.getString("sha256");
        long expectedBytes = artifact.getLong("bytes");

        File directory = new File(getCodeCacheDir(), "miveno-aot");
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Could not create AOT cache directory");
        File out = new File(directory, name + ".cwasm");
        if (!VerifiedArtifact.matches(out, expectedHash, expectedBytes)) {
            // Needs 16 MiB of headroom beyond the artifact size before copying.
            if (directory.getUsableSpace() < 16L * 1024 * 1024 + expectedBytes)
                throw new IOException("Not enough storage for the AOT file");
            try (InputStream input = getAssets().open("native/" + expectedFile)) {
                VerifiedArtifact.copy(input, out, expectedHash, expectedBytes);
            }
        }
        return out;
    }

    /**
     * Returns at most 128 KiB of the log. A missing file or an oversize log yields a short message
     * instead of throwing.
     */
    private String readProgress() {
        try (InputStream input = new FileInputStream(progressFile())) {
            return new String(readBounded(input, 128 * 1024), StandardCharsets.UTF_8);
        } catch (IOException error) { return "No native progress log: " + error.getMessage(); }
    }

    private static byte[] readBounded(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192]; int read;
        while ((read = input.read(buffer)) != -1) {
            // Checked before writing. With limit 65,536 and 60,000 bytes held, a read of 8,192
            // exceeds the remaining 5,536 and throws, while a stream of exactly limit bytes
            // passes.
            if (read > limit - output.size()) throw new IOException("Report size limit exceeded");
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    /**
     * Builds the header used in every report: app version, device, Android release and API level,
     * ABIs, page size and current memory figures.
     */
    private String deviceReport() {
        StringBuilder out = new StringBuilder("RavenDroid " + BuildConfig.VERSION_NAME + "\n");
        out.append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append(" Android ").append(Build.VERSION.RELEASE)
                .append(" API ").append(Build.VERSION.SDK_INT);
        out.append("\nABI=").append(Arrays.toString(Build.SUPPORTED_ABIS));
        out.append(" page_size=").append(Os.sysconf(OsConstants._SC_PAGESIZE));
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getMemoryInfo(memory);
        out.append("\nRAM total=").append(memory.totalMem).append(" available=")
                .append(memory.availMem).append(" lowMemory=").append(memory.lowMemory).append('\n');
        return out.toString();
    }

    private String exitReport() {
        StringBuilder out = new StringBuilder();
        // getHistoricalProcessExitReasons needs API 30, so older devices get an empty string.
        if (Build.VERSION.SDK_INT < 30) return out.toString();
        try {
            ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            boolean nativeTraceAttached = false;
            // Lists up to five recorded exits for this package.
            for (ApplicationExitInfo exit
                    : manager.getHistoricalProcessExitReasons(getPackageName(), 0, 5)) {
                out.append(new Date(exit.getTimestamp())).append(" reason=").append(exit.getReason())
                        .append(" status=").append(exit.getStatus()).append(" PSS_KiB=").append(exit.getPss())
                        .append(" ").append(exit.getDescription()).append('\n');
                // Trace streams are read only on API 31 and above, only for native crashes, and
                // only for the first such record, so at most one tombstone is attached.
                if (Build.VERSION.SDK_INT < 31
                        || exit.getReason() != ApplicationExitInfo.REASON_CRASH_NATIVE
                        || nativeTraceAttached) continue;
                nativeTraceAttached = true;
                try (InputStream trace = exit.getTraceInputStream()) {
                    // getTraceInputStream can return null when no trace was kept.
                    if (trace == null) out.append("No Android native tombstone available.\n");
                    else out.append(NativeCrashSummary.parse(readBounded(trace, 8 * 1024 * 1024)));
                } catch (IOException | RuntimeException traceError) {
                    out.append("Could not read native tombstone: ").append(traceError).append('\n');
                }
            }
        } catch (RuntimeException error) {
            // Runtime failures from the system service are added to the text rather than thrown.
            out.append(error);
        }
        return out.toString();
    }

    /**
     * startTest parses each run method's result as JSON and reads the stages these methods write
     * to progressPath.
     */
    private static native String runSmokeNative(String nativePath, String progressPath);
    private static native String runProbeNative(String nativePath, String progressPath, String gameDataPath);
    private static native String runGraphicsNative(String nativePath, String progressPath, String gameDataPath);
    /**
     * Polled by waitForNative and checked by onCreate and onResume to tell whether a native
     * session is still running.
     */
    private static native boolean isNativeBusy();
}
