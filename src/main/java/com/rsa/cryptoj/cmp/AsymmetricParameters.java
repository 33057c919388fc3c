/*
 * Holds DSA or EC domain parameters behind JSAFE_Parameters, choosing between them by the
 * algorithm string. It moves them in and out as raw byte arrays or as a DER AlgorithmIdentifier.
 * Setting data replaces domainParams through the module's key builder. Getters return empty arrays
 * while domainParams is null, as after the first constructor. DSA generation runs in two steps:
 * generateInit builds an initialised generator from the sizes and the random source, then generate
 * fills domainParams from it.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgParamGenerator;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DSAParams;
import com.rsa.crypto.DomainParams;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.PQGParams;
import com.rsa.jsafe.JSAFE_InputException;
import com.rsa.jsafe.JSAFE_InvalidParameterException;
import com.rsa.jsafe.JSAFE_InvalidUseException;
import com.rsa.jsafe.JSAFE_Parameters;
import com.rsa.jsafe.JSAFE_Session;
import com.rsa.jsafe.JSAFE_UnimplementedException;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/**
 * DSA and EC domain parameters: "DSAParameters" {p, q, g} and "ECParameters" {curve name}, and
 * "DSAParametersBER" / "ECParametersBER", the DER AlgorithmIdentifier; generated DSA parameters also give
 * "DSAParametersExtended" {p, q, g, seed, digest, counter}. Only DSA parameters are generated (FIPS 186).
 */
final class AsymmetricParameters extends JSAFE_Parameters {
    /**
     * Set only by a successful generateInit; generate and generateReInit refuse to run while it is
     * null.
     */
    private AlgParamGenerator generator;

    AsymmetricParameters(CryptoModule module, String algorithm) {
        super(module, algorithm);
    }

    AsymmetricParameters(CryptoModule module, DomainParams params, String algorithm) {
        super(module, algorithm);
        domainParams = params;
    }

    private boolean isEC() {
        // Only the exact string "EC" selects curve handling; any other algorithm is treated as
        // DSA.
        return algorithm.equals("EC");
    }

    private String format() {
        // For example, "DSA" gives "DSAParameters"; the "BER" suffix is added for the DER format.
        return algorithm + "Parameters";
    }

    @Override
    public String[] getSupportedSetFormats() {
        return new String[] {format(), format() + "BER"};
    }

    @Override
    public String[] getSupportedGetFormats() {
        // Get formats are offered only once there are parameters to return.
        return domainParams == null ? new String[0] : getSupportedSetFormats();
    }

    @Override
    public void setParameterData(byte[][] data) throws JSAFE_InputException {
        // EC takes one entry, the curve name; DSA takes three, p, q and g.
        checkParameterData(isEC() ? 1 : 3, data);
        try {
            if (isEC()) {
                // The name is read as ASCII and mapped; an unmapped name comes back as null and is
                // rejected.
                String curve = CurveNameMapper.mapCurveName(new String(data[0], StandardCharsets.US_ASCII));
                if (curve == null) {
                    throw new JSAFE_InputException("Unknown curve.");
                }
                domainParams = cryptoModule.getKeyBuilder().newECParams(curve);
            } else {
                // Only p, q and g are given, so parameters set this way carry no seed, digest or
                // counter for the extended format.
                domainParams = cryptoModule.getKeyBuilder().newDSAParams(data[0], data[1], data[2], null, 0, null);
            }
        } catch (CryptoException e) {
            throw new JSAFE_InputException(e);
        }
    }

    @Override
    public void setParameterData(String format, byte[][] data) throws JSAFE_InputException,
            JSAFE_UnimplementedException {
        if (format().equals(format)) {
            setParameterData(data);
        } else if ((format() + "BER").equals(format)) {
            // The BER format carries an encoded AlgorithmIdentifier and goes through
            // loadParameterData instead.
            loadParameterData(data);
        } else {
            throw new JSAFE_UnimplementedException("Unimplemented " + algorithm + " parameter format.");
        }
    }

    @Override
    public byte[][] getParameterData() {
        if (domainParams == null) {
            return new byte[0][];
        } else if (isEC()) {
            String curve = ((ECParams) domainParams).getCurveName();
            // An EC parameter set with no curve name still yields one entry, an empty byte array.
            return new byte[][] {curve == null ? new byte[0] : curve.getBytes(StandardCharsets.US_ASCII)};
        }
        PQGParams p = (PQGParams) domainParams;
        return new byte[][] {p.getP().toOctetString(), p.getQ().toOctetString(), p.getG().toOctetString()};
    }

