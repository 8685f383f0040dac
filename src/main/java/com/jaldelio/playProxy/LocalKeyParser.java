package com.jaldelio.playProxy;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Stand-in for the key store the product reads from its native library (which is not part of
 * this tree). The 3DES keys are zero-filled placeholders (24 bytes, like the other keys in the
 * tree). The TLS client certificate (PKCS12), its password and the CA certificate are those made
 * for the server this build talks to, read from the directory named by the system property
 * "playproxy.keys.dir" (files ca.crt, client.p12, client.p12.password); without it they are
 * empty, and https key requests fail.
 */
public class LocalKeyParser {

    private static final byte[] keyHttp = new byte[24];
    private static final byte[] keyHttps = new byte[24];

    public String getKeyHttp() {
        return Base64.encodeToString(keyHttp, Base64.NO_WRAP);
    }

    public String getKeyHttps() {
        return Base64.encodeToString(keyHttps, Base64.NO_WRAP);
    }

    public String getCertificateCA() {
        return Base64.encodeToString(read("ca.crt"), Base64.NO_WRAP);
    }

    public String getCertificateP12() {
        return Base64.encodeToString(read("client.p12"), Base64.NO_WRAP);
    }

    public String getKeyP12() {
        return new String(read("client.p12.password")).trim();
    }

    private static byte[] read(String name) {
        String dir = System.getProperty("playproxy.keys.dir");
        if (dir == null) {
            return new byte[0];
        }
        File file = new File(dir, name);
        if (!file.isFile()) {
            return new byte[0];
        }
        byte[] data = new byte[(int) file.length()];
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            int offset = 0;
            int n;
            while (offset < data.length && (n = in.read(data, offset, data.length - offset)) > 0) {
                offset += n;
            }
            return data;
        } catch (Exception e) {
            return new byte[0];
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
