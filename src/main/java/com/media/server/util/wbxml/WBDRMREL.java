/*
 * A WBXML encoder that writes ds:KeyValue element text as Base64-decoded opaque bytes and writes
 * all other extension text as a string.
 */
package com.media.server.util.wbxml;

public class WBDRMREL extends WBXML
{
	protected boolean hasExtensions()
	{
		return true;
	}

	protected void encodeExtension(String str, XMLBuffer xmlBuffer, 
			int tagCode)
	{
		int tc = getXMLTagNumber("ds:KeyValue", xmlBuffer.getTagCodePage());
		
		if (tagCode ==  tc)
		{
			byte[] key = Base64.decode(str);
			xmlBuffer.addOpaque(key);
		}
		else
		{
			xmlBuffer.addString(str, false);
		}
	}
}
