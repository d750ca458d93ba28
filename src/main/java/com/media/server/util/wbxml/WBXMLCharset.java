package com.media.server.util.wbxml;

import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 *  WBXMLCharset is used to map the character encodings into their integer representations and also
 * find the alias character set names if any.
 *
 */
public class WBXMLCharset
{
    /**
     * These static maps are shared by all callers. Names and aliases share mchar2code, so an alias
     * cannot reuse a primary name.
     */
    private static HashMap<String, Integer> mchar2code = new HashMap<String, Integer>();
    private static HashMap<Integer, String> mcode2char = new HashMap<Integer, String>();
    /**
	 * Commons Logging instance.
	 */
	protected final transient Log log = LogFactory.getLog( getClass() );

    private static WBXMLCharset minstance = new WBXMLCharset();

    private WBXMLCharset()
    {
    }

    public static WBXMLCharset getInstance()
    {
        // the factory registers the charsets on first use
        WBXMLFactory.getInstance();
        return minstance;
    }

    void addCharEncoding(Integer code, String primaryName)
    {
        mchar2code.put(primaryName, code);
        mcode2char.put(code, primaryName);
    }

    void addCharEncodingAlias(String primaryName, String alias)
    {
    	Integer code = mchar2code.get(primaryName);
        // The primary name must be registered first. Otherwise the alias maps to null and lookups
        // treat it as not found.
        mchar2code.put(alias, code);
    }


    public int getCharacterEncoding(String enc)
    {
        // names and aliases share the same map
        Integer number = mchar2code.get(enc.toLowerCase());
        if (number != null)
        {
            return number.intValue();
        }

        log.error(this + "Character encoding [" +enc +"] not found");
        // An unknown name is logged and returns -1. WBXML.getCharsetCode turns -1 into code 4.
        return -1;
    }

    public String getCharEncoding(int id)
    {
        return mcode2char.get(id);
    }

    void dump()
    {
        dump(mchar2code);
        dump(mcode2char);
    }

    void dump(HashMap hm)
    {
        TreeSet ts = new TreeSet();
        ts.addAll(hm.keySet());
        Iterator it = ts.iterator();
        while (it.hasNext())
        {
            Object k = it.next();
            Object v = hm.get(k);
            System.out.println(k + ";" + v);
        }
    }

}
