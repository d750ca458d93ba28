package com.media.server.util.wbxml;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Holds the complete binary token stream.
 * 
 */
public class XMLBuffer
{
	// holds all bytes 
	private byte[] mbuffer;
	
	// the current position in the bfr
	private int mcurrentPosition;

	// the real size of our buffer
	private int mmaxSize;

	// the offset where the string table is inserted
	private int mstartOfTable = 3;
	
	// the current charset
	private String mcharset;
	
	/**
	 * Holds all strings.
	 * <br> key = string
	 * <br> values = index into midx2bytes
	 */
	private TreeMap<String,Integer> mstrings;
	
	// holds the bytes of all strings
	private TreeMap<Integer, byte[]> midx2bytes;
	
	// the position for the next string
	private int mlastStringIdx = 0;
	
	// the content of the current tag
	private char[] mcontent;
	
	// current position in the content bfr
	private int mcurrentContentPosition;

	// 0 is default, range 0 to 255
	private int mtagCodePage = 0;
	
	// 0 is default, range 0 to 255
	private int mattributeCodePage = 0;
	
	// true if we use the string table
	private boolean museStringTable;
	
	// initial size of the bfr
	private static final int DEF_XMLBUFFER_SIZE = 2048;
	
	/**
	 * Constructor.
	 */
	XMLBuffer()
	{
		this("latin1", false);
	}
	
	/**
	 * Constructor.
	 */
	XMLBuffer(String charset, boolean useStringTable)
	{
		mcharset = charset;
		mmaxSize = DEF_XMLBUFFER_SIZE;
		mbuffer = new byte[mmaxSize];
		mcurrentPosition = 0;
		museStringTable = useStringTable;
		if( useStringTable )
		{
			mstrings = new TreeMap<String,Integer>();
			midx2bytes = new TreeMap<Integer, byte[]>();
		}
		mcontent = new char[mmaxSize];
	}
	
	/**
	 * Switches a page if necessary.
	 * @param page is the new page to switch to
	 * @param tag true for tags and false for attributes  
	 */
	final void switchPage(int page, boolean tag)
	{
		boolean change = false;
		if( tag )
		{
			if( page != mtagCodePage )
			{
				mtagCodePage = page;
				change = true;
			}
		}
		else
		{
			if( page != mattributeCodePage )
			{
				mattributeCodePage = page;
				change = true;
			}
		}
		
		if( change )
		{
			// Writes the WBXML SWITCH_PAGE token (0x00) and the page; tag and attribute pages are
			// tracked separately, so a switch applies only to its own kind.
			addByte(XMLConstants.SWITCH_PAGE);
			addByte(page);
		}
	}
	
	/**
	 * Adds this token, inclusive the tag's page (high byte of the token).
	 * Returns the start pos for this tag.
	 */
	final int addTag(int token)
	{
		// The high byte selects the code page and only the low byte is written. Example: 0x0105
		// switches to page 1 if needed and writes 0x05.
		int page = (token & 0xFF00) >> 8;
		switchPage(page, true);
		// Returned so that endTag, tagIsEmpty and mask can later patch this byte.
		int cp = mcurrentPosition;
		addByte(token&0xFF);
		return cp;
	}
	
	
	/**
	 * Adds a specific token for an endtag. This is not the tag itself.
	 */
	final void endTag(int tagPos)
	{
		byte token = mbuffer[tagPos];
		// 0x40 is the content flag; an END token (0x01) is written only while it is still set.
		if( (token&XMLConstants.CONTENT_BYTE_MASK) != 0 ) addByte(XMLConstants.END);			
	}
	
	/**
	 *  We do not know in advance if a tag is empty or not.
	 *  
	 *  Clears the content flag of the given tag, marking it as empty.
	 */
	final void tagIsEmpty(int pos)
	{
		// Must run before endTag for the same tag, otherwise an END token is written for an empty
		// tag.
		mbuffer[pos] &= ~XMLConstants.CONTENT_BYTE_MASK;
	}
	
	/**
	 * Adds a tag for an attribute.
	 */
	final void addAttributeTag(int token)
	{
		int page = (token & 0xFF00) >> 8;
		switchPage(page, false);		
		addByte(token&0xFF);
	}
	
