package com.media.server.common.exception;

/**
 * Base of the server's exceptions. Unchecked, so compiler and encoder failures need no throws
 * clause.
 */
public class BaseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public BaseException(final String msg) {
        super(msg);
    }

    public BaseException(final String msg, final Throwable cause) {
        super(msg, cause);
    }
}
