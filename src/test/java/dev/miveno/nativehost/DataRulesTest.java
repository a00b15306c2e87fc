/*
 * Builds inputs in memory (raw bytes, gzip layers, zips of numbered parts and zips inside zips)
 * and feeds them to GameDataImporter, BundledDataStream, VerifiedArtifact and NativeFrame. Every
 * import is checked against a Profile of DATA's exact size and SHA-256 with 15 parts.
 * assertRejected then requires the expected message prefix, and that neither the file nor its
 * .partial sibling is left in the temporary folder.
 */
package dev.miveno.nativehost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules under data import, bundled joining, AOT copying and frame decoding. */
public class DataRulesTest {
    /**
     * A 16-byte first line plus 40 repeats of an 18-byte line: 16 + 40 × 18 = 736 ASCII bytes.
     */
    static final byte[] DATA = ("UnityWebData1.0\n" + "scene asset bytes\n".repeat(40)).getBytes(StandardCharsets.US_ASCII);

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    static String sha256(byte[] bytes) throws Exception {
        // Lower-case hex; the upper-case variants below are refused.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    static byte[] gzip(byte[] bytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream zip = new GZIPOutputStream(out)) { zip.write(bytes); }
        return out.toByteArray();
    }

    /** A zip of the given entries: name, content, name, content… */
    static byte[] zip(Object... entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) entries[i]));
                // Entries alternate name and bytes, so an odd count would index past the end.
                zip.write((byte[]) entries[i + 1]);
            }
        }
        return out.toByteArray();
    }

    /** The gzip of data split into the numbered parts, as name, content pairs in the given order. */
    static Object[] parts(byte[] data, int... order) throws IOException {
        byte[] packed = gzip(data);
        List<Object> entries = new ArrayList<>();
        for (int part : order) {
            // Integer bounds tile the stream without gaps: a 45-byte gzip gives part 3 bytes 9 to
            // 11, and part 4 starts at 12.
            int from = packed.length * part / 15, to = packed.length * (part + 1) / 15;
            // Names are zero-padded to three digits, so part 3 is data.003.bin.
            entries.add(String.format("assets/game/data.%03d.bin", part));
            entries.add(Arrays.copyOfRange(packed, from, to));
        }
        return entries.toArray();
    }

    static int[] inOrder() {
        int[] order = new int[15];
        for (int i = 0; i < 15; i++) order[i] = i;
        return order;
    }

    private GameDataImporter.Profile profile() throws Exception {
        return new GameDataImporter.Profile(DATA.length, sha256(DATA), 15);
    }

    private File destination() { return new File(folder.getRoot(), "game.data"); }

    private void importData(byte[] source) throws Exception {
        List<Long> progress = new ArrayList<>();
        GameDataImporter.importData(new ByteArrayInputStream(source), destination(), profile(),
                (done, total) -> progress.add(done * 1000 + total));
        assertEquals((long) DATA.length * 1000 + DATA.length, (long) progress.get(progress.size() - 1));
    }

    private void assertRejected(byte[] source, String message) {
        IOException error = assertThrows(IOException.class, () -> importData(source));
        assertTrue(error.getMessage(), error.getMessage().startsWith(message));
        assertFalse(destination().exists());
        assertFalse(new File(destination().getPath() + ".partial").exists());
    }

    @Test public void importsRawGzipSplitAndNestedData() throws Exception {
        // Raw, single gzip, 15 ordered parts, a zip nested inside a zip after an unrelated entry,
        // and three gzip layers.
        byte[][] sources = {DATA, gzip(DATA), zip(parts(DATA, inOrder())),
                zip("lib/readme.txt", new byte[10], "base.apk", zip("assets/game.data", DATA)), gzip(gzip(gzip(DATA)))};
        for (byte[] source : sources) {
            importData(source);
            assertArrayEquals(DATA, Files.readAllBytes(destination().toPath()));
            // The imported file is left without owner write permission.
            assertFalse(Files.getPosixFilePermissions(destination().toPath()).contains(PosixFilePermission.OWNER_WRITE));
            assertTrue(destination().delete());
        }
    }

    @Test public void splitPartsMustAllBePresentInOrder() throws Exception {
        int[] swapped = inOrder();
        swapped[3] = 4;
        swapped[4] = 3;
        // Swapping 3 and 4 is reported at part 3, the first position that holds the wrong part.
        assertRejected(zip(parts(DATA, swapped)), "Missing or out-of-order game data part 3");
        // With only 14 parts the import fails at part 14.
        assertRejected(zip(parts(DATA, Arrays.copyOf(inOrder(), 14))), "Missing or out-of-order game data part 14");
        // With just two parts, out of order, the message names no single part.
        assertRejected(zip(parts(DATA, 1, 0)), "Missing or out-of-order game data parts");
    }

    @Test public void dataThatDoesNotMatchTheProfileLeavesNoFile() throws Exception {
        byte[] changed = DATA.clone();
        // One flipped bit keeps the size the same, so only the hash can catch it.
        changed[100] ^= 1;
        assertRejected(changed, "Game data SHA-256/size verification failed");
        assertRejected(Arrays.copyOf(DATA, DATA.length - 1), "Game data SHA-256/size verification failed");
        // One byte short fails verification, while one extra byte gets its own size message.
        assertRejected(Arrays.copyOf(DATA, DATA.length + 1), "Game data exceeds the expected size");
    }

    @Test public void archivesWithoutGameDataAreRejected() throws Exception {
        // An archive holding assets/native/manifest.json is named as the runtime APK.
        assertRejected(zip("assets/native/manifest.json", new byte[2]), "This is the runtime APK");
        assertRejected(zip("readme.txt", DATA), "Unity game data was not found");
        // A three-byte input fails the same way as an archive that holds no data.
        assertRejected("Uni".getBytes(StandardCharsets.US_ASCII), "Unity game data was not found");
        // Three gzip layers import, but four exceed the nesting limit.
        assertRejected(gzip(gzip(gzip(gzip(DATA)))), "Archive nesting limit exceeded");
    }

    @Test public void profilesOutsideTheirRangesAreRefused() {
        // A size of 19, an upper-case hash and 65 parts are each refused when the Profile is
        // built.
        assertThrows(IOException.class, () -> new GameDataImporter.Profile(19, sha256(DATA), 15));
        assertThrows(IOException.class, () -> new GameDataImporter.Profile(DATA.length, sha256(DATA).toUpperCase(), 15));
        assertThrows(IOException.class, () -> new GameDataImporter.Profile(DATA.length, sha256(DATA), 65));
    }

    @Test public void bundledStreamJoinsPartsOpeningEachWhenReached() throws Exception {
        List<Integer> opened = new ArrayList<>();
        BundledDataStream joined = new BundledDataStream(3, part -> {
            opened.add(part);
            return new ByteArrayInputStream(Arrays.copyOfRange(DATA, part * 10, part * 10 + 10));
        });
        assertEquals(DATA[0], joined.read());
        // After one byte only part 0 has been opened: parts open lazily as the read reaches them.
        assertEquals(List.of(0), opened);
        byte[] rest = joined.readAllBytes();
        assertArrayEquals(Arrays.copyOfRange(DATA, 1, 30), rest);
        assertEquals(-1, joined.read());
        joined.close();
        // Reading after close throws rather than returning -1.
        assertThrows(IOException.class, joined::read);

        // A part opener that returns null fails on read, and part counts of 0 and 65 fail at
        // construction.
        assertThrows(IOException.class, () -> new BundledDataStream(2, part -> null).read());
        assertThrows(IOException.class, () -> new BundledDataStream(0, part -> null));
        assertThrows(IOException.class, () -> new BundledDataStream(65, part -> null));
    }

    @Test public void artifactIsInstalledOnlyAfterItsSizeAndHashMatch() throws Exception {
        File target = new File(folder.getRoot(), "unity.cwasm");
        String sha = sha256(DATA);
        VerifiedArtifact.copy(new ByteArrayInputStream(DATA), target, sha, DATA.length);
        assertArrayEquals(DATA, Files.readAllBytes(target.toPath()));
        assertTrue(VerifiedArtifact.matches(target, sha, DATA.length));
        assertFalse(VerifiedArtifact.matches(target, sha, DATA.length + 1));

        byte[] changed = DATA.clone();
        changed[0] = 'X';
        for (InputStream wrong : new InputStream[] {new ByteArrayInputStream(changed),
                new ByteArrayInputStream(Arrays.copyOf(DATA, DATA.length + 1))}) {
            assertThrows(IOException.class, () -> VerifiedArtifact.copy(wrong, target, sha, DATA.length));
            // A failed copy leaves the earlier good file untouched and no .partial behind.
            assertArrayEquals(DATA, Files.readAllBytes(target.toPath()));
            assertFalse(new File(target.getPath() + ".partial").exists());
        }
        // An upper-case hash or a size of 0 throws instead of returning false.
        assertThrows(IOException.class, () -> VerifiedArtifact.matches(target, sha.toUpperCase(), DATA.length));
        assertThrows(IOException.class, () -> VerifiedArtifact.matches(target, sha, 0));
    }

    private static byte[] ppm(String header, int... body) {
        byte[] head = header.getBytes(StandardCharsets.US_ASCII), out = Arrays.copyOf(head, head.length + body.length);
        // Body values are cast to bytes, so 255 is stored as 0xFF.
        for (int i = 0; i < body.length; i++) out[head.length + i] = (byte) body[i];
        return out;
    }

    @Test public void frameDecodesOnlyAnExactVerifiedP6Image() throws Exception {
        byte[] frame = ppm("P6\n2 1\n255\n", 255, 0, 128, 1, 2, 3);
        NativeFrame image = NativeFrame.decode(frame, sha256(frame));
        assertEquals(2, image.width);
        assertEquals(1, image.height);
        // Each RGB triple becomes an opaque ARGB pixel: 255, 0, 128 gives 0xFFFF0080.
        assertArrayEquals(new int[] {0xFFFF0080, 0xFF010203}, image.pixels);

        assertThrows(IOException.class, () -> NativeFrame.decode(frame, sha256(DATA)));
        // Refused: a short body, a comment line, a P3 header, a doubled space, a zero width and a
        // non-numeric height.
        for (byte[] bad : new byte[][] {ppm("P6\n2 1\n255\n", 1, 2, 3), ppm("P6\n#c\n2 1\n255\n", 1, 2, 3, 4, 5, 6),
                ppm("P3\n2 1\n255\n", 1, 2, 3, 4, 5, 6), ppm("P6\n2  1\n255\n", 1, 2, 3, 4, 5, 6),
                ppm("P6\n0 1\n255\n"), ppm("P6\n2 x\n255\n", 1, 2, 3, 4, 5, 6)}) {
            assertThrows(IOException.class, () -> NativeFrame.decode(bad, sha256(bad)));
        }
    }
}
