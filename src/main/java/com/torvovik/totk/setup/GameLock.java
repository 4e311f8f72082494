/*
 * Decides whether the game is running from two signals: an exclusive OS file lock on
 * state/game.lock, and a game-starting marker file that covers the gap after a launch. hold
 * acquires or shares the lock. start writes the marker and opens an in-memory launch window before
 * running the launch callback. check combines the lock result with the marker and that window.
 * requestClose, closeResponse and clearClose run a close request/response exchange, keyed by an
 * id, through two files under state. Every method except closeResponse and the helpers
 * synchronizes on one static MUTEX, which also keeps the owners and launching maps consistent
 * across threads.
 */
package com.torvovik.totk.setup;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.Map;

/**
 * Coordinates setup and game through the shared {@code state/game.lock}, the
 * {@code state/game-starting} launch marker and the
 * {@code state/close-request} / {@code state/close-response} files.
 *
 * <p>Process-local state ({@link #owners}, {@link #launching}) lets threads of
 * this process share one lock and remember recent launches; tryLock alone
 * cannot tell same-process holders from an external owner.
 */
final class GameLock {
    /**
     * FREE means this process obtained or shares the lock and no live start marker applies; GAME
     * means another process holds the lock or a marker is live; ERROR means a file operation
     * failed.
     */
    enum State { FREE, GAME, ERROR }

    /**
     * Immutable decision plus a space-separated key=value reason string, used both in log lines
     * and in thrown exceptions.
     */
    static final class Result {
        final State state;
        final String reason;

        Result(State state, String reason) {
            this.state = state;
            this.reason = reason;
        }

        boolean free() {
            return state == State.FREE;
        }
    }

    interface Logger {
        void log(String message);
    }

    /**
     * Volatile so that a logger installed by one thread is seen by the others; the default writes
     * to standard error with a prefix.
     */
    static volatile Logger logger =
            message -> System.err.println("TotkSetup: " + message);

    private static final Object MUTEX = new Object();
    /**
     * Keyed by canonical lock path, so different spellings of the same root share one Owner; an
     * entry stays until its reference count drops to zero.
     */
    private static final Map<String, Owner> owners = new HashMap<>();
    /**
     * Maps the canonical marker path to the System.nanoTime deadline of the launch window that
     * start opened.
     */
    private static final Map<String, Long> launching = new HashMap<>();

    private static final class Owner {
        final String key;
        final RandomAccessFile file;
        final FileLock lock;
        /**
         * Starts at 1 for the Hold that created the Owner; each shared Hold adds 1 and each closed
         * Hold subtracts 1.
         */
        int references = 1;

        Owner(String key, RandomAccessFile file, FileLock lock) {
            this.key = key;
            this.file = file;
            this.lock = lock;
        }
    }

    /**
     * Outcome of one hold call plus its share of the lock; only a FREE result carries an owner, so
     * closing a GAME or ERROR Hold does nothing.
     */
    static final class Hold implements Closeable {
        final Result result;
        private Owner owner;

        Hold(Result result, Owner owner) {
            this.result = result;
            this.owner = owner;
        }

        @Override
        public void close() throws IOException {
            synchronized (MUTEX) {
                final Owner current = owner;
                // Clearing the field first makes a second close a no-op, so one Hold never
                // decrements the count twice.
                owner = null;
                if (current == null) {
                    return;
                }
                current.references -= 1;
                // Other Holds still share the lock, so the file and the lock stay open.
                if (current.references != 0) {
                    return;
                }
                owners.remove(current.key);
                // The map entry is already gone and the file is closed even if release throws, so
                // a later hold reopens the file from scratch.
                try {
                    current.lock.release();
                } finally {
                    current.file.close();
                }
            }
        }

        /**
         * GAME becomes a SaveManager.Invalid with code game_running, and ERROR becomes an
         * IOException carrying the reason.
         */
        void requireFree() throws IOException {
            if (result.state == State.GAME) {
                throw new SaveManager.Invalid("game_running", result.reason);
            }
            if (result.state == State.ERROR) {
                throw new IOException("Game lock: " + result.reason);
            }
        }
    }

    private GameLock() {
    }

