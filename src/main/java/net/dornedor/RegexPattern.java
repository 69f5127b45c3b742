/*
 * Compiles the pattern once when built, throwing on bad syntax; RegexMatch then matches with
 * nativePattern.
 */
package net.dornedor;

import java.util.regex.Pattern;

/**
 * A compiled regular expression.
 */
public final class RegexPattern {
    public final Pattern nativePattern;

    public RegexPattern(String pattern) {
        nativePattern = Pattern.compile(pattern);
    }
}
