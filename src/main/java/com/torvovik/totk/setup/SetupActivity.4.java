package com.torvovik.totk.setup;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

public final class SetupActivity extends Activity implements SetupService.Listener {
    private static final Object PRIMARY = new Object();

    private enum Screen {
        WELCOME, SETUP_STORAGE, ROUTE, FILES, UPDATES, UPDATE_DOWNLOAD, INSTALL, ERROR, INTERRUPTED,
        HOME, GRAPHICS, CONTROLS, DATA, STORAGE, ABOUT, LICENSES, LICENSE_TEXT, CONFIRM_DELETE,
        SAVE_ERROR, SAVES, BACKUPS, SAVE_IMPORT, SAVE_CONFLICT, CHOICE
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private Widgets.Board board;
    private Inputs inputs;
    private Settings settings;
    private UpdateInstaller updater;
    private Screen screen;
    private final ArrayDeque<Screen> history = new ArrayDeque<>();
    private String tab = "performance";
    private String note = "";
    private boolean noteOk;
    private View primary;
    private Object restoreFocus;
    private Widgets.Prompt installPrompt;
    private Widgets.Prompt otherPrompt;
    private Widgets.Action installAction;
    private boolean seedRefused;
    private boolean homeAfterBuild;
    private boolean setupFinished;
    private boolean playAfterStop;
    private boolean sharingDetails;
    private boolean saveBusy;
    private SaveManager.Backup chosenBackup;
    private final Map<Screen, Object> focusMemory = new HashMap<>();
    private final Map<String, Widgets.Card> slotCards = new HashMap<>();
    private JSONObject inspection;
    private boolean inspecting;
    private TextView statusLine;

    private GameLock.Result gameState = new GameLock.Result(GameLock.State.FREE, "");
    private final List<View> gameControls = new ArrayList<>();
    private Runnable blockedAction;
    private String blockedNeed = "Installing";
    private boolean closingGame;
    private TextView gameNotice;
    private Widgets.Action closeGameAction;

    private TextView detailTitle;
    private TextView detailText;
    private LinearLayout detailFacts;
    private TextView detailConstraint;
    private View detailNote;
    private Diagram detailDiagram;

    private void extra() {
        if (screen == Screen.HOME) {
            toggleSkip();
        } else if (screen == Screen.BACKUPS && chosenBackup != null && !saveBusy) {
            confirmDeleteBackup(chosenBackup);
        } else if (screen == Screen.FILES) {
            View focused = getCurrentFocus();
            Object tag = focused == null ? null : focused.getTag();
            if (tag instanceof String && ((String) tag).startsWith("pick:")) {
                // 5 is the length of "pick:".
                String role = ((String) tag).substring(5);
                // X picks with the other folder choice for roles that allow more than one way.
                if (multi(role)) pick(role, !primaryFolder(role));
            }
        }
    }

    private void error() {
        JSONObject result = SetupService.lastResult(this);
        String code = result.optString("code", "internal");
        setupHeader("Set up your game");
        rail(4, true);
        Widgets.Panel panel = panel(590, 186, 1250, 720, true, 50, 32);
        heading(panel, "Setup stopped", 36);
        String failedStage = result.optString("stage", "");
        if (!failedStage.isEmpty()) {
            LinearLayout reason = Widgets.row(this);
            reason.addView(new Widgets.Chip(this).set(4, Strings.stage(failedStage) + " · Failed"));
            add(panel, reason, 14);
        }
        lead(panel, Strings.error(code), 14);
        String detail = result.optString("message", "");
        if (!detail.isEmpty()) {
            // Long details are cut to two lines with an ellipsis.
            TextView line = add(panel, Theme.paragraph(this,
                "Details: " + detail, 17, 0xff7f8677), 8);
            line.setMaxLines(2);
            line.setEllipsize(TextUtils.TruncateAt.END);
        }
        add(panel, Theme.paragraph(this,
            "No game files or keys are included; nothing is sent until you choose an app.",
            16, 0xff7f8677), 8);
        if (!note.isEmpty()) {
            add(panel, Theme.paragraph(this, note, 18, 0xffe3ad55), 8);
        }
        panel.addView(Widgets.space(this), new LinearLayout.LayoutParams(-1, 0, 1));
        Widgets.Row resume = resumeRows(panel);
        Widgets.Row share = new Widgets.Row(this, "Share details",
            sharingDetails ? "Preparing details…" : "Share details before Resume to include the logs", 27, 18)
            .icon("export", 56, 28);
        share.setTag("share-details");
        share.dimmed(sharingDetails);
        share.setOnClickListener(v -> {
            if (!sharingDetails) shareDetails();
        });
        panel.addView(share, Widgets.rowParams(76, 8));
        // A library failure dims Resume; sharing details stays available.
        if (code.equals("library")) resume.dimmed(true);
    }

