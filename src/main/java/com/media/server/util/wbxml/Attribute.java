package com.media.server.util.wbxml;

/**
 * Used for slightly more advanced compilation of WBXML documents that need to more fully
 * comply with the WBXML spec. To see an example of where this class is used, see the
 * XMLParser.
 */
public class Attribute
{
	private String mattr;
	private String mvalue;
	/**
	 * Changed only through setPrefix; both single-value constructors start it false.
	 */
	private boolean misPrefix;

	// public for the XMLParser
	public Attribute(final String attr, final String value)
	{
		mattr = attr;
		mvalue = value;
		misPrefix = false;
	}

	// public for the XMLParser
	public Attribute(final String attr)
	{
		mattr = attr;
		mvalue = null;
		misPrefix = false;
	}

	// public for the XMLParser
	public Attribute(final Attribute other)
	{
		// Copies all three fields, so the copy can be renamed or revalued without touching the
		// source.
		mattr = other.mattr;
		mvalue = other.mvalue;
		misPrefix = other.misPrefix;
	}

	public String getName()
	{
		return mattr;
	}

	public void setValue(final String value)
	{
		mvalue = value;
	}

	public String getValue()
	{
		return mvalue;
	}

	public boolean isPrefix()
	{
		return misPrefix;
	}

	public void setPrefix(final boolean prefix)
	{
		misPrefix = prefix;
	}

	// used for debugging
	public String toString()
	{
		// Null and empty values both print as name="".
		if ((mvalue == null) || mvalue.equals(""))
		{
			return mattr + "=\"\"";
		}

		return mattr + "=\"" + mvalue + "\"";
	}
}
