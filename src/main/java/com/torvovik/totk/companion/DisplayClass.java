package com.torvovik.totk.companion;

/** Classifies the available screens as built-in or external. */
public final class DisplayClass {
    /**
     * classify() returns only NONE, BUILT_IN or EXTERNAL. NO_INFO is never produced here.
     */
    public static final int NO_INFO = -1, NONE = 0, BUILT_IN = 1, EXTERNAL = 2;

    /** Sink kinds reported for a screen. */
    public static final int SINK_UNKNOWN = 0;
    public static final int SINK_BUILT_IN = 1;

    /** One screen as reported by the host. */
    public static final class Screen {
        final int id;
        final boolean usable;
        final int sink;
        final String pnp;

        public Screen(int id, boolean usable, int sink, String pnp) {
            this.id = id;
            this.usable = usable;
            this.sink = sink;
            this.pnp = pnp;
        }
    }

    private DisplayClass() {}

    /** A built-in sink wins; with an unknown sink, the screen is built-in when
     *  its PnP id matches the given one. */
    public static boolean builtIn(Screen screen, String mainPnp) {
        if (screen.sink == SINK_BUILT_IN) return true;
        // Any other known sink kind counts as external.
        if (screen.sink != SINK_UNKNOWN) return false;
        // A null or empty mainPnp never matches, not even a null PnP id.
        return mainPnp != null && !mainPnp.isEmpty() && mainPnp.equals(screen.pnp);
    }

    /** BUILT_IN when any usable screen is built-in, else EXTERNAL when any
     *  screen is usable, else NONE. */
    public static int classify(Screen[] screens, String mainPnp) {
        // An empty array or no usable screen gives NONE.
        int result = NONE;
        for (Screen screen : screens) {
            if (!screen.usable) continue;
            // BUILT_IN is sticky, so screen order does not change the result.
            if (builtIn(screen, mainPnp)) result = BUILT_IN;
            else if (result != BUILT_IN) result = EXTERNAL;
        }
        return result;
    }

    /** Id of the first usable built-in screen, or -1 when there is none. */
    public static int select(Screen[] screens, String mainPnp) {
        // Array order decides which of several built-in screens is picked.
        for (Screen screen : screens) {
            if (screen.usable && builtIn(screen, mainPnp)) return screen.id;
        }
        return -1;
    }
}
