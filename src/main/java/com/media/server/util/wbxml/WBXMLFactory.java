/*
 * Reads WBXML settings from XML resources on the classpath with a validating, namespace-aware SAX
 * parser and holds them in one instance created when the class loads. The main config registers
 * charset codes, names and aliases with WBXMLCharset and collects encoder entries, each a class
 * name plus a definition resource. After that parse ends, each entry creates its class if it
 * implements WBXML. It then parses the definition into that object through a second handler bound
 * to it, filling the version, public and system ids, MIME types and the tag, attribute and
 * attribute-value tables, and calls its initialize. IO, SAX and parser setup errors become
 * XMLCompilerException thrown from the constructor.
 */
package com.media.server.util.wbxml;

import com.media.server.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The factory for {@link WBXML} instances.
 * The WBXMLFactory loads the defined charsets and {@link WBXML} encoders from XML definitions.
 * The encoders can be retrieved with this factory.
 */
public class WBXMLFactory {

  /**
   * the filename of the default configuration
   */
  private static String DEFAULT_CONFIG = "/xml/wbxml.xml";

  /**
   * a singleton WBXMLFactory instance
   */
  private static WBXMLFactory minstance = new WBXMLFactory();

  /**
   * the encoders ArrayList
   */
  private ArrayList<Encoder> mencoders;

  /**
   * the private WBXMLFactory Constructor
   */
  private WBXMLFactory() {
    // The list must exist before the parse, because the handler's endElement for "encoder" appends
    // to it.
    mencoders = new ArrayList<Encoder>();
    initialize(DEFAULT_CONFIG);
  }

  /**
   * gets the WBXMLFactory instance
   * @return the WBXMLFactory instance
   */
  public static WBXMLFactory getInstance() {
    // The instance is built eagerly in a static field, so a config error surfaces when this class
    // is first loaded.
    return minstance;
  }

