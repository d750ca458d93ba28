/*
 * Maps XML tag names, attribute names with optional value prefixes, and attribute values to WBXML
 * byte tokens grouped in up to 256 code pages, and answers lookups in both directions. Each
 * constructed instance adds itself to a static list, and getEncoder returns the first one whose
 * textual or WBXML MIME type matches a content type, caching it under the lowercase type.
 * Package-level add and set methods fill the tables; decoding reads them through getTag,
 * getAttribute and getAttributeValue, encoding through getXMLTagNumber, getXMLAttributeNumber and
 * the longest-first value iterator. Combined codes pack a page and a token as page << 8 | token,
 * and subclasses such as WBWML override the extension hooks.
 */
package com.media.server.util.wbxml;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * Mapping between XML tags, attributes and attribute values and their WBXML binary
 * tokens, organised in code pages.
 *
 */
public class WBXML
{
    /**
     * Every instance ever constructed, in construction order; getEncoder scans this list when the
     * cache misses.
     */
    private static ArrayList<WBXML> minstances = new ArrayList<WBXML>();
    /**
     * Cache from lowercase content type to the encoder that accepted it; written only by
     * getEncoder.
     */
    private static HashMap<String, WBXML> mencoders = new HashMap<String, WBXML>();
    private String mpublicId;
    private String msystemId;
    /**
     * Packed version byte built by setVersion; stays 0 until then.
     */
    private int mversion;
    /**
     * Public id encoding, 3 unless setPublicId replaces it.
     */
    private int mpublicIdEncoding;
    private String mtextualMimeType;
    private String mwbxmlMimeType;
    // 256 code pages, one page has 256 tag tokens (8 bit)
    private HashMap<Byte, String>[] mcode2tag;
    /**
     * A tag may be registered on several pages, so each name keeps a list of combined page << 8 |
     * token codes in registration order.
     */
    private HashMap<String, ArrayList<Integer>> mtag2code;
    // 256 code pages, one page has 256 tag tokens (8 bit)
    private HashMap<Byte, Attribute>[] mxmlAttributeCodes;
    /**
     * Encoding side of attributes: at most one XMLAttribute per name and code page, added by
     * addAttribute.
     */
    private HashMap<String, ArrayList<XMLAttribute>> mxmlAttributes; // not string which has the value-part but just the name part.
    /**
     * Key example: page 1 with token (byte) 0x85 gives 0x185.
     */
    private HashMap<Integer, String> mxmlAttributeValues; // since not necessarily same token value as Byte then use 16-bit Integer as key, <code page, token>
    /**
     * Sorted longest value first, so an encoder walking it tries a longer value before a shorter
     * one that could be its prefix.
     */
    private TreeSet<AttributeValue> mxmlAttributeValuesSet;

    public WBXML()
    {
    	mversion = 0;
    	mpublicIdEncoding = 3;
    	// Generic arrays cannot be created in Java, so raw HashMap arrays are used with an
    	// unchecked assignment.
    	mcode2tag = new HashMap[256];
    	mtag2code = new HashMap<String, ArrayList<Integer>>();
    	mxmlAttributeCodes = new HashMap[256];
    	mxmlAttributes = new HashMap<String, ArrayList<XMLAttribute>>();
    	mxmlAttributeValues = new HashMap<Integer, String>();
        // A TreeSet drops elements its comparator calls equal, so the comparator returns 0 only
        // for the same value under the same combined code.
        mxmlAttributeValuesSet = new TreeSet<AttributeValue>(new Comparator<AttributeValue>()
        {
            public int compare(AttributeValue av1, AttributeValue av2)
            {
                int av1len = av1.getValue().length();
                int av2len = av2.getValue().length();
                // Longer values sort first; equal lengths fall through to the code comparison or
                // the lexicographic one.
                if (av1len > av2len)
                {
                    return -1;
                }
                else if (av1len < av2len)
                {
                    return 1;
                }
                else if (av1.getValue().equals(av2.getValue()))
                {
                    // difference in code
                    return av1.getToken() - av2.getToken();
                }
                return av1.getValue().compareTo(av2.getValue());
            }
        });

        // register as encoder candidate
        minstances.add(this);
    }

