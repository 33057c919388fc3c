/*
 * Builds the ASN.1 parts of an OCSP request: a nonce extension, an acceptable-responses extension,
 * and a CertID that names a certificate by a hash of its issuer's name, a hash of the issuer's key
 * bits and the certificate's serial number. createRequest only DER-encodes the CertID from
 * buildCertId. computeKeyHash and computeKeyHashDigest compute SHA-1 key hashes and can wrap them
 * as a KeyHash under explicit context tag 2. Every digest comes from EngineFactory using the
 * supplied FipsContext.
 */
package com.rsa.cryptoj.cmp;

import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.List;

public class OcspRequestParts
{
  public static ASN1Node createNonceExtension(byte[] nonce)
  {
    // The nonce is put in its own OCTET STRING, and that is then wrapped by wrapOctets as the
    // extension value. The criticality slot is passed as null.
    return Asn1Builder.build("Extension", new Object[] { AlgorithmId.NONCE_OID.getOid(), null, Asn1Builder.wrapOctets(Asn1Builder.build(AsnUniversalType.OCTET_STRING, nonce)) });
  }
  
  public static ASN1Node createAcceptableResponsesExtension()
  {
    // Criticality is given explicitly as FALSE, and the only response type listed is the basic
    // response OID.
    return Asn1Builder.build("Extension", new Object[] { AlgorithmId.ACCEPTABLE_RESPONSES_EXTENSION.getOid(), Boolean.FALSE, Asn1Builder.wrapOctets(Asn1Builder.build("AcceptableResponses", new Object[] { AlgorithmId.BASIC_RESPONSE.getOid() })) });
  }
  
  /**
   * Despite its name, the result is only the DER encoding of the CertID, not a complete request.
   */
  public static byte[] createRequest(FipsContext ctx, List<DeviceType> certs, String digestAlgorithm, X509Certificate certificate, PublicKey publicKey)
    throws InvalidAlgorithmParameterException
  {
    ASN1Node certIdNode = buildCertId(digestAlgorithm, ctx, certs, certificate, publicKey);
    return Asn1Builder.encode(certIdNode);
  }
  
  public static ASN1Node buildCertId(String digestAlgorithm, FipsContext ctx, List<DeviceType> certs, X509Certificate certificate, PublicKey publicKey)
    throws InvalidAlgorithmParameterException
  {
    // A null algorithm is rejected before the key is parsed or any digest is created.
    if (digestAlgorithm == null) {
      throw new InvalidAlgorithmParameterException("Unsupported message digest algorithm.");
    }
    // Walks the DER SubjectPublicKeyInfo: it skips the outer SEQUENCE tag and length, steps over
    // the algorithm element and decodes the BIT STRING. The key hash therefore covers only the key
    // bits, not the algorithm identifier or any tag or length bytes.
    ByteBuffer encodedPubKey = ByteBuffer.wrap(publicKey.getEncoded());
    Asn1Builder.skipTag(encodedPubKey);
    Asn1Builder.skipLength(encodedPubKey);
    Asn1Builder.nextElement(encodedPubKey);
    byte[] pubKeybits = ((BerBitString)Asn1Builder.decode(AsnUniversalType.BIT_STRING, encodedPubKey)).getBytes();
    encodedPubKey.get(new byte[encodedPubKey.remaining()]);
    byte[] issuerNameHash;
    byte[] issuerKeyHash;
    try
    {
      // One digest instance serves both hashes. The reset after the name hash keeps the name bytes
      // out of the key hash.
      MessageDigestImpl digest = EngineFactory.createDigest(digestAlgorithm, ctx, certs);
      byte[] issuerNameEncoded = certificate.getIssuerX500Principal().getEncoded();
      digest.engineUpdate(issuerNameEncoded, 0, issuerNameEncoded.length);
      issuerNameHash = digest.engineDigest();
      digest.engineReset();
      digest.engineUpdate(pubKeybits, 0, pubKeybits.length);
      issuerKeyHash = digest.engineDigest();
      digest.engineReset();
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new InvalidAlgorithmParameterException("Unsupported message digest algorithm: " + digestAlgorithm);
    }
    // The OID lookup is separate from creating the engine. An algorithm that can be hashed but has
    // no known OID still fails here.
    AlgorithmId hashAlgId = AlgorithmLookup.find(digestAlgorithm);
    if (hashAlgId == null) {
      throw new InvalidAlgorithmParameterException("Unsupported message digest algorithm: " + digestAlgorithm);
    }
    // hashAlgorithm is the OID with an explicit DER NULL parameter, followed by the two hashes and
    // the serial number.
    ASN1Node certIdNode = Asn1Builder.build("CertID", new Object[] { new Object[] { hashAlgId.getOid(), new DerNull() }, issuerNameHash, issuerKeyHash, certificate.getSerialNumber() });
    
    return certIdNode;
  }
  
  /**
   * Hashes the subject-key bytes from KeyParamsExtractor with SHA-1. If encode is false, the raw
   * 20-byte digest is returned. Either a missing algorithm or a bad key spec becomes a
   * SecurityException.
   */
  public static byte[] computeKeyHash(PublicKey publicKey, boolean encode, FipsContext ctx, List<DeviceType> certs)
  {
    byte[] keyHash;
    try
    {
      byte[] pubKeyInfo = new KeyParamsExtractor(publicKey, ctx, certs).getSubjectKey();
      MessageDigestImpl digest = EngineFactory.createDigest("SHA1", ctx, certs);
      digest.engineUpdate(pubKeyInfo, 0, pubKeyInfo.length);
      keyHash = digest.engineDigest();
      digest.engineReset();
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new SecurityException("Could not perform message digest.");
    }
    catch (InvalidKeySpecException e)
    {
      throw new SecurityException("Could not perform message digest.");
    }
    if (encode) {
      return Asn1Builder.encode(Asn1Builder.build("KeyHash", keyHash).explicitTag(Asn1Builder.contextTag(2)));
    }
    return keyHash;
  }
  
  /**
   * Unlike computeKeyHash, this skips only the outer tag of the encoded key, so the hash covers
   * the length bytes and the whole content. The result is always returned tagged and encoded.
   */
  public static byte[] computeKeyHashDigest(PublicKey publicKey, FipsContext ctx, List<DeviceType> certs)
  {
    ByteBuffer encodedPubKey = ByteBuffer.wrap(publicKey.getEncoded());
    Asn1Builder.skipTag(encodedPubKey);
    byte[] pubKeybits = new byte[encodedPubKey.remaining()];
    encodedPubKey.get(pubKeybits);
    byte[] keyHash;
    try
    {
      MessageDigestImpl digest = EngineFactory.createDigest("SHA1", ctx, CipherType.INSTANCE);
      digest.engineUpdate(pubKeybits, 0, pubKeybits.length);
      keyHash = digest.engineDigest();
      digest.engineReset();
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new SecurityException("Could not perform message digest.");
    }
    return Asn1Builder.encode(Asn1Builder.build("KeyHash", keyHash).explicitTag(Asn1Builder.contextTag(2)));
  }
}
