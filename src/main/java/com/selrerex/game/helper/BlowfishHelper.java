/*
 * Encrypts and decrypts strings with Blowfish in ECB mode without cipher padding, taking keys as
 * char arrays and exchanging ciphertext as Base64 text. Encoding zero-pads the plaintext to whole
 * 8-byte blocks, and decoding reverses the steps and trims the result, which drops those zeros.
 */
package com.selrerex.game.helper;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class BlowfishHelper {
    public static final char[] BlowfishKey_WNTS = {
    };
    public static final char[] BlowfishKey_LauncherAPI = {
    };

    private static byte[] charArrayToByteArray(char[] chars) {
        byte[] bytes = new byte[chars.length];
        for (int i = 0; i < chars.length; i++) {
            // Only the low byte of each char is kept, so chars above 0xFF lose their high bits.
            bytes[i] = (byte) (chars[i] & 0xff);
        }
        return bytes;
    }

    // Zero-pads the text bytes up to a multiple of the 8-byte block size
    private static byte[] padding(String txt) {
        byte[] bytes = txt.getBytes();
        if (bytes.length % 8 != 0) {
            // For example, 13 bytes become 13 + 8 - 5 = 16, while lengths that are already
            // multiples of 8, including 0, are left unchanged.
            byte[] padded = new byte[bytes.length + 8 - bytes.length % 8];
            System.arraycopy(bytes, 0, padded, 0, bytes.length);
            bytes = padded;
        }
        return bytes;
    }

    public static String encodeAsString(char[] key, String param) throws Exception {
        SecretKeySpec keySpec = new SecretKeySpec(charArrayToByteArray(key), "Blowfish");
        Cipher cipher = Cipher.getInstance("Blowfish/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec);
        // NoPadding accepts only whole blocks, which padding() guarantees.
        byte[] encrypted = cipher.doFinal(padding(param));
        return new String(Base64.encode(encrypted, Base64.DEFAULT));
    }

    public static String decodeAsString(char[] key, String param) throws Exception {
        byte[] decoded = Base64.decode(param, Base64.DEFAULT);
        SecretKeySpec keySpec = new SecretKeySpec(charArrayToByteArray(key), "Blowfish");
        Cipher cipher = Cipher.getInstance("Blowfish/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, keySpec);
        // If the decoded input length is not a multiple of 8, doFinal throws.
        byte[] decrypted = cipher.doFinal(decoded);
        // trim() strips the zero bytes added by padding(), and it also strips any leading or
        // trailing whitespace of the original text.
        return new String(decrypted).trim();
    }
}
