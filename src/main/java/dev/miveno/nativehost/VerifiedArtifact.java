/*
 * Checks a file against an expected SHA-256 and byte count, and installs a stream as a file only
 * after both match. copy writes to a sibling .partial file and hashes while it writes. It then
 * syncs the file to disk, marks it read-only and renames it atomically over the target. Both entry
 * points reject a digest that is not 64 lowercase hex characters or a size outside 1 byte to
 * MAX_BYTES.
 */
package dev.miveno.nativehost;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/** Copies only an APK-trusted AOT blob and atomically installs it after integrity proof. */
final class VerifiedArtifact {
    static final long MAX_BYTES = 768L * 1024L * 1024L;

    private VerifiedArtifact() {}

    /**
     * The length test comes first, so a file of the wrong size is rejected without being read.
     * Only then is the content hashed in 64 KiB chunks.
     */
    static boolean matches(File file, String sha256, long expectedBytes)
            throws IOException {
        validate(sha256, expectedBytes);
        if (!file.isFile() || file.length() != expectedBytes) {
            return false;
        }
        MessageDigest digest = sha256();
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65_536];
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        return hex(digest.digest()).equals(sha256);
    }

    static void copy(InputStream asset, File target, String sha256, long expectedBytes)
            throws IOException {
        validate(sha256, expectedBytes);
        File temporary = new File(target.getPath() + ".partial");
        MessageDigest digest = sha256();
        long copied = 0;
        try {
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[65_536];
                int read;
                while ((read = asset.read(buffer)) != -1) {
                    // Fails as soon as the stream runs past expectedBytes, so an oversized asset
                    // never grows the partial file beyond the manifest size.
                    if (read > expectedBytes - copied) {
                        throw new IOException("AOT size does not match the manifest");
                    }
                    copied += read;
                    digest.update(buffer, 0, read);
                    output.write(buffer, 0, read);
                }
                // Catches a short stream, or the right size with wrong content, before the sync
                // and the rename.
                if (copied != expectedBytes || !hex(digest.digest()).equals(sha256)) {
                    throw new IOException("AOT SHA-256/size verification failed");
                }
                output.getFD().sync();
            }
            if (!temporary.setReadOnly()) {
                throw new IOException("Could not mark the AOT file read-only");
            }
            // Replaces any existing target in one step, and ATOMIC_MOVE throws rather than copying
            // if the rename can't be atomic. The temporary file sits in the same directory as the
            // target.
            Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // Leftover partial file after success or failure
            if (temporary.exists() && !temporary.delete()) {
                temporary.deleteOnExit();
            }
        }
    }

    private static void validate(String sha256, long expectedBytes) throws IOException {
        if (sha256 == null || !sha256.matches("[0-9a-f]{64}")
                || expectedBytes <= 0 || expectedBytes > MAX_BYTES) {
            throw new IOException("Invalid AOT manifest information");
        }
    }

    /**
     * SHA-256 is required on every Java platform, so the checked exception is treated as
     * impossible.
     */
    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException error) {
            throw new AssertionError(error);
        }
    }

    /**
     * Writes lowercase two-digit hex per byte, the same form validate requires of manifest
     * digests.
     */
    private static String hex(byte[] bytes) {
        StringBuilder output = new StringBuilder();
        for (byte value : bytes) {
            output.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return output.toString();
    }
}
