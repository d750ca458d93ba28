/*
 * Compiles XML to WBXML by parsing the whole input into a DOM tree and then walking it. encode
 * picks the encoder for the content type, parses, creates a buffer and passes the root element to
 * parseDocument, which writes the header and calls parseNode. parseNode recurses depth first:
 * parseElement writes each tag and its attributes, text goes through parseString, and END bytes
 * close elements after their children. The encoder, the buffer and the last tag code are instance
 * fields that these calls share during one encode.
 */
package com.media.server.util.wbxml;

import com.media.server.util.Log;

import java.io.IOException;
import java.io.Reader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/** DOM XML compiler
 */
public class XMLDOMCompiler extends XMLCompiler
{
	// parser used to load the SAX events and transform into a DOM tree
    private DocumentBuilder		mparser;
    /**
     * Tag code of the element last handled by parseElement, or -1 when the tag is unknown. Text is
     * written with it, so in <a><b/>x</a> the text x gets the code of b, not a.
     */
    private int			mtagCode;
    private Log			log=Log.getInstance(getClass());
    
    
    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //	Constructors
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////////////
	
    public XMLDOMCompiler(final boolean validate, final boolean localDtd,
    		final boolean useStringTable, final boolean contentHandling)
    {
        super(useStringTable, contentHandling);
		try {
	    	DocumentBuilderFactory dFactory = DocumentBuilderFactory.newInstance();
	    	dFactory.setValidating(validate);
			dFactory.setIgnoringElementContentWhitespace(true);
	    	dFactory.setExpandEntityReferences(true);
	    	dFactory.setIgnoringComments(true);
	    	dFactory.setNamespaceAware(true);
	    	// external general and parameter entities are never resolved
	    	dFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    	dFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    	dFactory.setXIncludeAware(false);
	    	mparser = dFactory.newDocumentBuilder();
	    	// The handler only logs errors and warnings, so recoverable validation errors do not
	    	// stop the parse by themselves.
	    	mparser.setErrorHandler(new XMLErrorHandler(log));
	    	// With localDtd, DTDs and entities are resolved through XMLCatalog instead of by the
	    	// parser's default lookup.
	    	if (localDtd) mparser.setEntityResolver(XMLCatalog.instance());
		} catch (ParserConfigurationException pe) {
	    	throw new XMLCompilerException(pe.getMessage());
		}
    }

    public final byte[] encode(final Reader reader, final String contentType, final String charset)
    {
        mencoder = WBXML.getEncoder(contentType);
		
		Document document = doDOMParse(new InputSource(reader));
		Element  root     = document.getDocumentElement();
		
		// Without a root element no buffer is made, and encode returns null instead of bytes.
		if (root != null) {
		    mbuffer = new XMLBuffer(charset, isUsingStringTable());
		    parseDocument(root, charset);
		    return mbuffer.getBytes();
		} else
			return null;
	}
    
	/**
	 * Wraps every parser exception, including I/O failures on the reader, into
	 * XMLCompilerException and keeps only the message.
	 */
	private final Document doDOMParse(final InputSource is) 
	{
		Document document;
		try {
	    	document = mparser.parse(is);
		} catch (SAXException se) {
	    	throw new XMLCompilerException(se.getMessage());
		} catch (IOException ioe) {
	    	throw new XMLCompilerException(ioe.getMessage());
		} catch (Exception e) {
	    	throw new XMLCompilerException(e.getMessage());
		}

		return document;
    }

    private final void parseDocument(final Node document, final String charset)
    {
	    // The header must come first and in this order: version byte, public identifier, charset
	    // code, then the string table, all before any body bytes.
	    mbuffer.addByte(mencoder.getXMLVersion());
	    mbuffer.addInt(mencoder.getServicePublicId());
	    mbuffer.addInt(mencoder.getCharsetCode(charset));
	    // mark the string table start; without a string table write an empty one
	    mbuffer.setStartOfStringTable();
	    if (!mbuffer.usesStringTable()) {
			mbuffer.addByte(XMLConstants.STR_END);
	    }
		
	    parseNode(document);
    }

	/** Parse a node of the WML source and its children and following siblings, handling
	 *	elements, text, entity references and comments.
	 *@param node the node of the WML source to start from
	 */
	
