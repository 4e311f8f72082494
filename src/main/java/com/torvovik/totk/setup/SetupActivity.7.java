package com.torvovik.totk.setup;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Rect;
import android.graphics.drawable.Icon;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import com.torvovik.totk.GameLaunch;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class SetupActivity extends Activity implements SetupService.Listener {
    /** Focus marker: render() focuses {@link #primary} instead of a tagged view. */
    private static final Object PRIMARY = new Object();

    /** The activity that owns the menu task, reused instead of opening a second menu. */
    private static WeakReference<SetupActivity> menuActivity = new WeakReference<>(null);

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Separate from saveWorker, so save operations queue only behind each other, never behind
     * setup work. Each executor runs one task at a time, in order.
     */
    private final java.util.concurrent.ExecutorService worker =
            Executors.newSingleThreadExecutor();
    private final java.util.concurrent.ExecutorService saveWorker =
            Executors.newSingleThreadExecutor();

    private Inputs inputs;
    private Settings settings;
    private SaveMirror.Result conflict;
    private UpdateInstaller updater;
    /** True while a save operation is running. */
    private boolean saveBusy;
    private boolean pendingAsked;
    private boolean closingGame;
    private final ArrayDeque<Screen> history = new ArrayDeque<>();
    private Screen screen;
    private String tab = "performance";
    private boolean ui;
    private boolean started;
    private boolean setupFinished;
    private boolean noteOk;
    private String note = "";

    private Widgets.Board board;
    private View primary;
    private Object restoreFocus;
    private Widgets.Chip statusChip;
    private ServiceConnection closeConnection;
    private boolean sharingDetails;

    /** Widgets that refreshSettings() updates in place. */
    private final Map<String, Widgets.Row> settingRows = new LinkedHashMap<>();
    private final Map<String, Widgets.PresetCard> presetCards = new LinkedHashMap<>();

    /** The row whose value the detail pane currently shows; refreshed with it. */
    private String detailId = "";
    private Runnable afterPermission;
    private boolean syncing;
    /** The action to retry once the game has closed. */
    private Runnable blockedAction;
    private GameLock.Result gameState = new GameLock.Result(GameLock.State.FREE, "");

    private enum Screen {
        WELCOME, SETUP_STORAGE, ROUTE, FILES, UPDATES, UPDATE_DOWNLOAD, INSTALL, ERROR,
        INTERRUPTED, HOME, GRAPHICS, CONTROLS, DATA, STORAGE, ABOUT,
        LICENSES, LICENSE_TEXT, CONFIRM_DELETE, SAVE_ERROR, SAVES, BACKUPS, SAVE_IMPORT, SAVE_CONFLICT, CHOICE
    }
    private ActivityManager.AppTask menuTask;

    /**
     * Null prompts are skipped, so callers can pass optional ones. The 40 gap goes between
     * prompts, never before the first.
     */
    private void prompts(Widgets.Prompt... prompts) {
        LinearLayout bar = Widgets.row(this);
        for (Widgets.Prompt prompt : prompts) {
            if (prompt == null) continue;
            bar.addView(prompt, Widgets.margins(Widgets.size(-2, -2),
                    bar.getChildCount() == 0 ? 0 : 40, 0, 0, 0));
        }
        board.put(bar, 1850, 1026, -1, -1, 1, 1);
    }

    /**
     * The shortcut is left as is only if a "menu" shortcut already carries both flags. An older
     * one without them is replaced. A failure to publish is ignored, since the shortcut is
     * optional.
     */
    private void publishShortcut() {
        ShortcutManager shortcuts = getSystemService(ShortcutManager.class);
        if (shortcuts == null) return;
        int flags = Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
        for (ShortcutInfo existing : shortcuts.getDynamicShortcuts()) {
            if (existing.getId().equals("menu") && existing.getIntent() != null
                    && (existing.getIntent().getFlags() & flags) == flags) {
                return; // already published
            }
        }
        Intent intent = new Intent(this, SetupActivity.class).setAction(Intent.ACTION_VIEW)
                .putExtra("com.torvovik.totk.setup.SETTINGS", true).addFlags(flags);
        ShortcutInfo info = new ShortcutInfo.Builder(this, "menu").setShortLabel("Settings")
                .setIcon(Icon.createWithBitmap(shortcutGlyph())).setIntent(intent).build();
        try {
            shortcuts.setDynamicShortcuts(Arrays.asList(info));
        } catch (RuntimeException ignored) {
        }
    }

    /** The setup step list; steps before {@code current} are done, the current one may need attention. */
    private void rail(int current, boolean attention) {
        Widgets.Panel panel = panel(80, 186, 470, 720, false, 40, 44);
        List<String[]> steps = new ArrayList<>();
        // The storage label appears once step 1 is done. The route name appears once step 2 is
        // done; before that routeName receives an empty string.
        steps.add(new String[] {"Storage",
                current > 0 ? StorageLocation.label(this) : "Internal storage, an SD card or a folder"});
        steps.add(new String[] {"What you have", Strings.routeName(current > 1 ? inputs.route : "")});
        steps.add(new String[] {"Choose your files", "From this device or an SD card"});
        steps.add(new String[] {"Updates", "Choose automatic version checks"});
        steps.add(new String[] {"Prepare", Strings.prepareEstimate(inputs.route)});
        steps.add(new String[] {"Choose graphics", "Pick a preset, start playing"});
        for (int index = 0; index < steps.size(); index++) {
            int number = index + 1;
            int state; // 0 upcoming, 1 current, 2 done, 3 current and needing attention
            if (number < current + 1) state = 2;
            else if (number == current + 1) state = attention ? 3 : 1;
            else state = 0;
            String[] step = steps.get(index);
            panel.addView(new Widgets.Step(this, number, step[0], step[1], state, index == steps.size() - 1),
                    Widgets.size(-1, 104));
        }
    }

    /**
     * Non-null only when the status has exactly one stage and that stage is a pair.
     */
    private static String rebuilding() {
        String[] stages = SetupService.status.stages;
        if (stages != null && stages.length == 1 && isPair(stages[0])) return stages[0];
        return null;
    }

    /**
     * gameState is stored even when nothing is re-rendered. A change counts when the state differs
     * or, for ERROR, when the reason text differs. The INSTALL screen is never re-rendered from
     * here.
     */
    private void refreshGameState() {
        GameLock.Result next = InstallState.gameState(this);
        boolean changed = next.state != gameState.state
                || next.state == GameLock.State.ERROR && !next.reason.equals(gameState.reason);
        gameState = next;
        if (!changed || !ui) return;
        if (screen == Screen.INSTALL) return;
        // The game is free and is not being closed on purpose, so a pending retry is dropped
        // rather than run.
        if (next.free() && !closingGame) blockedAction = null;
        render();
    }

    /**
     * Each row's control is its last child. Rows for options with more than 6 values pass 0 as the
     * count shown.
     */
    private void refreshSettings() {
        for (Map.Entry<String, Widgets.Row> entry : settingRows.entrySet()) {
            String key = entry.getKey();
            Widgets.Row row = entry.getValue();
            View control = row.getChildAt(row.getChildCount() - 1);
            if (key.equals("sharpness")) {
                // A null key means no upscaler is active. The row then shows the FSR value,
                // dimmed.
                String sharpnessKey = settings.sharpnessKey();
                ((Widgets.Slider) control).set(settings.number(sharpnessKey == null ? "sharpness_fsr" : sharpnessKey));
                row.dimmed(sharpnessKey == null);
                row.hint.setText(sharpnessKey == null ? "Needs an upscaler (FSR 1 or Snapdragon GSR)"
                        : Strings.optionHint("sharpness_fsr"));
                continue;
            }
            Settings.Option option = Settings.option(key);
            int shown = option.values.length <= 6 ? option.values.length : 0;
            ((Widgets.Selector) control)
                    .set(Strings.valueName(key, settings.get(key)), shown, option.index(settings.get(key)));
            if (!key.equals("latency")) continue;
            row.dimmed(settings.latencyLocked());
            row.hint.setText(settings.latencyLocked() ? "Set by frame generation" : Strings.optionHint(key));
        }
        String preset = settings.preset();
        for (Map.Entry<String, Widgets.PresetCard> entry : presetCards.entrySet()) {
            entry.getValue().active(entry.getKey().equals(preset));
        }
        Widgets.Row frameRate = settingRows.get("frame_rate");
        if (frameRate != null && !presetCards.isEmpty()) {
            // Link focus between the active preset card and the first setting row.
            if (frameRate.getId() == View.NO_ID) frameRate.setId(View.generateViewId());
            Widgets.PresetCard card = presetCards.get(presetCards.containsKey(preset) ? preset : "custom");
            if (card.getId() == View.NO_ID) card.setId(View.generateViewId());
            frameRate.setNextFocusUpId(card.getId());
            for (Widgets.PresetCard each : presetCards.values()) {
                each.setNextFocusDownId(frameRate.getId());
            }
        }
        if (statusChip != null && screen == Screen.GRAPHICS && tab.equals("picture") && !setupFinished) {
            statusChip.set(2, Strings.presetChip(preset));
        }
        // Refreshed last so the detail pane shows the values just set.
        if (!detailId.isEmpty()) showDetail(detailId);
    }

    /**
     * The field is cleared first, so a second call never unbinds the same connection again.
     * unbindService throws IllegalArgumentException for a connection that is not bound, and that
     * is ignored.
     */
    private void releaseCloseBinding() {
        android.content.ServiceConnection connection = closeConnection;
        closeConnection = null;
        if (connection != null) {
            try {
                unbindService(connection);
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    /**
     * Rebuilds the whole view tree on every call. Focus is carried across by tag: an explicit
     * restoreFocus wins over the tag of the view focused now, and PRIMARY (or a tag no longer
     * found, or found but not focusable) falls back to primary. restoreFocus is cleared so it
     * applies to one render only.
     */
    private void render() {
        View focused = getCurrentFocus();
        Object focusTag = restoreFocus;
        if (focusTag == null) focusTag = focused == null ? null : focused.getTag();
        restoreFocus = null;
        clearLive();
        // Read fresh before the screen builders run, so the banner and the game-dependent controls
        // show the current lock state.
        gameState = InstallState.gameState(this);
        Rect bounds = getWindowManager().getCurrentWindowMetrics().getBounds();
        Theme.fit(bounds.width(), bounds.height());
        FrameLayout root = new FrameLayout(this);
        root.addView(new Widgets.Backdrop(this, seed()), new FrameLayout.LayoutParams(-1, -1));
        // board must be assigned before the screen method runs, because the builders and prompts()
        // place their widgets on it.
        root.addView(board = new Widgets.Board(this), new FrameLayout.LayoutParams(-1, -1));
        switch (screen) {
            case WELCOME: welcome(); break;
            case SETUP_STORAGE: storage(true); break;
            case ROUTE: route(); break;
            case FILES: files(); break;
            case UPDATES: updates(); break;
            case UPDATE_DOWNLOAD: appUpdateDownload(); break;
            case INSTALL: install(); break;
            case ERROR: error(); break;
            case INTERRUPTED: interrupted(); break;
            case HOME: home(); break;
            case GRAPHICS: graphics(); break;
            case CONTROLS: controls(); break;
            case DATA: data(); break;
            case STORAGE: storage(false); break;
            case ABOUT: about(); break;
            case LICENSES: licences(); break;
            case LICENSE_TEXT: licenceText(); break;
            case CONFIRM_DELETE: confirmDelete(); break;
            case SAVE_ERROR: saveError(); break;
            case SAVES: saves(); break;
            case BACKUPS: backups(); break;
            case SAVE_IMPORT: importPreview(); break;
            case SAVE_CONFLICT: conflictScreen(); break;
            case CHOICE: choice(); break;
            default: break;
        }
        gameBanner();
        // The screen stays on only during INSTALL.
        getWindow().getDecorView().setKeepScreenOn(screen == Screen.INSTALL);
        setContentView(root);
        View target = null;
        if (focusTag != null && focusTag != PRIMARY) target = root.findViewWithTag(focusTag);
        if (target == null || !target.isFocusable()) target = primary;
        if (target == null) return;
        target.setFocusedByDefault(true);
        View focusTarget = target;
        // Posted so focus is requested after the new content is attached. In touch mode focus is
        // taken only when a gamepad is present.
        root.post(() -> {
            if (!root.isInTouchMode()) focusTarget.requestFocus();
            else if (hasGamepad()) focusTarget.requestFocusFromTouch();
        });
    }

    /** Removes game data left in other known folders by a move that did not finish. */
    private void repairInterruptedMove() {
        // Written on the calling thread before the background pass. A failure is only logged and
        // does not stop the cleanup.
        String error = SettingsStore.writeEnv(this, settings);
        if (error != null) Log.w("TotkSetup", "interrupted move: settings.env not rewritten: " + error);
        worker.execute(() -> {
            if (!StorageLocation.available(this) || !InstallState.read(this).installed()
                    || !InstallState.libraryAvailable()) return;
            File current = StorageLocation.gameDir(this);
            for (File folder : StorageLocation.knownFolders(this)) {
                if (folder.getPath().equals(current.getPath()) || !StorageLocation.holdsGameData(folder)) continue;
                try (GameLock.Hold hold = GameLock.hold(getFilesDir())) {
                    if (!hold.result.free()) return;
                    Log.i("TotkSetup", "interrupted move: removing the unused game data in " + folder + ": "
                            + NativeSetup.removeGameData(folder.getPath()));
                } catch (IOException | RuntimeException | LinkageError e) {
                    Log.w("TotkSetup", "interrupted move: " + folder + " not cleaned: " + e);
                }
            }
        });
    }

    /**
     * Clears history, so back cannot return to earlier screens. Any screen but GRAPHICS resets
     * setupFinished, and focus goes to primary.
     */
    private void replace(Screen screen) {
        history.clear();
        if (screen != Screen.GRAPHICS) setupFinished = false;
        this.screen = screen;
        note = "";
        noteOk = false;
        restoreFocus = PRIMARY;
        render();
    }

    /**
     * Notification permission is asked at most once. The flag is stored before the request, so a
     * denial never prompts again. next is kept in afterPermission until the result arrives.
     */
    private void requestNotificationsThen(Runnable next) {
        if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                        == android.content.pm.PackageManager.PERMISSION_GRANTED
                || Inputs.prefs(this).getBoolean("askedNotify", false)) {
            next.run();
            return;
        }
        Inputs.prefs(this).edit().putBoolean("askedNotify", true).apply();
        afterPermission = next;
        requestPermissions(new String[] {android.Manifest.permission.POST_NOTIFICATIONS}, 901);
    }

    /**
     * The extras are removed before acting, so a later call with the same intent does nothing. A
     * consumed authorization starts the update directly. Otherwise an update is offered only when
     * none is installing, setup is not running and an update is pending.
     */
    private void requestedUpdate() {
        if (!started || !getIntent().getBooleanExtra("com.torvovik.totk.setup.UPDATE", false)) return;
        String requestId = getIntent().getStringExtra("com.torvovik.totk.setup.UPDATE_AUTH");
        getIntent().removeExtra("com.torvovik.totk.setup.UPDATE");
        getIntent().removeExtra("com.torvovik.totk.setup.UPDATE_AUTH");
        if (UpdateAuthorization.consume(requestId)) {
            pendingAsked = true;
            startAppUpdate();
            return;
        }
        if (updater != null || SetupService.status.running) return;
        if (pendingUpdate() == null) return;
        pendingAsked = false;
        if (screen != Screen.HOME) replace(Screen.HOME);
        offerPendingUpdate();
    }

    private void resetDriver() {
        // Passes itself as the action to retry once the game has closed.
        if (!needGameClosed("Changing the driver", this::resetDriver)) return;
        // The file is deleted only while holding the lock. requireFree fails with an IOException
        // when the game holds it, and that is shown as a note.
        try (GameLock.Hold ignored = GameLock.hold(getFilesDir())) {
            ignored.requireFree();
            //noinspection ResultOfMethodCallIgnored
            gameFile("driver.so").delete();
        } catch (java.io.IOException e) {
            showNote(Strings.gameLockError(e.toString()));
            return;
        }
        render();
    }

    /**
     * Only a resolve with preferBackup false needs the game closed. saveBusy keeps a second save
     * operation from starting while one runs. The result is applied on the main thread.
     */
    private void resolveConflict(boolean preferBackup) {
        if (saveBusy || !preferBackup && !needGameClosed("Replacing saves", () -> resolveConflict(false))) return;
        saveBusy = true;
        syncing = true;
        if (screen == Screen.SAVE_CONFLICT) back();
        saveNote("Syncing…", true);
        saveWorker.execute(() -> {
            SaveMirror.Result result = SaveMirror.resolve(this, preferBackup);
            main.post(() -> {
                saveBusy = false;
                conflict = null;
                loadSaves();
                synced(result, true);
            });
        });
    }

    private void restoreBackup(SaveManager.Backup backup) {
        if (!needGameClosed("Restoring saves", () -> restoreBackup(backup))) return;
        if (screen == Screen.CHOICE) back();
        saveBusy = true;
        saveNote("Restoring\u2026", true);
        saveWorker.execute(() -> {
            String error = null;
            boolean restored = false;
            try {
                restored = SaveManager.restore(getFilesDir(), backup, System.currentTimeMillis()) != null;
            } catch (SaveManager.Invalid invalid) {
                error = Strings.saveError(invalid.code, null);
            } catch (IOException | RuntimeException e) {
                error = Strings.saveError("", e.getMessage());
            }
            // Copied into effectively final locals for the main-thread lambda.
            String failure = error;
            boolean changed = restored;
            main.post(() -> {
                saveBusy = false;
                saveNote(failure == null ? Strings.restored(changed) : failure, failure == null);
                loadSaves();
                // The mirror is synced only after a successful restore.
                if (failure == null) syncMirror(false);
            });
        });
    }

    private Widgets.Row resumeRows(LinearLayout list) {
        Widgets.Row resume = new Widgets.Row(this, "Resume", "Continue from the last finished step", 27, 18)
                .icon("refresh", 56, 28);
        resume.setTag("resume");
        resume.setOnClickListener(v -> {
            if (!sharingDetails && !resume.dimmed()) {
                requestNotificationsThen(() -> startSetup(SetupService.jobStages(this)));
            }
        });
        gameControl(resume, "Installing", () -> {
            if (!sharingDetails) requestNotificationsThen(() -> startSetup(SetupService.jobStages(this)));
        });
        Widgets.Row change = new Widgets.Row(this, "Change files", "Pick other files or the other route", 27, 18)
                .icon("folder", 56, 28);
        change.setTag("change");
        change.setOnClickListener(v -> {
            if (!sharingDetails) changeFiles();
        });
        Widgets.Row data = new Widgets.Row(this, "Game data", "Graphics driver, unfinished imports", 27, 18)
                .icon("data", 56, 28);
        data.setTag("data");
        data.setOnClickListener(v -> {
            if (!sharingDetails) go(Screen.DATA);
        });
        // While details are being shared, all three rows are dimmed, and their click handlers do
        // nothing. The rows are smaller on the ERROR screen.
        for (Widgets.Row row : new Widgets.Row[] {resume, change, data}) {
            row.dimmed(sharingDetails);
            list.addView(row, Widgets.rowParams(screen == Screen.ERROR ? 76 : 92, screen == Screen.ERROR ? 8 : 10));
        }
        primary = resume;
        prompts(
                prompt("A", "Select", v -> selectFocused()),
                prompt("B", "Quit", v -> finish()));
        return resume;
    }

    /** A plain launcher start while the game runs on the other display goes straight back to the game. */
    private boolean returnToRunningGame(Intent intent) {
        if (closingGame || !Intent.ACTION_MAIN.equals(intent.getAction())
                || !intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                || intent.getBooleanExtra("com.torvovik.totk.setup.SETTINGS", false)
                || intent.hasExtra("com.torvovik.totk.setup.GAME_ERROR")
                || intent.hasExtra("com.torvovik.totk.setup.UPDATE")
                || pendingUpdate() != null || !SettingsStore.secondaryDisplay(this)
                || InstallState.gameState(this).state != GameLock.State.GAME) return false;
        try {
            GameLaunch.start(this);
            finish();
            overridePendingTransition(0, 0);
            return true;
        } catch (RuntimeException e) {
            Log.w("TotkSetup", "Could not return to the running game", e);
            return false;
        }
    }

    /**
     * Only in secondary-display mode. A live earlier instance that owns a menu task receives this
     * intent on the default display, and its task is brought forward. This instance then finishes
     * with no transition, so only one menu is ever shown. Otherwise this instance becomes the menu
     * activity.
     */
    private boolean reuseMenuTask(Intent intent) {
        if (!SettingsStore.secondaryDisplay(this)) return false;
        try {
            ActivityManager activities = getSystemService(ActivityManager.class);
            if (activities == null) return false;
            for (ActivityManager.AppTask task : activities.getAppTasks()) {
                if (task.getTaskInfo().taskId == getTaskId()) {
                    menuTask = task;
                    break;
                }
            }
            SetupActivity previous = menuActivity.get();
            if (previous != null && previous != this && !previous.isFinishing() && !previous.isDestroyed()
                    && previous.menuTask != null) {
                previous.startActivity(
                        new Intent(intent).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
                        ActivityOptions.makeBasic().setLaunchDisplayId(Display.DEFAULT_DISPLAY).toBundle());
                previous.menuTask.moveToFront();
                finish();
                overridePendingTransition(0, 0);
                return true;
            }
            // A weak reference, so the static field does not keep a destroyed activity alive.
            menuActivity = new WeakReference<>(this);
            return false;
        } catch (RuntimeException e) {
            Log.w("TotkSetup", "Could not return to the existing menu task", e);
        }
        return false;
    }

    /**
     * Any role not listed, including "keys", gets the keys hint.
     */
    private static String roleHint(String role) {
        switch (role) {
            case "update": return "NSP";
            case "base": return "XCI or NSP";
            case "exefs": return "The folder with main, sdk and subsdk0";
            case "romfs": return "romfs.bin, or all of its split parts";
            default: return "prod.keys from your console";
        }
    }

    private static String roleIcon(String role) {
        switch (role) {
            case "keys": return "key";
            case "exefs": return "code";
            case "romfs": return "data";
            default: return "cart";
        }
    }

    private static String roleName(String role) {
        switch (role) {
            case "update": return "Update 1.4.3";
            case "base": return "Base game 1.0.0";
            case "exefs": return "ExeFS";
            case "romfs": return "RomFS image";
            default: return "Keys";
        }
    }

    private void route() {
        setupHeader("Set up your game");
        rail(1, false);
        Widgets.Panel surface = setupMain();
        heading(surface, "What do you have?", 36);
        lead(surface, "Both routes need version 1.4.3. Pick the one that matches your files.", 10);
        Widgets.Card decrypted = routeCard(surface, "decrypted", "data", "RomFS + ExeFS dump",
                "Decrypted files, e.g. from nxdumptool or hactool: the 1.4.3 RomFS (one file or its split parts) and the ExeFS files main, sdk, subsdk0. No keys needed. About 2\u20133 minutes to prepare; copying from an SD card can take longer.",
                34);
        Widgets.Card containers = routeCard(surface, "containers", "key", "XCI / NSP + update + keys",
                "The base game 1.0.0 as XCI or NSP, the 1.4.3 update NSP, and the prod.keys from your own console. Decryption happens on the device. About 15 minutes to prepare, plus SD-card copy time.",
                22);
        // Defaults to the decrypted route unless containers was chosen.
        primary = "containers".equals(inputs.route) ? containers : decrypted;
        prompts(prompt("A", "Choose", v -> selectFocused()), backPrompt());
    }

    private Widgets.Card routeCard(LinearLayout list, String route, String icon, String title, String text, float gap) {
        Widgets.Card card = new Widgets.Card(this, icon, title, text, v -> chooseRoute(route));
        card.setTag("route:" + route);
        if (route.equals(inputs.route)) card.state("\u2713 Chosen", -11018305, null);
        card.stateWidth(160);
        list.addView(card, Widgets.margins(Widgets.size(-1, 190), 0, gap, 0, 0));
        return card;
    }

    /** ExeFS inspection shares the code row. */
    private static String rowKey(String key) {
        if (!key.equals("inspect") && !key.equals("exefs")) return key;
        return "code";
    }
}
