/*
 * Feeds a byte window of a fixed buffer into several message digests. The shared buffer is
 * re-sliced under its lock so that each call gets an independent position and limit.
 */
package app.multidex;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.MessageDigest;

final class ByteBufferDigestSource implements DigestSource {

    private final ByteBuffer buffer;

    public ByteBufferDigestSource(ByteBuffer byteBuffer) {
        // The slice covers the argument's position to its limit, so size() is the remaining count
        // at construction.
        this.buffer = byteBuffer.slice();
    }

    @Override
    public final long size() {
        return (long) this.buffer.capacity();
    }

    @Override
    public final void updateDigest(MessageDigest[] digesters, long offset, int length) {
        ByteBuffer buffer;
        synchronized (this.buffer) {
            ByteBuffer bb = this.buffer;
            int pos = (int) offset;
            ((Buffer) bb).clear();
            ((Buffer) bb).position(pos);
            bb = this.buffer;
            // Offset 10 and length 20 give a window of bytes 10 to 29. A window ending past
            // capacity makes limit() throw.
            int limit = pos + length;
            ((Buffer) bb).limit(limit);
            buffer = this.buffer.slice();
        }

        MessageDigest[] digests = digesters;
        int count = digesters.length;

        for (int i = 0; i < count; ++i) {
            MessageDigest digest = digests[i];
            ((Buffer) buffer).position(0);
            digest.update(buffer);
        }

    }
}
