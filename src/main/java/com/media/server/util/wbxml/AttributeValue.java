/*
 * Pairs a string value with an int token and compares pairs by both parts, so instances can serve
 * as hash keys.
 */
package com.media.server.util.wbxml;

/**
 * Attribute value.
 */
public class AttributeValue {

    private String mvalue;

    private int mtoken;

    AttributeValue(String value, int token) {
        mvalue = value;
        mtoken = token;
    }

    // public for WBXML
    public final String getValue() {
        return mvalue;
    }

    // public for WBXML
    public final int getToken() {
        return mtoken;
    }

    public boolean equals(final Object o) {
        if (o instanceof AttributeValue) {
            final AttributeValue av = (AttributeValue) o;

            // Equal only when the token and the string both match; mvalue must be non-null here.
            if ((mtoken == av.mtoken) && mvalue.equals(av.mvalue)) {
                return true;
            }
            return false;
        }
        return false;
    }

    public int hashCode() {
        // The token is shifted left 8 bits before the XOR, so token 5 mixes 1280 into the string
        // hash.
        return mvalue.hashCode() ^ (mtoken << 8);
    }

    // used for debugging
    public String toString() {
        return "[AV: " + mvalue + "(" + mtoken + ")]";
    }

}
