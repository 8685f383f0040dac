/*
 * Returns the MD5 digest of a string or byte array as text built by UserCache.byteToString, or an
 * empty string if MD5 is unavailable.
 */
package crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Encoder {

    public static String MD5Encode(String sourceString) {
	// Converts the string with the platform default charset.
	return MD5Encode(sourceString.getBytes());
    }

    public static String MD5Encode(byte[] source) {
	String s = "";
	try {
	    MessageDigest md = MessageDigest.getInstance("MD5");
	    md.reset();
	    md.update(source);
	    byte tmp[] = md.digest();
	    s = UserCache.byteToString(tmp);
	    return s;
	} catch (NoSuchAlgorithmException e) {
	    return s;
	}
    }
	
}
