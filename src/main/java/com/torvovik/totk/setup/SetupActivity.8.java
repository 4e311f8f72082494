package com.torvovik.totk.setup;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.torvovik.totk.GameLaunch;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

public final class SetupActivity extends Activity implements SetupService.Listener {
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so background tasks run one at a time in submission order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    private enum Screen {
        WELCOME, SETUP_STORAGE, ROUTE, FILES, UPDATES, UPDATE_DOWNLOAD, INSTALL, ERROR, INTERRUPTED,
        HOME, GRAPHICS, CONTROLS, DATA, STORAGE, ABOUT, LICENSES, LICENSE_TEXT, CONFIRM_DELETE,
        SAVE_ERROR, SAVES, BACKUPS, SAVE_IMPORT, SAVE_CONFLICT, CHOICE }

    private Screen screen;
    private String tab = "performance";
    private Inputs inputs;
    private Settings settings;
    private Widgets.SlotGrid slotGrid;

    private boolean syncing;

    private View primary;

    private Widgets.Chip statusChip;

    /** The status line of the saves screen, colored by whether it reports success. */
    private String note = "";
    private boolean noteOk;

    /**
     * This is null until slots are loaded. Readers treat null as an empty list.
     */
    private List<SaveManager.Slot> liveSlots;

    private boolean saveBusy;

    private List<SaveManager.Backup> backupList = new ArrayList<>();

    /**
     * Insertion order is kept, so rows iterate in the order they were added to the list.
     */
    private final Map<String, Widgets.Row> settingRows = new LinkedHashMap<>();

    /**
     * This is passed to the "settings not saved" message.
     */
    private String envError = "";

    /** True while the share details text is being built: keeps a double tap safe. */
    private boolean sharingDetails;

    private TextView detailTitle;

    private TextView detailText;

    private TextView detailConstraint;

    private Diagram detailDiagram;

    private LinearLayout detailFacts;

    private View detailNote;

    /**
     * This holds the id of the last option or preset shown in the detail panel.
     */
    private String detailId = "";

    private TextView rowText(String t, int color) {
        TextView v = Theme.text(this, t, false, 19, color);
        v.setGravity(android.view.Gravity.END);
        return v;
    }

    private void saveError() {
        header("gfx", "Start game", 3, "Settings not saved");
        Widgets.Panel card = panel(460, 290, 1_000, 480, true, 56, 48);
        heading(card, "Could not save your settings", 34);
        lead(card, Strings.saveFailed(envError), 16);
        // A weighted spacer pushes the two rows to the bottom of the card.
        card.addView(Widgets.space(this), new LinearLayout.LayoutParams(-1, 0, 1));
        Widgets.Row retry = listRow(card, "save:retry", "Retry", "Save the settings again, then start the game", 76, 10);
        // Retry passes false and Start anyway passes true, which is the only difference between
        // the two rows.
        retry.setOnClickListener(v -> launchGame(false));
        listRow(card, "save:anyway", "Start anyway", "Play with the settings saved last time", 76, 0)
                .setOnClickListener(v -> launchGame(true));
        // Retry is the row that receives first focus.
        primary = retry;
        prompts(prompt("A", "Select", v -> selectFocused()), backPrompt());
    }

    private void saveNote(String text, boolean ok) {
        // Setting the note re-renders the whole screen, so it must run on the main thread.
        note = text;
        noteOk = ok;
        render();
    }

    /** One row on the saves screen, laid out like the settings list with a distinct tag. */
    private Widgets.Row saveRow(LinearLayout target, String idTag, String icon, String title, String help, String value,
                                int color, View.OnClickListener action) {
        Widgets.Row row = new Widgets.Row(this, title, help, 27, 18).icon(icon, 56, 28);
        // The "saves:" prefix keeps these tags apart from the "opt:" and "save:" tags of other
        // screens.
        row.setTag("saves:" + idTag);
        if (!value.isEmpty()) row.value(rowText(value, color));
        row.setOnClickListener(v -> {
            // Clicks are ignored on a dimmed row or while a save operation is busy. Focus still
            // updates the detail panel.
            if (!row.dimmed() && !saveBusy) action.onClick(v);
        });
        row.setOnFocusChangeListener((v, focused) -> { if (focused) savesFocus(idTag); });
        target.addView(row, Widgets.rowParams(104, 12));
        return row;
    }

