package com.rsa.cryptoj.cmp;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

/**
 * Provides an {@link InputStream} based on a single BER encoded node.
 * <p>
 * Given an {@link InputStream} or {@link ReadableByteChannel} provided
 * by the caller, this class will decode the BER encoded data therein to
 * form a structured list of constructed values and their values.
 * </p>
 */
public final class BerInputStream extends InputStream {

    private static final String NESTED_LENGTH_MESSAGE
            = "Nested BER Data Value extends past the end of a "
            + "surrounding constructed value.";

    private static final String MAX_DEPTH_MESSAGE
            = "Maximum nested ASN.1 constructed value depth exceeded.";

    /**
     * The BER encoded length used to indicated an indefinite length field
     * in the BER Data Value header.
     */
    public static final long INDEFINITE_LENGTH = -1L;

    /**
     * Tag numbers 0 to 30 fit in the low five bits of the first octet; the value 31 means the
     * number continues in the following octets.
     */
    private static final int TAG_NUMBER_MASK = 0x1F;
    private static final int OCTET_MASK = 0xFF;
    private static final int CONSTRUCTED_BIT = 0x20;
    private static final int LENGTH_VALUE_MASK = 0x7F;
    private static final int CLASS_MASK = 0x03;
    private static final int CLASS_SHIFT = 6;
    /**
     * A primitive value longer than 1 GiB is rejected, so its length always fits in the int used
     * for remaining.
     */
    private static final long MAX_CONTENT_LENGTH = 0x40000000L;

    private static final int MAX_DEPTH = 128;

    // Maximum number of octets allowed in a length.
    private static final int MAX_LENGTH_OCTETS = 8;

    // Maximum number of octets allowed in a tag.
    private static final int MAX_TAG_BYTES = 6;

    /**
     * One length octet that gives the count, plus up to 8 octets of value.
     */
    private static final int LENGTH_FIELD_LIMIT = MAX_LENGTH_OCTETS + 1;

    // Size of a buffer large enough to read all the header bytes.
    private static final int HEADER_BUFFER_SIZE
            = MAX_TAG_BYTES + LENGTH_FIELD_LIMIT;

    private static final int COPY_BUFFER_SIZE = 4096;

    private final InputStream source;
    private final byte[] header = new byte[HEADER_BUFFER_SIZE];
    private int headerFilled = 0;
    private int headerPos = 0;
    private int depth = 0;
    /**
     * Each entry holds the parent's end offset. Indefinite parents inside a bounded ancestor are
     * stored as the negated parentEnd, and a top-level indefinite parent as -1.
     */
    private long[] depthStack = new long[8]; // this is extended as needed.
    private long position;
    private int tagClass;
    private boolean constructed;
    private int tagNumber;
    private long contentLength;
    private boolean wellFormed;
    private boolean readable;
    private int remaining;
    /**
     * When the position reaches endLimit, readHeader treats it as an implicit end of the current
     * definite-length constructed value.
     */
    private long endLimit = -1L; // -1 indicates the indefinite endMarker.
    private long parentEnd = -1L; // -1 indicates no surrounding parent.

    /**
     * Creates a new input for the channel provided.
     *
     * @param channel the channel to wrap.
     *
     * @return the new input stream
     */
    public static BerInputStream fromChannel(ReadableByteChannel channel) {
        return new BerInputStream(Channels.newInputStream(channel));
    }

    /**
     * Creates a new input for the stream provided.
     *
     * @param stream the stream to wrap.
     *
     * @return the new input stream
     */
    public static BerInputStream fromStream(InputStream stream) {
        return new BerInputStream(stream);
    }

    /**
     * Creates a new stream input for the buffer provided.
     *
     * @param data the buffer content to wrap for reading.
     *
     * @return the new input stream
     */
    public static BerInputStream fromBytes(byte[] data) {
        return new BerInputStream(new ByteArrayInputStream(data));
    }

    /**
     * Creates a new stream input for the buffer provided.
     *
     * @param buffer the buffer to wrap.
     *
     * @return the new input stream
     */
    public static BerInputStream fromBuffer(ByteBuffer buffer) {
        return new BerInputStream(new ByteBufferInputStream(buffer));
    }

    private BerInputStream(InputStream source) {
        this.source = source;
    }

