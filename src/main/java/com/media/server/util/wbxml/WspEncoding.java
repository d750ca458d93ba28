/*
 * Encodes a map of header names to string values into WSP binary form. The result is either a push
 * PDU (types 6 and 7) or a DCF header block (type 10). One encoder per version string is cached;
 * building it uses reflection to create one inner handler object for each header name in the
 * shared constants table, keyed by lowercase name. encode picks the layout, and each handler
 * writes its header code and value through the shared integer, string, length, date and parameter
 * writers. Every writer takes a buffer and an offset and returns the number of bytes it wrote,
 * which callers add to their running offset.
 */
package com.media.server.util.wbxml;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Instances are only obtained through getInstance, since the constructor is private.
 */
public class WspEncoding {
	private static byte EMPTY_BYTES[] = new byte[0];

	/**
	 * RFC 1123, RFC 850 and asctime patterns, tried in that order by parseDate; Locale.US fixes
	 * English day and month names whatever the server locale is.
	 */
	private static SimpleDateFormat mrfc1123 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
	private static SimpleDateFormat mrfc850 = new SimpleDateFormat("EEEE, dd-MMM-yy HH:mm:ss zzz", Locale.US);
	private static SimpleDateFormat masctime = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.US);
	private static TimeZone GMT_ZONE = TimeZone.getTimeZone("GMT");
	// SimpleDateFormat is not thread-safe, so every use of the three formats holds this lock.
	private static final Object DATE_LOCK = new Object();
	static {
		// Zone-less asctime text is read as GMT through this setting; the other two patterns take
		// the zone from the text's zzz field.
		mrfc1123.setTimeZone(GMT_ZONE);
		mrfc850.setTimeZone(GMT_ZONE);
		masctime.setTimeZone(GMT_ZONE);
	}
    /**
     * Cache of one encoder per version string, guarded by the synchronized getInstance. "1.2" and
     * "1.20" are distinct keys even though both give version 12.
     */
    private static final Map<String,WspEncoding> minstances = new HashMap<String,WspEncoding>();
    /**
     * Shared lookup table for header, parameter, content-type, language and PDU codes; the code
     * here treats a result of -1 as no code.
     */
    private static final WspConstants mconsts = WspConstants.getInstance();

    private static final String mcharset = "UTF-8";

    /**
     * Version times ten, truncated: "1.2" gives 12, and null or unparsable text gives 0. It is
     * passed to the version-dependent code lookups.
     */
    private final int mversion;
    /**
     * Handlers by lowercase header name, filled during initialize and also at encode time, because
     * every WspHeader constructor registers itself. A default handler created for an unknown
     * header therefore stays here for later calls, and encodes on a shared instance may add
     * entries from several threads.
     */
    private final Map<String,WspHeader> mhandlers = new ConcurrentHashMap<String,WspHeader>();

	public static WspEncoding getInstance()
	{
		// The default version "1.2" becomes version number 12.
		return getInstance("1.2");
	}

	public synchronized static WspEncoding getInstance(String version)
	{
		// Creation, initialization and insertion all happen under the class lock. Two threads
		// asking for the same version get the same instance, and no caller sees one before its
		// handlers are registered.
		WspEncoding e = minstances.get(version);
		if (e == null)
		{
			e = new WspEncoding(version);
			e.initialize();
			minstances.put(version, e);
		}
		return e;
	}

	private WspEncoding(String version)
	{
		mversion = getVersion(version);
	}

	private void initialize()
	{
		// The binary name of a nested class is the outer name plus "$", e.g.
		// com.media.server.util.wbxml.WspEncoding$ContentTypeHeader, which is the form
		// Class.forName needs.
		String prefix = getClass().getName() + "$";
		// The loop works on an array snapshot of the table's header names.
		String headers[] = mconsts.getHeaders().toArray(new String[0]);
		for (int i = 0; i < headers.length; i++)
			initializeClass(headers[i], prefix);
	}

	public byte[] encode(Map<String,String> headers, int pduType)
	{
		// Types 6 and 7 use the push layout and 10 the DCF layout; any other type returns null,
		// not an empty array.
		if (pduType == 6 || pduType == 7)
			return encodePush(headers, pduType);
		if (pduType == 10)
			return encodeDcf(headers);
		else
			return null;
	}

    private byte[] encodePush(Map<String,String> headers, int pduType)
	{
		// Both buffers are sized from encodedSize, with floors of 8192 and 128 bytes.
		int size = encodedSize(headers);
		byte buffer[] = new byte[Math.max(8192, size)];
		int offset = 0;
		// The content-type value gets its own buffer because the layout puts it ahead of all other
		// headers, whatever its position in the map.
		byte[] ctbuffer = new byte[Math.max(128, size)];
        int ctlength = 0;
        String devModel = headers.get("devModel");

        // Samsung devices get the headers in a fixed order
        if ((devModel != null) && (devModel.toUpperCase().indexOf("SAMSUNG") >= 0)) {
            // On this path only these four keys are encoded, in this order, and other entries in
            // the map are ignored. A missing key passes null to its handler.
            ArrayList<String> headerKeys = new ArrayList<String>();
            ArrayList<String> headerValues = new ArrayList<String>();
            String header;

            headerKeys.add("x-wap-application-id");
            headerValues.add(headers.get("x-wap-application-id"));
            headerKeys.add("content-type");
            headerValues.add(headers.get("content-type"));
            headerKeys.add("content-length");
            headerValues.add(headers.get("content-length"));
            headerKeys.add("push-flag");
            headerValues.add(headers.get("push-flag"));
            int len = headerKeys.size();

            for (int k = 0; k < len; k++) {
                header = headerKeys.get(k);
                WspHeader wh = mhandlers.get(header.toLowerCase());
                if (wh == null)
                    wh = new WspHeader(header);
                String value = headerValues.get(k);
                // This is an assignment, not an addition: the handler's return is the byte count
                // from offset 0, and content-type is encoded once, so it is the whole length.
                if (header.equals("content-type"))
                    ctlength = wh.encode(value, ctbuffer, ctlength);
                else
                    offset += wh.encode(value, buffer, offset);
            }
        } else {
            // Map iteration order decides the order of the remaining headers. The check against
            // "content-type" is case-sensitive while the handler lookup is not, so a key such as
            // "Content-Type" is encoded among the other headers.
            for (String header : headers.keySet()) {
                WspHeader wh = mhandlers.get(header.toLowerCase());
                if (wh == null)
                    wh = new WspHeader(header);
                String value = headers.get(header);
                if (header.equals("content-type"))
                    ctlength = wh.encode(value, ctbuffer, ctlength);
                else
                    offset += wh.encode(value, buffer, offset);
            }
        }

		// The uintvar length of content type plus other headers is written just past the content
		// type in ctbuffer, and the copies below reorder it. Example: a 1-byte content type and 3
		// bytes of other headers give hlen 1 holding 4. The result is then 1, pduType, 4, the
		// content-type byte and the 3 header bytes, 7 bytes in all.
		int hlen = encodeInteger(offset+ctlength, ctbuffer, ctlength, true);
		byte result[] = new byte[2 + offset + ctlength + hlen];
		result[0] = 1;
		result[1] = (byte) pduType;
		// Copies the length from its place after the content type to index 2, then the content
		// type after it, then the other headers.
		System.arraycopy(ctbuffer, ctlength, result, 2, hlen);
		System.arraycopy(ctbuffer, 0, result, hlen+2, ctlength);
		System.arraycopy(buffer, 0, result, hlen + ctlength + 2, offset);
		return result;
	}

	private byte[] encodeDcf(Map<String,String> headers)
	{
		// DCF layout: byte 1, content-type length, URI length, the content type in binary and then
		// as plain text, the URI, uintvars for the header-text length and the content length, then
		// the header text. content-type, ContentURI and content-length must be present.
		int offset = 0;

		String ct = headers.get("content-type");
		String contentUri = headers.get("ContentURI");
		String ctlen = headers.get("content-length");

		// A URI without the "cid:" prefix gets one, so "part1" becomes "cid:part1"; the length
		// byte below counts the prefixed form.
		if (!contentUri.startsWith("cid:"))
			contentUri = "cid:" + contentUri;

		// The extra term leaves room for the URI as written below, including any prefix added
		// above.
		int size = encodedSize(headers) + 16 * contentUri.length();
		byte[] buffer = new byte[Math.max(2048, size)];

		offset += encodeUint8(1, buffer, offset);

		// Both lengths are character counts of the strings, each stored in one byte by
		// encodeUint8.
		offset += encodeUint8(ct.length(), buffer, offset);
		offset += encodeUint8(contentUri.length(), buffer, offset);

		WspHeader wh = mhandlers.get("content-type");
		if (wh == null)
			wh = new WspHeader("content-type");
		// The content type is written twice: in binary form by its handler, which writes no header
		// code, and then as plain text with no terminator.
		offset += wh.encode(ct, buffer, offset);
		offset += encodePlainString(ct, buffer, offset);

		offset += encodePlainString(contentUri, buffer, offset);

		byte[] ctbuffer = new byte[Math.max(1024, size)];
		int ctlength = 0;

		// Each remaining entry becomes a plain "name: value\r\n" line after sanitize folds its
		// line breaks into spaces. For example, "a" mapped to "x\ny" gives "a: x y\r\n". A null
		// value throws in sanitize.
		for (String header : headers.keySet()) {
			if ((header.equals("content-type")) || 
			    (header.equals("ContentURI")) || 
			    (header.equals("content-length")))
				continue;
			String val = headers.get(header);
			val = sanitize(val);
			val = header + ": " + val + "\r\n";
			ctlength += encodePlainString(val, ctbuffer, ctlength);
		}

		// The header-text length comes first and the declared content length second, both as
		// uintvars; the header text from ctbuffer follows them in the result.
		offset += encodeInteger(ctlength, buffer, offset, true);
		// content-length is parsed as a decimal integer; a missing or negative one throws.
		offset += encodeInteger(getInt(ctlen), buffer, offset, true);

		byte[] result = new byte[offset + ctlength];
		System.arraycopy(buffer, 0, result, 0, offset);
		System.arraycopy(ctbuffer, 0, result, offset, ctlength);
		return result;
	}

	// Upper bound of the bytes needed to encode the given headers
	private int encodedSize(Map<String,String> headers)
	{
		// Starts with 64 bytes of fixed room, then adds 16 bytes for each character of key and
		// value plus 32 more per entry; {"age": "60"} gives 64 + 16*5 + 32 = 176. A null value
		// counts as length 0.
		int size = 64;
		for (Map.Entry<String,String> e : headers.entrySet()) {
			String v = e.getValue();
			size += 16 * (e.getKey().length() + (v == null ? 0 : v.length())) + 32;
		}
		return size;
	}

	// Collapses line breaks and runs of spaces into single spaces and drops non-ASCII characters
	private String sanitize(String val)
	{
		// Only values holding a CR or LF are rewritten; any other value, even one with double
		// spaces or non-ASCII characters, is returned as is.
		if (val.indexOf('\n') != -1 || val.indexOf('\r') != -1)
		{
			int currentPos = 0;
			int i = 0;
			boolean lastWasSpace = false;
			// Compacts in place: currentPos never passes i, so writes only touch characters
			// already read. Example: "a\r\n  b" gives "a b".
			char chars[] = val.toCharArray();
			while (i < chars.length)  {
				if (chars[i] == '\n' || chars[i] == '\r' || chars[i] == ' ')
				{
					i++;
					if (!lastWasSpace)
					{
						lastWasSpace = true;
						chars[currentPos++] = ' ';
					}
				}
				else
				if (chars[i] < 0x80)
				{
					chars[currentPos++] = chars[i++];
					lastWasSpace = false;
				}
				else
				{
					// A dropped non-ASCII character leaves lastWasSpace unchanged, so in "x é y\n"
					// the spaces around é collapse to one, giving "x y ".
					i++;
				}
			}

			return new String(chars, 0, currentPos);
		}
		else
		{
			return val;
		}
	}

	public void decode(byte headers[], int expectedPduType) {}

	/**
	 * Writes a text value ending in a 0 byte. Surrounding double quotes are removed first, and a
	 * first character above 0x7F gets a leading 127 quote byte, so "\"abc\"" becomes 'a' 'b' 'c' 0
	 * and returns 4. An empty string, or one that is only two quotes, throws
	 * StringIndexOutOfBoundsException at charAt(0); a lone quote throws in substring.
	 */
	private int encodeString(String s, byte buffer[], int offset)
	{
		int off = offset;
		if (s.startsWith("\"") && s.endsWith("\""))
			s = s.substring(1, s.length() - 1);
		char first = s.charAt(0);
		if (first > 0x7F)
		{
			buffer[off++] = 127;
		}
		byte b[] = getBytes(s);
		System.arraycopy(b, 0, buffer, off, b.length);
		off += b.length;
		buffer[off++] = 0;
		return off - offset;
	}

	/**
	 * Writes only the UTF-8 bytes, with no terminator or length, and returns their count; the
	 * caller tracks the boundary, as encodeDcf does with its length fields.
	 */
	private int encodePlainString(String s, byte buffer[], int offset)
	{
		byte b[] = getBytes(s);
		System.arraycopy(b, 0, buffer, offset, b.length);
		return b.length;
	}

	/**
	 * With uint set, the value is written as a uintvar: 7 bits per byte, most significant group
	 * first, with 0x80 set on every byte but the last, so 300 becomes 0x82 0x2C. Otherwise 0–127
	 * become a short integer with the top bit set, and larger values become a length byte (1–4)
	 * followed by big-endian bytes, so 300 becomes 0x02 0x01 0x2C. Negative values throw on both
	 * paths.
	 */
	private int encodeInteger(int val, byte[] buffer, int offset, boolean uint) {
		int off = offset;
		if (uint && val >= 0) {
			if (val < 128) {
				buffer[off++] = (byte) val;
			} else if (val < 16384) {
				buffer[off++] = (byte) (0x80 | (byte) (val >> 7));
				buffer[off++] = (byte) (val & 0x7F);
			} else if (val < 2097152) {
				buffer[off++] = (byte) (0x80 | (byte) (val >> 14));
				buffer[off++] = (byte) (0x80 | (byte) (val >> 7));
				buffer[off++] = (byte) (val & 0x7F);
			} else if (val < 268435456) {
				buffer[off++] = (byte) (0x80 | (byte) (val >> 21));
				buffer[off++] = (byte) (0x80 | (byte) (val >> 14));
				buffer[off++] = (byte) (0x80 | (byte) (val >> 7));
				buffer[off++] = (byte) (val & 0x7F);
			} else {
				buffer[off++] = (byte) (0x80 | (byte) (val >> 28));
				buffer[off++] = (byte) (0x80 | (byte) (val >> 21));
				buffer[off++] = (byte) (0x80 | (byte) (val >> 14));
				buffer[off++] = (byte) (0x80 | (byte) (val >> 7));
				buffer[off++] = (byte) (val & 0x7F);
			}
			return off - offset;
		}
		// On the non-uint path, 0–127 fit in one short-integer byte, e.g. 5 becomes 0x85.
		if ((val >= 0) && (val < 128)) {
			buffer[offset] = (byte) (0x80 | (byte) val);
			return 1;
		}
		if (val >= 0) {
			if (val > 16777215) {
				buffer[off++] = 4;
				buffer[off++] = (byte) (val >>> 24 & 0xFF);
				buffer[off++] = (byte) (val >>> 16 & 0xFF);
				buffer[off++] = (byte) (val >>> 8 & 0xFF);
				buffer[off++] = (byte) (val & 0xFF);
			} else if (val > 65535) {
				buffer[off++] = 3;
				buffer[off++] = (byte) (val >>> 16 & 0xFF);
				buffer[off++] = (byte) (val >>> 8 & 0xFF);
				buffer[off++] = (byte) (val & 0xFF);
			} else if (val > 255) {
				buffer[off++] = 2;
				buffer[off++] = (byte) (val >>> 8 & 0xFF);
				buffer[off++] = (byte) (val & 0xFF);
			} else {
				buffer[off++] = 1;
				buffer[off++] = (byte) (val & 0xFF);
			}
			return off - offset;
		}
		throw new IllegalArgumentException("Expected non-negative number: " + val);
	}

	/**
	 * Accepts only 0–127, written with the top bit set, e.g. 20 becomes 0x94. Anything else
	 * throws, including the -1 that getInt returns for unparsable text.
	 */
	private int encodeShortInteger(int val, byte[] buffer, int offset) {
		if ((val >= 0) && (val < 128)) {
			buffer[offset] = (byte) (0x80 | (byte) val);
			return 1;
		}
		throw new IllegalArgumentException("Expected non-negative number int the range 0-127: " + val);
	}

	/**
	 * Stores only the low 8 bits of val, with no range check, so 300 would be stored as 0x2C.
	 */
	private int encodeUint8(int val, byte buffer[], int offset) {
		buffer[offset] = (byte) val;
		return 1;
	}

	/**
	 * Values 0–30 take a single byte; 31 and up are the length quote 31 followed by a uintvar, so
	 * 200 becomes 31, 0x81, 0x48 and the method returns 3. It prefixes the parameter blocks built
	 * by the Accept, Accept-Language and Content-Type handlers.
	 */
	public int encodeLength(int len, byte[] buffer, int offset) {
		if (len < 31) {
			buffer[offset] = (byte)len;
			return 1;
		}
		buffer[offset++] = 31;
		return 1 + encodeInteger(len, buffer, offset, true);
	}

	/**
	 * If no format parses the value, the current time is used. The value is whole seconds since
	 * the epoch as a long integer, so 1000000000 becomes 0x04 0x3B 0x9A 0xCA 0x00.
	 */
	public int encodeDateValue(String dateValue, byte[] buffer, int offset) {
		Date date = parseDate(dateValue);
		if (date == null) {
			date = new Date();
		}
		long time = date.getTime();
		// Milliseconds become whole seconds, narrowed to int; a date before the epoch gives a
		// negative count, which encodeInteger rejects by throwing.
		int val = (int) (time / 1000L);
		int off = offset;
		off += encodeInteger(val, buffer, off, false);
		return off - offset;
	}

	public boolean isDateValue(String dateValue) {
		// Used by If-Range to choose between a date and a text value.
		return parseDate(dateValue) != null;
	}

	/**
	 * The formats are tried in the order RFC 1123, RFC 850, asctime, each from position 0; null
	 * when none parses.
	 */
	private Date parseDate(String dateValue) {
		// parse with a ParsePosition does not need the whole text to match and does not throw, so
		// a valid date followed by extra characters still parses.
		ParsePosition ppos = new ParsePosition(0);
		synchronized (DATE_LOCK) {
			Date date = mrfc1123.parse(dateValue, ppos);
			if (date == null) {
				ppos.setIndex(0);
				date = mrfc850.parse(dateValue, ppos);
			}
			if (date == null) {
				ppos.setIndex(0);
				date = masctime.parse(dateValue, ppos);
			}
			return date;
		}
	}

	public int encodeParameter(String parameter, String parameterValue, byte[] buffer, int offset) {
		// The parameter name comes first: its code as an integer (a short integer below 128) when
		// the table has one for this version, otherwise the name as a null-terminated string.
		int enc = mconsts.getParameterEncoding(parameter, mversion);
		int off = offset;
		if (enc == -1) {
			off += encodeString(parameter, buffer, off);
		} else {
			off += encodeInteger(enc, buffer, off, false);
		}
		// A null or empty value is one 0 byte, whatever the parameter.
		if ((parameterValue == null) || (parameterValue.length() == 0)) {
			buffer[off++] = 0;
		} else if (parameter.equals("q")) {
			// Quality values are scaled by 100, truncated, and sent as a uintvar of that plus 1.
			// So q=0.5 becomes 51 (byte 0x33) and q=1 becomes 101 (byte 0x65). An unparsable q
			// reads as -1.0, giving -99, which throws.
			double qval = getDouble(parameterValue);
			int scaled = (int) (qval * 100.0D);
			off += encodeInteger(scaled + 1, buffer, off, true);
		} else if ((parameter.equals("padding")) || (parameter.equals("sec"))) {
			off += encodeShortInteger(getInt(parameterValue), buffer, off);
		} else if (parameter.equals("max-age")) {
			off += encodeInteger(getInt(parameterValue), buffer, off, false);
		} else if ((parameter.equals("creation-date")) || (parameter.equals("modification-date")) || (parameter.equals("read-date"))) {
			off += encodeDateValue(parameterValue, buffer, off);
		} else if (parameter.equals("level")) {
			// A level such as "1.2" packs major into the high nibble and minor into the low one,
			// 0x12, written as short integer 0x92. A bare "3" uses minor 15, giving 0x3F and byte
			// 0xBF. A major outside 1–7 (an unparsable one reads as -1) or a minor outside 1–14
			// sends the text instead. An unparsable minor also reads as -1 and is then treated as
			// absent.
			int major = -1;
			int minor = -1;
			int dotPos = parameterValue.indexOf(".");
			if (dotPos != -1) {
				major = getInt(parameterValue.substring(0, dotPos));
				minor = getInt(parameterValue.substring(dotPos + 1));
			} else {
				major = getInt(parameterValue);
			}
			if ((major <= 0) || (major >= 8) || ((minor != -1) && ((minor <= 0) || (minor >= 15)))) {
				off += encodeString(parameterValue, buffer, off);
			} else {
				int val = major << 4;
				if (minor == -1)
					val |= 15;
				else {
					val |= minor & 0xF;
				}
				off += encodeShortInteger(val, buffer, off);
			}
		} else if (parameter.equals("secure")) {
			// For secure, only a 0 byte follows the name, whatever non-empty value was given.
			buffer[off++] = 0;
		} else if ((parameter.equals("size")) || (parameter.equals("type"))) {
			off += encodeInteger(getInt(parameterValue), buffer, off, false);
		} else if (parameter.equals("charset")) {
			// A charset of "*" is the single byte 0x80. Otherwise the WBXMLCharset code is written
			// as an integer, or the name as text when the lookup returns -1.
			if (parameterValue.equals("*")) {
				buffer[off++] = -128;
			} else {
				int charcode = WBXMLCharset.getInstance().getCharacterEncoding(parameterValue);
				if (charcode == -1)
					off += encodeString(parameterValue, buffer, off);
				else
					off += encodeInteger(charcode, buffer, off, false);
			}
		} else {
			off += encodeString(parameterValue, buffer, off);
		}

		return off - offset;
	}

	/**
	 * Parses decimal text, returning -1 on failure; encodeInteger and encodeShortInteger reject
	 * that value by throwing.
	 */
	private int getInt(String v) {
		int i = -1;
		try {
			i = Integer.parseInt(v);
		} catch (NumberFormatException e) {
		}
		return i;
	}

	/**
	 * Works like getInt but for the q parameter, returning -1.0 on failure.
	 */
	private double getDouble(String v) {
		double i = -1.0D;
		try {
			i = Double.parseDouble(v);
		} catch (NumberFormatException e) {
		}
		return i;
	}

	/**
	 * Every Java platform must support UTF-8, so the default-charset fallback is not expected to
	 * run.
	 */
	private byte[] getBytes(String s) {
		byte[] b = EMPTY_BYTES;
		try {
			b = s.getBytes(mcharset);
		} catch (UnsupportedEncodingException ex) {
			b = s.getBytes();
		}
		return b;
	}

	// Instantiates the inner handler class named after the header, e.g. "Content-Type" -> ContentTypeHeader
	private void initializeClass(String header, String prefix) {
		// Removes every '-' in place; pos only advances when nothing was removed, so adjacent
		// hyphens are all dropped. With the suffix added below, "X-Wap-Tod" becomes XWapTodHeader.
		StringBuilder sb = new StringBuilder(header);
		int pos = 0;

		while (pos < sb.length()) {
			if (sb.charAt(pos) == '-')
				sb.deleteCharAt(pos);
			else {
				pos++;
			}
		}
		sb.insert(0, prefix);
		sb.append("Header");
		try {
			// Each handler class declares a single constructor, and for a non-static inner class
			// it takes the enclosing WspEncoding as its only argument, hence newInstance(this). A
			// header with no matching class only prints the exception and has no handler until
			// encode creates a default one.
			Constructor<?>[] ctors = Class.forName(sb.toString()).getDeclaredConstructors();
			WspHeader wh = (WspHeader) ctors[0].newInstance(this);
			// The constructor already registered the handler under this key, so this stores the
			// same object again.
			mhandlers.put(wh.getName().toLowerCase(), wh);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private int getVersion(String val) {
		int i = 0;
		try {
			if (val != null) {
				double d = Double.parseDouble(val);
				i = (int) (d * 10.0D);
			}
		} catch (NumberFormatException e) {
		}
		return i;
	}

	/**
	 * Base handler, and the fallback for headers with no subclass. Subclasses override encode to
	 * write the header's code and then its value.
	 */
	class WspHeader implements IHeader {
		private String mname;

		WspHeader(String name) {
			mname = name;
			// Registering here means a handler created ad hoc in encodePush or encodeDcf is
			// remembered for later calls.
			mhandlers.put(name.toLowerCase(), this);
		}

		String getName() {
			return mname;
		}

		int getCode() {
			// The code is looked up on each call; -1 means the table has no code for this name in
			// this version.
			return mconsts.getHeaderEncoding(mname, mversion);
		}

		public int encode(String value, byte[] buffer, int offset) {
			int off = offset;
			// With no code, the name and value are both written as null-terminated strings, e.g.
			// "X-Foo" 0 "bar" 0. With a code, this default writes nothing and returns 0, so only
			// overriding subclasses emit coded headers.
			if (getCode() == -1) {
				off += encodeString(mname, buffer, off);
				off += encodeString(value, buffer, off);
				return off - offset;
			}
			return 0;
		}
	}

	class AcceptHeader extends WspHeader {
		AcceptHeader() {
			super("Accept");
		}

		public int encode(String value, byte[] buffer, int offset)
		{
			int off = offset;
			// Every overriding handler except Content-Type starts with the header code written by
			// encodeInteger. A code of -1 throws IllegalArgumentException there, so these handlers
			// need a code for the version.
			off += encodeInteger(getCode(), buffer, off, false);

			String accept = value.trim();
			int semipos = accept.indexOf(';');
			String mediaRange = null;
			String params = null;
			if (semipos == -1) {
				mediaRange = accept;
			} else {
				mediaRange = accept.substring(0, semipos).trim();
				params = accept.substring(semipos + 1);
			}
			int enc = mconsts.getContentTypeEncoding(mediaRange, mversion);
			// With parameters, the media range and each name=value pair are first built in a
			// scratch buffer, because the length prefix goes in front and is only known
			// afterwards. Example: 3 bytes of range and parameters give length byte 3 followed by
			// those bytes.
			if (params != null) {
				byte[] tempBuffer = new byte[Math.max(512, 16 * value.length() + 16)];
				int toff = 0;
				if (enc == -1) {
					toff += encodeString(mediaRange, tempBuffer, toff);
				} else {
					toff += encodeInteger(enc, tempBuffer, toff, false);
				}
				// Every ';'-separated piece must contain '='. The name left of it is lowercased,
				// and the value goes to encodeParameter as written.
				StringTokenizer stok = new StringTokenizer(params, ";");
				while (stok.hasMoreTokens()) {
					String tok = stok.nextToken();
					int equalPos = tok.indexOf('=');
					if (equalPos == -1) {
						throw new IllegalArgumentException("Accept token not followed by = " + tok);
					}
					String token = tok.substring(0, equalPos).toLowerCase();
					String tokenval = tok.substring(equalPos + 1);
					toff += encodeParameter(token, tokenval, tempBuffer, toff);
				}
				off += encodeLength(toff, buffer, off);
				System.arraycopy(tempBuffer, 0, buffer, off, toff);
				off += toff;
			} else if (enc == -1) {
				off += encodeString(mediaRange, buffer, off);
			} else {
				off += encodeInteger(enc, buffer, off, false);
			}
			return off - offset;
		}
	}

	class AcceptLanguageHeader extends WspHeader {
		AcceptLanguageHeader() {
			super("Accept-Language");
		}

		public int encode(String value, byte[] buffer, int offset)
		{
			int off = offset;
			off += encodeInteger(getCode(), buffer, off, false);

			String header = value.trim();
			int semipos = header.indexOf(';');
			String params = null;
			if (semipos != -1) {
				params = header.substring(semipos + 1);
				header = header.substring(0, semipos);
			}
			// Language codes do not depend on the version.
			int enc = mconsts.getLanguageEncoding(header);
			if (params != null) {
				byte[] tempBuffer = new byte[Math.max(512, 16 * value.length() + 16)];
				int toff = 0;
				// "*" is the single byte 0x80 both with and without parameters.
				if (header.equals("*")) {
					tempBuffer[toff++] = -128;
				} else if (enc == -1) {
					toff += encodeString(header, tempBuffer, toff);
				} else {
					toff += encodeInteger(enc, tempBuffer, toff, false);
				}
				StringTokenizer stok = new StringTokenizer(params, ";");
				while (stok.hasMoreTokens()) {
					String tok = stok.nextToken();
					int equalPos = tok.indexOf('=');
					if (equalPos == -1) {
						throw new IllegalArgumentException("Accept token not followed by = " + tok);
					}
					String token = tok.substring(0, equalPos).toLowerCase();
					String tokenval = tok.substring(equalPos + 1);
					toff += encodeParameter(token, tokenval, tempBuffer, toff);
				}
				off += encodeLength(toff, buffer, off);
				System.arraycopy(tempBuffer, 0, buffer, off, toff);
				off += toff;
			} else if (header.equals("*")) {
				buffer[off++] = -128;
			} else if (enc == -1) {
				off += encodeString(header, buffer, off);
			} else {
				off += encodeInteger(enc, buffer, off, false);
			}
			return off - offset;
		}
	}

	class AcceptRangesHeader extends WspHeader {
		AcceptRangesHeader() {
			super("Accept-Ranges");
		}

		public int encode(String value, byte[] buffer, int offset)
		{
			int off = offset;
			off += encodeInteger(getCode(), buffer, off, false);

			String header = value.trim();
			// Only the exact, case-sensitive values "none" (0x80) and "bytes" (0x81) get one-byte
			// codes; anything else is text.
			if (header.equals("none"))
				buffer[off++] = -128;
			else if (header.equals("bytes"))
				buffer[off++] = -127;
			else {
				off += encodeString(header, buffer, off);
			}
			return off - offset;
		}
	}

	class AgeHeader extends WspHeader {
		AgeHeader() {
			super("Age");
		}

		public int encode(String value, byte[] buffer, int offset)
		{
			int off = offset;
			off += encodeInteger(getCode(), buffer, off, false);
			String header = value.trim();
			// Seconds as an integer; text that does not parse gives -1 and throws.
			off += encodeInteger(getInt(header), buffer, off, false);
			return off - offset;
		}
	}

	class AllowHeader extends WspHeader {
		AllowHeader() {
			super("Allow");
		}

		public int encode(String value, byte[] buffer, int offset)
		{
			int off = offset;
			off += encodeInteger(getCode(), buffer, off, false);
			String header = value.trim();
			// There is no text fallback: a method with no PDU code gives -1, which encodeInteger
			// rejects with an exception.
			int enc = mconsts.getPduEncoding(header);
			off += encodeInteger(enc, buffer, off, false);
			return off - offset;
		}
	}

	class AuthorizationHeader extends WspHeader {
		/**
		 * There is no encode of its own, so the WspHeader default decides what is written.
		 */
		AuthorizationHeader() {
			super("Authorization");
		}
	}

	class ConnectionHeader extends WspHeader {
		ConnectionHeader() {
			super("Connection");
		}

		public int encode(String value, byte[] buffer, int offset)
		{
			int off = offset;
			off += encodeInteger(getCode(), buffer, off, false);
			String header = value.trim();
			// "close" is 0x80; any other token is sent as text.
			if (header.equals("close"))
				buffer[off++] = -128;
			else {
				off += encodeString(header, buffer, off);
			}
			return off - offset;
		}
	}

	class ContentBaseHeader extends WspHeader {
		ContentBaseHeader() {
			super("Content-Base");
		}
	}

	class ContentEncodingHeader extends WspHeader {
		ContentEncodingHeader() {
			super("Content-Encoding");
		}

		public int encode(String value, byte[] buffer, int offset)
		{
			int off = offset;
			off += encodeInteger(getCode(), buffer, off, false);
			String header = value.trim();
			// gzip, compress and deflate map to 0x80, 0x81 and 0x82; other encodings are text.
			if (header.equals("gzip"))
				buffer[off++] = -128;
			else if (header.equals("compress"))
				buffer[off++] = -127;
			else if (header.equals("deflate"))
				buffer[off++] = -126;
			else {
				off += encodeString(header, buffer, off);
			}
			return off - offset;
		}
	}

	class ContentLanguageHeader extends WspHeader {
		ContentLanguageHeader() {
			super("Content-Language");
		}

		public int encode(String value, byte[] buffer, int offset)
		{
			int off = offset;
			off += encodeInteger(getCode(), buffer, off, false);
			String header = value.trim();
			// Uses the same lookup as Accept-Language but has no "*" case.
			int enc = mconsts.getLanguageEncoding(header);
			if (enc == -1) {
				off += encodeString(header, buffer, off);
			} else {
				off += encodeInteger(enc, buffer, off, false);
			}
			return off - offset;
		}
	}

	class ContentLengthHeader extends WspHeader {
		ContentLengthHeader() {
			super("Content-Length");
		}

		public int encode(String value, byte[] buffer, int offset)
		{
			int off = offset;
			off += encodeInteger(getCode(), buffer, off, false);
			String header = value.trim();
			// The value must be decimal; a non-number gives -1 and throws.
			off += encodeInteger(getInt(header), buffer, off, false);
			return off - offset;
		}
	}

	class ContentLocationHeader extends WspHeader {
		ContentLocationHeader() {
			super("Content-Location");
		}

		public int encode(String value, byte[] buffer, int offset)
		{
			int off = offset;
			off += encodeInteger(getCode(), buffer, off, false);
			String header = value.trim();
			// Always sent as text; encodeString strips any surrounding quotes.
			off += encodeString(header, buffer, off);
			return off - offset;
		}
	}

	class ContentMD5Header extends WspHeader {
		ContentMD5Header() {
			super("Content-MD5");
		}
	}

	class ContentTypeHeader extends WspHeader {
		ContentTypeHeader() {
			super("Content-Type");
		}

		/**
		 * Unlike the other overriding handlers, this writes no header code, because encodePush and
		 * encodeDcf place the content type in a fixed position that holds only the value.
		 */
		public int encode(String value, byte[] buffer, int offset)
		{
			int off = offset;
			String header = value.trim();
			int semipos = header.indexOf(';');
			String mediaType = null;
			String params = null;
			if (semipos == -1) {
				mediaType = header;
			} else {
				// The media type before ';' is trimmed while the parameters keep their text, so
				// "text/plain;charset=utf-8" splits into "text/plain" and "charset=utf-8".
				mediaType = header.substring(0, semipos).trim();
				params = header.substring(semipos + 1);
			}

			int enc = mconsts.getContentTypeEncoding(mediaType, mversion);
			if (params != null) {
				byte[] tempBuffer = new byte[Math.max(512, 16 * value.length() + 16)];
				int toff = 0;
				if (enc == -1) {
					toff += encodeString(mediaType, tempBuffer, toff);
				} else {
					toff += encodeInteger(enc, tempBuffer, toff, false);
				}
				StringTokenizer stok = new StringTokenizer(params, ";");
				while (stok.hasMoreTokens()) {
					String tok = stok.nextToken();
					int equalPos = tok.indexOf('=');
					if (equalPos == -1) {
						throw new IllegalArgumentException("Accept token not followed by = " + tok);
					}
					String token = tok.substring(0, equalPos).toLowerCase();
					String tokenval = tok.substring(equalPos + 1);
					toff += encodeParameter(token, tokenval, tempBuffer, toff);
				}
				off += encodeLength(toff, buffer, off);
				System.arraycopy(tempBuffer, 0, buffer, off, toff);
				off += toff;
			} else if (enc == -1) {
				off += encodeString(mediaType, buffer, off);
			} else {
				off += encodeInteger(enc, buffer, off, false);
			}
			return off - offset;
		}
	}

	class DateHeader extends WspHeader {
		DateHeader() {
			super("Date");
		}

		public int encode(String value, byte[] buffer, int offset)
		{
			int off = offset;
			off += encodeInteger(getCode(), buffer, off, false);
			String header = value.trim();
			// A value that no format parses is sent as the current time, since encodeDateValue
			// always ends up with a date.
			off += encodeDateValue(header, buffer, off);
			return off - offset;
		}
	}

	class EtagHeader extends WspHeader {
		EtagHeader() {
			super("Etag");
		}

		public int encode(String value, byte[] buffer, int offset)
		{
			int off = offset;
			off += encodeInteger(getCode(), buffer, off, false);
			String header = value.trim();
			off += encodeString(header, buffer, off);
			return off - offset;
		}
	}

	class ExpiresHeader extends WspHeader {
		ExpiresHeader() {
			super("Expires");
		}

		public int encode(String value, byte[] buffer, int offset)
		{
			int off = offset;
			off += encodeInteger(getCode(), buffer, off, false);
			String header = value.trim();
			off += encodeDateValue(header, buffer, off);
			return off - offset;
		}
	}

	class FromHeader extends WspHeader {
		FromHeader() {
			super("From");
		}

		public int encode(String value, byte[] buffer, int offset)
		{
			int off = offset;
			off += encodeInteger(getCode(), buffer, off, false);
			String header = value.trim();
			off += encodeString(header, buffer, off);
			return off - offset;
		}
	}

	class HostHeader extends WspHeader {
		HostHeader() {
			super("Host");
		}

		public int encode(String value, byte[] buffer, int offset)
		{
			int off = offset;
			off += encodeInteger(getCode(), buffer, off, false);
			String header = value.trim();
			off += encodeString(header, buffer, off);
			return off - offset;
		}
	}

	class IfModifiedSinceHeader extends WspHeader {
		IfModifiedSinceHeader() {
			super("If-Modified-Since");
		}

		public int encode(String value, byte[] buffer, int offset)
		{
			int off = offset;
			off += encodeInteger(getCode(), buffer, off, false);
			String header = value.trim();
			off += encodeDateValue(header, buffer, off);
			return off - offset;
		}
	}

	class IfMatchHeader extends WspHeader {
		IfMatchHeader() {
			super("If-Match");
		}

		public int encode(String value, byte[] buffer, int offset)
		{
			int off = offset;
			off += encodeInteger(getCode(), buffer, off, false);
			String header = value.trim();
			off += encodeString(header, buffer, off);
			return off - offset;
		}
	}

	class IfNoneMatchHeader extends WspHeader {
		IfNoneMatchHeader() {
			super("If-None-Match");
		}

		public int encode(String value, byte[] buffer, int offset)
		{
			int off = offset;
			off += encodeInteger(getCode(), buffer, off, false);
			String header = value.trim();
			off += encodeString(header, buffer, off);
			return off - offset;
		}
	}

	class IfRangeHeader extends WspHeader {
		IfRangeHeader() {
			super("If-Range");
		}

		public int encode(String value, byte[] buffer, int offset)
		{
			int off = offset;
			off += encodeInteger(getCode(), buffer, off, false);
			String header = value.trim();
			// A value parsed by any of the three formats is sent as a date; anything else is sent
			// as text.
			if (isDateValue(header)) {
				off += encodeDateValue(header, buffer, off);
			} else {
				off += encodeString(header, buffer, off);
			}
			return off - offset;
		}
	}

	class IfUnmodifiedSinceHeader extends WspHeader {
		IfUnmodifiedSinceHeader() {
			super("If-Unmodified-Since");
		}

		public int encode(String value, byte[] buffer, int offset)
		{
			int off = offset;
			off += encodeInteger(getCode(), buffer, off, false);
			String header = value.trim();
			off += encodeDateValue(header, buffer, off);
			return off - offset;
		}
	}

	class LocationHeader extends WspHeader {
		LocationHeader() {
			super("Location");
		}

		public int encode(String value, byte[] buffer, int offset)
		{
			int off = offset;
			off += encodeInteger(getCode(), buffer, off, false);
			String header = value.trim();
			off += encodeString(header, buffer, off);
			return off - offset;
		}
	}

	class LastModifiedHeader extends WspHeader {
		LastModifiedHeader() {
			super("Last-Modified");
		}

		public int encode(String value, byte[] buffer, int offset)
		{
			int off = offset;
			off += encodeInteger(getCode(), buffer, off, false);
			String header = value.trim();
			off += encodeDateValue(header, buffer, off);
			return off - offset;
		}
	}

	class MaxForwardsHeader extends WspHeader {
		MaxForwardsHeader() {
			super("Max-Forwards");
		}

		public int encode(String value, byte[] buffer, int offset)
		{
			int off = offset;
			off += encodeInteger(getCode(), buffer, off, false);
			String header = value.trim();
			// The count must be decimal; unparsable text throws through the -1 from getInt.
			off += encodeInteger(getInt(header), buffer, off, false);
			return off - offset;
		}
	}

	class PragmaHeader extends WspHeader {
		PragmaHeader() {
			super("Pragma");
		}
	}

	class ProxyAuthenticateHeader extends WspHeader {
		ProxyAuthenticateHeader() {
			super("Proxy-Authenticate");
		}
	}

	class ProxyAuthorizationHeader extends WspHeader {
		ProxyAuthorizationHeader() {
			super("Proxy-Authorization");
		}
	}

	class PublicHeader extends WspHeader {
		PublicHeader() {
			super("Public");
		}

		public int encode(String value, byte[] buffer, int offset)
		{
			int off = offset;
			off += encodeInteger(getCode(), buffer, off, false);
			String header = value.trim();
			// Unlike Allow, a method with no PDU code falls back to text.
			int enc = mconsts.getPduEncoding(header);
			if (enc == -1) {
				off += encodeString(header, buffer, off);
			} else {
				off += encodeInteger(enc, buffer, off, false);
			}
			return off - offset;
		}
	}

	class RangeHeader extends WspHeader {
		RangeHeader() {
			super("Range");
		}
	}

	class RefererHeader extends WspHeader {
		RefererHeader() {
			super("Referer");
		}

		public int encode(String value, byte[] buffer, int offset)
		{
			int off = offset;
			off += encodeInteger(getCode(), buffer, off, false);
			String header = value.trim();
			off += encodeString(header, buffer, off);
			return off - offset;
		}
	}

	class RetryAfterHeader extends WspHeader {
		RetryAfterHeader() {
			super("Retry-After");
		}
	}

	class ServerHeader extends WspHeader {
		ServerHeader() {
			super("Server");
		}

		public int encode(String value, byte[] buffer, int offset)
		{
			int off = offset;
			off += encodeInteger(getCode(), buffer, off, false);
			String header = value.trim();
			off += encodeString(header, buffer, off);
			return off - offset;
		}
	}

	class TransferEncodingHeader extends WspHeader {
		TransferEncodingHeader() {
			super("Transfer-Encoding");
		}

		public int encode(String value, byte[] buffer, int offset)
		{
			int off = offset;
			off += encodeInteger(getCode(), buffer, off, false);
			String header = value.trim();
			// "chunked" is 0x80; other codings are text.
			if (header.equals("chunked")) {
				buffer[off] = -128;
				off++;
			} else {
				off += encodeString(header, buffer, off);
			}
			return off - offset;
		}
	}

	class UpgradeHeader extends WspHeader {
		UpgradeHeader() {
			super("Upgrade");
		}

		public int encode(String value, byte[] buffer, int offset)
		{
			int off = offset;
			off += encodeInteger(getCode(), buffer, off, false);
			String header = value.trim();
			off += encodeString(header, buffer, off);
			return off - offset;
		}
	}

	class UserAgentHeader extends WspHeader {
		UserAgentHeader() {
			super("User-Agent");
		}

		public int encode(String value, byte[] buffer, int offset)
		{
			int off = offset;
			off += encodeInteger(getCode(), buffer, off, false);
			String header = value.trim();
			off += encodeString(header, buffer, off);
			return off - offset;
		}
	}

	class VaryHeader extends WspHeader {
		VaryHeader() {
			super("Vary");
		}

		public int encode(String value, byte[] buffer, int offset)
		{
			int off = offset;
			off += encodeInteger(getCode(), buffer, off, false);
			String header = value.trim();
			off += encodeString(header, buffer, off);
			return off - offset;
		}
	}

	class ViaHeader extends WspHeader {
		ViaHeader() {
			super("Via");
		}

		public int encode(String value, byte[] buffer, int offset)
		{
			int off = offset;
			off += encodeInteger(getCode(), buffer, off, false);
			String header = value.trim();
			off += encodeString(header, buffer, off);
			return off - offset;
		}
	}

	class WarningHeader extends WspHeader {
		WarningHeader() {
			super("Warning");
		}
	}

	class WWWAuthenticateHeader extends WspHeader {
		WWWAuthenticateHeader() {
			super("WWW-Authenticate");
		}
	}

	class XWapApplicationIdHeader extends WspHeader {
		XWapApplicationIdHeader() {
			super("X-Wap-Application-Id");
		}

		public int encode(String value, byte[] buffer, int offset)
		{
			int off = offset;
			off += encodeInteger(getCode(), buffer, off, false);
			String header = value.trim();
			// When the value holds a ';', only the text after "app-encoding=" is used, and a
			// missing marker throws. A number such as "4" is then written as an integer (0x84) and
			// anything else as text. Without a ';' the whole value is used.
			int apppos = header.indexOf(";");
			if (apppos != -1) {
				apppos = header.indexOf("app-encoding=");
				if (apppos == -1) {
					throw new IllegalArgumentException("Expected app-encoding=: " + header);
				}
				header = header.substring(apppos + "app-encoding=".length()).trim();
			}
			int appenc = getInt(header);
			if (appenc == -1) {
				off += encodeString(header, buffer, off);
			} else {
				off += encodeInteger(appenc, buffer, off, false);
			}
			return off - offset;
		}
	}

	class XWapContentURIHeader extends WspHeader {
		XWapContentURIHeader() {
			super("X-Wap-Content-URI");
		}

		public int encode(String value, byte[] buffer, int offset)
		{
			int off = offset;
			off += encodeInteger(getCode(), buffer, off, false);
			String header = value.trim();
			off += encodeString(header, buffer, off);
			return off - offset;
		}
	}

	class XWapInitiatorURIHeader extends WspHeader {
		XWapInitiatorURIHeader() {
			super("X-Wap-Initiator-URI");
		}

		public int encode(String value, byte[] buffer, int offset)
		{
			int off = offset;
			off += encodeInteger(getCode(), buffer, off, false);
			String header = value.trim();
			off += encodeString(header, buffer, off);
			return off - offset;
		}
	}

	class AcceptApplicationHeader extends WspHeader {
		/**
		 * Like the other subclasses that only set a name, this relies on the WspHeader default
		 * encode.
		 */
		AcceptApplicationHeader() {
			super("Accept-Application");
		}
	}

	class BearerIndicationHeader extends WspHeader {
		BearerIndicationHeader() {
			super("Bearer-Indication");
		}

		public int encode(String value, byte[] buffer, int offset)
		{
			int off = offset;
			off += encodeInteger(getCode(), buffer, off, false);
			String header = value.trim();
			// The bearer value must be a decimal number; otherwise -1 reaches encodeInteger and
			// throws.
			off += encodeInteger(getInt(header), buffer, off, false);
			return off - offset;
		}
	}

	class PushFlagHeader extends WspHeader {
		PushFlagHeader() {
			super("Push-Flag");
		}

		public int encode(String value, byte[] buffer, int offset)
		{
			int off = offset;
			off += encodeInteger(getCode(), buffer, off, false);
			String header = value.trim();
			// The flag must be decimal, e.g. "1" gives 0x81 after the header code.
			off += encodeInteger(getInt(header), buffer, off, false);
			return off - offset;
		}
	}

	class ProfileHeader extends WspHeader {
		ProfileHeader() {
			super("Profile");
		}

		public int encode(String value, byte[] buffer, int offset)
		{
			int off = offset;
			off += encodeInteger(getCode(), buffer, off, false);
			String header = value.trim();
			off += encodeString(header, buffer, off);
			return off - offset;
		}
	}

	class ProfileDiffHeader extends WspHeader {
		ProfileDiffHeader() {
			super("Profile-Diff");
		}
	}

	class ExpectHeader extends WspHeader {
		ExpectHeader() {
			super("Expect");
		}
	}

	class TEHeader extends WspHeader {
		TEHeader() {
			super("TE");
		}
	}

	class TrailerHeader extends WspHeader {
		TrailerHeader() {
			super("Trailer");
		}
	}

	class AcceptCharsetHeader extends WspHeader {
		AcceptCharsetHeader() {
			super("Accept-Charset");
		}
	}

	class AcceptEncodingHeader extends WspHeader {
		AcceptEncodingHeader() {
			super("Accept-Encoding");
		}
	}

	class ContentRangeHeader extends WspHeader {
		ContentRangeHeader() {
			super("Content-Range");
		}
	}

	class XWapTodHeader extends WspHeader {
		XWapTodHeader() {
			super("X-Wap-Tod");
		}

		public int encode(String value, byte[] buffer, int offset)
		{
			int off = offset;
			off += encodeInteger(getCode(), buffer, off, false);
			String header = value.trim();
			// Uses the same date encoding as Date, falling back to the current time for unparsed
			// text.
			off += encodeDateValue(header, buffer, off);
			return off - offset;
		}
	}

	class ContentIDHeader extends WspHeader {
		ContentIDHeader() {
			super("Content-ID");
		}
	}

	class SetCookieHeader extends WspHeader {
		SetCookieHeader() {
			super("Set-Cookie");
		}
	}

	class CookieHeader extends WspHeader {
		CookieHeader() {
			super("Cookie");
		}
	}

	class EncodingVersionHeader extends WspHeader {
		EncodingVersionHeader() {
			super("Encoding-Version");
		}
	}

	class ProfileWarningHeader extends WspHeader {
		ProfileWarningHeader() {
			super("Profile-Warning");
		}
	}

	class ContentDispositionHeader extends WspHeader {
		ContentDispositionHeader() {
			super("Content-Disposition");
		}
	}

	class XWAPSecurityHeader extends WspHeader {
		XWAPSecurityHeader() {
			super("X-WAP-Security");
		}
	}

	class CacheControlHeader extends WspHeader {
		CacheControlHeader() {
			super("Cache-Control");
		}
	}

	/**
	 * Every handler keeps this contract: write the header for value into buffer at offset and
	 * return the number of bytes written, which callers add to their running offset.
	 */
	interface IHeader {
		int encode(String value, byte[] buffer, int offset);
	}
}
