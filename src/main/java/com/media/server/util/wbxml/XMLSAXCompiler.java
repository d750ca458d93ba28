/*
 * Compiles XML to WBXML in one streaming SAX pass. encode sets the charset, a fresh buffer and the
 * encoder, then the parser drives the inner handler. startDocument writes the header, characters
 * collects text in the buffer, and every start or end tag first flushes that text through
 * putContent. With content handling, a stack of open-tag positions lets each closing tag fix its
 * content bit once it is known whether the element had text or children. encode is synchronized,
 * so only one parse at a time uses the shared buffer, encoder and handler.
 */
package com.media.server.util.wbxml;

import com.media.server.util.Log;

import java.io.Reader;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/** A SAX XML Compiler
 *  
 */
public class XMLSAXCompiler extends XMLCompiler
{
    private SAXParser	mparser;
    private String		mcharset;
    private DefaultHandler mhandler;
    private Log 		mlog = Log.getInstance(getClass());
    

    public XMLSAXCompiler(final boolean validate, final boolean localDtd, 
    		final boolean useStringTable, final boolean contentHandling)
    {
        super(useStringTable, contentHandling);
    	try {
			SAXParserFactory dFactory = SAXParserFactory.newInstance();
			dFactory.setValidating(validate);
			dFactory.setNamespaceAware(true);
			// Tags are looked up by qName, prefix included. With this feature, xmlns declarations
			// also arrive as attributes and go through parseAttribute.
			dFactory.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
			// external general and parameter entities are never resolved
			dFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dFactory.setXIncludeAware(false);
			mparser = dFactory.newSAXParser();
			mhandler = new XMLHandler(localDtd, mlog);
		} catch (SAXException se) {
			throw new XMLCompilerException("Can't create SAX parser", se);
		} catch (ParserConfigurationException pe) {
			throw new XMLCompilerException("Can't create SAX parser", pe);
		}
	}

    public final synchronized byte[] encode(final Reader reader, final String contentType, final String charset)
    {
        // These fields must be set before parsing, because startDocument and the other callbacks
        // read them.
        mcharset	= charset;
        mbuffer  	= new XMLBuffer(charset, isUsingStringTable());
        mencoder	= WBXML.getEncoder(contentType);
        doSAXParse(new InputSource(reader));
        return mbuffer.getBytes();
    }

    private final void doSAXParse(final InputSource reader)
    {	
    	try {
	    	// Any exception, including an XMLCompilerException that a callback throws for an
	    	// unknown tag, is wrapped with its cause kept.
	    	mparser.parse(reader, mhandler);
		} catch (Exception e) {
	    	throw new XMLCompilerException("Can't parse XML", e);
		}
    }

    public String toString() {
        return "WML SAX Compiler";
    }

    
    class XMLHandler extends DefaultHandler 
    {
    	boolean				mlocalDTD;
		private XMLErrorHandler	merrorHandler;
		private Stack<Integer>		melementStack;

		XMLHandler(final boolean useLocalDTD, final Log log) {
			mlocalDTD		= useLocalDTD;
			merrorHandler	= new XMLErrorHandler(log);
			melementStack 	= new Stack<Integer>();
		}
		
		public void startDocument() {
	    	mbuffer.addByte(mencoder.getXMLVersion());
	    	mbuffer.addInt(mencoder.getServicePublicId());
	    	mbuffer.addInt(mencoder.getCharsetCode(mcharset));
	    	// mark the string table start; without a string table write an empty one
	    	mbuffer.setStartOfStringTable();
	    	if (!mbuffer.usesStringTable())
				mbuffer.addByte(XMLConstants.STR_END);
		}

		public void endDocument() {
		}
	
		public void startElement (final String uri, final String localName, final String qName,
			final Attributes atts)
      	{
			// The new element's code is also used to encode the pending text flushed just below,
			// which comes before this tag in the document.
			int tagCode = mencoder.getXMLTagNumber(qName, mbuffer.getTagCodePage());
			// Add any of the text content that we found before the element start tag
			int pos = putContent(tagCode, true);

			if (tagCode != -1) {
				// it is a known tags
				if (atts.getLength() > 0) {
					tagCode |= 0x80;
				}
				// addTag returns the tag's position. With content handling, that position is
				// pushed so the closing tag can patch that byte; unknown tags are never pushed.
				pos = mbuffer.addTag(tagCode);
				if (getContentHandling())
					melementStack.push(pos);
			} else {
		    	// it is an unknown tags
		    	if (!isUsingStringTable())
					throw new XMLCompilerException("Unknown tag " + qName);
		    	else {
				    mbuffer.addByte(atts.getLength() > 0 ? XMLConstants.LITERAL_AC :
					    XMLConstants.LITERAL_C);
				    mbuffer.addString(qName, true);
		    	}
			}
			for (int i = 0; i < atts.getLength(); i++) {
				parseAttribute(atts.getQName(i), atts.getValue(i));
	    	}
			if (atts.getLength() > 0)
		    	mbuffer.addByte(XMLConstants.END);
        }
        
