package com.torvovik.totk.setup;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.torvovik.totk.GameLaunch;
import com.torvovik.totk.UpdateRules;
import com.torvovik.totk.Updates;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

// Setup and settings screens. Screens change through go()/replace(), with a
// back history of the screens left.
public final class SetupActivity extends Activity implements SetupService.Listener {
  private TextView statusLine;

  private View primary;

  // Message shown on the current screen; empty when there is none.
  private String note = "";

  // The action to retry once the game is closed.
  private Runnable blockedAction;

  /**
   * Screens left behind, with the most recent one on top.
   */
  private final ArrayDeque<Screen> history = new ArrayDeque<>();

  // Result of the last input inspection; its "lost" array names roles whose
  // access was lost.
  private JSONObject inspection;

  private String licence = "";

  /**
   * Set when a launch found no usable seed and went Home instead.
   */
  private boolean seedRefused;

  // The board the current screen's panels are put on.
  private Widgets.Board board;

  private Screen screen;

  /**
   * Either a view tag or PRIMARY. The screen's primary view receives focus after a render.
   */
  private Object restoreFocus;

  /**
   * While set, a settings request is not moved to the main display.
   */
  private boolean closingGame;

  private InstallState installSnapshot;

  // Picker roles; a role's index selects its request code.
  private static final String[] ALL_ROLES = {"romfs", "exefs", "base", "update", "keys"};

  // Focus marker: restore focus to the screen's primary view.
  private static final Object PRIMARY = new Object();

  private SaveManager.Backup chosenBackup;
  private SaveMirror.Result conflict;
  private TextView detailConstraint;
  private Diagram detailDiagram;
  private LinearLayout detailFacts;
  private View detailNote;
  private TextView detailText;
  private TextView detailTitle;
  private String gameError;
  private Inputs inputs;
  private Widgets.Action installAction;
  private List<SaveManager.Slot> liveSlots;
  /**
   * The pending-update offer has already been shown.
   */
  private boolean pendingAsked;
  /**
   * Start the game once the setup service has stopped.
   */
  private boolean playAfterStop;
  private Widgets.Prompt playPrompt;
  private Settings settings;
  /**
   * A move of the settings to the main display has been started.
   */
  private boolean settingsMoving;
  /**
   * Whether the UI is shown. Paths that need a screen call showUi() first when it is not.
   */
  private boolean ui;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Driver installs run on worker and save reads on saveWorker. Each queue runs its tasks one at a
   * time, in order.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final ExecutorService saveWorker = Executors.newSingleThreadExecutor();
  private List<SaveManager.Backup> backupList = new ArrayList<>();
  private String choiceIcon = "save";
  private String choiceHeader = "";
  private String choiceTitle = "";
  private String choiceBody = "";
  private final List<Object[]> choiceOptions = new ArrayList<>();
  private String envError = "";
  /**
   * Assumed free until needGameClosed reads the real state.
   */
  private GameLock.Result gameState = new GameLock.Result(GameLock.State.FREE, "");
  // What the blocked action needs the game closed for.
  private String blockedNeed = "Installing";

