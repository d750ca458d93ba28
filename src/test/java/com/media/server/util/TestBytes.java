package com.media.server.util;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Test helper: builds bytes from "02 05 'xyz' 00" (hex bytes and quoted ASCII text) and prints
 * bytes the same way, so that failed comparisons show readable hex; and runs a check in threads.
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

    /** Runs the check 2000 times in each of four threads; true when every run was true. */
    public static boolean inThreads(Callable<Boolean> check) throws Exception {
        Callable<Boolean> runs = () -> {
            boolean ok = true;
            for (int i = 0; i < 2000; i++) {
                ok &= check.call();
            }
            return ok;
        };
        ExecutorService pool = Executors.newFixedThreadPool(4);
        try {
            boolean ok = true;
            for (Future<Boolean> f : pool.invokeAll(Collections.nCopies(4, runs))) {
                ok &= f.get();
            }
            return ok;
        } finally {
            pool.shutdown();
        }
    }

    /** Normalizes a spec to the form hex() prints. */
    public static String hex(String spec) {
        return hex(of(spec));
    }
}
