/*
 * Derives a fixed key from SHA-256 of the Android id and package name joined by "|", as 64
 * lowercase hex characters; the same inputs always give the same key.
 */
package com.dordadex.rsap;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A key naming this device and package.
 */
public class DeviceKey {

    /**
     * A null androidId is concatenated as "null"; a missing SHA-256 provider surfaces as
     * IllegalStateException.
     */
    public static String create(String androidId, String packageName) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((androidId + "|" + packageName).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
