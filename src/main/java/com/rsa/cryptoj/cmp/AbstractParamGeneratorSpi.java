/*
 * Bridges the JCA AlgorithmParameterGeneratorSpi contract to a core parameter generator obtained
 * from CipherFactory. Both engineInit overloads turn their input into core input params through
 * subclass hooks and pass them, with a wrapped random source, to initGen. engineGenerateParameters
 * runs the core generator and converts its result into a JCA AlgorithmParameters object through
 * toParameterSpec. The constructor already performs a default initialization.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgParamGenerator;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.SecureRandom;
import com.rsa.jsafe.provider.ProviderFactory;

import java.security.AlgorithmParameterGeneratorSpi;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.List;

public abstract class AbstractParamGeneratorSpi extends AlgorithmParameterGeneratorSpi
{
    /**
     * Kept with provider so toAlgorithmParameters can ask ProviderFactory for the matching JCA
     * provider.
     */
    private final List<DeviceType> providers;
    final FipsContext provider;
    final CryptoModule cryptoModule;
    AlgParamGenerator generator;
    String algorithmName;

    public AbstractParamGeneratorSpi(String name, String alg, FipsContext fips,
                                          List<DeviceType> devices)
    {
        provider = fips;
        algorithmName = alg;

        providers = devices;

        // One-slot out-parameter: CipherFactory returns the generator and may store its module in
        // slot 0; otherwise the module stays null.
        final CryptoModule[] jsaferef = new CryptoModule[1];
        generator = CipherFactory.createParamGenerator(name, fips, devices, jsaferef);
        cryptoModule = jsaferef[0];

        // createDefaultParams runs here, before any subclass constructor body, so overrides must
        // not depend on subclass fields.
        initDefault();
    }

    /**
     * Initializes this generator's parameter data with default values.
     */
    protected void initDefault()
    {
        engineInit(-1, null);
    }

    abstract AlgInputParams createDefaultParams(int keysize, SecureRandom rand);

    abstract AlgInputParams createParams(AlgorithmParameterSpec algSpec, SecureRandom rand
    ) throws InvalidAlgorithmParameterException;

    @Override
    protected void engineInit(int keysize, java.security.SecureRandom ssrand)
    {
        try {
            final SecureRandom rand = JavaSecureRandomAdapter.wrap(ssrand, provider);

            final AlgInputParams inputParams = createDefaultParams(keysize, rand);

            generator.initGen(inputParams, rand);

        } catch (com.rsa.crypto.InvalidAlgorithmParameterException ex) {
            // This JCA overload declares no checked exception, so the core failure becomes an
            // unchecked SecurityException carrying only its message.
            throw new SecurityException(ex.getMessage());
        }
    }

    abstract void validateParams(AlgorithmParameterSpec algSpec, java.security.SecureRandom rand
    ) throws InvalidAlgorithmParameterException;

    @Override
    protected void engineInit(AlgorithmParameterSpec algSpec, java.security.SecureRandom ssrand
    ) throws InvalidAlgorithmParameterException
    {

        // A reset drops the generator reference and skips both parameter building and validation.
        if (algSpec instanceof ResetParameterSpec) {
            clearGenerator();
            return;
        }

        try {
            final SecureRandom rand = JavaSecureRandomAdapter.wrap(ssrand, provider);

            final AlgInputParams inputParams = createParams(algSpec, rand);
            // Validation sees the caller's unwrapped random source and runs before initGen, so
            // rejected values never reach the core generator.
            validateParams(algSpec, ssrand);

            generator.initGen(inputParams, rand);

        } catch (com.rsa.crypto.InvalidAlgorithmParameterException ex) {
            throw new InvalidAlgorithmParameterException(ex.getMessage());
        }
    }

    @Override
    protected AlgorithmParameters engineGenerateParameters()
    {
        try {
            // A core CryptoException becomes a SecurityException because the JCA method declares
            // no checked exception.
            return toAlgorithmParameters(generator.generate());
        } catch (CryptoException ex) {
            throw new SecurityException("Could not generate (or verify) parameters.", ex);
        }
    }

    protected AlgorithmParameters toAlgorithmParameters(AlgorithmParams algParams)
    {
        try {
            final AlgorithmParameterSpec spec = toParameterSpec(algParams);
            // Looks up the instance under algorithmName from the provider chosen for this FIPS
            // context and device list.
            final AlgorithmParameters tmp
                = AlgorithmParameters.getInstance(algorithmName,
                                                  ProviderFactory.getProvider(provider, providers));

            tmp.init(spec);

            return tmp;

        } catch (InvalidAlgorithmParameterException ex) {
            // Lookup and initialization failures all map to the same SecurityException, keeping
            // the cause.
            throw new SecurityException("Could not generate (or verify) parameters.", ex);
        } catch (InvalidParameterSpecException ex) {
            throw new SecurityException("Could not generate (or verify) parameters.", ex);
        } catch (NoSuchAlgorithmException ex) {
            throw new SecurityException("Could not generate (or verify) parameters.", ex);
        }
    }

    protected abstract AlgorithmParameterSpec toParameterSpec(AlgorithmParams algParams
    ) throws InvalidAlgorithmParameterException;

    void clearGenerator()
    {
        generator = null;
    }
}
