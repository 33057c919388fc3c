/*
 * Implements an X.509 CertPath over a private list of X509Certificate objects, built either from a
 * caller's list or by parsing a PkiPath stream. Certificates read from a stream go through
 * CertificateCache, so identical bytes in the same context share one instance. The list is exposed
 * read-only. getEncoded writes it as PkiPath, the default, or as a PKCS7 certificate bundle.
 * PkiPath element order is the reverse of list order, both when parsing and when encoding.
 */
package com.rsa.cryptoj.cmp;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class CertificatePath extends CertPath
{
    private static final String PKCS7_FORMAT = "PKCS7";
    private static final String PKI_PATH_FORMAT = "PkiPath";
    private static final String DEFAULT_FORMAT = "PkiPath";
    private static final Collection<String> ENCODINGS;
    private final List<X509Certificate> certificates;

    public CertificatePath(final List<? extends Certificate> certificates) throws CertificateException {
        super("X.509");
        // Every element is type-checked before anything is copied, so a bad list yields no partial
        // path. The ArrayList copy keeps later changes to the caller's list out of this path.
        for (final Certificate cert : certificates) {
            if (!(cert instanceof X509Certificate)) {
                throw new CertificateException("List contains an object that is not a X509Certificate");
            }
        }
        this.certificates = new ArrayList<X509Certificate>((List<? extends X509Certificate>)certificates);
    }

    public CertificatePath(final FipsContext context, final List<DeviceType> providers, final InputStream in) throws CertificateException, IOException {
        super("X.509");
        final ByteBuffer buf = Asn1Builder.read(in);
        // The whole encoding is decoded once, only to count its elements. The buffer is then
        // rewound and the outer header skipped, so nextElement returns each certificate's raw
        // bytes in turn.
        final int certCount = Asn1Builder.decode("PkiPath", buf).size();
        buf.rewind();
        Asn1Builder.skipHeader(buf);
        this.certificates = new ArrayList<X509Certificate>();
        for (int i = 0; i < certCount; ++i) {
            final X509CertImpl nextCert = CertificateCache.getCached(context, providers, Asn1Builder.nextElement(buf));
            // Inserting at index 0 reverses stream order: elements A, B, C become the list C, B,
            // A.
            this.certificates.add(0, nextCert);
        }
    }

    public Iterator<String> getEncodings() {
        return CertificatePath.ENCODINGS.iterator();
    }

    public static Iterator<String> getEncodingsIterator() {
        return CertificatePath.ENCODINGS.iterator();
    }

    public byte[] getEncoded() throws CertificateEncodingException {
        return this.getEncoded("PkiPath");
    }

    /**
     * Format names match without regard to case, and any other name throws.
     */
    public byte[] getEncoded(final String type) throws CertificateEncodingException {
        if (type.equalsIgnoreCase("PkiPath")) {
            return this.encodePkiPath();
        }
        if (type.equalsIgnoreCase("PKCS7")) {
            return this.encodePkcs7();
        }
        throw new CertificateEncodingException("Invalid encoding format.");
    }

    public List<X509Certificate> getCertificates() {
        return Collections.unmodifiableList(this.certificates);
    }

    private byte[] encodePkiPath() throws CertificateEncodingException {
        final Object[] certSequence = new Object[this.certificates.size()];
        int i = 0;
        int j = certSequence.length - 1;
        while (i < certSequence.length) {
            // Fills the array from the end, undoing the reversal made when parsing: the list C, B,
            // A is written as A, B, C.
            certSequence[j--] = Asn1Builder.decode("Certificate", this.certificates.get(i++).getEncoded(), 0);
        }
        return Asn1Builder.encode(Asn1Builder.build("PkiPath", certSequence));
    }

    private byte[] encodePkcs7() throws CertificateEncodingException {
        final Object[] certs = new Object[this.certificates.size()];
        for (int i = 0; i < certs.length; ++i) {
            certs[i] = Asn1Builder.decode("Certificate", this.certificates.get(i).getEncoded(), 0);
        }
        // Unlike PkiPath, this keeps list order. The certificates sit inside a SignedData-style
        // wrapper whose other fields are the fixed values passed here.
        return Asn1Builder.encode(Asn1Builder.build("Pkcs7CertsCRLs", new Object[] { AlgorithmId.ID_SIGNED_DATA.toAsn1(), new Object[] { 1, new Object[0], new Object[] { AlgorithmId.DATA.toAsn1(), null }, certs, null, new Object[0] } }));
    }

    static {
        final List<String> enc = new ArrayList<String>(2);
        enc.add("PkiPath");
        enc.add("PKCS7");
        ENCODINGS = Collections.unmodifiableCollection(enc);
    }
}
