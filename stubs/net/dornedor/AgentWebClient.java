// Stand-in (web-view library, see WebAgent): how links to other apps are opened.
package net.dornedor;

public class AgentWebClient {
    public enum OpenMode {
        DERECT
    }
}
