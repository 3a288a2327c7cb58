/*
 * Checks cryptoxxx: an encrypt and decrypt round trip under one key, a different result under
 * another key, empty text kept empty, the well-known MD5 of abc in lowercase hex, and toHex and
 * fromHex as uppercase pairs per character, with null bytes giving empty text.
 */
package ru.brirerio.crypt;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

public class CryptoxxxTest {

    @Test
    public void encryptThenDecryptGivesTheMessageBack() throws Exception {
        String secret = cryptoxxx.encrypt("key", "call at 10:00");
        assertNotEquals("call at 10:00", secret);
        assertEquals("call at 10:00", cryptoxxx.decrypt("key", secret));
        assertNotEquals("call at 10:00", cryptoxxx.decrypt("other key", secret));
    }

    @Test
    public void emptyMessageGivesEmptyText() throws Exception {
        assertEquals("", cryptoxxx.encrypt("key", ""));
        assertEquals("", cryptoxxx.decrypt("key", ""));
    }

    @Test
    public void md5AndHex() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", cryptoxxx.MD5_encodeHEX("abc"));
        // A is 0x41, B is 0x42 and newline is 0x0A.
        assertEquals("41420A", cryptoxxx.toHex("AB\n"));
        assertEquals("AB\n", cryptoxxx.fromHex("41420A"));
        assertEquals("", cryptoxxx.toHex((byte[]) null));
    }
}