  /**
   * menuScreen() lists the screens where + starts the game.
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

  // Installs a picked Vulkan driver (.zip or .so) as driver.so while the game
  // is closed, and stores its name.
  private void installDriver(final Uri uri) {
    // While the game runs, the same uri is kept as the retry action.
    if (!needGameClosed("Changing the driver", () -> installDriver(uri))) {
      return;
    }
    final android.content.ContentResolver resolver = getContentResolver();
    worker.execute(
        () -> {
          final String displayName = Inputs.describe(resolver, uri).name;

          final java.io.File destination = gameFile("driver.so");
          // Prefer direct file access; fall back to the content resolver.
          final java.io.File direct = FileAccess.directFile(this, uri, -1);

          String error;
          // The lock is held until this block ends, covering the copy and the stored name.
          // requireFree aborts the install when the game holds the lock.
          try (final GameLock.Hold lock = GameLock.hold(getFilesDir())) {
            lock.requireFree();
            final java.io.InputStream input =
                direct != null ? new java.io.FileInputStream(direct) : resolver.openInputStream(uri);
            if (input == null) throw new java.io.IOException("unreadable");
            final String installed =
                DriverImport.install(
                    input,
                    destination,
                    new java.io.File(getCacheDir(), "driver-import.zip.tmp"),
                    displayName);
            Inputs.prefs(this).edit().putString("driverName", installed).apply();
            error = null;
          } catch (DriverImport.Invalid stable) {
            error =
                stable.zip
                    ? "That zip has no usable driver. Its meta.json must name an existing libraryName, or it must contain exactly one .so (64-bit ARM, up to 128 MiB; at most 256 entries)."
                    : "That file is not a Vulkan driver: pick a Turnip .zip (AdrenoTools) or its .so (64-bit ARM).";
          } catch (IOException | SecurityException cannotRead) {
            error = Strings.gameLockError(cannotRead.toString());
          }
          // This is a final copy of error, so the main-thread lambda can capture it.
          final String result = error;
          main.post(
              () -> {
                // The note is set even if the user has left the screen. Only the Data screen is
                // redrawn.
                note = result == null ? "" : result;
                if (screen == Screen.DATA) {
                  render();
                }
              });
        });
  }

  // The screen shown when a previous setup run was interrupted.
  private void interrupted() {
    setupHeader("Set up your game");
    rail(4, false);
    Widgets.Panel body = setupMain();
    heading(body, "Setup was interrupted", 36f);
    lead(
        body,
        "The app was closed while setting up. Finished steps are kept; resume to continue.",
        14f);
    if (!note.isEmpty()) {
      add(body, Theme.paragraph(this, note, 18, -1856171), 8f);
    }
    // A weight-1 spacer pushes the resume rows to the bottom.
    body.addView(Widgets.space(this), new LinearLayout.LayoutParams(-1, 0, 1));
    resumeRows(body);
  }

  // Whether the path is itself a symbolic link; the link is not followed.
  private static boolean isLink(final java.io.File file) {
    return java.nio.file.Files.isSymbolicLink(file.toPath());
  }

  private static boolean isPair(final String stage) {
    return java.util.Arrays.asList(InstallState.PAIR).contains(stage);
  }

  private void launchGame() {
    launchGame(false);
  }

  // force starts the game even when the settings could not be written.
  private void launchGame(boolean force) {
    // Without a usable seed, go back home instead of starting.
    final InstallState snapshot = InstallState.read(this);
    if (!snapshot.seedUsable()) {
      seedRefused = true;
      if (!ui) showUi();
      replace(Screen.HOME);
      return;
    }
    // Offer to build the second-screen art first when it is missing.
    if (ArtPolicy.offerBeforePlay(
        SettingsStore.secondaryDisplay(this),
        InstallState.read(this).artState(),
        Inputs.prefs(this).getBoolean("artDeclined", false))) {
      if (!ui) showUi();
      openChoice(
          "data",
          "Second-screen art",
          "Prepare your second screen?",
          "This device has a built-in second screen, but its map, inventory and shortcut pictures aren't prepared. Building took about 15 seconds on a Pocket Duo; other devices may take longer. The game starts when it's ready.",
          new Object[] {
            "art:prepare",
            "Prepare second-screen art",
            "Build from your imported game data, then play",
            false,
            (Runnable) () -> {
              // Start the game once the art is built.
              Inputs.prefs(this).edit().putBoolean("startAfterArt", true).apply();
              buildStage("companion", true);
            }
          },
          new Object[] {
            "art:without",
            "Play without it",
            "Start now \u00b7 don't ask again for this install",
            false,
            (Runnable)
                () -> {
                  Inputs.prefs(this).edit().putBoolean("artDeclined", true).apply();
                  // artDeclined is now stored, and the re-entry passes it to offerBeforePlay
                  // again.
                  launchGame(force);
                }
          });
      return;
    }

    if (settings == null) settings = SettingsStore.load(this);
    final String envError = SettingsStore.writeEnv(this, settings);
    // force starts anyway, even when the settings file could not be written.
    if (envError != null && !force) {
      this.envError = envError;
      if (!ui) showUi();
      // Already on the error screen: re-render it so SAVE_ERROR is not pushed onto the history a
      // second time.
      if (screen == Screen.SAVE_ERROR) render();
      else go(Screen.SAVE_ERROR);
      return;
    }

    // Start the game under the game lock.
    gameError = null;
    // The game is started through GameLock.start. If that throws, this screen stays open with the
    // error, and finish() is not reached.
    try {
      GameLock.start(
          getFilesDir(),
          System.currentTimeMillis(),
          android.os.Process.myPid(),
          () -> GameLaunch.start(this));
    } catch (IOException | RuntimeException controlledOwnershipFailure) {
      if (!ui) showUi();
      showNote(Strings.gameLockError(controlledOwnershipFailure.toString()));
      return;
    }
    finish();
    // A zero transition so the hand-off to the game shows no animation.
    overridePendingTransition(0, 0);
  }

  // Starts the setup service for the given stages (null: all) and shows its progress.
  private void launchService(final String[] stages) {
    // A full run on a fresh install asks about the art again; only a
    // companion-only run keeps the request to start after the art.
    if (stages == null && !InstallState.read(this).anyDone()) {
      Inputs.prefs(this).edit().remove("artDeclined").apply();
    }
    if (stages == null || stages.length != 1 || !"companion".equals(stages[0])) {
      Inputs.prefs(this).edit().remove("startAfterArt").apply();
    }
    installSnapshot = null;
    SetupService.clearResult(this);
    SetupService.start(this, stages);
    SetupService.status.stages = stages;
    replace(Screen.INSTALL);
  }

  private TextView lead(final LinearLayout parent, final String text, final float beforeDp) {
    return add(parent, Theme.paragraph(this, text, 21, -5000289), beforeDp);
  }

  // The asset's text (or the asset name when it cannot be read), with single
  // line breaks joined.
  private String licenceBody(final String asset) {
    String raw;
    try (java.io.InputStream in = getAssets().open(asset)) {
      raw = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
    } catch (IOException absent) {
      raw = asset;
    }
    // One newline inside a sentence is only a wrap and joins to a space; a blank
    // line (or more) separates the paragraphs and survives intact.
    return raw.replace("\r", "").replaceAll("(?<!\n)\n(?!\n)", " ");
  }

  private List<String> licenceFiles() {
    final List<String> files = new ArrayList<>();
    // Licence texts, then font licences.
    for (String directory : new String[] {"licenses", "fonts"}) {
      try {
        String[] names = getAssets().list(directory);
        if (names != null) {
          // Only .txt assets are listed, in the order list() returns them. Licence folders come
          // before font folders.
          for (String name : names) if (name.endsWith(".txt")) files.add(directory + "/" + name);
        }
      } catch (IOException ignore) {
        // unreadable folder: skipped
      }
    }
    return files;
  }

  // The full text of the chosen licence.
  private void licenceText() {
    header("book", licenceTitle(licence), 0, null);
    Widgets.Panel frame = panel(80f, 186f, 1760f, 720f, true, 56f, 40f);
    frame.setClipChildren(true);

    ScrollView viewport = new ScrollView(this);
    viewport.setVerticalScrollBarEnabled(true);
    viewport.addView(Theme.paragraph(this, licenceBody(licence), 19, -5000289));
    // Focusable so the text can be scrolled with a controller.
    viewport.setFocusable(true);
    viewport.setTag("licence:text");
    viewport.setDefaultFocusHighlightEnabled(false);
    frame.addView(viewport, new LinearLayout.LayoutParams(-1, -1));
    primary = viewport;

    prompts(backPrompt());
  }

  private static String licenceTitle(String asset) {
    // File name without folder and .txt, with '_' and '-' as spaces.
    String base = asset.substring(asset.lastIndexOf('/') + 1).replaceFirst("\\.txt$", "");
    // Example: "licenses/my_lib-core.txt" becomes "my lib core". With no '/', lastIndexOf gives -1
    // and the whole name is kept. Only a trailing ".txt" is removed.
    return base.replace('_', ' ').replace('-', ' ');
  }

  // Licences: a list on the left, the focused entry's text in the detail panel.
  private void licences() {
    header("book", "Open-source licences", 0, null);
    Widgets.Panel frame = panel(80f, 186f, 1040f, 720f, false, 28f, 28f);
    frame.setClipChildren(true);
    ScrollView viewport = new ScrollView(this);
    viewport.setVerticalScrollBarEnabled(false);
    viewport.setClipToPadding(false);
    final LinearLayout box = Widgets.column(this);
    box.setPadding(Theme.u(8f), Theme.u(4f), Theme.u(8f), Theme.u(4f));
    viewport.addView(box);
    frame.addView(viewport, new LinearLayout.LayoutParams(-1, 0, 1f));
    detailPanel();
    detailNote.setVisibility(View.GONE);
    for (String asset : licenceFiles()) {
      Widgets.Row item =
          listRow(box, "licence:" + asset, licenceTitle(asset), asset, 76f, 8f);
      item.setOnClickListener(
          v -> {
            licence = asset;
            go(Screen.LICENSE_TEXT);
          });
      item.setOnFocusChangeListener(
          (v, focused) -> {
            if (!focused) return;
            detailFacts.removeAllViews();
            detailDiagram.setVisibility(View.GONE);
            detailConstraint.setVisibility(View.GONE);
            detailTitle.setText(licenceTitle(asset));
            String preview = licenceBody(asset);
            // The preview is cut to 900 characters plus an ellipsis. The whole asset is read again
            // on each focus change.
            detailText.setText(preview.length() > 900 ? preview.substring(0, 900) + "…" : preview);
            detailText.setTextSize(0, Theme.f(17));
          });
      // The first licence row becomes the focus target only when no view has been set as primary
      // yet.
      if (primary == null) primary = item;
    }
    prompts(prompt("A", "Open", v -> selectFocused()), backPrompt(), startPrompt());
  }

  private Widgets.Row listRow(
      LinearLayout parent, String tag, String title, String detail, float height, float afterDp) {
    Widgets.Row row = new Widgets.Row(this, title, detail, 27f, 18f);
    row.setTag(tag);
    parent.addView(row, Widgets.rowParams(height, afterDp));
    return row;
  }

  // Reads the save slots and backups on the save worker, then applies them on
  // the main thread.
  private void loadSaves() {
    final java.io.File dataDir = getFilesDir();
    saveWorker.execute(
        () -> {
          final List<SaveManager.Slot> slots = SaveManager.slots(SaveManager.existingRoot(dataDir));
          // Captions are decoded here on the save worker, off the main thread.
          for (SaveManager.Slot slot : slots) decodeCaption(slot);
          final List<SaveManager.Backup> snapshots =
              SaveManager.backups(SaveManager.backupsDir(dataDir));
          main.post(
              () -> {
                // These fields are only assigned here, on the main thread, never from the save
                // worker.
                liveSlots = slots;
                backupList = snapshots;
                // The old Backup object is replaced by its match, by dir, in the fresh list. It
                // becomes null when that backup no longer exists.
                if (chosenBackup != null) {
                  // Re-pick the chosen backup from the fresh list.
                  SaveManager.Backup same = null;
                  for (SaveManager.Backup one : snapshots) {
                    if (one.dir.equals(chosenBackup.dir)) same = one;
                  }
                  chosenBackup = same;
                }
                if (screen == Screen.HOME
                    || screen == Screen.WELCOME
                    || screen == Screen.SAVES
                    || screen == Screen.BACKUPS) {
                  render();
                }
              });
        });
  }

  // Access to picked sources was lost: drop them and go back to the Files step.
  private void lostAccess(List<String> missing) {
    android.content.ContentResolver resolver = getContentResolver();
    for (String key : missing) {
      // Empty lists clear the role's picked sources.
      inputs.set(resolver, key, new ArrayList<>(), new ArrayList<>());
    }
    SetupService.clearResult(this);
    inspection = null;
    // The back history is rebuilt so that Back from Files leads to Route, then Welcome. The screen
    // is set directly so Files is not pushed on top of that history.
    history.clear();
    history.push(Screen.WELCOME);
    history.push(Screen.ROUTE);
    screen = Screen.FILES;
    restoreFocus = PRIMARY;
    note = Strings.error("permission");
    render();
  }

  // Whether the last inspection lists this role as lost.
  private boolean lostRoles(String key) {
    final JSONArray lost = inspection == null ? null : inspection.optJSONArray("lost");
    if (lost == null) return false;
    // optString gives "" for entries that are not strings, so only exact string matches count.
    for (int i = 0; i < lost.length(); i++) if (key.equals(lost.optString(i))) return true;
    return false;
  }

  // Menu screens, where the + button starts the game.
  private boolean menuScreen() {
    return screen == Screen.HOME
        || screen == Screen.GRAPHICS
        || screen == Screen.CONTROLS
        || screen == Screen.DATA
        || screen == Screen.STORAGE
        || screen == Screen.ABOUT
        || screen == Screen.LICENSES
        || screen == Screen.LICENSE_TEXT
        || screen == Screen.SAVE_ERROR
        || screen == Screen.SAVES
        || screen == Screen.BACKUPS;
  }

  // A settings request on a secondary display relaunches this task on the main
  // display. Returns true when the move was started.
  private boolean moveSettingsToMain(final Intent request) {
    if (!request.getBooleanExtra("com.torvovik.totk.setup.SETTINGS", false)
        || closingGame
        || !SettingsStore.secondaryDisplay(this)) {
      return false;
    }
    if (getDisplay() == null || getDisplay().getDisplayId() == android.view.Display.DEFAULT_DISPLAY) {
      settingsMoving = false;
      return false;
    }
    // Guards against starting the move twice while the first one is still in flight. The flag is
    // cleared once this runs on the default display, or when the move fails.
    if (settingsMoving) return false;
    try {
      settingsMoving = true;
      android.app.ActivityManager manager = getSystemService(android.app.ActivityManager.class);
      if (manager == null) throw new IllegalStateException("Activity manager unavailable");
      for (android.app.ActivityManager.AppTask task : manager.getAppTasks()) {
        // Only this activity's own task is relaunched on the main display.
        if (task.getTaskInfo().taskId != getTaskId()) continue;
        // SINGLE_TOP delivers the request to an existing top instance instead of stacking a new
        // one. The handoff extra records whether this instance had no UI yet.
        task.startActivity(
            this,
            new Intent(request)
                .putExtra("com.torvovik.totk.setup.COLD_SETTINGS_HANDOFF", !ui)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            android.app.ActivityOptions.makeBasic()
                .setLaunchDisplayId(android.view.Display.DEFAULT_DISPLAY)
                .toBundle());
        return true;
      }
      // This is thrown inside the try, so it lands in the catch below. The flag is reset and false
      // is returned, as for any other failure.
      throw new IllegalStateException("Settings task unavailable");
    } catch (RuntimeException unavailable) {
      settingsMoving = false;
      Log.w("TotkSetup", "Could not move Settings to the main display", unavailable);
      return false;
    }
  }

  private static boolean multi(String key) {
    return key.equals("romfs") || key.equals("exefs");
  }

  // True when the game is not running; otherwise remembers the action for a
  // retry and shows why it is blocked.
  private boolean needGameClosed(final String need, final Runnable again) {
    // gameState is refreshed on every call, so render() shows the current reason for the block.
    gameState = InstallState.gameState(this);
    if (gameState.free()) return true;
    blockedNeed = need;
    blockedAction = again;
    render();
    return false;
  }

  // Whether the run still needs picked inputs: the code and romfs stages are not
  // both done, and the run is not limited to the paired stages.
  private boolean needsInputs(final String[] stages) {
    final InstallState state = InstallState.read(this);
    if (state.done("code") && state.done("romfs")) return false;
    // Stages that all belong to InstallState.PAIR need no picked inputs. An empty stages array
    // also counts, because containsAll of an empty list is true.
    if (stages != null
        && java.util.Arrays.asList(InstallState.PAIR).containsAll(java.util.Arrays.asList(stages))) {
      return false;
    }
    return true;
  }

  // Offers a pending app update once, on the home screen.
  private void offerPendingUpdate() {
    // Asked at most once per activity instance, and only on Home. It is skipped when the activity
    // was opened to update.
    if (pendingAsked || screen != Screen.HOME || getIntent().getBooleanExtra("com.torvovik.totk.setup.UPDATE", false)) {
      return;
    }
    final String latest = pendingUpdate();
    if (latest == null) return;
    // Set only when there is an update to offer, so a Home visit without one does not use up the
    // offer.
    pendingAsked = true;
    openChoice(
        "about",
        "Updates",
        Strings.updateAvailable(latest),
        "Download and install the new version? Your saves and game data will be kept. A network connection is needed to download.",
        new Object[] {
          "update:now",
          "Update",
          "Close the game safely, then download and install",
          false,
          (Runnable) this::startAppUpdate
        },
        new Object[] {
          "update:later",
          "Not now",
          "Keep this update for next launch",
          false,
          (Runnable) () -> replace(Screen.HOME)
        });
  }

  private void openAccessSettings() {
    try {
      startActivityForResult(FileAccess.settingsIntent(this), 907);
    } catch (ActivityNotFoundException missing) {
      try {
        startActivityForResult(FileAccess.settingsFallback(), 907);
      } catch (ActivityNotFoundException absent) {
        showNote("No document picker is available on this device.");
      }
    }
  }

  // Each option: key, title, detail, a flag and the action to run.
  private void openChoice(
      String icon, String header, String title, String body, Object[]... options) {
    choiceIcon = icon;
    choiceHeader = header;
    choiceTitle = title;
    // A null body is stored as "".
    choiceBody = body == null ? "" : body;
    choiceOptions.clear();
    choiceOptions.addAll(java.util.Arrays.asList(options));
    go(Screen.CHOICE);
  }

  private void openConflict(SaveMirror.Result result) {
    conflict = result;
    go(Screen.SAVE_CONFLICT);
  }

  // Opens the settings from the running game.
  public static void openOnGame(final Activity game) {
    game.startActivity(
        new Intent(game, SetupActivity.class)
            .setAction(Intent.ACTION_VIEW)
            .putExtra("com.torvovik.totk.setup.SETTINGS", true)
            .putExtra("com.torvovik.totk.setup.IN_GAME_TASK", true));
  }

  // Adds a panel to the board at the given rect.
  private Widgets.Panel panel(
      final float x,
      final float y,
      final float width,
      final float height,
      final boolean solid,
      final float padX,
      final float padY) {
    return board.put(new Widgets.Panel(this, solid, padX, padY), x, y, width, height);
  }

  // The pending app update's version, or null.
  private String pendingUpdate() {
    return UpdateRules.pending(getFilesDir(), Updates.version(this));
  }

  // Opens the picker for a role: a folder tree, or documents (several at once
  // for romfs and exefs).
  private void pick(final String key, final boolean folder) {
    final int index = java.util.Arrays.asList(ALL_ROLES).indexOf(key);
    android.content.Intent intent;
    if (folder) {
      intent = new android.content.Intent(android.content.Intent.ACTION_OPEN_DOCUMENT_TREE);
    } else {
      intent =
          new android.content.Intent(android.content.Intent.ACTION_OPEN_DOCUMENT)
              .addCategory(android.content.Intent.CATEGORY_OPENABLE)
              .setType("*/*");
      if (multi(key)) {
        intent.putExtra(android.content.Intent.EXTRA_ALLOW_MULTIPLE, true);
      }
    }
    intent.addFlags(
        android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
            | android.content.Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
    // Request codes are 100 plus twice the role's index, plus 1 for a folder pick, so each role
    // and mode gets its own code. For example, "update" (index 3) picked as a folder gives 100 + 6
    // + 1 = 107. The five roles use 100 to 109, apart from the 900s codes. A key not in ALL_ROLES
    // has index -1 and gives 98 or 99.
    final int request = 100 + index * 2 + (folder ? 1 : 0);
    try {
      startActivityForResult(intent, request);
    } catch (android.content.ActivityNotFoundException absent) {
      if (statusLine != null) {
        statusLine.setText("No document picker is available on this device.");
      }
    }
  }

  // Picks a Vulkan driver file once the game is closed.
  private void pickDriver() {
    if (!needGameClosed("Changing the driver", this::pickDriver)) return;
    final android.content.Intent intent =
        new android.content.Intent(android.content.Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(android.content.Intent.CATEGORY_OPENABLE)
            .setType("*/*");
    try {
      startActivityForResult(intent, 900);
    } catch (android.content.ActivityNotFoundException absent) {
      showNote("No document picker is available on this device.");
    }
  }

  // Picks saves to import once the game is closed: a folder when tree is true,
  // a single file otherwise.
  private void pickImport(final boolean tree) {
    if (!needGameClosed("Importing saves", () -> pickImport(tree))) return;
    // The choice screen is left before the picker opens, so the result returns to the screen under
    // it.
    if (screen == Screen.CHOICE) back();
    android.content.Intent intent =
        tree
            ? new android.content.Intent(android.content.Intent.ACTION_OPEN_DOCUMENT_TREE)
            : new android.content.Intent(android.content.Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(android.content.Intent.CATEGORY_OPENABLE)
                .setType("*/*");
    intent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
    // 903 is a single file and 904 is a folder. The mirror uses 905, the driver 900 and the access
    // settings 907.
    final int request = tree ? 904 : 903;
    try {
      startActivityForResult(intent, request);
    } catch (android.content.ActivityNotFoundException absent) {
      saveNote("No document picker is available on this device.", false);
    }
  }

  // Picks the save mirror folder, with persistable read and write access.
  private void pickMirror() {
    android.content.Intent intent =
        new android.content.Intent(android.content.Intent.ACTION_OPEN_DOCUMENT_TREE)
            .addFlags(
                android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | android.content.Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
    try {
      startActivityForResult(intent, 905);
    } catch (android.content.ActivityNotFoundException absent) {
      saveNote("No document picker is available on this device.", false);
    }
  }

  // Cache key for a picture file: its path and modification time.
  private static String pictureKey(java.io.File file) {
    // The key changes whenever the file is rewritten with a new modification time.
    return file.getPath() + ":" + file.lastModified();
  }

  // Plays now; while the setup service runs, stops it first and plays afterwards.
  private void playNow() {
    if (!SetupService.status.running) {
      if (InstallState.read(this).playable()) launchGame();
      return;
    }
    // Only a visible, enabled prompt counts. Disabling it below makes a second press a no-op while
    // the service stops.
    if (playPrompt == null
        || playPrompt.getVisibility() != View.VISIBLE
        || !playPrompt.isEnabled()) {
      return;
    }
    // Playing before the art is built declines the art offer.
    if (!InstallState.read(this).done("companion") && !InstallState.read(this).artOutdated())
      Inputs.prefs(this).edit().putBoolean("artDeclined", true).remove("startAfterArt").apply();
    // Recorded so the game can start once the cancelled service has stopped.
    playAfterStop = true;
    playPrompt.text.setText("Stopping the second-screen art…");
    playPrompt.setEnabled(false);
    SetupService.cancel(this);
  }

  // The + button: starts the game on menu screens, otherwise runs the current
  // screen's main action.
  private void plus() {
    if (menuScreen()) {
      startGame();
      return;
    }
    // A disabled install action is not triggered.
    if (screen == Screen.FILES && installAction != null && installAction.isEnabled()) {
      installAction.performClick();
      return;
    }
    if (screen == Screen.UPDATES) {
      requestNotificationsThen(() -> startSetup(null));
      return;
    }
    if (screen == Screen.INSTALL && playPrompt != null && playPrompt.getVisibility() == View.VISIBLE) {
      playNow();
    }
  }

  private static boolean primaryFolder(String key) {
    return key.equals("exefs");
  }

  private Widgets.Prompt prompt(final String button, final String label, final View.OnClickListener onClick) {
    return new Widgets.Prompt(this, button, label, onClick);
  }

}