    /**
     * getEncoder method to which returns an encoder for the given Content Type.
     *
     * @param contentType String
     * @return WBXML
     * @throws XMLCompilerException
     */
    public static WBXML getEncoder(String contentType )
    {
        // Lowercasing makes the cache key case-insensitive, but handleContentType compares against
        // the stored MIME types as they are, so those must be registered in lowercase to match.
        String lcContentType = contentType.toLowerCase();
        // the factory registers the encoders on first use
        WBXMLFactory.getInstance();
        WBXML wbxml = mencoders.get(lcContentType);
        if (wbxml == null)
        {
            // Linear scan in registration order: the first encoder that accepts the type wins and
            // is cached, and if none does an XMLCompilerException is thrown, so the method never
            // returns null.
            Iterator<WBXML> iterator = minstances.iterator();
            WBXML encoder = null;
            while (iterator.hasNext())
            {
                encoder = iterator.next();
                if( encoder.handleContentType(lcContentType))
                {
                	mencoders.put(lcContentType,encoder);
                	return encoder;
                }
            }
            throw new XMLCompilerException("No encoder found for content-type: " + contentType);
        }
        return wbxml;
    }

    public byte getXMLVersion()
    {
        // Only the low 8 bits are kept, which is the single version byte of a WBXML header.
        return (byte) (mversion & 0xff);
    }

    public int getServicePublicId()
    {
        return mpublicIdEncoding;
    }

    public int getCharsetCode(String charset)
    {
        // getCharacterEncoding yields -1 for a name it does not know, which is then replaced here.
        int charcode = WBXMLCharset.getInstance().getCharacterEncoding(charset);
        if (charcode == -1)
        {
            // fall back to code 4
            charcode = 4;
        }
        return charcode;
    }

    /**
     * returns character encoding for the id passed in.
     *
     * @param id int
     * @return String
     */
    public String getCharEncoding(int id)
    {
        return  WBXMLCharset.getInstance().getCharEncoding(id);
    }

    public String getTag(byte id, int tagPage)
    {
        // Example: with a tag stored at 0x05, id 0x45 misses on the first lookup and 0x45 ^ 0x40 =
        // 0x05 hits. The XOR also sets the bit when it was clear, so an unknown 0x05 retries as
        // 0x45.
        String tagName = getTagMap(tagPage).get(id);
        // the token may carry the 0x40 bit which indicates there is an attribute
        if (tagName == null)
        {
            // strip the attribute bit
            tagName = getTagMap(tagPage).get((byte) (id ^ 0x40));
        }
        return tagName;
    }

    public Attribute getAttribute(byte id, int attributePage)
    {
        // Looks up the entry registered for this page and token and returns a new Attribute built
        // from it.
        Attribute attribute = getAttributeMap(attributePage).get(id);
        return new Attribute(attribute);
    }

    public String getAttributeValue(byte id, int attributePage)
    {
        // Same packing as addAttributeValue; masking with 0xFF keeps a negative byte such as
        // (byte) 0x85 from sign-extending, so page 2 gives 0x285.
        int valueCode = (attributePage << 8 ) | (id & 0xFF);
        return mxmlAttributeValues.get(valueCode);
    }

    public boolean isTag(byte id, int tagPage)
    {
        boolean tag = getTagMap(tagPage).containsKey(id);
        // the token may carry the 0x40 bit which indicates there is an attribute
        if (!tag)
        {
            // strip the attribute bit
            tag = getTagMap(tagPage).containsKey((byte) (id ^ 0x40));
        }
        return tag;
    }

    public boolean isAttributeValue(byte id, int attributePage)
    {
        int valueCode = (attributePage << 8 ) | (id & 0xFF);
        return mxmlAttributeValues.containsKey(valueCode);
    }

    public int getXMLTagNumber(String tag, int tagPage)
    {
        // Unknown tags come back as -1 instead of null.
        Integer number = tag2Code(tag, tagPage);
        if (number == null)
        {
            return -1;
        }
        return number.intValue();
    }

    public XMLAttributeToken getXMLAttributeNumber(String name, String value, int attrPage)
    {
        // The page argument only guides the choice when the name is registered on more than one
        // page or has prefixes.
        return getXmlAttribute(name, value, attrPage);
    }



    public Iterator<AttributeValue> getXMLAttributeValueIterator()
    {
       // Iteration runs from the longest registered value to the shortest.
       return mxmlAttributeValuesSet.iterator();
    }

    /**
     * Default hook: the value passes through unchanged and nothing is written to the buffer.
     */
    public String encodeAttributeValue( int code, String attributeValue, XMLBuffer buffer )
    {
        // returned unchanged by default
        return attributeValue;
    }

    public String getPublicId()
    {
        return mpublicId;
    }

    public String getSystemId()
    {
        return msystemId;
    }

    public String toString()
    {
        return "[WBXML binary token mapping] ";
    }

