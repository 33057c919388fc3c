/*
 * Decrypts CMP EncryptedValue structures by unwrapping the content key with the caller's private
 * key and running Bouncy Castle's content cipher over encValue. The plaintext then becomes either
 * a cached certificate or a private key from a PKCS #8 key factory. Separately, it builds an
 * Extensions node from a CRL entry's critical and non-critical extension OIDs. The content key and
 * the decrypted key bytes are cleared in finally blocks once used.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.jsafe.provider.SensitiveData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.util.CipherFactory;

/**
 * Converts CMP structures: decrypts an EncryptedValue (RFC 4211) holding a certificate or a private key, and
 * encodes the extensions of a CRL entry as crlEntryDetails.
 */
final class CmpConverter {

    private CmpConverter() {
    }

    static X509Certificate decryptCertificate(FipsContext context, PrivateKey key, ASN1Node encrypted)
            throws GeneralSecurityException {
        // The decrypted bytes are wrapped in a buffer and handed to CertificateCache along with
        // the default device list.
        return CertificateCache.getCached(context, CipherType.DEFAULT, ByteBuffer.wrap(decrypt(context, key, encrypted)));
    }

    /** The private key, a PKCS #8 PrivateKeyInfo once decrypted, of the given key algorithm. */
    static PrivateKey decryptPrivateKey(FipsContext context, PrivateKey key, ASN1Node encrypted, String algorithm)
            throws GeneralSecurityException {
        byte[] encoded = decrypt(context, key, encrypted);
        try {
            return EngineFactory.getKeyFactory(algorithm, context, CipherType.DEFAULT, null)
                    .engineGeneratePrivate(new PKCS8EncodedKeySpec(encoded));
        } finally {
            // The decrypted PKCS #8 bytes are wiped whether or not key creation succeeds.
            SensitiveData.clear(encoded);
        }
    }

    /**
     * Unwraps the symmetric key (encSymmKey) with the private key under keyAlg (RSA when absent), then
     * decrypts encValue with it under symmAlg.
     */
    private static byte[] decrypt(FipsContext context, PrivateKey key, ASN1Node encrypted)
            throws GeneralSecurityException {
        AlgorithmIdentifier symmAlg = null;
        AlgorithmIdentifier keyAlg = null;
        byte[] encSymmKey = null;
        byte[] encValue = null;
        // Fields are matched by tag alone, with implicit context tags: 1 is symmAlg, 2 encSymmKey
        // and 3 keyAlg. Other tags are skipped, and the last untagged element is read as the
        // encValue bit string.
        for (ASN1Encodable e : ASN1Sequence.getInstance(encrypted.getEncoded())) {
            if (!(e instanceof ASN1TaggedObject)) {
                encValue = ASN1BitString.getInstance(e).getOctets();
                continue;
            }
            ASN1TaggedObject t = (ASN1TaggedObject) e;
            if (t.getTagNo() == 1) {
                symmAlg = AlgorithmIdentifier.getInstance(t, false);
            } else if (t.getTagNo() == 2) {
                encSymmKey = ASN1BitString.getInstance(t, false).getOctets();
            } else if (t.getTagNo() == 3) {
                keyAlg = AlgorithmIdentifier.getInstance(t, false);
            }
        }
        // keyAlg may be absent and then defaults to RSA; the other three fields are required.
        if (symmAlg == null || encSymmKey == null || encValue == null) {
            throw new GeneralSecurityException("EncryptedValue lacks symmAlg, encSymmKey or encValue.");
        }
        String keyAlgName = keyAlg == null ? "RSA"
                : AlgorithmLookup.getName(AlgorithmId.forOid(keyAlg.getAlgorithm().getId()), null);
        // The cast requires the looked-up cipher to be an AbstractRsaCipher, which the releaseKeys
        // call in finally relies on.
        AbstractRsaCipher unwrap = (AbstractRsaCipher) EngineFactory.getCipher(keyAlgName, context, CipherType.DEFAULT);
        byte[] symmKey = null;
        try {
            unwrap.engineInit(Cipher.DECRYPT_MODE, key, (AlgorithmParameterSpec) null, null);
            symmKey = unwrap.engineDoFinal(encSymmKey, 0, encSymmKey.length);
            ByteArrayOutputStream plain = new ByteArrayOutputStream();
            OutputStream out = CipherFactory.createOutputStream(plain,
                    CipherFactory.createContentCipher(false, new KeyParameter(symmKey), symmAlg));
            out.write(encValue);
            // Closing finishes the cipher, so the final block and padding are processed here, and
            // only after this is plain complete.
            out.close();
            return plain.toByteArray();
        } catch (IOException | IllegalArgumentException e) {
            throw new GeneralSecurityException("Cannot decrypt EncryptedValue: " + e.getMessage(), e);
        } finally {
            // Runs on success and failure alike, releasing the cipher's key state and wiping the
            // unwrapped content key.
            unwrap.releaseKeys();
            SensitiveData.clear(symmKey);
        }
    }

    /** The extensions of the CRL entry as an Extensions node, or null when there are none. */
    static ASN1Node toCrlEntryDetails(X509CRLEntry entry) {
        if (entry == null || !entry.hasExtensions()) {
            return null;
        }
        List<ASN1Node> extensions = new ArrayList<ASN1Node>();
        // Critical extensions are added first, then non-critical ones, each in the order the
        // entry's OID set iterates.
        addExtensions(entry, entry.getCriticalExtensionOIDs(), true, extensions);
        addExtensions(entry, entry.getNonCriticalExtensionOIDs(), false, extensions);
        return Asn1Builder.build("Extensions", extensions);
    }

    private static void addExtensions(X509CRLEntry entry, Set<String> oids, boolean critical, List<ASN1Node> out) {
        if (oids == null) {
            return;
        }
        for (String oid : oids) {
            // Non-critical extensions pass null rather than FALSE for the critical field.
            out.add(Asn1Builder.build("Extension", new Object[] {new ObjectIdentifier(oid), critical ? Boolean.TRUE : null,
                ExtensionUtil.getValue(entry, oid)}));
        }
    }
}