    /**
     * Non-blocking acquire of the exclusive {@code state/game.lock}. Holders in
     * this process share one lock by reference count; it is released when the
     * last {@link Hold} closes. A contended lock is {@link State#GAME}; any
     * create/open/lock error is {@link State#ERROR}.
     */
    static Hold hold(File root) {
        synchronized (MUTEX) {
            RandomAccessFile file = null;
            String key = null;
            try {
                final File state = new File(root, "state");
                // The second isDirectory check accepts a directory that something else created
                // after this process's mkdirs failed.
                if (!state.isDirectory() && !state.mkdirs() && !state.isDirectory()) {
                    throw new IOException("cannot create " + state);
                }
                // Canonical path, so the owners lookup matches however root was spelled.
                key = new File(state, "game.lock").getCanonicalPath();
                Owner owner = owners.get(key);
                // Already held in this process: share it rather than calling tryLock on a second
                // channel, which the JVM rejects with OverlappingFileLockException.
                if (owner != null) {
                    owner.references += 1;
                    return new Hold(new Result(State.FREE, "lock=shared-setup references="
                            + owner.references), owner);
                }
                file = new RandomAccessFile(key, "rw");
                // tryLock returns null instead of blocking when another process holds the lock.
                FileLock lock = file.getChannel().tryLock();
                if (lock != null) {
                    owner = new Owner(key, file, lock);
                    owners.put(key, owner);
                    return new Hold(new Result(State.FREE, "lock=acquired"), owner);
                }
                file.close();
                logger.log("game decision=GAME branch=lock lock=contended "
                        + "(tryLock=null; external OFD/POSIX owner)");
                return new Hold(new Result(State.GAME, "lock=contended"), null);
            } catch (IOException | OverlappingFileLockException | SecurityException exception) {
                if (file != null) {
                    try {
                        file.close();
                    } catch (IOException closeFailure) {
                        exception.addSuppressed(closeFailure);
                    }
                }
                return new Hold(error("open/tryLock state/game.lock", exception), null);
            }
        }
    }


    static void start(File root, long time, int pid, Runnable launch) throws IOException {
        // The marker and a 4-second launch window are recorded before launch runs, and MUTEX
        // stays held, so check waits until it returns. If launch throws a RuntimeException,
        // the window and the marker are removed before rethrowing; an Error leaves both in place.
        synchronized (MUTEX) {
            final File state = new File(root, "state");
            if (!state.isDirectory() && !state.mkdirs() && !state.isDirectory()) {
                throw new IOException("cannot create " + state);
            }
            final File file = new File(state, "game-starting");
            final String key = file.getCanonicalPath();
            // Old close files are removed before the new marker appears, so a reader does not find
            // a close exchange left from before this launch.
            Files.deleteIfExists(new File(state, "close-request").toPath());
            Files.deleteIfExists(new File(state, "close-response").toPath());
            // The marker is one ASCII line, for example time=1000 pid=42; check reads it back only
            // to put it in the reason.
            Files.write(file.toPath(), ("time=" + time + " pid=" + pid + "\n")
                    .getBytes(StandardCharsets.US_ASCII));
            launching.put(key, System.nanoTime() + 4_000_000_000L);
            logger.log("game start marker written time=" + time + " pid=" + pid);
            try {
                launch.run();
            } catch (RuntimeException exception) {
                launching.remove(key);
                Files.deleteIfExists(file.toPath());
                throw exception;
            }
        }
    }

