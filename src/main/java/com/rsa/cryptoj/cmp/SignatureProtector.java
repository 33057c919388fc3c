/*
 * Protects CMP messages with a digital signature instead of a MAC. computeMac signs with the
 * private key using the owner's random source, verifyMac checks with the public key, and
 * getProtectionAlgorithm builds the algorithm identifier from the algorithm name. All three use
 * the same algorithm string, so the identifier that is sent matches the signature. Checked crypto
 * exceptions are rethrown as CMPException.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.jsafe.cert.cmp.CMPException;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

class SignatureProtector implements MessageProtector {
    private final PrivateKey signerKey;
    private final PublicKey publicKey;
    /**
     * Must be a name that both EngineFactory and AlgorithmLookup recognise.
     */
    String algorithm;
    private final BaseRequestMessage _owner;

    SignatureProtector(BaseRequestMessage owner, String algorithm,
            PrivateKey signerKey, PublicKey publicKey) {
        this._owner = owner;
        this.algorithm = algorithm;
        this.signerKey = signerKey;
        this.publicKey = publicKey;
    }

    @Override
    public byte[] computeMac(byte[] toProtect) {
        SignatureEngine msg = null;

        try {
            msg = EngineFactory.getSignature(algorithm, _owner.cryptoContext, CipherType.DEFAULT);
            // Signing draws randomness from the owning request's random source.
            msg.initSign(signerKey, _owner.random);

            msg.update(toProtect);

            byte[] signature = msg.sign();

            return signature;
        } catch (NoSuchAlgorithmException e) {
            throw new CMPException("Error signing request.", e);
        } catch (SignatureException e) {
            throw new CMPException("Error signing request.", e);
        } catch (InvalidKeyException e) {
            throw new CMPException("Error signing request.", e);
        } finally {
            if (msg != null) {
                // Disposes of the engine even when signing failed.
                msg.dispose();
            }
        }
    }

    @Override
    public ASN1Node getProtectionAlgorithm() {
        return new AlgorithmIdentifierParser(AlgorithmLookup.find(algorithm)).getNode();
    }

    @Override
    public boolean verifyMac(byte[] toProtect, byte[] macToVerify) {
        try {
            Signature verifier = EngineFactory.getSignature(algorithm, _owner.cryptoContext,
                    CipherType.DEFAULT);

            verifier.initVerify(publicKey);
            verifier.update(toProtect);

            // Returns false for a signature that does not match; a malformed signature raises
            // SignatureException, which is wrapped below.
            return verifier.verify(macToVerify);
        } catch (NoSuchAlgorithmException e) {
            throw new CMPException("Error signing request.", e);
        } catch (SignatureException e) {
            throw new CMPException("Error signing request.", e);
        } catch (InvalidKeyException e) {
            throw new CMPException("Error signing request.", e);
        }
    }
}
