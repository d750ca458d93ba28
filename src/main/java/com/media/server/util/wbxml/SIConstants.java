package com.media.server.util.wbxml;

/**
 * Constants related to the Service Indication specification (SI).
 */
public interface SIConstants
{
    /** SI content type */
    public static final String SI_CONTENT_TYPE = "application/vnd.wap.sic";

    /**
     * Top level SI element
     */
    public static final String SI = "si";

    /**
     * Indication element
     */
    public static final String INDICATION = "indication";

    /**
     * Info element
     */
    public static final String INFO = "info";

    /** Item element */
    public static final String ITEM = "item";

    /**
     * SI action attribute
     */
    public static final String ACTION = "action";

    /**
     * SI created attribute
     */
    public static final String CREATED = "created";

    /**
     * SI href attribute
     */
    public static final String HREF = "href";

    /**
     * SI expires attribute
     */
    public static final String SI_EXPIRES = "si-expires";

    /**
     * SI id attribute
     */
    public static final String SI_ID = "si-id";

    /**
     * SI "class" attribute used in INFO element's child ITEM element
     */
    public static final String CLASS = "class";

    /**
     * Well known attribute values defined in the SI specification
     */

    public static interface ACTION_ATTRIBUTE
    {
        /**
         * Values of the SI action attribute. SIMessage uses SIGNAL_MEDIUM when no action is given.
         */
        String SIGNAL_NONE = "signal-none";

        String SIGNAL_LOW = "signal-low";

        String SIGNAL_MEDIUM = "signal-medium";

        String SIGNAL_HIGH = "signal-high";

        String DELETE = "delete";
    }

    /**
     * Each value ends in "/", so it only matches a domain that is followed by a path.
     */
    public static interface DOMAIN_ATTRIBUTE
    {
        /* Domain values for the href attribute. */

        /** Aimed to compress a typical url which starts with ".com/".. */
        public static final String COM = ".com/";

        /** Aimed to compress a typical url which starts with ".org/".. */
        public static final String ORG = ".org/";

        /** Aimed to compress a typical url which starts with ".edu/".. */
        public static final String EDU = ".edu/";

        /** Aimed to compress a typical url which starts with ".net/".. */
        public static final String NET = ".net/";
    }

    /**
     * HTTP is a prefix of HTTP_WWW, and HTTPS of HTTPS_WWW, so a URL starting with the longer form
     * also starts with the shorter one.
     */
    public static interface HREF_ATTRIBUTE
    {

        /* Scheme values for the href attribute. */

        /** * Aimed to compress a typical url which starts with "http://".. */
        public static final String HTTP = "http://";

        /**
         * * Aimed to compress a typical url which starts with "http://www..
         */
        public static final String HTTP_WWW = "http://www.";

        /**
         * * Aimed to compress a typical url which starts with * "https://".. */
        public static final String HTTPS = "https://";

        /**
         * * Aimed to compress a typical url which starts with * "https://www.". */
        public static final String HTTPS_WWW = "https://www.";

    }

}
