package com.media.server.util.wbxml;

/*
 + XML Node module
 + Interface definition for the XML node tree, simplifying the compilation and parsing 
 + from and to XML
 */

public interface XMLNodeFactory
{
    /**
     * Creates an XMLNode for the given element name.
     */
    public XMLNode makeNode(String name);
}
