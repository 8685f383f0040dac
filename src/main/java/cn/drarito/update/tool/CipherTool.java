package cn.drarito.update.tool;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Base64 coding of the update server's query and reply, AES-128 of encrypted packages and MD5
 * of package files.
 */
public class CipherTool {

	/** AES-128 key of encrypted update packages (placeholder, zero-filled). */
	public static final byte[] key = { 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0 };

	/** A cipher that can't be set up fails like the package read it is for. */
	public static Cipher createAES128Cipher(int mode, byte[] aesKey) throws IOException {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(aesKey, "AES"));
			return cipher;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	public static String base64encode(String text) throws UnsupportedEncodingException {
		return Base64.encodeToString(text.getBytes("UTF-8"), Base64.NO_WRAP);
	}

	public static String base64decode(String text) throws UnsupportedEncodingException {
		return new String(Base64.decode(text.trim(), Base64.DEFAULT), "UTF-8");
	}

	/**
	 * Lower-case hex MD5 of the file's bytes.
	 */
	public static String getMD5Sum(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				digest.update(buffer, 0, len);
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : digest.digest()) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		} finally {
			in.close();
		}
	}
}