    /**
     * Reads the header of the entity at the current location.
     * <p>
     * The header of a such a value may be retrieved with {@link #getHeader()},
     * and its content retrieved with {@link #readContent()}.
     * </p>
     *
     * @return <code>true</code> on success, <code>false</code> on reaching the
     * end marker for this nest level.
     *
     * @throws IOException on any channel or parse error.
     */
    public boolean readHeader() throws IOException {
        // Any content left unread in the previous primitive value is skipped first, so the source
        // lines up with the next header.
        close();
        this.headerPos = 0;
        this.headerFilled = 0;
        this.tagClass = 0;
        this.constructed = false;
        this.tagNumber = 0;
        this.contentLength = 0L;
        this.wellFormed = false;

        // If endLimit is in the future, this will be false, if it is
        // indefinite length encoded (-1) then it will check for constructed
        // values.
        if (this.position == endLimit) {

            // End marker. Use it to pop off the previous nest level.
            popDepth();

            return false;
        }

        try {
            // Outside any nesting, EOF before a tag is a normal end and returns false; inside a
            // constructed value it throws EOFException.
            if (!ensureBytesOrFail(1, 2, this.depth > 0)) {
                return false;
            }
            wellFormed = true;
            readTag();
            readLength();
            assert headerFilled == headerPos;
        } finally {
            // Position advances by the header bytes even when parsing throws, so getPosition stays
            // consistent with what was consumed.
            this.position += headerFilled;
        }

        // A child with a definite length must end at or before its enclosing definite end. For
        // example, a position of 10, a content length of 5 and a parentEnd of 12 is rejected.
        if (this.parentEnd != -1L && this.contentLength != -1L
                && (constructed || tagClass != 0 || tagNumber != 0
                        || contentLength != 0L)) {
            if (this.position + this.contentLength > this.parentEnd) {
                throw new AsnParseException(NESTED_LENGTH_MESSAGE);
            }
        }

        if (constructed) {
            pushDepth();
            if (this.contentLength == -1L) {
                this.endLimit = -1L;
                if (this.parentEnd != -1L) {
                    // Reserves two bytes for the two-octet end marker that an indefinite value
                    // needs before its bounded parent ends.
                    this.parentEnd -= 2L;
                    if (this.position > this.parentEnd) {
                        throw new AsnParseException(NESTED_LENGTH_MESSAGE);
                    }
                }
            } else {
                // For a definite-length constructed value, both the implicit end marker and the
                // bound for its children are set to its own end.
                this.parentEnd = this.endLimit = this.position + contentLength;
            }
        } else {
            // A 0x00 0x00 header is an end-of-contents marker. It is only valid in its minimal
            // form and only inside an indefinite-length value.
            if (tagClass == 0 && tagNumber == 0 && contentLength == 0L) {
                if (!wellFormed) {
                    // Alternative end marker.
                    throw new AsnParseException(
                            "Incorrectly encoded constructed value end marker.");
                }

                if (this.endLimit != -1L) {
                    throw new AsnParseException("Unexpected end marker in "
                            + "definite length encoded constructed value.");
                }

                popDepth();
                return false;
            }
            if (contentLength > MAX_CONTENT_LENGTH) {
                throw new AsnParseException(
                        "Primitive content too large: " + contentLength);
            }

            this.readable = true;
            this.remaining = (int) contentLength;
        }

        return true;
    }

    /**
     * Saves the enclosing limits before entering a constructed value. Nesting deeper than 128
     * levels is rejected.
     */
    private void pushDepth() {
        if (this.depth >= MAX_DEPTH) {
            throw new AsnParseException(MAX_DEPTH_MESSAGE);
        }

        if (this.depth >= this.depthStack.length) {
            growDepthStack();
        }

        long saved;
        if (this.endLimit != -1L) {
            // The end limit for the current nest level.
            saved = this.endLimit;
        } else if (this.parentEnd != -1L) {
            // Indefinite-length; saved as negative value.
            saved = -this.parentEnd;
        } else {
            // All top-level indefinite-length have parentEnd of -1L.
            saved = INDEFINITE_LENGTH;
        }

        this.depthStack[this.depth++] = saved;
    }

    private void growDepthStack() {
        long[] newStack = new long[depthStack.length * 2];
        System.arraycopy(this.depthStack, 0, newStack, 0, this.depth);
        this.depthStack = newStack;
    }

