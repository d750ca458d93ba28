package com.media.server.util.wbxml;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the wsp token definitions.
 *
 */
public class WspConstants
{
	/**
	 * Holds all pdus. This table is always version independent.
	 */
	private HashMap<String, Entry> mpdus = new HashMap<String, Entry>();
	
	/**
	 * Holds all parameters <br>
	 * Key	= parameterName<br> 
	 * Value= ParameterEntry
	 */
	private HashMap<String, ArrayList<Entry>> mparameters = new HashMap<String, ArrayList<Entry>>();
	
	/**
	 * Holds all content-type/content-types<br>
	 * Key	= content-type<br> 
	 * Value= ContentTypeEntry
	 */
	private HashMap<String, ArrayList<Entry>> mcontentTypes = new HashMap<String, ArrayList<Entry>>();
	
	/**
	 * Holds all Languages<br>
	 * Key	= language<br> 
	 * Value= languageEntry
	 */
	private HashMap<String, Entry> mlanguages = new HashMap<String, Entry>();
	
	/**
	 * Holds all headers<br>
	 * Key	= header.name
	 * Value= HeaderEntry
	 */
	private HashMap<String, ArrayList<Entry>> mheaders = new HashMap<String, ArrayList<Entry>>();
	
	/**
	 * Holds the version attribute strings as written; as a String set they are ordered
	 * alphabetically, not numerically.
	 */
	private TreeSet<String> mversions = new TreeSet<String>();
	
	/**
	 * Singleton.
	 */
    private static WspConstants minstance = new WspConstants();
	
    /**
     * Initializes all tables.
     */
    private WspConstants()
    {
		// Runs during class initialization through the singleton, so a missing or invalid
		// definitions file makes the first use of this class fail.
		configure("/xml/wsp-encodings.xml");
    }    
    
    /**
     * Returns the singleton.
     */
    public static WspConstants getInstance()
    {
        return minstance;
    }
    
    /**
     * Returns the encoding for the given parameter name. [-1] if not existent.
     */
    public int getParameterEncoding(String param, int version)
    {
    	// Keys are stored lowercased, so names match case-insensitively; a null name throws
    	// NullPointerException.
    	Entry e = getEntry(mparameters, param.toLowerCase(), version);
    	if( e==null )
    		return -1;
    	return e.getEncoding();
    }
    
    /**
     * Returns the encoding for the given header name. [-1] if not existent.
     */
    public int getHeaderEncoding(String header, int version)
    {
    	Entry e = getEntry(mheaders, header.toLowerCase(), version);
    	if( e==null )
    		return -1;
    	return e.getEncoding();
    }
    
    /**
     * Returns the encoding for the given content-type. [-1] if not existent.
     */
    public int getContentTypeEncoding(String param, int version)
    {
    	Entry e = getEntry(mcontentTypes, param.toLowerCase(), version);
    	if( e==null )
    		return -1;
    	return e.getEncoding();
    }
    
    /**
     * Returns the names of all content-type entries available.
     */    
    public List<String> getContentTypes()
    {
        ArrayList<String> al = new ArrayList<String>();
		Iterator<String> it = mcontentTypes.keySet().iterator();
		while( it.hasNext() )
		{
	        String key = it.next();
    	    ArrayList<Entry> al2 = mcontentTypes.get(key);
        	// Lists are never empty and are sorted by descending version, so this is the name of
        	// the highest version in its original case. The result order follows the HashMap and
        	// is unspecified.
        	Entry e = al2.get(0);
        	al.add(e.getName()); 
        }
        return al;
    }
    
    /**
     * Returns the encoding for the given language. [-1] if not existent.
     */
    public int getLanguageEncoding(String param)
    {
    	// Languages and pdus are not versioned; a later definition with the same name replaces the
    	// earlier one.
    	Entry e = mlanguages.get(param.toLowerCase());
    	if( e==null )
    		return -1;
    	return e.getEncoding();
    }
    
    /**
     * Returns the pdu encoding for the given pdu name.  [-1] if not existent.
     */
    public int getPduEncoding(String param)
    {
    	Entry e = mpdus.get(param.toLowerCase());
    	if( e==null )
    		return -1;
    	return e.getEncoding();
    }
    
