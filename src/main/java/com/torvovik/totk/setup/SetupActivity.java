package com.torvovik.totk.setup;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.attribute.BasicFileAttributes;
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

/** The setup, settings and save-management screens. */
public final class SetupActivity extends Activity implements SetupService.Listener {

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

	private static final String EXTRA_COLD_SETTINGS = "com.torvovik.totk.setup.COLD_SETTINGS_HANDOFF";
	public static final String EXTRA_GAME_ERROR = "com.torvovik.totk.setup.GAME_ERROR";
	private static final String EXTRA_GAME_TASK = "com.torvovik.totk.setup.IN_GAME_TASK";
	static final String EXTRA_SETTINGS = "com.torvovik.totk.setup.SETTINGS";
	public static final String EXTRA_UPDATE = "com.torvovik.totk.setup.UPDATE";
	static final String EXTRA_UPDATE_AUTH = "com.torvovik.totk.setup.UPDATE_AUTH";
	private static final long REFRESH_MS = 500L;
	private static final int REQ_ACCESS = 907;
	private static final int REQ_DATA_FOLDER = 906;
	private static final int REQ_DRIVER = 900;
	private static final int REQ_EXPORT = 902;
	private static final int REQ_IMPORT_TREE = 904;
	private static final int REQ_IMPORT_ZIP = 903;
	private static final int REQ_MIRROR = 905;
	private static final int REQ_NOTIFY = 901;
	private static final int REQ_PICK = 100;
	private static final String[] ALL_ROLES = {"romfs", "exefs", "base", "update", "keys"};

	private static final String[] TABS = {"performance", "picture", "screen"};
	/** Focus-memory sentinel for the screen's primary view. */
	private static final Object PRIMARY = new Object();

	/**
	 * A weak reference, so this static field never keeps a finished activity alive.
	 */
	private static WeakReference<SetupActivity> menuActivity = new WeakReference<>(null);
	private Runnable afterPermission;
	private boolean artUpdate;
	private boolean artUpdateStarted;
	/** The action the user was refused while the game held the lock; run once the close frees it. */
	private Runnable blockedAction;
	private Widgets.Board board;
	private boolean busy;
	private long cancelArmedAt;
	private Widgets.Prompt cancelPrompt;
	private SaveManager.Backup chosenBackup;
	private ServiceConnection closeConnection;
	private long closeDeadline;
	private Widgets.Action closeGameAction;
	private boolean closeSent;
	private long closeStartedAt;
	private boolean closingGame;
	private SaveMirror.Result conflict;
	private TextView detailConstraint;
	private Diagram detailDiagram;
	private LinearLayout detailFacts;
	private View detailNote;
	private TextView detailText;
	private TextView detailTitle;
	private TextView extrasNote;
	private boolean folderForSetup;
	private boolean folderMoving;
	private long folderNeed;
	private long gameCheckedAt;
	private String gameError;
	private TextView gameNotice;
	private boolean homeAfterBuild;
	private int importFiles;
	private File importStaged;
	private Inputs inputs;
	private int inspectGeneration;
	private boolean inspecting;
	private JSONObject inspection;
	private Widgets.Action installAction;
	private Widgets.Prompt installPrompt;
	private InstallState installSnapshot;
	private List<SaveManager.Slot> liveSlots;
	private ActivityManager.AppTask menuTask;
	private boolean migrationAsked;
	private boolean noteOk;
	private Widgets.Prompt otherPrompt;
	private boolean pendingAsked;
	private boolean playAfterStop;
	private Widgets.Prompt playPrompt;
	private View primary;
	private boolean pulledChip;
	private boolean rebuildAgain;
	private Object restoreFocus;
	private Widgets.Ring ring;
	private boolean saveBusy;
	private Screen screen;
	private boolean seedRefused;
	private Settings settings;
	private boolean settingsMoving;
	private boolean setupFinished;
	private boolean sharingDetails;
	private Widgets.Toggle skipToggle;
	private Widgets.SlotGrid slotGrid;
	private TextView slotLine;
	private long snapshotAt;
	private boolean startAfterSync;
	private boolean started;
	private Widgets.Chip statusChip;
	private TextView statusLine;
	private Widgets.StorageBar storageBar;
	private TextView storageText;
	private boolean syncing;
	private boolean ui;
	private boolean uiStarted;
	private TextView updateProgress;
	private UpdateInstaller updater;
	private final Handler main = new Handler(Looper.getMainLooper());
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	/**
	 * A separate serial executor, so save work runs in order and never queues behind other
	 * background work.
	 */
	private final ExecutorService saveWorker = Executors.newSingleThreadExecutor();
	private final ArrayDeque<Screen> history = new ArrayDeque<>();
	private String tab = "performance";
	private String note = "", licence = "";
	/** Focus memory per screen; it never stores a View. */
	private final Map<Screen, Object> focusMemory = new HashMap<>();

