package com.torvovik.totk;

/**
 * Which characters and lengths a text field accepts, as one predicate shared
 * by every way text can enter.
 */
public final class TextRules {
    /** Most UTF-16 code units the text may hold; at least 1. */
    public final int maxUnits;

    /** Fewest UTF-16 code units an acceptable text holds. */
    public final int minUnits;

    /** Whether only ASCII digits are allowed. */
    public final boolean digitsOnly;

    /** Bit set of barred characters: bits 1 to 6 bar space, '@', '%', '/',
     *  '\\' and digits. */
    public final int disabled;

    public TextRules(int maxUnits, int minUnits, boolean digitsOnly, int disabledFeatures) {
        // At least 1, e.g. 0 becomes 1.
        this.maxUnits = Math.max(1, maxUnits);
        // Kept within 0 to maxUnits, e.g. min 12 with max 8 becomes 8, and -3 becomes 0.
        this.minUnits = Math.max(0, Math.min(minUnits, this.maxUnits));
        this.digitsOnly = digitsOnly;
        this.disabled = disabledFeatures;
    }

    /**
     * Bit n is the value 1 << n, so off(1) tests 2 and the lowest bit is never read.
     */
    private boolean off(int bit) { return (disabled & 1 << bit) != 0; }

    /** Whether the text is within the length limits and made only of allowed
     *  characters and complete surrogate pairs. */
    public boolean acceptable(CharSequence text) {
        int length = text == null ? 0 : text.length();
        // Acceptable only if clean() drops nothing. A lone surrogate makes the cleaned text
        // shorter, so it fails.
        return length >= minUnits && length <= maxUnits && clean(text).length() == length;
    }

    /** Whether a single character may appear: printable, not a surrogate, a
     *  digit on digit-only fields, and not barred by a disabled bit. */
    public boolean allowed(char c) {
        boolean digit = c >= '0' && c <= '9';
        if (digitsOnly && !digit) return false;
        // Control characters and DEL are barred. Surrogates fail here one by one; clean() keeps
        // complete pairs without asking this method.
        if (c < ' ' || c == 0x7f || Character.isSurrogate(c)) return false;
        if (off(1) && c == ' ') return false;
        if (off(2) && c == '@') return false;
        if (off(3) && c == '%') return false;
        if (off(4) && c == '/') return false;
        if (off(5) && c == '\\') return false;
        // On a digit-only field, setting this bit leaves no allowed character.
        if (off(6) && digit) return false;
        return true;
    }

    public String clean(CharSequence text) {
        return clean(text, maxUnits);
    }

    /** Drops disallowed characters and cuts the result at the given length.
     *  @param units most UTF-16 code units the output may hold */
    public String clean(CharSequence text, int units) {
        StringBuilder out = new StringBuilder();
        // Null cleans to the empty string.
        int length = text == null ? 0 : text.length();
        int i = 0;
        while (i < length) {
            char c = text.charAt(i);
            // A high surrogate counts as a pair only when a low one follows it.
            boolean pair = Character.isHighSurrogate(c) && i + 1 < length
                    && Character.isLowSurrogate(text.charAt(i + 1));
            if (!pair && !allowed(c)) {
                i++;
                continue;
            }
            int u = pair ? 2 : 1;
            // Stops at the first item that does not fit, e.g. units 3, two kept, and a pair next
            // gives two.
            if (out.length() + u > units) break;  // a cut never splits a pair
            out.append(c);
            if (pair) out.append(text.charAt(++i));
            i++;
        }
        return out.toString();
    }
}
