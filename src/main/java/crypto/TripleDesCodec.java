/*
 * Encrypts and decrypts strings with Triple DES (DESede) in two text forms. decrypt3DES and
 * encrypt3DES use raw key bytes and Base64 text. encodeECB and decodeECB build the key from a
 * string's bytes and use UserCache's byte-string form. The one-argument encodeECB and
 * decodeMultiPlayUrl take their key from AESCoder.create_AAA_Login_KEY(), and createOrderToken
 * joins order fields and encrypts them through that path. The cipher methods return null instead
 * of throwing.
 */
package crypto;

import android.annotation.TargetApi;
import android.util.Base64;

import app.system.DeviceModel;
import app.util2.GeneralUtils;
import cn.drarito.mobile.tv.utils.StringUtils;
import cn.drarito.framework.base.encode.AESCoder;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class TripleDesCodec {
	public static final byte[] secondaryKey = { 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0 };
	public static final byte[] defaultKey = { 0, 0, 0, 0, 0, 0, 0,
			0, };

	public static String decrypt3DES(String base64, byte[] key) {
		try {
			// The key bytes are used as given; if DESede rejects their length, init throws and
			// null is returned.
			SecretKey sk = new SecretKeySpec(key, "DESede/ECB/PKCS5Padding");
			String Algorithm = "DESede"; // 定义 加密算法,可用
											// DES,DESede,Blowfish
			Cipher cipher = Cipher.getInstance(Algorithm);
			cipher.init(Cipher.DECRYPT_MODE, sk);
			byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
			byte[] clearBytes = cipher.doFinal(bytes);
			return GeneralUtils.bytesToString(clearBytes);
		} catch (Exception e) {
			return null;
		}
	}

	public static String encrypt3DES(String data, byte[] key) {
		String base64Str = null;
		try {
			SecretKey sk = new SecretKeySpec(key, "DESede/ECB/PKCS5Padding");

			String Algorithm = "DESede"; // 定义 加密算法,可用
			// DES,DESede,Blowfish
			// 2.获取Cipher实例
			Cipher cipher = Cipher.getInstance(Algorithm);
			// 3.初始化密码器
			cipher.init(Cipher.ENCRYPT_MODE, sk);
			// 4.执行加密
			byte[] bytes = GeneralUtils.stringToBytes(data);

			byte[] encryptedData = cipher.doFinal(bytes);
			// NO_WRAP gives one line with no trailing newline, which decrypt3DES's DEFAULT
			// decoding still accepts.
			base64Str = new String(Base64.encode(encryptedData, Base64.NO_WRAP));
		} catch (Exception e) {

		}
		return base64Str;
	}

	/**
	 * Pads with '0' characters or truncates to exactly 24 characters. For example, "abc" becomes
	 * "abc" plus 21 zeros, and a 30-character key keeps its first 24. A 24-character key is
	 * returned whole.
	 */
	public static String parseKeyTo24Wei(String key) {
		StringBuffer temp = new StringBuffer();
		if (key.length() < 24) {
			int k = 24 - key.length();
			temp.append(key);
			for (int i = 0; i < k; i++) {
				temp.append("0");
			}
			return temp.toString();
		} else if (key.length() > 23) {
			return key.substring(0, 24);
		} else {
			return null;
		}
	}

	public static String encodeECB(String key, String src) {
		try {
			final Cipher cipher = Cipher
					.getInstance("DESede/ECB/PKCS5Padding");
			// DESedeKeySpec reads the first 24 bytes and throws if there are fewer, so short keys
			// yield null.
			final DESedeKeySpec keySpec = new DESedeKeySpec(key.getBytes("UTF-8"));
			final SecretKeyFactory keyfactory = SecretKeyFactory
					.getInstance("DESede");
			final SecretKey deskey = keyfactory.generateSecret(keySpec);

			cipher.init(Cipher.ENCRYPT_MODE, deskey);

			final byte[] des_data = cipher.doFinal(src.getBytes("UTF-8"));

			// decodeECB reverses this text form with UserCache.stringToByte.
			return UserCache.byteToString(des_data);

		} catch (Exception ee) {
			return null;
		}
	}

	
	public static String encodeECB(String src) {
		return encodeECB(AESCoder.create_AAA_Login_KEY(), src);
	}
	
	public static String decodeECB(String key, String data) {
		try {
			byte[] des_data = UserCache.stringToByte(data);
			final Cipher cipher = Cipher
					.getInstance("DESede/ECB/PKCS5Padding");
			
			final DESedeKeySpec keySpec = new DESedeKeySpec(key.getBytes("UTF-8"));
			final SecretKeyFactory keyfactory = SecretKeyFactory
					.getInstance("DESede");
			final SecretKey deskey = keyfactory.generateSecret(keySpec);

			cipher.init(Cipher.DECRYPT_MODE, deskey);
			byte[] src_data = cipher.doFinal(des_data);
			// Decodes with the platform default charset.
			return new String(src_data);

		} catch (Exception ee) {
			return null;
		}
	}
	
	@TargetApi (8) 
	public static String decodeMultiPlayUrl(String data) {
		try {
			byte[]des_data = Base64.decode(data,Base64.DEFAULT);
			final Cipher cipher = Cipher
					.getInstance("DESede/ECB/PKCS5Padding");
			final DESedeKeySpec keySpec = new DESedeKeySpec(AESCoder.create_AAA_Login_KEY().getBytes());
			final SecretKeyFactory keyfactory = SecretKeyFactory.getInstance("DESede");
			final SecretKey deskey = keyfactory.generateSecret(keySpec);
			cipher.init(Cipher.DECRYPT_MODE, deskey);
			byte[] src_data = cipher.doFinal(des_data);
			return new String(src_data);
		} catch (Exception ee) {
			return null;
		}
	}
	
	public static String createOrderToken(String userID, String orderToken, String extraParam){
		return createOrderToken(userID, orderToken, extraParam, null);
	}
	
	/**
	 * Fields that StringUtils.isEmpty reports as empty become the literal text "null", so there
	 * are always five '$'-separated slots. For example, "u1", "", "x" and null with model M give
	 * "u1$null$M$x$null".
	 */
	public static String createOrderToken(String userID, String orderToken, String extraParam, String IMSI){
		StringBuffer buf = new StringBuffer();
		if(StringUtils.isEmpty(userID)){
			userID = "null";
		}
		if(StringUtils.isEmpty(orderToken)){
			orderToken = "null";
		}
		if(StringUtils.isEmpty(extraParam)){
			extraParam = "null";
		}
		if(StringUtils.isEmpty(IMSI)){
			IMSI = "null";
		}
		buf.append(userID);
		buf.append("$");
		buf.append(orderToken);
		buf.append("$");
		// The device model fills the third slot, between the order token and the extra parameter.
		buf.append(DeviceModel.getPropname());
		buf.append("$");
		buf.append(extraParam);
		buf.append("$");
		buf.append(IMSI);
				
		// Encrypted with the login key; returns null if encryption fails.
		return encodeECB(buf.toString());
		
	}
}
