/*
 * Decodes an Android tombstone protobuf into a short text report. parse walks the top-level fields
 * with Wire and hands nested messages to signal, threadEntry and frame. It then writes the signal,
 * page size, abort message, up to three causes and the frames of the thread whose id matches the
 * crashing tid. Wire is a cursor over a byte window, and each nested message gets its own Wire
 * over a sub-range of the same array. After every next() the field must be consumed by one of
 * number, child, text or skip before next() is called again. Malformed or oversized input ends in
 * an IOException, not in a partial report.
 */
package dev.miveno.nativehost;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Converts an Android tombstone protobuf to a short textual report. */
final class NativeCrashSummary {
    private NativeCrashSummary() {}

    /**
     * Each field number selects a handler, and numbers not listed fall to skip, so unknown fields
     * are stepped over by their wire type. Caps bound the output: at most 3 causes of 2048 bytes,
     * 128 threads, 32 frames per thread and 8192 bytes of abort message.
     */
    static String parse(byte[] protobuf) throws IOException {
        if (protobuf.length > 8 * 1024 * 1024) {
            throw new IOException("Native crash report exceeds the 8 MiB limit");
        }
        Wire tombstone = new Wire(protobuf, 0, protobuf.length);
        long crashTid = 0;
        long pageSize = 0;
        String abortMessage = "";
        String signal = "";
        List<ThreadInfo> threads = new ArrayList<>();
        List<String> causes = new ArrayList<>();
        while (tombstone.next()) {
            switch (tombstone.field) {
                // Read as a varint; a field 6 that has any other wire type makes require throw.
                case 6: crashTid = tombstone.number(); break;
                case 10: signal = signal(tombstone.child()); break;
                case 14: abortMessage = tombstone.text(8192); break;
                // Only field 1 of each cause message is kept; once three causes are stored, every
                // later cause is still walked, but all its fields are skipped.
                case 15: {
                    Wire cause = tombstone.child();
                    while (cause.next()) {
                        if (cause.field == 1 && causes.size() < 3) {
                            causes.add(cause.text(2048));
                        } else {
                            cause.skip();
                        }
                    }
                    break;
                }
                // Thread entries past the 128th are skipped whole, without being decoded.
                case 16:
                    if (threads.size() >= 128) {
                        tombstone.skip();
                    } else {
                        threads.add(threadEntry(tombstone.child()));
                    }
                    break;
                case 22: pageSize = tombstone.number(); break;
                default: tombstone.skip(); break;
            }
        }

        StringBuilder report = new StringBuilder("Android native tombstone:\n");
        if (!signal.isEmpty()) {
            report.append(signal).append('\n');
        }
        if (pageSize != 0) {
            report.append("page_size=").append(pageSize).append('\n');
        }
        if (!abortMessage.isEmpty()) {
            report.append("Abort message: ").append(abortMessage).append('\n');
        }
        for (String cause : causes) {
            report.append("Cause: ").append(cause).append('\n');
        }
        // Only the first thread whose id equals crashTid is printed, and with no match no thread
        // section appears. If field 6 was absent, crashTid stays 0, so a thread with id 0 would
        // match.
        for (ThreadInfo thread : threads) {
            if (thread.id != crashTid) {
                continue;
            }
            report.append("Crashing thread tid=").append(crashTid)
                    .append(" ").append(thread.name).append('\n');
            for (String frame : thread.frames) {
                report.append(frame).append('\n');
            }
            break;
        }
        // True when nothing was appended after the heading, e.g. for an empty array, where next()
        // returns false at once. A present field 10 always counts, since signal() never returns an
        // empty string.
        if (report.length() == "Android native tombstone:\n".length()) {
            report.append("No supported crash fields found.\n");
        }
        return report.toString();
    }

    private static String signal(Wire wire) throws IOException {
        long number = 0;
        long code = 0;
        String name = "";
        String codeName = "";
        while (wire.next()) {
            switch (wire.field) {
                case 1: number = wire.number(); break;
                case 2: name = wire.text(128); break;
                case 3: code = wire.number(); break;
                case 4: codeName = wire.text(128); break;
                default: wire.skip();
            }
        }
        // The int cast recovers negative codes: a negative int32 travels as a sign-extended 64-bit
        // varint, so -6 arrives as 0xFFFFFFFFFFFFFFFA and prints as -6.
        return "signal=" + number + " " + name + " code=" + (int) code + " " + codeName;
    }

    /**
     * Reads one field-16 entry as a key (field 1) and a value message (field 2). Both can set the
     * id, and whichever comes later in the bytes wins.
     */
    private static ThreadInfo threadEntry(Wire entry) throws IOException {
        ThreadInfo thread = new ThreadInfo();
        while (entry.next()) {
            if (entry.field == 1) {
                thread.id = entry.number();
            } else if (entry.field == 2) {
                Wire value = entry.child();
                while (value.next()) {
                    if (value.field == 1) {
                        thread.id = value.number();
                    } else if (value.field == 2) {
                        thread.name = value.text(256);
                    } else if (value.field == 4 && thread.frames.size() < 32) {
                        // The list size before the add is the frame's index, so frames are
                        // numbered #0, #1, and so on, in arrival order.
                        thread.frames.add(frame(value.child(), thread.frames.size()));
                    } else {
                        value.skip();
                    }
                }
            } else {
                entry.skip();
            }
        }
        return thread;
    }

