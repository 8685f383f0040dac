/*
 * Stores the given arrays and password as they are, with no copying or checking, so each getter
 * returns null until its setter has run and afterwards returns the very array or string that was
 * set.
 */
package com.jaldelio.playProxy.ssl;

/**
 * The TLS material for https key requests: CA certificate, client certificate (PKCS12) and its
 * password.
 */
public class SslKey {
    private byte[] caCertificate;
    private byte[] clientCertificate;
    private String clientCertificatePassword;

    public byte[] getCaCertificate() {
        return caCertificate;
    }

    public void setCaCertificate(byte[] caCertificate) {
        this.caCertificate = caCertificate;
    }

    public byte[] getClientCertificate() {
        return clientCertificate;
    }

    public void setClientCertificate(byte[] clientCertificate) {
        this.clientCertificate = clientCertificate;
    }

    public String getClientCertificatePassword() {
        return clientCertificatePassword;
    }

    public void setClientCertificatePassword(String clientCertificatePassword) {
        this.clientCertificatePassword = clientCertificatePassword;
    }
}