	private final Runnable sizeChanged = () -> {
		// Only HOME and DATA show sizes. Late callbacks after destroy, or without a UI, are
		// ignored.
		if (ui && !isDestroyed() && (screen == Screen.HOME || screen == Screen.DATA))
			render();
	};

	/** May fire off the main thread, so it hands over to the main looper. */
	private final Runnable sizeKnown = () -> main.post(sizeChanged);

	/**
	 * Written from the save worker and read on the main thread, hence a concurrent map.
	 */
	private final Map<String, Object> pictures = new ConcurrentHashMap<>();
	private List<SaveManager.Backup> backupList = new ArrayList<>();
	private List<SaveManager.Slot> importSlots = new ArrayList<>();
	private String importSource = "";
	/** The confirm/notice dialog: one widget, refilled per show. */
	private String choiceIcon = "save", choiceHeader = "", choiceTitle = "", choiceBody = "";
	private final List<Object[]> choiceOptions = new ArrayList<>();
	private final Map<String, Widgets.Row> settingRows = new LinkedHashMap<>();
	private final Map<String, Widgets.PresetCard> presetCards = new LinkedHashMap<>();
	private final Map<String, Widgets.Card> slotCards = new HashMap<>();
	private final Map<String, Widgets.StageRow> stageRows = new HashMap<>();
	private final Map<String, Widgets.Row> dataRows = new HashMap<>();
	private String envError = "";
	private String detailId = "";
	private String snapshotStage = "";
	private GameLock.Result gameState = new GameLock.Result(GameLock.State.FREE, "");
	private final List<View> gameControls = new ArrayList<>();
	/** What the close button says it needs, words for the notice under it. */
	private String blockedNeed = "Installing";
	private String closeId = "";

	/**
	 * Polls the game lock while a close is in flight: asks the game to close once it
	 * is not saving, and gives up at the deadline.
	 */
	private final Runnable closePoll = new Runnable() {
		@Override
		public void run() {
			// Every early return here or below stops the poll, because only the end of run reposts
			// it.
			if (!closingGame || !started || isDestroyed()) return;
			GameLock.Result now = InstallState.gameState(SetupActivity.this);
			if (now.free()) {
				try {
					GameLock.clearClose(getFilesDir(), closeId);
				} catch (IOException e) {
					closeFailed(Strings.gameLockError(e.toString()));
					return;
				}
				// The held action is taken and cleared before anything else runs, so it runs at
				// most once. It runs last, after the redraw has seen the freed lock.
				Runnable then = blockedAction;
				closingGame = false;
				blockedAction = null;
				gameState = now;
				// This drops any other queued pass of this poll so it cannot fire after the close
				// has succeeded.
				main.removeCallbacks(this);
				releaseCloseBinding();
				render();
				if (then != null) then.run();
				return;
			}
			if (now.state == GameLock.State.ERROR) {
				closeFailed(Strings.gameLockError(now.reason));
				return;
			}
			// Only a missing marker file means the game is not saving.
			boolean writing = false;
			// Reading the attributes serves as an existence check on the marker. Any failure other
			// than a missing file ends the close, so the game is never treated as idle.
			try {
				Files.readAttributes(new File(getFilesDir(), "state/save-busy").toPath(),
					BasicFileAttributes.class);
				writing = true;
			} catch (NoSuchFileException writeMissing) {
			} catch (IOException | SecurityException e) {
				closeFailed(Strings.gameLockError(e.toString()));
				return;
			}
			try {
				String verdict = GameLock.closeResponse(getFilesDir(), closeId);
				// A "saving" reply withdraws the pending request and counts as still writing. The
				// next pass then waits for the marker to disappear before asking again.
				if (verdict.equals("saving")) {
					GameLock.clearClose(getFilesDir(), closeId);
					closeSent = false;
					writing = true;
				} else if (verdict.startsWith("error:")) {
					closeFailed(Strings.gameLockError(verdict));
					return;
				}
			} catch (IOException | SecurityException e) {
				closeFailed(Strings.gameLockError(e.toString()));
				return;
			}
			// The deadline is checked before any new request, so the failure text reflects whether
			// the game was still writing on this last pass.
			if (SystemClock.uptimeMillis() >= closeDeadline) {
				closeFailed(writing
					? "The game is still saving after 30 seconds. It was not closed. "
					 + "Let it finish saving, then try again."
					: "The game did not finish closing. Return to the game and close it, then try again.");
				return;
			}
			// The request goes out only once per wait, and only while the game is not writing. A
			// "saving" reply clears closeSent, so the request is sent again once writing stops.
			if (!writing && !closeSent) {
				try {
					GameLock.requestClose(getFilesDir(), closeId);
				} catch (IOException | RuntimeException e) {
					closeFailed(Strings.gameLockError(e.toString()));
					return;
				}
				closeSent = true;
				// Never wait past the overall ceiling counted from the press.
				closeDeadline = Math.min(SystemClock.uptimeMillis() + 35_000,
					closeStartedAt + 65_000);
			}
			updateGameNotice();
			// The poll repeats every 200 ms until one of the returns above ends it.
			main.postDelayed(this, 200);
		}
	};

