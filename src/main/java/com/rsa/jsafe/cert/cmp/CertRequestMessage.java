package com.rsa.jsafe.cert.cmp;

import com.rsa.jsafe.cert.GeneralName;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

/**
 * An ir, cr or kur: the subject and public key to certify, the private key and signature algorithm that
 * prove possession (null when no proof is sent) and, for a kur, the certificate to update (or null).
 */
public final class CertRequestMessage extends CMPRequestMessage {

    private final X500Principal subject;
    private final PublicKey publicKey;
    private final PrivateKey privateKey;
    private final String signatureAlgorithm;
    private final X509Certificate oldCertificate;

    public CertRequestMessage(GeneralName sender, GeneralName recipient, X500Principal subject, PublicKey publicKey,
            PrivateKey privateKey, String signatureAlgorithm, X509Certificate oldCertificate) {
        // Always opens a new transaction: no transaction id and no recipient nonce.
        super(sender, recipient, null, null);
        this.subject = subject;
        this.publicKey = publicKey;
        // Together with signatureAlgorithm, this signs the request as proof of possession; leave
        // both null to send no proof.
        this.privateKey = privateKey;
        this.signatureAlgorithm = signatureAlgorithm;
        // Used only for a kur; null for ir and cr.
        this.oldCertificate = oldCertificate;
    }

    public X500Principal getSubject() {
        return subject;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public String getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    public X509Certificate getOldCertificate() {
        return oldCertificate;
    }
}
