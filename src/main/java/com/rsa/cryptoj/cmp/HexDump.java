package com.rsa.cryptoj.cmp;

/**
 * Text form of bytes: lines of 16 hex octets, each line led by its offset.
 */
public final class HexDump {

    private final byte[] data;

    public HexDump(final byte[] data) {
        this.data = data;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i += 16) {
            if (i > 0) {
                sb.append(ByteArrayUtil.LINE_SEPARATOR);
            }
            // Example: 20 bytes give "0000:" with 16 octets, then a new line "0010:" with 4. No
            // separator is added at the end, and empty input gives "".
            sb.append(String.format("%04X:", i));
            for (int j = i; j < Math.min(i + 16, data.length); j++) {
                sb.append(String.format(" %02X", data[j] & 0xFF));
            }
        }
        return sb.toString();
    }
}
