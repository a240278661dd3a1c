/*
 * Hashes bytes with SHA-256 and returns the digest as hex.
 */
package com.zoho.remotecontrolplugin.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtil {

    /**
     * Returns the SHA-256 hash of data as lower-case hex.
     */
    public static String getSha256HashString(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
                // %02x writes two lower-case digits per byte, so byte -1 gives ff and 10 gives 0a,
                // and the 32-byte digest gives 64 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
