/*
 * Generates DSA key pairs by supplying DSA domain parameters to the inherited generator. The
 * parameters come either from a DSAParameterSpec that holds p, q and g, or from a bit size
 * resolved through precomputed sets or PQG generation. The nested PKCS11 subclass must be
 * initialized explicitly with a PKCS11KeyGenSpec. That call opens a token module and replaces the
 * module and delegate fields, then forwards a spec to the inherited initialize. The outer class
 * instead defaults to 2048 bits when generateKeyPair runs uninitialized.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgParamGenerator;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.PQGParams;
import com.rsa.crypto.SecureRandom;
import com.rsa.jsafe.provider.PKCS11CloseSessionParameterSpec;
import com.rsa.jsafe.provider.PKCS11KeyGenSpec;
import com.rsa.jsafe.security.spec.DSADomainParameterGenerationSpec;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.util.List;

public class DSAKeyPairGenerator extends AbstractKeyPairGenerator
{
    /**
     * A token-backed variant in which key generation runs in the module opened from the caller's
     * session spec.
     */
    public static class PKCS11DSAKeyPairGenerator extends DSAKeyPairGenerator {
        private static final String NOT_INITIALIZED_MESSAGE = "PKCS11 is not initialized"; //$NON-NLS-1$
        public PKCS11DSAKeyPairGenerator(FipsContext context, List<DeviceType> deviceTypes) {
            super(context, null, null);
        }

        /**
         * @see java.security.KeyPairGenerator#generateKeyPair()
         */
        @Override
        public KeyPair generateKeyPair() {
            // Unlike the outer class, there is no default size here, since no token module exists
            // until initialize has run.
            if (!initialized)
                throw new SecurityException( NOT_INITIALIZED_MESSAGE );
            return super.generateKeyPair();
        }

        /**
         * @see java.security.KeyPairGenerator#initialize(java.security.spec.AlgorithmParameterSpec, java.security.SecureRandom)
         */
        @Override
        public void initialize( AlgorithmParameterSpec params, java.security.SecureRandom random )
            throws InvalidAlgorithmParameterException {
            // A close-session spec returns at once, without changing the module, the delegate or
            // the initialized state.
            if( params instanceof PKCS11CloseSessionParameterSpec ) {
                if( initialized ) {
                }
                return;
            }

            if (!(params instanceof PKCS11KeyGenSpec)) {
                throw new InvalidAlgorithmParameterException("Parameters not valid for key generation algorithm."); //$NON-NLS-1$
            }
            PKCS11KeyGenSpec keyGenParams = (PKCS11KeyGenSpec)params;
            // The module is replaced first because the delegate is created from it, and
            // super.initialize and createParams then work against the token module.
            module = Pkcs11KeyUtil.openModule(device, keyGenParams.getSessionSpec());
            delegate = module.newKeyPairGenerator(getAlgorithm());
            AlgorithmParameterSpec dsaParams = keyGenParams.getKeySpec();
            int keySize = keyGenParams.getKeySize();

            // With no DSA parameter spec, the key size is passed to the helper together with the
            // attribute sets.
            if (dsaParams == null) {
                // With no DSA spec, the key size and both attribute sets are combined into one
                // spec by Pkcs11KeyUtil.
                super.initialize(Pkcs11KeyUtil.createKeyGenSpec(keySize, keyGenParams.getPrivateKeyAttributes(), keyGenParams.getPublicKeyAttributes()), random);
            } else if (keyGenParams.getPrivateKeyAttributes() == null && keyGenParams.getPublicKeyAttributes() == null) {
                // When a DSA spec is given and both attribute sets are null, the spec is forwarded
                // unchanged.
                super.initialize(dsaParams, random);
            } else {
                // When a DSA spec and at least one attribute set are both present, the key size
                // and attributes are forwarded, and the DSA spec itself is not passed on.
                super.initialize(Pkcs11KeyUtil.createKeyGenSpec(keySize, keyGenParams.getPrivateKeyAttributes(), keyGenParams.getPublicKeyAttributes()), random);
            }
        }
    }

    @Override
    String algorithmName()
    {
        return "DSA";
    }

    public DSAKeyPairGenerator(FipsContext context, List<DeviceType> deviceTypes, CryptoModule token)
    {
        super("DSA", context, deviceTypes, token);
    }

    /**
     * @see java.security.KeyPairGenerator#generateKeyPair()
     */
    @Override
    public KeyPair generateKeyPair()
    {
        // Defaults to 2048 bits, which is one of the two sizes FIPS mode accepts.
        if (!initialized)
            initialize(2048, null);
        return super.generateKeyPair();
    }

    @Override
    AlgorithmParams createParams(AlgorithmParameterSpec params)
        throws InvalidAlgorithmParameterException
    {
        // A null spec fails this test too, so it gets the same exception as a spec of the wrong
        // type.
        if (!(params instanceof DSAParameterSpec)) {
            throw new InvalidAlgorithmParameterException("Parameters not valid for key generation algorithm."); //$NON-NLS-1$
        }

        DSAParameterSpec dsaParams = (DSAParameterSpec) params;
        BigInteger p = dsaParams.getP();
        BigInteger q = dsaParams.getQ();
        BigInteger g = dsaParams.getG();
        // All three values are required, and if any one is null the method throws at the else
        // branch.
        if (p != null && q != null && g != null) {
            String algorithmId = null;
            byte[] seed = null;
            int counter = 0;
            // Only a generation spec supplies a seed, a counter and the "SHA1" algorithm id. A
            // plain spec passes a null seed, a counter of 0 and a null id.
            if (params instanceof DSADomainParameterGenerationSpec) {
                DSADomainParameterGenerationSpec paramsg = (DSADomainParameterGenerationSpec) params;
                seed = paramsg.getSeedBytes();
                counter = paramsg.getCounter();
                algorithmId = "SHA1"; //$NON-NLS-1$
            }
            return module.getKeyBuilder().newDSAParams(ByteUtils.toBytes(p),
                ByteUtils.toBytes(q), ByteUtils.toBytes(g), seed, counter, algorithmId);
        } else {
            throw new InvalidAlgorithmParameterException("DSA p,q and g must be specified."); //$NON-NLS-1$
        }
    }

    @Override
    AlgorithmParams createParamsForSize(int sizeInBits, SecureRandom random)
    {
        // FIPS mode accepts exactly 2048 or 3072, so 4096 is rejected even though it is larger.
        if (device.isFipsMode() && !isFipsKeySize(sizeInBits)) {
                throw new SecurityException("Invalid key size strength for FIPS. Must be 2048 or 3072."); //$NON-NLS-1$
        }
        // The general minimum of 512 still applies, with or without FIPS.
        checkKeySize(sizeInBits, device.isFipsMode());


        // A precomputed set is used when one exists for this size. Otherwise the module's "PQG"
        // generator builds parameters with primeLen set to the size.
        PQGParams dsaParams = DsaParamsProvider.createDsaParams(module.getKeyBuilder(), sizeInBits);
        if (dsaParams != null) {
            return dsaParams;
        }

        try {
            AlgParamGenerator paramGenerator = module.newAlgParamGenerator("PQG"); //$NON-NLS-1$
            AlgInputParams initParams = module.newAlgInputParams();
            initParams.set("primeLen", sizeInBits); //$NON-NLS-1$
            paramGenerator.initGen(initParams, random);

            /*
             * No callback is set after initGen, so generate() can be
             * called directly.
             */
            AlgorithmParams params = paramGenerator.generate();
            return params;
        } catch (CryptoException ex) {
            // Unlike the DH generator, this message does not include the CryptoException's text.
            throw new InvalidParameterException("Could not generate parameters for key generation."); //$NON-NLS-1$
        }
    }

    @Override
    void checkKeySize(int sizeInBits, boolean strict) throws InvalidParameterException
    {
        // The strict flag has no effect, and 512 is the smallest accepted size.
        if (sizeInBits < 512) {
            throw new SecurityException("Key size too small"); //$NON-NLS-1$
        }
    }

    @Override
    void checkSpec( AlgorithmParameterSpec params, boolean strict ) throws InvalidAlgorithmParameterException {
        // The spec and the algorithm name are handed to the same policy method that the DH
        // generator uses, and the module must be a CheckedCryptoModule for the cast to succeed.
        FipsPolicy policy = ((CheckedCryptoModule)module).getConfig();
        AlgInputParams initParams = module.newAlgInputParams();
        initParams.set( "domainParams", params );   //$NON-NLS-1$
        initParams.set( "keyAlg", getAlgorithm() ); //$NON-NLS-1$
        policy.validateDhParams( initParams );
    }

    private boolean isFipsKeySize(int sizeInBits) {
        return sizeInBits == 2048 || sizeInBits == 3072;
    }
}
