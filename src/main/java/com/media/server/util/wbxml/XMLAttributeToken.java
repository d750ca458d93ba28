package com.media.server.util.wbxml;

public class XMLAttributeToken {
    
	private int mtoken;

	private int mvaluePrefixLength;

	private int mattributePage;
    
    /**
     * Constructor.
     */
    public XMLAttributeToken(int token, int valuePrefixLength, int attributePage) {
        mtoken = token;
        mvaluePrefixLength = valuePrefixLength;
        mattributePage = attributePage;
    }

    final int getToken() {
        return mtoken;
    }

    final int getValuePrefixLength() {
        return mvaluePrefixLength;
    }

    final int getAttributePage() {
        return mattributePage;
    }
    
    /**
     * Returns "this" token, if the given token is null, the given token is smaller, or values like 'mailto:' have a higher priority on 
     * the given (e.g. on action=mailto:bla). Compares and returns either "this" or the given token. 
     */
    XMLAttributeToken compare(XMLAttributeToken token, int attrPage) {
    	// Picks the better of two candidates: the longer value prefix wins because it covers more
    	// of the attribute text; on equal length the one on attrPage wins, which avoids a page
    	// switch; otherwise this one.
    	if( token==null )										// none given; return the other one 
    		return this;
    	if( mvaluePrefixLength > token.mvaluePrefixLength ) 	// ie mailto: > action=
    		return this;
    	if( mvaluePrefixLength == token.mvaluePrefixLength )	// equal size values like http://, https=, ..
    	{														
    		if( mattributePage == attrPage )					// same page always preferred 
    			return this;
    		if( token.mattributePage == attrPage ) 				// token on same page preferred
    			return token;
    		return this;										// unspecific, take this
    	}
    	return token;
    }
}