    @Override
    public byte[][] getParameterData(String format) throws JSAFE_UnimplementedException {
        if (format().equals(format)) {
            return getParameterData();
        } else if ((format() + "BER").equals(format)) {
            // With no parameters this returns an empty array rather than a single empty entry.
            return domainParams == null ? new byte[0][] : new byte[][] {encodeDER()};
        } else if ("DSAParametersExtended".equals(format) && !isEC()) {
            DSAParams p = domainParams instanceof DSAParams ? (DSAParams) domainParams : null;
            // Only DSA parameters with a generation seed have extended data; others give an empty
            // array.
            if (p == null || p.getSeed() == null) {
                return new byte[0][];
            }
            byte[][] d = getParameterData();
            // The entries are p, q, g, the seed, the digest name as ASCII (empty when absent), and
            // the counter as bytes from ByteUtils.intToBytes.
            return new byte[][] {d[0], d[1], d[2], p.getSeed(), p.getDigest() == null ? new byte[0]
                : p.getDigest().getBytes(StandardCharsets.US_ASCII), ByteUtils.intToBytes(p.getCounter())};
        }
        throw new JSAFE_UnimplementedException("Unimplemented " + algorithm + " parameter format.");
    }

    @Override
    protected byte[] encodeDER() throws JSAFE_UnimplementedException {
        try {
            // Builds the AlgorithmIdentifier from the algorithm name and the current parameters,
            // then DER-encodes it; a CryptoException is reported as unimplemented.
            return BerHelper.der(DhParamBerEncoder.algorithmId(algorithm, domainParams).toASN1Primitive());
        } catch (CryptoException e) {
            throw new JSAFE_UnimplementedException(e);
        }
    }

    @Override
    protected String getParameterName() {
        // Used as the generator's algorithm name, and only reached for DSA, because generateInit
        // rejects EC first.
        return "DSA";
    }

    /** Sizes in bits: the prime, and optionally the subprime (by default from the prime size). */
    @Override
    public void generateInit(int[] sizes, SecureRandom rand) throws JSAFE_InvalidParameterException {
        if (isEC()) {
            throw new JSAFE_InvalidParameterException("EC parameters are chosen by curve name.");
        }
        if (sizes == null || sizes.length < 1) {
            throw new JSAFE_InvalidParameterException("Expected the prime size and optionally the subprime size.");
        }
        // A random given here replaces the stored one; a null argument keeps whatever was stored
        // before.
        if (rand != null) {
            random = rand;
        }
        if (random == null) {
            throw new JSAFE_InvalidParameterException("DSA parameter generation needs a random object.");
        }
        // Without a second size, the subprime size is derived from the prime size; both sizes and
        // the digest for that subprime are checked before any generator is built.
        int subprime = sizes.length > 1 ? sizes[1] : DhParamGenHelper.subprimeSizeFor(sizes[0]);
        DhParamGenHelper.checkSizes(sizes[0], subprime, DhParamGenHelper.digestForSubprimeSize(subprime));
        try {
            AlgParamGenerator gen = cryptoModule.newAlgParamGenerator(getParameterName());
            AlgInputParams p = cryptoModule.newAlgInputParams();
            p.set("primeLen", sizes[0]);
            p.set("subprimeLen", subprime);
            gen.initGen(p, getSecureRandom());
            // The generator is stored only after initGen succeeds, so a failed call keeps any
            // earlier generator.
            generator = gen;
        } catch (CryptoException e) {
            throw new JSAFE_InvalidParameterException(e);
        }
    }

    @Override
    public void generateInit(int[] sizes, SecureRandom rand, JSAFE_Session[] sessions)
            throws JSAFE_InvalidParameterException {
        generateInit(sizes, rand);
    }

    @Override
    public void generateReInit() throws JSAFE_InvalidUseException {
        // Reinitialising only checks that a generator exists; the same initialised generator is
        // used again.
        if (generator == null) {
            throw new JSAFE_InvalidUseException(REINIT_ERROR_MESSAGE);
        }
    }

    @Override
    public void generate() throws JSAFE_InvalidUseException {
        if (generator == null) {
            throw new JSAFE_InvalidUseException(NOT_INITIALIZED_MESSAGE);
        }
        // Each call replaces domainParams with freshly generated parameters, and from then on
        // every get format returns data.
        domainParams = (DomainParams) generator.generate();
    }
}
