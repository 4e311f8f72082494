package com.torvovik.totk.setup;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torvovik.totk.GameControlService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

/**
 * Setup and settings screens, built in code, with a back stack of screens and listener callbacks
 * from SetupService.
 */
public final class SetupActivity extends Activity implements SetupService.Listener {

    /** Focus target that stands for the screen's primary control. */
    private static final Object PRIMARY = new Object();

    private enum Screen {
        WELCOME, SETUP_STORAGE, ROUTE, FILES, UPDATES, UPDATE_DOWNLOAD, INSTALL, ERROR,
        INTERRUPTED, HOME, GRAPHICS, CONTROLS, DATA, STORAGE, ABOUT,
        LICENSES, LICENSE_TEXT, CONFIRM_DELETE, SAVE_ERROR,
        SAVES, BACKUPS, SAVE_IMPORT, SAVE_CONFLICT, CHOICE
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService saveWorker = Executors.newSingleThreadExecutor();
    /**
     * Used as a stack: push adds the screen that Back returns to.
     */
    private final ArrayDeque<Screen> history = new ArrayDeque<>();
    /**
     * ConcurrentHashMap accepts no null keys or values.
     */
    private final Map<String, Object> pictures = new ConcurrentHashMap<>();
    private final Map<String, Widgets.Row> settingRows = new LinkedHashMap<>();
    private final Map<String, Widgets.PresetCard> presetCards = new LinkedHashMap<>();
    private final Map<String, Widgets.Card> slotCards = new HashMap<>();
    private final Map<String, Widgets.StageRow> stageRows = new HashMap<>();
    private final Map<String, Widgets.Row> dataRows = new HashMap<>();
    private final List<View> gameControls = new ArrayList<>();

    private Screen screen;
    private String note = "";
    private InstallState installSnapshot;
    private boolean folderForSetup;
    private boolean folderMoving;
    private long folderNeed;
    private JSONObject inspection;
    private File importStaged;
    private List<SaveManager.Backup> backupList = new ArrayList<>();
    private SaveManager.Backup chosenBackup;
    private List<SaveManager.Slot> importSlots = new ArrayList<>();
    private String choiceIcon = "save";
    private String choiceHeader = "";
    private String choiceTitle = "";
    private String choiceBody = "";
    /** Modal choices: key, label, detail, destructive, action. */
    private final List<Object[]> choiceOptions = new ArrayList<>();
    private boolean noteOk;
    private boolean saveBusy;
    private boolean ui;
    private boolean started;
    private boolean homeAfterBuild;
    private Inputs inputs;
    private Settings settings;
    /** Restore after the settings display reaches physical display 0. */
    private boolean settingsMoving;
    private View primary;

    private Object restoreFocus;

    private Widgets.Chip statusChip;
    private Widgets.Action installAction;
    private TextView extrasNote, storageText, statusLine, gameNotice, updateProgress;
    private Widgets.Prompt otherPrompt, playPrompt, cancelPrompt, installPrompt;
    /**
     * 0 means the cancel prompt is not armed.
     */
    private long cancelArmedAt;
    private ServiceConnection closeConnection;
    private long closeStartedAt;
    private long closeDeadline;
    private boolean closeSent;
    private boolean closingGame;
    private String closeId = "";
    private Runnable blockedAction;
    private Widgets.Action closeGameAction;
    private Widgets.StorageBar storageBar;
    private Widgets.Ring ring;
    private Widgets.Toggle skipToggle;
    private LinearLayout detailFacts;
    private TextView detailConstraint;
    private TextView detailText;
    private TextView detailTitle;
    private Diagram detailDiagram;
    private View detailNote;
    private String detailId = "";
    private Widgets.SlotGrid slotGrid;
    private TextView slotLine;

    /**
     * The game is treated as free until its state is read.
     */
    private GameLock.Result gameState = new GameLock.Result(GameLock.State.FREE, "");

