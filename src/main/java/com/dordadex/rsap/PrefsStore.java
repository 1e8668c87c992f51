/*
 * Wraps SharedPreferences so that strings are encrypted by a ValueCipher on write and decrypted on
 * read. Writes collect in one editor that is created when first needed, and they are only saved
 * when commitEdits runs.
 */
package com.dordadex.rsap;

import android.content.SharedPreferences;

// Stores encrypted values into preferences store
public class PrefsStore {
    private final SharedPreferences prefs;
    private final ValueCipher cipher;
    /**
     * Null while no edits are pending; the first putEncrypted creates it and commitEdits saves it
     * and clears it again.
     */
    private SharedPreferences.Editor editor;

    // Creates store
    public PrefsStore(SharedPreferences prefs, ValueCipher cipher) {
        this.prefs = prefs;
        this.cipher = cipher;
        this.editor = null;
    }

    // Completes store operation
    public void commitEdits() {
        if( editor != null ) {
            editor.commit();
            editor = null;
        }
    }

    // Writes key, when editor not active, create one
    public void putEncrypted(String key, String value) {
        // Several puts share this editor, so nothing is saved until commitEdits is called.
        if( editor == null ) {
            editor = prefs.edit();
        }
        String encrypted = cipher.encrypt(value);
        editor.putString(key, encrypted);
    }

    public String getDecrypted(String key, String defaultValue) {
        String val;
        String cipherText = prefs.getString(key, null);
        if( cipherText == null ) {
            val = defaultValue;
        } else {
            try {
                val = cipher.decrypt(cipherText);
            } catch( RsapException e ) {
                // A value that fails to decrypt yields the default, just as a missing key does.
                val = defaultValue;
            }
        }
        return val;
    }
}
