package com.torvovik.totk.setup;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.torvovik.totk.UpdateRules;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Setup and home screen of the app. It moves between the Screen values, shows install progress
 * reported by SetupService, and runs save-folder syncs on a background worker.
 */
public final class SetupActivity extends Activity implements SetupService.Listener {
    private final Handler main = new Handler(Looper.getMainLooper());

    private enum Screen {
        WELCOME, SETUP_STORAGE, ROUTE, FILES,
        UPDATES, UPDATE_DOWNLOAD, INSTALL, ERROR, INTERRUPTED,
        HOME, GRAPHICS, CONTROLS, DATA, STORAGE, ABOUT, LICENSES, LICENSE_TEXT, CONFIRM_DELETE,
        SAVE_ERROR, SAVES, BACKUPS, SAVE_IMPORT, SAVE_CONFLICT, CHOICE
    }

    private Screen screen;
    private Inputs inputs;
    private UpdateInstaller updater;

    private boolean pulledChip;
    /**
     * A single thread, so save syncs and folder changes run one after another in the order they
     * were submitted.
     */
    private final ExecutorService saveWorker = Executors.newSingleThreadExecutor();
    private boolean syncing;
    private boolean startAfterSync;
    private JSONObject inspection;
    private boolean inspecting;
    private Widgets.Prompt installPrompt;
    private String note = "";
    private View primary;
    private Widgets.Toggle skipToggle;

    private Widgets.Board board;
    private Widgets.Ring ring;
    private Widgets.Prompt playPrompt;
    private Widgets.Prompt cancelPrompt;
    private Widgets.StorageBar storageBar;
    private TextView storageText;
    private Widgets.Action installAction;
    private TextView statusLine;
    private TextView updateProgress;
    private TextView extrasNote;
    private TextView gameNotice;
    private Widgets.Action closeGameAction;

    private final Map<String, Widgets.Card> slotCards = new HashMap<>();
    private final Map<String, Widgets.StageRow> stageRows = new HashMap<>();
    /**
     * Cached install state for the INSTALL screen, with the stage/lane key it was read for and
     * when it was read (uptime ms).
     */
    private InstallState installSnapshot;
    private String snapshotStage = "";
    private long snapshotAt;
    private boolean closeSent;
    private boolean closingGame;
    private boolean rebuildAgain;
    private boolean artUpdate;
    private boolean artUpdateStarted;
    /**
     * Treated as free until the first check replaces it.
     */
    private GameLock.Result gameState = new GameLock.Result(GameLock.State.FREE, "");
    /**
     * Action name used in the "game is running" notice.
     */
    private String blockedNeed = "Installing";

    /**
     * Only one sync runs at a time. A manual sync needs the game closed and hands itself over as
     * the action to repeat.
     */
    private void syncMirror(boolean manual) {
        if (!SaveMirror.enabled(this) || syncing) return;
        if (manual && !needGameClosed("Synchronizing saves", () -> syncMirror(true))) return;
        syncing = true;
        if (manual) saveNote("Syncing…", true);
        saveWorker.execute(() -> {
            SaveMirror.Result result = SaveMirror.sync(this, true);
            // The result goes back to the main thread, so fields and views are only ever touched
            // there.
            main.post(() -> synced(result, manual));
        });
    }

    private void synced(SaveMirror.Result result, boolean manual) {
        syncing = false;
        // The screens that show save state. Only these may open the conflict screen or be
        // re-rendered.
        boolean current = screen == Screen.HOME || screen == Screen.SAVES || screen == Screen.WELCOME;
        switch (result.action) {
            case "pulled" -> {
                SaveMirror.takePulled(this);
                pulledChip = true;
                loadSaves();
                if (manual) saveNote("Saves updated from the folder", true);
            }
            case "pushed" -> {
                if (manual) saveNote("Saves copied to the folder", true);
            }
            case "none" -> {
                if (manual) saveNote("Saves are in sync", true);
            }
            case "pull_pending" -> {
                if (manual) saveNote("The folder has newer saves; close the game to bring them in", false);
            }
            case "incomplete" -> {
                // Problems with the folder are also reported on the Saves screen when the sync was
                // automatic.
                if (manual || screen == Screen.SAVES) saveNote("Save folder incomplete, kept your saves. "
                    + "The folder's newest copy does not match its list of files (it may be half copied or edited).", false);
            }
            case "unavailable" -> {
                if (manual || screen == Screen.SAVES) saveNote("Save folder unavailable", false);
            }
            case "conflict" -> {
                // A conflict never starts the game. On a visible screen it returns before the
                // render and the pending start below.
                startAfterSync = false;
                if (current) {
                    openConflict(result);
                    return;
                }
            }
            default -> {
                if (manual) saveNote(Strings.saveError("", result.error), false);
            }
        }
        // Only automatic syncs re-render. Manual ones report through saveNote.
        if (current && !manual) render();
        // A start that was waiting for the sync runs after every result except a conflict,
        // including failed syncs.
        if (startAfterSync) {
            startAfterSync = false;
            startGame();
        }
    }