    private void backups() {
        statusChip = header("clock", "Backups", noteOk ? 2 : 3, note.isEmpty() ? null : note);
        Widgets.Panel view = panel(80, 186, 1040, 720, false, 28, 28);
        view.setClipChildren(true);
        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setClipToPadding(false);
        LinearLayout rows = Widgets.column(this);
        rows.setPadding(Theme.u(8), Theme.u(4), Theme.u(8), Theme.u(4));
        scroll.addView(rows);
        view.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // This must run before the empty-list branch, which writes detailTitle, detailText and
        // slotGrid.
        savesDetail();
        // With no backups, show an explanation and hide the slot grid.
        if (backupList.isEmpty()) {
            rows.addView(Theme.paragraph(this, "The ten newest copies of your saves, made automatically before an import, a restore or an update from the save folder. Restoring one backs up the current saves first.", 21, 0xffb3b39f));
            detailTitle.setText("Backups");
            detailText.setText(Strings.backupCount(0));
            slotGrid.setVisibility(View.GONE);
        }
        for (SaveManager.Backup b : backupList) {
            Widgets.Row row = listRow(rows, "backup:" + b.dir.getName(),
                    Strings.date(b.created),
                    Strings.reason(b.reason) + " · " + Strings.slotCount(Math.max(0, b.slots)),
                    86, 8);
            // Clicks are ignored while a save operation runs.
            row.setOnClickListener(v -> { if (!saveBusy) confirmRestore(b); });
            // Focus selects the backup and fills the detail pane.
            row.setOnFocusChangeListener((v, hasFocus) -> { if (hasFocus) { chosenBackup = b; backupDetail(b); } });
            gameControl(row, "Restoring saves", () -> confirmRestore(b));
            // The first row becomes the default focus.
            if (primary == null) primary = row;
        }
        prompts(prompt("A", "Restore", v -> selectFocused()),
                prompt("X", "Delete", v -> extra()),
                backPrompt(), startPrompt());
    }

    private void beginSetup() {
        InstallState state = InstallState.read(this);
        // Start at the storage step only when nothing is installed and no import is staged.
        Screen next = !state.anyDone() && !gameFile(".import").exists()
                ? Screen.SETUP_STORAGE : Screen.ROUTE;
        go(next);
    }

    private String buildCommit() {
        // Returns the text after the first "commit " line of build.txt. Returns null when the
        // asset cannot be read or has no such line.
        try (InputStream in = getAssets().open("build.txt")) {
            for (String line : new String(in.readAllBytes(),
                    StandardCharsets.UTF_8).split("\n")) {
                // 7 is the length of "commit ".
                if (line.startsWith("commit ")) return line.substring(7).trim();
            }
        } catch (IOException e) {
            // No build info available.
        }
        return null;
    }

    private void buildStage(String stage, boolean home) {
        // Building the companion stage clears the stored artDeclined flag.
        if ("companion".equals(stage))
            Inputs.prefs(this).edit().remove("artDeclined").apply();
        homeAfterBuild = home;
        // Runs setup for this one stage, after the notification request.
        requestNotificationsThen(() -> startSetup(new String[]{stage}));
    }

    private void cancelClose() {
        main.removeCallbacks(closePoll);
        // Clear the close request only if one is in progress. The binding is released and the
        // notice refreshed either way.
        if (closingGame) {
            try { GameLock.clearClose(getFilesDir(), closeId); }
            catch (IOException e) { Log.w("TotkSetup", "close game: request cleanup failed", e); }
            closingGame = false; blockedAction = null;
        }
        releaseCloseBinding(); updateGameNotice();
    }

    private void cancelPressed() {
        // While no setup runs, this prompt acts as Back. Presses during an ongoing cancel are
        // ignored.
        if (!SetupService.status.running) { back(); return; }
        if (SetupService.status.cancelling) return;
        long now = SystemClock.uptimeMillis();
        // Cancelling takes two presses: the first arms it, and a second within 3000 ms sends the
        // cancel. A later press arms it again. Rendering clears the armed time.
        if (cancelArmedAt != 0 && now - cancelArmedAt <= 3000) {
            SetupService.cancel(this);
            cancelArmedAt = 0;
            if (cancelPrompt != null) { cancelPrompt.text.setText("Cancelling…"); cancelPrompt.setEnabled(false); }
        } else {
            cancelArmedAt = now;
            if (cancelPrompt != null) { cancelPrompt.text.setText("Press again to cancel"); cancelPrompt.text.setTextColor(0xffe3ad55); }
        }
    }

