/*
 * Tests decoding WBXML back to XML text with WBXMLParser and XMLBuilderNode. It covers hand-made
 * bytes with entities, decoded before any compile in the test, and SI dates that return as
 * placeholders. It also checks WML variables with literal tags and attributes, code page switches,
 * and the page resetting between documents on one parser. Further tests cover concurrent decoding
 * and the DRM key as an opaque node.
 */
package com.media.server.util.wbxml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.media.server.util.TestBytes;
import com.media.server.util.wap.WBXMLUtils;

import org.junit.Test;

public class WBXMLParserTest {

    /**
     * Uses a new parser on each call. The output puts every element and text item on its own line.
     */
    static String decode(byte[] wbxml, String type) {
        return new WBXMLParser(name -> new XMLBuilderNode(name, true))
                .parse(wbxml, WBXML.getEncoder(type)).toString();
    }

    @Test
    public void handMadeSiWithEntitiesBeforeAnyCompile() {
        // Entity tokens come back as characters: one is added to the si-id value, and another
        // gives the & between A and B.
        byte[] wbxml = TestBytes.of("02 05 6A 00 45 C6 11 03 'x' 00 02 81 20 01"
                + " 03 'A' 00 02 26 03 'B' 00 01 01");
        assertEquals("<si>\n<indication si-id=\"x\u00a0\">\nA\n&\nB\n</indication>\n</si>\n",
                decode(wbxml, WBXMLCompileTest.SI_TYPE));
    }

    @Test
    public void siDatesComeBackOpaque() {
        // The created and si-expires attributes come back empty, and each opaque date instead
        // appears as an Opaque Value line in the content.
        assertEquals("<si>\n<indication href=\"http://www.xyz.com/ppaa\" si-id=\"123\" created=\"\""
                + " si-expires=\"\" action=\"signal-high\">\nOpaque Value\nOpaque Value\n"
                + "You have 4 new emails\n</indication>\n</si>\n",
                decode(TestBytes.of(WBXMLCompileTest.SI_WBXML), WBXMLCompileTest.SI_TYPE));
    }

    @Test
    public void wmlVariablesAndLiterals() {
        // $(b:e) is written back as $(b:escaped) and $c as $(c). The result is the same whether or
        // not a string table was used.
        String expected = "<wml>\n<card id=\"c1\">\n<p>\nHi \n$(a)\n \n$(b:escaped)\n \n$(c)\n $$\n"
                + "</p>\n</card>\n</wml>\n";
        assertEquals(expected, decode(WBXMLCompileTest.sax(WBXMLCompileTest.WML,
                WBXMLCompileTest.WML_TYPE, false), WBXMLCompileTest.WML_TYPE));
        assertEquals(expected, decode(WBXMLCompileTest.sax(WBXMLCompileTest.WML,
                WBXMLCompileTest.WML_TYPE, true), WBXMLCompileTest.WML_TYPE));
        // The foo tag and its bar attribute are unknown, so they travel as literals. A variable
        // inside the attribute value still returns as $(v).
        String literals = "<wml><card id=\"c1\"><p>Hi $(name) <foo bar=\"$(v)\">x</foo>"
                + "<a href=\"http://x.com/\">y</a></p></card></wml>";
        assertEquals("<wml>\n<card id=\"c1\">\n<p>\nHi \n$(name)\n<foo bar=\"$(v)\">\nx\n</foo>\n"
                + "<a href=\"http://x.com/\">\ny\n</a>\n</p>\n</card>\n</wml>\n",
                decode(WBXMLCompileTest.sax(literals, WBXMLCompileTest.WML_TYPE, true),
                        WBXMLCompileTest.WML_TYPE));
    }

    @Test
    public void plainLiteralTagAndCodePages() {
        // foo has neither attributes nor content; a page switch in content moves on one token
        assertEquals("<wml>\n<card>\n<foo/>\n<p>\nx\n</p>\n</card>\n</wml>\n",
                decode(TestBytes.of("03 0A 6A 04 'foo' 00 7F 00 00 67 04 00 60 03 'x' 00 01 00 01 01 01"),
                        WBXMLCompileTest.WML_TYPE));
        // the next document on the same parser starts again on page 0
        WBXMLParser parser = new WBXMLParser(name -> new XMLBuilderNode(name, true));
        WBXML wml = WBXML.getEncoder(WBXMLCompileTest.WML_TYPE);
        // The first document switches to another code page. The second must still decode its tag
        // on page 0, giving card.
        parser.parse(TestBytes.of("03 0A 6A 00 7F 00 01 01"), wml);
        assertEquals("<wml>\n<card/>\n</wml>\n",
                parser.parse(TestBytes.of("03 0A 6A 00 7F 27 01"), wml).toString());
    }

    @Test
    public void parsersRunConcurrently() throws Exception {
        // The expected text comes from one single-threaded decode, and inThreads repeats it 8000
        // times across four threads.
        byte[] wbxml = WBXMLUtils.encode("<wml><card id=\"a\"><p>x<br/>y<img src=\"i\" alt=\"a\"/>"
                + "</p></card></wml>", WBXMLCompileTest.WML_TYPE);
        String expected = decode(wbxml, WBXMLCompileTest.WML_TYPE);
        assertTrue(TestBytes.inThreads(() -> decode(wbxml, WBXMLCompileTest.WML_TYPE).equals(expected)));
    }

    @Test
    public void drmKeyIsAnOpaqueNode() {
        // The namespace declarations are printed back on the root, and the key value becomes an
        // Opaque Value line.
        assertEquals("<o-ex:rights xmlns:o-ex=\"http://odrl.net/1.1/ODRL-EX\""
                + " xmlns:o-dd=\"http://odrl.net/1.1/ODRL-DD\""
                + " xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#/\">\n<o-ex:agreement>\n"
                + "<o-ex:asset>\n<ds:KeyInfo>\n<ds:KeyValue>\nOpaque Value\n</ds:KeyValue>\n"
                + "</ds:KeyInfo>\n</o-ex:asset>\n<o-ex:permission>\n<o-dd:play/>\n"
                + "</o-ex:permission>\n</o-ex:agreement>\n</o-ex:rights>\n",
                decode(WBXMLCompileTest.sax(WBXMLCompileTest.DRM, WBXMLCompileTest.DRM_TYPE, false),
                        WBXMLCompileTest.DRM_TYPE));
    }
}