    private void toggleSkip() {
        boolean skip = !SettingsStore.skipMenu(this);
        SettingsStore.skipMenu(this, skip);
        if (skipToggle != null) skipToggle.set(skip);
    }

    /**
     * Short label for a picked folder. For example, the id "primary:Games/Saves" becomes "Saves".
     * An id ending in ':' or '/' is returned whole, and a URI that is not a tree gives "?".
     */
    private static String treeName(Uri tree) {
        String id;
        try { id = DocumentsContract.getTreeDocumentId(tree); }
        catch (IllegalArgumentException error) { return "?"; }
        String path = id.substring(id.lastIndexOf(':') + 1);
        path = path.substring(path.lastIndexOf('/') + 1);
        return path.isEmpty() ? id : path;
    }

    private void updateDownloadProgress() {
        // With total 0 or unknown, only the byte count is shown, which also avoids dividing by
        // zero. Example: 512 MiB of 2048 MiB gives "25%".
        if (updater != null && updateProgress != null) updateProgress.setText(updater.status + "\n\n"
            + Strings.bytes(updater.bytes) + (updater.total > 0 ? " / " + Strings.bytes(updater.total)
                + " · " + (updater.bytes * 100 / updater.total) + "%" : ""));
    }

    /**
     * Redraws the file cards and status line. Does nothing unless the FILES screen is showing and
     * built.
     */
    private void updateFiles() {
        if (screen != Screen.FILES || installAction == null) return;
        InstallState state = InstallState.read(this);
        updateStorage(state);
        boolean libraryAvailable = InstallState.libraryAvailable();
        JSONArray items = inspection == null ? null : inspection.optJSONArray("items");
        JSONArray missing = inspection == null ? null : inspection.optJSONArray("need");
        boolean needsAttention = false;
        for (String role : inputs.roles()) {
            Widgets.Card card = slotCards.get(role);
            if (card == null) continue;
            boolean hasChoice = !inputs.get(role).isEmpty();
            if (!hasChoice) {
                boolean fileFolder = primaryFolder(role);
                card.state(multi(role) ? fileFolder
                    ? "Choose a folder" : "Choose files" : "Choose a file",
                    0xffb3b39f, multi(role) ? fileFolder
                    ? "or pick the three files (X)" : "or a whole folder (X)" : null);
                continue;
            }
            String label = summary(role);
            if (inspecting) { card.state("Checking…", 0xffe3ad55, label); continue; }
            if (!libraryAvailable || items == null) { card.state("Chosen", 0xffb3b39f, label); continue; }
            String success = null;
            String failure = null;
            // A role can have several result rows. The first "what" of a passing row is kept, the
            // last failing row's problem wins, and any failure outranks a success.
            for (int row = 0; row < items.length(); row++) {
                JSONObject item = items.optJSONObject(row);
                if (item == null || !role.equals(item.optString("role"))) continue;
                if (item.optBoolean("ok")) {
                    if (success == null) success = item.isNull("what")
                        ? "Looks good" : item.optString("what");
                } else {
                    failure = item.isNull("problem") ? "Failed" : item.optString("problem");
                }
            }
            // A choice that can no longer be opened outranks the check result.
            if (lostRoles(role)) {
                card.state("Can't open — choose again", 0xffe07a5a, label);
                needsAttention = true;
            } else if (failure != null) {
                card.state(failure, 0xffe07a5a, label);
                needsAttention = true;
            }
            else if (success != null) card.state("✓ " + success, 0xff57dfbf, label);
            else card.state("Chosen", 0xffe3ad55, label);
        }
        java.util.List<String> nameList = java.util.Arrays.asList(inputs.roles());
        List<String> missingFiles = new ArrayList<>();
        // A role counts as missing when nothing is chosen or when the check lists it under "need".
        for (String name : nameList) {
            boolean needed = inputs.get(name).isEmpty();
            if (missing != null) for (int row = 0; row < missing.length(); row++)
                needed |= name.equals(missing.optString(row));
            if (needed) missingFiles.add(roleName(name));
        }
        // Install is only enabled when every condition holds: library present, check finished and
        // passed, nothing missing, no red card, and enough free space.
        boolean roomEnough = state.freeBytes() >= state.neededBytes();
        boolean ready = libraryAvailable && !inspecting && inspection != null
            && inspection.optBoolean("ok") && missingFiles.isEmpty() && !needsAttention && roomEnough;
        // A pending note keeps the status line. Otherwise the first matching case sets it.
        if (note.isEmpty()) {
            if (!libraryAvailable) {
                statusLine.setText("The setup component is missing from this build, "
                    + "so files cannot be checked.");
                statusLine.setTextColor(0xffe07a5a);
            } else if (inspecting) {
                statusLine.setText("Checking…");
                statusLine.setTextColor(0xffb3b39f);
            } else if (!missingFiles.isEmpty()) {
                statusLine.setText("Still needed: " + String.join(", ", missingFiles));
                statusLine.setTextColor(0xffe3ad55);
            } else if (ready) {
                statusLine.setText("Everything needed is here. Press + or Install.");
                statusLine.setTextColor(0xff57dfbf);
            } else if (needsAttention) {
                statusLine.setText("Choose a different file where a red mark is shown.");
                statusLine.setTextColor(0xffe07a5a);
            } else statusLine.setText("");
        }
        // A running game or lock error overrides any status text, including a note.
        gameState = InstallState.gameState(this);
        if (!gameState.free()) {
            statusLine.setText(gameState.state == GameLock.State.GAME
                ? Strings.gameRunning("Installing") : Strings.gameLockError(gameState.reason));
            statusLine.setTextColor(0xffe3ad55);
        }
        installAction.setEnabled(ready);
        if (installPrompt != null) installPrompt.setEnabled(ready);
        gameControl(installAction, "Installing", () -> go(Screen.UPDATES));
        if (installPrompt != null) gameControl(installPrompt, "Installing", () -> go(Screen.UPDATES));
    }

