/*
 * Wraps java.util.Base64's standard encoder and decoder, whose decode throws
 * IllegalArgumentException on malformed text, and fills new arrays of the requested length from
 * one shared SecureRandom.
 */
package cn.zentavo.vault;

import java.security.SecureRandom;
import java.util.Base64;

/** Base64 text and random bytes for the vault's keys. */
final class VaultCrypto {
    private static final SecureRandom RANDOM = new SecureRandom();

    static String b64(byte[] bytes) { return Base64.getEncoder().encodeToString(bytes); }

    static byte[] unb64(String text) { return Base64.getDecoder().decode(text); }

    static byte[] random(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    private VaultCrypto() {}
}
