package com.media.server.util.wap;

import static com.media.server.util.TestBytes.hex;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WAPUtilsTest {

    @Test
    public void networkSecretsAndDigitHash() {
        assertEquals("19 32 54", hex(WAPUtils.getGSMNetworkSecret("12345")));
        assertEquals("11 32 F4", hex(WAPUtils.getGSMNetworkSecret("1234")));
        assertEquals("01 0A 0F", hex(WAPUtils.getCDMANetworkSecret("1A", "f")));
        assertEquals("50", WAPUtils.decimalDigitHash(new byte[] {(byte) 255, 10, 0}, 2));
    }
}