    /**
     * Returns an empty estimate for totals under 100,000,000, and while the stage is under 3
     * seconds old or has made no progress, so the first noisy rate is never shown.
     */
    private static String eta(SetupService.Status status) {
        if (status.total < 100000000L) return "";
        double seconds = (SystemClock.elapsedRealtime()
            - status.stageStartedAt) / 1e3d;
        long done = status.done - status.stageStartDone;
        if (seconds <= 3 || done <= 0) return "";
        // The rate counts only this stage: 400,000,000 done in 8 s is 50,000,000 per second, so
        // 1,000,000,000 still to go gives 20 s.
        double rate = done / seconds;
        long remaining = (long) ((status.total - status.done) / rate);
        return Strings.eta(remaining);
    }

    private void exportSaves() {
        Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("application/zip")
            .putExtra(Intent.EXTRA_TITLE, SaveManager.exportName(System.currentTimeMillis()));
        try {
            // 902 is the request code the result handler matches for this export.
            startActivityForResult(create, 902);
        } catch (ActivityNotFoundException e) {
            // Devices without a document picker get a note instead of a crash.
            saveNote("No document picker is available on this device.", false);
        }
    }

    private void fact(String label, String value) {
        fact(label, Theme.text(this, value, false, 20, 0xffece5cf));
    }

    private void fact(String label, View value) {
        detailFacts.addView(Widgets.fact(this, label, value));
    }

    private void files() {
        setupHeader("Set up your game");
        rail(2, false);
        Widgets.Panel panel = setupMain();
        heading(panel, "Choose your files", 36);
        boolean containers = "containers".equals(inputs.route);
        lead(panel, containers
            ? "The base game 1.0.0, the 1.4.3 update and your keys. "
                + "Every file is checked before anything is written."
            : "Both must be version 1.4.3. "
                + "Every file is checked before anything is written.", 10);
        String[] slots = inputs.roles();
        // With more than two slots, cards shrink from 150 to 112 and gaps from 22 to 14 to fit the
        // panel.
        float cardHeight = slots.length > 2 ? 112 : 150;
        float gap = slots.length > 2 ? 14 : 22;
        for (int index = 0; index < slots.length; ++index) {
            String role = slots[index];
            Widgets.Card card = new Widgets.Card(this, roleIcon(role), roleName(role),
                roleHint(role), v -> pick(role, primaryFolder(role)));
            card.setTag("pick:" + role);
            card.stateWidth(420);
            card.setOnFocusChangeListener((v, focused) -> {
                // The "Other way" prompt shows only while a card whose role allows it has focus.
                if (otherPrompt != null && focused)
                    otherPrompt.setVisibility(multi(role) ? View.VISIBLE : View.INVISIBLE);
            });
            slotCards.put(role, card);
            panel.addView(card, Widgets.margins(Widgets.size(-1, cardHeight), 0,
                index == 0 ? 30 : gap, 0, 0));
            // Focus starts on the first slot still empty; with every slot filled it falls to
            // Continue.
            if (primary == null && inputs.get(role).isEmpty()) primary = card;
        }
        storageLine(panel, 28);
        statusLine = add(panel, Theme.text(this, "", false, 18, 0xffb3b39f), 14);
        if (!note.isEmpty()) {
            statusLine.setText(note);
            statusLine.setTextColor(0xffe07a5a);
        }
        String switchPrefix = containers
            ? "Have a decrypted RomFS and ExeFS instead? "
            : "Have an XCI/NSP and your keys instead? ";
        String switchAction = containers ? "Use a decrypted dump" : "Use game files and keys";
        SpannableString switchText = new SpannableString(switchPrefix + switchAction);
        // Only the action words are underlined, not the question before them.
        switchText.setSpan(new UnderlineSpan(), switchPrefix.length(),
            switchText.length(), 0);
        TextView switchLink = Theme.text(this, "", false, 18, 0xff7f8677);
        switchLink.setText(switchText);
        switchLink.setClickable(true);
        switchLink.setOnClickListener(v -> {
            // Drops the top history entry and acts as the route screen, so chooseRoute continues
            // as if picked there without stacking this screen twice; pop throws on an empty
            // history.
            history.pop();
            screen = Screen.ROUTE;
            chooseRoute(containers ? "decrypted" : "containers");
        });
        board.put(switchLink, 640, 870, -1, -1, 0, 1);
        installAction = new Widgets.Action(this, "Continue", true,
            v -> go(Screen.UPDATES));
        installAction.setTag("install");
        board.put(installAction, 1790, 880, -1, -1, 1, 1);
        if (primary == null) primary = installAction;
        otherPrompt = prompt("X", "Other way", v -> extra());
        installPrompt = prompt("+", "Install", v -> plus());
        prompts(prompt("A", "Choose", v -> selectFocused()),
            otherPrompt, backPrompt(), installPrompt);
        updateFiles();
        // Files are inspected once per screen visit, unless a check is already running or done.
        if (inspection == null && !inspecting) inspect();
    }

