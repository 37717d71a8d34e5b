/*
 * Checks the two encode-and-read pairs of Cipher.INSTANCE: encrypt reads back what encryptA wrote
 * and decrypt reads back what encryptB wrote, both encoders change a non-empty string, and all
 * four methods return null for null.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The question store's text encoding: what one side writes, the other reads back. */
public class CipherTest {

    @Test
    public void bothFormsReadBackWhatWasWrittenAndPassNullThrough() {
        Cipher cipher = Cipher.INSTANCE;
        // The inputs cover plain ASCII, accented letters with guillemets and a dash, CJK
        // characters, a surrogate-pair emoji and the empty string.
        for (String s : new String[] {"Which river flows through Cairo?", "Größe «Zürich» — 東京 \uD83C\uDF0D", ""}) {
            assertEquals(s, cipher.encrypt(cipher.encryptA(s)));
            assertEquals(s, cipher.decrypt(cipher.encryptB(s)));
        }
        String plain = "The Nile";
        assertNotEquals(plain, cipher.encryptA(plain));
        assertNotEquals(plain, cipher.encryptB(plain));
        assertNull(cipher.encryptA(null));
        assertNull(cipher.encryptB(null));
        assertNull(cipher.encrypt(null));
        assertNull(cipher.decrypt(null));
    }
}
