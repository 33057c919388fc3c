/*
 * Maps DSA parameter-generation specs to input parameter sets through the base class's checks, and
 * maps generated DSA parameters back to a spec. A null spec gets the 1024/160 defaults, and a
 * DSAGenParameterSpec passes its P length, Q length and digest name to buildParams. Any other spec
 * type is rejected. validateParams reruns that mapping and in FIPS mode also demands at least a
 * 2048-bit prime and a 224-bit subprime.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.DSAParams;
import com.rsa.crypto.SecureRandom;
import com.rsa.jsafe.provider.DSAGenParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

public class DsaParamGenerator extends AbstractParamGenerator {
    public DsaParamGenerator(FipsContext fipsContext, List<DeviceType> list) {
        super("DSA", fipsContext, list);
    }

    @Override
    AlgInputParams createParams(AlgorithmParameterSpec algorithmParameterSpec, SecureRandom secureRandom) throws InvalidAlgorithmParameterException {
        if (algorithmParameterSpec == null) {
            return defaultParams();
        }
        if (algorithmParameterSpec instanceof DSAGenParameterSpec) {
            DSAGenParameterSpec genSpec = (DSAGenParameterSpec) algorithmParameterSpec;
            return buildParams(genSpec.getPrimePLen(), genSpec.getPrimeQLen(), genSpec.getDigestName());
        }
        throw new InvalidAlgorithmParameterException("Invalid spec for DSA param gen.");
    }

    @Override
    void validateParams(AlgorithmParameterSpec algorithmParameterSpec, java.security.SecureRandom secureRandom) throws InvalidAlgorithmParameterException {
        // The spec is resolved without a random source, so any spec createParams rejects fails here
        // with the same exception.
        AlgInputParams params = createParams(algorithmParameterSpec, null);
        // The casts rely on createParams having stored both lengths as Integer values under these
        // keys.
        int primeLen = ((Integer) params.get("primeLen")).intValue();
        int subprimeLen = ((Integer) params.get("subprimeLen")).intValue();
        // These limits are stricter than buildParams: in FIPS mode a null spec resolves to
        // 1024/160 and fails on the prime check, and an explicit (1024,160) pair, approved by
        // buildParams, is rejected here too.
        if (provider.isFipsMode()) {
            if (primeLen < 2048) {
                throw new InvalidAlgorithmParameterException("Accepted " + this.algorithmName + " prime length is 2048 or higher");
            } else if (subprimeLen < 224) {
                throw new InvalidAlgorithmParameterException("Accepted " + this.algorithmName + " sub-prime length is 224 or higher");
            }
        }
    }

    @Override
    protected AlgorithmParameterSpec toParameterSpec(AlgorithmParams algorithmParams) throws InvalidAlgorithmParameterException {
        // Only DSAParams results can be converted; anything else the generator returns is reported
        // as invalid.
        if (algorithmParams instanceof DSAParams) {
            return DhSpecs.toDsaParams((DSAParams) algorithmParams);
        }
        throw new InvalidAlgorithmParameterException("Invalid parameters.");
    }
}
