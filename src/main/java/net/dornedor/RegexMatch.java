package net.dornedor;

import java.util.regex.Matcher;

/**
 * A pattern applied to one input: matcher tries it, group reads a named group of the match.
 */
public final class RegexMatch {
    public final Matcher matcher;

    public RegexMatch(RegexPattern pattern, CharSequence input) {
        matcher = pattern.nativePattern.matcher(input);
    }

    public String group(String name) {
        return matcher.group(name);
    }
}
