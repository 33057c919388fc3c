/*
 * Builds the input parameter sets for DSA domain-parameter generation: a prime bit length, a
 * subprime bit length and an optional digest name. Default sets come from createDefaultParams,
 * chosen by prime length with -1 meaning 2048, or from defaultParams, which is fixed at 1024/160.
 * Explicit lengths and digest decoded by a subclass's createParams go through buildParams. In FIPS
 * mode buildParams accepts only the approved (p,q) pairs and digests whose output covers q.
 * Otherwise it checks only that the prime is in 512..4096, and subclasses also turn generated
 * parameters back into a spec.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.SecureRandom;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

public abstract class AbstractParamGenerator extends AbstractParamGeneratorSpi {
    private static final String PRIME_RANGE_MESSAGE = "Expected 512 <= PrimePLen <= 4096";

    public AbstractParamGenerator(String str, FipsContext fipsContext, List<DeviceType> list) {
        super("DSA", str, fipsContext, list);
    }

    @Override
    AlgInputParams createDefaultParams(int i, SecureRandom secureRandom) {
        // A length of -1 means no size was requested, so 2048 is used; any other value is
        // range-checked first, so 100 throws the range message before the FIPS test is reached.
        int primeLen = i == -1 ? 2048 : i;
        checkPrimeLength(primeLen);
        // Outside FIPS mode any in-range length passes; in FIPS mode only 2048 and 3072 do, so
        // 1024 clears the range check but still ends in the SecurityException below.
        if (!provider.isFipsMode() || primeLen == 2048 || primeLen == 3072) {
            AlgInputParams newAlgInputParams = cryptoModule.newAlgInputParams();
            newAlgInputParams.set("primeLen", primeLen);
            newAlgInputParams.set("subprimeLen", subprimeLengthFor(primeLen));
            return newAlgInputParams;
        }
        throw new SecurityException("Invalid DSA FIPS 186 prime size.");
    }

    private void checkPrimeLength(int i) {
        if (i < 512 || i > 4096) {
            throw new SecurityException(PRIME_RANGE_MESSAGE);
        }
    }

    private static int subprimeLengthFor(int i) {
        // The subprime grows in steps with the prime: 1024 gives 160, 1536 or 2048 give 224, and
        // 3072 or 4096 give 256.
        return i <= 1024 ? 160 : i <= 2048 ? 224 : 256;
    }

    @Override
    abstract AlgInputParams createParams(AlgorithmParameterSpec algorithmParameterSpec, SecureRandom secureRandom) throws InvalidAlgorithmParameterException;

    AlgInputParams buildParams(int primeLen, int subprimeLen, String digest) throws InvalidAlgorithmParameterException {
        // In FIPS mode the range check is not run, since every approved pair already lies inside
        // 512..4096; outside FIPS mode the subprime length is not checked at all.
        if (provider.isFipsMode()) {
            if (!isApprovedSizePair(primeLen, subprimeLen)) {
                throw new InvalidAlgorithmParameterException("Invalid sizes for FIPS 186 parameter gen: (pLen,qlen) must be one of (1024,160), (2048,224),(2048,256) or (3072, 256).");
            } else if (!isApprovedDigest(subprimeLen, digest)) {
                throw new InvalidAlgorithmParameterException("Invalid digest for qLen. Digest must be one of: SHA1, SHA224, SHA256, SHA384 and SHA512 and output len must be >= qLen.");
            }
        } else {
            try {
                checkPrimeLength(primeLen);
            } catch (SecurityException e) {
                // The range failure is turned into the checked exception this method declares, so
                // callers see a single failure type for bad explicit sizes.
                throw new InvalidAlgorithmParameterException(e.getMessage());
            }
        }
        AlgInputParams newAlgInputParams = cryptoModule.newAlgInputParams();
        newAlgInputParams.set("primeLen", primeLen);
        newAlgInputParams.set("subprimeLen", subprimeLen);
        if (digest != null) {
            try {
                // The digest instance is made only to prove the module supports the name and is
                // then dropped; an unknown name becomes InvalidAlgorithmParameterException and the
                // digest key is never set.
                cryptoModule.newMessageDigest(digest);
                newAlgInputParams.set("digest", digest);
            } catch (NoSuchAlgorithmException e) {
                throw new InvalidAlgorithmParameterException("Unsupported digest algorithm " + digest);
            }
        }
        return newAlgInputParams;
    }

    static boolean isApprovedSizePair(int primeLen, int subprimeLen) {
        if (primeLen == 1024 && subprimeLen == 160) {
            return true;
        }
        if (primeLen == 2048 && (subprimeLen == 224 || subprimeLen == 256)) {
            return true;
        }
        return primeLen == 3072 && subprimeLen == 256;
    }

    /**
     * A null digest is accepted, leaving the choice to the generator; otherwise the digest output
     * must cover q, so SHA224 with q=256 returns false while SHA256 with q=224 returns true, and
     * SHA1 is tied to q=160.
     */
    boolean isApprovedDigest(int subprimeLen, String digest) {
        if (digest == null) {
            return true;
        }
        if ("SHA1".equals(digest)) {
            return subprimeLen == 160;
        } else if ("SHA224".equals(digest)) {
            return subprimeLen <= 224;
        } else if ("SHA256".equals(digest) || "SHA384".equals(digest) || "SHA512".equals(digest)) {
            return subprimeLen <= 256;
        } else {
            return false;
        }
    }

    /**
     * Unlike createDefaultParams, this does not consult FIPS mode; it always yields 1024/160.
     */
    AlgInputParams defaultParams() {
        AlgInputParams newAlgInputParams = cryptoModule.newAlgInputParams();
        newAlgInputParams.set("primeLen", 1024);
        newAlgInputParams.set("subprimeLen", 160);
        return newAlgInputParams;
    }

    @Override
    protected abstract AlgorithmParameterSpec toParameterSpec(AlgorithmParams algorithmParams) throws InvalidAlgorithmParameterException;
}
