package com.media.server.util.wbxml;

import static com.media.server.util.TestBytes.hex;
import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import org.junit.Test;

/**
 * Alone in its class, so that it runs in a JVM where nothing has loaded the encoders yet.
 */
public class XMLDOMCompilerTest {

    @Test
    public void siOnAFreshLookup() {
        // DOM hands the attributes over in name order
        assertEquals(hex("02 05 6A 00 45 C6 08 0A C3 07 19 99 06 25 15 23 15 0D 03 'xyz' 00 85"
                + " 03 'ppaa' 00 10 C3 04 19 99 06 30 11 03 '123' 00 01"
                + " 03 'You have 4 new emails' 00 01 01"),
                hex(new XMLDOMCompiler(false, true, false, true).encode(
                        new StringReader(WBXMLCompileTest.SI), WBXMLCompileTest.SI_TYPE, "utf-8")));
    }
}