	/**
	 * Adds a byte to the current bfr.
	 * <br>This method will do bfr resizings if the current bfr is full.
	 */
	final void addByte(int token)
	{
		try {
			mbuffer[mcurrentPosition] = (byte)token;
			mcurrentPosition++;
		} catch(ArrayIndexOutOfBoundsException e) {
			increaseBufferSize();
			addByte(token);
		}			
	}
	
	/**
	 * Appends an opaque value to the content bfr.
	 */
	final void addOpaque(byte[] arr)
	{
		// OPAQUE token, then the length as a multi-byte integer, then the raw bytes.
		addByte(XMLConstants.OPAQUE);				// opaque tag
		addInt(arr.length);							// length 
		while( (mbuffer.length-mcurrentPosition) < arr.length )
			increaseBufferSize();
		System.arraycopy(arr, 0, mbuffer, mcurrentPosition, arr.length);		// append value
		mcurrentPosition += arr.length;
	}
	
	/**
	 * Adds the given string to the bfr.
	 * <br>If a string table is in a use, char 0x83 and the corresponding 
	 * int is added and the string part is stored in the index table.
	 * <br>If no string table is in a used, just the given text is added to the bfr. 
	 */
	final void addString(String text, boolean skipTag)
	{
		if( !usesStringTable() )
		{
			if( !skipTag )
				addByte(XMLConstants.STR_I); 	// add the inline string tag
			addPlainString(text);
		}
		else
		{
			// Each distinct string is stored once; later uses refer to the same offset.
			if( !mstrings.containsKey(text) )
			{
				Integer idx = mlastStringIdx;
				mstrings.put(text, idx);
				
				// add the string value to the index table
				try {
					byte[] chars = text.getBytes(mcharset);
					midx2bytes.put(idx, chars);
					// Offsets are byte positions in the table, each string counted with its
					// terminating 0. Example: "abc" at 0 moves the next offset to 4.
					mlastStringIdx += chars.length+1;
				} catch( UnsupportedEncodingException ex) {
					throw new XMLCompilerException(ex.getMessage());
				}
			}
			
			if( !skipTag )
				addByte(XMLConstants.STR_T);						// add string table index tag
			addInt(mstrings.get(text));							// add index to string table
		}
	}
	
	/**
	 * Adds an int value to the bfr as multi-byte integer.
	 */
	final void addInt(int n)
	{
		// Seven bits per byte, high bit set on every byte but the last. Example: 300 gives 0x82,
		// 0x2C.
		if( n < 0x80 )
			addByte(n);
		else
		{
			if( n < 0x4000 )
			{
				addByte(0x80 + (n >> 7));
				addByte(n % 0x80);										
			}
			else
			{
				if( n < 0x200000 )
				{
					addByte(0x80 + (n >> 14));
					addByte(0x80 + ((n >> 7) & 0x7F));
					addByte(n % 0x80);										
				}
				else
				{
					if( n < 0x10000000)
					{
						addByte(0x80 + (n >> 21));
						addByte(0x80 + ((n >> 14) & 0x7F));
						addByte(0x80 + ((n >> 7) & 0x7F));
						addByte(n % 0x80);										
					}						
					else
					{
						addByte(0x80 + (n >> 28));
						addByte(0x80 + ((n >> 21) & 0x7F));
						addByte(0x80 + ((n >> 14) & 0x7F));
						addByte(0x80 + ((n >> 7) & 0x7F));
						addByte(n % 0x80);															
					}
				}
			}
		}
	}
	
	/**
	 * Adds a plain string to the current bfr. Always ends with 0x00.
	 */
	final void addPlainString(String text)
	{
		try {
			byte[] bytes = text.getBytes(mcharset);
			// The position only advances after a successful copy, so on overflow the buffer grows
			// and the whole copy is retried until it fits.
			System.arraycopy(bytes, 0, mbuffer, mcurrentPosition, bytes.length);
			mcurrentPosition += bytes.length;
		} catch(ArrayIndexOutOfBoundsException e) {
			increaseBufferSize();
			addPlainString(text);
			// the retry has written the terminator
			return;
		} catch( UnsupportedEncodingException ex) {
			throw new XMLCompilerException(ex.getMessage());
		}
		addByte(XMLConstants.STR_END);
	}
	
	/**
	 * Sets a mask byte at the given position.
	 */
	final void mask(int position, byte mask)
	{
		mbuffer[position] |= mask;		
	}
	
