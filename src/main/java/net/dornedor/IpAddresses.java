package net.dornedor;

import okhttp3.internal.Util;

public final class IpAddresses {
    private IpAddresses() {
    }

    /** True for an IPv4 or IPv6 literal, which needs no lookup. */
    public static boolean isIpAddress(String host) {
        return Util.verifyAsIpAddress(host);
    }
}
