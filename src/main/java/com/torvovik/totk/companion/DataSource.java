package com.torvovik.totk.companion;

/** Source of game snapshots and control requests for the companion. */
public interface DataSource {
    /** JSON snapshot for the given generation. */
    String read(int generation) throws Exception;

    /** Sends a control request; false when it was not delivered. */
    boolean send(int generation, int itemId);

    /** Whether this source is available. */
    default boolean enabled() {
        // Sources that are always present need not override this.
        return true;
    }

    /** Queues one request; -3 when unsupported. */
    default int submit(
            String operationJson,
            String artifactRoot,
            int artifactHandle,
            String clientEvidence,
            int owner,
            long requestId) {
        // Sources without request support report this unsupported code.
        return -3;
    }

    /** The outcome for one request, or null when unknown. */
    default String outcome(int requestId) {
        return null;
    }
}