    /** The save management hub: export, import, save folder, backups and the device's slots. */
    private void saves() {
        // The chip uses colour 2 for success and 3 otherwise. An empty note shows no chip text.
        statusChip = header("save", "Saves", noteOk ? 2 : 3, note.isEmpty() ? null : note);
        // Slots not yet loaded (null) count as zero, which dims export.
        int slotCount = liveSlots == null ? 0 : liveSlots.size();
        boolean mirrorOn = SaveMirror.enabled(this);
        Widgets.Panel actions = panel(80, 186, 1_040, 720, false, 28, 24);
        Widgets.Row exportRow = saveRow(actions, "export", "export", "Export saves",
                "A zip with all your save slots",
                slotCount == 0 ? "No saves yet" : Strings.slotCount(slotCount), 0xFFB3B39F,
                v -> exportSaves());
        exportRow.dimmed(slotCount == 0);
        Widgets.Row importRow = saveRow(actions, "import", "import", "Import saves",
                "From a zip or a folder · your saves are backed up first", "", 0xFFB3B39F,
                v -> chooseImport());
        saveRow(actions, "folder", "folder", "Save folder",
                "Keeps a copy in a folder you choose, e.g. on an SD card", folderText(), folderColor(),
                v -> folderAction());
        Widgets.Row syncRow = saveRow(actions, "sync", "refresh", "Sync now",
                "Copy the newest saves between this device and the folder",
                syncing ? "Syncing…" : "", 0xFFE3AD55, v -> syncMirror(true));
        // Sync needs a save folder, so it stays dimmed while mirroring is off.
        syncRow.dimmed(!mirrorOn);
        gameControl(importRow, "Importing saves", this::chooseImport);
        gameControl(syncRow, "Synchronizing saves", () -> syncMirror(true));
        saveRow(actions, "backups", "clock", "Backups",
                "Made before every import, restore or folder update",
                Strings.backupCount(backupList.size()), 0xFFB3B39F, v -> go(Screen.BACKUPS));
        savesDetail();
        // With no slots, export is dimmed, so focus starts on import.
        primary = slotCount == 0 ? importRow : exportRow;
        showSlots("Your saves", slotsLine(liveSlots), liveSlots == null ? new ArrayList<>() : liveSlots);
        prompts(prompt("A", "Select", v -> selectFocused()), backPrompt(), startPrompt());
    }

    /** The detail panel beside the saves list. */
    private void savesDetail() {
        Widgets.Panel detail = panel(1_160, 186, 680, 720, true, 44, 40);
        detail.addView(detailTitle = Theme.text(this, "", true, 34, 0xFFECE5CF));
        detailText = add(detail, Theme.paragraph(this, "", 19, 0xFFB3B39F), 12);
        detail.addView(slotGrid = new Widgets.SlotGrid(this), Widgets.margins(
                new LinearLayout.LayoutParams(-2, -2), 0, 22, 0, 0));
        detail.addView(detailFacts = Widgets.column(this),
                Widgets.margins(Widgets.size(-1, -2), 0, 12, 0, 0));
    }

