/*
 * Pins AesCrypto to standard AES/CBC/PKCS5Padding with Base64 output. A vector built with the JDK
 * cipher from DEFAULT_KEY and DEFAULT_IV has to equal both encrypt(plain) and encrypt(plain, null,
 * null), and has to decrypt back. A device key and iv pair has to give different ciphertext,
 * round-trip only with the same pair, and yield null for non-Base64 text, an empty string or null
 * input.
 */
package com.wellelia.cloud.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The AES of requests, replies and stored keys. */
@RunWith(RobolectricTestRunner.class)
public class AesCryptoTest {

    @Test
    public void defaultKeyMatchesPlainAesCbcAndDecodesItsOwnVector() throws Exception {
        String plain = "{\"code\":0,\"description\":\"成功\"}";
        // The key and iv are used as their UTF-8 bytes, so each must encode to a length AES
        // accepts; the iv must be 16 bytes.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE,
                new SecretKeySpec(AesCrypto.DEFAULT_KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(AesCrypto.DEFAULT_IV.getBytes(StandardCharsets.UTF_8)));
        String vector = Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));

        assertEquals(vector, AesCrypto.encrypt(plain));
        // Null key and iv fall back to the defaults and give the same vector as the
        // single-argument form.
        assertEquals(vector, AesCrypto.encrypt(plain, null, null));
        assertEquals(plain, AesCrypto.decrypt(vector, null, null));
    }

    @Test
    public void roundTripUnderADevicePairAndNothingUnderAnother() {
        String pubkey = "b1946ac92492d2347c6235b4d2611184";
        String prikey = "prikey-of-box";
        String plain = "密码 wellelia01";
        String sealed = AesCrypto.encrypt(plain, pubkey, prikey);

        assertNotEquals(AesCrypto.encrypt(plain), sealed);
        assertEquals(plain, AesCrypto.decrypt(sealed, pubkey, prikey));
        // Swapping key and iv must not recover the plain text, whether decrypt returns null or
        // other text.
        assertNotEquals(plain, AesCrypto.decrypt(sealed, prikey, pubkey));
        assertNull(AesCrypto.decrypt("not base64 at all!", pubkey, prikey));
        assertNull(AesCrypto.decrypt("", null, null));
        assertNull(AesCrypto.encrypt(null));
    }
}
