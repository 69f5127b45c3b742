package net.dornedor;

public final class UrlEscaping {
    private UrlEscaping() {
    }

    /**
     * Escapes an HTML form parameter: letters, digits and "-_.*" stay, a space becomes "+".
     */
    public static final UrlEscaper PARAM_ESCAPER = new UrlEscaper("-_.*", true);
}
