package com.torvovik.totk.setup;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SetupActivity extends Activity implements SetupService.Listener {

    /** Graphics tab ids, in the order the tabs are shown. */
    private static final String[] TABS = {"performance", "picture", "screen"};
    /** Marker for {@link #restoreFocus}: focus the screen's primary view. */
    private static final Object PRIMARY = new Object();

    private enum Screen { WELCOME, SETUP_STORAGE, ROUTE, FILES, UPDATES, UPDATE_DOWNLOAD,
        INSTALL, ERROR, INTERRUPTED, HOME, GRAPHICS, CONTROLS, DATA, STORAGE, ABOUT, LICENSES, LICENSE_TEXT,
        CONFIRM_DELETE, SAVE_ERROR, SAVES, BACKUPS, SAVE_IMPORT, SAVE_CONFLICT, CHOICE }

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Save work has its own single thread, so mirror checks and syncs run one at a time and in
     * order, and never wait behind an inspection queued on the other worker.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ExecutorService saveWorker = Executors.newSingleThreadExecutor();

    private Inputs inputs;
    private Settings settings;

    /** The rendered screen. */
    private Widgets.Board board;
    /** The view focused first on the current screen. */
    private View primary;
    /** What to focus after the next render. */
    private Object restoreFocus;

    private Widgets.Ring ring;

    private String tab = "performance";

    private String note = "";

    /** Set on the guided run; the graphics screen then shows the last setup step. */
    private boolean setupFinished;
    private Widgets.Prompt cancelPrompt;
    private Widgets.Prompt playPrompt;
    /** The header chip of the graphics screen, set by {@link #graphics}. */
    private Widgets.Chip statusChip;
    /** Shows the "Saves updated from your save folder" chip on the home screen. */
    private boolean pulledChip;

    /** The game was not started because its shader seed was missing or empty. */
    private boolean seedRefused;
    /** The stage shown on the install screen had finished before and is built again. */
    private boolean rebuildAgain;
    /** The companion stage is rebuilt because its art is outdated. */
    private boolean artUpdate;
    /** The migration prompt was already shown. */
    private boolean migrationAsked;

    private String gameError;

    /** The note under the install steps. */
    private TextView extrasNote;

    /** The skip-menu switch, kept so it can be checked and ticked in place. */
    private Widgets.Toggle skipToggle;

    /** Settings rows by setting id. */
    private final Map<String, Widgets.Row> settingRows = new LinkedHashMap<>();
    /** Preset cards by preset id. */
    private final Map<String, Widgets.PresetCard> presetCards = new LinkedHashMap<>();
    /** Install step rows by stage id. */
    private final Map<String, Widgets.StageRow> stageRows = new HashMap<>();

    private List<SaveManager.Slot> liveSlots;
    private List<SaveManager.Slot> importSlots = new ArrayList<>();
    private String importSource = "";
    private int importFiles;

    /** Counts inspection runs, so a late result from an older run is dropped. */
    private int inspectGeneration;
    private boolean inspecting;
    private JSONObject inspection;

    // ---------------------------------------------------------------- graphics

    private void graphics() {
        // On the guided run the last-step status wins over any tab status.
        String status = setupFinished ? "Setup complete \u00b7 step 6 of 6"
                : tab.equals("performance") ? detected()
                : tab.equals("picture") ? Strings.presetChip(settings.preset()) : screenChip();
        statusChip = header("gfx", setupFinished ? "Choose graphics" : "Graphics", 2, status);

        // Tab strip between the L and R shoulder keys.
        LinearLayout tabs = Widgets.row(this);
        tabs.setGravity(Gravity.TOP);
        Widgets.Key left = new Widgets.Key(this, "L", 38);
        tabs.addView(left, Widgets.margins(Widgets.size(-2, -2), 0, 19, 10, 0));
        String[] labels = {"Performance", "Picture", "Screen"};
        String[] icons = {"perf", "picture", "screen"};
        for (int i = 0; i < TABS.length; i++) {
            String id = TABS[i];
            Widgets.Tab tabView = new Widgets.Tab(this, icons[i], labels[i], v -> {
                // Pressing the tab already shown does nothing. Switching asks the next render to
                // focus the new tab's primary view.
                if (!tab.equals(id)) {
                    tab = id;
                    restoreFocus = PRIMARY;
                    render();
                }
            });
            tabView.on(id.equals(tab));
            tabs.addView(tabView, Widgets.margins(Widgets.size(118, 86), 5, 0, 5, 0));
        }
        Widgets.Key right = new Widgets.Key(this, "R", 38);
        tabs.addView(right, Widgets.margins(Widgets.size(-2, -2), 10, 19, 0, 0));
        left.setOnClickListener(v -> switchTab(-1));
        right.setOnClickListener(v -> switchTab(1));
        board.put(tabs, 960, 59, -1, -1, 2, 0);

        // Only the performance tab shows the preset cards above its settings.
        float top;
        if (tab.equals("performance")) {
            String soc = SettingsStore.soc();
            // On a device with no known profile this stays null, and no card carries the
            // recommendation badge.
            String recommended = Settings.profileKnown(soc) ? Settings.profile(soc) : null;
            String[] presets = {"light", "balanced", "smooth", "60fps", "custom"};
            for (int i = 0; i < presets.length; i++) {
                String preset = presets[i];
                Widgets.PresetCard card = new Widgets.PresetCard(this, Strings.presetName(preset),
                        Strings.presetCaption(preset),
                        preset.equals(recommended) ? "Recommended for this device" : null, "IN USE",
                        v -> choosePreset(preset));
                card.setTag("preset:" + preset);
                card.setOnFocusChangeListener((v, focused) -> {
                    if (focused) showDetail("preset:" + preset);
                });
                presetCards.put(preset, card);
                // Cards start at x = 73 and step by their own width of 210.8, so they touch. The
                // fifth card (i = 4) starts at 916.2 and ends at 1127.
                board.put(card, i * 210.8f + 80 - 7, 186, 210.8f, 150);
            }
            top = 356;
        } else {
            top = 186;
        }
        // The panel always ends at y = 906: its height is 550 below the preset cards and 720 on
        // the other tabs.
        Widgets.Panel panel = panel(80, top, 1040, 906 - top, false, 28, 28);
        List<String> ids = new ArrayList<>();
        if (tab.equals("performance")) {
            ids.addAll(Arrays.asList("frame_rate", "frame_gen", "render_res", "latency"));
        } else if (tab.equals("picture")) {
            ids.addAll(Arrays.asList("upscaler", "sharpness", "aa", "shadows"));
        } else {
            ids.addAll(Arrays.asList("console_mode", "native_hud", "overlay", "overlay_pos"));
            // The second-screen row exists only while a secondary display is present, so the
            // screen tab has four or five rows.
            if (SettingsStore.secondaryDisplay(this)) ids.add("second_screen");
        }
        for (String id : ids) {
            settingRow(panel, id);
        }
        detailPanel();
        if (setupFinished) {
            String preset = settings.preset();
            // Falls back to the balanced card when the current preset has no card of its own.
            primary = presetCards.get(presetCards.containsKey(preset) ? preset : "balanced");
            Widgets.Action start = new Widgets.Action(this, "Start game", true, v -> startGame());
            start.setTag("start");
            board.put(start, 1100, 886, -1, -1, 1, 1);
        } else {
            // Outside the guided run, focus starts on the first settings row of the tab.
            primary = settingRows.get(ids.get(0));
        }
        refreshSettings();
        prompts(prompt("Y", "Defaults", v -> defaults()),
                prompt(tab.equals("picture") ? "dpad" : "A", tab.equals("picture") ? "Adjust" : "Change",
                        v -> selectFocused()),
                backPrompt(), startPrompt());
    }

    /** Whether a physical gamepad or d-pad is connected. */
    private static boolean hasGamepad() {
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            // A device can disappear between listing the ids and looking one up, in which case the
            // lookup returns null. Virtual devices are skipped so on-screen input does not count
            // as a gamepad.
            if (device == null || device.isVirtual()) continue;
            if (device.supportsSource(InputDevice.SOURCE_GAMEPAD)
                    || device.supportsSource(InputDevice.SOURCE_DPAD)) {
                return true;
            }
        }
        return false;
    }

    /** The header: an icon beside the title, a rule below, and an optional status chip on the right. */
    private Widgets.Chip header(String icon, String title, int tone, String status) {
        LinearLayout bar = Widgets.row(this);
        bar.addView(new Widgets.Icon(this, icon, -1251889), Widgets.size(30, 30));
        bar.addView(Theme.text(this, title, true, 30, -1251889),
                Widgets.margins(Widgets.size(-2, -2), 18, 0, 0, 0));
        board.put(bar, 60, 94, -1, -1, 0, 2);
        board.put(new Widgets.Rule(this, false, -12957119), 60, 150, 1800, 9);
        // Without a status no chip is built, and callers get null.
        if (status == null) return null;
        Widgets.Chip chip = new Widgets.Chip(this).set(tone, status);
        board.put(chip, 1860, 94, -1, -1, 1, 2);
        return chip;
    }

    private TextView heading(LinearLayout layout, String text, float size) {
        return add(layout, Theme.text(this, text, true, size, -1251889), 0);
    }

    /** The emblem with the wordmark and the line below it. */
    private void hero(float top) {
        board.put(new Widgets.Emblem(this), 270, top, 340, 340);
        TextView wordmark = Theme.text(this, "TotK Native", true, 64, -791340);
        wordmark.setLetterSpacing(0.14f);
        wordmark.setShadowLayer(Theme.f(24), 0, 0, 787539646);
        board.put(wordmark, 440, top + 374, -1, -1, 2, 0);
        TextView link = Theme.text(this, "UNOFFICIAL ANDROID PORT", false, 21, -8419721);
        link.setLetterSpacing(0.32f);
        board.put(link, 440, top + 470, -1, -1, 2, 0);
    }

    // ---------------------------------------------------------------- home

    private void home() {
        InstallState state = InstallState.read(this);
        boolean ready = StorageLocation.available(this);
        // Lost access is checked only when the storage is unavailable, so the two red states never
        // show together.
        boolean conceded = !ready && StorageLocation.accessLost(this);
        // Installed data without a finished shader seed cannot be started.
        boolean shadersNeeded = ready && state.installed() && (!state.done("shaders") || seedRefused);

        hero(170);

        List<Widgets.Chip> chips = new ArrayList<>();
        if (!ready) {
            chips.add(new Widgets.Chip(this).set(3,
                    conceded ? "All files access is off" : "Game data not available"));
        } else {
            chips.add(new Widgets.Chip(this).set(2, "Game 1.4.3 installed"));
            chips.add(shadersNeeded
                    ? new Widgets.Chip(this).set(3, "Shaders not built")
                    : new Widgets.Chip(this).set(2, Strings.shadersReady(state.shaderVariants())));
            if (state.done("companion") && SettingsStore.secondaryDisplay(this)) {
                chips.add(new Widgets.Chip(this).set(2, "Second screen ready"));
            }
        }
        if (pulledChip) {
            chips.add(new Widgets.Chip(this).set(2, "Saves updated from your save folder"));
        }
        if (gameError != null) chips.add(new Widgets.Chip(this).set(3, "The game stopped"));
        // Chips are laid out two to a row.
        LinearLayout chipRows = Widgets.column(this);
        chipRows.setGravity(Gravity.CENTER_HORIZONTAL);
        // Chips are placed two per row; five chips give rows of 2, 2 and 1. Only the second chip
        // in a row gets a left gap, and only rows after the first get a top gap.
        for (int i = 0; i < chips.size(); i += 2) {
            LinearLayout chipRow = Widgets.row(this);
            for (int j = i; j < Math.min(chips.size(), i + 2); j++) {
                chipRow.addView(chips.get(j), Widgets.margins(Widgets.size(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT),
                        j == i ? 0 : 12, 0, 0, 0));
            }
            chipRows.addView(chipRow, Widgets.margins(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT),
                    0, i == 0 ? 0 : 12, 0, 0));
        }
        if (gameError != null) {
            TextView detail = Theme.paragraph(this, Strings.gameStopped(gameError), 19, -1856171);
            detail.setGravity(Gravity.CENTER_HORIZONTAL);
            chipRows.addView(detail, Widgets.margins(Widgets.size(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
                    0, 18, 0, 0));
        }
        if (!ready) {
            String what = StorageLocation.label(this);
            TextView problem = Theme.paragraph(this,
                    conceded ? Strings.accessLost(what) : Strings.missingVolume(what), 19, -1856171);
            problem.setGravity(Gravity.CENTER_HORIZONTAL);
            chipRows.addView(problem, Widgets.margins(Widgets.size(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
                    0, 18, 0, 0));
        }
        if (shadersNeeded) {
            TextView what = Theme.paragraph(this, seedRefused && state.done("shaders")
                            ? "The game was not started: its shader seed is missing or empty, so it would "
                            + "show a black screen. Build shaders, then start the game."
                            : "The game draws nothing without its shader seed, which was never built or "
                            + "did not finish. Build shaders to finish setup.",
                    19, -1856171);
            what.setGravity(Gravity.CENTER_HORIZONTAL);
            chipRows.addView(what, Widgets.margins(Widgets.size(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
                    0, 18, 0, 0));
        }
        if (!note.isEmpty()) {
            TextView prompt = Theme.paragraph(this, note, 19, -1856171);
            prompt.setGravity(Gravity.CENTER_HORIZONTAL);
            chipRows.addView(prompt, Widgets.margins(Widgets.size(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
                    0, 18, 0, 0));
        }
        board.put(chipRows, 440, 700, 700, -1, 2, 0);

        // The menu panel. Each row carries its own state as a caption.
        Widgets.Panel menu = panel(880, 150, 920, 740, true, 56, 50);
        TextView heading = Theme.text(this, "MAIN MENU", true, 22, -8419721);
        heading.setLetterSpacing(0.28f);
        menu.addView(heading, Widgets.margins(Widgets.size(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT), 6, 6, 0, 22));
        String driverLine = gameFile("driver.so").isFile()
                ? "Custom driver \u00b7 " + Inputs.prefs(this).getString("driverName", "driver.so")
                : "Bundled Turnip driver";
        Widgets.Row start;
        if (shadersNeeded) {
            start = homeItem(menu, "home:start", "refresh", "Build shaders",
                    "Needed to start the game \u00b7 takes a few minutes",
                    v -> buildStage("shaders", true), 88, 8);
        } else {
            String startCaption = conceded ? "Allow All files access to continue"
                    : !ready ? "Insert the card with the game data" : "Continue from your saves";
            start = homeItem(menu, "home:start", "play", "Start game", startCaption, v -> {
                if (conceded) {
                    openAccessSettings();
                } else {
                    startGame();
                }
            }, 88, 8);
            start.value(Theme.text(this, driverLine, false, 18, -8419721));
            // The start row is dimmed only when the data is missing. When access was lost it stays
            // live so a press can open the access settings.
            start.dimmed(!ready && !conceded);
        }
        homeItem(menu, "home:graphics", "gfx", "Graphics",
                Strings.graphicsSummary(settings),
                v -> {
                    tab = "performance";
                    go(Screen.GRAPHICS);
                }, 88, 8);
        homeItem(menu, "home:controls", "controls", "Controls & audio",
                Strings.controlsSummary(settings), v -> go(Screen.CONTROLS), 88, 8);
        // Before the save slots are known, the summary shows zero saves and a zero newest time.
        homeItem(menu, "home:saves", "save", "Saves",
                Strings.savesSummary(liveSlots == null ? 0 : liveSlots.size(),
                        liveSlots == null ? 0L : SaveManager.newest(liveSlots), folderSummary()),
                v -> go(Screen.SAVES), 88, 8);
        homeItem(menu, "home:data", "data", "Game data",
                ready ? Strings.dataSummary(Strings.size(dataBytes()), SettingsStore.secondaryDisplay(this),
                        state.done("companion"), state.artOutdated(), state.done("shaders"))
                        : StorageLocation.label(this) + " \u00b7 not available",
                v -> go(Screen.DATA), 88, 8);
        homeItem(menu, "home:about", "about", "About", "Version, open-source licences",
                v -> go(Screen.ABOUT), 88, 0);
        primary = start;

        // Ask about moving the game data once per activity, and not while setup is running.
        if (ready && !migrationAsked && !SetupService.status.running
                && StorageLocation.migrationPending(this, state.installed())) {
            migrationAsked = true;
            main.post(this::askMigration);
        }

        LinearLayout launch = Widgets.row(this);
        launch.addView(new Widgets.Key(this, "X", 38));
        launch.addView(Theme.text(this, "Open the game directly next time", false, 20, -5000289),
                Widgets.margins(Widgets.size(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT), 14, 0, 14, 0));
        skipToggle = new Widgets.Toggle(this);
        skipToggle.set(SettingsStore.skipMenu(this));
        launch.addView(skipToggle, Widgets.size(58, 30));
        launch.setClickable(true);
        launch.setOnClickListener(v -> toggleSkip());
        board.put(launch, 120, 1026, -1, -1, 0, 1);

        prompts(prompt("A", "Select", v -> selectFocused()), prompt("B", "Quit", v -> finish()), startPrompt());
    }

    private Widgets.Row homeItem(LinearLayout menu, String tag, String icon, String label,
            String caption, View.OnClickListener action) {
        return homeItem(menu, tag, icon, label, caption, action, 104, 10);
    }

    /** A menu row with an icon; presses are ignored while the row is dimmed. */
    private Widgets.Row homeItem(LinearLayout menu, String tag, String icon, String label,
            String caption, View.OnClickListener action, float height, float gap) {
        Widgets.Row row = new Widgets.Row(this, label, caption, 30, 19).icon(icon, 62, 30);
        row.setTag(tag);
        // Dimming is checked at press time, so a row dimmed after it was built also ignores
        // presses.
        row.setOnClickListener(v -> {
            if (!row.dimmed()) action.onClick(v);
        });
        menu.addView(row, Widgets.rowParams(height, gap));
        return row;
    }

    // ----------------------------------------------------------- import

    private void importPreview() {
        header("save", "Import saves", 2, "Checked \u00b7 nothing changed yet");
        Widgets.Panel preview = panel(80, 186, 1040, 720, true, 50, 44);
        heading(preview, Strings.importFound(importSlots.size()), 36);
        lead(preview, Strings.importLead(importSource, SaveManager.newest(importSlots),
                liveSlots == null ? 0 : liveSlots.size()), 12);
        add(preview, Theme.text(this, Strings.files(importFiles), false, 19, -8419721), 12);
        // The weighted spacer pushes both choices to the bottom of the panel.
        preview.addView(Widgets.space(this), new LinearLayout.LayoutParams(-1, 0, 1));
        Widgets.Row replace = listRow(preview, "import:replace", "Replace my saves",
                "Import this save set", 86, 10);
        replace.labelColor(-1856171);
        replace.setOnClickListener(v -> confirmImport());
        gameControl(replace, "Replacing saves", this::confirmImport);
        Widgets.Row keep = listRow(preview, "import:keep", "Keep my saves", "Nothing is changed", 86, 0);
        keep.setOnClickListener(v -> discardImport());
        savesDetail();
        showSlots(Strings.importFound(importSlots.size()), slotsLine(importSlots), importSlots);

        // Focus starts on the option that changes nothing.
        primary = keep;
        prompts(prompt("A", "Select", v -> selectFocused()), prompt("B", "Back", v -> discardImport()));
    }

    /** Runs the native inspection of the chosen inputs off the UI thread. */
    private void inspect() {
        // Without the native library, no run is started and no generation is taken; the files
        // screen is refreshed with inspecting cleared.
        if (!InstallState.libraryAvailable()) {
            inspecting = false;
            updateFiles();
            return;
        }
        // Each run takes a new generation number. A result posts back only if no newer run started
        // in the meantime, so an older, slower inspection can never overwrite a newer one.
        final int generation = ++inspectGeneration;
        inspecting = true;
        updateFiles();
        // The inputs are read into a local now, so the worker inspects the inputs as they were at
        // this call even if the field is replaced before the task runs.
        Inputs source = inputs;
        worker.execute(() -> {
            JSONObject result;
            // The opened inputs are closed when the block exits, whether inspection succeeded or
            // threw.
            try (Inputs.Opened opened = source.open(this, false, null)) {
                result = new JSONObject(NativeSetup.inspect(opened.request.toString()));
                // A role that could not be opened turns the result into a failure and lists those
                // roles under "lost", even if the native check reported success.
                if (!opened.lostRoles.isEmpty()) {
                    result.put("ok", false).put("lost", new JSONArray(opened.lostRoles));
                }
            } catch (JSONException | RuntimeException | LinkageError notInstalled) {
                result = new JSONObject();
            }
            JSONObject checked = result;
            // Fields are only touched on the main thread, so the result is handed back there
            // before it is stored.
            main.post(() -> {
                // Dropping a stale result also leaves inspecting set, because the newer run still
                // owns that flag.
                if (generation != inspectGeneration) return;
                inspecting = false;
                inspection = checked;
                updateFiles();
            });
        });
    }

    /** Checks the save mirror for a conflict; without one, syncs it. */
    private void inspectConflict() {
        saveWorker.execute(() -> {
            SaveMirror.Result result = SaveMirror.inspectConflict(this);
            main.post(() -> {
                // Any action other than "conflict", including a null one, is treated as no
                // conflict and goes straight to a sync.
                if ("conflict".equals(result.action)) {
                    openConflict(result);
                } else {
                    syncMirror(true);
                }
            });
        });
    }

    // --------------------------------------------------------- building

    private void install() {
        String kind = rebuilding();
        InstallState state = InstallState.read(this);
        // The art update applies only to the companion stage, and only while its art is outdated.
        artUpdate = kind != null && kind.equals("companion") && state.artOutdated();
        // A stage counts as built again if it finished before or its art is being updated. The
        // exception is shaders after the game refused a missing seed: that run is shown as a first
        // build.
        rebuildAgain = kind != null && (state.done(kind) || artUpdate)
                && !(kind.equals("shaders") && seedRefused);
        header("data", SetupService.moving() ? StorageLocation.migrating(this)
                        ? "Moving game data to faster storage" : "Moving game data"
                : kind == null ? "Preparing the game" : Strings.rebuildTitle(kind, rebuildAgain, artUpdate),
                2, "Keeps going with the screen off");
        ring = board.put(new Widgets.Ring(this), 150, 230, 560, 560);

        Widgets.Panel panel = panel(880, 186, 960, 720, true, 44, 40);
        heading(panel, "Steps", 32);
        for (String id : stageList()) {
            Widgets.StageRow row = new Widgets.StageRow(this, Strings.stage(id),
                    "companion".equals(id) ? "optional" : null);
            stageRows.put(id, row);
            panel.addView(row,
                    Widgets.margins(Widgets.size(-1, 86), 0, stageRows.size() == 1 ? 18 : 0, 0, 0));
        }
        // The weighted empty view takes the free height, pushing the note to the bottom of the
        // panel.
        panel.addView(Widgets.space(this), new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout note = Widgets.row(this);
        note.addView(new Widgets.Key(this, "i", 30));
        note.addView(extrasNote = Theme.paragraph(this, SetupService.moving()
                ? "If the app closes, the game data stays where it was; start the move again from Game data."
                : "If the app closes, setup continues from the last finished step.", 19,
                -5000289), Widgets.margins(new LinearLayout.LayoutParams(0, -2, 1),
                14, 0, 0, 0));
        panel.addView(note);

        // When the companion stage is rebuilt after finishing before, playing does not skip any
        // second-screen art.
        playPrompt = prompt("+", "companion".equals(kind) && rebuildAgain
                    ? "Play now" : "Play without second-screen art", v -> playNow());
        cancelPrompt = prompt("B", "Cancel", v -> cancelPressed());
        prompts(playPrompt, cancelPrompt);
        updateInstall();
    }
}
