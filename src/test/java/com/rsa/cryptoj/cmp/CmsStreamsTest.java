package com.rsa.cryptoj.cmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rsa.jsafe.cms.CMSException;

import org.junit.jupiter.api.Test;

/** Streams the content of BER OCTET STRINGs as CMS content. */
class CmsStreamsTest {

    private static BerInputStream parser(final byte[] ber) throws Exception {
        final BerInputStream p = BerInputStream.fromBytes(ber);
        p.readHeader();
        return p;
    }

    @Test
    void constructedOctetStringIsStreamedToItsEnd() throws Exception {
        // 24 80 {04 02 "ab", 24 80 {04 01 "c", 04 00}} then NULL
        final BerInputStream p = parser(new byte[] {0x24, (byte) 0x80, 4, 2, 'a', 'b', 0x24, (byte) 0x80, 4, 1, 'c',
            0, 0, 4, 0, 0, 0, 5, 0});
        final boolean[] closed = {false};
        final BerOctetStringInputStream in = new BerOctetStringInputStream(p, () -> closed[0] = true);
        assertEquals("abc", new String(in.readAllBytes(), "US-ASCII"));
        assertTrue(closed[0]);
        assertTrue(p.readHeader());
        assertEquals(5, p.getTag());

        // An indefinite value whose end marker closes its definite parent: 30 07 {30 80 {02 01 01} 00 00}
        final BerInputStream nested = parser(new byte[] {0x30, 7, 0x30, (byte) 0x80, 2, 1, 1, 0, 0});
        assertTrue(nested.readHeader());
        assertTrue(nested.readHeader());
        assertEquals(1, nested.readContent()[0]);
        assertFalse(nested.readHeader());
        assertFalse(nested.readHeader());

        final BerInputStream bad = parser(new byte[] {0x24, (byte) 0x80, 2, 1, 1, 0, 0});
        assertThrows(CMSException.class, () -> new BerOctetStringInputStream(bad, null).read());
    }

    @Test
    void closeSkipsTheUnreadContent() throws Exception {
        final BerInputStream p = parser(new byte[] {4, 3, 'x', 'y', 'z', 5, 0});
        final BerOctetStringInputStream in = new BerOctetStringInputStream(p, null);
        assertEquals('x', in.read());
        in.close();
        assertFalse(in.isOpen());
        assertTrue(p.readHeader());
        assertEquals(5, p.getTag());
    }
}