    private void popDepth() {
        if (this.depth == 0) {
            throw new AsnParseException("Unexpected end marker at top level.");
        }

        long saved = this.depthStack[--this.depth];

        // A negative value other than -1 marks an indefinite parent whose bounded ancestor ended
        // at the negated offset.
        if (saved < 0L && saved != -1L) {
            // Indefinite-length parent. Negation given.
            this.endLimit = -1L;
            this.parentEnd = -saved;
        } else {
            // Restore as-is.
            this.endLimit = saved;
            this.parentEnd = saved;
        }
    }

    private void readTag() throws IOException {
        assert headerPos < headerFilled;

        final byte octet = this.header[headerPos++];

        tagClass = (octet >> CLASS_SHIFT) & CLASS_MASK;
        constructed = (octet & CONSTRUCTED_BIT) != 0;

        int number = octet & TAG_NUMBER_MASK;

        if (number == TAG_NUMBER_MASK) {
            number = 0;

            int octetCount = 0;
            byte octetMore;
            do {
                // Stops before number << 7 would overflow an int, and allows at most 5
                // continuation octets.
                if (number > (Integer.MAX_VALUE >> 7)
                        || octetCount >= MAX_TAG_BYTES - 1) {
                    throw new AsnParseException(
                            "Maximum tag value exceeded for BER Data Value.");
                }

                ensureBytes(1, 2);

                octetMore = header[headerPos++];

                number = (number << 7) | (octetMore & 0x7F);

                // A leading zero group makes a non-minimal encoding; it is accepted, but the
                // header is flagged as not well formed.
                if (number == 0) {
                    wellFormed = false;
                }

                ++octetCount;

            } while (octetMore < 0);

            // Numbers below 31 should have used the short form, so the long form is flagged as not
            // well formed.
            if (number < TAG_NUMBER_MASK) {
                wellFormed = false;
            }
        }

        tagNumber = number;
    }

    private void readLength() throws IOException {
        ensureBytes(1, 1);
        final byte octet = this.header[this.headerPos++];

        // The high bit is clear, so this is the short form with a length of 0 to 127.
        if (octet >= 0) {
            contentLength = octet;
            return;
        }

        int octetCount = octet & LENGTH_VALUE_MASK;

        if (octetCount == 0) {
            // Indefinite-length.
            if (!constructed) {
                throw new AsnParseException(
                        "Encountered non-constructed BER Data Value "
                        + "with indefinite length.");
            }

            contentLength = INDEFINITE_LENGTH;
            wellFormed = false;
            return;
        }

        if (octetCount > MAX_LENGTH_OCTETS) {
            throw new AsnParseException("Too many octets supplied for length of "
                    + "BER Data Value. (Number of octets = " + octetCount
                    + ", Depth = " + depth + ", Position = " + position + ")");
        }

        ensureBytes(octetCount, octetCount);

        long value = header[headerPos++] & OCTET_MASK;

        // A leading zero length octet is non-minimal encoding.
        if (value == 0) {
            wellFormed = false;
        }

        while (--octetCount > 0) {
            value = (value << Byte.SIZE) | (header[headerPos++] & OCTET_MASK);
        }

        // Eight length octets with the top bit set overflow the signed long range and are reported
        // as the unsigned value.
        if (value < 0L) { // sign bit was set.
            throw new AsnParseException("BER Data Value content too long. "
                    + "(BER Data Value Length = "
                    + BigInteger.valueOf(value & Long.MAX_VALUE).setBit(63)
                    + ", Depth = " + depth + ", Position = " + position + ")");
        }

        // A long form used for a length of 127 or less is non-minimal. For example, 0x81 0x05
        // decodes to 5.
        if (value <= (long) LENGTH_VALUE_MASK) {
            wellFormed = false;
        }

        contentLength = value;
    }

    private void ensureBytes(int minimum, int maximum) throws IOException {
        ensureBytesOrFail(minimum, maximum, true);
    }

    private boolean ensureBytesOrFail(
            int minimum, int maximum, boolean fail) throws IOException {
        boolean success = fillBuffer(minimum, maximum);
        if (!success && fail) {
            throw new EOFException("Premature EOF on BER Channel.");
        }
        return success;
    }

