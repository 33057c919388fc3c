package com.rsa.cryptoj.cmp;

import com.rsa.crypto.DomainParams;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.PQGParams;
import com.rsa.crypto.SignatureException;

import java.math.BigInteger;

/**
 * Converts DSA/ECDSA signatures between the DER-encoded ASN1 sequence
 * containing the two integers r and s and the raw concatenation of
 * these two integers.
 */
public class DsaSignatureCodec
{
  /**
   * Given an ECDSA or DSA signature represented as a DER-encoded sequence, convert it to
   * a raw signature. This implies concatenating the two components
   * into a byte array and padding each component to match the field size.
   * @param derSignature The DER-encoded signature
   * @param offset The offset into the signature array
   * @param domainParams The domain parameters which define the signature size
   * @return The signature as a raw concatenation of two components padded to the field size
   */
  public static byte[] derToRawSignature(byte[] derSignature,
                                         int offset,
                                         DomainParams domainParams)
  {
    return derToRawSignature( derSignature, offset, getComponentSize( domainParams ) );
  }

  /**
   * Given an ECDSA or DSA signature represented as a DER-encoded sequence, convert it to
   * a raw signature. This implies concatenating the two components
   * into a byte array and padding each component to match the field size.
   * @param derSignature The DER-encoded signature
   * @param offset The offset into the signature array
   * @param componentSize The component size in bytes (typically the octet size of the field)
   * @return The signature as a raw concatenation of two components padded to the field size
   */
  public static byte[] derToRawSignature(byte[] derSignature,
                                         int offset,
                                         int componentSize)
  {
    try
    {
      // Each component gets a fixed slot of componentSize bytes. For example, P-256 gives a
      // 32-byte field and a 64-byte result.
      byte[] rawSignature = new byte[componentSize * 2];

      ASN1Node signature = Asn1Builder.decode("DSASignature",
        derSignature,
        offset);

      // The DER integer can carry a leading zero byte that keeps it positive. toMagnitude drops
      // that sign byte so only the unsigned value is padded.
      byte[] r = ByteUtils.toMagnitude( ((AsnInteger)signature.get("r")).getValue() );
      byte[] s = ByteUtils.toMagnitude( ((AsnInteger)signature.get("s")).getValue() );

      copyPadded(r, rawSignature, 0, componentSize);
      copyPadded(s, rawSignature, componentSize, componentSize);

      return rawSignature;
    }
    catch( AsnParseException e )
    {
      throw new com.rsa.crypto.SignatureException("Couldn't decode signature parts.");
    }
  }

  private static void copyPadded(byte[] array,
                                 byte[] rawSignature,
                                 int offset,
                                 int copySize)
  {
    // If a value is longer than its slot, only the low-order copySize bytes are kept. Any surplus
    // leading bytes are dropped.
    if( array.length > copySize )
    {
      System.arraycopy(array,
        array.length - copySize,
        rawSignature,
        offset,
        copySize);
    }
    else
    {
      // A shorter value is right-aligned and the slot's leading bytes stay zero. For example, a
      // 31-byte r in a 32-byte slot starts at offset + 1.
      int start = offset + ( copySize - array.length );
      System.arraycopy(array,
        0,
        rawSignature,
        start,
        array.length);
    }
  }

  /**
   * Get the raw signature size (i.e. the number of bytes in a raw signature block) for a
   * provided set of DSA or ECDSA parameters.
   * @param domainParams The DSA/ECDSA domain parameters
   * @return The size of the signature block
   */
  public static int getRawSignatureSize(DomainParams domainParams)
  {
    return getComponentSize( domainParams ) * 2;
  }

  private static int getComponentSize(DomainParams domainParams)
  {
    // The size is the bit length rounded up to whole bytes. For example, a 521-bit EC field gives
    // (521 + 7) / 8 = 66.
    if( domainParams instanceof ECParams )
      return ( ((ECParams) domainParams).getFieldSize() + 7 ) / 8;
    if( domainParams instanceof PQGParams )
      return ( ((PQGParams) domainParams).getQ().getBitLength() + 7 ) / 8;
    // Any other parameter type yields 0, so both the raw signature size and the buffer built from
    // it are empty.
    return 0;
  }

  /**
   * Given a signature represented as a raw concatenation of two big-endian integer components,
   * convert it to a DER-formed signature.
   * @param rawSignature The signature, as two concatenated big-endian integers
   * @return The DER-formed signature, or null if it could not be encoded
   */
  public static byte[] rawToDerSignature(byte[] rawSignature,
                                         int offset,
                                         int length)
  {
    try
    {
      // Each half is length / 2 bytes. With an odd length, the final byte is never read.
      byte[] sigR = new byte[ length / 2 ];
      System.arraycopy(rawSignature,
        offset,
        sigR,
        0,
        length / 2);

      byte[] sigS = new byte[ length / 2 ];
      System.arraycopy(rawSignature,
        offset + length / 2,
        sigS,
        0,
        length / 2);

      // Signum 1 reads each half as an unsigned magnitude, so a set top bit never yields a
      // negative integer.
      BigInteger r = new BigInteger(1, sigR);
      BigInteger s = new BigInteger(1, sigS);

      ASN1Node derSig = Asn1Builder.build("DSASignature",
        new BigInteger[] { r, s });

      return Asn1Builder.encode( derSig );
    }
    catch( AsnParseException e )
    {
      return null;
    }
  }
}
