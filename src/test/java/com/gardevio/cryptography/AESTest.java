/*
 * Round-trips text and a file through AES with a fixed IV. It checks that a one-character key
 * change fails and that file output grows by exactly the padding.
 */
package com.gardevio.cryptography;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AESTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static AES aes(String key) {
        AES aes = new AES();
        // 16 ASCII bytes, so this is AES-128, and the IV is 16 bytes, one block.
        aes.setEncryptKey(key.getBytes());
        aes.setEncryptIV("fedcba9876543210".getBytes());
        return aes;
    }

    @Test
    public void textRoundTripsAndWrongKeyFails() throws Exception {
        // Korean text and markup check UTF-8 handling and that the plaintext doesn't show through.
        String cipherText = aes("0123456789abcdef").encrypt("업로드 <file_code>0000</file_code>");
        assertFalse(cipherText.contains("file_code"));
        assertEquals("업로드 <file_code>0000</file_code>", aes("0123456789abcdef").decrypt(cipherText));
        try {
            // Only the last character of the key differs, and the padding check is expected to
            // fail with BadPaddingException.
            aes("0123456789abcdeX").decrypt(cipherText);
            throw new AssertionError("decrypted with a wrong key");
        } catch (javax.crypto.BadPaddingException expected) {
        }
    }

    @Test
    public void fileRoundTrips() throws Exception {
        byte[] data = new byte[20000];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
        File plain = tmp.newFile("plain");
        File encrypted = new File(tmp.getRoot(), "encrypted");
        File decrypted = new File(tmp.getRoot(), "decrypted");
        Files.write(plain.toPath(), data);
        aes("0123456789abcdef").encrypt(plain.getPath(), encrypted.getPath());
        // 20000 is a multiple of 16, so PKCS5 adds a whole block: 20000 + 16 - 0 = 20016 bytes.
        assertEquals(20000 + 16 - 20000 % 16, encrypted.length());
        aes("0123456789abcdef").decrypt(encrypted.getPath(), decrypted.getPath());
        assertArrayEquals(data, Files.readAllBytes(decrypted.toPath()));
    }
}