    private boolean fillBuffer(int minimum, int maximum) throws IOException {

        assert minimum > 0 && maximum > 0 && minimum <= maximum;

        if (headerFilled - headerPos >= minimum) {
            return true;
        }

        // Reads at most maximum bytes per call, so no bytes beyond the current header are ever
        // taken from the source.
        int desired = headerFilled + minimum;
        int limitLeft = maximum;

        do {
            try {
                int bytesRead = this.source.read(
                        header, headerFilled, limitLeft);
                if (bytesRead == -1) {
                    return false;
                }
                headerFilled += bytesRead;
                limitLeft -= bytesRead;
            } catch (ArrayIndexOutOfBoundsException ex) {
                // Unlikely but possible.
                return false;
            }

        } while (headerFilled < desired);

        return true;
    }

    /**
     * Returns the tag class of the current BER Data Value.
     *
     * @return the tag class, from 0 to 3.
     */
    public int getTagClass() {
        return tagClass;
    }

    /**
     * Returns <code>true</code> if the current BER Data Value is constructed.
     *
     * @return true if the current BER Data Value is constructed.
     */
    public boolean isConstructed() {
        return constructed;
    }

    /**
     * Returns the tag for the the current BER Data Value as an integer.
     *
     * @return the tag for the the current BER Data Value as an integer.
     */
    public int getTagNumber() {
        return tagNumber;
    }

    /**
     * Returns the BER tag of the current BER Data Value as an integer.
     *
     * @return tag the 32-bit tag of the current BER Data Value.
     */
    public int getTag() {
        return Asn1Builder.combineTag(getTagClass(), getTagNumber());
    }

    /**
     * Returns the length of the content of the current BER Data Value.
     *
     * @return the length, or {@link #INDEFINITE_LENGTH} to
     * indicate an indefinite length field.
     */
    public long getContentLength() {
        return contentLength;
    }

    /**
     * Returns the length of the header retrieved by {@link #readHeader()}.
     *
     * @return the length of the header, in bytes.
     */
    public int getHeaderLength() {
        return headerFilled;
    }

    /**
     * Returns a Header of the current BER Data Value, in BER encoding.
     *
     * @return the header of the current BER Data Value.
     */
    public byte[] getHeader() {
        byte[] data = new byte[headerFilled];
        System.arraycopy(this.header, 0, data, 0, data.length);
        return data;
    }

    /**
     * Copies the header into the buffer, at the offset specified.
     * <p>
     * The buffer size must be ensured to be of at least
     * {@link #getHeaderLength()} length from the offset.
     * </p>
     *
     * @param buffer the buffer to write to.
     * @param offset the buffer offset at which to write.
     *
     * @return the number of bytes copied.
     */
    public int copyHeader(byte[] buffer, int offset) {
        System.arraycopy(this.header, 0, buffer, offset, this.headerFilled);
        return this.headerFilled;
    }

    /**
     * Creates and returns a new buffer containing the header.
     *
     * @return the header as a buffer.
     *
     * @see #getHeader()
     */
    public ByteBuffer getHeaderBuffer() {
        return ByteBuffer.wrap(getHeader());
    }

    /**
     * Puts the header of the current BER Data Value into the buffer,
     * at its current position.
     * <p>
     * The buffer must have at least {@link #getHeaderLength()} bytes
     * remaining.
     * </p>
     *
     * @param buffer the buffer to write to.
     */
    public void putHeader(ByteBuffer buffer) {
        buffer.put(this.header, 0, this.headerFilled);
    }

    /**
     * Returns <code>true</code> if the header of the current BER Data Value
     * is well formed.
     *
     * @return true if the header of the current BER Data Value is well formed.
     */
    public boolean isWellFormed() {
        return wellFormed;
    }

    /**
     * Returns the absolute position in this BER Data Input at which the next
     * byte to be read from the current BER Data Value occurs.
     *
     * @return the position.
     */
    public long getPosition() {
        return position;
    }

    /**
     * Returns the current nest level.
     * <p>
     * The initial nest level is 0.
     * </p>
     *
     * @return the nest level.
     */
    public int getDepth() {
        return depth;
    }

