package net.dornedor;

/**
 * What a percent escaper leaves as it is: letters, digits and its own safe characters (safeChars,
 * indexed by character), and whether a space becomes "+".
 */
public final class UrlEscaper {
    public static final char[] PLUS = {'+'};
    public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public final boolean[] safeChars;
    public final boolean spaceAsPlus;

    public UrlEscaper(String safe, boolean spaceAsPlus) {
        safeChars = new boolean['z' + 1];
        for (char c = '0'; c <= '9'; c++) safeChars[c] = true;
        for (char c = 'A'; c <= 'Z'; c++) safeChars[c] = true;
        for (char c = 'a'; c <= 'z'; c++) safeChars[c] = true;
        for (char c : safe.toCharArray()) safeChars[c] = true;
        this.spaceAsPlus = spaceAsPlus;
    }
}
