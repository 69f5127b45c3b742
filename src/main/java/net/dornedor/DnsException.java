package net.dornedor;

import org.xbill.DNS.TextParseException;

/** A host name that can't be looked up (dnsjava's TextParseException). */
public class DnsException extends TextParseException {
    public DnsException(String message) {
        super(message);
    }
}
