/*
 * Builds protobuf wire-format bytes by hand to test NativeCrashSummary.parse. The inputs are a
 * full tombstone message, one with no summarised fields, and a set of malformed inputs that must
 * throw IOException. The field overloads and varint produce keys and values, and join concatenates
 * them, so nested messages are built by passing fields as parts.
 */
package dev.miveno.nativehost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class NativeCrashSummaryTest {
    /** A varint field, or a length-delimited field made of the given parts. */
    static byte[] field(int number, long value) {
        // The key is the field number shifted left by 3 with wire type 0; field(6, 42) gives key
        // 0x30 then value 0x2a.
        return join(varint(number << 3), varint(value));
    }

    static byte[] field(int number, String text) {
        return field(number, text.getBytes(StandardCharsets.UTF_8));
    }

    static byte[] field(int number, byte[]... parts) {
        byte[] body = join(parts);
        // Wire type 2 carries a length prefix, so a nested message is its joined fields preceded
        // by their byte count.
        return join(varint(number << 3 | 2), varint(body.length), body);
    }

    static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.writeBytes(part);
        return out.toByteArray();
    }

    static byte[] varint(long value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        do {
            // Seven low bits per byte, with the high bit set while more follow: 300 gives 0xAC
            // 0x02. The unsigned shift makes a negative such as -6 take all ten bytes.
            out.write((int) (value & 0x7f) | (value >>> 7 != 0 ? 0x80 : 0));
            value >>>= 7;
        } while (value != 0);
        return out.toByteArray();
    }

    /** A SIGABRT in thread 42 with an abort message, four causes and two threads. */
    static byte[] tombstone() {
        return join(field(6, 42), field(1, 3), field(10, field(1, 6), field(2, "SIGABRT"), field(3, -6),
                        field(4, "SI_TKILL")),
                field(14, "guest trap"), field(22, 16384),
                field(15, field(1, "first")), field(15, field(1, "second")), field(15, field(1, "third")),
                field(15, field(1, "fourth")),
                field(16, field(1, 7), field(2, field(1, 7), field(2, "RenderThread"), field(4, field(1, 1)))),
                field(16, field(1, 42), field(2, field(1, 42), field(2, "RavenNativeProbe"),
                        field(4, field(1, 255), field(4, "wasm_call"), field(5, 16), field(6, "/lib/libguest.so"),
                                field(8, "abc123")),
                        field(4, field(1, 0x1000), field(6, "/lib/libc.so")))));
    }

    @Test public void summarisesSignalAbortCausesAndTheCrashingThread() throws IOException {
        // The expected text shows that only three of the four causes are kept. Program counters
        // appear in hex (255 as ff). Only thread 42, the one named by field 6, is printed, while
        // thread 7 is left out.
        assertEquals("Android native tombstone:\n"
                + "signal=6 SIGABRT code=-6 SI_TKILL\n"
                + "page_size=16384\n"
                + "Abort message: guest trap\n"
                + "Cause: first\nCause: second\nCause: third\n"
                + "Crashing thread tid=42 RavenNativeProbe\n"
                + "#0 pc ff /lib/libguest.so (wasm_call+16) BuildId=abc123\n"
                + "#1 pc 1000 /lib/libc.so\n", NativeCrashSummary.parse(tombstone()));
    }

    @Test public void reportsWhenNoSupportedFieldIsPresent() throws IOException {
        // Fields 2 and 5 are not among those summarised, so the fixed fallback line is expected.
        assertEquals("Android native tombstone:\nNo supported crash fields found.\n",
                NativeCrashSummary.parse(join(field(2, "fingerprint"), field(5, 1234))));
    }

    @Test public void malformedInputFailsInsteadOfGivingAPartialReport() {
        byte[][] malformed = {
            join(varint(6 << 3 | 2), varint(10), new byte[3]),        // length past the end
            join(field(6, 42), varint(6 << 3)),                         // truncated varint
            join(varint(0), varint(1)),                                 // field 0
            join(varint(7 << 3 | 3)),                                   // group wire type
            join(varint(6 << 3 | 5), new byte[2]),                      // truncated fixed32
            field(6, "x"),                                              // tid sent as bytes
            join(varint(6 << 3), new byte[] {(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff,
                    (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, 0x02}), // varint over 64 bits
            join(varint(6 << 3 | 2), new byte[] {(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff,
                    (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, 0x01}), // negative length
            new byte[8 * 1024 * 1024 + 1],
        };
        for (byte[] input : malformed) assertThrows(IOException.class, () -> NativeCrashSummary.parse(input));
    }
}
