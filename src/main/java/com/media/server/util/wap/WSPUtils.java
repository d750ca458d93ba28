package com.media.server.util.wap;

import com.media.server.common.exception.BaseException;
import com.media.server.util.wbxml.WspEncoding;

import java.util.Map;

/**
 * WAP push header names and values, plus WSP header encoding with the push PDU type.
 */
public class WSPUtils {
    public static final String CONTENT_TYPE_HDR = "content-type";

    public static final String CONTENT_LEN_HDR = "content-length";

    public static final String X_WAP_APP_ID_HDR = "x-wap-application-id";

    public static final String PUSH_FLAG_HDR = "push-flag";

    /**
     * WAPUtils.encodeWAPContent sends this as the push-flag header value.
     */
    public static final String PUSH_FLAG = "4";
    
    /**
     * WAP push PDU type number.
     */
    private static final int WAP_PUSH_PDU_TYPE = 6;

    /**
     * Returns encoded headers.
     * 
     * @param wspEncodingVer
     *            The requested WSP encoding version.
     * @param headers
     *            The headers to encode.
     * @return Encoded MT WSP headers.
     */
    public static byte[] encodeHeaders(String wspEncodingVer,
            Map<String, String> headers) {
        // The encoder is chosen by version, and every call encodes with PDU type 6.
        return WspEncoding.getInstance(wspEncodingVer).encode(headers,
        		WAP_PUSH_PDU_TYPE);
    }

    /**
     * Returns encoded headers with the content.
     * 
     * @param wspEncodingVer
     *            The requested WSP encoding version.
     * @param headers
     *            The headers to encode.
     * @param content
     *            The content to append after the headers.
     * @return Encoded MT WSP headers with content.
     * @throws BaseException
     *             If we can't encode the push.
     */
    public static byte[] encodeAndPrependHeaders(String wspEncodingVer,
            Map<String, String> headers, byte[] content) throws BaseException {
        try {
            byte[] encodedHeaders = encodeHeaders(wspEncodingVer, headers);
            byte[] pushContent;

            // Combine the body and the WSP content.
            pushContent = new byte[encodedHeaders.length + content.length];
            // The output is the encoded headers directly followed by content, with no separator;
            // its length is the sum of both.
            System.arraycopy(encodedHeaders, 0, pushContent, 0,
                    encodedHeaders.length);
            System.arraycopy(content, 0, pushContent, encodedHeaders.length,
                    content.length);

            return pushContent;
        } catch (Exception ex) {
            // Any failure, null content included, surfaces as BaseException naming only the
            // version.
            throw new BaseException("Push encoding failed for version " + wspEncodingVer);
        }
    }
}
