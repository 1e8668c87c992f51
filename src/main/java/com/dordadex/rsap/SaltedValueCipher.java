/*
 * Encrypts stored strings with AES-CBC under a 256-bit key from PBKDF2-HmacSHA1, with salt plus
 * deviceId as the password and key as the PBKDF2 salt. Each encryption uses a fresh random 16-byte
 * IV placed before the ciphertext, and the result is Base64 without line breaks. decrypt checks
 * for a fixed prefix inside the plaintext, so text made under another key is rejected even when
 * its padding happens to check out.
 */
package com.dordadex.rsap;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with a key derived (PBKDF2) from the salt and the device id; the key bytes salt the
 * derivation. Text it didn't make fails to decrypt.
 */
public class SaltedValueCipher implements ValueCipher {
    /**
     * Added before encrypting and stripped after decrypting; decrypt checks for it.
     */
    private static final String MARK = "rsap|";
    private final SecretKeySpec secret;
    /**
     * A fresh IV per call makes equal values encrypt differently.
     */
    private final SecureRandom random = new SecureRandom();

    public SaltedValueCipher(byte[] key, String salt, String deviceId) {
        try {
            // 1024 iterations, 256-bit output.
            byte[] derived = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(new PBEKeySpec((salt + deviceId).toCharArray(), key, 1024, 256))
                    .getEncoded();
            secret = new SecretKeySpec(derived, "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String encrypt(String value) {
        try {
            byte[] iv = new byte[16];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secret, new IvParameterSpec(iv));
            // Output is IV then ciphertext: a 3-character value plus the 5-character mark is 8
            // bytes, padded to 16, so 32 bytes in all and 44 Base64 characters.
            byte[] body = cipher.doFinal((MARK + value).getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + body.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(body, 0, out, iv.length, body.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String decrypt(String cipherText) throws RsapException {
        try {
            byte[] in = Base64.decode(cipherText, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The first 16 bytes are the IV; input shorter than that throws
            // IllegalArgumentException here, which is caught below.
            cipher.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(in, 0, 16));
            String text = new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
            if (!text.startsWith(MARK))
                throw new RsapException("not ours");
            return text.substring(MARK.length());
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // Bad Base64 and any cipher or padding failure both surface as RsapException carrying
            // the message.
            throw new RsapException(e.getMessage());
        }
    }
}
