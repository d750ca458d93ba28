/*
 * Tests WSP header encoding. It covers a full version 1.4 push PDU with a body, and sec and mac
 * written as text in 1.2. It checks that a device-model header forces four headers into a fixed
 * order and drops the rest, and that 1.1 fails when a push header has no code. It also covers
 * header values and parameters, dates parsed correctly under concurrent calls, DCF headers, and
 * token lookups in WspConstants.
 */
package com.media.server.util.wap;

import static com.media.server.util.TestBytes.hex;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.media.server.common.exception.BaseException;
import com.media.server.util.TestBytes;
import com.media.server.util.wbxml.WspConstants;
import com.media.server.util.wbxml.WspEncoding;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class WSPUtilsTest {

    /**
     * A fixed 40-character hex MAC that only ever appears as text inside content-type.
     */
    static final String MAC = "F5D7D34EEAFF8BCF6D269C9814266E6923FEF0CF";

    /**
     * Takes alternating keys and values, so the count must be even; an odd count runs past the
     * array end.
     */
    static Map<String, String> headers(String... keysAndValues) {
        Map<String, String> headers = new LinkedHashMap<String, String>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            headers.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return headers;
    }

    /**
     * Mirrors the headers that encodeWAPContent produces. The content-length of 3 matches the
     * three-byte body used in pushPduWithContent.
     */
    static Map<String, String> pushHeaders() {
        return headers("push-flag", "4", "content-length", "3", "x-wap-application-id", "2",
                "content-type", "application/vnd.wap.sic;sec=0;mac=" + MAC);
    }

    @Test
    public void pushPduWithContent() {
        // The MAC goes out as ASCII text ended by 00, and the body bytes 10, 11 and 12 close the
        // PDU.
        assertEquals(hex("01 06 35 1F 2D AE 91 80 92 '" + MAC + "' 00 B4 84 8D 83 AF 82 0A 0B 0C"),
                hex(WSPUtils.encodeAndPrependHeaders("1.4", pushHeaders(), new byte[] {10, 11, 12})));
    }

    @Test
    public void secAndMacAreTextBefore14() {
        String hex = hex(WSPUtils.encodeHeaders("1.2", pushHeaders()));
        // Only the prefix is compared; in 1.2, sec and mac are written as the text names 'sec' and
        // 'mac' rather than as codes.
        assertTrue(hex, hex.startsWith(hex("01 06 3B 1F 33 AE 'sec' 00 80 'mac' 00 '" + MAC + "' 00")));
    }

    @Test
    public void samsungGetsFourHeadersInFixedOrder() {
        Map<String, String> headers = pushHeaders();
        // The device-model value switches on the fixed order, and the expected bytes show that
        // x-extra is not written.
        headers.put("devModel", "Samsung SGH-E250");
        headers.put("x-extra", "dropped");
        assertEquals(hex("01 06 35 1F 2D AE 91 80 92 '" + MAC + "' 00 AF 82 8D 83 B4 84"),
                hex(WSPUtils.encodeHeaders("1.4", headers)));
    }

    @Test
    public void headerWithoutCodeInVersionFails() {
        try {
            // Encoding fails as a BaseException whose message names the version.
            WSPUtils.encodeAndPrependHeaders("1.1", pushHeaders(), new byte[0]);
            fail();
        } catch (BaseException e) {
            assertEquals("Push encoding failed for version 1.1", e.getMessage());
        }
    }

    @Test
    public void headerHandlersAndParameters() {
        assertEquals(hex("01 06 0B 9C 'http://x/' 00"),
                hex(WSPUtils.encodeHeaders("1.2", headers("Location", "http://x/"))));
        assertEquals(hex("01 07 12 03 83 81 EA 80 03 83 80 33 8C 'en-gb' 00 83 99"),
                hex(WspEncoding.getInstance("1.4").encode(headers("content-type",
                        "text/plain;charset=utf-8", "Accept", "text/plain;q=0.5",
                        "Content-Language", "en-gb", "Accept-Language", "en"), 7)));
        assertNull(WspEncoding.getInstance("1.4").encode(headers("Accept", "*/*"), 8));
        // text values go out as whole UTF-8
        assertEquals(hex("01 06 0B 'x-a' 00 'caf' C3 A9 's' 00"),
                hex(WSPUtils.encodeHeaders("1.4", headers("x-a", "caf\u00e9s"))));
    }

    @Test
    public void datesEncodeConcurrently() throws Exception {
        // Both an RFC 1123 date and the RFC 850 form of the same instant must encode to these
        // bytes. inThreads repeats the second form 8000 times across four threads, so any shared
        // parser state would show up as a mismatch.
        String expected = hex(WSPUtils.encodeHeaders("1.4", headers("Date", "Sun, 06 Nov 1994 08:49:37 GMT")));
        assertEquals(hex("01 06 06 92 04 2E BC 98 A1"), expected);
        assertTrue(TestBytes.inThreads(() -> hex(WSPUtils.encodeHeaders("1.4",
                headers("Date", "Sunday, 06-Nov-94 08:49:37 GMT"))).equals(expected)));
    }

    @Test
    public void dcfHeaders() {
        // The expected bytes show ContentURI gaining a cid: prefix and Encryption-Method written
        // as a text line ending in CR LF.
        assertEquals(hex("01 09 09 9D 'image/gif' 'cid:part1' 1E 82 2C"
                + " 'Encryption-Method: AES128CBC' 0D 0A"),
                hex(WspEncoding.getInstance("1.4").encode(headers("content-type", "image/gif",
                        "ContentURI", "part1", "content-length", "300",
                        "Encryption-Method", "AES128CBC"), 10)));
        // Leaving out content-length makes this encoding throw IllegalArgumentException.
        try {
            WspEncoding.getInstance("1.4").encode(headers("content-type", "image/gif",
                    "ContentURI", "part1"), 10);
            fail("no content-length");
        } catch (IllegalArgumentException e) {
            // expected
        }
    }

    @Test
    public void tokenLookups() {
        // Every lookup returns -1 for a name with no code. The SI content type shows this, since
        // it has a code under 12 but not under 11. The language and parameter lookups are given
        // uppercase names here.
        WspConstants constants = WspConstants.getInstance();
        assertEquals(0x01, constants.getHeaderEncoding("Accept-Charset", 12));
        assertEquals(0x3B, constants.getHeaderEncoding("accept-charset", 13));
        assertEquals(-1, constants.getHeaderEncoding("X-Unknown", 14));
        assertEquals(0x2E, constants.getContentTypeEncoding("application/vnd.wap.sic", 12));
        assertEquals(-1, constants.getContentTypeEncoding("application/vnd.wap.sic", 11));
        assertEquals(0x19, constants.getLanguageEncoding("EN"));
        assertEquals(0x06, constants.getPduEncoding("Push"));
        assertEquals(0x11, constants.getParameterEncoding("SEC", 14));
    }
}