    private void updateGameNotice() {
        // Closing messages take priority. Otherwise the text depends on whether the lock check
        // failed or the game is running.
        if (gameNotice != null) gameNotice.setText(closingGame
            ? (closeSent ? "Closing the game…" : "Waiting for the game to finish saving…")
            : gameState.state == GameLock.State.ERROR
            ? Strings.gameLockError(gameState.reason) : Strings.gameRunning(blockedNeed));
        if (closeGameAction != null) {
            closeGameAction.setVisibility(gameState.state == GameLock.State.GAME
                ? View.VISIBLE : View.GONE);
            closeGameAction.setEnabled(!closingGame);
        }
    }

    private void updateInstall() {
        if (screen != Screen.INSTALL || ring == null) return;
        SetupService.Status status = SetupService.status;
        String current = rowKey(status.stage);
        long now = SystemClock.uptimeMillis();
        int lanesDone = 0;
        for (SetupService.Lane lane : status.lanes.values()) if (lane.finished) lanesDone++;
        // Re-read the install state when the stage or the finished lanes change, or every two seconds.
        String key = (isPair(current) ? "pair" : current) + "/" + lanesDone;
        // All pair stages share one key, so moving between parallel lanes alone does not force a
        // re-read.
        if (installSnapshot == null || !key.equals(snapshotStage) || now - snapshotAt >= 2000) {
            installSnapshot = InstallState.read(this);
            snapshotStage = key;
            snapshotAt = now;
        }
        InstallState summary = installSnapshot;
        String[] stages = stageList();
        int currentIndex = java.util.Arrays.asList(stages).indexOf(current);
        for (int item = 0; item < stages.length; item++) {
            String key2 = stages[item];
            Widgets.StageRow row = stageRows.get(key2);
            if (row == null) continue;
            // Pair stages report through their own lane and are active while that lane is
            // unfinished. Other stages are active only when current and a run is going.
            SetupService.Lane lane = status.running && isPair(key2) ? status.lanes.get(key2) : null;
            boolean active = isPair(key2) ? (lane != null && !lane.finished)
                : key2.equals(current) && status.running;
            if (active) {
                long done = lane != null ? lane.done : status.done;
                long total = lane != null ? lane.total : status.total;
                boolean filling = total > 0;
                // Clamped to 1. With no total, -1 and "…" mean indeterminate. Example: 150 of 200
                // gives 0.75, shown as "75%".
                float fraction = filling ? (float) Math.min(1.0, done / (double) total) : -1;
                String detail = activeDetail(done, total,
                    lane != null ? lane.startedAt : status.stageStartedAt,
                    lane != null ? lane.startDone : status.stageStartDone,
                    lane != null ? lane.detail : status.detail);
                row.set(1, fraction,
                    filling ? Math.round(fraction * 100) + "%" : "…", detail);
                continue;
            }
            // While running, non-pair stages before the current one count as done even if the
            // snapshot, which can be up to 2 s old, does not show them yet.
            boolean finished = summary.done(key2)
                || (status.running && currentIndex >= 0 && item < currentIndex && !isPair(key2));
            if (finished) {
                String detail = key2.equals("shaders") && summary.shaderVariants() > 0
                    ? Strings.variants(summary.shaderVariants()) : Strings.stageDone(key2);
                row.set(2, 1, "done", detail);
            } else if (summary.skipped(key2)) {
                row.set(4, 0, "skipped",
                    "Not needed on this device");
            } else if (!summary.errorCode(key2).isEmpty()
                && !(currentIndex >= 0 && item >= currentIndex && status.running && lane == null)) {
                String detail = summary.errorText(key2).isEmpty()
                    ? Strings.error(summary.errorCode(key2)) : summary.errorText(key2);
                // A companion error is shown as "not prepared", not "Failed".
                int state = "companion".equals(key2) ? 4 : 3;
                row.set(state, 0, state == 4
                    ? "not prepared" : "Failed", detail);
            } else row.set(0, 0, "waiting", null);
        }
        float fraction = status.running && status.total > 0
            ? (float) Math.min(1.0, status.done / (double) status.total) : -1;
        ring.set(status.running ? fraction : 0, status.running && status.total > 0
            ? Math.round(fraction * 100) + "%" : "…",
            status.running ? Strings.stage(status.stage) : "Starting…",
            eta(status));
        SetupService.Lane shader = status.lanes.get("shaders");
        // Playing is offered while only the companion stage is still running, the game is
        // playable, and the shader lane is absent or finished.
        boolean readyWhileMore = status.running && "companion".equals(current)
            && summary.playable() && (shader == null || shader.finished);
        playPrompt.setVisibility(readyWhileMore ? View.VISIBLE : View.GONE);
        String rebuildKey = rebuilding();
        // Precedence: move note, then rebuild note, then the play-now hint, then the default.
        extrasNote.setText(SetupService.moving()
            ? "If the app closes, the game data stays where it was; start the move again from Game data."
            : rebuildKey != null ? Strings.rebuildNote(rebuildKey, rebuildAgain, artUpdate)
            : readyWhileMore ? "The game is ready. The second-screen art is still "
            + "being prepared — play without it now and build it later from Game data, or wait here."
            : "If the app closes, setup continues from the last finished step.");
        // Disabling the prompt makes this block run only once per cancel.
        if (status.cancelling && cancelPrompt.isEnabled()) {
            cancelPrompt.text.setText("Cancelling…");
            cancelPrompt.setEnabled(false);
        }
    }