	private final StorageManager.StorageVolumeCallback volumeChanged =
		new StorageManager.StorageVolumeCallback() {
			@Override
			public void onStateChanged(StorageVolume volume) {
				if (!ui) return;
				// The cached sizes are dropped first, so the redraw reads the volumes afresh.
				DataSize.invalidate();
				if (screen == Screen.HOME || screen == Screen.DATA
						|| screen == Screen.STORAGE || screen == Screen.SETUP_STORAGE
						|| screen == Screen.WELCOME)
					render();
			}
		};

	/** The UI pump: runs between onStart and onStop. */
	private final Runnable refresh = new Runnable() {
		@Override
		public void run() {
			// The check is repeated before reposting, so a stop that happens during this pass ends
			// the loop.
			if (!uiStarted) return;
			if (screen == Screen.INSTALL) onStatus();
			if (screen == Screen.UPDATE_DOWNLOAD) updateDownloadProgress();
			if (updater != null) updateInstallResult();
			// An armed cancel lapses after 3 seconds without a second press.
			if (cancelArmedAt != 0 && SystemClock.uptimeMillis() - cancelArmedAt > 3000)
				disarmCancel();
			// The game lock is read at most once a second, even though the pump runs every 500 ms.
			if (SystemClock.uptimeMillis() - gameCheckedAt >= 1000) {
				gameCheckedAt = SystemClock.uptimeMillis();
				refreshGameState();
			}
			if (uiStarted) main.postDelayed(this, REFRESH_MS);
		}
	};

	private void about() {
		header("about", "About", 0, null);
		// These placeholders stay if the package lookup fails.
		String build = "?";
		long code = 0;
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			build = pi.versionName;
			code = pi.getLongVersionCode();
		} catch (PackageManager.NameNotFoundException ignored) {
		}
		InstallState st = InstallState.read(this);
		String version = Strings.version(build, code);

		Widgets.Panel col = panel(80, 186, 1040, 720, false, 28, 28);
		Widgets.Row v = listRow(col, "about:version", "Version", version, 92, 18);
		Widgets.Row l = listRow(col, "about:licences", "Open-source licences",
			"Turnip, Noto Sans, hactool and the other components", 92, 18);
		l.setOnClickListener(x -> go(Screen.LICENSES));
		Widgets.Row src = listRow(col, "about:project", "Project",
			"https://project.example/totk-native", 92, 18);
		Widgets.Row u = updateSwitch(col);

		detailPanel();
		detailNote.setVisibility(View.GONE);

