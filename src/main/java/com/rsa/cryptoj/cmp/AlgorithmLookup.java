package com.rsa.cryptoj.cmp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.pkcs.RSAESOAEPparams;
import org.bouncycastle.asn1.pkcs.RSASSAPSSparams;

/**
 * Static lookups between algorithm names and identifiers. They hand back the shared AlgorithmId
 * constants, so results can be compared with ==.
 */
final class AlgorithmLookup {

    /**
     * ECDH and ECDHC are index-aligned with KDF_DIGESTS: scheme i uses digest i. For example,
     * ECDH_SCHEME_3 is at index 2 and gives SHA256.
     */
    private static final List<AlgorithmId> ECDH = List.of(AlgorithmId.ECDH_SCHEME_1, AlgorithmId.ECDH_SCHEME_2,
            AlgorithmId.ECDH_SCHEME_3, AlgorithmId.ECDH_SCHEME_4, AlgorithmId.ECDH_SCHEME_5);
    private static final List<AlgorithmId> ECDHC = List.of(AlgorithmId.ECDHC_SCHEME_1, AlgorithmId.ECDHC_SCHEME_2,
            AlgorithmId.ECDHC_SCHEME_3, AlgorithmId.ECDHC_SCHEME_4, AlgorithmId.ECDHC_SCHEME_5);
    private static final String[] KDF_DIGESTS = {"SHA1", "SHA224", "SHA256", "SHA384", "SHA512"};
    /**
     * KWP variants are left out, so getWrapAlgorithm only returns plain KW or the RC2 and DESede
     * wraps.
     */
    private static final List<AlgorithmId> WRAPS = List.of(AlgorithmId.AES128_KW, AlgorithmId.AES192_KW,
            AlgorithmId.AES256_KW, AlgorithmId.RC2_WRAP, AlgorithmId.DES_EDE3_WRAP);
    private static final List<AlgorithmId> KWP = List.of(AlgorithmId.AES128_KWP, AlgorithmId.AES192_KWP,
            AlgorithmId.AES256_KWP);

    private AlgorithmLookup() {
    }

    /** The identifier of a digest, signature or key algorithm name ("SHA-256", "SHA256withRSA"), or null. */
    static AlgorithmId find(final String name) {
        return AlgorithmId.forName(name);
    }

    /**
     * The module's name for an algorithm, or null when unknown. OAEP, PSS and RSA-KEM names carry
     * the digest their DER parameters name (null parameters: the defaults).
     */
    static String getName(final AlgorithmId id, final byte[] params) {
        // A null id gives null. Null parameters give the plain name, which is the name with
        // default parameters.
        if (id == null || params == null) {
            return id == null ? null : id.name;
        }
        try {
            // Only the hash OID of the OAEP or PSS parameters is read. An unnamed digest gives a
            // null name, not a partial one.
            if (id.equals(AlgorithmId.RSAES_OAEP)) {
                final String d = digestName(RSAESOAEPparams.getInstance(params).getHashAlgorithm().getAlgorithm());
                return d == null ? null : "RSA/ECB/OAEPWith" + d + "AndMGF1Padding";
            }
            if (id.equals(AlgorithmId.RSASSA_PSS)) {
                final String d = digestName(RSASSAPSSparams.getInstance(params).getHashAlgorithm().getAlgorithm());
                return d == null ? null : d + "withRSAandMGF1";
            }
            // Any other algorithm keeps its plain name, whatever its parameters hold.
            return id.equals(AlgorithmId.RSA_KEM) ? kemName(ASN1Primitive.fromByteArray(params)) : id.name;
        } catch (IOException | IllegalArgumentException e) {
            throw new AsnParseException("Invalid parameters for " + id, e);
        }
    }

