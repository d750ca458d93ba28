package com.media.server.util.wap;

import com.media.server.util.wbxml.WBXMLFactory;
import com.media.server.util.wbxml.XMLCompiler;
import com.media.server.util.wbxml.XMLSAXCompiler;

import java.io.Reader;
import java.io.StringReader;

/**
 * Utility methods to convert XML documents to WBXML.
 */
public final class WBXMLUtils {

    /**
     * Default charset to use.
     */
    private static final String DEFAULT_CHARSET = "utf-8";

    /**
     * Prevent instantiation.
     */
    private WBXMLUtils() {
        // prevent instantiation.
    }

    /**
     * Encodes a string XML document as WBXML.
     * 
     * @param xmlDocument  The string XML document.
     * @param mimeType     The MIME type to encode.
     *
     * @return The encoded WBXML document.
     */
    public static byte[] encode(final String xmlDocument, final String mimeType) {
        // Strings are treated as utf-8 unless the three-argument overload is used.
        return encode(xmlDocument, mimeType, DEFAULT_CHARSET);
    }

    /**
     * Encodes a string XML document as WBXML.
     * 
     * @param xmlDocument  The string XML document.
     * @param mimeType     The MIME type to encode.
     * @param charset      The XML charset. 
     *
     * @return The encoded WBXML document.
     */
    public static byte[] encode(final String xmlDocument, final String mimeType,
            final String charset) {
        // A null document throws here, because StringReader reads its length at construction.
        return encode(new StringReader(xmlDocument), mimeType, charset);
    }

    /**
     * Encodes an XML document Reader as WBXML.
     * 
     * @param xmlDocumentReader  The Reader of the document to parse.
     * @param mimeType           The MIME type to encode.
     *
     * @return The encoded WBXML document.
     */
    public static byte[] encode(final Reader xmlDocumentReader,
            final String mimeType) {
        return encode(xmlDocumentReader, mimeType, DEFAULT_CHARSET);
    }

    /**
     * Encodes an XML document Reader as WBXML.
     * 
     * @param xmlDocumentReader  The Reader of the document to parse.
     * @param mimeType           The MIME type to encode.
     * @param charset            The XML charset. 
     *
     * @return The encoded WBXML document.
     */
    public static byte[] encode(final Reader xmlDocumentReader,
            final String mimeType, final String charset) {
        // WBXML 1.1 support is always on; none of these overloads can turn it off.
        boolean wbxml11Support = true;
        
        // A new compiler per call, so no compiler state is carried from one encoding to the next.
        XMLCompiler compiler = new XMLSAXCompiler(false, true, 
                false, wbxml11Support);

        // Called only so the factory is initialized before encoding; the returned instance is not
        // used.
        WBXMLFactory.getInstance();
        return compiler.encode(xmlDocumentReader, mimeType, charset);
    }

}
