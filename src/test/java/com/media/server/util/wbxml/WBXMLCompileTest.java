/*
 * Tests compiling XML to WBXML with the DOM and SAX compilers. It covers the SI example, WML
 * variables as inline extensions and errors for malformed ones, and DRM key values written as
 * opaque bytes. It checks that unknown tags and attributes fail without a string table and are
 * stored in it when one is enabled. It also covers SIMessage output with escaping and a
 * zone-independent date, encoder lookup by content type, DTD resolution through XMLCatalog, and
 * charset codes.
 */
package com.media.server.util.wbxml;

import static com.media.server.util.TestBytes.hex;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.media.server.util.wap.WBXMLUtils;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

public class WBXMLCompileTest {

    static final String SI_TYPE = "application/vnd.wap.sic";
    static final String WML_TYPE = "text/vnd.wap.wml";
    static final String DRM_TYPE = "application/vnd.oma.drm.rights+xml";

    static final String SI = "<si><indication href=\"http://www.xyz.com/ppaa\" si-id=\"123\""
            + " created=\"1999-06-25T15:23:15Z\" si-expires=\"1999-06-30T00:00:00Z\""
            + " action=\"signal-high\">You have 4 new emails</indication></si>";

    /**
     * The expected compile of SI. WBXMLParserTest reuses it as input.
     */
    static final String SI_WBXML = "02 05 6A 00 45 C6 0D 03 'xyz' 00 85 03 'ppaa' 00 11 03 '123' 00"
            + " 0A C3 07 19 99 06 25 15 23 15 10 C3 04 19 99 06 30 08 01"
            + " 03 'You have 4 new emails' 00 01 01";

    static final String WML = "<wml><card id=\"c1\"><p>Hi $(a) $(b:e) $c $$</p></card></wml>";

    static final String DRM = "<o-ex:rights xmlns:o-ex=\"http://odrl.net/1.1/ODRL-EX\""
            + " xmlns:o-dd=\"http://odrl.net/1.1/ODRL-DD\""
            + " xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#/\"><o-ex:agreement><o-ex:asset>"
            + "<ds:KeyInfo><ds:KeyValue>AAECAwQFBgcICQoLDA0ODw==</ds:KeyValue></ds:KeyInfo>"
            + "</o-ex:asset><o-ex:permission><o-dd:play/></o-ex:permission></o-ex:agreement>"
            + "</o-ex:rights>";

    /**
     * Compiles with XMLSAXCompiler, where the third flag turns the string table on or off.
     * WBXMLParserTest also uses this helper.
     */
    static byte[] sax(String xml, String type, boolean stringTable) {
        return new XMLSAXCompiler(false, true, stringTable, true).encode(new StringReader(xml),
                type, "utf-8");
    }

    @Test
    public void siSpecificationExample() {
        assertEquals(hex(SI_WBXML), hex(WBXMLUtils.encode(SI, SI_TYPE)));
    }

    @Test
    public void wmlVariablesBecomeInlineExtensions() {
        // $(a) and the bare $c both become the same extension code, $(b:e) becomes another, and $$
        // stays in the text as it is.
        assertEquals(hex("03 0A 6A 00 7F E7 55 03 'c1' 00 01 60 03 'Hi ' 00 42 'a' 00 03 ' ' 00"
                + " 40 'b' 00 03 ' ' 00 42 'c' 00 03 ' $$' 00 01 01 01"),
                hex(WBXMLUtils.encode(WML, WML_TYPE)));
        // character references in a variable name, decimal and hex
        assertEquals(hex("03 0A 6A 00 7F E7 55 03 'c1' 00 01 60 03 00 42 'A' 00 03 00 42 'J' 00"
                + " 01 01 01"), hex(WBXMLUtils.encode(
                "<wml><card id=\"c1\"><p>$(&amp;#65;)$(&amp;#x4A;)</p></card></wml>", WML_TYPE)));
        // an inline string longer than the buffer's first size ends with one 00
        char[] text = new char[3000];
        Arrays.fill(text, 'x');
        // The substring takes the last five bytes, because each byte prints as two hex digits plus
        // a space and the trailing space is trimmed: 5 * 3 - 1 = 14.
        String hex = hex(WBXMLUtils.encode("<wml><card><p>" + new String(text) + "</p></card></wml>",
                WML_TYPE));
        assertEquals("78 00 01 01 01", hex.substring(hex.length() - 14));
    }

    @Test
    public void wmlVariableErrors() {
        // An unclosed variable and one with an unknown suffix after the colon must each throw
        // XMLCompilerException.
        for (String text : new String[] {"$(a", "$(a:x)"}) {
            try {
                new XMLDOMCompiler(false, true, false, true).encode(new StringReader(
                        "<wml><card><p>" + text + "</p></card></wml>"), WML_TYPE, "utf-8");
                fail(text);
            } catch (XMLCompilerException e) {
                // expected
            }
        }
    }