    private void updateInstallResult() {
        String note = UpdateReceiver.takeResult(this);
        if (!note.isEmpty()) finishAppUpdate(note);
    }

    /**
     * Starts an automatic art rebuild only when every condition allows it.
     */
    private void updateOutdatedArt(InstallState status) {
        if (artUpdateStarted || !status.playable()
            || !ArtPolicy.updateAutomatically(SettingsStore.secondaryDisplay(this),
                status.artState())
            || !status.errorCode("companion").isEmpty()
            || !InstallState.libraryAvailable()
            || SetupService.status.running
            || SetupService.jobActive(this) || !StorageLocation.available(this)
            || StorageLocation.migrationPending(this, true)
            || !InstallState.gameState(this).free()) return;
        // Set before posting, so repeated calls do not queue a second build.
        artUpdateStarted = true;
        main.post(() -> {
            // Checked again when the post runs, because the screen or service may have changed
            // since.
            if (screen == Screen.HOME && !SetupService.status.running)
                buildStage("companion", true);
        });
    }

    private void updateStorage(InstallState state) {
        if (storageBar == null) return;
        long free = state.freeBytes();
        long needed = state.neededBytes();
        long total = state.totalBytes();
        storageBar.set(total, free, needed);
        // Example: needs 10 GB with 8 GB free shows the 2 GB shortfall in red.
        storageText.setText("needs " + Strings.bytes(needed) + " · "
            + Strings.bytes(free) + " free"
            + (free >= needed ? "" : " — " + Strings.storageShort(needed - free)));
        storageText.setTextColor(free >= needed ? 0xffb3b39f : 0xffe07a5a);
    }

