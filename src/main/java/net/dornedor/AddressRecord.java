package net.dornedor;

import java.net.InetAddress;

import org.xbill.DNS.ARecord;

/** An IPv4 address record (dnsjava's ARecord). */
public class AddressRecord extends DnsRecord {
    AddressRecord(ARecord record) {
        super(record);
    }

    public InetAddress getAddress() {
        return ((ARecord) record).getAddress();
    }
}
