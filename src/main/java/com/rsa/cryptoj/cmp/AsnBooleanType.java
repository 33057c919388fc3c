/*
 * Models the ASN.1 BOOLEAN type, turning either a Java Boolean or one decoded content octet into
 * an AsnBooleanValue bound to this type, and building retagged copies through newType.
 */
package com.rsa.cryptoj.cmp;

public final class AsnBooleanType extends AsnPrimitiveType {
	
	// Shared untagged instance of the BOOLEAN type.
	public static final AsnBooleanType INSTANCE = new AsnBooleanType();

	static final int TAG_NUMBER = 1; 

	private AsnBooleanType(int tagClass, int tag, String module) {
		super(tagClass, tag, TAG_NUMBER, module);
	}

	private AsnBooleanType() {
		this(-1, TAG_NUMBER, null);
	}
	
	@Override
	final ASN1Node fromObject(Object obj) {
		// Null or non-Boolean input is left to the superclass to handle.
		if (obj == null || !(obj instanceof Boolean)) {
			return super.fromObject(obj);
		}
		return new AsnBooleanValue(this, ((Boolean)obj).booleanValue());
	}
	
	@Override
	final Asn1Encodable newType(int tagClass, int tagNumber, String module) {
		return new AsnBooleanType(tagClass, tagNumber, module);
	}
	
	@Override
	public String toString() {
		return super.toString() + "BOOLEAN";
	}

	@Override
	final ASN1Node fromBytes(byte[] content) {
		if (content == null) {
			throw new IllegalArgumentException("content parameter is null.");
		}
		if (content.length != 1) {
			throw new AsnParseException(
					"BooleanValue content must consist of exactly one octet.");
		}

		// Any nonzero octet reads as true: 0x01 and 0xFF both give true, and only 0x00 gives
		// false.
		return new AsnBooleanValue(this, (content[0] != 0));
	}

}