    private void savesFocus(String id) {
        // This is ignored until savesDetail has built the detail panel.
        if (detailTitle == null) return;
        switch (id) {
            case "export", "import" -> {
                // Focus on import shows an explanation of import and export. Focus on export shows
                // the slot summary.
                String text = id.equals("import")
                        ? "The game saves on this device. Export makes a zip you can keep anywhere;"
                        + " Import replaces these slots with a save set from a zip or folder (this works with"
                        + " exports of this app and common save tools)."
                        : slotsLine(liveSlots);
                showSlots("Your saves", text, liveSlots == null ? new ArrayList<>() : liveSlots);
            }
            case "folder", "sync" -> {
                slotGrid.setVisibility(View.GONE);
                detailFacts.removeAllViews();
                detailTitle.setText("Save folder");
                detailText.setText("The game keeps saving on this device; after every save, and when you"
                        + " return here, the saves are also copied to the folder you pick. When the folder has"
                        + " newer saves (from another device), they are brought back before the game starts,"
                        + " after a backup. Nothing is ever deleted when the folder is missing.");
                boolean on = SaveMirror.enabled(this);
                fact("Folder", on ? SaveMirror.folderName(this) : "Off");
                if (on) {
                    fact("Last synced", Strings.date(SaveMirror.syncedAt(this)));
                    SaveMirror.Status mirrorStatus = SaveMirror.status(this);
                    // Any state other than these four is reported as "Ready".
                    fact("Status",
                            "unavailable".equals(mirrorStatus.state) ? "Save folder unavailable"
                            : "incomplete".equals(mirrorStatus.state)
                            ? "Save folder incomplete, kept your saves. The folder's"
                                    + " newest copy does not match its list of files (it may be half"
                                    + " copied or edited)."
                            : "conflict".equals(mirrorStatus.state) ? "Both copies changed"
                            : "error".equals(mirrorStatus.state) ? Strings.saveError("", mirrorStatus.message)
                            : "Ready");
                }
            }
            default -> {
                slotGrid.setVisibility(View.GONE);
                detailFacts.removeAllViews();
                detailTitle.setText("Backups");
                detailText.setText("The ten newest copies of your saves, made automatically before an"
                        + " import, a restore or an update from the save folder. Restoring one backs up the"
                        + " current saves first.");
                fact("Backups", Strings.backupCount(backupList.size()));
                if (!backupList.isEmpty()) {
                    // The first backup in the list is shown as the newest.
                    fact("Newest", Strings.date(backupList.get(0).created) + " · "
                            + Strings.reason(backupList.get(0).reason));
                }
            }
        }
    }

    private String screenChip() {
        int usable = SettingsStore.secondScreen(this);
        // The values 1 and 2 each have their own label. Every other value reads as one screen.
        if (usable == 1) return "Second screen detected";
        if (usable == 2) return "External display · companion off";
        return "One screen";
    }

    private int seed() {
        // Screens in the same group share a value. Any screen not listed gets 41.
        return switch (screen) {
            case INSTALL -> 53;
            case ERROR, INTERRUPTED -> 47;
            case HOME -> 7;
            case GRAPHICS -> switch (tab) {
                case "performance" -> 11;
                case "picture" -> 23;
                default -> 31;
            };
            case CONTROLS -> 19;
            case DATA, STORAGE, CONFIRM_DELETE -> 29;
            case ABOUT, LICENSES, LICENSE_TEXT -> 37;
            case SAVES, BACKUPS, SAVE_IMPORT, SAVE_CONFLICT, CHOICE -> 13;
            default -> 41;
        };
    }

    private void selectFocused() {
        View focused = getCurrentFocus();
        if (focused != null) focused.performClick();
    }

    private void settingRow(LinearLayout list, String setting) {
        // The "sharpness" row shows the FSR sharpness label and hint. It is still stored in
        // settingRows under "sharpness".
        String id = setting.equals("sharpness") ? "sharpness_fsr" : setting;
        Widgets.Row row = listRow(list, "opt:" + setting, Strings.optionLabel(id), Strings.optionHint(id), 92, 18);
        row.setFocusableInTouchMode(true);
        if (setting.equals("sharpness")) {
            // The slider writes to whichever sharpening key the active upscaler uses.
            row.value(new Widgets.Slider(this, row, value -> {
                String slot = settings.sharpnessKey();
                // Slider moves are ignored when no upscaler uses a sharpening key, or while the
                // row is dimmed.
                if (slot == null || row.dimmed()) return;
                settings.set(slot, String.valueOf(value));
                changed();
            }));
            row.adjust(direction -> {
                String slot = settings.sharpnessKey();
                if (slot != null) {
                    settings.step(slot, direction);
                    changed();
                }
            });
        } else {
            row.value(new Widgets.Selector(this, row));
            row.adjust(dir -> {
                settings.step(setting, dir);
                changed();
            });
            // Clicking steps a selector forward.
            row.setOnClickListener(v -> row.step(1));
        }
        row.setOnFocusChangeListener((v, focused) -> { if (focused) showDetail("opt:" + setting); });
        settingRows.put(setting, row);
    }