    /**
     * Reads the contents a BER Data Value into a byte[].
     *
     * @throws AsnParseException error encoding
     * @throws IOException IO error
     * @return the content in byte array.
     */
    public byte[] readContent() throws IOException {
        // Reads the whole rest of the current primitive value, even if earlier read calls already
        // consumed part of it.
        byte[] buf = new byte[remaining];

        int offset = 0;

        try {
            while (offset < buf.length) {
                int bytesRead = source.read(
                        buf, offset, buf.length - offset);

                if (bytesRead == -1) {
                    throw new AsnParseException("Unexpected EOF");
                }

                offset += bytesRead;
            }
        } finally {
            // The position and remaining counters are updated even on failure, so they reflect the
            // bytes actually consumed.
            position += offset;
            remaining -= offset;
        }

        return buf;
    }

    /**
     * Reads the contents a BER Data Value into a new ByteBuffer.
     *
     * @throws AsnParseException error encoding
     * @throws IOException IO error
     * @return the content of the current BER Data Value as a ByteBuffer.
     */
    public ByteBuffer readContentBuffer() throws IOException {
        return ByteBuffer.wrap(readContent());
    }

    /**
     * Reads the remaining bytes from the BER Data Value and closes it.
     *
     * @throws IOException on I/O error or if EOF is prematurely reached.
     */
    @Override
    public void close() throws IOException {

        readable = false;

        // Closing only skips the current value's remaining content; the underlying source is never
        // closed.
        if (remaining <= 0) {
            return;
        }

        byte[] buf = new byte[Math.min(remaining, COPY_BUFFER_SIZE)];

        do {
            int length = Math.min(remaining, buf.length);
            int bytesRead = source.read(buf, 0, length);

            if (bytesRead == -1) {
                throw new EOFException("Unexpected EOF");
            }

            remaining -= bytesRead;
            position += bytesRead;

        } while (remaining > 0);
    }

    /**
     * Returns <code>true</code> if this BER Data Input is still readable
     * inside a BER Data Value.
     *
     * @return true if this BER input is still readable.
     */
    public boolean isReadable() {
        return readable;
    }

    /**
     * Reads the next byte of data from a BER Data input.
     * <p>
     * The value byte is returned as an <code>int</code> in the range 0
     * to 255. If no byte is available because the end of the content
     * of a BER Data Value has been reached, the value -1 is returned. This
     * method blocks until a BER Data Input is available, an exception is
     * thrown, or the end of the content of a BER Data Value is reached.
     * </p>
     * <p>
     * This method has similar semantics to {@link InputStream#read()} in
     * terms of retrieving input. Its return value is the same as well.
     * </p>
     *
     * @return The next byte of data, or -1 if the end of the
     * content of a BER Data Value is reached.
     *
     * @throws IOException on I/O error or premature end.
     */
    @Override
    public int read() throws IOException {
        if (!readable) {
            throw new IOException();
        }

        // -1 marks the end of the current value's content, not the end of the source.
        if (remaining == 0) { // ensure all underlying content is read
            return -1;
        }

        int ret = source.read();

        if (ret == -1) {
            throw new EOFException("Unexpected EOF");
        }

        --remaining;
        position += 1L;

        return ret;
    }

    /**
     * Reads up to <code>length</code> bytes of data from a BER Data Input
     * into an array of bytes.  This method blocks until some input is
     * available.
     * <p>
     * This method has similar semantics to {@link InputStream#read(byte[],
     * int, int)} in terms of retrieving input. Its return value is the same
     * as well.
     * </p>
     *
     * @param buffer The buffer into which the data is read.
     * @param offset The start offset of the data.
     * @param length The maximum number of bytes to read.
     *
     * @return The total number of bytes read into the buffer, or -1 if there
     * is no more data because the end of the BER Data Input has been reached.
     *
     * @throws IOException If the stream is not readable, if the data ends
     * prematurely, or if some other I/O error occurs.
     */
    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (!readable) {
            throw new IOException();
        }

        if (remaining == 0) { // ensure all underlying content is read
            return -1;
        }

        // Reads are limited to the current value so that they never spill into the next header.
        if (length > remaining) {
            length = remaining;
        }

        int bytesRead = source.read(buffer, offset, length);

        if (bytesRead == -1) {
            throw new AsnParseException("Unexpected EOF");
        }

        remaining -= bytesRead;
        position += bytesRead;

        return bytesRead;
    }
}
