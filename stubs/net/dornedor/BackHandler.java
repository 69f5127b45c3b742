// Stand-in (web-view library, see WebAgent): handles Back before the WebView does.
package net.dornedor;

public interface BackHandler {
    // true when Back was handled
    boolean handleBack();
}
