/*
 * Checks CACrypt's SHA-256 hex digest and its AES-128 encryption in ECB and CBC mode. Each
 * encryption is pinned to a known Base64 result and decrypted back, and the test also checks that
 * an unsupported mode value is refused.
 */
package com.alderel.cafeaturekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CACryptTest {
    /**
     * Sixteen ASCII characters give the 16 bytes AES-128 needs; the IV below is likewise one
     * 16-byte block and is passed only in CBC mode, while ECB gets null.
     */
    private static final String KEY = "0123456789abcdef";
    private static final String IV = "fedcba9876543210";
    /**
     * Twelve bytes in UTF-8, so one padded block: each expected ciphertext is 24 Base64
     * characters, which is 16 bytes.
     */
    private static final String TEXT = "hello 你好";

    @Test
    public void sha256OfAKnownInput() throws Exception {
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                CACrypt.sha256("abc"));
    }

    @Test
    public void aesEcbAndCbcGiveTheKnownCipherTextAndTurnBack() throws Exception {
        String ecb = CACrypt.AES128Crypt(CACrypt.Operation.ENCRYPT, CACrypt.Mode.ECB, KEY, null, TEXT);
        assertEquals("eykPv0eJuEWWaHSQMB1L0Q==", ecb);
        assertEquals(TEXT, CACrypt.AES128Crypt(CACrypt.Operation.DECRYPT, CACrypt.Mode.ECB, KEY,
                null, ecb));

        String cbc = CACrypt.AES128Crypt(CACrypt.Operation.ENCRYPT, CACrypt.Mode.CBC, KEY, IV, TEXT);
        assertEquals("Wfcf7cxXBUcok+wvEO9tng==", cbc);
        assertEquals(TEXT, CACrypt.AES128Crypt(CACrypt.Operation.DECRYPT, CACrypt.Mode.CBC, KEY,
                IV, cbc));
    }

    @Test
    public void anUnsupportedModeIsRefused() {
        assertThrows(IllegalArgumentException.class, () -> CACrypt.Mode.fromRawValue(2));
    }
}