	/**
	 * Increases the size of the bfr
	 */
	final void increaseBufferSize()
	{
		// Grows by a fixed 2048 bytes; only bytes up to the current position are kept.
		mmaxSize += DEF_XMLBUFFER_SIZE;
		byte[] tmpBfr = new byte[mmaxSize];
		System.arraycopy(mbuffer, 0, tmpBfr, 0, mcurrentPosition);
		mbuffer = tmpBfr;
	}
	
	/**
	 * Copies and returns all bytes added to the total size. 
	 */
	final byte[] getBytes()
	{
		if( usesStringTable() )
		{
			// With a table but no strings, a single 0 byte is inserted at mstartOfTable as the
			// table length.
			if( mlastStringIdx == 0 )
			{
				byte[] temp = new byte[mcurrentPosition+1];
				System.arraycopy(mbuffer, 0, temp, 0, mstartOfTable);	// header
				temp[mstartOfTable] = 0;								// add an empty string table
				System.arraycopy(mbuffer, mstartOfTable, temp, mstartOfTable+1, mcurrentPosition - mstartOfTable);
				return temp;	
			}
			
			// we have a string table
			
			// copy in the bfr and add the stringtable index table
			int prefixPos = mstartOfTable;
			int lengthPos = mcurrentPosition;
			// Encoded at the end of mbuffer to learn its byte count; the body copy below stops at
			// lengthPos so the length is not repeated.
			addInt(mlastStringIdx);					// set the total idx table size 

			// now copy all into a new bfr
			byte[] temp = new byte[mcurrentPosition+mlastStringIdx];
			System.arraycopy(mbuffer, 0, temp, 0, prefixPos);				// original header without size
			System.arraycopy(mbuffer, lengthPos, temp, prefixPos, mcurrentPosition - lengthPos);	// copy the total table size
			int pos = prefixPos + (mcurrentPosition - lengthPos);
			
			// add all texts from the index table and append after the total size
			Collection<byte[]> ct = midx2bytes.tailMap(0).values();
            Iterator<byte[]> it = ct.iterator();
            while( it.hasNext() )
            {
            	byte[] a = it.next();
            	System.arraycopy(a, 0, temp, pos, a.length);
            	pos += a.length;
            	temp[pos] = 0;
            	pos++;
            }
            
            // now add the body that followed the header
			System.arraycopy(mbuffer, prefixPos, temp, pos, lengthPos - prefixPos);
						
			return temp;
		}
		
		// no string table, just copy out the bytes
		byte[] temp = new byte[mcurrentPosition];
		System.arraycopy(mbuffer, 0, temp, 0, mcurrentPosition);
		return temp;
	}
	
	/**
	 * Adds content to the current tag.
	 */
	final void addContent(char[] ch, int start, int len)
	{
		try {
			System.arraycopy(ch, start, mcontent, mcurrentContentPosition, len);
		} catch(ArrayIndexOutOfBoundsException e) {
			mmaxSize += DEF_XMLBUFFER_SIZE;
			char[] tmpBfr = new char[mmaxSize];
			System.arraycopy(mcontent, 0, tmpBfr, 0, mcurrentContentPosition);
			mcontent = tmpBfr;	
			addContent(ch, start, len);
			return;
		}
		mcurrentContentPosition += len;
	}
	
	/**
	 * Returns the current collected content. Returns an empty string in case no content is available. 
	 */
	final String getContent()
	{
		if( mcurrentContentPosition > 0 )
		{
			String content = new String(mcontent, 0, mcurrentContentPosition);
			mcurrentContentPosition = 0;
			return content;
		}
		else
		{
			return new String();
		}
	}
	
	/**
	 * Stores the offset where the string table starts.
	 */
	final void setStartOfStringTable()
	{
		// Call after the header and before any body bytes, since getBytes inserts the table at
		// this offset; the default is 3.
		mstartOfTable = mcurrentPosition;	
	}
	
	/**
	 * Returns true if we use a string table.
	 */
	final boolean usesStringTable()
	{
		return museStringTable;	
	}
	
	final int getTagCodePage()
	{
		return mtagCodePage;
	}
	
	final int getAttributeCodePage()
	{
		return mattributeCodePage;
	}
}