    /**
     * Returns the names of all header entries available.
     */
    public List<String> getHeaders()
    {
        ArrayList<String> al = new ArrayList<String>();
		Iterator<ArrayList<Entry>> it = mheaders.values().iterator();
		while( it.hasNext() )
		{
	    	ArrayList<Entry> al2 = it.next();
        	Entry e = al2.get(0);
        	al.add(e.getName());
        }
        return al;
    }
    
    /**
     * Returns the kwown versions.
     */
    public String[] getVersions()
    {
    	// These are the attribute strings, not the tenfold ints used for lookup.
    	return mversions.toArray(new String[mversions.size()]);
    }
    
    /**
     * Look up an entry and return the one with the best suited version.
     */
    private Entry getEntry(HashMap<String, ArrayList<Entry>> map, String value, int version)
    {
    	ArrayList<Entry> al = map.get(value);
    	if( al!=null )
    	{
    		// add() keeps the list in descending version order, so the first entry not newer than
    		// the request is the best match. Example: versions 14, 12, 10 and a request for 13
    		// give the 12 entry; a request for 9 gives null.
    		for( Entry e : al )
    		{
    			if( e.getVersion() <= version )
    				return e;
    		}
    	}
    	return null;
    }
    
    /**
     * Parse the XML with the token definitions.
     */
    private void configure(String defs)
    {
        try {	
        	InputStream is = WspConstants.class.getResourceAsStream(defs);
            if( is==null ) {
            	throw new XMLCompilerException(defs + " not found"); 
            }
        	
            BufferedInputStream bis = new BufferedInputStream(is);
        	SAXParserFactory dFactory = SAXParserFactory.newInstance(); 		        	
            // Validation needs a DTD in the definitions file; validation errors reach the handler,
            // and DefaultHandler ignores them.
            dFactory.setValidating(true);
        	dFactory.setNamespaceAware(true);
        	SAXParser parser = dFactory.newSAXParser(); 
        	DefaultHandler handler = new XMLHandler();
        	parser.parse(new InputSource(bis), handler);
    	} catch (IOException se) {
            throw new XMLCompilerException(se.getMessage());
    	} catch (SAXNotSupportedException se) {
            throw new XMLCompilerException(se.getMessage());
    	} catch (SAXException se) {
            throw new XMLCompilerException(se.getMessage());
    	} catch (ParserConfigurationException pe) {
            throw new XMLCompilerException(pe.getMessage());
    	}
    }
    
    /**
     * Returns the hex value for the given string.
     */
    private int getHexValue(String val)
    {
    	int i = -1;
    	try {
    		if( val != null ) 
    		{
    			// "0x1F" and "1F" both give 31; null or unparsable text gives -1, the same value
    			// the getters return for an unknown name.
    			if( val.startsWith("0x") ) 	i = Integer.parseInt(val.substring(2), 16);
    			else						i = Integer.parseInt(val, 16);
    		}
    	} catch( NumberFormatException nfe )
    	{
    	}
    	return i;
    }
    
    /**
     * Returns the version for the given string, multiplied by ten.
     */
    private int getVersion(String val)
    {
    	int i = 0; 
    	try {
    		if( val != null ) 
    		{
    			double d = Double.parseDouble(val); 
    			// "1.2" becomes 12 so versions compare as ints; a missing or unparsable version
    			// gives 0, which matches every requested version of 0 or more.
    			i = (int) (d*10);
    		}
    	} catch( NumberFormatException nfe )
    	{
    	}
    	return i;
    }
    
    /**
     * Handles the tokens in the xml file.
     */
    class XMLHandler extends DefaultHandler
    {
    	/**
    	 * Stores the current token entry.
    	 */
    	private Entry mcurrent;
    
    	/**
    	 * Stores the chars of the current element.
    	 */
    	private char[] mbuffer = new char[2048];
    
    	/**
    	 * The current position in the content buffer mbuffer.
    	 */
    	private int mcurrentPos = 0; 
    
    	/**
    	 * Start element.
    	 */
		public void startElement(String uri, String localName, String qName, Attributes attrs)  
		{
			// Drops text collected since the last element event, such as whitespace between
			// elements, so it does not end up in the next name.
			getContent();
			
			// pdu, parameter, header, language or content-type
			if( qName.equals("pdu") || qName.equals("parameter") || 
				qName.equals("header") || qName.equals("language") || 
				qName.equals("content-type") )
			{
				String version = attrs.getValue("version");
				// Only these elements open an entry; its name is set later from the element text
				// in endElement.
				mcurrent = new Entry(getHexValue(attrs.getValue("encoding")), getVersion(version));
				if( version != null )
					mversions.add(version);
			}
		}
      
