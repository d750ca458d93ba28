package com.media.server.util.wbxml;

import java.util.ArrayList;

/**
 * An element node of the SAX parser tree. 
 *
 */
public class XMLBuilderNode implements XMLNode 
{
    /**
     * Holds the value for this node.
     */
    private String mvalue = "";

    /**
     * Holds the opaque value of this node if it is an opaque content node.
     */
    private byte[] mopaqueValue;
    
    /**
     * Holds the parent of this node.
     */
    private XMLNode mparent;

    /**
     * Allows to identify if this node is a tag or an text node.
     */
    private boolean misTag = false;
       
    /**
     * List of child nodes.
     */
    private ArrayList<XMLNode> children = new ArrayList<XMLNode>();
    
    /**
     * Holds the attributes of this node.
     */
    private ArrayList<Attribute> attributes = new ArrayList<Attribute>();

    /**
     * Holds the current attribute during creation of an node with attribute.
     */ 
    private Attribute mcurrentAttribute;
    
    /**
     * Creates a new node.
     * 
     * @param element is the elements content
     * @param tag identifies if the node is a tag or an text content node
     */
    public XMLBuilderNode(String element, boolean tag)
    {
        // With tag false this is a text node and toString prints only the value.
        this.mvalue = element;
        this.misTag = tag;
    }
    
    /**
     * Constructor.
     */
    private XMLBuilderNode(String value, XMLNode parent)
    {
    	mvalue = value;
    	mparent = parent;
        misTag = false;
    }
    
    /**
     * Constructor.
     */
    private XMLBuilderNode(byte[] value, XMLNode parent)
    {
    	mopaqueValue = value;
    	mparent = parent;
        misTag = false;
    }
    
    /**
     * Returns the value of this node. If this element was not specified
     * by a tag, it returns the text content of this node. 
     */
    public String getValue()
    {
        return mvalue;
    }
    
    /**
     * Adds the given node as sub node.
     * @param subElement must be set
     */
    public XMLNode addChild(XMLNode subElement)
    {
    	// Only this node's child list is updated when the parent is set.
    	subElement.setParent(this);
        children.add(subElement);
        return subElement;
    }
    
    /**
     * Returns the parent.
     */
    public XMLNode getParent()
    {
    	return mparent;
    }
    
    /**
     * Set the parent of this node.
     */
    public void setParent(XMLNode parent)
    {
    	mparent = parent;
    }
        
    /**
     * Adds the given string as a text child node. A tag may contain more than
     * one string; each one becomes a separate child at the same tree level. 
     */
    public void addTextContent(String value)
    {
    	children.add(new XMLBuilderNode(value, this));
    }
    
    /**
     * Adds the given opaque value stream for this node.
     */
    public void addOpaqueContent(byte[] opaqueValue)
    {
    	// The child keeps an empty value and toString prints it as "Opaque Value".
    	children.add(new XMLBuilderNode(opaqueValue, this));
    }
    
    
    /**
     * Adds an attribute to this node.
     */
    public void addAttribute(Attribute attr)
    {
        // Later addAttributeValue calls append to this attribute, so one must be added before any
        // value is.
        mcurrentAttribute = attr;
        attributes.add(attr);
    }

    /**
     * Adds the given string to the current attribute's value.
     */
    public void addAttributeValue(String val)
    {
        String cv = mcurrentAttribute.getValue();
    	// A null value is treated as empty before appending.
    	if( cv==null ) cv = "";
        mcurrentAttribute.setValue(cv + val);
    }

    /**
     * Add to char as attribut value. Used when parsing entities, and to add 
     * the default charcters to attribute values (like . + - , ;). 
     */
    public void addAttributeValue(char ch)
    {
        String cv = mcurrentAttribute.getValue();
    	if( cv==null ) cv = "";
        mcurrentAttribute.setValue(cv+ch);
    }
    
    /** 
     * Sometimes a node will be considered to be a tag, but will have normal 
     * text as value and no attributes or nested nodes.
     * 
     * @return true if this is a text node
     */
    public boolean isTextOnly()
    {
        return !misTag;
    }
    
    /**
     * Builds a string representation of this node inklusive all stored nodes...
     */
    public String toString()
    {
        
        // Text and opaque nodes print without tags.
        if( isTextOnly() )
            return mopaqueValue!=null? "Opaque Value\n" : mvalue + "\n";
        
        // go for this node
        StringBuilder attr = new StringBuilder();
        if( attributes != null )
        {
            for(int i = 0;i < attributes.size();i++)
            {
                attr.append(" ");
                attr.append(attributes.get(i));
            }
        }
        
        // A node without children prints as self-closing, even with attributes.
        if( children.isEmpty() )
            return "<" + mvalue + attr + "/>\n";
        
        StringBuilder result = new StringBuilder();
        result.append("<");
        result.append(mvalue);
        result.append(attr);
        result.append(">\n");

        for(int i = 0;i < children.size();i++) 
            result.append(children.get(i));

        result.append("</");
        result.append(mvalue);
        result.append(">\n");
        
        return result.toString();
    }
}
