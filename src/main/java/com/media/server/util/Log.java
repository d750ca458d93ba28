/*
 * Wraps one commons-logging logger for each getInstance call, creating a new wrapper every time.
 * Each level method passes the message straight on.
 */
package com.media.server.util;

import org.apache.commons.logging.LogFactory;

/**
 * The server's logger, handing on to commons-logging.
 */
public class Log {

    private final org.apache.commons.logging.Log log;

    private Log(Class<?> clazz) {
        log = LogFactory.getLog(clazz);
    }

    public static Log getInstance(Class<?> clazz) {
        return new Log(clazz);
    }

    public void debug(String msg) {
        log.debug(msg);
    }

    public void warn(String msg) {
        log.warn(msg);
    }

    public void error(String msg) {
        log.error(msg);
    }

    public void fatal(String msg) {
        log.fatal(msg);
    }
}
