// Stand-in (web-view library, see WebAgent): an interceptor that also handles Back.
package net.dornedor;

public interface BackAwareInterceptor extends WebInterceptor, BackHandler {
}