    /**
     * When settings are opened outside the in-game task while the game runs with a secondary
     * display, opens them over the game instead and finishes this activity. Returns false when the
     * intent was not consumed.
     */
    private boolean settingsOverGame(Intent selection) {
        // All four conditions must hold. The intent asks for settings and is not from the in-game
        // task, a secondary display is set, and the game is running.
        if (selection.getBooleanExtra("com.torvovik.totk.setup.SETTINGS", false)
                && !selection.getBooleanExtra("com.torvovik.totk.setup.IN_GAME_TASK", false)
                && SettingsStore.secondaryDisplay(this)
                && InstallState.gameState(this).state == GameLock.State.GAME) {
            GameLaunch.startSettings(this);
            finish();
            // A zero transition makes the handoff to the in-game settings happen without an
            // animation.
            overridePendingTransition(0, 0);
            return true;
        }
        return false;
    }

    // ------------------------------------------------------------------ shared header bits

    private Widgets.Chip setupHeader(String title) {
        return header("data", title, 2, "Nothing is uploaded");
    }

    private Widgets.Panel setupMain() {
        return panel(590, 186, 1_250, 720, true, 50, 44);
    }

    // ------------------------------------------------------------------ share details

    private void shareDetails() {
        // Work is skipped while a share is already being built or while setup is running. The flag
        // is set and the screen re-rendered before the background task starts, so a second tap in
        // between does nothing.
        if (sharingDetails || SetupService.status.running) return;
        sharingDetails = true;
        render();
        worker.execute(() -> {
            JSONObject result = SetupService.lastResult(this);
            Inputs selected = Inputs.load(this);
            File destination = StorageLocation.gameDir(this);
            List<String> protectedValues = new ArrayList<>();
            StringBuilder envelope = new StringBuilder();
            // If the package lookup fails, these stay "?" and 0 in the shared text.
            String versionName = "?";
            long versionCode = 0;
            try {
                PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
                versionName = info.versionName;
                versionCode = info.getLongVersionCode();
            } catch (PackageManager.NameNotFoundException ignored) { }
            StoragePaths.Kind kind = StorageLocation.kind(this);
            envelope.append("App: ").append(versionName).append(" (versionCode ").append(versionCode)
                    .append(")\nBuild commit: ").append(buildCommit())
                    .append("\nDevice: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                    .append("\nAndroid: ").append(Build.VERSION.RELEASE).append(" (SDK ")
                    .append(Build.VERSION.SDK_INT).append(')')
                    .append("\nSoC: ").append(SettingsStore.soc())
                    .append("\nFailed stage: ").append(result.optString("stage", "setup"))
                    .append("\nRoute: ").append(selected.route)
                    .append("\nDestination: ").append(kind == StoragePaths.Kind.PRIVATE ? "private"
                            : kind == StoragePaths.Kind.APP ? "SD app folder" : "picked folder")
                    .append("\nDestination free bytes: ").append(destination.getUsableSpace())
                    .append("\nPrivate storage free bytes: ").append(getFilesDir().getUsableSpace())
                    .append('\n');
            for (String role : selected.roles()) {
                int count = 0;
                for (Inputs.Item source : selected.get(role)) {
                    File local = FileAccess.directFile(this, source.uri, source.size);
                    // The URI, display name and direct path of every source are collected. These
                    // are scrubbed out of the message and details before sharing.
                    protectedValues.add(source.uri.toString());
                    protectedValues.add(source.name);
                    if (local != null) protectedValues.add(local.getPath());
                    // The index is incremented before it is appended, so items are numbered from
                    // 1. A role with two files gives "[1]" and "[2]".
                    envelope.append("Source ").append(role).append('[').append(++count).append("]: ")
                            .append(local != null ? "direct path" : "provider authority " + source.uri.getAuthority())
                            .append("; extension ").append(SetupDetails.extension(source.name))
                            .append("; bytes ").append(local != null ? local.length() : source.size).append('\n');
                }
                // A role with no items still gets a line, so the shared text lists every role.
                if (count == 0) envelope.append("Source ").append(role).append(": not selected\n");
            }
            // Longest values first, so scrubbing never leaves part of a longer value behind.
            protectedValues.sort((left, right) -> Integer.compare(right.length(), left.length()));
            String technical = envelope.append("Result JSON: ")
                    .append(SetupService.failure(result.optString("stage"), result.optString("code"),
                            SetupDetails.scrub(result.optString("message"), protectedValues)))
                    .append('\n').toString();
            String body = SetupDetails.build(technical, destination, result.optString("stage"), protectedValues);
            // The result is handed back to the main thread. The flag is cleared before any early
            // return, so a later tap can share again even if this result is dropped.
            main.post(() -> {
                sharingDetails = false;
                // The share sheet opens only if the activity is alive and still on the error
                // screen. Otherwise the built text is discarded.
                if (isDestroyed() || screen != Screen.ERROR) return;
                render();
                Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_SUBJECT, "TotK Native setup details")
                        .putExtra(Intent.EXTRA_TEXT, body);
                try {
                    startActivity(Intent.createChooser(share, "Share details"));
                } catch (ActivityNotFoundException ignored) {
                    showNote("No app is available to share text.");
                }
            });
        });
    }

    // ------------------------------------------------------------------ launcher shortcut

    /** A solid dark disc with the emblem drawn over it. */
    private static Bitmap shortcutGlyph() {
        Bitmap icon = Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888);
        Canvas draw = new Canvas(icon);
        Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
        ink.setColor(0xFF0A100E);
        // The disc has radius 96 centred at 96, so it touches all four edges of the 192 px bitmap.
        draw.drawCircle(96, 96, 96, ink);
        // The save/restore pair keeps the translate and scale local to the emblem.
        draw.save();
        draw.translate(16, 16);
        // The emblem is drawn at 360 units and scaled to 160 px. With the 16 px offset it sits
        // centred in the 192 px disc: 16 + 160 + 16 = 192.
        draw.scale(160f / 360f, 160f / 360f);
        Widgets.Emblem.draw(draw, ink, 360);
        draw.restore();
        return icon;
    }