  /**
   * initializes the factory with the given config resource.
   */
  private void initialize(String fileName) {
    try {

      // The leading "/" makes the resource path resolve from the classpath root rather than this
      // package.
      BufferedInputStream bis = new BufferedInputStream(getClass().getResourceAsStream(fileName));
      SAXParserFactory dFactory = SAXParserFactory.newInstance();
      // Validation makes the parser check the file against the DTD it declares.
      dFactory.setValidating(true);
      dFactory.setNamespaceAware(true);
      SAXParser parser = dFactory.newSAXParser();
      DefaultHandler handler = new XMLHandler();
      parser.parse(new InputSource(bis), handler);

      // Encoders are built only after the whole config is read, so each entry already has both its
      // class and its definition.
      Iterator<Encoder> it = mencoders.iterator();

      while (it.hasNext()) {
        Encoder e = it.next();
        e.initialize();

      }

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
   * configures an encoder with these config.
   */
  private void configure(WBXML encoder, String defs) {

    try {

      BufferedInputStream bis = new BufferedInputStream(WBXMLFactory.class.getResourceAsStream(defs));
      SAXParserFactory dFactory = SAXParserFactory.newInstance();
      dFactory.setValidating(true);
      dFactory.setNamespaceAware(true);
      SAXParser parser = dFactory.newSAXParser();
      // Binding the encoder here lets definition elements such as tag or version write into it;
      // the main-config handler has none.
      DefaultHandler handler = new XMLHandler(encoder);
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
   * Converts a hex value as String in a int value, starts with or without 0x.
   */
  private int getHexValue(String val) {

    // Missing or unparseable input yields -1, which the getEncoding methods below turn into null.
    // For example, "0x05" gives 5, "1F" gives 31 and "zz" gives -1.
    int i = -1;

    try {
      if (val != null) {

        if (val.startsWith("0x")) {
          i = Integer.parseInt(val.substring(2), 16);
        } else {
          i = Integer.parseInt(val, 16);
        }
      }
    } catch (NumberFormatException e) {
    }

    return i;
  }

  /**
   * Converts a decimal value as String in a int value, -1 if missing or invalid.
   */
  private int getInt(String val) {
    // Same -1 convention as getHexValue, used for code pages; for example, "2" gives 2 and "x"
    // gives -1.
    int i = -1;

    try {
      if (val != null) {
        i = Integer.parseInt(val);
      }
    } catch (NumberFormatException e) {
    }

    return i;
  }

  /**
   * Converts a boolean value as String in a boolean value, defVal if missing.
   */
  private boolean getBoolean(String val, boolean defVal) {

    // Boolean.parseBoolean is true only for "true" in any letter case, so "yes" gives false.
    if (val == null) {
      return defVal;
    }

    return Boolean.parseBoolean(val);
  }

  /**
   * The xml handler for parsing the config definitions.
   */
  class XMLHandler extends DefaultHandler {
    /**
     * mcurrent is the encoder entry being built from the main config, while mencoder is the target
     * of a definition file; the other fields carry start-element data until the matching end
     * element.
     */
    private Encoder mcurrent;
    private char[] mbuffer;
    private int mcurrentPos;
    private int mcharsetEncoding;
    private int mpublicId;
    private String mcharset;
    private WBXML mencoder;
    private Tag mtag;
    private Attribute mattribute;
    private Prefix mprefix;
    private AttributeValue mattrValue;

    XMLHandler() {
      // Text arriving between two element boundaries collects here until getContent reads it and
      // resets the position.
      mbuffer = new char[2 * 1024];
      mcurrentPos = 0;
      mcharsetEncoding = -1;
    }

    XMLHandler(WBXML encoder) {
      this();
      mencoder = encoder;
    }

    /*
     * (non-Javadoc)
     * @see org.xml.sax.ContentHandler#startElement(java.lang.String, java.lang.String, java.lang.String,
     * org.xml.sax.Attributes)
     */
    @Override
    public void startElement(String uri, String local, String qName, Attributes attrs) {

      // Reading content at a start tag clears the buffer, so it holds only the text that came
      // before this child element.
      String cnt = getContent();

      if (qName.equals("encoder")) {
        mcurrent = new Encoder();

      } else if (qName.equals("charset")) {

        String val = attrs.getValue("encoding");
        mcharsetEncoding = getHexValue(val);

      } else if (qName.equals("tag")) {
        mtag = new Tag(getBoolean(attrs.getValue("empty"), false), getInt(attrs.getValue("codepage")),
            getHexValue(attrs.getValue("encoding")));
      } else if (qName.equals("attribute")) {
        mattribute = new Attribute(getInt(attrs.getValue("codepage")), getHexValue(attrs.getValue("encoding")));
      } else if (qName.equals("prefix")) {

        // On the first prefix of an attribute, the text before it is the attribute name. That name
        // is stored for every prefix, and the bare attribute is registered too if it has its own
        // encoding.
        if (mprefix == null) {
          mattribute.setName(cnt);

          if (mattribute.getEncoding() != null) {
            mencoder.addAttribute(mattribute.getCodePage(), mattribute.getEncoding(), mattribute.getName());
          }
        }

        // Setting mprefix marks that prefixes were seen, so later prefixes and the attribute's end
        // skip the bare registration.
        mprefix = new Prefix(getHexValue(attrs.getValue("encoding")),
            getBoolean(attrs.getValue("expectValue"), false));
      } else if (qName.equals("attribute-value")) {
        mattrValue = new AttributeValue(getInt(attrs.getValue("codepage")),
            getHexValue(attrs.getValue("encoding")));
      } else if (qName.equals("publicid")) {
        mpublicId = getHexValue(attrs.getValue("encoding"));
      }
    }

    /*
     * (non-Javadoc)
     * @see org.xml.sax.ContentHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public void endElement(String uri, String local, String qName) {
      // Text since the last boundary, which is the element's own text when it has no children.
      String cnt = getContent();

      if (qName.equals("encoder")) {
        mencoders.add(mcurrent);
        mcurrent = null;
      } else if (qName.equals("class")) {
        mcurrent.setClazz(cnt);
      } else if (qName.equals("definition")) {
        mcurrent.setDefinition(cnt);
      } else if (qName.equals("name")) { // charset name
        mcharset = cnt;
        // Pairs the name with the code read from the enclosing charset's start tag.
        WBXMLCharset.getInstance().addCharEncoding(mcharsetEncoding, mcharset);
      } else if (qName.equals("alias")) { // charset alias
        // The alias attaches to the most recent name, so a name must come before its aliases.
        WBXMLCharset.getInstance().addCharEncodingAlias(mcharset, cnt);
      } else if (qName.equals("version")) {
        mencoder.setVersion(cnt);
      } else if (qName.equals("publicid")) {
        // Joins the numeric code taken at the start tag with the textual public id.
        mencoder.setPublicId(mpublicId, cnt);
      } else if (qName.equals("systemid")) {
        mencoder.setSystemId(cnt);
      } else if (qName.equals("decoded")) {
        mencoder.setTextualMimeType(cnt);
      } else if (qName.equals("encoded")) {
        mencoder.setWbxmlMimeType(cnt);
      } else if (qName.equals("tag")) {
        // The tag's text is its name; Tag.getEncoding adds the content bit.
        mencoder.addTag(mtag.getCodePage(), mtag.getEncoding(), cnt);
        mtag = null;
      } else if (qName.equals("attribute")) {

        // Only attributes without prefixes register here, since prefixed ones were registered when
        // their first prefix began.
        if (mattribute.getEncoding() != null && mprefix == null) {
          mencoder.addAttribute(mattribute.getCodePage(), mattribute.getEncoding(), cnt);
        }

        // Clearing mprefix lets the next attribute's first prefix be detected again.
        mattribute = null;
        mprefix = null;
      } else if (qName.equals("prefix")) {
        // Each prefix registers the attribute name under the prefix's own encoding, with the
        // prefix text and the expectValue flag.
        mencoder.addAttribute(mattribute.getCodePage(), mprefix.getEncoding(),
            mattribute.getName(), cnt, mprefix.getExpectValue());
      } else if (qName.equals("attribute-value")) {
        mencoder.addAttributeValue(mattrValue.getCodePage(), mattrValue.getEncoding(), cnt);
        mattrValue = null;
      }

    }

    public void characters(char[] ch, int start, int length) {

      if (ch != null) {
        // Appends at mcurrentPos, because SAX may split one text run over several calls.
        System.arraycopy(ch, start, mbuffer, mcurrentPos, length);
        mcurrentPos += length;
      }
    }

    public void ignorableWhitespace(char[] ch, int start, int length) {
    }

    public void processingInstruction(String target, String data) {
    }

    /**
     * Per SAX, null tells the parser to open the entity from its system identifier as usual.
     */
    public InputSource resolveEntity(String publicId, String systemId) {
      return null;
    }

    String getContent() {
      String s = new String(mbuffer, 0, mcurrentPos);
      mcurrentPos = 0;
      // Trimming drops indentation, and an element with no text gives "".
      return s.trim();
    }
  }

  /**
   * represents encoder definitions
   */
  private class Encoder {

    private String mclazz;
    private String mdefinition;
    private WBXML minstance;

    Encoder() {
    }

    Encoder(String clazz, String definition) {
      this.mclazz = clazz;
      this.mdefinition = definition;
    }

    public final String getClazz() {
      return mclazz;
    }

    public final void setClazz(String clazz) {
      this.mclazz = clazz;
    }

    public final String getDefinition() {
      return mdefinition;
    }

    public final void setDefinition(String definition) {
      this.mdefinition = definition;
    }

    /**
     * Needs an accessible no-argument constructor. Classes not implementing WBXML are passed over,
     * and any exception is logged rather than thrown, so the other encoders still load.
     */
    public void initialize() {
      try {
        Class<?> clazz = Class.forName(mclazz);

        if (WBXML.class.isAssignableFrom(clazz)) {
          this.minstance = (WBXML) clazz.newInstance();
          // The definition must be applied before the encoder's own initialize runs.
          configure(minstance, mdefinition);
          minstance.initialize();
        }

      } catch (Exception e) {
        Log.getInstance(WBXMLFactory.class).error("Encoder " + mclazz + " not loaded: " + e);
      }
    }
  }

  /**
   * Holds a tag's code page and encoding until its end element supplies the name.
   */
  private class Tag {
    private boolean mempty;
    private int mencoding;
    private int mcodePage;

    Tag(boolean empty, int codepage, int encoding) {
      mempty = empty;
      mencoding = encoding;
      mcodePage = codepage;
    }

    public final boolean getEmpty() {
      return mempty;
    }

    public final Byte getEncoding() {

      if (mencoding == -1) {
        return null;
      }

      // Empty tags keep their code, for example 0x05 stays 0x05.
      if (mempty) {
        return (byte) mencoding;
      }

      // Tags with content get bit 0x40, so 0x05 becomes 0x45; the byte cast keeps only the low
      // eight bits.
      return (byte) (0x40 | mencoding);
    }

    public final int getCodePage() {
      return mcodePage;
    }
  }

  /**
   * Holds an attribute's code page, encoding and, once a prefix appears, its name.
   */
  private class Attribute {
    private int mencoding;
    private int mcodePage;

    private String mname;

    Attribute(int codePage, int encoding) {
      mencoding = encoding;
      mcodePage = codePage;
    }

    public final Byte getEncoding() {

      // -1 becomes null so callers can skip registration; other values keep only their low byte.
      return mencoding == -1 ? null : Byte.valueOf((byte) mencoding);
    }

    public final int getCodePage() {
      return mcodePage;
    }

    public final String getName() {
      return mname;
    }

    public final void setName(String name) {
      mname = name;
    }
  }

  /**
   * Holds a prefix's encoding and whether a value is expected after it.
   */
  private class Prefix {
    private int mencoding;
    private boolean mexpectValue;

    Prefix(int encoding, boolean expectValue) {
      mencoding = encoding;
      mexpectValue = expectValue;
    }

    public final Byte getEncoding() {
      return mencoding == -1 ? null : Byte.valueOf((byte) mencoding);
    }
    public final boolean getExpectValue() {
      return mexpectValue;
    }

  }

  /**
   * Holds the code page and encoding for one attribute-value entry.
   */
  private class AttributeValue {
    private int mcodePage;
    private int mencoding;

    AttributeValue(int codepage, int encoding) {
      mcodePage = codepage;
      mencoding = encoding;
    }

    public final Byte getEncoding() {
      return mencoding == -1 ? null : Byte.valueOf((byte) mencoding);
    }

    public final int getCodePage() {
      return mcodePage;
    }

  }
}
