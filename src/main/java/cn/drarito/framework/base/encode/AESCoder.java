/*
 * Encrypts and decrypts strings with AES in ECB mode with PKCS5 padding, and passes ciphertext as
 * Base64 text without line wrapping. The default 16-byte key is built from a local byte table and
 * TripleDesCodec.defaultKey, and then each byte is raised by 2. A separate login-key string is
 * built by interleaving two other derived byte arrays.
 */
package cn.drarito.framework.base.encode;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

import crypto.Base64Util;
import crypto.TripleDesCodec;
import cn.drarito.mobile.tv.utils.StringUtils;

public abstract class AESCoder {

    private static final String algorithm = "AES";
    /**
     * PKCS5 padding rounds ciphertext up to the next 16-byte block, so 5 input bytes give 16 bytes
     * and exactly 16 input bytes give 32.
     */
    private static final String transformation = algorithm+"/ECB/PKCS5Padding";

    private static final byte[] encodedKeyPartA = {0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
    private static byte[] cachedKey = null;
    private static String loginKey;

    private static final byte[] encodedKeyPartB = {0x00, 0x00,0x00,0x00,0x00,0x00,0x00,0x00};

    /**
     * Subtracts each byte's index from it unless byte plus index reaches 127: 10 at index 3
     * becomes 7, while 126 at index 1 stays 126.
     */
    private static byte[] getKeyPartA() {
        byte[] defaultKeyPartA = new byte[encodedKeyPartA.length];
        int offset = 0;
        for (int b : encodedKeyPartA) {
            if (b + offset < 127) {
                b -= offset;
            }
            defaultKeyPartA[offset] = (byte) b;
            offset++;
        }
        return defaultKeyPartA;
    }

    /**
     * Adds each index to the matching byte of TripleDesCodec.secondaryKey, so 5 at index 2 becomes
     * 7; the byte cast wraps on overflow.
     */
    private static byte[] getKeyPartB() {
        byte[] defaultKeyPartB = new byte[TripleDesCodec.secondaryKey.length];
        int offset = 0;
        for (byte b : TripleDesCodec.secondaryKey) {
            defaultKeyPartB[offset] = (byte) (b + offset);
            offset++;
        }
        return defaultKeyPartB;
    }

    private static byte[] decryptWithDefaultKey(byte[] data) throws Exception {
        Key k = toSecretKey(getDefaultKey());
        Cipher c = Cipher.getInstance(transformation);
        c.init(Cipher.DECRYPT_MODE, k);
        return c.doFinal(data);
    }

    /**
     * 生成AAA登录密钥
     */
    public static String create_AAA_Login_KEY() {
        if(!(StringUtils.isEmpty(loginKey))) {
            return loginKey;
        }
        //两段密钥交错拼接, 偶数位取第二段, 奇数位取第一段
        byte[] keyA = AESCoder.getKeyPartA();
        byte[] keyB = AESCoder.getKeyPartB();
        byte[] keyC;
        keyC = new byte[keyA.length + keyB.length];
        int a = 0;
        int b = 0;
        // Even slots take part B and odd slots take part A, so A=[a0,a1] and B=[b0,b1] give
        // b0,a0,b1,a1. Part B must be as long as part A or one byte longer, or an index runs past
        // its array.
        for (int i = 0; i < keyC.length; i ++) {
            if (i % 2 == 0) {
                keyC[i] = keyB[b];
                b ++;
            }else{
                keyC[i] = keyA[a];
                a ++;
            }
        }
        StringBuilder aa_login = new StringBuilder();
        for (byte aa : keyC) {
            // Each byte is cast straight to a char, so a negative byte such as -1 becomes U+FFFF.
            aa_login.append((char)aa);
        }
        return aa_login.toString();
    }

    private static byte[] decryptWithKey(byte[] data, byte[] key) throws Exception {
        Key k = toSecretKey(key);
        Cipher c = Cipher.getInstance(transformation);
        c.init(Cipher.DECRYPT_MODE, k);
        return c.doFinal(data);
    }

    /**
     * 解密Base64编码的密文
     *
     * @param input 加密后的Base64字符串
     * @return 解密后的字符串
     */
    public static String decrypt(String input) throws Exception {
        // 2: 不换行的Base64格式
        return new String(decryptWithDefaultKey(Base64Util.decode(input.getBytes("utf-8"), 2)), "utf-8");
    }

    private static byte[] encryptWithDefaultKey(byte[] data) throws Exception {
        Key k = toSecretKey(getDefaultKey());
        Cipher c = Cipher.getInstance(transformation);
        c.init(Cipher.ENCRYPT_MODE, k);
        return c.doFinal(data);
    }

    /**
     * 加密字符串
     *
     * @param input 待加密字符串
     * @return 加密后的Base64字符串
     */
    public static String encrypt(String input) throws Exception {
        // Mirror of decrypt: UTF-8 bytes are encrypted with the default key and Base64 encoded
        // with the same no-wrap flag 2.
        return Base64Util.encodeToString(encryptWithDefaultKey(input.getBytes("utf-8")), 2);
    }


    private static byte[] encryptWithKey(byte[] data, byte[] key) throws Exception {
        Key k = toSecretKey(key);
        Cipher c = Cipher.getInstance(transformation);
        c.init(Cipher.ENCRYPT_MODE, k);
        return c.doFinal(data);
    }

    private static byte[] getDefaultKey() {
        // A set cachedKey is returned as it is, without the shift applied below.
        if (cachedKey != null)
            return cachedKey;
        byte[] result = new byte[16];
        System.arraycopy(encodedKeyPartB, 0, result, 0, encodedKeyPartB.length);
        // TripleDesCodec.defaultKey goes after the 8 local bytes, so it must be at most 8 bytes
        // long or arraycopy throws.
        System.arraycopy(TripleDesCodec.defaultKey, 0, result, encodedKeyPartB.length, TripleDesCodec.defaultKey.length);
        return shiftKeyBytes(result);
    }

    private static byte[] generateRandomKey() throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance(algorithm);
        generator.init(128);
        return generator.generateKey().getEncoded();
    }

    private static byte[] shiftKeyBytes(byte[] rawKey) {
        // The output is always 16 bytes: a shorter input leaves zeros at the end, and a longer one
        // throws ArrayIndexOutOfBoundsException.
        byte[] shiftedKey = new byte[16];
        for (int i = 0; i < rawKey.length; i ++) {
            shiftedKey[i] = shiftByte(rawKey[i]);
        }
        return shiftedKey;
    }

    private static Key toSecretKey(byte[] key) throws Exception {
        return new SecretKeySpec(key, algorithm);
    }

    private static byte shiftByte(byte rawValue) {
        return (byte) (rawValue + 2);
    }
}