    /**
     * "RSA-KEM-KWS/AES-KW[P]/SSKDFwith" and the digest of RsaKem parameters, where the digest OID
     * follows the KDF OID and the key-wrap OID comes last.
     */
    private static String kemName(final ASN1Primitive params) {
        final List<ASN1ObjectIdentifier> oids = new ArrayList<>();
        collectOids(params, oids);
        // The OIDs are in encoding order, depth first. The digest OID is taken as the one right
        // after the first KDF OID.
        final int kdf = oids.indexOf(new ASN1ObjectIdentifier(AlgorithmId.RSA_KEM_KDF.toString()));
        // At least the digest and a wrap OID must follow the KDF. For example, [kem, kdf, sha256,
        // wrap] gives kdf 1, and 1 + 2 < 4.
        if (kdf < 0 || kdf + 2 >= oids.size()) {
            return null;
        }
        // The last OID in the encoding is taken as the key wrap.
        final AlgorithmId kws = AlgorithmId.forOid(oids.get(oids.size() - 1).getId());
        final String digest = digestName(oids.get(kdf + 1));
        // Only AES wraps are named. The KW and KWP identifiers both carry the family name "AES".
        if (digest == null || !"AES".equals(kws.name)) {
            return null;
        }
        return "RSA-KEM-KWS/" + (KWP.contains(kws) ? "AES-KWP" : "AES-KW") + "/SSKDFwith" + digest;
    }

    /**
     * SETs, strings and other values are skipped. Only SEQUENCEs and tagged objects are descended
     * into.
     */
    private static void collectOids(final ASN1Primitive p, final List<ASN1ObjectIdentifier> out) {
        if (p instanceof ASN1ObjectIdentifier) {
            out.add((ASN1ObjectIdentifier) p);
        } else if (p instanceof ASN1Sequence) {
            for (final ASN1Encodable e : (ASN1Sequence) p) {
                collectOids(e.toASN1Primitive(), out);
            }
        } else if (p instanceof ASN1TaggedObject) {
            collectOids(((ASN1TaggedObject) p).getBaseObject().toASN1Primitive(), out);
        }
    }

    private static String digestName(final ASN1ObjectIdentifier oid) {
        return AlgorithmId.forOid(oid.getId()).name;
    }

    /** The key wrap of a cipher family ("AES", "RC2", "DESede") for a key of sizeBytes, or null. */
    static AlgorithmId getWrapAlgorithm(final String family, final int sizeBytes) {
        for (final AlgorithmId w : WRAPS) {
            // The family is compared case-insensitively and the size is given in bytes. For
            // example, "aes" with 24 bytes is 192 bits and gives AES192_KW.
            if (w.name.equalsIgnoreCase(family) && AlgorithmKeySizes.getKeyBits(w) == sizeBytes * 8) {
                return w;
            }
        }
        return null;
    }

    /** The SubjectPublicKeyInfo algorithm of a key algorithm name ("EC", "ECDSA", "DH", "DiffieHellman", "RSA"). */
    static AlgorithmId getKeyAlgorithm(final String keyAlgorithm) {
        final String u = keyAlgorithm.toUpperCase(Locale.ENGLISH);
        // Any name starting with "EC" (EC, ECDSA, ECDH) maps to EC. Other names reach find
        // upper-cased, for example "DH" or "RSA".
        return u.startsWith("EC") ? AlgorithmId.EC : u.equals("DIFFIEHELLMAN") ? AlgorithmId.DH : find(u);
    }

    /** The digest the KDF of a key agreement scheme uses, or null for another identifier. */
    static AlgorithmId getKdfAlgorithm(final AlgorithmId scheme) {
        // A scheme is in at most one list, so the other indexOf is -1 and max picks the real
        // index. The scheme must not be null.
        final int i = Math.max(ECDH.indexOf(scheme), ECDHC.indexOf(scheme));
        if (i >= 0) {
            return find(KDF_DIGESTS[i]);
        }
        // Both finite-field DH schemes derive with SHA1.
        return scheme.equals(AlgorithmId.DH_SCHEME_1) || scheme.equals(AlgorithmId.DH_SCHEME_2)
                ? AlgorithmId.SHA1 : null;
    }

    /** Whether the library has a name, and so an implementation, for the identifier. */
    static boolean isSupported(final AlgorithmId id) {
        // Having a name is what counts as supported.
        return id != null && id.name != null;
    }
}