    private void finishAppUpdate(String message) {
        // The updater is disposed and cleared before leaving, so a later update starts fresh.
        if (updater != null) {
            updater.dispose();
            updater = null;
        }
        // Without an install, returning from an app update lands on the welcome screen.
        replace(InstallState.read(this).installed() ? Screen.HOME : Screen.WELCOME);
        note = message;
        noteOk = false;
        render();
    }

    /**
     * playAfterStop is consumed before the result check, so a stop without a playable install
     * simply falls through to the normal handling.
     */
    private void finished() {
        JSONObject result = SetupService.lastResult(this);
        InstallState state = InstallState.read(this);
        if (playAfterStop) {
            playAfterStop = false;
            if (state.playable()) {
                SetupService.clearResult(this);
                launchGame();
                return;
            }
        }
        // A result without "ok" means nothing has finished, so the screen is left alone.
        if (!result.has("ok")) return;
        // The pref is removed before acting on it, so the game starts at most once per art build.
        if (Inputs.prefs(this).getBoolean("startAfterArt", false)) {
            Inputs.prefs(this).edit().remove("startAfterArt").apply();
            SetupService.clearResult(this);
            if (result.optBoolean("ok") && state.done("companion") && state.playable()) {
                launchGame();
            } else {
                replace(Screen.HOME);
                showNote("The second-screen art wasn't prepared. "
                    + "Start game offers to try again or play without it.");
            }
            return;
        }
        // A finished or failed data move always lands on the data page with its outcome.
        if (SetupService.moving() || "move".equals(result.optString("stage"))) {
            SetupService.clearResult(this);
            boolean moved = result.optBoolean("ok");
            DataSize.invalidate();
            history.clear();
            history.push(Screen.HOME);
            screen = Screen.DATA;
            restoreFocus = PRIMARY;
            note = moved ? Strings.moved(result.optString("name"))
                : Strings.moveFailed(result.optString("code"),
                    StorageLocation.label(this));
            noteOk = moved;
            render();
            return;
        }
        if (result.optBoolean("ok")) {
            SetupService.clearResult(this);
            DataSize.invalidate();
            String changed = rebuilding();
            boolean wasHome = homeAfterBuild;
            homeAfterBuild = false;
            // The shader refusal is forgotten only after a full build or a shader rebuild.
            if (changed == null || changed.equals("shaders")) seedRefused = false;
            // A finished build that still can't play sends the user to the data page to see what
            // is missing.
            if (!state.playable()) {
                replace(Screen.DATA);
            } else if (SetupService.status.stages == null) {
                settings.applyPreset(Settings.profile(SettingsStore.soc()));
                SettingsStore.save(this, settings);
                history.clear();
                history.push(Screen.HOME);
                setupFinished = true;
                tab = "performance";
                screen = Screen.GRAPHICS;
                note = "";
                restoreFocus = PRIMARY;
                render();
            } else if (wasHome) {
                replace(Screen.HOME);
            } else {
                history.clear();
                history.push(Screen.HOME);
                screen = Screen.DATA;
                restoreFocus = PRIMARY;
                String done = changed == null ? ""
                    : Strings.rebuilt(changed, state.shaderVariants());
                note = done;
                noteOk = !done.isEmpty();
                render();
            }
        } else if ("permission".equals(result.optString("code"))) {
            // Find out off the main thread which chosen files can no longer be read.
            getContentResolver();
            // The worker reads the inputs as they were when the result arrived, even if the field
            // is replaced meanwhile.
            Inputs inputSet = inputs;
            worker.execute(() -> {
                List<String> lost = inputSet.unreadableRoles(this, InstallState.read(this));
                main.post(() -> lostAccess(lost));
            });
        } else if (state.installed() && "companion".equals(result.optString("stage"))) {
            SetupService.clearResult(this);
            homeAfterBuild = false;
            replace(Screen.HOME);
        } else {
            replace(Screen.ERROR);
        }
    }