		// One listener fills the detail panel for whichever row gains focus. The final branch
		// serves the project row.
		View.OnFocusChangeListener ring = (view, focused) -> {
			if (!focused) return;
			detailFacts.removeAllViews();
			detailDiagram.setVisibility(View.GONE);
			detailConstraint.setVisibility(View.GONE);
			if (view == v) {
				detailTitle.setText("TotK Native");
				detailText.setText("An unofficial port that runs Tears of the Kingdom 1.4.3 natively on "
					+ "Android handhelds from your own game files. It is not affiliated with or "
					+ "endorsed by Nintendo.");
				fact("Version", version);
				fact("Game", "1.4.3");
				fact("Build", Strings.build(buildCommit()));
				fact("Detected", detected());
				// The install fact appears only after a setup has been recorded.
				if (st.setupVersion() > 0)
					fact("Install", Strings.setupFormat(st.setupVersion(), st.route()));
				fact("Setup", Strings.library(InstallState.libraryAvailable()));
			} else if (view == l) {
				detailTitle.setText("Open-source licences");
				detailText.setText("The licence texts of every open-source component shipped in this app.");
				fact("Files", String.valueOf(licenceFiles().size()));
			} else if (view == u) {
				detailTitle.setText("Updates");
				detailText.setText("Only asks GitHub for the latest version number. Nothing about you "
					+ "or your game is sent. You choose when to install.");
			} else {
				detailTitle.setText("Project");
				detailText.setText("Source code, issues and releases: https://project.example/totk-native.\n"
					+ "Built on MacNativeGames by upstream-author and on port-author's Android port of it.");
				fact("MacNativeGames", "upstream-author · https://upstream.example/MacNativeGames");
				fact("Android port", "port-author · https://port.example/MacNativeGames");
			}
		};
		v.setOnFocusChangeListener(ring);
		l.setOnFocusChangeListener(ring);
		src.setOnFocusChangeListener(ring);
		u.setOnFocusChangeListener(ring);

		primary = v;

