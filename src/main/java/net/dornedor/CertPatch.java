package net.dornedor;

// The WebView's certificate check is patched once per process (MainActivity.onCreate).
public class CertPatch {
    public static volatile boolean installed = false;
}
