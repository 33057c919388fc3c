/*
 * Implements the "X.509" certificate factory over a stream that may hold several items in a row.
 * next() skips whitespace and then takes either one raw BER element, copied byte for byte, or one
 * PEM block decoded from Base64, leaving the stream just after it so each call reads the following
 * item. Single certificates go through CertificateCache and single CRLs through CrlParser. The
 * collection methods and the PKCS7 path first ask pkcs7(), which returns null for an element whose
 * first field is not an OID, so a bare certificate or CRL is taken whole and a ContentInfo is
 * unpacked into its certificates or CRLs.
 */
package com.rsa.cryptoj.cmp;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactorySpi;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.SignedData;

/**
 * CertificateFactory "X.509": certificates as X509CertImpl through the shared cache, CRLs, and
 * CertificatePath in the PkiPath and PKCS7 encodings. Input is DER or PEM; a PKCS #7 SignedData
 * gives its certificates.
 */
public class X509CertFactory extends CertificateFactorySpi {

    /**
     * Passed unchanged to the cache, CrlParser and CertificatePath for every item built.
     */
    private final FipsContext context;
    private final List<DeviceType> deviceTypes;

    public X509CertFactory(final FipsContext context, final List<DeviceType> deviceTypes) {
        this.context = context;
        this.deviceTypes = deviceTypes;
    }

    @Override
    public Certificate engineGenerateCertificate(final InputStream in) throws CertificateException {
        // Reads only the first item; anything after it stays in the stream.
        final byte[] der = next(in);
        if (der == null) {
            throw new CertificateException("No certificate data");
        }
        // The buffer wraps the element's own bytes, copied from the stream exactly as they
        // appeared.
        return CertificateCache.getCached(context, deviceTypes, ByteBuffer.wrap(der));
    }

    @Override
    public Collection<? extends Certificate> engineGenerateCertificates(final InputStream in) throws CertificateException {
        final List<Certificate> out = new ArrayList<>();
        // Runs until next returns null at end of stream, so an empty or whitespace-only stream
        // gives an empty collection instead of an exception.
        for (byte[] der = next(in); der != null; der = next(in)) {
            final List<byte[]> certs = pkcs7(der, true);
            if (certs == null) {
                out.add(CertificateCache.getCached(context, deviceTypes, ByteBuffer.wrap(der)));
            } else {
                // A SignedData contributes all its certificates in set order, or none when it
                // carries no certificate set.
                out.addAll(toCertificates(certs));
            }
        }
        return out;
    }

    @Override
    public CRL engineGenerateCRL(final InputStream in) throws CRLException {
        final byte[] der = nextCrl(in);
        if (der == null) {
            throw new CRLException("No CRL data");
        }
        return CrlParser.parse(context, deviceTypes, der);
    }

    @Override
    public Collection<? extends CRL> engineGenerateCRLs(final InputStream in) throws CRLException {
        final List<CRL> out = new ArrayList<>();
        for (byte[] der = nextCrl(in); der != null; der = nextCrl(in)) {
            final List<byte[]> crls;
            try {
                // Errors from the shared helper arrive as CertificateException and are turned into
                // CRLException, the only checked type this method may throw.
                crls = pkcs7(der, false);
            } catch (CertificateException e) {
                throw new CRLException(e.getMessage(), e);
            }
            // A bare CRL becomes a one-element list, so both cases share one parsing loop.
            for (final byte[] crl : crls == null ? List.of(der) : crls) {
                out.add(CrlParser.parse(context, deviceTypes, crl));
            }
        }
        return out;
    }

    @Override
    public CertPath engineGenerateCertPath(final InputStream in) throws CertificateException {
        return engineGenerateCertPath(in, "PkiPath");
    }

    @Override
    public CertPath engineGenerateCertPath(final InputStream in, final String encoding) throws CertificateException {
        // Encoding names are compared ignoring case, so "pkipath" is accepted.
        if ("PkiPath".equalsIgnoreCase(encoding)) {
            try {
                // CertificatePath reads the PkiPath sequence from the stream itself; its parse
                // errors are wrapped in CertificateException.
                return new CertificatePath(context, deviceTypes, in);
            } catch (IOException | AsnParseException e) {
                throw new CertificateException("Invalid PkiPath: " + e.getMessage(), e);
            }
        }
        if ("PKCS7".equalsIgnoreCase(encoding)) {
            final byte[] der = next(in);
            // A bare certificate gives null and is rejected; a SignedData with no certificates
            // gives an empty list and so an empty path.
            final List<byte[]> certs = der == null ? null : pkcs7(der, true);
            if (certs == null) {
                throw new CertificateException("Not a PKCS7 SignedData");
            }
            return new CertificatePath(toCertificates(certs));
        }
        throw new CertificateException("Unsupported encoding: " + encoding);
    }

    @Override
    public CertPath engineGenerateCertPath(final List<? extends Certificate> certificates) throws CertificateException {
        return new CertificatePath(certificates);
    }

    @Override
    public Iterator<String> engineGetCertPathEncodings() {
        return CertificatePath.getEncodingsIterator();
    }

    private List<Certificate> toCertificates(final List<byte[]> certs) throws CertificateException {
        final List<Certificate> out = new ArrayList<>();
        for (final byte[] c : certs) {
            out.add(CertificateCache.getCached(context, deviceTypes, ByteBuffer.wrap(c)));
        }
        return out;
    }

