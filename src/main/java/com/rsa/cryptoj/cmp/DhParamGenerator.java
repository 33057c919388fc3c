/*
 * Generates Diffie-Hellman domain parameters for the "X942DH" algorithm. createParams maps one of
 * three generation specs, or null for defaults, to a prime length, a sub-prime length and a
 * digest. validateParams rebuilds those values to enforce minimum sizes in FIPS mode.
 * toParameterSpec turns the generated core DHParams into a JCA spec through DhSpecs.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.DHParams;
import com.rsa.crypto.SecureRandom;
import com.rsa.jsafe.provider.DHFIPS186GenParameterSpec;
import com.rsa.jsafe.provider.DSAGenParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

import javax.crypto.spec.DHGenParameterSpec;

public class DhParamGenerator extends AbstractParamGenerator
{
    public DhParamGenerator(FipsContext fips, List<DeviceType> devices)
    {
        super(
                "X942DH",
                fips,
                devices);
    }

    @Override
    AlgInputParams createParams(AlgorithmParameterSpec algSpec, SecureRandom rand
    ) throws InvalidAlgorithmParameterException
    {
        if (algSpec == null) {
            return defaultParams();
        } else {
            // Each accepted spec fills all three values; the exponent size of a DHGenParameterSpec
            // stands in as the sub-prime length, and because that spec carries no digest, null is
            // passed.
            int pLen;
            int qLen;
            String digest;

            if (algSpec instanceof DHFIPS186GenParameterSpec) {

                final DHFIPS186GenParameterSpec spec = (DHFIPS186GenParameterSpec) algSpec;

                pLen = spec.getPrimeSize();
                qLen = spec.getExponentSize();
                digest = spec.getDigest();

            } else if (algSpec instanceof DHGenParameterSpec) {

                final DHGenParameterSpec spec = (DHGenParameterSpec) algSpec;

                pLen = spec.getPrimeSize();
                qLen = spec.getExponentSize();
                digest = null;

            } else if (algSpec instanceof DSAGenParameterSpec) {

                final DSAGenParameterSpec spec = (DSAGenParameterSpec) algSpec;

                pLen = spec.getPrimePLen();
                qLen = spec.getPrimeQLen();
                digest = spec.getDigestName();
            } else {
                throw new InvalidAlgorithmParameterException(
                        "Invalid spec for DH param gen.");
            }

            return buildParams(pLen, qLen, digest);
        }
    }

    @Override
    void validateParams(AlgorithmParameterSpec algSpec, java.security.SecureRandom rand
    ) throws InvalidAlgorithmParameterException
    {
        // Rebuilds the input params without a random source, so the checks below read the same
        // lengths that createParams produced for this spec.
        final AlgInputParams params = createParams(algSpec, null);

        final int primeLen = (Integer) params.get("primeLen");
        final int subprimeLen = (Integer) params.get("subprimeLen");

        // Limits apply only in FIPS mode, and the prime is checked first: 1024/160 reports the
        // prime message, 2048/160 the sub-prime one, and 2048/224 passes.
        if (provider.isFipsMode()) {
            if (primeLen < 2048) {
                throw new InvalidAlgorithmParameterException(
                        "Accepted " + algorithmName + " prime length is 2048 or higher");
            } else if (subprimeLen < 224) {
                throw new InvalidAlgorithmParameterException(
                        "Accepted " + algorithmName + " sub-prime length is 224 or higher");
            }
        }
    }

    @Override
    protected AlgorithmParameterSpec toParameterSpec(AlgorithmParams someParams
    ) throws InvalidAlgorithmParameterException
    {
        // Only core DHParams can be converted; any other generated result is rejected.
        if (someParams instanceof DHParams) {
            return DhSpecs.fromParams((DHParams) someParams);
        } else {
            throw new InvalidAlgorithmParameterException("Invalid parameters.");
        }
    }
}