    /**
     * Returns false by default. Can be overriden in subclasses
     * which want additional extension tokens and attributes.
     *
     * @return boolean
     */
    protected boolean hasExtensions()
    {
        return false;
    }

    /**
     * Encodes extension tokens in content. Does nothing by default; subclasses
     * should provide meaningful implementation.
     *
     * @param value String
     * @param xmlBuffer XMLBuffer
     * @param tagCode int
     */
    protected void encodeExtension(String value, XMLBuffer xmlBuffer, int tagCode)
    {
        //no-op
    }

    /**
     * When decoding wbxml. Subclass should provide meaningful implementation.
     *
     * @param parser WBXMLParser
     * @param sameTag boolean
     */
    protected void decodeExtension(WBXMLParser parser, boolean sameTag)
    {
        //no-op
    }

    public String getTextualMimeType()
    {
        return mtextualMimeType;
    }

    public String getWbxmlMimeType()
    {
        return mwbxmlMimeType;
    }

    public void initialize()
    {
        // The catalog entry is added only when both the public and the system id have been set.
        if (mpublicId != null && msystemId != null)
        {
            // register this with the XML catalog
           XMLCatalog.instance().addResource(mpublicId, msystemId);
        }
    }

    protected boolean handleContentType(String contentType )
    {
        // A match is the exact MIME type or the type followed directly by ";" and parameters, so
        // "text/a;charset=x" matches "text/a" but "text/ab" does not.
        if( contentType.equals( getTextualMimeType()) ||
          contentType.equals( getWbxmlMimeType() ) )
        {
          return true;
        }
        else if( contentType.startsWith( getTextualMimeType() + ";" ) ||
             contentType.startsWith( getWbxmlMimeType() + ";" ))
        {
          return true;
        }
        return false;
     }

    /**
     * The forward map overwrites any earlier tag at the same page and code, while the reverse list
     * only appends, so re-registering a tag adds a second identical code.
     */
    void addTag(int codePage, Byte code, String tag)
    {
        // add a mapping to the code page
        getTagMap(codePage).put(code, tag);

        // now add a reverse mapping from the tag to the integer code
        int i = (codePage << 8) | (code.byteValue() & 0xFF);
        ArrayList<Integer> al = mtag2code.get(tag);
        if (al == null)
        {
            al = new ArrayList<Integer>();
            mtag2code.put(tag, al);
        }
        al.add(i);
    }

    /**
     * The first registration of a name on a page creates its XMLAttribute with that token; later
     * codes for the same name on that page reuse it without changing its token, although the
     * decoding map still gets the new code.
     */
    XMLAttribute addAttribute(int codePage, Byte code, String attr)
    {
        XMLAttribute xattr = null;
        ArrayList<XMLAttribute> al = mxmlAttributes.get(attr);
        if (al == null)
        {
            al = new ArrayList<XMLAttribute>();
            mxmlAttributes.put(attr, al);
            xattr = new XMLAttribute(attr, code.intValue(), codePage);
            al.add(xattr);
        }
        else
        {
        	xattr = getXmlAttribute(attr, codePage);
           	if( xattr == null )
        	{
        		xattr = new XMLAttribute( attr, code.intValue(), codePage );
        		al.add( xattr );
        	}
        }
        getAttributeMap(codePage).put(code, new Attribute(attr));
        return xattr;
    }

    /**
     * Must store the plain entry first, because addPrefix is called on the XMLAttribute that the
     * call returns; the decoding entry is then replaced by one that carries the prefix.
     */
    void addAttribute(int codePage, Byte code, String attr, String prefix )
    {
        XMLAttribute xattr = addAttribute( codePage, code, attr );
        // add prefix to the prefix list
        	xattr.addPrefix(prefix, code, codePage);
        getAttributeMap(codePage).put(code, new Attribute(attr, prefix));
    }

    /**
     * Relies on the entry just stored by the four-argument overload, which is why that call comes
     * first; the flag is then passed to setPrefix on that entry.
     */
    void addAttribute(int codePage, Byte code, String attr, String prefix, boolean expectValue )
    {
        addAttribute( codePage, code, attr, prefix );
        Attribute attribute = getAttributeMap(codePage).get( code );
        attribute.setPrefix( expectValue );
    }

    /**
     * The same value under two codes keeps both codes in the sorted set because of the
     * constructor's comparator; the map keeps one entry per code.
     */
    void addAttributeValue(int codePage, Byte code, String value)
    {
    	int valueCode = (codePage << 8) | (code.byteValue() & 0xFF);
        mxmlAttributeValues.put(valueCode, value);
        // also kept in a set sorted longest value first
        mxmlAttributeValuesSet.add(new AttributeValue(value, valueCode) );
    }

