package com.media.server.util.wap;

import javax.crypto.SecretKey;

/**
 * Raw bytes implementation of the javax.crypto.SecretKey interface.
 */
public class RawSecretKey implements SecretKey {

    private static final long serialVersionUID = 8769397906868360305L;
    /*
     * (non-Javadoc) @see javax.crypto.SecretKey#getFormat()
     */
    private static final String KEY_FORMAT = "RAW";

    /**
     * Algorithm name reported for this key.
     */
    private final String m_algorithm;

    /**
     * The key bytes.
     */
    private final byte[] m_keyBytes;

    /**
     * Constructs a new secret key.
     * 
     * @param algorithm
     *            The requested algorithm for this key.
     * @param keyBytes
     *            The key bytes.
     */
    public RawSecretKey(final String algorithm, final byte[] keyBytes) {
        // Stored as given and not checked against the key bytes; WAPUtils passes "RAW".
        m_algorithm = algorithm;
        // Copied here and again in getEncoded, so later changes to the caller's array or the
        // returned array never alter the key. A null keyBytes throws here.
        m_keyBytes = keyBytes.clone();
    }

    /*
     * (non-Javadoc) @see javax.crypto.SecretKey#getAlgorithm()
     */
    @Override
    public String getAlgorithm() {
        return m_algorithm;
    }

    /*
     * (non-Javadoc) @see javax.crypto.SecretKey#getFormat()
     */
    @Override
    public String getFormat() {
        return KEY_FORMAT;
    }

    /*
     * (non-Javadoc) @see javax.crypto.SecretKey#getEncoded()
     */
    @Override
    public byte[] getEncoded() {
        return m_keyBytes.clone();
    }

}
