/*
 * Encrypts a string's UTF-8 bytes with AES in CBC mode with PKCS5 padding, using the fixed key
 * ASE_KEY and the fixed IV VIPARA. It returns the ciphertext either as Base64 text or as raw
 * bytes. Both methods rebuild the key, IV and Cipher on every call, so they share no mutable
 * state.
 */
package com.jalroto.amsu_lib_ble2.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesEncodeUtil {
    // aes加密密钥
    private final static String ASE_KEY = "YOUR_AES_KEY_016";
    // aes加密偏移量
    public final static String VIPARA = "AES00IVPARAMETER";

    // 加密时的编码
    public final static String bm = "UTF-8";

    public static String encrypt(String encryptString) {
        String encrypt = "";
        try {
            // The IV bytes come from the platform default charset, and CBC needs exactly 16 of
            // them; otherwise init throws and the catch returns the empty result.
            IvParameterSpec zeroIv = new IvParameterSpec(VIPARA.getBytes());
            SecretKeySpec keySpec = new SecretKeySpec(ASE_KEY.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, zeroIv);
            // PKCS5 padding always adds at least one byte and rounds up to the next 16-byte block:
            // "1" (1 byte) gives 16 bytes, and a 16-byte input gives 32.
            byte[] encryptedData = cipher.doFinal(encryptString.getBytes(bm));
            System.out.println("encryptedData:"+encryptedData.length);
            System.out.println(new String(encryptedData));
            // With Base64.DEFAULT, long output is wrapped and the text ends in a line break.
            encrypt = Base64.encodeToString(encryptedData,Base64.DEFAULT);
        } catch (Exception e) {
            // Any failure leaves the empty string as the result instead of throwing.
            e.printStackTrace();
        }

        return encrypt;
    }
    /**
     * Does the same encryption as encrypt but returns the raw ciphertext, and null on any failure.
     */
    public static byte[] encryptReturnBytes(String encryptString) {
        byte[] encryptedData = null;
        try {
            IvParameterSpec zeroIv = new IvParameterSpec(VIPARA.getBytes());
            SecretKeySpec keySpec = new SecretKeySpec(ASE_KEY.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, zeroIv);
            encryptedData = cipher.doFinal(encryptString.getBytes(bm));
            System.out.println("encryptedData:"+encryptedData.length);
            System.out.println(new String(encryptedData));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return encryptedData;
    }

    public static void main(String[] args) throws Exception {


        System.out.println("加密前：" + "1");
        // Prints the Base64 ciphertext of "1" as a manual check.
        String encryptString = encrypt("1");
        System.out.println("加密后：" + new String(encryptString));
        byte[] asas = "vpmsfyLyORC4Cy50LU75qA==".getBytes();
    }
}
