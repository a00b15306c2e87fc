/*
 * Presents numbered parts, fetched one at a time through an Opener, as one continuous input
 * stream. Parts are opened lazily in index order from 0 to count-1. Each part is closed once it
 * reports end of stream, and the next part is opened on the following loop pass. The single-byte
 * read goes through the bulk read, and close releases only the part that is currently open.
 */
package dev.miveno.nativehost;

import java.io.IOException;
import java.io.InputStream;

final class BundledDataStream extends InputStream {
    interface Opener {
        InputStream open(int part) throws IOException;
    }

    private final int count;
    private final Opener opener;
    private final byte[] single = new byte[1];
    private int index;
    private InputStream current;
    private boolean closed;

    BundledDataStream(int count, Opener opener) throws IOException {
        // Accepts 1 to 64 parts, so the opener is only ever asked for indices 0 to 63.
        if (count < 1 || count > 64) throw new IOException("Invalid bundled data part count");
        this.count = count;
        this.opener = opener;
    }

    @Override
    public int read() throws IOException {
        int result = read(single, 0, 1);
        return result == -1 ? -1 : single[0] & 0xFF;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        // A call can return fewer bytes than asked even when later parts hold more, because it
        // returns at the first part that yields data.
        if (offset < 0 || length < 0 || offset > buffer.length - length) throw new IndexOutOfBoundsException();
        if (closed) throw new IOException("Bundled stream closed");
        if (length == 0) return 0;
        while (index < count) {
            if (current == null) {
                current = opener.open(index);
                if (current == null) throw new IOException("Missing bundled data part");
            }
            int result = current.read(buffer, offset, length);
            if (result != -1) return result;
            // An empty part is closed and skipped in the same call rather than returned as a
            // zero-byte read.
            current.close();
            current = null;
            index++;
        }
        return -1;
    }

    @Override
    public void close() throws IOException {
        closed = true;
        if (current != null) {
            InputStream stream = current;
            current = null;
            stream.close();
        }
    }
}
