/*
 * Makes one DnsServerSelector per server name, in the given order, and hands all of them to
 * ExtendedResolver.
 */
package net.dornedor;

import java.net.UnknownHostException;

import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Resolver;

/** Asks several DNS servers, moving on when one fails (dnsjava's ExtendedResolver). */
public class DnsServerList extends ExtendedResolver {
    public DnsServerList(String[] servers) throws UnknownHostException {
        // The server names are resolved here, so a name that does not resolve makes construction
        // throw UnknownHostException.
        super(selectors(servers));
    }

    private static Resolver[] selectors(String[] servers) throws UnknownHostException {
        Resolver[] selectors = new Resolver[servers.length];
        for (int i = 0; i < servers.length; i++)
            selectors[i] = new DnsServerSelector(servers[i]);
        return selectors;
    }
}