    /**
     * {@code State.ERROR} for any inspect/remove failure; the reason carries
     * the IOException/SecurityException class.
     */
    static Result check(File root, boolean defaultProcessAlive) {
        // MUTEX is reentrant, so the nested hold call takes it again without blocking, and start
        // cannot run between the lock test and the marker test.
        synchronized (MUTEX) {
            // The Hold stays open while the marker is inspected and is closed on every return,
            // releasing the lock if this call was its only holder.
            try (Hold hold = hold(root)) {
                // A lock error skips the marker entirely.
                if (hold.result.state == State.ERROR) {
                    return new Result(State.ERROR, hold.result.reason + " marker=unchecked");
                }
                final File start = new File(root, "state/game-starting");
                final String key = start.getCanonicalPath();
                boolean exists = true;
                // readAttributes only tests existence; any IOException other than a missing file
                // goes to the ERROR branch.
                try {
                    Files.readAttributes(start.toPath(), BasicFileAttributes.class);
                } catch (NoSuchFileException missing) {
                    exists = false;
                }
                final Long until = launching.get(key);
                // pending is true only while start's four-second window is still open.
                boolean pending = until != null && System.nanoTime() < until;
                String marker = "absent";
                if (exists) {
                    marker = new String(Files.readAllBytes(start.toPath()),
                            StandardCharsets.US_ASCII).trim();
                }
                // A missing marker or an expired window drops the in-memory entry, so stale
                // deadlines do not accumulate.
                if (!exists || !pending) {
                    launching.remove(key);
                }
                // Worked cases with the lock FREE. Two seconds after start, with the marker
                // present, the result is GAME even when defaultProcessAlive is false. With the
                // window expired and the process not alive, the marker is deleted and the result
                // stays FREE. With the process alive, the result is GAME and the marker is kept.
                if (exists && !defaultProcessAlive && !pending) {
                    Files.delete(start.toPath());
                    marker = "stale-removed " + marker;
                }
                Result result = hold.result;
                // A contended lock stays GAME whatever the marker says; the marker can only turn
                // FREE into GAME.
                if (result.state == State.FREE && exists
                        && (defaultProcessAlive || pending)) {
                    result = new Result(State.GAME, "branch=start-marker");
                }
                String reason = result.reason + " marker=" + marker
                        + " defaultProcessAlive=" + defaultProcessAlive
                        + " launchPending=" + pending;
                // Only non-FREE decisions are logged here.
                if (result.state != State.FREE) {
                    logger.log("game decision=" + result.state + " " + reason);
                }
                return new Result(result.state, reason);
            } catch (IOException | SecurityException exception) {
                return error("inspect/remove game-starting or release game.lock", exception);
            }
        }
    }

    /**
     * Deleting the old response before publishing the request keeps an answer to an earlier
     * request from lingering beside the new one.
     */
    static void requestClose(File root, String id) throws IOException {
        synchronized (MUTEX) {
            final File state = new File(root, "state");
            Files.deleteIfExists(new File(state, "close-response").toPath());
            Settings.writeAtomic(state, "close-request", id + "\n");
            logger.log("close game: request=" + id + " marker=published");
        }
    }

    /**
     * Runs without MUTEX and returns an empty string for a missing file. For id 7, the text
     * 7\nclosed\n yields closed, while 8\nclosed yields the empty string. Text that begins with a
     * newline followed by error: is returned trimmed whatever id it was for.
     */
    static String closeResponse(File root, String id) throws IOException {
        final String text;
        try {
            text = new String(Files.readAllBytes(new File(root, "state/close-response").toPath()),
                    StandardCharsets.US_ASCII);
        } catch (NoSuchFileException missing) {
            return "";
        }
        if (text.startsWith(id + "\n")) {
            return text.substring(id.length() + 1).trim();
        }
        return text.startsWith("\nerror:") ? text.trim() : "";
    }

    /**
     * Removes only the request written for this id and a response for this id or an error
     * response, so files for another id stay in place; missing files are ignored.
     */
    static void clearClose(File root, String id) throws IOException {
        synchronized (MUTEX) {
            final File request = new File(root, "state/close-request");
            final File response = new File(root, "state/close-response");
            try {
                final String marker = new String(Files.readAllBytes(request.toPath()),
                        StandardCharsets.US_ASCII).trim();
                if (marker.equals(id)) {
                    Files.deleteIfExists(request.toPath());
                }
            } catch (NoSuchFileException ignored) {
            }
            try {
                final String text = new String(Files.readAllBytes(response.toPath()),
                        StandardCharsets.US_ASCII);
                if (text.startsWith(id + "\n") || text.startsWith("\nerror:")) {
                    Files.deleteIfExists(response.toPath());
                }
            } catch (NoSuchFileException ignored) {
            }
        }
    }

    /**
     * The reason reads operation: exception class: message, and then the cause's class and message
     * in parentheses when a cause exists.
     */
    private static Result error(String operation, Exception exception) {
        String reason = operation + ": " + exception.getClass().getName()
                + ": " + exception.getMessage();
        final Throwable cause = exception.getCause();
        if (cause != null) {
            reason += " (" + cause.getClass().getName() + ": " + cause.getMessage() + ")";
        }
        logger.log("game decision=ERROR " + reason);
        return new Result(State.ERROR, reason);
    }
}