		prompts(prompt("A", "Select", view -> selectFocused()), backPrompt(), startPrompt());
	}

	/** Progress text of a transfer: bytes done, the rate once it has settled, and any error. */
	private static String activeDetail(long processed, long total, long started,
									   long before, String error) {
		StringBuilder detail = new StringBuilder();
		// Byte counts and the rate appear only for transfers of at least 100 MB. Smaller ones show
		// just the error, if there is one.
		if (total >= 100_000_000L) {
			detail.append(Strings.bytes(processed)).append(" of ").append(Strings.bytes(total));
			long spent = SystemClock.elapsedRealtime() - started;
			long delta = processed - before;
			// The rate appears only after 3 s with progress since before. For example, 600 MB
			// moved in 4000 ms gives 150 MB/s. The start time must come from elapsedRealtime to
			// match.
			if (spent > 3000 && delta > 0)
				detail.append(" · ").append(Strings.rate(delta / ((double) spent / 1000)));
		}
		// The separator is added only when text precedes the error. With no size and no error, the
		// result is empty.
		if (!error.isEmpty()) detail.append(detail.length() > 0 ? " · " : "").append(error);
		return detail.toString();
	}

	/** Adds a full-width child with a top margin. */
	private <T extends View> T add(LinearLayout into, T child, float topDp) {
		into.addView(child, Widgets.margins(Widgets.size(-1, -2), 0, topDp, 0, 0));
		return child;
	}

	private void appUpdateDownload() {
		header("about", "Updates", 0, null);
		Widgets.Panel col = panel(340, 240, 1240, 560, true, 50, 44);
		heading(col, updater != null ? "TotK Native " + updater.version
			: "Updates", 36f);
		TextView status = Theme.paragraph(this, "", 26f, -5000289);
		// Kept so updateDownloadProgress can refresh this text. It is filled at once below, so it
		// never shows blank.
		updateProgress = status;
		col.addView(status, Widgets.margins(Widgets.size(-1, -2), 0, 32, 0, 32));
		updateDownloadProgress();
		Widgets.Row cancel = new Widgets.Row(this, "Cancel",
			"Your installed app, saves and game data are unchanged", 27f, 18f);
		cancel.setOnClickListener(view -> {
			if (updater != null) updater.cancel();
		});
		col.addView(cancel, Widgets.rowParams(100, 0));
		primary = cancel;
		prompts(prompt("A", "Select", view -> selectFocused()),
			prompt("B", "Cancel", view -> {
				if (updater != null) updater.cancel();
			}));
	}

	/** Offers to open the All files access settings. */
	private void askAccess() {
		openChoice("data", "Game data", "Allow All files access?",
			"With All files access, TotK Native opens the files you pick directly instead of "
				+ "through the file picker (faster, and large files can be read in parallel), and it "
				+ "can keep the game data in a folder you choose. It is optional: without it "
				+ "everything works through the file picker. Android opens its settings page; "
				+ "switch on \"Allow access to manage all files\", then come back.",
			new Object[]{"access:allow", "Open the settings",
				"Turn on \"Allow access to manage all files\" for TotK Native",
				false, (Runnable) () -> {
					// The dialog is closed before leaving, so returning from settings does not
					// land on it again.
					back();
					openAccessSettings();
				}},
			new Object[]{"access:skip", "Not now",
				"Keep using the file picker", false,
				(Runnable) this::back});
	}

	/** Offers to move the installed game data to internal storage; only from HOME. */
	private void askMigration() {
		// This is a no-op outside HOME, so the offer never covers another screen.
		if (screen != Screen.HOME) return;
		openChoice("data", "Game data",
			"Moving game data to faster storage",
			"TotK Native now keeps the game data in its own internal storage, which loads faster. "
				+ "Your installed game is still in the old location and stays playable there until "
				+ "the move has finished and been checked. Saves are not affected.",
			new Object[]{"migrate:now", "Move now",
				"Takes a few minutes; the copy is checked before the old one is removed",
				false, (Runnable) () -> {
					back();
					startMigration();
				}},
			new Object[]{"migrate:later", "Not now",
				"Keep it where it is; you can move it later from Game data",
				false, (Runnable) () -> {
					// Declining is recorded before closing the dialog.
					StorageLocation.declineMigration(this);
					back();
				}});
	}

	private void back() {
		// Leaving forfeits the held action, unless a close is still running.
		if (!closingGame) blockedAction = null;
		// While an app update is downloading or its dialog is open, Back cancels the update
		// instead of navigating.
		if (updater != null && (screen == Screen.UPDATE_DOWNLOAD
				|| screen == Screen.CHOICE)) {
			updater.cancel();
			return;
		}
		// UPDATES always returns to FILES whatever the history holds, dropping one history entry.
		if (screen == Screen.UPDATES) {
			if (!history.isEmpty()) history.pop();
			screen = Screen.FILES;
			render();
			return;
		}
		// While an install runs, Back only sends the task to the background, so the service keeps
		// working.
		if (screen == Screen.INSTALL && SetupService.status.running) {
			moveTaskToBack(true);
			return;
		}
		// With no history left, Back closes the activity.
		if (history.isEmpty()) {
			finish();
			return;
		}
		setupFinished = false;
		screen = history.pop();
		note = "";
		noteOk = false;
		// Restore focus for the returning screen only.
		restoreFocus = focusMemory.remove(screen);
		render();
	}

	private Widgets.Prompt backPrompt() {
		return prompt("B", "Back", view -> back());
	}

	/** Shows a backup's slots, then decodes missing captions off the main thread and redraws. */
	private void backupDetail(SaveManager.Backup backup) {
		List<SaveManager.Slot> list = SaveManager.slots(backup.saves());
		showSlots(Strings.date(backup.created), Strings.reason(backup.reason), list);
		boolean missing = false;
		for (SaveManager.Slot slot : list) {
			if (slot.caption != null && !pictures.containsKey(pictureKey(slot.caption)))
				missing = true;
		}
		if (!missing) return;
		// Captions are decoded on the save worker, off the main thread. The redraw is posted back
		// to the main thread.
		saveWorker.execute(() -> {
			for (SaveManager.Slot slot : list)
				decodeCaption(slot);
			main.post(() -> {
				// The redraw happens only if this same backup is still shown. The user may have
				// moved on while decoding ran.
				if (screen == Screen.BACKUPS && chosenBackup == backup)
					showSlots(Strings.date(backup.created), Strings.reason(backup.reason), list);
			});
		});
	}
}