    void setVersion(String version)
    {
    	double dversion = 1.0;
    	try
    	{
    		// An unparseable version is ignored and 1.0 is used.
    		dversion = Double.parseDouble( version );
    	}
    	catch(NumberFormatException nfe)
    	{
    		// keep the default 1.0
    	}

    	// major minus one in the high nibble, minor in the low nibble
    	int iversion = (int) (dversion * 10);
    	int major = (iversion / 10) - 1;
    	int minor = (iversion % 10);
    	mversion = (( major & 0xF ) << 4) | ((minor & 0xF));
    }

    /**
     * The numeric encoding and the textual id are set together and later read separately.
     */
    void setPublicId(int encoding, String id)
    {
    	mpublicIdEncoding = encoding;
        mpublicId = id;
    }

    void setSystemId(String sysId)
    {
        msystemId = sysId;
    }

    void setTextualMimeType( String textualMimeType )
    {
        mtextualMimeType = textualMimeType;
    }

    void setWbxmlMimeType( String wbxmlMimeType )
    {
        mwbxmlMimeType = wbxmlMimeType;
    }

    void dump()
    {
        for (int i = 0; i < mcode2tag.length; i++)
        {
            if (mcode2tag[i] != null)
            {
                dump(mcode2tag[i]);
            }
        }
        dumpList(mtag2code);
        for (int i = 0; i < mxmlAttributeCodes.length; i++)
        {
            if (mxmlAttributeCodes[i] != null)
            {
                dump(mxmlAttributeCodes[i]);
            }
        }
        dumpList(mxmlAttributes);
        dump(mxmlAttributeValues);
    }

    void dump(HashMap hm)
    {
        TreeSet ts = new TreeSet();
        ts.addAll(hm.keySet());
        Iterator it = ts.iterator();
        while (it.hasNext())
        {
            Object k = it.next();
            hm.get(k);
        }
    }

    void dumpList(HashMap hm)
    {
        TreeSet ts = new TreeSet();
        ts.addAll(hm.keySet());
        Iterator it = ts.iterator();
        while (it.hasNext())
        {
            Object k = it.next();
            hm.get(k);
        }
    }

    /**
     * The page must lie in 0..255, otherwise the array access throws
     * ArrayIndexOutOfBoundsException.
     */
    private HashMap<Byte, String> getTagMap(int tagPage)
    {
        if (mcode2tag[tagPage] == null)
        {
            mcode2tag[tagPage] = new HashMap<Byte, String>();
        }
        return mcode2tag[tagPage];
    }

    private HashMap<Byte, Attribute> getAttributeMap(int attributeCodePage)
    {
        if (mxmlAttributeCodes[attributeCodePage] == null)
        {
            mxmlAttributeCodes[attributeCodePage] = new HashMap<Byte, Attribute>();
        }
        return mxmlAttributeCodes[attributeCodePage];
    }

    /**
     * With several codes the one on the requested page wins; if none is on that page, or there is
     * only one code, the first registered is returned whatever its page. Example: "p" on pages 0
     * and 1 asked for page 1 gives 0x1nn, asked for page 3 gives the page 0 code.
     */
    private Integer tag2Code(String tag, int tagPage)
    {
        ArrayList<Integer> tags = mtag2code.get(tag);
        if (tags != null)
        {
            if (tags.size() > 1)
            {
                // return the one in the current codepage
	            Iterator<Integer> iterator = tags.iterator();
	            while (iterator.hasNext())
	            {
	                Integer tagval = iterator.next();
	                // Shifting right by 8 recovers the page from the combined code.
	                int inPage = ((tagval.intValue() >> 8 )& 0xFF);
	                if (inPage == tagPage)
	                {
	                    return tagval;
	                }
	            }
            }
            // otherwise the first one found
            return tags.get(0);
        }
        return null;
    }

    /**
     * Each per-page XMLAttribute of the name yields its best token for the value, and
     * XMLAttributeToken.compare folds it with the token kept so far, given attrPage; the result is
     * null when the name is unknown.
     */
    private XMLAttributeToken getXmlAttribute(String name, String value, int attrPage)
 	{
 		XMLAttributeToken token = null;
 		ArrayList<XMLAttribute> vals = mxmlAttributes.get( name );
 		if( vals != null )
 		{
 		 	Iterator<XMLAttribute> iterator = vals.iterator();
		   	while( iterator.hasNext() )
         	{
           		XMLAttribute attr = iterator.next();
           		XMLAttributeToken tok = attr.getToken( value );
 				token = tok.compare( token, attrPage );
         	}
 		}
   	    return token;
 	}

