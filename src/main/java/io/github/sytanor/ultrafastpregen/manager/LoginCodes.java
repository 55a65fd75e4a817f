package io.github.sytanor.ultrafastpregen.manager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;

/** The one-time login code: a short code, not the token itself. */
final class LoginCodes {
    /** How long a code stays valid. */
    static final int LIFETIME_MINUTES = 10;

    /** Wrong tries before the code is dropped. */
    private static final int MAX_WRONG = 10;

    /**
     * 31 symbols, leaving out I, L, O, 0 and 1. Eight draws give 31^8, about 8.5 × 10^11 codes.
     */
    private static final String LETTERS = "ABCDEFGHJKMNPQRSTUVWXYZ23456789";

    private final SecureRandom random = new SecureRandom();
    private String code;
    private long expires;
    private int wrong;

    /** Issues a new code; the previous one dies. */
    synchronized String next() {
        StringBuilder letters = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            letters.append(LETTERS.charAt(random.nextInt(LETTERS.length())));
        }
        code = letters.toString();
        // 10 minutes is 600,000 ms from issue.
        expires = System.currentTimeMillis() + LIFETIME_MINUTES * 60_000L;
        wrong = 0;
        return code;
    }

    /** Whether the code passes, burning it once it has passed, has expired or has
     *  been guessed wrong too often. */
    synchronized boolean use(String given) {
        if (code == null || System.currentTimeMillis() > expires) {
            code = null;
            return false;
        }
        // Trimming and upper-casing accept a code typed in lower case. isEqual compares without
        // stopping at the first differing byte.
        byte[] typed = given.trim().toUpperCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8);
        if (MessageDigest.isEqual(code.getBytes(StandardCharsets.UTF_8), typed)) {
            code = null;
            return true;
        }
        // The tenth wrong try drops the code, and only next() makes a new one.
        if (++wrong >= MAX_WRONG) {
            code = null;
        }
        return false;
    }
}
