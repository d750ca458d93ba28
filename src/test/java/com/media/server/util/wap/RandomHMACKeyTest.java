/*
 * Checks that the default key is five digits and repeats across calls, and that length 0 gives
 * that same key. A requested length of 40 gives different digits on each call.
 */
package com.media.server.util.wap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RandomHMACKeyTest {

    @Test
    public void defaultLengthIsCachedOtherLengthsAreFresh() {
        String key = RandomHMACKey.getRandomString();
        assertTrue(key, key.matches("[0-9]{5}"));
        assertEquals(key, RandomHMACKey.getRandomString());
        assertEquals(key, RandomHMACKey.getRandomString(0));
        String longer = RandomHMACKey.getRandomString(40);
        assertTrue(longer, longer.matches("[0-9]{40}"));
        assertTrue(!longer.equals(RandomHMACKey.getRandomString(40)));
    }
}