    private Widgets.Row updateSwitch(LinearLayout parent) {
        Widgets.Row row = new Widgets.Row(this, "Check for updates when the game starts",
            "On by default · no uploads or automatic installation", 26, 18);
        row.setTag("update:checks");
        Widgets.Toggle toggle = new Widgets.Toggle(this);
        toggle.set(UpdateRules.enabled(getFilesDir()));
        LinearLayout rightSide = Widgets.row(this);
        TextView text = Theme.text(this, UpdateRules.enabled(getFilesDir()) ? "On" : "Off", false, 22,
            0xffb3b39f);
        rightSide.addView(text, Widgets.margins(Widgets.size(-2, -2), 0, 0, 18, 0));
        rightSide.addView(toggle, Widgets.size(58, 30));
        row.value(rightSide);
        Runnable toggleCheck = () -> {
            try {
                // The stored value is flipped and then read back, so the UI shows what was saved.
                // If the write fails, the UI is left unchanged.
                UpdateRules.enabled(getFilesDir(), !UpdateRules.enabled(getFilesDir()));
                boolean enabled = UpdateRules.enabled(getFilesDir());
                toggle.set(enabled);
                text.setText(enabled ? "On" : "Off");
            } catch (IOException error) {
                showNote("Could not save the update setting: " + error.getMessage());
            }
        };
        row.setOnClickListener(view -> toggleCheck.run());
        // Any adjust direction flips the setting, the same as a click.
        row.adjust(delta -> toggleCheck.run());
        parent.addView(row, Widgets.rowParams(108, 18));
        return row;
    }

    private void updates() {
        setupHeader("Set up your game"); rail(3, false);
        Widgets.Panel content = setupMain();
        heading(content, "Updates", 36);
        lead(content, "Only asks GitHub for the latest version number. Nothing about you or "
            + "your game is sent. You choose when to install.", 20);
        primary = updateSwitch(content);
        Widgets.Action prepare = new Widgets.Action(this, "Prepare", true,
            view -> requestNotificationsThen(() -> startSetup(null)));
        board.put(prepare, 1790, 880, -1, -1, 1, 1);
        // "+" clicks Prepare, so it also goes through the notification request.
        prompts(prompt("A", "Select", view -> selectFocused()), backPrompt(),
            prompt("+", "Prepare", view -> prepare.performClick()));
    }

    /**
     * Does not check the syncing flag. The single-thread worker runs this after any sync already
     * queued.
     */
    private void useMirror(Uri tree) {
        syncing = true;
        saveNote("Syncing…", true);
        saveWorker.execute(() -> {
            SaveMirror.Result result;
            try {
                SaveMirror.setFolder(this, tree);
                result = SaveMirror.sync(this, true);
            } catch (IOException error) {
                result = new SaveMirror.Result("unavailable");
                // An empty message would otherwise be null. String.valueOf makes it the text
                // "null".
                result.error = String.valueOf(error.getMessage());
            }
            SaveMirror.Result finished = result;
            main.post(() -> synced(finished, true));
        });
    }

}
