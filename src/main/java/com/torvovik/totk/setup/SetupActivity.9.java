package com.torvovik.totk.setup;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.storage.StorageManager;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

public final class SetupActivity extends Activity implements SetupService.Listener {
    private static final String[] TABS = { "performance", "picture", "screen" };
    private static final Object PRIMARY = new Object();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ExecutorService saveWorker = Executors.newSingleThreadExecutor();
    private final ArrayDeque<Screen> history = new ArrayDeque<>();
    private Settings settings;
    private View primary;
    private Inputs inputs;
    private boolean started;
    private boolean ui;
    private String note = "";
    private boolean noteOk;
    private boolean seedRefused;
    private int importFiles;
    private String importSource = "";
    private File importStaged;
    private List<SaveManager.Slot> importSlots = new ArrayList<>();
    private Object restoreFocus;
    private boolean saveBusy;
    private boolean pulledChip;
    private Widgets.Chip statusChip;
    private Widgets.SlotGrid slotGrid;
    private Widgets.StorageBar storageBar;
    private TextView storageText;
    private Diagram detailDiagram;
    private TextView detailTitle;
    private TextView detailText;
    private View detailNote;
    private TextView detailConstraint;
    private LinearLayout detailFacts;
    private String tab = "performance";
    private UpdateInstaller updater;
    private boolean syncing;
    private boolean startAfterSync;
    private boolean uiStarted;
    private TextView statusLine;
    private boolean closingGame;
    private Screen screen;

    private enum Screen {
        WELCOME,
        SETUP_STORAGE,
        ROUTE,
        FILES,
        UPDATES,
        UPDATE_DOWNLOAD,
        INSTALL,
        ERROR,
        INTERRUPTED,
        HOME,
        GRAPHICS,
        CONTROLS,
        DATA,
        STORAGE,
        ABOUT,
        LICENSES,
        LICENSE_TEXT,
        CONFIRM_DELETE,
        SAVE_ERROR,
        SAVES,
        BACKUPS,
        SAVE_IMPORT,
        SAVE_CONFLICT,
        CHOICE
    }

    /**
     * Prefers the header chip, then the status line; only when neither exists is the whole screen
     * rendered to show the note.
     */
    private void showNote(String note) {
        this.note = note;
        if (statusChip != null) {
            statusChip.set(3, note);
            return;
        }
        if (statusLine != null) {
            statusLine.setText(note);
            statusLine.setTextColor(-1856171);
            return;
        }
        render();
    }

    private void showSlots(String title, String text, List<SaveManager.Slot> slots) {
        // Does nothing until the detail panel has been built.
        if (detailTitle == null) return;
        detailFacts.removeAllViews();
        detailTitle.setText(title);
        detailText.setText(text);
        slotGrid.setVisibility(View.VISIBLE);
        slotGrid.set(cells(slots));
    }

