/*
 * Java entry points to the totk_setup native library; calls pass request strings, return strings,
 * and report progress through Listener.
 */
package com.torvovik.totk.setup;

public final class NativeSetup {
    public interface Listener {
        void onProgress(String stage, long current, long total, String detail);
    }

    static {
        // Runs on class initialisation, which libraryAvailable() triggers.
        System.loadLibrary("totk_setup");
    }

    private NativeSetup() {}

    public static native String inspect(String request);

    public static native String move(String request, Listener listener);

    public static native String run(String request, Listener listener);

    public static native String removeGameData(String gameDir);

    public static native void cancel();
}
