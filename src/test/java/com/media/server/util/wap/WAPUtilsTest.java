/*
 * Tests WAPUtils push content. The body must equal WBXMLUtils' encoding of the SI text. The
 * content-type header must carry an uppercase hex HMAC-SHA1 of that body. With an IMSI the key is
 * the GSM network secret and the header has sec=0. Otherwise the key is the PIN 4321 and the
 * header has sec=1. Fixed vectors cover the secrets and the digit hash.
 */
package com.media.server.util.wap;

import static com.media.server.util.TestBytes.hex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.media.server.model.Subscriber;
import com.media.server.util.wbxml.SIConstants;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class WAPUtilsTest {

    static final String SI = "<si><indication href=\"http://www.xyz.com/ppaa\" si-id=\"1\">"
            + "Hi</indication></si>";

    /**
     * Builds the expected MAC the same way: HMAC-SHA1 printed as uppercase hex, with the spaces
     * that TestBytes.hex adds removed.
     */
    static String hmac(byte[] key, byte[] content) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        return hex(mac.doFinal(content)).replace(" ", "");
    }

    /**
     * The one-element array hands the encoded body back alongside the headers map that
     * encodeWAPContent fills.
     */
    static Map<String, String> push(Long imsi, byte[][] content) {
        Subscriber subscriber = new Subscriber();
        subscriber.setImsi(imsi);
        Map<String, String> headers = new HashMap<String, String>();
        content[0] = WAPUtils.encodeWAPContent(subscriber, SI, SIConstants.SI_CONTENT_TYPE,
                headers);
        return headers;
    }

    @Test
    public void imsiKeysTheMac() throws Exception {
        byte[][] content = new byte[1][];
        Map<String, String> headers = push(262011234567890L, content);
        assertArrayEquals(WBXMLUtils.encode(SI, SIConstants.SI_CONTENT_TYPE), content[0]);
        assertEquals(SIConstants.SI_CONTENT_TYPE + ";sec=0;mac="
                + hmac(WAPUtils.getGSMNetworkSecret("262011234567890"), content[0]),
                headers.get(WSPUtils.CONTENT_TYPE_HDR));
        assertEquals(Integer.toString(content[0].length), headers.get(WSPUtils.CONTENT_LEN_HDR));
        assertEquals(WSPUtils.PUSH_FLAG, headers.get(WSPUtils.PUSH_FLAG_HDR));
    }

    @Test
    public void noImsiUsesTheConfiguredPin() throws Exception {
        byte[][] content = new byte[1][];
        // A missing IMSI and the IMSI 1 are both expected to produce the PIN-keyed header.
        for (Long imsi : new Long[] {null, 1L}) {
            assertEquals(SIConstants.SI_CONTENT_TYPE + ";sec=1;mac="
                    + hmac("4321".getBytes(), WBXMLUtils.encode(SI, SIConstants.SI_CONTENT_TYPE)),
                    push(imsi, content).get(WSPUtils.CONTENT_TYPE_HDR));
        }
    }

    @Test
    public void networkSecretsAndDigitHash() {
        // Fixed vectors for an odd and an even number of IMSI digits, then a CDMA pair of a hex
        // string and a lowercase one.
        assertEquals("19 32 54", hex(WAPUtils.getGSMNetworkSecret("12345")));
        assertEquals("11 32 F4", hex(WAPUtils.getGSMNetworkSecret("1234")));
        assertEquals("01 0A 0F", hex(WAPUtils.getCDMANetworkSecret("1A", "f")));
        assertEquals("50", WAPUtils.decimalDigitHash(new byte[] {(byte) 255, 10, 0}, 2));
    }
}
