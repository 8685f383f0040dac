/*
 * Symmetric crypto helpers: AES-CBC decryption of byte arrays and DESede encryption and decryption
 * of Base64 text, each returning null rather than throwing on failure.
 */
package com.jaldelio.playProxy.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {

    /**
     * Returns null when any argument is null or the cipher throws; vec is used whole as the CBC
     * IV.
     */
    public static byte[] decodeAES(byte[] vec, byte[] key, byte[] src) {
        byte[] result = null;
        if (vec == null || key == null || src == null) {
            return result;
        }
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
            // Padding depends only on src's length: 376 bytes (2 × 188) is decrypted with
            // NoPadding, 400 bytes with PKCS5Padding.
            String padding = src.length % 188 != 0 ? "PKCS5Padding" : "NoPadding";
            Cipher cipher = Cipher.getInstance("AES/CBC/" + padding);
            IvParameterSpec iv = new IvParameterSpec(vec, 0, vec.length);
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
            result = cipher.doFinal(src);
        }
        catch (Exception e) {
            LogUtils.error("m3u8", e.toString());
        }
        return result;
    }

    /**
     * Base64-decodes src, decrypts it with DESede and converts the plaintext through
     * CommonUtils.bytesToString; any failure, including bad Base64 or an unusable key, is logged
     * and returns null.
     */
    public static String decrypt3DES(String src, byte[] key) {
        try {
            SecretKeySpec secretKey = new SecretKeySpec(key, "DESede/ECB/PKCS5Padding");
            Cipher cipher = Cipher.getInstance("DESede");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            byte[] result = cipher.doFinal(Base64.decode(src, Base64.DEFAULT));
            return CommonUtils.bytesToString(result);
        }
        catch (Exception e) {
            LogUtils.error("CryptoUtils", e.toString());
            return null;
        }
    }

    /**
     * Inverse of decrypt3DES, returning single-line Base64 (NO_WRAP); failures return null without
     * logging.
     */
    public static String encrypt3DES(String src, byte[] key) {
        try {
            SecretKeySpec secretKey = new SecretKeySpec(key, "DESede/ECB/PKCS5Padding");
            Cipher cipher = Cipher.getInstance("DESede");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            byte[] result = cipher.doFinal(CommonUtils.stringToBytes(src));
            return new String(Base64.encode(result, Base64.NO_WRAP));
        }
        catch (Exception e) {
            return null;
        }
    }
}
