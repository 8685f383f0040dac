package com.jaldelio.playProxy.ssl;

import com.jaldelio.playProxy.utils.CommonUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Factory for creating SSL context.
 */
public class SslContextFactory {
    /**
     * Holds no state; the single instance only groups the loading helpers.
     */
    private static SslContextFactory instance = null;

    private SslContextFactory() {
    }

    /**
     * Loads the certificate authority key store from a single X.509 certificate.
     *
     * @param caCertificateData data of the CA certificate to install
     * @return KeyStore that includes the CA certificate
     * @throws Exception
     */
    private KeyStore loadCertificateKeyStore(
            byte[] caCertificateData
    ) throws Exception {
        // generateCertificate reads one certificate from the stream, so only the first certificate
        // in the data ends up in the store.
        InputStream caCert = null;
        try {
            // Reading each certificate file data (which are already in X509 format)
            caCert = new ByteArrayInputStream(caCertificateData);

            // Loading certificate file into X509 certificates
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate caCertificate = (X509Certificate) cf.generateCertificate(caCert);

            // Creates a new key store
            String alias = caCertificate.getSubjectX500Principal().getName();
            // load(null) creates an empty store; setCertificateEntry on a store that was never
            // loaded throws KeyStoreException. The subject DN becomes the alias of the one entry.
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null);
            keyStore.setCertificateEntry(alias, caCertificate);

            return keyStore;
        } finally {
            if (caCert != null) {
                try {
                    caCert.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Loads a PKCS12 key store for the client certificate (certificate and private key).
     *
     * @param caCertificateData PKCS12 certificate data
     * @param alias             password of the key store
     * @return KeyStore for the client certificate
     * @throws Exception
     */
    private KeyStore loadPkcs12KeyStore(
            byte[] caCertificateData,
            String alias
    ) throws Exception {
        // alias is used as the PKCS12 store password. A null alias throws NullPointerException at
        // toCharArray.
        InputStream stream = null;
        try {
            stream =
                    CommonUtils.bytesToInputStream(caCertificateData);
            KeyStore keyStore;
            keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(stream, alias.toCharArray());

            return keyStore;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Creates a singleton SslContextFactory instance.
     *
     * @return SslContextFactory instance
     */
    public static SslContextFactory getInstance() {
        if (instance == null) {
            instance = new SslContextFactory();
        }

        return instance;
    }

    /**
     * Creates an SSL context.
     *
     * @param clientCertificate   PKCS12 client certificate data
     * @param certificatePassword Password for the client certificate
     * @param caCertificate       CA certificate data
     * @return SSLContext instance
     * @throws Exception
     */
    public SSLContext makeContext(
            byte[] clientCertificate,
            String certificatePassword,
            byte[] caCertificate
    ) throws Exception {
        // Creating key store for the client certificate
        KeyStore clientKeyStore =
                loadPkcs12KeyStore(
                        clientCertificate,
                        certificatePassword
                );

        // Creating a key manager
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
        // The same password unlocks both the PKCS12 store and the private key inside it; a
        // different key password makes this call fail.
        keyManagerFactory.init(clientKeyStore, certificatePassword.toCharArray());
        KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();

        KeyStore trustedKeyStore = loadCertificateKeyStore(caCertificate);

        // Server chains are checked against the supplied CA first, then against the platform trust
        // store.
        TrustManager[] trustManagers = {new ChainTrustManager(trustedKeyStore)};

        // Creating the SSL context
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // A null SecureRandom lets the provider choose its default source.
        sslContext.init(keyManagers, trustManagers, null);

        return sslContext;
    }
}