 	/**
 	 * Returns the entry registered on exactly this page, or null; addAttribute uses it to avoid
 	 * duplicates per page.
 	 */
 	private XMLAttribute getXmlAttribute( String name, int attrPage )
 	{
 		ArrayList<XMLAttribute> vals = mxmlAttributes.get( name );
 		if( vals != null )
 		{
		    Iterator<XMLAttribute> iterator = vals.iterator();
		   	while( iterator.hasNext() )
         	{
           		XMLAttribute attr = iterator.next();
           		if( attr.getCodePage() == attrPage )
         		{
         			return attr;
         		}
         	}
 		}
 		return null;
 	}

    /**
     * An XMLAttribute in XML can have prefixed values which immediately follow the
     * name of the attribute.
     *
     */
    protected class XMLAttribute
    {
        private String mname;
        private int mtoken;
        /**
         * Created on the first addPrefix call and kept longest name first.
         */
        private TreeSet<Prefix> mprefixes;
        private int mcodePage;

        XMLAttribute( String name, int token, int codePage )
        {
            mname = name;
            mtoken = token;
            mcodePage = codePage;
        }

        final int getCodePage()
        {
        	return mcodePage;
        }

        final void addPrefix(String prefix, Byte token, int codePage )
        {
            if (mprefixes == null)
            {
                // Longest first makes getToken match the most specific prefix: for prefixes "ab"
                // and "abc", the value "abcd" takes "abc". The same name on different pages is
                // kept twice, ordered by page.
                mprefixes = new TreeSet<Prefix>(new Comparator<Prefix>()
                {
                    public int compare(Prefix p1, Prefix p2)
                    {
                        int p1len = p1.getName().length();
                        int p2len = p2.getName().length();
                        if (p1len > p2len)
                        {
                            return -1;
                        }
                        else if (p1len < p2len)
                        {
                            return 1;
                        }
                        else if (p1.getName().equals(p2.getName()))
                        {
                            // same name, order by code page
                            return p1.getCodePage() - p2.getCodePage();
                        }
                        return p1.getName().compareTo(p2.getName());
                    }
                });
            }
            mprefixes.add(new Prefix(prefix, token, codePage ));
        }

        final String getName()
        {
            return mname;
        }

        /**
         * Returns the first prefix, in longest-first order, that the value starts with, carrying
         * the prefix length so the caller can encode only the rest; without a match it returns the
         * attribute's own token with length 0.
         */
        final XMLAttributeToken getToken(String value)
        {
            if (mprefixes != null)
            {
                Iterator<Prefix> iterator = mprefixes.iterator();
                while (iterator.hasNext())
                {
                    Prefix prefix = iterator.next();
                    String valuePrefix = prefix.getName();
                    if (value.startsWith(valuePrefix))
                    {
                        // Example: a prefix at page 1 with token (byte) 0x90 gives 0x190.
                        int val = (prefix.getCodePage() << 8 ) | (prefix.getToken().intValue() & 0xFF);
                        return new XMLAttributeToken(val, valuePrefix.length(),prefix.getCodePage());
                    }
                }
            }
            return new XMLAttributeToken((mcodePage << 8) | (mtoken & 0xFF), 0, mcodePage);
        }
        public String toString()
        {
        	return mname + ";" + mtoken + ";" + mcodePage + ";" + mprefixes;
        }

        private class Prefix
        {
            private String mname;
            private Byte mtoken;
            private int mcodePage;

            Prefix(String name, Byte token, int codePage)
            {
                mname = name;
                mtoken = token;
                mcodePage = codePage;
            }

            final String getName()
            {
                return mname;
            }

            final Byte getToken()
            {
                return mtoken;
            }

            final int getCodePage()
            {
                return mcodePage;
            }

            /**
             * Equal prefixes share name and page, which is all hashCode uses; the TreeSet itself
             * orders and deduplicates by its comparator, not by equals.
             */
            public boolean equals(Object o)
            {
                if (o == null)
                {
                    return false;
                }
                else if (o instanceof Prefix)
                {
                    Prefix p = (Prefix) o;
                    if (mname.equals(p.mname) &&
                        mcodePage == p.mcodePage &&
                        mtoken.intValue() == p.mtoken.intValue())
                    {
                        return true;
                    }
                }
                return false;
            }

            public int hashCode()
            {
                return mname.hashCode() + (mcodePage << 8);
            }

            public String toString()
            {
                return mname + ":" + mtoken + ":" + mcodePage;
            }
        }
    }
}
