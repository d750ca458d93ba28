package com.media.server.util.wbxml;

/*
 + XML Node module
 + Interface definition for the XML node tree, simplifying the compilation and parsing 
 + from and to XML
 */

public interface XMLNode
{ 
    /**
     * Tree node. Text, opaque bytes and attribute values are added piece by piece.
     */
    public XMLNode addChild(XMLNode child);

    public XMLNode getParent();

    public void setParent(XMLNode parent);

    public void addTextContent(String content);

    public void addOpaqueContent(byte[] content);

    public void addAttribute(Attribute attr);

    public void addAttributeValue(String value);

    public void addAttributeValue(char value);
}
