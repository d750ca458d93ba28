package com.media.server.util.wbxml;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.HashMap;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Reads or returns the dtd file if requested. The dtd can be given in an inputs stream by
 * the resolveEntity method. The requester may get the dtd data dynamically. 
 * 
 * At the moment we simply read the dtd content from a class path resource. 
 * 
 * If we cannot find a public Id (publid = null) but only a system idstring then we expect this
 * to be a filename. We resolve systemid="/xml/fta_inbox.dtd" to the file from within the jar file.
 *
 *
 */
public class XMLCatalog implements EntityResolver
{
	private static final XMLCatalog minstance = new XMLCatalog();
    
    private static HashMap<String, String> mxmlStaticCatalog = new HashMap<String, String>();

    private static HashMap<String, DTDInstance> mxmlCatalog = new HashMap<String, DTDInstance>();

	private XMLCatalog()
	{}
	
	/**
	 * Invoked by xml parser about the resolve the publicId and systemId of the element.
	 * 
	 */
	public InputSource resolveEntity(String publicId, String systemId)
	{
		// Registered public ids take precedence; an unregistered public id returns null even when
		// a system id is given.
		if( publicId != null )
		{
			DTDInstance dtd = mxmlCatalog.get(publicId);
			if( dtd != null )
			{
				// see if we got the content cached already.
				String content = dtd.getContent();
				// Content is loaded once, on the first request, and reused afterwards.
				if( content == null )
				{
					// read the file from the resource after a dtd request
					URL url = getSource(dtd.getSystemId());
					if( url != null )
					{
						try (InputStream is = url.openStream()) {
							byte[] buffer = new byte[1024];
							int read = 0;
							byte[] cnt = new byte[0];
							// Reads the whole resource, growing the array by each chunk read.
							while( (read=is.read(buffer, 0, buffer.length)) != -1 )
							{
								int pos = cnt.length;
								byte include[] = new byte[pos+read];
								System.arraycopy(cnt, 0, include, 0, pos);
								System.arraycopy(buffer, 0, include, pos, read);
								cnt = include;
							}
							// Bytes are decoded with the platform default charset.
							dtd.setContent(new String(cnt));
							content = dtd.getContent();
						} catch( IOException ex ) {
							content = null;		// yes, the dtd content cannot be retrieved
						}							
					}
					if( content == null )
					{
						// Yeah, probably we should answer with some useful error, but this is hard to do
						// at this place.
						dtd.setContent(mxmlStaticCatalog.get(publicId));							
						content = dtd.getContent();
						if( content == null )
							return null;
					}
				}
				return new InputSource(new StringReader(content));		// return the entire dtd as answer to the call
			}
		}	
		else
		{
			if( systemId != null )
			{
				if( systemId.startsWith("file://") ) 
					systemId = systemId.substring(7);
				
				// read the file from the resource
				URL url = getSource(systemId);
				String content = null;
				if( url != null )
				{
					try (InputStream is = url.openStream()) {
						byte[] buffer = new byte[1024];
						int read = 0;
						byte[] cnt = new byte[0];
						while( (read=is.read(buffer, 0, buffer.length)) != -1 )
						{
							int pos = cnt.length;
							byte include[] = new byte[pos+read];
							System.arraycopy(cnt, 0, include, 0, pos);
							System.arraycopy(buffer, 0, include, pos, read);
							cnt = include;
						}
						// Not cached, so the resource is read again on every request.
						content = new String(cnt);
					} catch( IOException ex ) {
						content = null;
					}
				}
				if( content != null )
					return new InputSource(new StringReader(content));		// return the entire dtd as answer to the call
			}
		}
		return null;
	}
	 
	public String toString()
	{
		return "[xml catalog] ";
	}
	
	/**
	 * The ref to the singleton object.
	 */
	public static XMLCatalog instance()
	{
		return minstance;   		
	}
    
    /** 
     * Registers a resource for the given public id; its content is loaded on first request.
     */
    public void addResource(String publicId, String systemId)
    {
        // A later registration for the same public id replaces the earlier one and drops its
        // cached content.
        DTDInstance dtd = new DTDInstance(publicId, systemId);
        mxmlCatalog.put(publicId, dtd);
    }
    
    /**
     * Look up a given class path resource and return its url, or null if not found
     * (do not load the file into memory yet).  
     */
    private URL getSource(String resource)
    {
    	// A leading "/" resolves from the class path root; otherwise the name is relative to this
    	// class's package.
    	return XMLCatalog.class.getResource(resource);
    }
    
    /** Represents a single dtd instance. */
    private static class DTDInstance
    {		
        /** Holds the publicId for this resource. */
        String mpublicId;

        /** Holds the systemId for this resource. Something like a URI. */
        String msystemId;

        /** Holds the content in memory for asap answering. */
        String mcontent;

        /** Constructor. */
        DTDInstance(String pubId, String sysId)
        {
            mpublicId = pubId;
            msystemId = sysId;
            mcontent = null;    
        }

        public final String getPublicId() 
        {
            return mpublicId;
        }

        public final void setPublicId(String publicId) 
        {
            mpublicId = publicId;
        }

        public final String getSystemId() 
        {
            return msystemId;
        }

        public final void setSystemId(String systemId) 
        {
            msystemId = systemId;
        }

        public final String getContent() 
        {
            return mcontent;
        }

        public final void setContent(String content) 
        {
            mcontent = content;
        }
    }
}
