package net.dornedor;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

import org.xbill.DNS.SimpleResolver;

/** Asks one DNS server (dnsjava's SimpleResolver). */
public class DnsServerSelector extends SimpleResolver {
    /**
     * When set, every server is this one instead of the one named: a setting that points the
     * lookups at a DNS server on this machine. Null in the app.
     */
    public static volatile InetSocketAddress localServer;

    public DnsServerSelector(String server) throws UnknownHostException {
        super(localServer != null ? localServer : new InetSocketAddress(InetAddress.getByName(server), DEFAULT_PORT));
    }
}
