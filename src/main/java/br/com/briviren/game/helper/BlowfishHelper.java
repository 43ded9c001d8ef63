package br.com.briviren.game.helper;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class BlowfishHelper {

    /**
     * Empty char array
     */
    public static final char[] EMPTY_CHARS = {};

    public static final char[] LOGIN_PASSWORD_KEY = {
    };

    /**
     * Encrypt the data using Blowfish algorithm
     * @param key the array with key for encrypt
     * @param data The data to encrypt
     * @return The data encrypted
     * @throws InvalidKeyException Invalid key exception
     * @throws NoSuchAlgorithmException No algorithm exception
     * @throws BadPaddingException Bad padding exception
     * @throws IllegalBlockSizeException Illegal block size exception
     * @throws NoSuchPaddingException No padding exception
     */
    public static String encrypt(char[] key, String data) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        byte[] raw = new byte[key.length];
        for (int i=0; i<key.length; i++) {
            raw[i] = (byte) (key[i] & 0xFF);
        }

        SecretKeySpec skeySpec = new SecretKeySpec(raw, "Blowfish");

        Cipher cipher = Cipher.getInstance("Blowfish/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);

        byte[] dataArray = data.getBytes();

        if (dataArray.length % 8 != 0) {
            byte[] newDataArray = new byte[dataArray.length + 8 - (dataArray.length % 8)];
            System.arraycopy(dataArray, 0, newDataArray, 0, dataArray.length);
            dataArray = newDataArray;
        }

        final byte[] encrypted = cipher.doFinal(dataArray);
        return new String(Base64.encode(encrypted, Base64.DEFAULT));
    }
}