    private List<Widgets.SlotGrid.Cell> cells(List<SaveManager.Slot> slots) {
        List<Widgets.SlotGrid.Cell> out = new ArrayList<>();
        for (SaveManager.Slot s : slots) {
            // A slot without a caption, or whose picture entry is not a Bitmap, gets no image.
            Object px = s.caption == null ? null : pictures.get(pictureKey(s.caption));
            out.add(new Widgets.SlotGrid.Cell(px instanceof Bitmap ? (Bitmap) px : null, Strings.slotTitle(s.index), Strings.date(s.time)));
        }
        return out;
    }

    private void changeFiles() {
        SetupService.clearResult(this);
        history.clear();
        // Back from FILES returns to ROUTE and then to WELCOME. Back from ROUTE returns straight
        // to WELCOME.
        history.push(Screen.WELCOME);
        screen = inputs.route.isEmpty() ? Screen.ROUTE : Screen.FILES;
        if (screen == Screen.FILES) history.push(Screen.ROUTE);
        inspection = null; note = ""; restoreFocus = PRIMARY; render();
    }

    private void changed() {
        SettingsStore.save(this, settings);
        refreshSettings();
    }

    private void choice() {
        header(choiceIcon, choiceHeader, 0, null);
        // Height grows by 96 per option from a base of 170, or 400 with a body. For example, a
        // body and two options give 592, so the top is max(186, 560 - 296) = 264: centred near 560
        // and never above 186.
        float height = (choiceBody.isEmpty() ? 170 : 400) + 96 * choiceOptions.size();
        Widgets.Panel view = panel(460, Math.max(186, 560 - height / 2), 1000, height, true, 56, 48);
        heading(view, choiceTitle, 34);
        if (!choiceBody.isEmpty()) lead(view, choiceBody, 16);
        view.addView(Widgets.space(this), new LinearLayout.LayoutParams(-1, 0, 1));
        for (int i = 0; i < choiceOptions.size(); i++) {
            Object[] o = choiceOptions.get(i);
            Widgets.Row row = listRow(view, (String) o[0], (String) o[1], (String) o[2],
                    86, i == choiceOptions.size() - 1 ? 0 : 10);
            // Option slot 3 marks a destructive choice, shown in the warning colour.
            if ((boolean) o[3]) row.labelColor(0xffe07a5a);
            Runnable action = (Runnable) o[4];
            row.setOnClickListener(v -> action.run());
            if (primary == null) primary = row;
        }
        prompts(prompt("A", "Select", v -> selectFocused()), backPrompt());
    }

    private void chooseFolder(boolean forSetup, boolean moving, long need) {
        if (SetupService.status.running) return;
        // Without file access, ask for it and do not open the picker.
        if (!FileAccess.granted()) { askAccess(); return; }
        folderForSetup = forSetup; folderMoving = moving; folderNeed = need;
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        try {
            // Request code 906 identifies the folder pick when the result returns.
            startActivityForResult(pick, 906);
        } catch (ActivityNotFoundException e) {
            showNote("No document picker is available on this device.");
        }
    }

    private void chooseImport() {
        openChoice("import", "Saves", "Import saves from", null,
                new Object[]{"import:zip", "A zip file",
                        "An export of this app or a save tool's zip", false,
                        (Runnable) () -> pickImport(false)},
                new Object[]{"import:tree", "A folder",
                        "A folder with slot_00 … slot_05 (e.g. from JKSV or Checkpoint)", false,
                        (Runnable) () -> pickImport(true)});
    }

    private void choosePreset(String id) {
        // "custom" keeps the current settings and only shows its detail.
        if (!id.equals("custom")) { settings.applyPreset(id); changed(); }
        showDetail("preset:" + id);
    }

    private void chooseRoute(String wanted) {
        // Switching to a different route discards the chosen inputs and the last inspection.
        // Choosing the same route keeps them.
        if (!wanted.equals(inputs.route)) {
            inputs.clear(getContentResolver());
            inputs.route = wanted; inputs.save(); inspection = null;
        }
        go(Screen.FILES);
    }

