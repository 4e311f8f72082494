package com.torvovik.totk.setup;

/**
 * Decides whether to offer, skip or refresh companion art, from the second-screen, requested and
 * declined flags.
 */
final class ArtPolicy {
    static final String START_AFTER_BUILD = "startAfterArt";
    static final String DECLINED = "artDeclined";

    private ArtPolicy() {
    }

    static boolean offerBeforePlay(boolean secondScreen, State state, boolean declined) {
        // Outdated art is left to updateAutomatically, so it is never offered here.
        return secondScreen && !declined && state != State.DONE && state != State.OUTDATED;
    }

    static boolean skipSetup(boolean secondScreen, boolean requested) {
        return !secondScreen && !requested;
    }

    static State state(boolean skipped, boolean failed, boolean builtSet, boolean builtCurrent) {
        // A built marker takes precedence over the skipped and failed flags.
        if (builtSet) return builtCurrent ? State.DONE : State.OUTDATED;
        return failed ? State.FAILED : skipped ? State.SKIPPED : State.ABSENT;
    }

    static boolean updateAutomatically(boolean secondScreen, State state) {
        return secondScreen && state == State.OUTDATED;
    }

    enum State {DONE, SKIPPED, FAILED, ABSENT, OUTDATED}
}