    /** The certificates (or CRLs) of a PKCS #7 SignedData, or null when the element is not a ContentInfo. */
    private static List<byte[]> pkcs7(final byte[] der, final boolean certs) throws CertificateException {
        try {
            final ASN1Sequence seq = ASN1Sequence.getInstance(der);
            // A certificate or CRL starts with a SEQUENCE and a ContentInfo with its content-type
            // OID, which is how the two are told apart.
            if (!(seq.getObjectAt(0) instanceof ASN1ObjectIdentifier)) {
                return null;
            }
            final ASN1Set set = certs ? SignedData.getInstance(ContentInfo.getInstance(seq).getContent()).getCertificates()
                    : SignedData.getInstance(ContentInfo.getInstance(seq).getContent()).getCRLs();
            final List<byte[]> out = new ArrayList<>();
            if (set != null) {
                for (final ASN1Encodable e : set) {
                    // Each entry is re-encoded as DER before being parsed on its own.
                    out.add(e.toASN1Primitive().getEncoded(ASN1Encoding.DER));
                }
            }
            return out;
        } catch (IOException | RuntimeException e) {
            throw new CertificateException("Invalid encoding", e);
        }
    }

    private static byte[] nextCrl(final InputStream in) throws CRLException {
        try {
            return next(in);
        } catch (CertificateException e) {
            throw new CRLException(e.getMessage(), e);
        }
    }

    /** The next DER element of the stream, read from PEM when it starts with "-----"; null at the end. */
    private static byte[] next(final InputStream in) throws CertificateException {
        try {
            int b = in.read();
            // Leading whitespace between items is skipped, so several PEM blocks separated by
            // blank lines read one by one.
            while (b == ' ' || b == '\t' || b == '\r' || b == '\n') {
                b = in.read();
            }
            // End of stream before any item is the normal end signal, not an error.
            if (b < 0) {
                return null;
            }
            if (b != '-') {
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                copyElement(b, in, out);
                return out.toByteArray();
            }
            // The first dash has already been consumed, so the rest of the header line starts with
            // four dashes.
            final String begin = line(in);
            if (!begin.startsWith("----BEGIN ")) {
                throw new CertificateException("Invalid PEM header");
            }
            final StringBuilder body = new StringBuilder();
            // Lines are trimmed, which drops any trailing carriage return; a stream ending before
            // the END line makes line() throw EOFException.
            for (String l = line(in); !l.startsWith("-----END "); l = line(in)) {
                body.append(l.trim());
            }
            // The MIME decoder skips characters outside the Base64 alphabet, so stray characters
            // in the body do not fail decoding.
            return Base64.getMimeDecoder().decode(body.toString());
        } catch (IOException | IllegalArgumentException e) {
            throw new CertificateException("Invalid encoding: " + e.getMessage(), e);
        }
    }

    private static String line(final InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The newline is consumed but not stored; a final line without a newline is returned as
        // far as it goes.
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                if (out.size() == 0) {
                    throw new EOFException("Unexpected end of data");
                }
                break;
            }
            out.write(b);
        }
        return new String(out.toByteArray(), StandardCharsets.US_ASCII);
    }

    /** Copies one BER element, tag first byte already read, exactly as it appears in the stream. */
    private static void copyElement(final int tag, final InputStream in, final ByteArrayOutputStream out) throws IOException {
        out.write(tag);
        // Low five bits all set mark a multi-byte tag; later bytes follow while their high bit is
        // set.
        if ((tag & 0x1F) == 0x1F) {
            for (int b = read(in); ; b = read(in)) {
                out.write(b);
                if ((b & 0x80) == 0) {
                    break;
                }
            }
        }
        int len = read(in);
        out.write(len);
        // Indefinite length: nested elements are copied until a zero tag byte, then that byte and
        // the next one, the end-of-contents pair, close the element.
        if (len == 0x80) {
            for (int t = read(in); ; t = read(in)) {
                if (t == 0) {
                    out.write(0);
                    out.write(read(in));
                    return;
                }
                copyElement(t, in, out);
            }
        }
        if (len > 0x80) {
            // Example: length bytes 0x82 0x01 0x2C give n = 2 and len = 300.
            final int n = len & 0x7F;
            if (n > 4) {
                throw new IOException("Length too long");
            }
            len = 0;
            for (int i = 0; i < n; i++) {
                final int b = read(in);
                out.write(b);
                len = (len << 8) | b;
            }
            // Four length bytes whose top bit is set overflow int into a negative value, which is
            // rejected.
            if (len < 0) {
                throw new IOException("Length too long");
            }
        }
        final byte[] content = in.readNBytes(len);
        // readNBytes returns fewer bytes only at end of stream, so a short read means the element
        // was cut off.
        if (content.length != len) {
            throw new EOFException("Unexpected end of data");
        }
        out.write(content);
    }

    private static int read(final InputStream in) throws IOException {
        final int b = in.read();
        // Turning -1 into EOFException keeps an end-of-stream marker from being copied as a data
        // byte.
        if (b < 0) {
            throw new EOFException("Unexpected end of data");
        }
        return b;
    }
}
