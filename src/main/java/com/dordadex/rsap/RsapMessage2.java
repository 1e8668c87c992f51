package com.dordadex.rsap;

/**
 * The licence server's signed data as "response|nonce|package|valid until (ms)"; a missing or
 * unreadable validity reads as 0.
 */
public class RsapMessage2 {
    private final long validUntil;

    public RsapMessage2(String signedData) {
        // split drops trailing empty fields, so "0|7|pkg|" has three fields and a validity of 0.
        // "0|7|pkg|60000" gives 60000.
        String[] fields = signedData.split("\\|");
        long until = 0;
        try {
            until = fields.length > 3 ? Long.parseLong(fields[3]) : 0;
        } catch (NumberFormatException e) {
            // no validity
        }
        validUntil = until;
    }

    public long getValidUntil() {
        return validUntil;
    }
}
