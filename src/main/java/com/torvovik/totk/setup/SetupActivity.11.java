package com.torvovik.totk.setup;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

/**
 * Entry activity that either launches straight into the game or shows the setup and menu screens,
 * and takes status callbacks from SetupService.
 */
public final class SetupActivity extends Activity implements SetupService.Listener {
    // Role pickers use request code 100 + 2 * index into this list, plus one for a folder pick.
    private static final String[] ALL_ROLES = {"romfs", "exefs", "base", "update", "keys"};

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    // Save I/O runs on its own thread, apart from `worker`.
    private final ExecutorService saveWorker = Executors.newSingleThreadExecutor();

    private Widgets.Board board;
    private Screen screen;
    private Inputs inputs;
    private JSONObject inspection;
    private boolean inspecting;
    private String note = "";
    private String gameError;
    private boolean closingGame;
    // Save slots as of the last refresh.
    private List<SaveManager.Slot> liveSlots;
    private Runnable blockedAction;
    private Runnable afterPermission;
    private UpdateInstaller updater;
    private boolean pendingAsked;
    private boolean folderForSetup;
    private boolean folderMoving;
    private long folderNeed;
    private boolean saveBusy;
    private View primary;
    private boolean started;
    private boolean ui;
    private boolean uiStarted;

    private void usePickedFolder(Uri uri) {
        // These fields are copied on the UI thread before the job runs, so a later pick cannot
        // change what this result is applied with.
        boolean forSetup = folderForSetup;
        boolean moving = folderMoving;
        long need = folderNeed;
        worker.execute(() -> {
            String path = FileAccess.treePath(this, uri);
            // An empty problem means the folder could not be resolved to a volume.
            StorageLocation.Volume chosen = null;
            String problem = "";
            if (path != null) {
                File target = StorageLocation.folderTarget(new File(path));
                String found = StorageLocation.folderProblem(this, target);
                if (found == null) {
                    chosen = StorageLocation.folder(this, target);
                    // Problem becomes null only when a volume came back, so chosen is non-null
                    // exactly when problem is null and the log line can read chosen.dir.
                    if (chosen != null) problem = null;
                } else {
                    problem = found;
                }
            }
            Log.i("TotkSetup", "game-data folder pick: " + uri + " -> " + path
                    + (problem == null ? " ok " + chosen.dir : " refused (" + problem + ")"));
            String refusal = problem;
            StorageLocation.Volume granted = chosen;
            // The result is applied on the main thread; any non-null refusal, including the empty
            // one, is shown as a note instead.
            main.post(() -> {
                if (refusal != null) {
                    showNote(Strings.folderProblem(refusal));
                    return;
                }
                chooseVolume(granted, forSetup, moving, need);
            });
        });
    }

    private void welcome() {
        InstallState state = InstallState.read(this);
        hero(170);
        TextView intro = Theme.paragraph(this,
                "You must own the game. Your files stay on this device; nothing is uploaded.",
                18, -1856171);
        intro.setGravity(Gravity.CENTER_HORIZONTAL);
        board.put(intro, 440, 700, 620, -1, 2, 0);

        Widgets.Panel panel = panel(880, 150, 920, 740, true, 56, 50);
        heading(panel, "Prepare your game", 36);
        lead(panel, "This app contains no game data. Point it at your own dump of the game "
                + "and it builds everything it needs here on the device. Plan for about "
                + "19 GB of free space. Preparing a "
                + "decrypted dump takes roughly 2\u20133 minutes; XCI/NSP around 15 minutes, "
                + "plus time copying from an SD card. Times vary by device and storage.", 14);
        storageLine(panel, 30);
        updateStorage(state);
        panel.addView(Widgets.space(this), new LinearLayout.LayoutParams(-1, 0, 1));

        Widgets.Row begin = new Widgets.Row(this, state.anyDone() ? "Continue setup" : "Begin setup",
                "Pick what you have, then choose your files", 30, 19).icon("play", 62, 30);
        begin.setTag("begin");
        begin.setOnClickListener(v -> beginSetup());
        panel.addView(begin, Widgets.rowParams(92, 8));
        // Before the first refresh, liveSlots is null and counts as no saves.
        int saveCount = liveSlots == null ? 0 : liveSlots.size();
        long newest = liveSlots == null ? 0 : SaveManager.newest(liveSlots);
        homeItem(panel, "welcome:saves", "save", "Saves",
                Strings.savesSummary(saveCount, newest, folderSummary()), v -> go(Screen.SAVES), 92, 8);
        homeItem(panel, "welcome:data", "data", "Game data", "Graphics driver, unfinished imports",
                v -> go(Screen.DATA), 92, 8);
        homeItem(panel, "welcome:about", "about", "About", "Version, open-source licences",
                v -> go(Screen.ABOUT), 92, 0);
        primary = begin;
        prompts(prompt("A", "Select", v -> selectFocused()), prompt("B", "Quit", v -> finish()));
    }

