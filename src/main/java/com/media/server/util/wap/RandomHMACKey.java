/*
 * Produces random strings of decimal digits using SecureRandom. One shared five-digit string is
 * reused until five minutes have passed since it was made. The static fields timeMark and cacheStr
 * hold that shared value. A request for any other length gets a fresh string and leaves the cache
 * unchanged.
 */
package com.media.server.util.wap;

import java.security.SecureRandom;
import java.util.Random;

public class RandomHMACKey {

    private static final byte[] TARGET_BYTES = new byte[]{'0', '1', '2', '3',
            '4', '5', '6', '7', '8', '9'};

    private static final int BOUND = 10;

    private static int DEFAULT_LENGTH = 5;

    /**
     * 5 * 60 * 1000 = 300000 ms, so the cached string lives five minutes.
     */
    private static long LIFE_SPAN = 5 * 60 * 1000;
    
    private static final Random rand = new SecureRandom();

    private static long timeMark = System.currentTimeMillis() + LIFE_SPAN;
    
    private static String cacheStr = generateRandomString(DEFAULT_LENGTH);

    public static String getRandomString() {
        return getRandomString(DEFAULT_LENGTH);
    }

    public static String getRandomString(final int length) {
        // Zero or a negative length falls back to five, so getRandomString(0) also returns the
        // cached string.
        final int randomLength = (length > 0) ? length : DEFAULT_LENGTH;
        if (randomLength != DEFAULT_LENGTH) {
            return generateRandomString(randomLength);
        }
        long now  =  System.currentTimeMillis();        
        if (now < timeMark) {
	        return cacheStr;
        }
        timeMark = now + LIFE_SPAN;
        cacheStr = generateRandomString(randomLength);
        return cacheStr;
    }

    private static String generateRandomString(final int length) {
        final byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            // nextInt(10) yields 0..9, and each value picks one ASCII digit.
            final int index = rand.nextInt(BOUND);
            bytes[i] = TARGET_BYTES[index];
        }
        return new String(bytes);
    }

}
