package com.torvovik.totk.companion;

/** Source of game snapshots and control requests for the companion. */
public interface DataSource {
    /** JSON snapshot; a full one when full is non-zero. */
    String read(int full) throws Exception;

    /** Sends a control request; false when it was not delivered. */
    boolean send(int generation, int itemId);

    /** Whether this source is available. */
    default boolean enabled() {
        // Sources that are always present need not override this.
        return true;
    }

    /** Queues one request; -3 when unsupported. */
    default int submit(
            String action,
            String category,
            int slot,
            String actor,
            int partition,
            long pouchGen) {
        // Sources without request support report this unsupported code.
        return -3;
    }

    /** The outcome for one request, or null when unknown. */
    default String outcome(int requestId) {
        return null;
    }
}