    private void chooseVolume(StorageLocation.Volume volume, boolean moving, boolean confirmed, long need) {
        if (SetupService.status.running) return;
        // Picking the volume already in use, when not moving, just goes back.
        if (StorageLocation.available(this) && volume.same(StorageLocation.gameDir(this)) && !moving) {
            back(); return;
        }
        // need and volume.free are compared directly. A shortfall stops here with a note.
        if (volume.free < need) { showNote("Not enough space · " + Strings.volumeLine(volume.free, need)); return; }
        if (!confirmed) {
            // A folder target must exist before it is chosen.
            if (volume.kind == StoragePaths.Kind.FOLDER && !volume.dir.mkdirs() && !volume.dir.isDirectory()) {
                showNote(Strings.folderProblem(""));
                return;
            }
            StorageLocation.choose(this, volume);
            SettingsStore.writeEnv(this, settings);
            DataSize.invalidate();
            if (moving) { go(Screen.ROUTE); return; }
            // Rebuild the back stack as WELCOME, with ROUTE current, so Back leads to the welcome
            // screen.
            history.clear();
            history.push(Screen.WELCOME);
            screen = Screen.ROUTE;
            note = "";
            restoreFocus = PRIMARY;
            render();
            return;
        }
        // Go on only when needGameClosed allows it. The retry repeats this call with confirmed
        // already true.
        if (needGameClosed("Moving game data", () -> chooseVolume(volume, moving, true, need))) {
            requestNotificationsThen(() -> {
                SetupService.clearResult(this);
                // Drop the earlier snapshot before the install screen shows the move.
                installSnapshot = null;
                SetupService.startMove(this, volume);
                // Set the move stage list before switching to the install screen.
                SetupService.status.stages = SetupService.MOVE;
                replace(Screen.INSTALL);
            });
        }
    }

    private void clearLive() {
        gameControls.clear();
        storageText = statusLine = gameNotice = updateProgress = null;
        closeGameAction = null; settingRows.clear(); presetCards.clear();
        slotCards.clear(); stageRows.clear(); dataRows.clear();
        statusChip = null; extrasNote = null;
        storageText = statusLine = null; storageBar = null; ring = null;
        installAction = null;
        otherPrompt = playPrompt = cancelPrompt = installPrompt = null; skipToggle = null;
        detailFacts = null; detailConstraint = detailText = detailTitle = null; detailDiagram = null;
        detailNote = null; detailId = ""; slotGrid = null; slotLine = null; primary = null;
        cancelArmedAt = 0;
    }

    private void closeFailed(String message) {
        try { GameLock.clearClose(getFilesDir(), closeId); }
        catch (IOException e) { Log.w("TotkSetup", "close game: request cleanup failed", e); }
        closingGame = false; blockedAction = null;
        main.removeCallbacks(closePoll); releaseCloseBinding();
        note = message; noteOk = false; render();
        if (gameNotice != null) gameNotice.setText(message);
    }

    private void closeGame() {
        if (closingGame || !started) return;
        // Each close request gets its own id (process id plus nanoTime). Later cleanup clears only
        // this request, and polling gives up 30 s after the start.
        closingGame = true; closeSent = false; closeStartedAt = SystemClock.uptimeMillis();
        closeDeadline = closeStartedAt + 30_000;
        closeId = android.os.Process.myPid() + ":" + System.nanoTime();
        gameState = InstallState.gameState(this);
        // Bind the control service only when the game holds the lock. In any other state the poll
        // runs without a binding.
        if (gameState.state == GameLock.State.GAME) {
            closeConnection = new ServiceConnection() {
                private void changed() {
                    // Ignore callbacks from an older connection or after closing has ended.
                    // Removing before posting keeps at most one poll queued.
                    if (closeConnection == this && closingGame) {
                        main.removeCallbacks(closePoll); main.post(closePoll);
                    }
                }
                @Override public void onServiceConnected(ComponentName name, IBinder binder) { changed(); }
                @Override public void onServiceDisconnected(ComponentName name) { changed(); }
                @Override public void onBindingDied(ComponentName name) { changed(); }
                @Override public void onNullBinding(ComponentName name) { changed(); }
            };
            try {
                // A false return from bindService and a thrown RuntimeException both end the close
                // attempt through closeFailed.
                if (!bindService(new Intent(this, GameControlService.class),
                        closeConnection, Context.BIND_AUTO_CREATE)) {
                    closeFailed(Strings.gameLockError("Could not bind the game control service"));
                    return;
                }
            } catch (RuntimeException e) {
                closeFailed(Strings.gameLockError(e.toString())); return;
            }
        }
        updateGameNotice(); main.post(closePoll);
    }

