/*
 * Builds an SI message that expires one day after it is created and compiles it to WBXML for a
 * subscriber with an IMSI. It then wraps that content in a WSP version 1.4 push PDU, prints the
 * PDU in hex, and parses the WBXML back to XML. encodeWAPContent adds its own entries to the
 * headers map. The map must therefore be filled before encodeAndPrependHeaders reads it.
 */
import com.media.server.model.Subscriber;
import com.media.server.util.wap.WAPUtils;
import com.media.server.util.wap.WSPUtils;
import com.media.server.util.wbxml.SIConstants;
import com.media.server.util.wbxml.SIMessage;
import com.media.server.util.wbxml.WBXML;
import com.media.server.util.wbxml.WBXMLParser;
import com.media.server.util.wbxml.XMLBuilderNode;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds an SI push for a subscriber, prints the WSP push PDU in hex, then decodes the WBXML
 * content back and prints it as XML.
 */
public class PushExample {

    public static void main(String[] args) {
        Date now = new Date();
        // The expiry is 24 * 3600 * 1000 = 86,400,000 ms after now, which is one day.
        String xml = new SIMessage("msg-1", "http://www.example.com/inbox", "You have 4 new emails",
                now, new Date(now.getTime() + 24 * 3600 * 1000L)).toXML();

        Subscriber subscriber = new Subscriber();
        subscriber.setImsi(262011234567890L);
        // LinkedHashMap makes the printed headers follow insertion order, so the application id
        // comes first.
        Map<String, String> headers = new LinkedHashMap<String, String>();
        headers.put(WSPUtils.X_WAP_APP_ID_HDR, "2");

        byte[] content = WAPUtils.encodeWAPContent(subscriber, xml, SIConstants.SI_CONTENT_TYPE,
                headers);
        byte[] pdu = WSPUtils.encodeAndPrependHeaders("1.4", headers, content);

        System.out.println("Headers: " + headers);
        StringBuilder hex = new StringBuilder();
        for (byte b : pdu) {
            hex.append(String.format("%02X ", b));
        }
        System.out.println("Push PDU (" + pdu.length + " bytes): " + hex.toString().trim());

        // Only the WBXML content is parsed, not the whole PDU. The encoder picked by content type
        // tells the parser which token tables to use.
        WBXMLParser parser = new WBXMLParser(name -> new XMLBuilderNode(name, true));
        System.out.println("Decoded SI:");
        System.out.print(parser.parse(content, WBXML.getEncoder(SIConstants.SI_CONTENT_TYPE)));
    }
}