    private void showUi() {
        ui = true;
        setTranslucent(false);
        Theme.init(this);
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(-16117746));
        window.getAttributes().layoutInDisplayCutoutMode = 1;
        window.setDecorFitsSystemWindows(false);
        window.getDecorView();
        WindowInsetsController controller = window.getInsetsController();
        if (controller != null) {
            controller.hide(WindowInsets.Type.systemBars());
            controller.setSystemBarsBehavior(2);
        }
        inputs = Inputs.load(this);
        UpdateReceiver.clean(this);
        settings = SettingsStore.load(this);
        publishShortcut();
        InstallState state = InstallState.read(this);
        JSONObject result = SetupService.lastResult(this);
        // A move that ended (or was cut off) while the UI was away is reported on the data screen.
        String moveNote;
        boolean moveOk;
        // Checked before the saved result: a move job still marked active while the service is not
        // running was cut off, so its record is cleared and the old location is repaired before
        // any other screen is chosen.
        if (!SetupService.status.running && SetupService.jobActive(this) && SetupService.moveJob(this)) {
            SetupService.clearJob(this);
            moveNote = Strings.moveInterrupted(StorageLocation.label(this));
            repairInterruptedMove();
            moveOk = false;
        } else if (!SetupService.status.running && result.has("ok") && "move".equals(result.optString("stage"))) {
            SetupService.clearResult(this);
            moveOk = result.optBoolean("ok");
            moveNote = moveOk ? Strings.moved(result.optString("name"))
                    : Strings.moveFailed(result.optString("code"), StorageLocation.label(this));
            // The move result is consumed here so the checks below do not treat it as an install
            // outcome and open ERROR or INSTALL.
            result = new JSONObject();
        } else {
            moveNote = null;
            moveOk = false;
        }
        Screen first;
        // && binds tighter than ||: INSTALL opens while the service runs, or when a result exists
        // and startAfterArt is set.
        if (SetupService.status.running
                || result.has("ok") && Inputs.prefs(this).getBoolean("startAfterArt", false)) {
            first = Screen.INSTALL;
        } else if (moveNote != null) {
            // Back from the data screen leads to HOME when the game is installed, otherwise to
            // WELCOME.
            history.push(state.installed() ? Screen.HOME : Screen.WELCOME);
            first = Screen.DATA;
        } else if (SetupService.jobActive(this)) {
            first = Screen.INTERRUPTED;
        } else if (result.has("ok") && !result.optBoolean("ok") && state.installed()
                && "companion".equals(result.optString("stage"))) {
            SetupService.clearResult(this);
            first = Screen.HOME;
        } else if (result.has("ok") && !result.optBoolean("ok")) {
            first = Screen.ERROR;
        } else if (!state.installed() && StorageLocation.available(this)) {
            if (!inputs.route.isEmpty() && !inputs.items.isEmpty()) {
                // Pushed in this order so Back from FILES walks through ROUTE, then WELCOME.
                history.push(Screen.WELCOME);
                history.push(Screen.ROUTE);
                first = Screen.FILES;
            } else {
                first = Screen.WELCOME;
            }
        } else {
            first = Screen.HOME;
        }
        screen = first;
        loadSaves();
        // Outdated art is refreshed only from HOME, and only when no app update is waiting.
        if (screen == Screen.HOME && pendingUpdate() == null) updateOutdatedArt(state);
        pulledChip = SaveMirror.takePulled(this);
        if (moveNote != null) {
            note = moveNote;
            noteOk = moveOk;
        }
        // Posted, so finished() runs after the first render and startUi() below have completed.
        if (screen == Screen.INSTALL && !SetupService.status.running && result.has("ok")) {
            main.post(this::finished);
        }
        render();
        startUi();
        offerPendingUpdate();
        updateInstallResult();
    }

    private static String slotsLine(List<SaveManager.Slot> slots) {
        // A null or empty list both read as "No saves yet".
        if (slots != null && !slots.isEmpty()) {
            return Strings.slotCount(slots.size()) + " \u00b7 newest " + Strings.date(SaveManager.newest(slots));
        }
        return "No saves yet";
    }

    private void stageImport(Uri uri, boolean folder) {
        // Passes itself as the retry, so the import starts again once the game is closed.
        if (!needGameClosed("Importing saves", () -> stageImport(uri, folder))) return;
        String name = folder ? treeName(uri) : Inputs.describe(getContentResolver(), uri).name;
        saveBusy = true;
        saveNote("Checking the saves\u2026", true);
        java.io.File staging = SaveManager.staging(getFilesDir(), "import");
        saveWorker.execute(() -> {
            SaveManager.Selection found = null;
            String error = null;
            List<SaveManager.Slot> found_slots = new ArrayList<>();
            try {
                found = folder ? SaveMirror.stageFolder(this, uri, staging)
                                : SaveMirror.stageZip(this, uri, staging);
                found_slots = SaveManager.slots(staging);
                for (SaveManager.Slot slot : found_slots) decodeCaption(slot);
            } catch (SaveManager.Invalid rejected) {
                error = Strings.saveError(rejected.code, rejected.getMessage());
            } catch (SaveMirror.Unavailable missing) {
                error = Strings.saveError("unavailable", null);
            } catch (java.io.IOException | RuntimeException failed) {
                error = Strings.saveError("", failed.getMessage());
            }
            // A failed check leaves no staging files behind; on success they stay for the import
            // screen.
            if (error != null) SaveManager.delete(staging);
            // Effectively final copies for the lambda posted to the main thread.
            String staged = error;
            List<SaveManager.Slot> checked = found_slots;
            // Zero files when staging failed before a selection was found.
            int count = found == null ? 0 : found.files.size();
            main.post(() -> {
                // Cleared on both paths so saving can resume whether the check failed or not.
                saveBusy = false;
                if (staged != null) {
                    saveNote(staged, false);
                    return;
                }
                importStaged = staging;
                importSource = name;
                importSlots = checked;
                importFiles = count;
                go(Screen.SAVE_IMPORT);
            });
        });
    }

    private String[] stageList() {
        // Uses the stages of the running job when known; otherwise CORE followed by PAIR.
        if (SetupService.status.stages != null) return SetupService.status.stages;
        String[] all = new String[InstallState.CORE.length + InstallState.PAIR.length];
        System.arraycopy(InstallState.CORE, 0, all, 0, InstallState.CORE.length);
        System.arraycopy(InstallState.PAIR, 0, all, InstallState.CORE.length, InstallState.PAIR.length);
        return all;
    }

    private void startAppUpdate() {
        String version = pendingUpdate();
        // A second tap while an update is in progress does nothing.
        if (version == null || updater != null) return;
        if (SetupService.status.running) { showNote("Finish preparing the game before updating the app."); return; }
        // The game is closed right away; the update starts again through the retry once it has
        // closed.
        if (!needGameClosed("Updating the app", this::startAppUpdate)) { closeGame(); return; }
        updater = new UpdateInstaller(this, new UpdateInstaller.Listener() {
            public void changed() { if (!isDestroyed()) replace(Screen.UPDATE_DOWNLOAD); }
            public void finished(String result) { finishAppUpdate(result); }
            public void permission() {
                openChoice("about", "Updates", "Allow app updates",
                        "Android needs permission for TotK Native to install its own update. "
                                + "Enable \u201cAllow from this source\u201d, then return here to "
                                + "continue. You will still confirm the installation.",
                        new Object[][] {
                            { "update:allow", "Open Android settings",
                                    "Allow from this source, then return", false,
                                    (Runnable) () -> updater.openPermission() },
                            { "update:cancel", "Not now",
                                    "Keep the update for next launch", false,
                                    (Runnable) () -> updater.cancel() }
                        });
            }
        });
        updater.begin(version);
    }

    private void startGame() {
        // Ignored while the game is closing.
        if (closingGame) return;
        if (SetupService.status.running) {
            // While preparation runs, starting is possible only from the install screen.
            if (screen == Screen.INSTALL) playNow();
        } else if (StorageLocation.available(this) && InstallState.read(this).playable()) {
            if (syncing) {
                // Launch once the save sync in flight has finished.
                startAfterSync = true;
                showNote("Syncing\u2026");
                return;
            }
            launchGame();
        }
    }

    private void startMigration() {
        worker.execute(() -> {
            StorageLocation.Volume target = null;
            for (StorageLocation.Volume volume : StorageLocation.volumes(this)) {
                // No break, so the last private volume in the list wins.
                if (volume.kind == StoragePaths.Kind.PRIVATE) target = volume;
            }
            long peek = DataSize.peek();
            StorageLocation.Volume chosen = target;
            // Needs the measured size plus 500000000 bytes of headroom; a 18000000000-byte peek
            // asks for 18500000000. Zero or a negative peek falls back to the fixed 19052625232.
            long need = peek > 0L ? peek + 500000000L : 19052625232L;
            main.post(() -> {
                // With no private volume the migration ends here without a note.
                if (chosen == null) return;
                if (chosen.free < need) {
                    showNote("Not enough space \u00b7 " + Strings.volumeLine(chosen.free, need));
                    return;
                }
                chooseVolume(chosen, false, true, need);
            });
        });
    }

    private Widgets.Prompt startPrompt() {
        Widgets.Prompt prompt = prompt("+", "Start game", view -> startGame());
        prompt.setEnabled(InstallState.read(this).playable() && !seedRefused);
        return prompt;
    }

    private void startSetup(String[] stages) {
        if (!needGameClosed("Installing", () -> startSetup(stages))) return;
        if (!needsInputs(stages)) {
            launchService(stages);
            return;
        }
        getContentResolver();
        // Taken before the worker runs, so a later change to inputs does not affect this check.
        Inputs chosen = inputs;
        worker.execute(() -> {
            // File access is checked on the worker thread; the result is handled back on the main
            // thread.
            List unreadable = chosen.unreadableRoles(this, InstallState.read(this));
            main.post(() -> {
                if (unreadable.isEmpty()) {
                    launchService(stages);
                    return;
                }
                lostAccess(unreadable);
            });
        });
    }

    private void startUi() {
        // Runs once, and only after both started and ui are set; whichever is set second triggers
        // it.
        if (!started || !ui || uiStarted) return;
        uiStarted = true;
        SetupService.listen(this);
        // Pulls the current status at once instead of waiting for the first callback.
        onStatus();
        main.postDelayed(refresh, 500);
        if (screen == Screen.HOME || screen == Screen.SAVES || screen == Screen.WELCOME)
            syncMirror(false);
        if (screen == Screen.HOME || screen == Screen.DATA || screen == Screen.STORAGE
                || screen == Screen.SETUP_STORAGE)
            render();
        StorageManager manager = getSystemService(StorageManager.class);
        if (manager != null) manager.registerStorageVolumeCallback(getMainExecutor(), volumeChanged);
    }

    private void storage(boolean setup) {
        List<StorageLocation.Volume> volumes = StorageLocation.volumes(this);
        InstallState state = InstallState.read(this);
        boolean available = StorageLocation.available(this);
        // Only an installed game that is still reachable can be moved from here.
        boolean move = !setup && available && state.installed();
        boolean granted = FileAccess.granted();
        File gameDir = StorageLocation.gameDir(this);
        long size = move ? dataBytes() : -1L;
        // Same rule as startMigration: measured size plus 500000000 bytes, or the fixed fallback
        // when the size is unknown (-1 when not moving).
        long need = size > 0L ? 500000000L + size : 19052625232L;
        StorageLocation.Volume recommended = null;
        for (StorageLocation.Volume volume : volumes) {
            // The recommended volume is the first one, in list order, with room for need.
            if (recommended == null && volume.free >= need) recommended = volume;
        }
        Widgets.Panel panel;
        if (setup) {
            setupHeader("Set up your game");
            rail(0, false);
            panel = setupMain();
            heading(panel, "Where should the game go?", 36.0F);
            lead(panel,
                    "The game data needs about 19 GB. Internal storage is fastest; an SD card keeps the device free. You can move it later from Game data.",
                    10.0F);
        } else {
            statusChip = header("data", "Game data", noteOk ? 2 : 3, note.isEmpty() ? null : note);
            panel = panel(80.0F, 186.0F, 1040.0F, 720.0F, true, 50.0F, 44.0F);
            heading(panel, !available ? "Set up again on another storage" : "Where to keep the game data", 34.0F);
            lead(panel,
                    !available
                            ? StorageLocation.accessLost(this) ? Strings.accessLost(StorageLocation.label(this))
                                    : Strings.missingVolume(StorageLocation.label(this))
                            : "Internal storage is fastest: the game starts and loads new areas quicker from it. Moving takes a while; the data is checked again in the new place before the old copy is removed.",
                    10.0F);
            detailPanel();
            detailNote.setVisibility(View.GONE);
            detailDiagram.setVisibility(View.GONE);
            detailConstraint.setVisibility(View.GONE);
            detailTitle.setText("Storage");
            detailText.setText("Where the imported game data lives. Internal storage is the app's own storage: the fastest place, and nothing else on the device can change it. An SD card frees room on the device. A folder you choose (on internal storage or a card) needs All files access. Moving copies everything, checks it again in the new place, and only then removes the old copy. Saves always stay on the device.");
            if (move) fact("Installed game", Strings.size(size));
            for (StorageLocation.Volume volume : volumes) {
                fact(volume.name, Strings.bytes(volume.free) + " free");
            }
        }
        // Cards shrink when the volumes plus the folder card would not fit at full height.
        int count = volumes.size() + 1;
        float height = count >= 4 ? 114.0F : 150.0F;
        float gap = count >= 4 ? 12.0F : 18.0F;
        Widgets.Card first = null;
        for (int i = 0; i < volumes.size(); i++) {
            StorageLocation.Volume volume = volumes.get(i);
            boolean inUse = available && volume.same(gameDir);
            boolean fits = volume.free >= need;
            String detail = Strings.volumeLine(volume.free, need)
                    + (volume.kind == StoragePaths.Kind.PRIVATE ? " \u00b7 fastest" : "")
                    + (volume.fat ? " \u00b7 FAT" : "");
            Widgets.Card card = new Widgets.Card(this, volume.internal ? "data" : "sd", volume.name, detail,
                    view -> chooseVolume(volume, setup, move, need));
            card.setTag("volume:" + volume.dir.getPath());
            card.stateWidth(300.0F);
            // "In use" is shown only when moving, never during first setup.
            if (inUse && !setup) {
                card.state("\u2713 In use", -11018305, null);
            } else if (fits) {
                if (volume == recommended) card.state("Recommended", -11018305, null);
                else card.state("Choose", -5000289, null);
            } else {
                card.state("Not enough space", -2065830, null);
            }
            panel.addView(card, Widgets.margins(Widgets.size(-1.0F, height), 0.0F, i == 0 ? 30.0F : gap, 0.0F, 0.0F));
            if (move && !inUse && fits) {
                gameControl(card, "Moving game data", () -> chooseVolume(volume, setup, true, need));
            }
            if (first == null) first = card;
            // Focus starts on the recommended volume during setup and on the volume in use
            // otherwise; an earlier choice of primary is kept.
            if (primary == null && (setup ? volume == recommended : inUse)) primary = card;
        }
        Widgets.Card folderCard = new Widgets.Card(this, "data", "A folder you choose",
                "On internal storage or the SD card", view -> chooseFolder(setup, move, need));
        folderCard.setTag("volume:folder");
        folderCard.stateWidth(300.0F);
        folderCard.state(granted ? "Choose" : "Needs All files access", granted ? -5000289 : -1856171, null);
        panel.addView(folderCard,
                Widgets.margins(Widgets.size(-1.0F, height), 0.0F, volumes.isEmpty() ? 30.0F : gap, 0.0F, 0.0F));
        if (move) {
            gameControl(folderCard, "Moving game data", () -> chooseFolder(setup, true, need));
        }
        // With no volumes listed, the folder card takes the fallback focus.
        Widgets.Card fallback = first == null ? folderCard : first;
        Widgets.Row row = listRow(setup ? panel : detailFacts, "access", "All files access",
                "Optional \u00b7 open your game files directly, keep game data in any folder", 76.0F, 0.0F);
        row.value(rowText(granted ? "Allowed" : "Off \u00b7 Allow", granted ? -11018305 : -1856171));
        row.setOnClickListener(view -> openAccessSettings());
        if (setup) {
            ((LinearLayout.LayoutParams) row.getLayoutParams()).topMargin = Theme.u(gap);
        }
        if (primary == null) primary = fallback;
        prompts(prompt("A", "Choose", view -> selectFocused()), backPrompt());
    }

    private void storageLine(LinearLayout parent, float top) {
        LinearLayout line = Widgets.row(this);
        line.addView(Theme.text(this, "Storage", false, 19.0F, -5000289));
        line.addView(storageBar = new Widgets.StorageBar(this),
                Widgets.margins(new LinearLayout.LayoutParams(0, Theme.u(12.0F), 1.0F), 22.0F, 0.0F, 22.0F, 0.0F));
        line.addView(storageText = Theme.text(this, "", false, 19.0F, -5000289));
        parent.addView(line, Widgets.margins(Widgets.size(-1.0F, -2.0F), 0.0F, top, 0.0F, 0.0F));
    }

    private String summary(String role) {
        List<Inputs.Item> items = inputs.get(role);
        if (items.isEmpty()) return "Not chosen";
        if (items.size() == 1) {
            Inputs.Item item = items.get(0);
            // A negative size means unknown and is left out of the summary.
            return item.name + (item.size >= 0L ? " \u00b7 " + Strings.bytes(item.size) : "");
        }
        List<String> names = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            // Numbered from 1; for romfs the numbers give the order the parts are joined in.
            names.add((i + 1) + ".\u00a0" + items.get(i).name);
        }
        return Strings.parts(items.size(), Inputs.total(items))
                + (role.equals("romfs") ? ", joined in this order: " : " \u2014 ") + String.join("  ", names);
    }

    private void switchTab(int step) {
        // Wraps around in both directions.
        tab = TABS[((Arrays.asList(TABS).indexOf(tab) + step) % TABS.length + TABS.length) % TABS.length];
        restoreFocus = PRIMARY;
        render();
    }
}
