/*
 * Wraps the native totk library as a DataSource. The library is loaded once in a static
 * initializer, and the static loaded flag records whether native calls may be tried. Any
 * UnsatisfiedLinkError on a later call clears the flag, after which each wrapper method returns
 * its inert answer without calling native code: false, -3, null, or an unsupported snapshot JSON.
 */
package com.torvovik.totk.companion;

/** Bridge to the native companion library; every call degrades to an inert
 *  answer when the library is missing or fails to link. */
public final class CompanionNative implements DataSource {
    /**
     * Shared by all instances; once false it is never set true again.
     */
    private static boolean loaded;

    static {
        try {
            System.loadLibrary("totk");
            loaded = true;
        } catch (UnsatisfiedLinkError ignored) {
            loaded = false;
        }
    }

    /** False when the library is missing or reports the companion disabled. */
    public static boolean isEnabled() {
        if (!loaded) return false;
        try {
            // A link failure here also disables the other wrapper methods.
            return nativeEnabled();
        } catch (UnsatisfiedLinkError ignored) {
            loaded = false;
            return false;
        }
    }

    private native static boolean nativeEnabled();

    public native static int request(
            String action, String category, int slot, String actor,
            int partition, long pouchGen);

    public native static String result(int requestId);

    public native static String snapshot(int full);

    public native static boolean action(int generation, int itemId);

    @Override public boolean enabled() { return isEnabled(); }

    @Override public int submit(
            String action, String category, int slot, String actor,
            int partition, long pouchGen) {
        // -3 is DataSource's code for an unsupported request.
        if (!loaded) return -3;
        try {
            return request(action, category, slot, actor, partition, pouchGen);
        } catch (UnsatisfiedLinkError ignored) {
            loaded = false;
            return -3;
        }
    }

    @Override public String outcome(int requestId) {
        if (!loaded) return null;
        try {
            return result(requestId);
        } catch (UnsatisfiedLinkError ignored) {
            loaded = false;
            return null;
        }
    }

    @Override public String read(int full) {
        // Fixed reply when native code is unavailable: schema 1, sequence 0, status unsupported.
        if (!loaded) return "{\"schema\":1,\"seq\":0,\"status\":\"unsupported\"}";
        try {
            return snapshot(full);
        } catch (UnsatisfiedLinkError ignored) {
            loaded = false;
            // Retry through the unloaded path, which returns the unsupported reply.
            return read(full);
        }
    }

    @Override public boolean send(int generation, int itemId) {
        if (!loaded) return false;
        try {
            return action(generation, itemId);
        } catch (UnsatisfiedLinkError ignored) {
            loaded = false;
            return false;
        }
    }
}
