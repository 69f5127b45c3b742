package net.dornedor;

import org.xbill.DNS.Record;

/** One record of a lookup's answer (dnsjava's Record). */
public class DnsRecord {
    public final Record record;

    DnsRecord(Record record) {
        this.record = record;
    }
}