		/**
		 * Handles the content of the xml elements.
		 */ 
		public void endElement(String uri, String localName, String qName)  
		{
			String cnt = getContent();
			
			if( qName.equals("pdu") )
    		{
    			mcurrent.setName(cnt);
        		mpdus.put(cnt.toLowerCase(), mcurrent);
        		mcurrent = null;
    		}
			else
			{
				if( qName.equals("parameter") ) 
				{
					mcurrent.setName(cnt);
		    		add(mparameters, cnt.toLowerCase(), mcurrent);
		    		mcurrent = null;
				}	
				else
				{
					// A language entry is opened by the language element but stored when its
					// shortcode child ends, keyed by the shortcode text.
					if( qName.equals("shortcode") ) 
					{
						mcurrent.setName(cnt);
		    			mlanguages.put(cnt.toLowerCase(), mcurrent);
		    			mcurrent = null;
					}
					else
					{
						if( qName.equals("content-type") ) 
    					{
							mcurrent.setName(cnt);
			        		add(mcontentTypes, cnt.toLowerCase(), mcurrent);
        			    	mcurrent = null;
    					}			
    					else
						{
					    	if( qName.equals("header") )
    						{
    							mcurrent.setName(cnt);
			        			add(mheaders, cnt.toLowerCase(), mcurrent);
    				    		mcurrent = null;
    						}
    					}
					}
				}
			}
		}  
     
		public void characters(char[] ch, int start, int length)  
		{
			if( ch != null )
			{
				// Text may arrive in several calls for one element, so it is appended until
				// getContent resets the position.
				System.arraycopy(ch, start, mbuffer, mcurrentPos, length);
				mcurrentPos += length;
			}
		}
		
		public void processingInstruction(String target,String data)
		{}
		
		/**
		 * Returning null lets the parser resolve the DTD in its default way.
		 */
		public InputSource resolveEntity(String publicId, String systemId) 
		{
			return null;
		}
    
		public void ignorableWhitespace(char[] ch, int start, int length)
		{}
    
    	/**
    	 * Adds an entry to the corresponding structure, ordered by descending version.
    	 */
    	void add(HashMap<String, ArrayList<Entry>> map, String key, Entry value)
    	{
	    	ArrayList<Entry> al = map.get(key);
	    	if( al != null )
	    	{
	    		int pos = 0;
	    		for( Entry e : al )
	    		{
	    			// Inserts after every entry with a greater or equal version, so equal versions
	    			// keep file order and the earlier one wins in getEntry. Example: [14, 10] plus
	    			// 12 gives [14, 12, 10].
	    			if( e.getVersion() < value.getVersion() )
	    				break;
	    			pos++;
	    		}
	    		al.add(pos, value);
	    	}
	    	else
	    	{
	    		al = new ArrayList<Entry>();
	    		map.put(key, al);
	    		al.add(value);
	    	}
    	}
    	
    	/**
    	 * Returns the current element content collected by characters() and resets the buffer.
    	 */
    	String getContent()
    	{
    		String s = new String(mbuffer, 0, mcurrentPos);
    		mcurrentPos = 0;
    		// Trimmed, so indentation and line breaks around a name are dropped.
    		return s.trim();
    	}    
    }

    /**
     * Represents a token entry.
     */
    private class Entry
    {
    	private int mencoding;
    
    	private int mversion;
    
    	private String mname;
    
    	/**
    	 * Constructor. 
    	 */
    	Entry(String name, int encoding)
    	{
    		mname = name;
    		mencoding = encoding;
    	}
    
    	/**
    	 * Constructor. 
    	 */
    	Entry(int encoding, int version)
    	{
    		mencoding = encoding;
    		mversion = version;
    	}
    
    	/**
    	 * Returns the encoding.
    	 */
    	public final int getEncoding()
    	{
    		return mencoding;
    	}
    
    	/**
    	 * Returns the version.
    	 */
    	public final int getVersion()
    	{
    		return mversion;
    	}
    
    	/**
    	 * Returns the name of the token.
    	 */
    	public final String getName()
    	{
    		return mname;
    	}
    
    	/**
    	 * Sets a new value for name.
    	 */
    	public final void setName(String name)
    	{
    		mname = name;
    	}
    }
}
