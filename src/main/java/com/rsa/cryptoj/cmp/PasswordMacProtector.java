/*
 * Protects and checks CMP messages with a password-based MAC. Each computation derives a secret
 * key from the password through a key factory for the configured MAC algorithm, sets up a MAC
 * engine with the salt and a fixed iteration count of 1024, and MACs the data. The key and the
 * engine are cleared afterwards. Verification recomputes the MAC and compares it with
 * MessageDigest.isEqual. getProtectionAlgorithm writes out the same salt and count that the MAC
 * uses.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.jsafe.cert.cmp.CMPException;
import com.rsa.jsafe.provider.SensitiveData;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.SecretKey;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

class PasswordMacProtector implements MessageProtector {

    private final char[] _password;
    private final byte[] salt;
    /**
     * Used both for computing the MAC and in the PBMParameter written by getProtectionAlgorithm,
     * so the two always match.
     */
    private final int iterationCount = 1024;
    /**
     * Supplies the crypto context used to obtain the MAC engine and the key factory.
     */
    private final BaseRequestMessage _owner;

    private final String macAlgorithm;

    PasswordMacProtector(BaseRequestMessage owner, String macAlgorithm,
            byte[] salt, char[] password) {
        this._owner = owner;
        this.macAlgorithm = macAlgorithm;
        this.salt = salt;
        this._password = password;
    }

    @Override
    public byte[] computeMac(byte[] toProtect) {
        return computePbMac(toProtect, salt, iterationCount);
    }

    /**
     * Salt and count are parameters so that verifyPbMac can use values other than this protector's
     * fields.
     */
    private byte[] computePbMac(byte[] toProtect, byte[] salt,
            int iterationCount) {
        SecretKey key = null;
        MacEngine engine = null;

        try {
            PBEParameterSpec param = new PBEParameterSpec(salt, iterationCount);

            engine = EngineFactory.getMac(macAlgorithm,
                    _owner.cryptoContext, CipherType.DEFAULT);

            PBEKeySpec key_spec = new PBEKeySpec(_password);

            key = EngineFactory.getSecretKeyFactory(
                    macAlgorithm, _owner.cryptoContext, CipherType.DEFAULT, null)
                    .engineGenerateSecret(key_spec);

            engine.engineInit(key, param);

            engine.engineUpdate(toProtect, 0, toProtect.length);

            byte[] mac = engine.engineDoFinal();

            return mac;
        } catch (NoSuchAlgorithmException nsae) {
            throw new CMPException("Invalid Mac Algorithm", nsae);
        } catch (Exception e) {
            throw new CMPException("Error performing Mac: ", e);
        } finally {
            // Runs on success and on failure, so the derived key and the engine state are cleared
            // either way.
            SensitiveData.clear(key);
            if (engine != null) {
                engine.clear();
            }
        }
    }

    /**
     * Gives the same result as verifyMac: it recomputes the MAC with this protector's salt and
     * count.
     */
    public boolean checkMac(byte[] toProtect, byte[] macToVerify) {
        return MessageDigest.isEqual(macToVerify,
                computePbMac(toProtect, this.salt, this.iterationCount));
    }

    @Override
    public boolean verifyMac(byte[] toProtect, byte[] macToVerify) {
        return MessageDigest.isEqual(macToVerify,
                computePbMac(toProtect, this.salt, this.iterationCount));
    }

    @Override
    public ASN1Node getProtectionAlgorithm() {

        // Builds an AlgorithmIdentifier for the password-based MAC. Its PBMParameter holds the
        // salt, the one-way function id with no parameters, the iteration count, and the MAC id
        // with no parameters.
        return Asn1Builder.build("AlgorithmIdentifier",
                new Object[] {
                        AlgorithmId.PASSWORD_BASED_MAC.toAsn1(),
                        Asn1Builder.build("PBMParameter",
                                new Object[] {
                                        salt,
                                        new Object[] {
                                                AlgorithmId.PBM_OWF.toAsn1(),
                                                null
                                        },
                                        iterationCount,
                                        new Object[] {
                                                AlgorithmId.PBM_MAC.toAsn1(),
                                                null
                                        }
                                })
                });
    }

    /**
     * Checks a MAC with the caller's salt and iteration count instead of this protector's fields.
     */
    public boolean verifyPbMac(byte[] toProtect, byte[] macToVerify,
            byte[] salt, int iterationCount) {
        return MessageDigest.isEqual(macToVerify,
                computePbMac(toProtect, salt, iterationCount));
    }
}
