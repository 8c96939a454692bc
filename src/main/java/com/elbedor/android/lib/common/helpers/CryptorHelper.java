package com.elbedor.android.lib.common.helpers;

import java.nio.charset.Charset;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;
import org.cryptonode.jncryptor.JNCryptor;

public class CryptorHelper {

    private final static String KEY = "<ENCRYPTION_KEY>";


    /**
     * Encrypt some data
     * @param data data to encrypt
     * @return encrypted data or null if encryption failed
     */
    public static byte[] encrypt(String data) {
        JNCryptor cryptor = new AES256JNCryptor();
        // Both directions use UTF-8, so decrypt(encrypt(s)) gives back s. A null data throws here,
        // before the try block.
        byte[] dataBytes = data.getBytes(Charset.forName("UTF-8"));
        try {
            // KEY is used as a password; any CryptorException is printed and turns into null.
            byte[] encryptedData = cryptor.encryptData(dataBytes, KEY.toCharArray());
            return encryptedData;
        } catch (CryptorException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     *
     * Decrypt some data
     * @param encryptedData data to decrypt
     * @return decrypted data or null if decryption failed
     */
    public static String decrypt(byte[] encryptedData) {
        JNCryptor cryptor = new AES256JNCryptor();
        try {
            // Needs the same KEY that encrypt used. A wrong key or altered bytes raise
            // CryptorException, so the method returns null.
            byte[] decryptedData = cryptor.decryptData(encryptedData, KEY.toCharArray());
            String data = new String(decryptedData, Charset.forName("UTF-8"));
            return data;
        } catch (CryptorException e) {
            e.printStackTrace();
            return null;
        }
    }

}