		/**
		 * Pending text is flushed first. An unknown tag then always gets END. With content
		 * handling, the buffer's endTag decides from the returned position. Otherwise END follows
		 * only when the tag code carries CONTENT_BYTE_MASK.
		 */
		public void endElement(final String uri, final String localName, final String qName) {
	    	int tagCode = mencoder.getXMLTagNumber(qName, mbuffer.getTagCodePage());
	    	int pos = putContent(tagCode, false);

	    	if (tagCode == -1)
				mbuffer.addByte(XMLConstants.END);
	    	else if (getContentHandling())
				mbuffer.endTag(pos);
	    	else if ((tagCode & XMLConstants.CONTENT_BYTE_MASK) == XMLConstants.CONTENT_BYTE_MASK)
				mbuffer.addByte(XMLConstants.END);
		}

		/**
		 * SAX may split text over several calls; the buffer keeps appending until the next tag
		 * flushes it.
		 */
		public void characters(final char[] ch, final int start, final int length) {
	    	if (ch != null)
				mbuffer.addContent(ch, start, length);
		}

		/**
		 * Ignorable whitespace and processing instructions are dropped.
		 */
		public void ignorableWhitespace(final char[] ch, final int start, final int length) {
		}

		public void processingInstruction(final String target, final String data) 
		{
		}

		/**
		 * Returning null leaves resolution to the parser's default behaviour.
		 */
		public InputSource resolveEntity(final String publicId, final String systemId) 
		{
	    	if (mlocalDTD)
				return XMLCatalog.instance().resolveEntity(publicId, systemId);
	    	else
				return null;
		}

		/**
		 * These only log through XMLErrorHandler, so recoverable errors do not stop the parse.
		 */
		public void error(final SAXParseException sax) {
        	merrorHandler.error(sax);
		}

		public void fatalError(final SAXParseException sax) {
        	merrorHandler.fatalError(sax);
		}

		public void warning(final SAXParseException sax) {
        	merrorHandler.warning(sax);
		}

		/** Add content to the buffer
	 		* @return on element end with content handling, the position of the element's open tag;
	 		* otherwise -1
	 		*/
		private final int putContent(final int tagCode, final boolean startElement) {
	    	String cont = mbuffer.getContent();
	    	boolean hasContent = false;
	    	if (cont.length() > 0) {
				// If parseString fails, the exception is caught and the text counts as absent.
				// Text that is only whitespace still sets hasContent, even though parseString
				// writes nothing after trimming it.
				try {
		    		parseString(cont, tagCode);
		    		hasContent = true;
				} catch (XMLCompilerException e) {
				}
	    	}

	    	// Stack entries are tag positions: positive while the element has seen no child
	    	// element, negated once any start tag, known or unknown, opens inside it. Example:
	    	// <a><b>x</b><c/></a> with a at 5, b at 7 and c at 9. Starting b turns 5 into -5.
	    	// Ending b pops 7 and, because it had text, masks in the content bit. Ending c pops 9
	    	// and marks it empty. Ending a pops -5 and returns 5 without marking.
	    	if (getContentHandling()) {
	    		// unknown elements are written as literals and never pushed
	    		if (!startElement && tagCode != -1) {
					int pos = melementStack.pop();
					if (pos > 0 && !hasContent) {
			    		mbuffer.tagIsEmpty(pos);
			    		return pos;
					} 
					if (pos < 0 ) {
				    	return -pos;
					}
			
					mbuffer.mask(pos, XMLConstants.CONTENT_BYTE_MASK);
					return pos;
	    		}
	    		else if (melementStack.size() > 0) {
					// the parent element has a child, so its position is stored negated
					int pos = melementStack.peek();
					if (pos > 0) {
		   				melementStack.pop();
		    			melementStack.push(-pos);
		    		}
				}
        	}
			// -1 is returned for start tags, for unknown end tags and whenever content handling is
			// off.
			return -1;
		}
    }
}