    private void fitDiagram(String kind) {
        int width = Theme.u(592F);
        int unbounded = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int exact = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        View[] parts = {detailTitle, detailText, detailFacts, detailConstraint, detailNote};
        int used = 0;
        for (int index = 0; index < parts.length; index++) {
            View part = parts[index];
            // Gone parts take no space, so they are not measured.
            if (part.getVisibility() != View.GONE) {
                part.measure(exact, unbounded);
                LinearLayout.LayoutParams partParams = (LinearLayout.LayoutParams) part.getLayoutParams();
                used += part.getMeasuredHeight() + partParams.topMargin + partParams.bottomMargin;
            }
        }
        // The diagram takes what the text leaves, within its own preferred height.
        int left = Theme.u(602F) - used;
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) detailDiagram.getLayoutParams();
        params.height = Math.max(Theme.u(90F), Math.min(Theme.u(Diagram.height(kind)), left));
        detailDiagram.setLayoutParams(params);
    }

    private void folderAction() {
        if (!SaveMirror.enabled(this)) {
            pickMirror();
            return;
        }
        String state = SaveMirror.status(this).state;
        // A conflict goes straight to inspection instead of the menu.
        if ("conflict".equals(state)) {
            inspectConflict();
            return;
        }
        List<Object[]> choices = new ArrayList<>();
        // Replacing the folder's copy is offered only when the folder is incomplete.
        if ("incomplete".equals(state)) {
            choices.add(new Object[]{"folder:replace", "Replace the folder's copy",
                "Upload this device's saves; the folder's copy is backed up here first", false,
                (Runnable) () -> {
                    back();
                    resolveConflict(true);
                }});
        }
        choices.add(new Object[]{"folder:change", "Choose another folder", "The current folder keeps its copy",
            false, (Runnable) () -> {
                back();
                pickMirror();
            }});
        choices.add(new Object[]{"folder:off", "Turn off the save folder", "The folder and its files are left as they are",
            true, (Runnable) () -> {
                // The folder is turned off before the dialog closes, so the note reflects the new
                // state.
                SaveMirror.turnOff(this);
                back();
                saveNote("Save folder turned off · its files are left as they are", true);
            }});
        openChoice("folder", "Saves", "Save folder · " + SaveMirror.folderName(this),
            "incomplete".equals(state)
                ? "Save folder incomplete, kept your saves. The folder's newest copy does not match its list of files (it may be half copied or edited)."
                : "The game keeps saving on this device; after every save, and when you return here, the saves are also copied to the folder you pick. When the folder has newer saves (from another device), they are brought back before the game starts, after a backup. Nothing is ever deleted when the folder is missing.",
            choices.toArray(new Object[0][]));
    }

    private int folderColor() {
        if (!SaveMirror.enabled(this)) return 0xffb3b39f;
        String state = SaveMirror.status(this).state;
        // Red for states needing attention, amber for a pending choice, teal when in sync, grey
        // when off.
        if ("unavailable".equals(state) || "error".equals(state) || "incomplete".equals(state)) {
            return 0xffe07a5a;
        }
        if ("conflict".equals(state)) return 0xffe3ad55;
        return 0xff57dfbf;
    }

