package com.media.server.util.wbxml;

import java.io.Reader;
import java.util.Iterator;

/**The base compiler class.
 * 
 */
public class XMLCompiler 
{
	///////////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	//	Instance Variables
	//
	///////////////////////////////////////////////////////////////////////////////////////////////////////////

    	protected WBXML		mencoder;
	protected XMLBuffer	mbuffer;
	private boolean		museStringTable		= false;
	private boolean 	mcontentHandling 	= false;

    	///////////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	//	Interfaces
	//
	///////////////////////////////////////////////////////////////////////////////////////////////////////////

	/** Sets the flags for string table use and content handling.
	 * @param useStringTable when set to true, the string table will be used
	 * @param contentHandling when set to true, tags without content are marked as empty
	 */
	protected XMLCompiler(final boolean useStringTable, final boolean contentHandling)
	{
	    // Both flags are fixed for the life of the compiler; subclasses read them through
	    // isUsingStringTable and getContentHandling.
	    museStringTable  = useStringTable;
	    mcontentHandling = contentHandling;
	}

	/** This method should be overriden in #XMLSAXCompiler or #XMLDOMCompiler
	 *@param source the source of XML to be compiled
	 *@param contentType the WBXML fingerprint which specifies the XML type
	 *@param charset the character encoding type
	 *@return the XML file compiled down to WBXML
	 */
	public byte[] encode(final Reader source, final String contentType, final String charset)
	{
	    // Only the subclasses can encode; calling this base version always throws.
	    throw new XMLCompilerException("Not an instantiated XMLCompiler");
	}

	/** This method will loop over all the standard attribute values implemented
	 *	within the WAP specification and will find if one of them is contained in the
	 *	value given as argument to the method.
	 *@param attributeValue the attribute value we need to encode
	 *@return the token, value and position of the first matching standard attribute value;
	 *	otherwise the method returns NULL
	 */
	protected final TokenValuePos lookupTokenValue(final String attributeValue)
	{
	    String		value;
	    Iterator<AttributeValue>	iter;
	    int			token;
	    int			pos;

	    // Values are tried in iterator order, and the first value found anywhere in the string
	    // wins, which need not be the leftmost match. Only the first occurrence of each value is
	    // checked.
	    for (iter = mencoder.getXMLAttributeValueIterator(); iter.hasNext();) 
	    {
		AttributeValue av = iter.next();
		value = av.getValue();
		token = av.getToken();
		// indexOf gives -1 when the value is absent, and the pos >= 0 test rejects that case.
		pos  = attributeValue.indexOf(value);

		// Checking to make sure this isn't part of a variable name, it has to include all of
		// the value.
		if (!(pos > 1 && (attributeValue.charAt(pos - 2) == '$' && attributeValue.charAt(pos -
			1) == '(')) && pos >= 0)
		    return new TokenValuePos(value, token, pos);
	    }

	    // Null when no standard value occurs, or when the encoder lists none.
	    return null;
	}
	
	/** Writing into XMLBuffer a trimmed string, encoded through the extensions if there are any.
	 *@param string the text to be written
	 *@param tagCode the code of the tag containing the text
	 */
	protected final void parseString(final String string, final int tagCode)
	{
	    // Text that is only whitespace writes nothing.
	    String contentStr = string.trim();
	    if (contentStr == null || contentStr.length() == 0) return;

	    // If there are extensions, they can't all be compressed into opaque, but we still
	    // want to strip whitespace.
	    if (mencoder.hasExtensions())
		mencoder.encodeExtension(contentStr, mbuffer, tagCode);
	    else
		mbuffer.addString(contentStr, false);
	}
	
