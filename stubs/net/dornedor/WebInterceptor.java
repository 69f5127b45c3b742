// Stand-in (web-view library, see WebAgent): an interceptor handed to the agent.
package net.dornedor;

public interface WebInterceptor {
}