    @Test
    public void drmKeyValueIsOpaque() {
        // Only the start of the output is compared. The base64 text in ds:KeyValue must come out
        // as an opaque block rather than an inline string.
        String hex = hex(WBXMLUtils.encode(DRM, DRM_TYPE));
        assertTrue(hex, hex.startsWith(hex("03 0E 6A 00 C5 05 85 06 86 07 87 01 49 4A 4B 4C C3 10"
                + " 00 01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F 01 01 01 4D 0E 01 01 01")));
    }

    @Test
    public void unknownTagsAndAttributesNeedTheStringTable() {
        String[] docs = {"<wml><card><foo>x</foo></card></wml>", "<wml><card foo=\"x\"/></wml>"};
        for (String doc : docs) {
            try {
                // Without a string table, the unknown foo tag and the unknown foo attribute both
                // make compilation throw.
                sax(doc, WML_TYPE, false);
                fail(doc);
            } catch (XMLCompilerException e) {
                // expected
            }
        }
        // With the table, foo is stored once at the start and referenced by offset wherever it
        // occurs.
        assertEquals(hex("03 0A 6A 06 'foo' 00 'x' 00 7F 67 44 00 83 04 01 01 01"),
                hex(sax(docs[0], WML_TYPE, true)));
        assertEquals(hex("03 0A 6A 06 'foo' 00 'x' 00 7F A7 04 00 83 04 01 01"),
                hex(sax(docs[1], WML_TYPE, true)));
    }

    @Test
    public void siMessageCompiles() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat(SIMessage.FORMAT_PATTERN);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Switching the default zone while SIMessage is built shows that its dates are written in
        // UTC. The finally block restores the zone so later tests are unaffected.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        String xml;
        try {
            xml = new SIMessage("123", "http://www.xyz.com/ppaa", "You have 4 new emails",
                    format.parse("1999-06-25T15:23:15Z"), format.parse("1999-06-30T00:00:00Z"),
                    SIConstants.ACTION_ATTRIBUTE.SIGNAL_HIGH).toXML();
        } finally {
            TimeZone.setDefault(zone);
        }
        assertEquals(hex(SI_WBXML), hex(WBXMLUtils.encode(xml, SIConstants.SI_CONTENT_TYPE)));
        // markup characters are escaped, and the header's DOCTYPE validates
        xml = SIMessage.header + new SIMessage("a&b", "http://x/?a=1&b=2", "<Tom & Jerry>",
                new Date(0), new Date(0)).toXML();
        // Once compiled, &, < and > come back as plain text in the href, the si-id and the body.
        // new Date(0) gives the epoch for both dates.
        assertEquals(hex("02 05 6A 00 45 C6 0C 03 'x/?a=1&b=2' 00 11 03 'a&b' 00 0A C3 04 19 70 01 01"
                + " 10 C3 04 19 70 01 01 07 01 03 '<Tom & Jerry>' 00 01 01"),
                hex(new XMLSAXCompiler(true, true, false, true).encode(new StringReader(xml),
                        SI_TYPE, "utf-8")));
    }

    @Test
    public void encoderByContentType() {
        // Parameters after the semicolon are ignored when picking the encoder; a type with no
        // encoder throws XMLCompilerException.
        assertEquals(WML_TYPE, WBXML.getEncoder("text/vnd.wap.wml;charset=utf-8").getTextualMimeType());
        try {
            WBXML.getEncoder("text/vnd.wap.wmlscript");
            fail();
        } catch (XMLCompilerException e) {
            // expected
        }
    }

    @Test
    public void doctypeResolvesFromTheClassPath() {
        String doc = "<?xml version=\"1.0\"?><!DOCTYPE si PUBLIC \"-//WAPFORUM//DTD SI 1.0//EN\""
                + " \"http://www.wapforum.org/DTD/si.dtd\">" + SI;
        // The DOCTYPE's public id is resolved without the network, and the output matches the
        // plain SI bytes.
        assertEquals(hex(SI_WBXML), hex(new XMLSAXCompiler(true, true, false, true).encode(
                new StringReader(doc), SI_TYPE, "utf-8")));
        XMLCatalog catalog = XMLCatalog.instance();
        // A known public id resolves whatever the system id is, and a null public id falls back to
        // the system path. An unknown public id yields null even when the system path is known.
        assertNotNull(catalog.resolveEntity("-//WAPFORUM//DTD WML 1.3//EN", "x"));
        assertNotNull(catalog.resolveEntity(null, "/xml/drmrel10.dtd"));
        assertNull(catalog.resolveEntity("-//unknown//EN", "/xml/drmrel10.dtd"));
    }

    @Test
    public void charsetCodes() {
        WBXMLCharset charsets = WBXMLCharset.getInstance();
        // The name UTF8 maps to the same code that maps back to utf-8. An unknown charset name
        // such as klingon still compiles, with a different charset byte in the header.
        assertEquals(0x6A, charsets.getCharacterEncoding("UTF8"));
        assertEquals("utf-8", charsets.getCharEncoding(0x6A));
        assertEquals(hex("02 05 04 00 45 86 09 01 01"),
                hex(WBXMLUtils.encode("<si><indication action=\"delete\"/></si>", SI_TYPE, "klingon")));
    }
}
