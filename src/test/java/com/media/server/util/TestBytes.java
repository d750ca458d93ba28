package com.media.server.util;

import java.nio.charset.StandardCharsets;

/**
 * Test helper: builds bytes from "02 05 'xyz' 00" (hex bytes and quoted ASCII text) and prints
 * bytes the same way, so that failed comparisons show readable hex.
 */
public final class TestBytes {

    private TestBytes() {
    }

    public static byte[] of(String spec) {
        StringBuilder hex = new StringBuilder();
        String[] parts = spec.split("'");
        for (int i = 0; i < parts.length; i++) {
            if (i % 2 == 0) {
                hex.append(parts[i]);
            } else {
                for (byte b : parts[i].getBytes(StandardCharsets.US_ASCII)) {
                    hex.append(String.format(" %02X ", b));
                }
            }
        }
        String[] tokens = hex.toString().trim().split("\\s+");
        byte[] result = new byte[tokens.length];
        for (int i = 0; i < tokens.length; i++) {
            result[i] = (byte) Integer.parseInt(tokens[i], 16);
        }
        return result;
    }

    public static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X ", b));
        }
        return sb.toString().trim();
    }

    /** Normalizes a spec to the form hex() prints. */
    public static String hex(String spec) {
        return hex(of(spec));
    }
}
