package com.torvovik.totk.setup;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

/** Setup wizard, settings and installed-game manager. */
public final class SetupActivity extends Activity implements SetupService.Listener {
  /** Focus-restore sentinel for "the screen's primary control". */
  private static final Object PRIMARY = new Object();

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
    /** Delete-data confirmation. */
    CONFIRM_DELETE,
    SAVE_ERROR,
    SAVES,
    BACKUPS,
    SAVE_IMPORT,
    SAVE_CONFLICT,
    /** Generic two-choice confirmation. */
    CHOICE,
  }

  private final Handler main = new Handler(Looper.getMainLooper());
  /** Background work, off the UI thread. */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /** Save work, kept apart from setup work. */
  private final ExecutorService saveWorker = Executors.newSingleThreadExecutor();

  // detail panel and status
  private Widgets.Chip statusChip;
  private LinearLayout detailFacts;
  private TextView detailText, detailTitle, detailConstraint;
  private Diagram detailDiagram;
  private View detailNote;

  // navigation
  private final ArrayDeque<Screen> history = new ArrayDeque<>();
  private Screen screen;
  /** Menu tab being configured (also picks the Y defaults action). */
  private String tab = "performance";

  // data for the screen being shown
  private Inputs inputs;
  private JSONObject inspection;
  private Settings settings;

  // state
  private boolean busy;
  private String note = "";
  private boolean noteOk;
  private boolean seedRefused;

  // cancel prompt
  private long cancelArmedAt;
  private Widgets.Prompt cancelPrompt;

  // saves
  /** A staged import being inspected; deleted when discarded. */
  private File importStaged;
  /** The copy pair being resolved. */
  private SaveMirror.Result conflict;
  /** The screen's primary control. */
  private View primary;
  /** Focus target to restore after a modal. */
  private Object restoreFocus;

  /**
   * Runs on the main thread. It skips destroyed activities and screens that do not show the size.
   */
  private final Runnable sizeChanged = () -> {
    if (ui && !isDestroyed() && (screen == Screen.HOME || screen == Screen.DATA)) {
      render();
    }
  };
  /** Forwards to the main thread. */
  private final Runnable sizeKnown = () -> main.post(sizeChanged);
  /**
   * Decoded save captions by file key.
   *
   * <p>{@link Boolean#FALSE} records "nothing to show".
   */
  private final Map<String, Object> pictures = new ConcurrentHashMap<>();
  /** Option rows by setting key. */
  private final Map<String, Widgets.Row> settingRows = new LinkedHashMap<>();
  /** Data-screen rows by id, so focus change can pick the right guide. */
  private final Map<String, Widgets.Row> dataRows = new HashMap<>();

  private void conflictScreen() {
    header("save", "Saves", 3, "Both copies changed");
    // With no pair set, an empty "conflict" result still lets the screen draw.
    SaveMirror.Result result = conflict != null ? conflict : new SaveMirror.Result("conflict");
    Widgets.Panel panel = panel(360, 186, 1200, 720, true, 56, 48);
    heading(panel, "Your saves changed in two places", 34);
    lead(panel, "This device and your save folder both have saves the other one doesn't. Choose which"
            + " to keep; the other copy is backed up first and stays under Backups.", 12);
    Widgets.Card device =
        new Widgets.Card(
            this,
            "save",
            "This device",
            Strings.side(result.liveSlots, result.liveTime, Build.MODEL),
            view -> resolveConflict(true));
    device.setTag("conflict:device");
    device.stateWidth(260);
    device.state("Keep these", -11018305, null);
    panel.addView(device, Widgets.margins(Widgets.size(-1, 140), 0, 28, 0, 0));
    Widgets.Card folder =
        new Widgets.Card(
            this,
            "folder",
            "Save folder · " + SaveMirror.folderName(this),
            Strings.side(result.folderSlots, result.folderTime, result.folderDevice),
            view -> resolveConflict(false));
    folder.setTag("conflict:folder");
    folder.stateWidth(260);
    folder.state("Keep these", -11018305, null);
    panel.addView(folder, Widgets.margins(Widgets.size(-1, 140), 0, 18, 0, 0));
    // Only the folder choice, which replaces this device's saves, is registered with gameControl.
    gameControl(folder, "Replacing saves", () -> resolveConflict(false));
    panel.addView(Widgets.space(this), new LinearLayout.LayoutParams(-1, 0, 1f));
    // default focus on the newer side
    primary = result.folderTime > result.liveTime ? folder : device;
    Widgets.Row decide =
        listRow(panel, "conflict:later", "Decide later", "Nothing is copied until you choose", 80, 0);
    // Going back copies nothing, and the conflict is offered again later.
    decide.setOnClickListener(view -> back());
    prompts(prompt("A", "Choose", view -> selectFocused()), backPrompt());
  }

  /** Controls and audio settings screen. */
  private void controls() {
    header("controls", "Controls & audio", 0, null);
    Widgets.Panel panel = panel(80, 186, 1040, 720, false, 28, 28);
    // This order is the row order on screen.
    String[] keys = {
      "buttons", "rumble", "motion", "audio_latency", "game_language"
    };
    for (String key : keys) {
      settingRow(panel, key);
    }
    detailPanel();
    primary = settingRows.get("buttons");
    refreshSettings();
    prompts(
        prompt("Y", "Defaults", view -> defaults()),
        prompt("A", "Change", view -> selectFocused()),
        backPrompt(),
        startPrompt());
  }

  /** Relative cost points of a menu value, from 0 to 4. */
  private static int cost(String key, String value) {
    switch (key) {
      case "console_mode":
        return value.equals("docked") ? 4 : 2;
      case "frame_rate":
        return value.equals("60") ? 4 : 2;
      case "render_res":
        return value.equals("960x540") ? 1 : value.equals("1152x648") ? 2 : 3;
      case "frame_gen":
        return value.equals("on") ? 3 : 0;
      case "upscaler":
        return value.equals("off") ? 0 : 1;
      case "aa":
        return value.equals("smaa") ? 2 : value.equals("fxaa") ? 1 : 0;
      case "sharpness_fsr":
      case "sharpness_sgsr":
        return 1;
      case "shadows":
        return value.equals("high") ? 3 : value.equals("medium") ? 2 : 1;
      case "second_screen":
        return value.equals("on") ? 1 : 0;
      case "overlay":
        return value.equals("full") ? 1 : 0;
      case "native_hud":
        return value.equals("on") ? 1 : 0;
      default:
        return 0;
    }
  }

  private void data() {
    int state = noteOk ? 2 : 3;
    statusChip = header("data", "Game data", state, note.isEmpty() ? null : note);
    InstallState installed = InstallState.read(this);
    boolean ready = installed.installed();
    Widgets.Panel panel = panel(80, 186, 1040, 720, false, 28, 24);
    Widgets.Row game =
        dataRow(
            panel,
            "installed",
            "Installed game",
            ready ? Strings.setupFormat(installed.setupVersion(), installed.route()) : "Not installed",
            ready ? Strings.size(dataBytes()) + " · verified" : "Not installed",
            ready ? -11018305 : -1856171,
            null);
    boolean storageOnline = StorageLocation.available(this);
    StorageLocation.Volume current = storageOnline ? StorageLocation.current(this) : null;
    String trailer =
        !storageOnline
            ? StorageLocation.label(this) + " · not available"
            : current == null ? StorageLocation.label(this) : Strings.storageValue(current.name, current.free);
    dataRow(
        panel,
        "storage",
        "Storage",
        "Where the game data is kept",
        trailer,
        storageOnline ? -11018305 : -2065830,
        view -> {
          // Taps are ignored while setup runs or other work is busy. A partial setup on storage
          // that is offline cannot be moved.
          if (!SetupService.status.running && !busy) {
            if (storageOnline || !installed.anyDone() || ready) {
              go(Screen.STORAGE);
            } else {
              showNote("Finish setup before moving the game data.");
            }
          }
        });
    boolean secondaryDisplay = SettingsStore.secondaryDisplay(this);
    boolean artReady = installed.done("companion");
    // Shaders count as built only if their stage is done and the seed was not refused.
    boolean buildable = installed.done("shaders") && !seedRefused;
    // Without a built-in second screen, the row offers Build or Rebuild whatever the install
    // state. With one, ready art comes first, then a finished install is required, then the
    // outdated check.
    String status =
        !secondaryDisplay
            ? "Not needed on this device · " + (artReady || installed.artOutdated() ? "Rebuild" : "Build")
            : artReady
                ? "Ready · Rebuild"
                : !ready
                    ? "Finish setup first"
                    : installed.artOutdated()
                        ? "Out of date · Update"
                        : "Not prepared · Build";
    int accent = !secondaryDisplay ? -8419721 : artReady ? -11018305 : -1856171;
    Widgets.Row art =
        dataRow(
            panel,
            "companion",
            "Second-screen art",
            secondaryDisplay
                ? "Map, inventory and shortcut pictures for the lower display"
                : "No built-in second screen · you can still prepare the art",
            status,
            accent,
            view -> buildStage("companion", false));
    Widgets.Row shaders =
        dataRow(
            panel,
            "shaders",
            "Shaders",
            "Required: the game's GPU shaders, prepared from your game data",
            buildable
                ? Strings.variants(installed.shaderVariants()) + " · Rebuild"
                : ready ? "Not built · Build" : "Finish setup first",
            buildable ? -11018305 : -2065830,
            view -> buildStage("shaders", false));
    art.dimmed(!ready || busy);
    shaders.dimmed(!ready || busy);
    gameControl(art, "Preparing game data", () -> buildStage("companion", false));
    gameControl(shaders, "Preparing shaders", () -> buildStage("shaders", false));
    // A custom driver is a file in the game folder; without it the bundled build is used.
    File custom = gameFile("driver.so");
    String trailer2 =
        custom.isFile()
            ? "Custom driver · "
                + Inputs.prefs(this).getString("driverName", "driver.so")
                + " · "
                + Strings.bytes(custom.length())
            : "Bundled";
    Widgets.Row pick =
        dataRow(
            panel,
            "driver",
            "Graphics driver",
            "The bundled Turnip build, or a Turnip .zip / .so you choose",
            trailer2,
            custom.isFile() ? -1856171 : -11018305,
            view -> pickDriver());
    Widgets.Row reset =
        dataRow(
            panel,
            "driver-reset",
            "Use the bundled driver",
            "Removes the custom driver file",
            "",
            -8419721,
            view -> resetDriver());
    pick.dimmed(!storageOnline);
    // Reset is dimmed unless a custom driver file is present.
    reset.dimmed(!storageOnline || !custom.isFile());
    gameControl(pick, "Changing the driver", this::pickDriver);
    gameControl(reset, "Changing the driver", this::resetDriver);
    // Exactly one follow-up row is added: grant access when it was lost, set up elsewhere when
    // storage is otherwise offline, or run setup again.
    if (!storageOnline && StorageLocation.accessLost(this)) {
      dataRow(
          panel,
          "access",
          "Allow All files access",
          "The game data is in a folder that needs it",
          "Off · Allow",
          -2065830,
          view -> openAccessSettings());
    } else if (!storageOnline) {
      dataRow(
          panel,
          "again",
          "Set up again on another storage",
          "Starts a new setup; the card's copy is left alone",
          "",
          -8419721,
          view -> go(Screen.STORAGE));
    } else {
      dataRow(
          panel,
          "rerun",
          "Run setup again",
          "Choose your files again; finished steps are kept",
          "",
          -8419721,
          view -> go(Screen.ROUTE));
    }
    Widgets.Row delete =
        dataRow(
            panel,
            "delete",
            busy ? "Deleting…" : "Delete imported data",
            "About 18 GB; saves, settings and the driver are kept",
            "",
            -2065830,
            view -> go(Screen.CONFIRM_DELETE));
    delete.labelColor(-2065830);
    // The row is dimmed while busy, or when no stage is done and neither extracted nor .import
    // exists. Those two folders can be present without a finished stage.
    delete.dimmed(busy || !installed.anyDone() && !gameFile("extracted").exists() && !gameFile(".import").exists());
    gameControl(delete, "Deleting game data", () -> go(Screen.CONFIRM_DELETE));
    detailPanel();
    // The settings note doesn't apply to data rows, so its space collapses.
    detailNote.setVisibility(View.GONE);
    primary = game;
    prompts(prompt("A", "Select", view -> selectFocused()), backPrompt(), startPrompt());
  }

  /**
   * The game data size, or -1 while it is measured.
   *
   * <p>A redraw follows once the measurement resolves.
   */
  private long dataBytes() {
    long bytes = DataSize.get(InstallState.gameDir(this), sizeKnown);
    if (bytes == -1L) {
      // Redraw after the measurement timeout as well.
      main.removeCallbacks(sizeChanged);
      // This fires 100 ms after the measurement timeout, in case sizeKnown never runs. sizeChanged
      // itself only redraws HOME or DATA.
      main.postDelayed(sizeChanged, DataSize.timeoutMs + 100);
    }
    return bytes;
  }

  /** The focused data row's guide and facts. */
  private void dataDetail(String id) {
    // Focus can arrive before detailPanel has built the views.
    if (detailTitle == null) {
      return;
    }
    detailFacts.removeAllViews();
    detailDiagram.setVisibility(View.GONE);
    detailConstraint.setVisibility(View.GONE);
    InstallState installed = InstallState.read(this);
    Widgets.Row row = dataRows.get(id);
    detailTitle.setText(row != null ? row.label.getText() : "");
    switch (id) {
      case "installed":
        detailText.setText("The game data imported from your own files: rewritten game code, the game's data image and "
          + "its index, fonts and the shader seed, plus optional second-screen art. The import was checked against the "
          + "pinned digests of version 1.4.3.");
        for (String stage : InstallState.CORE) {
          fact(Strings.stage(stage), installed.done(stage) ? "done" : "Not prepared");
        }
        fact("Storage", Strings.size(dataBytes()));
        break;
      case "storage":
      case "again":
        detailText.setText("Where the imported game data lives. Internal storage is the app's own storage: the "
          + "fastest place, and nothing else on the device can change it. An SD card frees room on the device. A "
          + "folder you choose (on internal storage or a card) needs All files access. Moving copies everything, "
          + "checks it again in the new place, and only then removes the old copy. Saves always stay on the device.");
        for (StorageLocation.Volume volume : StorageLocation.volumes(this)) {
          fact(volume.name, Strings.bytes(volume.free) + " free"
              + (volume.kind == StoragePaths.Kind.PRIVATE ? " · fastest" : ""));
        }
        if (!StorageLocation.available(this)) {
          fact(StorageLocation.label(this), "not available");
        }
        fact("All files access", FileAccess.granted() ? "Allowed" : "Off · Allow");
        break;
      case "access":
        detailText.setText("With All files access, TotK Native opens the files you pick directly instead of "
          + "through the file picker (faster, and large files can be read in parallel), and it can keep the game "
          + "data in a folder you choose. It is optional: without it everything works through the file picker. "
          + "Android opens its settings page; switch on \"Allow access to manage all files\", then come back.");
        break;
      case "companion":
        detailText.setText((SettingsStore.secondaryDisplay(this) ? "" : "Not needed on this device. ")
          + "Pictures for the second-screen "
          + "companion (map, inventory, shortcuts), generated on this device from your game data. Optional: the "
          + "game runs without them. Setup skips them without a built-in second screen; you can build them here.");
        break;
      case "shaders":
        detailText.setText("The seed of translated GPU shaders generated from your game data. The game needs it: "
          + "without it nothing is drawn. Building takes a few minutes.");
        break;
      case "driver":
      case "driver-reset":
        detailText.setText("The Vulkan driver the game uses. The bundled Mesa Turnip build is tested with this app."
          + " Pick a Turnip .zip (AdrenoTools format) or a 64-bit ARM .so; only the driver library is copied into"
          + " the game folder and used instead.");
        break;
      case "rerun":
        detailText.setText("Opens setup again to pick different files. Steps that are already finished and still "
          + "match are kept.");
        break;
      case "delete":
      default:
        detailText.setText("Removes the imported game data from this device. Saves, menu settings and a custom "
          + "driver stay. To play again you will need your files and to run setup again.");
        break;
    }
    // Only the two build stages show an error here. The stored text is preferred over the text
    // mapped from the code.
    if ((id.equals("companion") || id.equals("shaders")) && !installed.errorCode(id).isEmpty()) {
      detailConstraint.setText(installed.errorText(id).isEmpty()
          ? Strings.error(installed.errorCode(id)) : installed.errorText(id));
      detailConstraint.setVisibility(View.VISIBLE);
    }
  }

  /** Adds a focusable data row with the value drawn in its own colour. */
  private Widgets.Row dataRow(
      LinearLayout panel, String id, String label, String note, String value, int colour, View.OnClickListener action) {
    Widgets.Row row = listRow(panel, "data:" + id, label, note, 76, 8);
    // An empty value, as on the reset, rerun and delete rows, adds no value view.
    if (!value.isEmpty()) {
      row.value(rowText(value, colour));
    }
    row.setOnClickListener(v -> {
      // A dimmed row ignores taps, so dimming also disables its action.
      if (!row.dimmed() && action != null) {
        action.onClick(v);
      }
    });
    row.setOnFocusChangeListener((v, focused) -> {
      if (focused) {
        dataDetail(id);
      }
    });
    // Keyed by the bare id, not the "data:" tag, so dataDetail can find the row. A second row with
    // the same id replaces the first.
    dataRows.put(id, row);
    return row;
  }

  private void decodeCaption(SaveManager.Slot slot) {
    if (slot.caption == null) {
      return;
    }
    String key = pictureKey(slot.caption);
    // FALSE entries count as present, so a caption that failed once is not read again.
    if (pictures.containsKey(key)) {
      return;
    }
    Object picture = Boolean.FALSE;
    try {
      // Captions over 1 << 20 bytes (1,048,576) are never read and are recorded as nothing to
      // show.
      if (slot.caption.length() <= 1 << 20) {
        byte[] bytes = Files.readAllBytes(slot.caption.toPath());
        // The two values are used as offset and length into bytes, as
        // BitmapFactory.decodeByteArray takes them. A null result, or a failed decode, leaves the
        // entry as FALSE.
        int[] dimensions = SaveManager.captionJpeg(bytes);
        Bitmap bitmap =
            dimensions == null ? null : BitmapFactory.decodeByteArray(bytes, dimensions[0], dimensions[1]);
        if (bitmap != null) {
          picture = bitmap;
        }
      }
    } catch (IOException | RuntimeException ignored) {
      // An unreadable caption is recorded as nothing to show.
    }
    // Something is always stored for the key, whether it is a bitmap or FALSE.
    pictures.put(key, picture);
  }

  /** Y resets the menu being configured to its detected default. */
  private void defaults() {
    // GRAPHICS resets the current tab and CONTROLS resets "controls". On any other screen, Y does
    // nothing and changed() is not called.
    if (screen == Screen.GRAPHICS) {
      settings.defaults(tab, SettingsStore.soc());
    } else if (screen == Screen.CONTROLS) {
      settings.defaults("controls", SettingsStore.soc());
    } else {
      return;
    }
    changed();
  }

  /** Removes a file or tree without descending into symlinks. */
  private static void delete(File file) {
    // A symlinked directory is not listed, so only the link itself is removed and its target is
    // kept. If listFiles returns null, only the delete of the file itself is tried.
    File[] children = file.isDirectory() && !isLink(file) ? file.listFiles() : null;
    if (children != null) {
      for (File child : children) {
        delete(child);
      }
    }
    // Children go first because File.delete removes only empty directories. A failed delete is
    // ignored, so a partly removed tree stays partly removed.
    file.delete();
  }

  private void deleteData() {
    // Nothing happens while setup runs or when needGameClosed reports false. This method is handed
    // to needGameClosed as the action.
    if (SetupService.status.running || !needGameClosed("Deleting game data", this::deleteData)) {
      return;
    }
    busy = true;
    // This renders "Deleting…" with busy set, which dims the build and delete rows until the
    // worker posts back.
    screen = Screen.DATA;
    note = "Deleting…";
    render();
    File gameDirectory = InstallState.gameDir(this);
    worker.execute(
        () -> {
          // The game cannot hold the tree open while it is removed.
          try (GameLock.Hold lock = GameLock.hold(getFilesDir())) {
            lock.requireFree();
            // The install record is removed before the subtrees.
            new File(gameDirectory, "install.json").delete();
            for (String subtree : new String[] {".import", "rewritten", "game-data", "extracted", "shaders", "companion"
            }) {
              delete(new File(gameDirectory, subtree));
            }
          } catch (IOException e) {
            main.post(
                () -> {
                  busy = false;
                  // Stays on screen with the reason.
                  showNote(Strings.gameLockError(e.toString()));
                });
            return;
          }
          main.post(
              () -> {
                busy = false;
                // The next dataBytes call then measures again instead of reporting the old size.
                DataSize.invalidate();
                // Forget the chosen input files as well.
                inputs.clear(getContentResolver());
                SetupService.clearResult(this);
                // Reusing any of these would point setup at files that were just removed.
                Inputs.prefs(this)
                    .edit()
                    .remove("jobStages")
                    .remove("artDeclined")
                    .remove("startAfterArt")
                    .apply();
                inspection = null;
                // Back from here leads to WELCOME, not to screens built on the deleted data.
                history.clear();
                history.push(Screen.WELCOME);
                screen = Screen.DATA;
                note = "Imported data deleted.";
                noteOk = true;
                restoreFocus = PRIMARY;
                render();
              });
        });
  }

  private void detailPanel() {
    Widgets.Panel panel = panel(1160, 186, 680, 720, true, 44, 40);
    detailTitle = Theme.text(this, "", true, 34, -1251889);
    panel.addView(detailTitle);
    detailText = add(panel, Theme.paragraph(this, "", 21, -5000289), 16);
    detailDiagram = new Diagram(this);
    panel.addView(detailDiagram, Widgets.margins(Widgets.size(-1, 150), 0, 28, 0, 0));
    detailFacts = Widgets.column(this);
    panel.addView(detailFacts, Widgets.margins(Widgets.size(-1, -2), 0, 18, 0, 0));
    detailConstraint = add(panel, Theme.paragraph(this, "", 18, -1856171), 8);
    panel.addView(Widgets.space(this), new LinearLayout.LayoutParams(-1, 0, 1f));
    LinearLayout note = Widgets.column(this);
    note.addView(new Widgets.Rule(this, false, 947424376), Widgets.size(-1, 2));
    LinearLayout line = Widgets.row(this);
    line.addView(
        Theme.text(this, "●", true, 14, -11018305),
        Widgets.margins(Widgets.size(-2, -2), 0, 0, 14, 0));
    line.addView(
        Theme.paragraph(
            this,
            "Takes effect when you start the game. Change it any time from this menu.",
            18,
            -8419721),
        new LinearLayout.LayoutParams(0, -2, 1f));
    note.addView(line, Widgets.margins(Widgets.size(-1, -2), 0, 20, 0, 0));
    panel.addView(note);
    this.detailNote = note;
  }

  private String detected() {
    String soc = SettingsStore.soc();
    return Strings.detected(Settings.socClass(soc), soc, SettingsStore.secondScreen(this));
  }

  private void disarmCancel() {
    // Zero means no cancel is armed.
    cancelArmedAt = 0;
    // While a cancel is in progress, the prompt keeps its current label.
    if (cancelPrompt != null && !SetupService.status.cancelling) {
      cancelPrompt.text.setText("Cancel");
      cancelPrompt.text.setTextColor(-5000289);
    }
  }

  /** Abandons an inspected import, removing the copy it left in storage. */
  private void discardImport() {
    File staged = importStaged;
    // The field is cleared first, so a second discard cannot queue the same delete again.
    importStaged = null;
    if (staged != null) {
      // The staged copy is removed on the save thread, and back() does not wait for it.
      saveWorker.execute(() -> SaveManager.delete(staged));
    }
    back();
  }
}
