/*
 * Holds PBES2 parameters with PBKDF2: the salt, count and IV come from a PBEParameterSpec or from
 * DER, while the PRF and cipher OIDs and an optional key length come from the constructor or from
 * DER. encodeParams builds PBES2Parameters from the fields, and decodeParams fills the fields from
 * such an encoding. A ResetParameterSpec, whether given to engineInit or requested from
 * engineGetParameterSpec, wipes the salt and IV.
 */
package com.rsa.cryptoj.o;

import com.rsa.cryptoj.cmp.AbstractParameters;
import com.rsa.cryptoj.cmp.ResetParameterSpec;
import com.rsa.cryptoj.cmp.SecureWipe;

import java.io.IOException;
import java.math.BigInteger;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.pkcs.EncryptionScheme;
import org.bouncycastle.asn1.pkcs.KeyDerivationFunc;
import org.bouncycastle.asn1.pkcs.PBES2Parameters;
import org.bouncycastle.asn1.pkcs.PBKDF2Params;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * AlgorithmParameters "ExtendedPBE": PBES2 with PBKDF2 (RFC 8018); salt, count and IV travel in a
 * PBEParameterSpec. The PRF and cipher default to HMAC-SHA1 and DES-EDE3-CBC, else come from the
 * encoding or the cipher that made these parameters.
 */
public final class ExtendedPbeParameters extends AbstractParameters {
    private byte[] salt;
    private int count;
    private byte[] iv;
    /**
     * Key length in bytes, where 0 means the keyLength field is left out. Decoding an encoding
     * without that field gives 0.
     */
    private int keyLen;
    private ASN1ObjectIdentifier prf;
    private ASN1ObjectIdentifier enc;

    public ExtendedPbeParameters() {
        this(PKCSObjectIdentifiers.id_hmacWithSHA1.getId(), PKCSObjectIdentifiers.des_EDE3_CBC.getId(), 0);
    }

    /**
     * Sets only the PRF OID, the cipher OID and the key length; the salt, count and IV stay unset
     * until engineInit or decodeParams.
     */
    ExtendedPbeParameters(String prfOid, String encOid, int keyBytes) {
        prf = new ASN1ObjectIdentifier(prfOid);
        enc = new ASN1ObjectIdentifier(encOid);
        keyLen = keyBytes;
    }

    @Override
    protected String algorithmName() {
        return "ExtendedPBE";
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec spec) throws InvalidParameterSpecException {
        if (spec instanceof ResetParameterSpec) {
            clear();
            return;
        }
        if (!(spec instanceof PBEParameterSpec)) {
            throw new InvalidParameterSpecException("Invalid AlgorithmParameterSpec.");
        }
        PBEParameterSpec p = (PBEParameterSpec) spec;
        // In PBES2 the scheme parameter is the IV, so the spec must wrap an IvParameterSpec. A
        // PBEParameterSpec built from only a salt and count has none and is rejected.
        if (!(p.getParameterSpec() instanceof IvParameterSpec)) {
            throw new InvalidParameterSpecException("PBES2 needs an IvParameterSpec.");
        }
        salt = p.getSalt();
        count = p.getIterationCount();
        iv = ((IvParameterSpec) p.getParameterSpec()).getIV();
    }

    @Override
    protected AlgorithmParameterSpec engineGetParameterSpec(Class c) throws InvalidParameterSpecException {
        // Asking for the reset spec clears the state and returns null instead of a spec.
        if (c == ResetParameterSpec.class) {
            clear();
            return null;
        }
        if (c == PBEParameterSpec.class) {
            return new PBEParameterSpec(salt, count, new IvParameterSpec(iv));
        }
        throw new InvalidParameterSpecException("Invalid AlgorithmParameterSpec.");
    }

    @Override
    protected byte[] encodeParams() throws IOException {
        AlgorithmIdentifier prfId = new AlgorithmIdentifier(prf, DERNull.INSTANCE);
        // The keyLength field is written only when keyLen > 0; with keyLen 32 the PBKDF2
        // parameters carry 32.
        PBKDF2Params kdf = keyLen > 0 ? new PBKDF2Params(salt, count, keyLen, prfId)
                : new PBKDF2Params(salt, count, prfId);
        // The IV is encoded as an OCTET STRING, which is the parameter of the encryption scheme.
        return new PBES2Parameters(new KeyDerivationFunc(PKCSObjectIdentifiers.id_PBKDF2, kdf),
                new EncryptionScheme(enc, new DEROctetString(iv))).getEncoded("DER");
    }

    @Override
    protected void decodeParams(byte[] paramData) throws IOException {
        try {
            PBES2Parameters p = PBES2Parameters.getInstance(paramData);
            // Only PBKDF2 is accepted; any other KDF is refused before the fields are touched.
            if (!PKCSObjectIdentifiers.id_PBKDF2.equals(p.getKeyDerivationFunc().getAlgorithm())) {
                throw new IOException("Only PBKDF2 is supported.");
            }
            PBKDF2Params kdf = PBKDF2Params.getInstance(p.getKeyDerivationFunc().getParameters());
            ASN1Encodable ivData = p.getEncryptionScheme().getParameters();
            BigInteger len = kdf.getKeyLength();
            salt = kdf.getSalt();
            // intValueExact throws when the count or key length does not fit an int, and that
            // becomes the IOException below.
            count = kdf.getIterationCount().intValueExact();
            keyLen = len == null ? 0 : len.intValueExact();
            prf = kdf.getPrf().getAlgorithm();
            enc = p.getEncryptionScheme().getAlgorithm();
            // The scheme parameters must be an OCTET STRING, which becomes the IV.
            iv = ASN1OctetString.getInstance(ivData).getOctets();
        } catch (RuntimeException e) {
            throw new IOException("Invalid PBES2 parameters encoding.");
        }
    }

    @Override
    protected void clear() {
        // The salt and IV arrays are wiped in place and the count is zeroed, while the PRF, cipher
        // OID and key length are kept.
        SecureWipe.INSTANCE.wipe(salt);
        SecureWipe.INSTANCE.wipe(iv);
        count = 0;
    }
}
