/*
 * Builds two X509 trust managers at construction: one from the platform's default anchors and one
 * from the given key store. checkServerTrusted tries the key-store manager first and falls back to
 * the default one only on CertificateException. If both reject the chain, it throws a new
 * CertificateException carrying the second failure's text. Client chains are accepted without
 * checks, and no accepted issuers are reported. The private helpers order a chain from root to
 * leaf by matching subject and issuer names.
 */
package com.jaldelio.playProxy.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * A trust manager which validates the server's certificate chain against the CA certificates
 * of the given key store, falling back to the platform's default trust anchors.
 */
public class ChainTrustManager implements X509TrustManager {
    private final KeyStore keyStore;
    private final X509TrustManager defaultTrustManager;
    private final X509TrustManager keyStoreTrustManager;

    /**
     * 带一个参数的构造函数，KeyStore中包含证书中的CA。
     *
     * @param keyStore 包含CA证书的KeyStore
     */
    public ChainTrustManager(KeyStore keyStore)
            throws NoSuchAlgorithmException, KeyStoreException {
        this.keyStore = keyStore;

        TrustManagerFactory factory =
                TrustManagerFactory.getInstance("X509");
        // Initialising with a null key store makes the factory load the platform's default trust
        // anchors instead of a supplied set.
        factory.init((KeyStore) null);

        defaultTrustManager = (X509TrustManager) factory.getTrustManagers()[0];

        TrustManagerFactory keyStoreFactory =
                TrustManagerFactory.getInstance("X509");
        keyStoreFactory.init(keyStore);

        keyStoreTrustManager = findX509TrustManager(keyStoreFactory.getTrustManagers());
    }

    /**
     * Returns the first X509TrustManager among the factory's managers. If none is present,
     * construction fails with KeyStoreException, so a built instance always holds a key-store
     * manager.
     */
    private static X509TrustManager findX509TrustManager(TrustManager[] managers)
            throws KeyStoreException {
        for (TrustManager manager : managers) {
            if (manager instanceof X509TrustManager) {
                return (X509TrustManager) manager;
            }
        }
        throw new KeyStoreException("No X509TrustManager available");
    }

    /**
     * 找到证书链中的根证书。
     *
     * @param certificates 详细的证书链.
     * @return 根证书
     */
    private X509Certificate findRootCertificate(List<X509Certificate> certificates) {
        // Picks the first certificate whose issuer is absent from the list, or whose issuer match
        // is itself (self-signed), and returns null if no such certificate exists. For [leaf,
        // intermediate, root] with a self-signed root, the leaf and intermediate find distinct
        // issuers, so the root is chosen.
        X509Certificate rootCertificate = null;
        for (X509Certificate cert : certificates) {
            X509Certificate issuerCertificate = findIssuerCertificate(cert, certificates);
            if ((issuerCertificate == null) || issuerCertificate.equals(cert)) {
                rootCertificate = cert;
                break;
            }
        }

        return rootCertificate;
    }

    /**
     * 找到由给定证书签发的子证书。
     *
     * @param certificate  给定的证书
     * @param certificates 详细的证书链
     * @return 子证书，如果没有找到则返回null
     */
    private X509Certificate findChildCertificate(
            X509Certificate certificate,
            List<X509Certificate> certificates
    ) {
        // Matches by name only, returning the first other certificate whose issuer DN equals this
        // certificate's subject DN. The equality skip stops a self-signed root from being returned
        // as its own child.
        X509Certificate childCertificate = null;
        for (X509Certificate cert : certificates) {
            Principal subjectDN = certificate.getSubjectDN();
            Principal issuerDN = cert.getIssuerDN();
            if (issuerDN.equals(subjectDN)) {
                if (cert.equals(certificate)) {
                    continue;
                }

                childCertificate = cert;
                break;
            }
        }

        return childCertificate;
    }

    /**
     * 寻找证书issuer。
     *
     * @param certificate  给定的证书
     * @param certificates 详细的证书链
     * @return issuer证书，如果没有则返回null
     */
    private X509Certificate findIssuerCertificate(
            X509Certificate certificate,
            List<X509Certificate> certificates
    ) {
        // Returns the first listed certificate whose subject DN equals the given certificate's
        // issuer DN. For a self-signed certificate this can be the certificate itself, and
        // signatures are never compared.
        X509Certificate issuerCertificate = null;
        for (X509Certificate cert : certificates) {
            Principal subjectDN = cert.getSubjectDN();
            Principal issuerDN = certificate.getIssuerDN();
            if (subjectDN.equals(issuerDN)) {
                issuerCertificate = cert;
                break;
            }
        }

        return issuerCertificate;
    }

    /**
     * 从证书链中构建证书数组。
     *
     * @param certificates 详细的证书链.
     * @return 按照正确的顺序组成的证书数组。
     */
    private X509Certificate[] buildChain(X509Certificate[] certificates) {
        // 创建一个证书数组指定证书链
        X509Certificate[] chain = new X509Certificate[certificates.length];
        // A fixed-size list view over the input array, used only for name lookups.
        List<X509Certificate> certificateList = Arrays.asList(certificates);

        // The root takes the last slot and each child fills the slot below it, so the output runs
        // leaf first and root last. For [leaf, root, intermediate], the root goes to index 2, the
        // intermediate to 1 and the leaf to 0.
        int certificatePosition = certificates.length - 1;
        // 找到根证书
        X509Certificate certificate = findRootCertificate(certificateList);
        chain[certificatePosition] = certificate;

        // 从根证书开始按顺序保存证书
        while ((certificate =
                findChildCertificate(certificate, certificateList)) != null &&
                certificatePosition > 0) {
            // The position check stops filling once index 0 is used; slots the name links never
            // reach stay null.
            chain[--certificatePosition] = certificate;
        }

        return chain;
    }

    /**
     * 检查给定的证书链是否可信。
     *
     * @throws CertificateException.
     */
    @Override
    public void checkServerTrusted(
            X509Certificate[] certificates,
            String type
    ) throws CertificateException {
        // Null or empty input, for the chain or for the auth type below, raises the unchecked
        // IllegalArgumentException rather than CertificateException.
        if (certificates == null || certificates.length == 0) {
            throw new IllegalArgumentException(
                    "parameter is not used"
            );
        }
        if (type == null || type.length() == 0) {
            throw new IllegalArgumentException(
                    "parameter is not used"
            );
        }

        // 使用KeyStore中的CA证书校验证书链，失败时使用系统默认的CA证书校验
        try {
            // A chain that passes the key store's CA is accepted here without consulting system
            // anchors. Only CertificateException triggers the fallback; any other exception
            // propagates.
            keyStoreTrustManager.checkServerTrusted(certificates, type);
        } catch (CertificateException e) {
            try {
                // The same chain and auth type are checked against the platform anchors. If that
                // fails, the rethrown exception holds this second failure's text and has no cause
                // set.
                defaultTrustManager.checkServerTrusted(certificates, type);
            } catch (CertificateException ex) {
                // 抛出异常，如果证书链无效
                throw new CertificateException(
                        "Certificate not valid or trusted: " + ex.toString()
                );
            }
        }
    }

    @Override
    public void checkClientTrusted(
            X509Certificate[] certificates,
            String type
    ) throws CertificateException {
        // 所有的客户端都是可信的
    }

    /**
     * Returns an empty array, so this manager advertises no accepted issuer list.
     */
    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
