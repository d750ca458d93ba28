package com.media.server.util.wbxml;

import java.io.UnsupportedEncodingException;

/**
 * This class is used to parse a wbxml stream.
 */
public class WBXMLParser {
  static char[] hexChars = new char[] {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
 
  private int moffset;    // Current offset into the mcontent
  private XMLNode mroot; // Root node of document
  private byte[] mcontent;  // The wbxml stream 
  private XMLNode mparent = null;
  private XMLNode mcurrent;
  private WBXML mdecoder;
  private ParserState mstate;
  private byte mtoken;
  private String mcharEncoding = "";
  private byte[] mstringtable;
  private int mpublicId;
  private int mversion;
  private int mtagPage;
  private int mattributePage;
  private XMLNodeFactory mnodeFactory;
  boolean mnoContentFlag; // TagState closes the tag on its next read

  /**
   * Creates a parser of an given nodefactory type.
   * @param nodeFactory The factory for generating DOM nodes.
   */
  public WBXMLParser (XMLNodeFactory nodeFactory) {
    mstate = ParserState.getStartState();
    mnodeFactory = nodeFactory;
    reset();
  }

  /**
   * Parses an wbxml stream.
   * @param bytecode The wbxml stream.
   * @param decoder The Instance of a {@link WBXML} decoder for decoding the token of the wbxml stream.
   * @return The root node of the parsed document.
   */
  public XMLNode parse (byte[] bytecode, WBXML decoder) {

    mdecoder  =  decoder;
    mcontent = bytecode; 

    reset();

    // Initialise
    nextByte();
    mversion = mtoken;
    mpublicId = getUInt();

    int charset = getUInt();
    mcharEncoding = mdecoder.getCharEncoding(charset);

    if(mcharEncoding == null){
      mcharEncoding = "UTF-8";
    }

    processStringTable();

    while (!endOfBytes()) {
      mstate = mstate.doRead(this);
    }

    return mroot;
  }

  private void reset() {
    moffset = 0;
    mroot = null;
    mstate = ParserState.getStartState();
    mtagPage = 0;
    mattributePage = 0;
    mnoContentFlag = false;
  }

  /**
   * Advances offset and reads the next byte
   */
  public void nextByte() {
    mtoken = mcontent[moffset++];
  }

  // End of bytes; all bytes are read
  boolean endOfBytes() {
    if (moffset != mcontent.length) {
      return false;
    } else {
      return true;
    }
  }

  void startTag() {
    String elementName;
    XMLNode node = null;

    if (isLiteral(true)) {
      elementName = getStringTableRef(getUInt());
      node = mnodeFactory.makeNode(elementName);
    } else {
      node = mnodeFactory.makeNode(mdecoder.getTag((byte) (mtoken & 0x7f), mtagPage));
    }

    if (mroot == null) {
      mroot = node;
      mcurrent = mroot;
    } else {
      mparent = mcurrent;
      mcurrent = mcurrent.addChild(node);
      mcurrent.setParent(mparent);
    }
  }

  void endTag() {
    if (mparent != null) {
      mcurrent = mcurrent.getParent();

      if (mcurrent != null)
        mparent = mcurrent.getParent();
    }
  }

  boolean readAttribute() {
    Attribute attr;

    attr = mdecoder.getAttribute(mtoken, mattributePage);
    mcurrent.addAttribute(attr);

    // If the attribute does not have a value then its value follows)
    // isAttributeValue checks for the case (start token > 128)
    // mtoken is not set yet so cannot use isSwitchPage
    boolean result = ((mtoken < 0) || ((attr.getValue() == null))
                      || attr.isPrefix());
    nextByte();

    return result;
  }

  void readAttributeLiteral() {
    mcurrent.addAttribute(new Attribute(getStringTableRef(getUInt())));
    nextByte();
  }

  void readAttributeValue() {
    while (true) {
      if (isSwitchPage()) {
        switchPage(false);
      } else if (mtoken == XMLConstants.STR_I) {
        mcurrent.addAttributeValue(getInlineString());
        nextByte();
      } else if (mtoken == XMLConstants.STR_T) {
        mcurrent.addAttributeValue(getStringTableRef(getUInt()));
        nextByte();
      } else if (isExtension()) {
          readExtension(false);
          nextByte();
      } else if (mtoken == XMLConstants.ENTITY) {
        mcurrent.addAttributeValue(readEntity());
        nextByte();
      } else if (mtoken == XMLConstants.OPAQUE) {
        mcurrent.addOpaqueContent(readOpaque());
        nextByte();
      } else if (mtoken < 0) {
        mcurrent.addAttributeValue(mdecoder.getAttributeValue(mtoken, mattributePage));
        nextByte();
      } else {
        break;
      }

      if (mtoken == XMLConstants.END) {
        break;
      }
    }
  }

  void readTagInline() {
    mcurrent.addTextContent(getInlineString());
  }

  void readTagTableRef() {
    mcurrent.addTextContent(getStringTableRef(getUInt()));
  }

  // Get a string of characters inline, terminated by a NULL character
  String getInlineString() {
    int start;
    String result;

    start = moffset;

    while (mcontent[moffset] != 0) {
      moffset++;
    }

    result = "";

    try {
      result = new String(mcontent, start, (moffset - start), mcharEncoding);
    } catch (UnsupportedEncodingException e) {
    }

    // "Consume" the NULL terminator
    moffset++;

    return result;
  }

  private void processStringTable() {
    int stLength;
    stLength = getUInt();

    if (stLength == 0) {
      // There is no string table
      nextByte();
      return;
    }

    mstringtable = new byte[stLength];
    System.arraycopy(mcontent, moffset, mstringtable, 0, stLength);
    moffset += stLength;
    nextByte();
  }

  String getStringTableRef(int offset) {
    String result;
    int i = offset;

    // Find the NULL that terminates this string from the string table
    while (mstringtable[i] != 0) {
      // Find NULL
      i++;
    }

    result = "";

    try {
      result = new String(mstringtable, offset, (i - offset), mcharEncoding);
    } catch (UnsupportedEncodingException uee) {
      result = "";
    }

    return result;
  }

  boolean isEndOfInline() {
    if (mtoken == XMLConstants.STR_END) {
      return true;
    } else {
      return false;
    }
  }

  boolean isStartOfInline() {
    if (mtoken == XMLConstants.STR_I) {
      return true;
    } else {
      return false;
    }
  }

  boolean isEnd() {
    if (mtoken == XMLConstants.END) {
      return true;
    } else {
      return false;
    }
  }

  // Check if the START tag has attributes
  boolean hasAttributes() {
    byte x;

    x = (byte) (XMLConstants.ATTRIBUTE_BYTE_MASK & mtoken);

    if (x != 0) {
      return true;
    }

    return false;
  }

  // Check if the START tag has content
  boolean hasContent() {
    byte x;

    x = (byte) (XMLConstants.CONTENT_BYTE_MASK & mtoken);

    if (x != 0) {
      return true;
    }

    return false;
  }

  // Check if are reading attribute values.
  // An attribute value is either a START declaration (>127) without the attribute
  // bit set, or any other token between the START and the end of the attribute
  // declaration (terminated with 01 token).
  boolean isAttributeValue() {
    return mdecoder.isAttributeValue(mtoken, mattributePage);
  }

  boolean isPi() {
    if (mtoken == XMLConstants.PI) {
      return true;
    } else {
      return false;
    }
  }

  boolean isEntity() {
    if (mtoken == XMLConstants.ENTITY) {
      return true;
    } else {
      return false;
    }
  }

  // Reads a character entity and returns it as char.
  char readEntity() {
    int charEnt;

    charEnt = getUInt();

    return (char) (charEnt & 0xffff);
  }

  boolean isSwitchPage() {
    if (mtoken == XMLConstants.SWITCH_PAGE) {
      return true;
    } else {
      return false;
    }
  }

  // Notification that mcurrent token is a page token
  // Sets the page for the tags or attributes
  void switchPage(boolean tagState) {
    nextByte();

    if (tagState) {
      mtagPage = mtoken;
    } else {
      mattributePage = mtoken;
    }

    nextByte();
  }

  boolean isOpaque() {
    if (mtoken == XMLConstants.OPAQUE) {
      return true;
    } else {
      return false;
    }
  }

  byte[] readOpaque() {
    int len = getUInt();
    byte opaque[] = new byte[len];

    System.arraycopy(mcontent, moffset, opaque, 0, len);
    moffset += len;

    return opaque;
  }

  boolean isLiteral(boolean includeExtended) {
    if (mtoken == XMLConstants.LITERAL) {
      return true;
    } else if (includeExtended) {

      if ((mtoken == XMLConstants.LITERAL_A) || (mtoken == XMLConstants.LITERAL_C) || (mtoken == XMLConstants.LITERAL_AC)) {
        return true;
      }
    }

    return false;
  }

  boolean isExtension() {
    if (((mtoken == XMLConstants.EXT_I_0) || (mtoken == XMLConstants.EXT_I_1) || (mtoken == XMLConstants.EXT_I_2) ||
         (mtoken == XMLConstants.EXT_T_0) ||
         (mtoken == XMLConstants.EXT_T_1) || (mtoken == XMLConstants.EXT_T_2) || (mtoken == XMLConstants.EXT_0) ||
         (mtoken == XMLConstants.EXT_1) || (mtoken == XMLConstants.EXT_2))) {
      return true;
    }

    return false;
  }

  // Decodes an extension through the decoder if it supports extensions,
  // otherwise skips it.
  void readExtension(boolean isItem) {
    if (mdecoder.hasExtensions()) {
      mdecoder.decodeExtension(this, isItem);
    } else {
      // Skip the extension's data; the caller moves on to the next token
      if ((mtoken == XMLConstants.EXT_I_0) || (mtoken == XMLConstants.EXT_I_1) || (mtoken == XMLConstants.EXT_I_2)) {
        // inline string extension
        getInlineString();
      } else if ((mtoken == XMLConstants.EXT_T_0) || (mtoken == XMLConstants.EXT_T_1) ||
                 (mtoken == XMLConstants.EXT_T_2)) {
        // integer extension
        getUInt();
      }
    }
  }

  boolean isStringTableRef() {
    if (mtoken == XMLConstants.STR_T) {
      return true;
    } else {
      return false;
    }
  }

  byte getToken() {
    return mtoken;
  }

  int getUInt() {
    int val = 0;

    do {
      val <<= 7;
      val += (mcontent[moffset] & 0x7f);
    } while (mcontent[moffset++] < 0);

    return val;
  }

  private String hexCode(byte v) {
    int nib1 = (v & 0xff) >> 4;
    int nib2 = (v & 0x0f);

    return "" + hexChars[nib1] + hexChars[nib2];
  }

  final XMLNode getCurrent() {
    return mcurrent;
  }
}
