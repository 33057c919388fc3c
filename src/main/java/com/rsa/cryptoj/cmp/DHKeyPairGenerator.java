/*
 * Builds Diffie-Hellman domain parameters for the inherited key pair generation flow. createParams
 * turns a caller's parameter spec into module DH parameters, and createParamsForSize supplies
 * parameters for a bare bit size, first from a precomputed provider and otherwise by generating
 * them. checkKeySize and checkSpec validate the inputs. All parameter objects come from the shared
 * module field, and FIPS restrictions follow device.isFipsMode(). generateKeyPair falls back to a
 * 2048-bit initialization when the caller never initialized the generator.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgParamGenerator;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.DHParams;
import com.rsa.crypto.SecureRandom;
import com.rsa.jsafe.provider.X942DHParameterSpec;
import com.rsa.jsafe.security.spec.DSADomainParameterGenerationSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.util.List;

import javax.crypto.spec.DHParameterSpec;

/**
 * Key pair generator for DH key pairs.
 */
public class DHKeyPairGenerator extends AbstractKeyPairGenerator
{
    @Override
    String algorithmName()
    {
        return "DH";
    }

    public DHKeyPairGenerator(FipsContext context, List<DeviceType> deviceTypes)
    {
        super("DH", context, deviceTypes, null);
    }

    /**
     * @see java.security.KeyPairGenerator#generateKeyPair()
     */
    @Override
    public KeyPair generateKeyPair()
    {
        // An uninitialized generator is set up with a 2048-bit size and a null random before the
        // inherited generation runs, so a bare generateKeyPair call still works.
        if (!initialized)
            initialize(2048, null);
        return super.generateKeyPair();
    }

    @Override
    AlgorithmParams createParams(AlgorithmParameterSpec params)
        throws InvalidAlgorithmParameterException
    {
        if (params instanceof DSAParameterSpec) {
            // The generation spec is tested inside the DSAParameterSpec branch so that its seed
            // and counter reach newDHParams. The plain branch has neither value and would lose
            // them.
            if (params instanceof DSADomainParameterGenerationSpec) {
                DSADomainParameterGenerationSpec dhParams = (DSADomainParameterGenerationSpec) params;
                // P, G and Q are converted to byte arrays, and the fourth argument is null because
                // a DSA-style spec carries no J value.
                return module.getKeyBuilder().newDHParams(ByteUtils.toBytes(dhParams.getP()),
                        ByteUtils.toBytes(dhParams.getG()), ByteUtils.toBytes(dhParams.getQ()), null, dhParams.getSeedBytes(),
                        dhParams.getCounter());
            } else {
                // A plain DSA spec has no seed or counter, so null and 0 are passed in their
                // place.
                DSAParameterSpec dhParams = (DSAParameterSpec) params;
                return module.getKeyBuilder().newDHParams(ByteUtils.toBytes(dhParams.getP()),
                        ByteUtils.toBytes(dhParams.getG()), ByteUtils.toBytes(dhParams.getQ()), null,
                        null, 0);
            }
        } else if (params instanceof DHParameterSpec ) {
            // An X9.42 spec can carry Q, J, a seed and a prime generation counter. A null J
            // becomes a null argument and a null counter becomes 0.
            if( params instanceof X942DHParameterSpec ) {
                X942DHParameterSpec dhParams = (X942DHParameterSpec)params;
                return module.getKeyBuilder().newDHParams(ByteUtils.toBytes(dhParams.getP()), ByteUtils
                    .toBytes(dhParams.getG()), ByteUtils.toBytes(dhParams.getQ()), dhParams.getJ() == null ? null
                    : ByteUtils.toBytes(dhParams.getJ()), dhParams.getSeed(), //
                    dhParams.getPGenCounter() == null ? 0 : dhParams.getPGenCounter().intValue());
            }
            else {
               DHParameterSpec dhParams = (DHParameterSpec) params;
                // A plain DHParameterSpec has no subprime Q, so FIPS mode rejects it here, before
                // any parameters are built.
                if (device.isFipsMode()) {
                    throw new InvalidAlgorithmParameterException("DH Parameters without subprime Q are not FIPS 140 approved, specify using DSAParameterSpec or X942DHParameterSpec"); //$NON-NLS-1$
                }
                // This overload takes P, G, a null Q and a length. An L of 0 means the spec gave
                // none, so subprimeLengthFor derives one from P's bit length: a 2048-bit P gives
                // 264.
                return module.getKeyBuilder().newDHParams(ByteUtils.toBytes(dhParams.getP()), ByteUtils
                    .toBytes(dhParams.getG()), null, dhParams.getL() == 0 ? subprimeLengthFor(dhParams.getP()
                    .bitLength()) : dhParams.getL());
            }

        } else {
            // Any other spec type ends here, and so does a null spec, because null fails every
            // instanceof test above.
            throw new InvalidAlgorithmParameterException("Parameters not valid for key generation algorithm."); //$NON-NLS-1$
        }
    }

    @Override
    AlgorithmParams createParamsForSize(int sizeInBits, SecureRandom random)
    {
        // In FIPS mode, sizes below 2048 are refused with an unchecked SecurityException. Outside
        // FIPS mode this method sets no minimum of its own.
        if (device.isFipsMode() && !isFipsKeySize(sizeInBits)) {
                throw new SecurityException("Invalid key size strength for FIPS. Must be greater or equal to 2048."); //$NON-NLS-1$
        }
        // A non-null result from the provider is used as is. Null means no precomputed set exists
        // for this size, and parameters are generated below.
        DHParams dhParams = DhParamsProvider.createDhParams(module.getKeyBuilder(), sizeInBits);
        if (dhParams != null) {
            return dhParams;
        }

        try {
            // Generation uses the module's "DSA" parameter generator with primeLen set to the
            // requested size. A CryptoException is rethrown as InvalidParameterException with the
            // cause's message appended.
            AlgParamGenerator paramGenerator = module.newAlgParamGenerator("DSA"); //$NON-NLS-1$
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
            throw new InvalidParameterException("Could not generate parameters for key generation." + ex.getMessage()); //$NON-NLS-1$
        }
    }

    @Override
    void checkKeySize(int sizeInBits, boolean strict) throws InvalidParameterException
    {
        // The strict flag is ignored. Any size below 512 throws, so 511 fails and 512 passes.
        if (sizeInBits < 512)
            throw new SecurityException("Key size too small"); //$NON-NLS-1$
    }

    @Override
    void checkSpec( AlgorithmParameterSpec params, boolean strict ) throws InvalidAlgorithmParameterException {
        // The module must be a CheckedCryptoModule, because the cast fails otherwise. The spec and
        // this generator's algorithm name are packed into an AlgInputParams bag and handed to the
        // policy's DH parameter check, and strict is not consulted.
        FipsPolicy policy = ((CheckedCryptoModule)module).getConfig();
        AlgInputParams initParams = module.newAlgInputParams();
        initParams.set( "domainParams", params );   //$NON-NLS-1$
        initParams.set( "keyAlg", getAlgorithm() ); //$NON-NLS-1$
        policy.validateDhParams( initParams );
    }

    private boolean isFipsKeySize(int sizeInBits) {
        return sizeInBits >= 2048;
    }

    private int subprimeLengthFor( int primeLength ) {
        // Two prime sizes have fixed lengths, 1024 giving 168 and 2048 giving 264. Every other
        // prime length n gives n - 1, so 3072 gives 3071.
        switch( primeLength ) {
        case 1024:
            return 168;
        case 2048:
            return 264;
        default:
            return primeLength - 1;
        }
    }
}
