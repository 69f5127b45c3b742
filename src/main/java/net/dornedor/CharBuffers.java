package net.dornedor;

public final class CharBuffers {
    private CharBuffers() {
    }

    /**
     * Each thread's scratch buffer for escaping; a longer result grows a copy of it.
     */
    public static final ThreadLocal<char[]> BUFFER = ThreadLocal.withInitial(() -> new char[1024]);
}