    private void writeExport(Uri uri) {
        ContentResolver resolver = getContentResolver();
        // The display name is read before the job, since a failed export deletes the document.
        String name = Inputs.describe(resolver, uri).name;
        saveBusy = true;
        saveNote("Exporting\u2026", true);
        saveWorker.execute(() -> {
            String failure = null;
            try {
                SaveMirror.export(this, uri);
            } catch (SaveManager.Invalid e) {
                failure = Strings.saveError(e.code, null);
            } catch (IOException | RuntimeException e) {
                // Errors without a save code are reported with an empty code and the exception
                // message.
                failure = Strings.saveError("", e.getMessage());
            }
            // A failed export removes the partly written document.
            if (failure != null) {
                try {
                    // A failed delete is ignored; the export error is still reported.
                    DocumentsContract.deleteDocument(resolver, uri);
                } catch (Exception ignored) {
                }
            }
            String error = failure;
            main.post(() -> {
                // saveBusy is cleared only on the main thread, after the job has finished.
                saveBusy = false;
                saveNote(error == null ? Strings.exported(name) : error, error == null);
            });
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        // Until the UI is shown, every key gets default handling.
        if (!ui) return super.dispatchKeyEvent(event);
        if (code == KeyEvent.KEYCODE_BUTTON_B) {
            // Controller B is consumed so it never reaches super.
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                if (screen == Screen.INSTALL) cancelPressed(); else back();
            }
            return true;
        }
        if (code == KeyEvent.KEYCODE_BUTTON_A) {
            // A is rewritten as DPAD_CENTER with the same timing, action, repeat, device and
            // source, so focused views treat it as a click.
            return super.dispatchKeyEvent(new KeyEvent(event.getDownTime(), event.getEventTime(),
                    event.getAction(), KeyEvent.KEYCODE_DPAD_CENTER, event.getRepeatCount(),
                    event.getMetaState(), event.getDeviceId(), event.getScanCode(),
                    event.getFlags(), event.getSource()));
        }
        // Buttons act on release that was not cancelled; their down events are consumed without
        // acting.
        boolean tapUp = event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled();
        switch (code) {
            case KeyEvent.KEYCODE_BUTTON_START:
                if (tapUp) plus();
                return true;
            case KeyEvent.KEYCODE_BUTTON_X:
                if (tapUp) extra();
                return true;
            case KeyEvent.KEYCODE_BUTTON_L1:
            case KeyEvent.KEYCODE_BUTTON_R1:
                // Consumed on every action; only the Graphics screen switches tabs.
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0
                        && screen == Screen.GRAPHICS) {
                    switchTab(code == KeyEvent.KEYCODE_BUTTON_L1 ? -1 : 1);
                }
                return true;
            case KeyEvent.KEYCODE_BUTTON_Y:
                if (tapUp) defaults();
                return true;
            default:
                return super.dispatchKeyEvent(event);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The permission screen is handled before the result check because it returns without
        // RESULT_OK.
        if (requestCode == 908) {
            UpdateInstaller value = updater;
            if (value != null) value.permissionReturned();
            return;
        }
        // Cancelled or empty picks change nothing.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == 900) {
            if (data.getData() != null) {
                installDriver(data.getData());
            }
            return;
        }
        if (requestCode == 902) {
            if (data.getData() != null) {
                writeExport(data.getData());
            }
            return;
        }
        if (requestCode == 903 || requestCode == 904) {
            if (data.getData() != null) {
                stageImport(data.getData(), requestCode == 904);
            }
            return;
        }
        if (requestCode == 905) {
            if (data.getData() != null) {
                useMirror(data.getData());
            }
            return;
        }
        if (requestCode == 906) {
            if (data.getData() != null) {
                usePickedFolder(data.getData());
            }
            return;
        }
        if (requestCode == 907) {
            // Code 907 has no follow-up here.
            return;
        }
        int index = requestCode - 100;
        // Picker codes decode as 100 + 2 * role + folder, so 103 gives index 3, role "exefs",
        // folder pick.
        if (index / 2 < 0 || index / 2 >= ALL_ROLES.length) return;
        String role = ALL_ROLES[index / 2];
        boolean folder = index % 2 == 1;
        List<Uri> uris = new ArrayList<>();
        if (data.getClipData() != null) {
            for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                uris.add(data.getClipData().getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        if (uris.isEmpty()) return;
        ContentResolver resolver = getContentResolver();
        for (Uri uri : uris) Inputs.keep(resolver, uri);
        // The busy state is shown before the worker starts so the files screen reflects the
        // pending inspection.
        inspecting = true;
        updateFiles();
        worker.execute(() -> {
            // Content resolution runs off the UI thread.
            List items = new ArrayList<>();
            if (folder) {
                // A folder pick resolves only the first URI.
                items.addAll(Inputs.children(resolver, uris.get(0), role));
            } else {
                for (Uri uri : uris) items.add(Inputs.describe(resolver, uri));
                Inputs.sort(items);
                // Roles that take one input keep only the first item after sorting.
                if (!multi(role) && items.size() > 1) items.subList(1, items.size()).clear();
            }
            main.post(() -> {
                // Results are applied even if the user left the files screen; only the redraw
                // waits for FILES.
                inputs.set(resolver, role, items, uris);
                inspection = null;
                inspecting = false;
                note = "";
                if (screen == Screen.FILES) render();
            });
        });
    }

    @Override
    public void onBackPressed() {
        back();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        completeSettingsMove();
        if (ui) render();
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        boolean doctorRequested = getIntent().getBooleanExtra("com.torvovik.totk.setup.SETTINGS", false);
        gameError = getIntent().getStringExtra("com.torvovik.totk.setup.GAME_ERROR");
        // Handoffs that consume the intent end here.
        if (reuseMenuTask(getIntent()) || settingsOverGame(getIntent()) || moveSettingsToMain(getIntent()) || returnToRunningGame(getIntent())) return;
        // Skip the menu and launch straight into the game when nothing needs attention.
        if (gameError == null && !doctorRequested
                && !getIntent().getBooleanExtra("com.torvovik.totk.setup.UPDATE", false)
                && pendingUpdate() == null
                && !SetupService.status.running && !SetupService.jobActive(this) && InstallState.read(this).playable()
                && SettingsStore.skipMenu(this) && StorageLocation.available(this)
                && !StorageLocation.migrationPending(this, true)) {
            // With mirroring on, the sync finishes before launch; a conflict opens the UI instead
            // of the game.
            if (SaveMirror.enabled(this))
                saveWorker.execute(() -> { SaveMirror.Result mirror = SaveMirror.sync(this, true);
                    main.post(() -> { if ("conflict".equals(mirror.action)) { showUi(); openConflict(mirror); } else launchGame(); }); });
            else launchGame();
            return;
        }
        showUi();
    }

    @Override
    protected void onDestroy() {
        cancelClose();
        if (updater != null) updater.dispose();
        // The worker is interrupted and its queue dropped, while the save worker only stops taking
        // jobs so queued save I/O still runs.
        worker.shutdownNow();
        saveWorker.shutdown();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Read before setIntent and showUi, because showUi changes ui.
        boolean reusedMenu = ui && !intent.getBooleanExtra("com.torvovik.totk.setup.COLD_SETTINGS_HANDOFF", false);
        setIntent(intent);
        if (moveSettingsToMain(intent)) return;
        if (!ui && intent.getBooleanExtra("com.torvovik.totk.setup.SETTINGS", false)) {
            showUi();
        }
        if (returnToRunningGame(intent)) return;
        // The menu is reset only when it was already showing and no install, game close or blocked
        // action is in progress.
        if (reusedMenu && intent.getBooleanExtra("com.torvovik.totk.setup.SETTINGS", false)
                && screen != Screen.INSTALL && !closingGame && blockedAction == null) {
            replace(InstallState.read(this).installed() ? Screen.HOME : Screen.WELCOME);
        }
        String fromGame = intent.getStringExtra("com.torvovik.totk.setup.GAME_ERROR");
        if (fromGame != null) {
            gameError = fromGame;
            if (!ui) {
                showUi();
            } else if (screen == Screen.HOME) {
                render();
            }
        }
        if (intent.getBooleanExtra("com.torvovik.totk.setup.UPDATE", false)) {
            if (!ui) showUi();
            requestedUpdate();
        } else if (Intent.ACTION_MAIN.equals(intent.getAction()) && ui) {
            // Clearing the flag lets a relaunch from the launcher offer the pending update again.
            pendingAsked = false;
            offerPendingUpdate();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grants) {
        super.onRequestPermissionsResult(requestCode, permissions, grants);
        Runnable go = afterPermission;
        // The callback is cleared for any request code, so it runs at most once and only for
        // request 901.
        afterPermission = null;
        if (requestCode == 901 && go != null) {
            go.run();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        completeSettingsMove();
        if (ui) refreshGameState();
        if (ui) updateInstallResult();
    }

    @Override
    protected void onStart() {
        super.onStart();
        started = true;
        startUi();
        requestedUpdate();
    }

    @Override
    public void onStatus() {
        // Status updates are ignored unless the install screen is showing.
        if (!ui || screen != Screen.INSTALL) return;
        if (SetupService.status.running) {
            updateInstall();
        } else {
            finished();
        }
    }

    @Override
    protected void onStop() {
        started = false;
        cancelClose();
        // Only what startUi registered is torn down, and only once per start.
        if (uiStarted) {
            uiStarted = false;
            StorageManager storage = getSystemService(StorageManager.class);
            if (storage != null) storage.unregisterStorageVolumeCallback(volumeChanged);
            SetupService.unlisten(this);
            main.removeCallbacks(refresh);
        }
        super.onStop();
    }

    /**
     * Screens the activity can show; screen holds the current one.
     */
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
}
