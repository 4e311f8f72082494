package com.torvovik.totk.setup;

import java.util.UUID;

/** A single-use token, valid for 30 seconds after it is issued. */
final class UpdateAuthorization {
    private static String token;
    private static long expires;

    private UpdateAuthorization() {}

    static synchronized String issue() {
        // A new token replaces any earlier one, which then no longer matches.
        token = UUID.randomUUID().toString();
        // Thirty seconds is 30,000,000,000 nanoseconds.
        expires = System.nanoTime() + 30_000_000_000L;
        return token;
    }

    static synchronized boolean consume(String candidate) {
        if (candidate == null || !candidate.equals(token)) return false;
        // The token is cleared even when it has expired, so each token can be tried only once.
        token = null;
        // Compared by subtraction so that nanoTime() overflow does not matter.
        return System.nanoTime() - expires < 0;
    }
}