    private void completeSettingsMove() {
        // Finish only once this activity is on the default display, and only once per move.
        if (!settingsMoving || getDisplay() == null || getDisplay().getDisplayId() != Display.DEFAULT_DISPLAY) return;
        settingsMoving = false;
        if (!ui) showUi();
    }

    private void confirmDelete() {
        header("data", "Game data", 0, null);
        Widgets.Panel view = panel(460, 290, 1000, 480, true, 56, 48);
        heading(view, "Delete imported data?", 34);
        lead(view, "This removes the imported game data (about 18 GB). Saves, settings and the custom driver are kept. To play again you will need your files and to run setup again.", 16);
        view.addView(Widgets.space(this), new LinearLayout.LayoutParams(-1, 0, 1));
        Widgets.Row keep = listRow(view, "keep", "Keep the data", null, 76, 10);
        keep.setOnClickListener(v -> back());
        Widgets.Row del = listRow(view, "delete", "Delete", null, 76, 0);
        del.labelColor(0xffe07a5a);
        del.setOnClickListener(v -> deleteData());
        gameControl(del, "Deleting game data", this::deleteData);
        // The non-destructive choice gets focus first.
        primary = keep;
        prompts(prompt("A", "Select", v -> selectFocused()), backPrompt());
    }

    private void confirmDeleteBackup(SaveManager.Backup backup) {
        openChoice("clock", "Backups", "Delete this backup?",
                Strings.deleteBackupBody(backup.created),
                new Object[]{"delete:no", "Keep it", "Nothing is changed", false, (Runnable) this::back},
                new Object[]{"delete:yes", "Delete the backup", null, true, (Runnable) () -> {
                    back();
                    // saveBusy is set and cleared on the main thread. The worker only deletes the
                    // backup.
                    saveBusy = true;
                    saveWorker.execute(() -> {
                        SaveManager.delete(backup.dir);
                        main.post(() -> {
                            saveBusy = false; chosenBackup = null; saveNote("Backup deleted", true);
                            loadSaves();
                        });
                    });
                }});
    }

    // MARK: - Save import --

    private void confirmImport() {
        // Keep a local reference, because importStaged is cleared before the worker runs. The
        // worker then owns the staged file and deletes it whatever the outcome.
        File staged = importStaged;
        if (staged == null || saveBusy) return;
        // If the game must close first, this method is passed as the retry and returns here. The
        // saveBusy check above stops a second import from starting.
        if (!needGameClosed("Replacing saves", this::confirmImport)) return;
        // Read the slot count now, so the finished message does not depend on later changes to
        // importSlots.
        int slots = importSlots.size();
        importStaged = null;
        saveBusy = true;
        back();
        saveNote("Importing…", true);
        saveWorker.execute(() -> {
            String error = null;
            boolean active = false;
            try {
                // A non-null result from replace is reported as affecting the active saves.
                active = SaveManager.replace(getFilesDir(), staged, "import",
                        System.currentTimeMillis()) != null;
            } catch (SaveManager.Invalid e) { error = Strings.saveError(e.code, null); }
            catch (IOException | RuntimeException e) { error = Strings.saveError("", e.getMessage()); }
            SaveManager.delete(staged);
            // These effectively final copies let the main-thread lambda read the results.
            String error2 = error;
            boolean active2 = active;
            main.post(() -> {
                saveBusy = false;
                saveNote(error2 == null ? Strings.imported(slots, active2) : error2, error2 == null);
                loadSaves();
                // Mirror the saves only after a successful import.
                if (error2 == null) syncMirror(false);
            });
        });
    }

    private void confirmRestore(SaveManager.Backup backup) {
        openChoice("clock", "Backups", "Restore this backup?",
                Strings.restoreBody(backup.created, backup.slots),
                new Object[]{"restore:yes", "Restore",
                        "Replace the current saves with this backup", false,
                        (Runnable) () -> restoreBackup(backup)},
                new Object[]{"restore:no", "Keep the current saves",
                        "Nothing is changed", false, (Runnable) this::back});
    }

}
