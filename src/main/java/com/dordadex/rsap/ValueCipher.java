/*
 * Declares the string encryption pair that PrefsStore uses; decryption can fail with
 * RsapException.
 */
package com.dordadex.rsap;

public interface ValueCipher {
    String encrypt(String value);
    String decrypt(String cipherText) throws RsapException;
}