    private final void parseNode(Node node)
    {
        String str;
        Node nextSibling;
        boolean	needEndTag		= false;
	
        // Children are handled first, then the element's END, then the next sibling through
        // another recursive call, so recursion depth grows with sibling count as well as nesting.
        // Node types not listed here, such as CDATA sections or processing instructions, stop
        // compilation with an exception.
        switch (node.getNodeType()) 
        {
	        case Node.ELEMENT_NODE:
				needEndTag = parseElement(node);
				break;
			case Node.TEXT_NODE:
			case Node.ENTITY_REFERENCE_NODE:
				str = node.getNodeValue();
				if (str == null || str.length() == 0)
					break;

				// Text ending in "$(" opens a variable that the tree split over several nodes.
				// Values of the following siblings are appended until the text ends in ')', and
				// node moves along so those siblings are not emitted again. For "go $(", "x", ")"
				// the result is "go $(x)". Running out of siblings first throws.
				if (str.length() > 1 && str.charAt(str.length() - 2) == '$' && str.charAt(str.length() -
					1) == '(')
				{
					Node nextNode = null;
					while ((nextNode = node.getNextSibling()) != null)
					{
						str += nextNode.getNodeValue();
						node = nextNode;

						// Stop at the closing brace of the variable
						if (str.charAt(str.length() - 1) == ')')
							break;
					}
					if (str.charAt(str.length() - 1) != ')')
				    	throw new XMLCompilerException("Braces opened, but not closed for a variable");
				}

				parseString(str, mtagCode);
				break;
	        case Node.COMMENT_NODE:
				break;
	        default:
				throw new XMLCompilerException("Unknown XML node in the WML source = " +
		    		node.getNodeName());
        }

        // After a variable merge, node is the last merged sibling, so the walk carries on from
        // there.
        if (node.hasChildNodes()) parseNode(node.getFirstChild());
        if (needEndTag) mbuffer.addByte(XMLConstants.END);
        if ((nextSibling = node.getNextSibling()) != null) parseNode(nextSibling);
    }
	
    
    private final boolean parseElement(final Node node)
    {
        boolean	addEndTag = false;
        String  name		= node.getNodeName();
        NamedNodeMap attributes	= node.getAttributes();

        int tagCode = mencoder.getXMLTagNumber(name, mbuffer.getTagCodePage());
        mtagCode = tagCode;
	
        // For a known tag, bit 0x80 marks attributes. With content handling, an element without
        // children loses CONTENT_BYTE_MASK, and END is owed only while that bit remains. Example:
        // 0x65 with attributes and no children becomes 0xE5, then 0xA5, and no END follows.
        if (tagCode != -1) 
        {
			// it is a known tag
	    	if (attributes != null && attributes.getLength() > 0) tagCode |= 0x80;

	    	if (getContentHandling() && !node.hasChildNodes())
				tagCode &= ~XMLConstants.CONTENT_BYTE_MASK;

	    	if ((tagCode & XMLConstants.CONTENT_BYTE_MASK) != 0) addEndTag = true;
	    	mbuffer.addTag(tagCode);
        } else {
	    	// Unknown tags are accepted only with a string table; the name is written as a literal
	    	// and the element is always closed with END.
	    	if (!isUsingStringTable()) {
				throw new XMLCompilerException("Unknown tag " + name);
	    	}
	    	mbuffer.addByte(attributes != null && attributes.getLength() > 0 ? 
		    		XMLConstants.LITERAL_AC : XMLConstants.LITERAL_C);
	    	mbuffer.addString(name, true); // add the string
	    	addEndTag = true;
        }
	
        // now, we will add all the attributes
        Attr attribute = null;
        // parseAttribute writes each attribute as a token or a literal name followed by its value.
        // One END then closes the list if there was any attribute.
        for (int i = 0; i < attributes.getLength(); ++i) 
        {
	    	attribute = (Attr) attributes.item(i);
	    	if (attribute != null)
			  parseAttribute(attribute.getName(), attribute.getValue());
	    	else
			  log.error(this+"unexpected null attribute for tag "+name);
        }

        if (attributes.getLength() > 0) mbuffer.addByte(XMLConstants.END);
		return addEndTag;
    }

    public String toString() {
        return "[XML DOM Compiler] ";
    }
}
