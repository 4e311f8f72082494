/*
 * Runs a 125 ms loop on a HandlerThread that reads the DataSource, parses each read into a
 * Snapshot and posts it to the listener on the main thread only when what would be shown changes.
 * A generation counter ties work to one run: start captures a new token and stop increments it, so
 * runnables from an earlier run drop their results. Reads are full at least once a second or on
 * request, partial otherwise. Item requests queued in ItemActions are submitted and their outcomes
 * polled on each tick by pumpActions.
 */
package com.torvovik.totk.companion;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/** Background reader that publishes snapshots to a listener. */
public final class SnapshotPoller {
    public interface Listener { void changed(Snapshot snapshot, boolean stale); }

    private final DataSource source;
    private final Listener listener;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Starts true so the first read of a run is full.
     */
    private final AtomicBoolean fullRequested = new AtomicBoolean(true);
    public final ItemActions actions = new ItemActions();
    /**
     * Volatile because the worker and main threads compare their captured token against it.
     */
    private volatile int generation;
    private HandlerThread thread;
    private Handler worker;

    public SnapshotPoller(DataSource source, Listener listener) {
        this.source = source;
        this.listener = listener;
    }

    public void requestFull() { fullRequested.set(true); }

    /** Forwards one request to the source on the worker thread. */
    public void action(int action, int argument) {
        // Worker and token are captured now, so a request made before stop is dropped if it runs
        // after.
        Handler current = worker;
        int token = generation;
        if (current == null) return;
        current.post(() -> {
            if (token == generation) source.send(action, argument);
        });
    }

    public void start() {
        // Already running, or a disabled source, makes this a no-op.
        if (worker != null || !source.enabled()) return;
        int token = ++generation;
        fullRequested.set(true);
        thread = new HandlerThread("totk-companion");
        thread.start();
        Handler current = new Handler(thread.getLooper());
        worker = current;
        current.post(new Runnable() {
            private Snapshot lastReadySample;
            private Snapshot latest;
            private String published;
            private long lastFull, lastReadyAt;
            @Override public void run() {
                if (token != generation) return;
                long now = SystemClock.elapsedRealtime();
                pumpActions(now);
                // Full when requested or 1000 ms after the last successful full read; lastFull
                // starts at 0, so a run's first read is full.
                boolean full = fullRequested.getAndSet(false) || now - lastFull >= 1_000;
                Snapshot sample;
                try {
                    // Passing the latest sample lets partial reads reuse its delta keys.
                    sample = Snapshot.parse(source.read(full ? 1 : 0), latest, full);
                    if (full) lastFull = now;
                }
                catch (Exception ignored) { sample = Snapshot.waiting(); }
                latest = sample;
                if (token != generation) return;
                if ("ready".equals(sample.status)) { lastReadySample = sample; lastReadyAt = now; }
                // Covers a gap in ready reads: with a ready read at 10000 ms and a starting read
                // at 25000 ms, 15000 ≤ 30000, so the last ready snapshot is shown as stale; at
                // 41000 ms the waiting state shows instead. Unsupported is never covered.
                boolean stale = !"ready".equals(sample.status) && !"unsupported".equals(sample.status)
                        && lastReadySample != null && now - lastReadyAt <= 30_000;
                Snapshot visible = stale ? lastReadySample : sample;
                actions.observed(sample.actionKey, now);
                // The action version is part of the key so action state changes are published too.
                String next = visible.fingerprint + (stale ? "#loading" : "#live") + "#" + actions.version();
                if (!next.equals(published)) {
                    published = next;
                    // The token is checked again on the main thread in case stop ran after
                    // posting.
                    ui.post(() -> { if (token == generation) listener.changed(visible, stale); });
                }
                // Rescheduled after this tick's work, so ticks never overlap.
                if (token == generation) current.postDelayed(this, 125);
            }
        });
    }

    /** Sends at most one due item request and polls the outcome of the pending one. */
    private void pumpActions(long now) {
        // A submit that throws is recorded as seq -3; when nothing is left pending a full read is
        // requested.
        ItemActions.Request request = actions.take();
        if (request != null) {
            int seq;
            try {
                seq = source.submit(request.action, request.category, request.slot, request.actor,
                        request.partition, request.pouchGen);
            } catch (RuntimeException failure) { seq = -3; }
            actions.submitted(seq, now);
            if (actions.pending() == 0) fullRequested.set(true);
        }
        int seq = actions.pending();
        // Zero or negative means no request is awaiting an answer.
        if (seq <= 0) return;
        String state = null;
        String reason = "";
        try {
            String raw = source.outcome(seq);
            if (raw != null) {
                JSONObject outcome = new JSONObject(raw);
                // An outcome for another seq, missing or unreadable, leaves state null while
                // answered is still called with the current time.
                if (outcome.optInt("seq") == seq) {
                    state = outcome.optString("state", null);
                    reason = outcome.optString("reason", "");
                }
            }
        } catch (JSONException | RuntimeException ignored) { /* Keep waiting for a readable outcome. */ }
        actions.answered(seq, state, reason, now);
        if (actions.pending() == 0) fullRequested.set(true);
    }

    public void stop() {
        // Bumping generation first makes a tick already running discard its result; clearing
        // worker lets start run again.
        generation++;
        if (worker != null) worker.removeCallbacksAndMessages(null);
        if (thread != null) thread.quitSafely();
        thread = null;
        worker = null;
    }
}