    private String folderSummary() {
        if (!SaveMirror.enabled(this)) return Strings.folderSummary("off", null);
        return Strings.folderSummary(SaveMirror.status(this).state, SaveMirror.folderName(this));
    }

    private String folderText() {
        if (!SaveMirror.enabled(this)) return "Off";
        String state = SaveMirror.status(this).state;
        if ("unavailable".equals(state)) return "Save folder unavailable";
        if ("incomplete".equals(state)) return "Incomplete · kept your saves";
        if ("conflict".equals(state)) return "Needs a choice";
        return Strings.folderValue(SaveMirror.folderName(this), SaveMirror.syncedAt(this));
    }

    private void gameBanner() {
        // Precedence groups this as (no controls and no blocked action) or game free; either case
        // leaves the banner off.
        if (gameControls.isEmpty() && blockedAction == null || gameState.free()) return;
        // With no action chosen yet, the banner wording follows the current screen.
        if (blockedAction == null) blockedNeed = screen == Screen.FILES
            || screen == Screen.ERROR || screen == Screen.INTERRUPTED ? "Installing"
            : screen == Screen.STORAGE ? "Moving game data"
            : screen == Screen.DATA ? "Changing game data" : "Changing saves";
        gameNotice = Theme.paragraph(this, "", 18, 0xffe3ad55);
        board.put(gameNotice, 80, 930, 1360, 70);
        closeGameAction = new Widgets.Action(this, "Close the game", false,
            v -> closeGame());
        closeGameAction.setTag("close-game");
        board.put(closeGameAction, 1840, 930, -1, -1, 1, 0);
        // On the files screen the banner starts with Continue as the blocked action, so closing
        // the game can proceed straight to the updates step.
        if (blockedAction == null && screen == Screen.FILES) {
            blockedAction = () -> go(Screen.UPDATES);
            blockedNeed = "Installing";
        }
        updateGameNotice();
    }

    /**
     * A view is wrapped only once, and only if it is usable now; later calls just switch its
     * dimming as the game state changes.
     */
    private void gameControl(View view, String need, Runnable action) {
        if (!gameState.free()) {
            if (!gameControls.contains(view)) {
                if (view instanceof Widgets.Row && ((Widgets.Row) view).dimmed()
                    || !view.isEnabled()) return;
                gameControls.add(view);
                // The existing focus listener is chained, not replaced, so card prompts keep
                // working.
                View.OnFocusChangeListener original = view.getOnFocusChangeListener();
                view.setOnFocusChangeListener((v, focused) -> {
                    if (original != null) original.onFocusChange(v, focused);
                    if (focused && !gameState.free()) {
                        blockedAction = action;
                        blockedNeed = need;
                        updateGameNotice();
                    }
                });
                // This replaces any earlier click listener; the action runs only when
                // needGameClosed allows it, and never while the game is closing.
                view.setOnClickListener(v -> {
                    if (!closingGame && needGameClosed(need, action)) action.run();
                });
            }
            if (view instanceof Widgets.Row) ((Widgets.Row) view).dimmed(true);
            else view.setAlpha(0.42F);
        } else if (gameControls.contains(view)) {
            if (view instanceof Widgets.Row) ((Widgets.Row) view).dimmed(false);
            else view.setAlpha(1F);
        }
    }

    private File gameFile(String name) {
        return new File(InstallState.gameDir(this), name);
    }

    private void go(Screen next) {
        // While the game is closing, the pending action has to survive screen changes.
        if (!closingGame) blockedAction = null;
        // Dialog screens are never pushed on the history, so going back from the next screen skips
        // past them.
        boolean dialog = screen == Screen.CONFIRM_DELETE || screen == Screen.CHOICE
            || screen == Screen.SAVE_IMPORT || screen == Screen.SAVE_CONFLICT;
        if (screen != null && screen != next && !dialog) {
            history.push(screen);
            // Remember the focused control so returning to this screen restores it.
            View held = getCurrentFocus();
            if (held != null && held.getTag() != null) focusMemory.put(screen, held.getTag());
        }
        // setupFinished marks only the graphics page shown right after a first install; leaving it
        // clears the flag.
        if (next != Screen.GRAPHICS) setupFinished = false;
        screen = next;
        note = "";
        noteOk = false;
        restoreFocus = PRIMARY;
        render();
    }
}
