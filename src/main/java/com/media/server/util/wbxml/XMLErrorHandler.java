package com.media.server.util.wbxml;

import com.media.server.util.Log;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * Only logs. No method rethrows, so recoverable errors reported here do not stop the parse.
 */
public class XMLErrorHandler implements ErrorHandler 
{
  private Log mlogger = Log.getInstance(getClass());

  /**
   * The given logger replaces the default one.
   */
  public XMLErrorHandler(final Log logger) 
  {
    mlogger = logger;
  }

	/*!----------------------------------------------------------------------------------------------
	Logs the SAX exception as an error.
	%arguments
		sax -	#SAXParseException thrown by the parser
	%end arguments
	----------------------------------------------------------------------------------------------*/
  public void error(final SAXParseException sax) 
  {
    mlogger.error("Parsing error:" + sax.getMessage());
  }

	/*!----------------------------------------------------------------------------------------------
	Logs the SAX exception as a fatal error.
	%arguments
		sax -	#SAXParseException thrown by the parser
	%end arguments
	----------------------------------------------------------------------------------------------*/
  public void fatalError(final SAXParseException sax) 
  {
    mlogger.fatal("Parsing error:" + sax.getMessage());
  }

	/*!----------------------------------------------------------------------------------------------
	Logs the SAX exception as a warning.
	%arguments
		sax - 	#SAXParseException thrown by the parser
	%end arguments
	----------------------------------------------------------------------------------------------*/
  public void warning(final SAXParseException sax) 
  {
    mlogger.warn("Parsing warning:" + sax.getMessage());
  }
}
