package com.media.server.util.wbxml;

import com.media.server.common.exception.BaseException;

/** Class thrown when the XML compilation process failes for some reason.
 *
 */
public class XMLCompilerException extends BaseException
{
	/**
	 * Thrown for any compile failure, including parse errors and unknown tags or attributes.
	 */
	private static final long serialVersionUID = 4664280585708088129L;

	public XMLCompilerException(final String msg) 
	{
    	super(msg);
	}
	public XMLCompilerException(final String msg, final Throwable e)
	{
		super(msg, e);
	}
}
