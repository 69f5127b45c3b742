package net.dornedor;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ParamEncoder {
    private ParamEncoder() {
    }

    /**
     * Puts the pairs, in order, into the parameter map a request sends.
     */
    @SafeVarargs
    public static Map<String, String> encode(KeyValuePair<String, String>... pairs) {
        Map<String, String> params = new LinkedHashMap<>();
        for (KeyValuePair<String, String> pair : pairs) {
            params.put(pair.first, pair.second);
        }
        return params;
    }
}