	/**Parses the attribute name and value, trying to find the right token values.
	 *@param name the attribute name
	 *@param value the attribute value
	 */
	protected final void parseAttribute(final String name, final String value) 
	{
	    XMLAttributeToken	attr;
	    String			restStr;

	    // The attribute is looked up in the buffer's current attribute code page.
	    attr = mencoder.getXMLAttributeNumber(name, value, mbuffer.getAttributeCodePage());
	    // the attribute is not part of the public profile
	    if (attr == null) 
	    {
		// An unknown attribute is an error unless the string table is on. In that case it is
		// written as LITERAL, then its name, then its value parsed as usual.
		if (!isUsingStringTable())
		    throw new XMLCompilerException("Unknown attribute [" + name + "]");
		else {
		    mbuffer.addByte(XMLConstants.LITERAL);
		    mbuffer.addString(name, true);
		    parseAttrValue(value);
		    return;
		}
	    }
	    // now add the attribute token anyway
	    mbuffer.addAttributeTag(attr.getToken());
	    // WAP compilant attribute name - the value is a standard WML value
	    restStr = null;
	    // The attribute token already stands for the first getValuePrefixLength() characters of
	    // the value. Only the rest is encoded, so a value no longer than the prefix adds nothing.
	    // Example: prefix length 7 and a value of length 12 leaves substring(7), which is 5
	    // characters.
	    if (attr.getValuePrefixLength() < value.length()) 
	    {
		if (attr.getValuePrefixLength() == 0) 
		{
		    // we have to search for XML attribute values into the entire string;
		    // if the search is unsuccessful, the XML atribute value will be
		    // interpreted as character string
		    restStr = mencoder.encodeAttributeValue(attr.getToken(), value, mbuffer);
		} else {
		    // we have to take into consideration the prefix and search for
		    // XML atribute values only starting from the prefix length;
		    // if the search is unsuccessful, the prefix and the rest of the
		    // attribute value (not including the prefix) will be interpreted a character string
		    restStr = value.substring(attr.getValuePrefixLength(), value.length());
		}
		
		parseAttrValue(restStr);
	    }
	}
    
	/** Method which interprets and adds the new string or tokens into the buffer.
	 *@param value the attribute value to be parsed
	 */
	
	private final void parseAttrValue(final String value) {
	    // Splits the value into text and tokens. Example: "abcXYZdef" with a standard value "XYZ"
	    // at pos 3 gives "abc", then the token, then "def". The text before a match is parsed
	    // recursively because it may still hold other standard values.
	    String			str		= value;
	    TokenValuePos	tokenValue;
	    String			currentStr = null;
	    int				token = -1;
	    int				pos   = -1;
	    
	    // Stops when the string is used up or no standard value remains. The rest goes to
	    // parseString with tag code 0 and is trimmed.
	    while (str.length() > 0 && (tokenValue = lookupTokenValue(str)) != null) 
	    {
		currentStr = tokenValue.getValue();
		token = tokenValue.getToken();
		pos   = tokenValue.getPos();
		// there are characters before the XML attribute value
		if (pos > 0)
		    // we recursive call this method with the substring which preceds the XML attribute value
		    parseAttrValue(str.substring(0, pos));

		// this creates the token and adds it into buffer
		mbuffer.addAttributeTag(token);
		// the string will start after substring + length current XML attribute value
		str = str.substring(pos + currentStr.length());
	    }

	    // add the left piece of string
	    parseString(str, 0);
	}

	/**
	 * Result of lookupTokenValue: the matched value, its token and its index in the searched
	 * string.
	 */
	protected class TokenValuePos
	{
	    private	String	mvalue;
	    private	int		mtoken;
	    private	int		mpos;

	    TokenValuePos(final String value, final int token, final int pos)
	    {
		mvalue	= value;
		mtoken 	= token;
		mpos	= pos;
	    }

	    final String getValue()	{return mvalue;}
    	final int	getToken()	{return mtoken;}
		final int	getPos() 	{return mpos;}
	}

	public final boolean isUsingStringTable()
	{
	    return museStringTable;
	}
	public final boolean getContentHandling()
	{
	    return mcontentHandling;
	}

	public String toString()
	{
        return "[xml compiler] ";
	}
}
