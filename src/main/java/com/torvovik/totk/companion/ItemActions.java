package com.torvovik.totk.companion;

/**
 * State machine for a single in-flight item action: it is queued, handed out once, tracked while
 * pending with an explicit answer timeout, and its result is kept for a minimum time before a change
 * in the observed state clears it.
 */
public final class ItemActions {
    /**
     * QUEUED and PENDING count as busy; DONE, REFUSED and FAILED are settled results that
     * observed() can clear back to IDLE.
     */
    public enum Phase { IDLE, QUEUED, PENDING, DONE, REFUSED, FAILED }

    /**
     * Measured from the accepted submission. It is only checked when answered() is called without
     * a final status.
     */
    public static final long ANSWER_TIMEOUT_MS = 15_000L;
    public static final long RESULT_MIN_MS = 1_500L;

    public static final class Request {
        public final String action;
        public final String category;
        public final int slot;
        public final String actor;
        public final int partition;
        public final long pouchGen;

        public Request(String action, String category, int slot, String actor, int partition, long pouchGen) {
            this.action = action;
            this.category = category;
            this.slot = slot;
            this.actor = actor;
            this.partition = partition;
            this.pouchGen = pouchGen;
        }

        public boolean sameItem(String category, int slot, String actor) {
            return this.category.equals(category) && this.slot == slot && this.actor.equals(actor);
        }
    }

    public static final class State {
        public final Phase phase;
        public final Request request;
        public final String reason; // busy, notNow, unsupported, invalid, noAnswer, or the native reason

        State(Phase phase, Request request, String reason) {
            this.phase = phase;
            this.request = request;
            this.reason = reason;
        }

        public boolean busy() { return phase == Phase.QUEUED || phase == Phase.PENDING; }
    }

    private Phase phase = Phase.IDLE;
    private Request request;
    private String reason = "";
    private int seq;
    /**
     * Holds the submission time while pending and the settle time afterwards.
     */
    private long since;
    private String baseline;
    private boolean taken;
    /**
     * Bumped on every phase, request or reason change, so comparing it tells whether state() would
     * differ.
     */
    private int version;

    /** Stage a confirmed action. Refused while another action is already queued or pending. */
    public synchronized boolean tap(Request target) {
        // A settled result can be replaced directly. A new tap resets all per-action bookkeeping.
        if (target == null || phase == Phase.QUEUED || phase == Phase.PENDING) return false;
        request = target;
        phase = Phase.QUEUED;
        reason = "";
        taken = false;
        seq = 0;
        baseline = null;
        version++;
        return true;
    }

    /** Hands out the queued request once; later calls return null until the next tap. */
    public synchronized Request take() {
        // The taken flag keeps a second caller from receiving the same request.
        if (phase != Phase.QUEUED || taken) return null;
        taken = true;
        return request;
    }

    /** Result codes: positive sequence accepted, -1 busy, -2 not now, -3 unsupported, anything else invalid. */
    public synchronized void submitted(int result, long now) {
        // Ignored unless the request was taken and not yet resolved, so late or duplicate reports
        // do nothing.
        if (phase != Phase.QUEUED || !taken) return;
        if (result > 0) {
            seq = result;
            phase = Phase.PENDING;
            since = now;
            version++;
        } else {
            // -3 and -4 settle as FAILED and every other non-positive code as REFUSED; -4 and 0
            // get the reason invalid.
            settle(result == -3 || result == -4 ? Phase.FAILED : Phase.REFUSED,
                    result == -1 ? "busy" : result == -2 ? "notNow"
                            : result == -3 ? "unsupported" : "invalid", now);
        }
    }

    /** The sequence still waiting for an answer, or 0 when nothing is pending. */
    public synchronized int pending() { return phase == Phase.PENDING ? seq : 0; }

    /** Applies the native answer for the pending sequence; a missing answer fails after the timeout. */
    public synchronized void answered(int applySeq, String status, String nativeReason, long now) {
        // Answers for any other sequence are dropped.
        if (phase != Phase.PENDING || applySeq != seq) return;
        if ("done".equals(status)) {
            settle(Phase.DONE, nativeReason == null ? "" : nativeReason, now);
        } else if ("refused".equals(status)) {
            settle(Phase.REFUSED, nativeReason == null ? "" : nativeReason, now);
        } else if ("failed".equals(status)) {
            settle(Phase.FAILED, nativeReason == null ? "" : nativeReason, now);
        } else if (status == null || "pending".equals(status)) {
            // Without a final status the action stays pending until 15 s after submission, then
            // fails with noAnswer.
            if (now - since >= ANSWER_TIMEOUT_MS) settle(Phase.FAILED, "noAnswer", now);
        } else {
            // An unknown status fails, and the status itself becomes the reason when the native
            // one is null or empty.
            settle(Phase.FAILED, nativeReason == null || nativeReason.isEmpty() ? status : nativeReason, now);
        }
    }

    /**
     * After the minimum result time, the first signature seen becomes the baseline; a later different
     * signature clears the settled result back to idle.
     */
    public synchronized void observed(String signature, long now) {
        if (phase != Phase.DONE && phase != Phase.REFUSED && phase != Phase.FAILED) return;
        // A settled result stays visible for at least 1.5 s whatever the observed state does.
        if (now - since < RESULT_MIN_MS) return;
        // settle() clears the baseline, so each result compares against the first signature seen
        // after its hold time. A null signature leaves the baseline unset.
        if (baseline == null) {
            baseline = signature;
        } else if (!baseline.equals(signature)) {
            // Any different signature, including null, returns to idle.
            phase = Phase.IDLE;
            request = null;
            reason = "";
            version++;
        }
    }

    /**
     * Copies the three fields under the lock.
     */
    public synchronized State state() { return new State(phase, request, reason); }
    public synchronized int version() { return version; }

    private void settle(Phase target, String settledReason, long now) {
        phase = target;
        reason = settledReason;
        since = now;
        baseline = null;
        version++;
    }
}
