package com.media.server.util.wbxml;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;

public class SIMessage implements SIConstants {

    public static final String FORMAT_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /**
     * One formatter per message, since SimpleDateFormat keeps state while formatting. It formats
     * in UTC, as the 'Z' says.
     */
    SimpleDateFormat iso8601Format = new SimpleDateFormat(FORMAT_PATTERN);

    public static String newLineAppendStr = System.getProperty("line.separator");

    private static String spaceAppendStr = "    ";

    static final String header =
            "<?xml version=\"1.0\"?><!DOCTYPE si PUBLIC \"-//WAPFORUM//DTD SI 1.0//EN\" \"http://www.wapforum.org/DTD/si.dtd\">"
            + newLineAppendStr;

    class INDICATION {
        /**
         * Creates SI indication XML element.
         */
        public void toXML(StringBuilder sb) {
            // A non-static inner class: it reads href, siId, the dates, action and payload from
            // the enclosing message when called.
            sb.append('<').append(INDICATION).append(spaceAppendStr);

            // create attributes
            appendKeyVal(sb, HREF, href);
            appendKeyVal(sb, SI_ID, siId);

            // Both dates are formatted unconditionally, so created and siExpires must be non-null.
            appendKeyVal(sb, CREATED, iso8601Format.format(created));
            appendKeyVal(sb, SI_EXPIRES, iso8601Format.format(siExpires));

            appendKeyVal(sb, ACTION, action);
            // The payload is inserted between the tags as escaped text.
            sb.append('>');

            // create child node
            sb.append(escape(payload));

            // close tag
            putTrailingTag(0, sb, INDICATION);
        }
    }

    private INDICATION indication;

    private String href;

    private String siId;

    private Date created;

    private Date siExpires;

    private String action;

    private String payload;

    private List<String> items = new ArrayList<String>();

    private String charset;

    public SIMessage(String siId, String url, String payload, Date creationTime,
            Date expirationTime) {
        // Defaults to the signal-medium action and no INFO element.
        this(siId, url, creationTime, expirationTime, ACTION_ATTRIBUTE.SIGNAL_MEDIUM, payload,
                null);
    }

    public SIMessage(String siId, String url, String payload, Date creationTime,
            Date expirationTime, String action) {
        this(siId, url, creationTime, expirationTime, action, payload, null);
    }

    public SIMessage(String siId, String url, Date creationTime,
            Date expirationTime, String action, String payload, List<String> info) {

        this.indication = new INDICATION();
        iso8601Format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // initialize attributes
        this.href = url;
        this.siId = siId;
        this.created = creationTime;
        this.siExpires = expirationTime;
        this.action = action;
        this.payload = payload;
        // Replaces the list created at declaration. A null info means toXML writes no INFO
        // element.
        this.items = info;
    }

    public String toXML() {
        // build the xml in a string buffer
        int level=0;
        StringBuilder sb = new StringBuilder();

        // add top level tag
        putLeadingTag(level, sb, SI);
        level++;

        // The indication element is written without indentation and is closed at level 0.
        indication.toXML(sb);

        // add info tag and items
        if (items != null && items.size() > 0) {
            putLeadingTag(level, sb, INFO);
            // add items
            for (String item : items) {
                // ConcurrentHashMap rejects null values, so a null item throws here. Each item
                // becomes an empty item element with a class attribute.
                Map<String, String> map = new ConcurrentHashMap<String, String>();
                map.put(CLASS, item);
                putLeadingTag(level, sb, ITEM, map);
                putTrailingTag(level, sb, ITEM);
            }
            putTrailingTag(level, sb, INFO);
        }
        // close top level tag
        putTrailingTag(level, sb, SI);
        return sb.toString();
    }

    /**
     * Append key and value to buffer in format: key="value"
     * 
     * @param buf
     *            the buffer to append to
     * @param key
     *            the key
     * @param val
     *            the value
     */
    static void appendKeyVal(final StringBuilder buf, final String key,
            final String val) {
        // A null or empty value drops the whole attribute, name included. Values are written
        // escaped.
        if (val == null || val.length() == 0) {
            return;
        }

        buf.append(" ");
        buf.append(key);
        buf.append("=\"");
        buf.append(escape(val));
        buf.append("\"");
    }

    /**
     * Escapes the characters that have a meaning in XML markup; null stays null.
     */
    static String escape(String val) {
        return StringUtils.replaceEach(val, new String[] {"&", "<", ">", "\""},
                new String[] {"&amp;", "&lt;", "&gt;", "&quot;"});
    }

    public static void putLevel(int level, StringBuilder sb) {
        for (int k = 0; k < level; k++) {
            sb.append(spaceAppendStr);
        }
    }

    public static void putLeadingTag(int level, StringBuilder sb, String tag) {
        putLevel(level, sb);
        sb.append('<').append(tag).append(">").append(newLineAppendStr);
    }

    public static void putLeadingTag(int level, StringBuilder sb, String tag,
            Map<String, String> keyValues) {
        putLevel(level, sb);
        sb.append('<').append(tag).append(spaceAppendStr);

        // create attributes
        for (Map.Entry<String, String> entry : keyValues.entrySet()) {
            appendKeyVal(sb, entry.getKey(), entry.getValue());
        }

        sb.append('>');
    }

    public static void putTrailingTag(int level, StringBuilder sb, String tag) {
        putLevel(level, sb);
        sb.append("</").append(tag).append(">").append(newLineAppendStr);
    }

}