    private void showDetail(String id) {
        // The detail views exist only on screens that built them. Until then, focus changes are
        // ignored.
        if (detailTitle == null) return;
        detailId = id;
        detailFacts.removeAllViews();
        String caveat = null;
        if (id.startsWith("preset:")) {
            // This strips the 7-character "preset:" prefix.
            String name = id.substring(7);
            detailTitle.setText(Strings.presetName(name));
            detailText.setText(Strings.presetText(name));
            detailDiagram.setVisibility(View.GONE);
            if (!name.equals("custom")) {
                for (String setting : new String[]{"frame_rate", "frame_gen", "render_res", "latency", "upscaler", "aa", "shadows"}) {
                    String value = Settings.presetValue(name, setting);
                    // A null preset value means frame generation decides that setting.
                    fact(Strings.optionLabel(setting), value == null ? "Set by frame generation"
                            : Strings.valueName(setting, value));
                }
            }
            String recommended = SettingsStore.soc();
            // The caveat is shown only on the preset chosen as this device's profile. The wording
            // depends on whether the SoC is a known one.
            if (name.equals(Settings.profile(recommended))) {
                caveat = Settings.profileKnown(recommended)
                        ? "Recommended for this device (" + recommended + ")"
                        : "Default for untested devices: the lightest preset (" + recommended + ")";
            }
        } else {
            // This strips the 4-character "opt:" prefix.
            String setting = id.substring(4);
            if (setting.equals("sharpness")) {
                // Without an upscaler sharpness key, the detail falls back to the FSR sharpness
                // option.
                setting = settings.sharpnessKey() != null ? settings.sharpnessKey() : "sharpness_fsr";
            }
            String value = settings.get(setting);
            detailTitle.setText(Strings.optionLabel(setting));
            detailText.setText(Strings.optionText(setting));
            detailDiagram.setVisibility(View.VISIBLE);
            detailDiagram.show(setting, settings, SettingsStore.secondaryDisplay(this));
            // Options on the controls tab get no GPU cost meter.
            if (!Settings.option(setting).tab.equals("controls")) {
                fact("GPU cost", new Widgets.Meter(this).set(cost(setting, value)));
            }
            switch (setting) {
                case "overlay_pos", "overlay" -> {
                    LinearLayout keys = Widgets.row(this);
                    keys.addView(Theme.text(this, "Yes · press ", false, 20, 0xFFD4EA74));
                    keys.addView(new Widgets.Key(this, "\u2212", 30));
                    keys.addView(Theme.text(this, " then ", false, 20, 0xFFD4EA74));
                    keys.addView(new Widgets.Key(this, "R", 30));
                    fact("Change while playing", keys);
                    if (setting.equals("overlay")) caveat = "Cycles Off → FPS → Full until the game closes.";
                }
                case "latency" -> fact("Added latency", settings.latencyLocked() ? "Set by frame generation"
                        : Strings.addedLatency(setting, value));
                case "frame_gen" -> {
                    fact("Added latency", Strings.addedLatency(setting, value));
                    fact("Works with", "30 fps only");
                }
                // At 60 fps only the "off" frame generation value applies. Any other frame rate
                // works with every option.
                case "frame_rate" -> fact("Works with", value.equals("60") ? Strings.valueName("frame_gen", "off") + " frame generation" : "every option");
                case "console_mode" -> fact("Game targets", value.equals("docked") ? "up to 1920 × 1080" : "up to 1280 × 720");
                // Any value other than "low" or "safe" is shown as the 20 ms buffer.
                case "audio_latency" -> fact("Sound buffer", value.equals("low") ? "10 ms" : value.equals("safe") ? "40 ms" : "20 ms");
                case "sharpness_sgsr" -> {
                    fact("Applies", "when the game starts");
                    if (settings.sharpnessKey() == null) caveat = "Needs an upscaler (FSR 1 or Snapdragon GSR)";
                }
                case "sharpness_fsr" -> {
                    fact("Applies", "when the game starts");
                    if (settings.sharpnessKey() == null) caveat = "Needs an upscaler (FSR 1 or Snapdragon GSR)";
                }
                case "rumble" -> fact("Strength", value.equals("0") ? Strings.valueName(setting, value) : value + " % of the game's rumble");
                case "second_screen" -> {
                    InstallState installState = InstallState.read(this);
                    fact("Second-screen art", installState.done("companion") ? "Ready"
                            : installState.artOutdated() ? "Out of date" : "Not prepared");
                }
                case "native_hud" -> {
                    // This caveat shows only when docked mode and the native HUD are both on.
                    if (settings.get("console_mode").equals("docked") && value.equals("on")) {
                        caveat = "Docked mode uses the game's HUD";
                    }
                }
                default -> { }
            }
        }
        // With no caveat, the line is emptied and hidden.
        detailConstraint.setText(caveat == null ? "" : caveat);
        detailConstraint.setVisibility(caveat == null ? View.GONE : View.VISIBLE);
        // The note view may be absent, so it is shown only when it exists.
        if (detailNote != null) detailNote.setVisibility(View.VISIBLE);
        // The diagram is visible only for option ids, hidden for presets above. That is why the
        // "opt:" prefix can be stripped here. "sharpness" is fitted as the FSR option.
        if (detailDiagram.getVisibility() == View.VISIBLE) {
            String setting = id.substring(4);
            fitDiagram(setting.equals("sharpness") ? "sharpness_fsr" : setting);
        }
    }

}
