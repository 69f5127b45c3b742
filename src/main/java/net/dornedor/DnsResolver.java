package net.dornedor;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.TextParseException;

/** Looks up a host's address records (dnsjava's Lookup) from the servers set in servers. */
public class DnsResolver {
    public Resolver servers;
    private final Lookup lookup;

    public DnsResolver(String host) throws DnsException {
        try {
            lookup = new Lookup(host);
        } catch (TextParseException e) {
            throw new DnsException(e.getMessage());
        }
    }

    /** The answer, or null when the lookup failed. */
    public DnsRecord[] lookup() {
        lookup.setResolver(servers);
        Record[] records = lookup.run();
        if (records == null)
            return null;
        DnsRecord[] result = new DnsRecord[records.length];
        for (int i = 0; i < records.length; i++)
            result[i] = records[i] instanceof ARecord ? new AddressRecord((ARecord) records[i]) : new DnsRecord(records[i]);
        return result;
    }
}
