/*
 * Imports game data from a chosen stream into a destination file and accepts it only if its size
 * and SHA-256 match a Profile. importData returns early when the destination already matches.
 * Otherwise find recognizes the stream by its first bytes: raw data, a gzip layer, or a zip
 * archive. In a zip it looks for numbered gzip parts, or it recurses into nested .apk or .data
 * entries. copyData writes and verifies a .partial file, which importData then marks read-only and
 * moves over the destination. Budget caps the bytes read per archive, and Parts joins the numbered
 * entries into one stream.
 */
package dev.miveno.nativehost;

import java.io.BufferedInputStream;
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
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class GameDataImporter {
    /**
     * Receives bytes written so far and the expected total: at the start of a copy, about every 16
     * MiB, after the copy, and once when existing data already matches.
     */
    interface Progress {
        void update(long done, long total);
    }

    /**
     * The constructor accepts sizes from 20 bytes to MAX_DATA_BYTES, hashes of exactly 64
     * lowercase hex digits (the form hex produces), and 1 to 64 parts; other values throw, so
     * later comparisons can rely on these ranges.
     */
    static final class Profile {
        final long bytes; final String sha256; final int parts;
        Profile(long bytes, String sha256, int parts) throws IOException {
            if (bytes < 20 || bytes > MAX_DATA_BYTES || sha256 == null
                    || !sha256.matches("[0-9a-f]{64}") || parts < 1 || parts > 64)
                throw new IOException("Invalid game data profile");
            this.bytes = bytes; this.sha256 = sha256; this.parts = parts;
        }
    }

    /**
     * 1200 MiB, which is 1,258,291,200 bytes; the largest size a Profile may declare.
     */
    private static final long MAX_DATA_BYTES = 1024L * 1024 * 1200;
    /**
     * 1536 MiB read through one Budget, counting skipped entries and nested archives read through
     * it.
     */
    private static final long MAX_ARCHIVE_READ_BYTES = 1024L * 1024 * 1536;
    private GameDataImporter() {}

    /**
     * Synchronized on the class, so concurrent imports run one at a time and never share the
     * .partial file.
     */
    static synchronized void importData(InputStream source, File destination, Profile profile,
            Progress progress) throws IOException {
        if (matches(destination, profile)) {
            progress.update(profile.bytes, profile.bytes);
            return;
        }
        // For example, a destination "game.data" is written first as "game.data.partial".
        File partial = new File(destination.getPath() + ".partial");
        try {
            // A leftover from an earlier run may already be read-only, so it is deleted rather
            // than reused.
            if (partial.exists() && !partial.delete())
                throw new IOException("Could not remove the previous partial import");
            if (!find(source, partial, profile, progress, 0))
                throw new IOException("Unity game data was not found. Select your existing game content APK, not the RavenDroid runtime APK.");
            // The file is made read-only before the move, so it never appears at the destination
            // writable.
            if (!partial.setReadOnly()) throw new IOException("Could not mark game data read-only");
            // ATOMIC_MOVE leaves the destination either as it was or fully replaced;
            // REPLACE_EXISTING lets it overwrite data that failed the match.
            Files.move(partial.toPath(), destination.toPath(), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the partial file is gone; after any failure it is deleted,
            // or removal is deferred to JVM exit.
            if (partial.exists() && !partial.delete()) partial.deleteOnExit();
        }
    }

    static boolean matches(File data, Profile profile) throws IOException {
        // The size check avoids hashing a file that cannot match.
        if (!data.isFile() || data.length() != profile.bytes) return false;
        MessageDigest sha = sha();
        try (InputStream input = new FileInputStream(data)) {
            byte[] buffer = new byte[65536];
            for (int count; (count = input.read(buffer)) != -1; ) sha.update(buffer, 0, count);
        }
        return hex(sha.digest()).equals(profile.sha256);
    }

    /**
     * Returns true only after copyData has written verified data; false means the stream held
     * nothing recognizable. Errors and limit breaches throw instead.
     */
    private static boolean find(InputStream source, File partial, Profile profile,
            Progress progress, int depth) throws IOException {
        // The top level is depth 0, and each gzip layer or nested archive adds one; reaching depth
        // 4 throws.
        if (depth > 3) throw new IOException("Archive nesting limit exceeded");
        BufferedInputStream content = new BufferedInputStream(source, 65536);
        // The mark covers the 4 header bytes, so reset rewinds and the consumer still reads them.
        content.mark(8);
        byte[] header = new byte[4];
        int readHeader = 0;
        // A single read may return fewer than 4 bytes, so reading repeats until 4 bytes arrive or
        // the stream ends.
        while (readHeader < header.length) {
            int count = content.read(header, readHeader, header.length - readHeader);
            if (count == -1) break;
            readHeader += count;
        }
        content.reset();
        // A stream shorter than 4 bytes matches no format.
        if (readHeader != 4) return false;
        // Raw Unity data, a gzip stream, or a zip archive, told apart by the first bytes
        if (header[0] == 'U' && header[1] == 'n' && header[2] == 'i' && header[3] == 't') {
            copyData(content, partial, profile, progress);
            return true;
        }
        // 0x1f 0x8b is the gzip signature; masking with 0xff compares the signed bytes as unsigned
        // values.
        if ((header[0] & 0xff) == 0x1f && (header[1] & 0xff) == 0x8b) {
            try (GZIPInputStream data = new GZIPInputStream(content, 65536)) {
                return find(data, partial, profile, progress, depth + 1);
            }
        }
        if (header[0] != 'P' || header[1] != 'K') return false;

        try (ZipInputStream archive = new ZipInputStream(content)) {
            // One Budget covers every entry in this archive, so data skipped by drain also counts
            // toward the cap.
            Budget budget = new Budget(archive);
            int entries = 0;
            for (ZipEntry e; (e = archive.getNextEntry()) != null; ) {
                // Limits both the entry count and the name length before either is used.
                if (++entries > 20000 || e.getName().length() > 4096)
                    throw new IOException("Archive size limit exceeded");
                String name = e.getName();
                if (name.equals("assets/native/manifest.json"))
                    throw new IOException("This is the runtime APK. Select the game content APK or import from an installed prototype.");
                // Split data starts at part 0; Parts then requires parts 1, 2 and so on, each as
                // the very next entry.
                if (name.equals(partName(0))) {
                    Parts split = new Parts(archive, budget, profile.parts);
                    // The parts concatenated form a single gzip stream, so they are decompressed
                    // together.
                    try (GZIPInputStream data = new GZIPInputStream(split, 65536)) {
                        copyData(data, partial, profile, progress);
                        // Draining reads any parts left after the gzip stream ends, so Parts
                        // checks the order of every remaining entry.
                        drain(split);
                    }
                    if (split.index != profile.parts) throw new IOException("Missing game data part");
                    return true;
                }
                // Part 0 is handled above, so any other entry matching the part naming seen here
                // came before part 0.
                if (name.startsWith("assets/game/data.") && name.endsWith(".bin"))
                    throw new IOException("Missing or out-of-order game data parts");
                // Nested archives are read through budget. Its close is InputStream's no-op, so
                // the inner streams closing does not close this archive.
                if (!e.isDirectory() && (name.endsWith(".apk") || name.endsWith(".data"))
                        && find(budget, partial, profile, progress, depth + 1)) return true;
                // Skips the rest of the entry through budget, so skipped bytes also count toward
                // the read cap.
                drain(budget);
                archive.closeEntry();
            }
        }
        return false;
    }

    /**
     * Index 0 gives "assets/game/data.000.bin" and index 12 gives "assets/game/data.012.bin";
     * Locale.ROOT keeps the digits ASCII.
     */
    private static String partName(int index) {
        return String.format(Locale.ROOT, "assets/game/data.%03d.bin", index);
    }

    private static void drain(InputStream input) throws IOException {
        byte[] buffer = new byte[65536];
        while (input.read(buffer) != -1) {}
    }

    /**
     * Streams input to the partial file while hashing the same bytes, then checks both size and
     * hash against the profile.
     */
    private static void copyData(InputStream input, File partial, Profile profile,
            Progress progress) throws IOException {
        MessageDigest sha = sha();
        long total = 0;
        long nextProgress = 0;
        try (FileOutputStream output = new FileOutputStream(partial)) {
            byte[] buffer = new byte[65536];
            for (int count; (count = input.read(buffer)) != -1; ) {
                // Checked before writing, so the file never grows past the expected size; bytes -
                // total cannot overflow because total never exceeds bytes.
                if (count > profile.bytes - total)
                    throw new IOException("Game data exceeds the expected size");
                sha.update(buffer, 0, count);
                output.write(buffer, 0, count);
                total += count;
                // nextProgress starts at 0, so the first chunk reports. After a 64 KiB chunk, the
                // next report waits until 64 KiB + 16 MiB has been written.
                if (total >= nextProgress) {
                    progress.update(total, profile.bytes);
                    nextProgress = total + 1024 * 1024 * 16;
                }
            }
            // Data cut short fails the size test here, and data of the right size with the wrong
            // content fails the hash test.
            if (total != profile.bytes || !hex(sha.digest()).equals(profile.sha256))
                throw new IOException("Game data SHA-256/size verification failed; content does not match the reviewed build");
            // Flushes the data to storage before the file is closed and later moved into place.
            output.getFD().sync();
        }
        progress.update(total, profile.bytes);
    }

    private static MessageDigest sha() {
        // SHA-256 is required on every Java platform, so a missing algorithm is treated as
        // impossible.
        try { return MessageDigest.getInstance("SHA-256"); }
        catch (NoSuchAlgorithmException error) { throw new AssertionError(error); }
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        // Each byte becomes two lowercase hex digits, so a 32-byte digest gives the 64 characters
        // Profile expects.
        for (byte item : bytes) text.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return text.toString();
    }

    // Reads the numbered data parts in order as one continuous stream
    private static final class Parts extends InputStream {
        final ZipInputStream zip;
        final Budget input;
        final int count;
        /**
         * Number of the part currently being read; it equals count once the last part has ended.
         */
        int index;

        Parts(ZipInputStream zip, Budget input, int count) {
            this.zip = zip; this.input = input; this.count = count;
        }

        /**
         * count is the number of parts. When an entry ends, it is closed and the next entry must be
         * the next part.
         */
        @Override public int read(byte[] target, int offset, int length) throws IOException {
            // A zero-length request returns 0 without advancing, as the InputStream contract
            // requires.
            if (length == 0) return 0;
            while (index < count) {
                int value = input.read(target, offset, length);
                if (value != -1) return value;
                // Closing the finished entry positions the zip stream for getNextEntry.
                zip.closeEntry();
                // For count 3, the end of part 2 raises index to 3 and returns -1 without reading
                // another entry.
                if (++index == count) return -1;
                ZipEntry entry = zip.getNextEntry();
                if (entry == null || !entry.getName().equals(partName(index)))
                    throw new IOException("Missing or out-of-order game data part " + index);
            }
            return -1;
        }

        @Override public int read() throws IOException {
            byte[] one = new byte[1];
            // Masking maps the byte to 0 to 255, so a 0xff byte is not mistaken for end of stream.
            return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
        }
    }

    // Caps the total number of bytes read from the archive
    private static final class Budget extends InputStream {
        final InputStream source;
        /**
         * Running sum of bytes returned across every read through this wrapper.
         */
        long total;

        Budget(InputStream source) { this.source = source; }

        @Override public int read(byte[] target, int offset, int count) throws IOException {
            int value = source.read(target, offset, count);
            // Only positive counts are added, so end of stream (-1) and empty reads leave the
            // total unchanged.
            if (value > 0 && (total += value) > MAX_ARCHIVE_READ_BYTES)
                throw new IOException("Archive read limit exceeded");
            return value;
        }

        @Override public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
        }
    }
}
