package com.callavo.smartlife.util;

import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static helpers for hex conversion and AES/CBC with PKCS5 padding.
 */
public class CryptoUtil {

    /**
     * Convert from bytes to hex
     * @param bytes The source bytes for converting to hex
     * @return The conversion result in hex
     */
    public static String toHex(byte[] bytes) {
        // Each byte becomes two hex characters, so the buffer is sized exactly.
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        Formatter formatter = new Formatter(sb);
        for (byte b : bytes) {
            // "%02x" zero-pads and formats a negative byte unsigned: 10 gives "0a" and -1 gives
            // "ff".
            formatter.format("%02x", b);
        }
        formatter.close();
        return sb.toString();
    }

    /**
     * Convert from hex to bytes
     * @param string The source hex for converting to bytes
     * @return The conversion result in bytes
     */
    public static byte[] fromHex(char[] string) {
        // An odd-length input drops its last character: "abc" yields the single byte 0xab.
        byte[] ret = new byte[string.length/2];
        for (int i=0; i<ret.length; i++) {
            // The first character is the high nibble: "3f" gives (3 << 4) | 15 = 63.
            ret[i] = (byte) ((Character.digit(string[i*2],16)<<4) | Character.digit(string[i*2+1],16));
        }
        return ret;
    }

    /**
     * Encrypt by using AES
     * @param iv Initialize vector
     * @param key Secrete key
     * @param text Text for AES encryption
     * @return Encrypted text in AES
     * @throws InvalidAlgorithmParameterException Invalid AES parameters
     * @throws InvalidKeyException Invalid AES key
     * @throws NoSuchAlgorithmException AES algorithm does not exist.
     * @throws BadPaddingException AES encrypt error
     * @throws IllegalBlockSizeException Data size doesn't meet AES requirement
     * @throws NoSuchPaddingException AES padding error
     */
    public static byte[] encryptAes(byte[] iv, byte[] key, byte[] text) throws
                                                                        InvalidAlgorithmParameterException,
                                                                        InvalidKeyException,
                                                                        NoSuchAlgorithmException,
                                                                        BadPaddingException,
                                                                        IllegalBlockSizeException,
                                                                        NoSuchPaddingException {

        /*Initialize IndVector and SecreteKey */
        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
        // AES accepts only 16, 24 or 32 byte keys; any other length fails in init with
        // InvalidKeyException.
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");

        /* Init Cipher */
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // CBC needs a 16-byte IV, otherwise init throws InvalidAlgorithmParameterException.
        cipher.init(Cipher.ENCRYPT_MODE,secretKeySpec,ivParameterSpec);
        // PKCS5 padding always adds 1 to 16 bytes: 20 bytes of text encrypt to 32, and 16 bytes
        // also to 32.
        byte[] encryptedData = cipher.doFinal(text);
        // Returns Base64 ASCII bytes with no line breaks, not raw ciphertext: 32 bytes become 44
        // characters.
        return Base64.encode(encryptedData,Base64.NO_WRAP);
    }

    /**
     * Decrypt AES by AES
     * @param iv Initialize vector
     * @param key Secrete key
     * @param data Data for AES decryption
     * @return Decrypted text in AES
     * @throws InvalidAlgorithmParameterException  Invalid AES parameters
     * @throws InvalidKeyException Invalid AES key
     * @throws NoSuchAlgorithmException AES algorithm does not exist
     * @throws BadPaddingException AES encrypt error
     * @throws IllegalBlockSizeException Data size doesn't meet AES requirement
     * @throws NoSuchPaddingException AES padding error
     */
    public static String decryptAes(byte[] iv, byte[] key, byte[] data) throws
                                                                        InvalidAlgorithmParameterException,
                                                                        InvalidKeyException,
                                                                        NoSuchAlgorithmException,
                                                                        BadPaddingException,
                                                                        IllegalBlockSizeException,
                                                                        NoSuchPaddingException {
        /*Init IvParameter and SecretKey */
        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
        // Key and IV must match the ones used to encrypt, or doFinal fails with
        // BadPaddingException or returns garbage.
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

        // data goes straight to the cipher, so output from encryptAes must be Base64-decoded
        // before it is passed in.
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec,ivParameterSpec);
        // Bytes are decoded with the platform default charset, which is UTF-8 on Android.
        return new String(cipher.doFinal(data));
    }
}
