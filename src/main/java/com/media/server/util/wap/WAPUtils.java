package com.media.server.util.wap;

import com.media.server.model.Subscriber;
import com.media.server.util.Config;
import com.media.server.util.Log;
import com.media.server.util.wbxml.WBXMLFactory;

import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

import org.apache.commons.lang.StringUtils;

/**
 * Utilities to help with various aspects of the WAP push protocol.
 */
public class WAPUtils {

    // Useful Constants.
    private static Log logger = Log.getInstance(WAPUtils.class);

    private static Config config = Config.getConfig();

    /**
     * Pin that is used to secure messages when the phone has no IMSI.
     */
    private static String WAPPUSH_DEFAULT_USER_PIN = Config
            .getString("wappush.default.user.pin");

    /**
     * Characters used to encode Hex strings.
     */
    private static final char[] HEX_TABLE = { '0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    public static final String AUTH_USERMAC = "USERMAC";

    static {
        // Without a configured PIN, the default-PIN path would call getBytes on null, so "1234" is
        // used instead.
        if (StringUtils.isEmpty(WAPPUSH_DEFAULT_USER_PIN)) {
            logger.debug("Could not get the value for "
                    + "wappush.default.user.pin in AppConfig, Using 1234 instead");
            WAPPUSH_DEFAULT_USER_PIN = "1234";
        }

        // Initialize WBXML parser.
        WBXMLFactory.getInstance();
    }

    /**
     * Fills headers in place with content-type (carrying sec and mac), content-length and
     * push-flag, and returns the WBXML bytes unchanged. The MAC covers exactly these bytes, so
     * they must not change afterwards.
     */
    public static byte[] encodeWAPContent(Subscriber device,
            String xmlDocument, String mimeType, Map<String, String> headers) {
        // Render as WBXML.
        byte[] wbxmlContent = WBXMLUtils.encode(xmlDocument, mimeType);

        // Add application specific headers.
        headers.put(WSPUtils.CONTENT_TYPE_HDR,
                generateAuthHeader(device, wbxmlContent, mimeType));
        headers.put(WSPUtils.CONTENT_LEN_HDR,
                Integer.toString(wbxmlContent.length));
        headers.put(WSPUtils.PUSH_FLAG_HDR, WSPUtils.PUSH_FLAG);

        return wbxmlContent;
    }

    public static String generateAuthHeader(Subscriber sub,
            byte[] content, String mimeType) {
        int secType;
        String mac;
        byte[] macPin;

        /*
         * Use IMSI number or default PIN, according to the phone's capabilities.
         */
        if ((sub.getImsi() != null) && (sub.getImsi() > 1)) {
            /*
             * The phone provided an IMSI number. Use IMSI-based security.
             */
            secType = 0;
            // Only an IMSI above 1 selects sec=0 with the BCD network secret. Null, 0 or 1 fall
            // back to the PIN with sec=1.
            macPin = WAPUtils.getGSMNetworkSecret(sub.getImsi() + "");
        } else {
            secType = 1;
            /*
             * No IMSI so use a default user PIN.
             */
            logger.debug("Using WAPPUSH_DEFAULT_USER_PIN");
            // Encoded with the platform default charset.
            macPin = WAPPUSH_DEFAULT_USER_PIN.getBytes();
        }

        // Generate HMAC.
        try {
            // A new Mac per call, since a Mac instance holds state between init and doFinal.
            Mac hmac = Mac.getInstance("HmacSHA1");
            SecretKey hKey = new RawSecretKey("RAW", macPin);

            hmac.init(hKey);
            byte[] macBinary = hmac.doFinal(content);

            // Encode the MAC as a hex string.
            mac = encodeHex(macBinary);
        } catch (Exception e) {
            mac = null;
        }

        // Build the contentype header string.
        StringBuilder retStr = new StringBuilder(String.valueOf(mimeType));
        // Gives "<mimeType>;sec=0;mac=" followed by 40 hex digits, since HmacSHA1 yields 20 bytes.
        // A null mimeType is written as "null".
        retStr.append(";sec=").append(secType).append(";mac=").append(mac);

        return retStr.toString();
    }

    private static String encodeHex(byte[] data) {
        char[] output = new char[data.length * 2];
        for (int i = 0, j = 0; i < data.length; i++) {
            byte lowerNybble = (byte) (data[i] & 15);
            // Masking with 240 before shifting keeps the index in 0..15 even for negative bytes;
            // 0xAB gives "AB".
            byte upperNybble = (byte) ((data[i] & 240) >> 4);

            output[j++] = HEX_TABLE[upperNybble];
            output[j++] = HEX_TABLE[lowerNybble];
        }

        return new String(output);
    }

    /**
     * Maps each of the first len bytes to an ASCII digit by value mod 10, so 255 gives '5'. len
     * must not exceed data.length.
     */
    public static String decimalDigitHash(byte[] data, int len) {
        byte[] output = new byte[len];

        for (int i = 0; i < len; i++) {
            // Convert the byte to a positive value (without some checks,
            // this could yield a negative number which we don't want).
            int val = (0xFF) & data[i];

            output[i] = (byte) ((val % 10) + 48);
        }

        return new String(output);
    }

    public static byte[] getCDMANetworkSecret(String esn, String spc) {
        // Each hex digit of esn+spc becomes one byte holding its value, unpacked: "1A" gives {1,
        // 10}. Any other character leaves a 0 byte.
        String buf = esn + spc;
        byte[] byteArray = new byte[buf.length()];
        for (int i = 0; i < buf.length(); i++) {
            char ch = buf.charAt(i);
            if (ch >= '0' && ch <= '9') {
                byteArray[i] = (byte) (ch - '0');
            } else if (ch >= 'A' && ch <= 'F') {
                byteArray[i] = (byte) (ch + 10 - 'A');
            } else if (ch >= 'a' && ch <= 'f') {
                byteArray[i] = (byte) (ch + 10 - 'a');
            }
        }
        return byteArray;
    }

    public static byte[] getGSMNetworkSecret(String imsi) {
        int[] intArray;
        // Packs the IMSI as nibble-swapped BCD behind a leading nibble, 9 for odd length or 1 for
        // even. Even length is padded with 0xF. "12345" gives 0x19 0x32 0x54; "1234" gives 0x11
        // 0x32 0xF4. Expects digits only.
        boolean evenImsi = imsi.length() % 2 == 0;
        if (evenImsi) {
            intArray = new int[imsi.length() + 2];
        } else {
            intArray = new int[imsi.length() + 1];
        }
        intArray[0] = evenImsi ? 1 : 9;
        for (int i = 0; i < imsi.length(); i++) {
            intArray[i + 1] = imsi.charAt(i) - '0';
        }
        if (evenImsi) {
            intArray[imsi.length() + 1] = 15;
        }
        byte[] byteArray = new byte[imsi.length() / 2 + 1];
        for (int i = 0; i < intArray.length; i += 2) {
            byteArray[i / 2] = (byte) ((intArray[i] & 0x0F) | (intArray[i + 1] << 4 & 0xF0));
        }
        return byteArray;
    }
}
