package app.multidex;

import java.io.IOException;
import java.security.MessageDigest;

/**
 * Bytes that can be fed, a range at a time, into message digests.
 */
interface DigestSource {
    long size();

    /**
     * Feeds length bytes starting at offset into each of digesters.
     */
    void updateDigest(MessageDigest[] digesters, long offset, int length) throws IOException;
}
