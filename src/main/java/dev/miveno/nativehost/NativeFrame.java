/*
 * Checks a binary PPM image against an expected SHA-256 hex digest, then decodes it into opaque
 * ARGB ints in file order. The digest must match before any parsing. The header must be exactly
 * P6, then width and height with a single space between them, then 255, each line ending in a
 * newline.
 */
package dev.miveno.nativehost;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/** SHA-256-verified RGB24 PPM frame. */
final class NativeFrame {
    final int width;
    final int height;
    final int[] pixels;

    private NativeFrame(int width, int height, int[] pixels) {
        this.width = width;
        this.height = height;
        this.pixels = pixels;
    }

    static NativeFrame decode(byte[] ppm, String expectedSha256) throws IOException {
        if (ppm.length > 16 * 1024 * 1024) {
            throw new IOException("Native image exceeds the size limit");
        }
        try {
            StringBuilder actual = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(ppm)) {
                actual.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            }
            if (!actual.toString().equals(expectedSha256)) {
                throw new IOException("Image does not match this test report");
            }
        } catch (NoSuchAlgorithmException error) {
            throw new IOException(error);
        }

        // Scans at most the first 80 bytes for three newlines; offset ends just past the third
        // one, at the first pixel byte. Example: "P6\n2 2\n255\n" gives offset 11.
        int offset = 0, newlines = 0;
        while (offset < Math.min(ppm.length, 80) && newlines < 3) {
            if (ppm[offset++] == '\n') {
                newlines++;
            }
        }
        if (newlines != 3) {
            throw new IOException("Invalid native image header");
        }
        String[] header = new String(ppm, 0, offset, StandardCharsets.US_ASCII).split("\n");
        if (header.length != 3 || !header[0].equals("P6") || !header[2].equals("255")) {
            throw new IOException("Invalid native image format");
        }
        String[] size = header[1].split(" ");
        if (size.length != 2) {
            throw new IOException("Invalid image dimensions");
        }
        int frameWidth;
        int frameHeight;
        try {
            frameWidth = Integer.parseInt(size[0]);
            frameHeight = Integer.parseInt(size[1]);
        } catch (NumberFormatException error) {
            throw new IOException("Invalid image dimensions", error);
        }
        // The long product avoids int overflow. The bytes after the header must be exactly three
        // per pixel: a 2x2 image needs 12.
        long pixelCount = (long) frameWidth * frameHeight;
        if (frameWidth < 1 || frameWidth > 8192 || frameHeight < 1 || frameHeight > 8192
                || pixelCount * 3 != ppm.length - offset) {
            throw new IOException("Incomplete or invalid native image");
        }

        int[] pixels = new int[(int) pixelCount];
        for (int i = 0; i < pixels.length; i++, offset += 3) {
            // Bytes 0x12 0x34 0x56 become 0xff123456, with alpha always 0xff.
            pixels[i] = 0xff000000 | ((ppm[offset] & 0xff) << 16)
                    | ((ppm[offset + 1] & 0xff) << 8) | (ppm[offset + 2] & 0xff);
        }
        return new NativeFrame(frameWidth, frameHeight, pixels);
    }
}
