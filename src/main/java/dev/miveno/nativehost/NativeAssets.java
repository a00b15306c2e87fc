/*
 * Checks the bundled AOT manifest and the data profile against this build, then confirms game.data
 * is imported. It returns the unity AOT file from the code cache and copies it from assets only
 * when the cached copy fails the size and SHA-256 check. Whether fuel is used is derived once from
 * the engine profile name.
 */
package dev.miveno.nativehost;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Verified manifest reader for the Unity AOT asset selected by this build. */
final class NativeAssets {
    /**
     * Fuel is on for every engine profile except guest-eh-epoch-v1. MainActivity.prepareAot
     * compares the manifest's fuel flag against this value too.
     */
    private static final boolean FUEL = !BuildConfig.NATIVE_ENGINE_PROFILE.equals("guest-eh-epoch-v1");

    static boolean usesFuel() { return FUEL; }

    /**
     * Unlike MainActivity.prepareAot, this refuses to return until game.data matches the data
     * profile, so callers get code only with matching data.
     */
    static File prepareUnity(Context context) throws Exception {
        JSONObject manifest = json(context, "manifest.json");
        JSONObject data = json(context, "data-profile.json");
        if (!manifest.optString("engineProfile", "legacy").equals(BuildConfig.NATIVE_ENGINE_PROFILE)) {
            throw new IOException("AOT engine profile mismatch");
        }
        if (manifest.getBoolean("fuel") != FUEL || (!manifest.getString("optLevel").equals("none")
                && !manifest.getString("optLevel").equals("speed"))) {
            throw new IOException("Unsupported AOT execution profile");
        }
        if (manifest.getInt("format") != 1 || !manifest.getString("runtime").equals("wasmtime-49.0.0") ||
                !manifest.getString("target").equals(BuildConfig.NATIVE_AOT_TARGET) || manifest.getBoolean("nativeUnwindInfo") ||
                !manifest.getString("wasmSha256").equals(BuildProfile.WASM_SHA256)) {
            throw new IOException("AOT runtime target/profile mismatch");
        }
        if (data.getInt("format") != 1 || !data.getString("wasmSha256").equals(
                BuildProfile.WASM_SHA256) || data.getInt("partCount") != 15) {
            throw new IOException("Game data profile mismatch");
        }
        // The part count is fixed at 15, matching the check just above.
        GameDataImporter.Profile profile = new GameDataImporter.Profile(data.getLong("dataBytes"),
                data.getString("dataSha256"), 15);
        if (!GameDataImporter.matches(new File(context.getFilesDir(), "game.data"), profile)) {
            throw new IOException("Import game data from the launcher first");
        }
        JSONObject artifact = manifest.getJSONObject("artifacts").getJSONObject("unity");
        if (!artifact.getString("file").equals("unity.cwasm.bin")) throw new IOException("Invalid trusted AOT filename");
        File directory = new File(context.getCodeCacheDir(), "miveno-aot");
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("AOT cache unavailable");
        File out = new File(directory, "unity.cwasm");
        long bytes = artifact.getLong("bytes"); String sha = artifact.getString("sha256");
        if (!VerifiedArtifact.matches(out, sha, bytes)) {
            // Requires 16 MiB of headroom beyond the artifact size, the same rule
            // MainActivity.prepareAot applies.
            if (directory.getUsableSpace() < 16L*1024*1024 + bytes) throw new IOException("Not enough storage for AOT code");
            try (InputStream input = context.getAssets().open("native/unity.cwasm.bin")) { VerifiedArtifact.copy(input, out, sha, bytes); }
        }
        return out;
    }

    private static JSONObject json(Context context, String name) throws Exception {
        try (InputStream input = context.getAssets().open("native/" + name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[4096]; int read;
            while ((read = input.read(buffer)) != -1) {
                // Checked before each write, so any asset over 64 KiB is rejected without
                // buffering past the limit.
                if (out.size()+read > 65_536) throw new IOException("Asset manifest too large");
                out.write(buffer, 0, read);
            }
            return new JSONObject(out.toString(StandardCharsets.UTF_8.name()));
        }
    }
}
