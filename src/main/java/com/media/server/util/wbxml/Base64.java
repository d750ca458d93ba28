package com.media.server.util.wbxml;

/**
 * Base64 decoding of text content, such as a DRM key in ds:KeyValue. Line breaks in the text
 * are allowed.
 */
public class Base64 {

    public static byte[] decode(String str) {
        return java.util.Base64.getMimeDecoder().decode(str);
    }
}