    /**
     * Formats one frame: pc 0x1a2b, file /a.so, function f and offset 16 give "#0 pc 1a2b /a.so
     * (f+16)". pc prints as unsigned hex, so addresses with the top bit set do not show a minus
     * sign.
     */
    private static String frame(Wire wire, int index) throws IOException {
        long pc = 0;
        long symbolOffset = 0;
        String function = "";
        String file = "";
        String buildId = "";
        while (wire.next()) {
            switch (wire.field) {
                case 1: pc = wire.number(); break;
                case 4: function = wire.text(1024); break;
                case 5: symbolOffset = wire.number(); break;
                case 6: file = wire.text(1024); break;
                case 8: buildId = wire.text(128); break;
                default: wire.skip();
            }
        }
        return "#" + index
                + " pc " + Long.toUnsignedString(pc, 16)
                + " " + file
                + (function.isEmpty() ? "" : " (" + function + "+" + symbolOffset + ")")
                + (buildId.isEmpty() ? "" : " BuildId=" + buildId);
    }

    /**
     * Per-thread data; id stays 0 and name stays empty when their fields are absent.
     */
    private static final class ThreadInfo {
        long id;
        String name = "";
        final List<String> frames = new ArrayList<>();
    }

    /** Minimal protocol-buffer decoder for the fixed, accepted subset of tombstone.proto. */
    private static final class Wire {
        private final byte[] data;
        /**
         * position moves forward inside the fixed window up to end, so a child never reads past
         * the range its parent gave it.
         */
        private int position;
        private final int end;
        /**
         * field and type hold the last key read by next(). pending is true from next() until the
         * value is consumed, and next() throws while it is still set.
         */
        private int field;
        private int type;
        private boolean pending;

        Wire(byte[] data, int position, int end) {
            this.data = data;
            this.position = position;
            this.end = end;
        }

        /**
         * Returns false only when the window is used up exactly. Keys below 8 mean field number 0
         * and are rejected, as are keys above 32 bits. Example: key byte 0x30 = 48 gives field 6,
         * type 0.
         */
        boolean next() throws IOException {
            if (pending) {
                throw new IOException("Unread protobuf field");
            }
            if (position == end) {
                return false;
            }

            long key = varint();
            if (key < 8 || key > 0xFFFF_FFFFL) {
                throw new IOException("Invalid protobuf field key");
            }
            field = (int) (key >>> 3);
            type = (int) (key & 7);
            pending = true;
            return true;
        }

        long number() throws IOException {
            require(0);
            pending = false;
            return varint();
        }

        /**
         * The parent moves past the whole payload before returning. The child can therefore be
         * read fully, in part or not at all without throwing the parent out of step.
         */
        Wire child() throws IOException {
            require(2);
            int length = length();
            int childStart = position;
            position += length;
            pending = false;
            return new Wire(data, childStart, position);
        }

        /**
         * Bytes beyond byteLimit are dropped but still consumed, because child() has already moved
         * past the full length.
         */
        String text(int byteLimit) throws IOException {
            Wire value = child();
            int textLength = Math.min(value.end - value.position, byteLimit);
            return new String(data, value.position, textLength, StandardCharsets.UTF_8);
        }

        /**
         * Wire types 0, 1, 2 and 5 are stepped over by their encoded size; types 3, 4, 6 and 7
         * throw.
         */
        void skip() throws IOException {
            if (!pending) {
                throw new IOException("Truncated protobuf field");
            }
            switch (type) {
                case 0: varint(); break;
                case 1: advance(8); break;
                case 2: advance(length()); break;
                case 5: advance(4); break;
                default: throw new IOException("Desteklenmeyen protobuf wire type " + type);
            }
            pending = false;
        }

        private void require(int expected) throws IOException {
            if (!pending || type != expected) {
                throw new IOException("Beklenmeyen protobuf wire type");
            }
        }

        /**
         * The varint can come back negative when its tenth byte sets bit 63, hence the value < 0
         * test. The bound against end - position keeps every child and skip inside this window.
         */
        private int length() throws IOException {
            long value = varint();
            if (value < 0 || value > end - position) {
                throw new IOException("Truncated or overflowing protobuf field");
            }
            return (int) value;
        }

        /**
         * Compares against the remaining byte count instead of adding to position first, so a
         * large amount cannot overflow the int.
         */
        private void advance(int amount) throws IOException {
            if (amount > end - position) {
                throw new IOException("Truncated protobuf field");
            }
            position += amount;
        }

        /**
         * Little-endian base 128: each byte adds its low 7 bits at shift*7, and a clear high bit
         * ends the number, e.g. 0x96 0x01 gives 22 + (1 << 7) = 150. The tenth byte may only be 0
         * or 1, since it lands at bit 63 and only one bit of the long is left.
         */
        private long varint() throws IOException {
            long value = 0;
            for (int shift = 0; shift < 10; shift++) {
                if (position >= end) {
                    throw new IOException("Eksik protobuf varint");
                }
                int next = data[position++] & 0xff;
                if (shift == 9 && next > 1) {
                    throw new IOException("Overflowing protobuf varint");
                }
                value |= ((long) (next & 0x7f)) << (shift * 7);
                if ((next & 0x80) == 0) {
                    return value;
                }
            }
            throw new IOException("Invalid protobuf varint");
        }
    }
}
