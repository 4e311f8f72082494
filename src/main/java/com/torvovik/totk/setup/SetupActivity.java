package com.torvovik.totk.setup;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.torvovik.totk.GameControlService;
import com.torvovik.totk.GameLaunch;
import com.torvovik.totk.UpdateRules;
import com.torvovik.totk.Updates;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The setup, settings and save-management screens. */
public final class SetupActivity extends Activity implements SetupService.Listener {

	/**
	 * Every page the activity can show; render() has one case per constant and seed() groups them
	 * for the backdrop. CONFIRM_DELETE, CHOICE, SAVE_IMPORT and SAVE_CONFLICT behave as dialogs:
	 * go() never pushes them onto history or records their focus, so once a dialog leads
	 * elsewhere, Back from there returns to the page that opened the dialog.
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

	/**
	 * Put on the relaunch intent by moveSettingsToMain, true when the menu had not been shown yet;
	 * onNewIntent then treats the request as a cold start rather than as a repeat request to an
	 * open menu, so it does not reset the page to home.
	 */
	private static final String EXTRA_COLD_SETTINGS = "com.torvovik.totk.setup.COLD_SETTINGS_HANDOFF";
	/**
	 * Carries a message from the game; onCreate and onNewIntent store it in gameError, which
	 * home() turns into a warning chip and a line of text, and which also stops onCreate from
	 * skipping the menu.
	 */
	public static final String EXTRA_GAME_ERROR = "com.torvovik.totk.setup.GAME_ERROR";
	/**
	 * Set only by openOnGame, which starts from inside the game's task; settingsOverGame ignores
	 * requests that carry it, so a request from the game is not bounced straight back to the game.
	 */
	private static final String EXTRA_GAME_TASK = "com.torvovik.totk.setup.IN_GAME_TASK";
	/**
	 * Asks for the settings menu; the launcher shortcut and openOnGame set it, and
	 * moveSettingsToMain, settingsOverGame and the page reset in onNewIntent all key on it.
	 */
	static final String EXTRA_SETTINGS = "com.torvovik.totk.setup.SETTINGS";
	/**
	 * Asks for the app-update flow; requestedUpdate removes it from the intent once handled, so a
	 * later onStart does not act on it a second time.
	 */
	public static final String EXTRA_UPDATE = "com.torvovik.totk.setup.UPDATE";
	/**
	 * A request id handed to UpdateAuthorization.consume; when it is accepted, the update starts
	 * at once instead of only being offered on the home page.
	 */
	static final String EXTRA_UPDATE_AUTH = "com.torvovik.totk.setup.UPDATE_AUTH";
	/**
	 * Period of the refresh pump while the UI is started.
	 */
	private static final long REFRESH_MS = 500L;
	/**
	 * Request codes for startActivityForResult, all distinct from each other and from the picker
	 * range REQ_PICK to REQ_PICK + 9 that pick() derives from the five roles.
	 */
	private static final int REQ_ACCESS = 907;
	private static final int REQ_DATA_FOLDER = 906;
	private static final int REQ_DRIVER = 900;
	private static final int REQ_EXPORT = 902;
	private static final int REQ_IMPORT_TREE = 904;
	private static final int REQ_IMPORT_ZIP = 903;
	private static final int REQ_MIRROR = 905;
	private static final int REQ_NOTIFY = 901;
	/**
	 * Base of the file-picker range: pick() adds twice the role's index plus one for a folder
	 * pick, and onActivityResult reverses it; the exefs folder picker, for instance, uses 100 + 1
	 * * 2 + 1 = 103.
	 */
	private static final int REQ_PICK = 100;
	/**
	 * The position of each role fixes its request code, so reordering or inserting a role changes
	 * which role a returning picker result is filed under.
	 */
	private static final String[] ALL_ROLES = {"romfs", "exefs", "base", "update", "keys"};

	/**
	 * Tab ids in strip order; switchTab wraps around this array, and graphics() draws the strip in
	 * the same order from parallel label and icon arrays.
	 */
	private static final String[] TABS = {"performance", "picture", "screen"};
	/** Focus-memory sentinel for the screen's primary view. */
	private static final Object PRIMARY = new Object();

	/**
	 * The instance that last claimed the menu task on a device with a secondary display;
	 * reuseMenuTask in a later instance forwards its intent there. Weak, so this static does not
	 * keep a destroyed activity in memory.
	 */
	private static WeakReference<SetupActivity> menuActivity = new WeakReference<>(null);
	/**
	 * Set by requestNotificationsThen while the permission dialog is up;
	 * onRequestPermissionsResult takes it, clears it and runs it.
	 */
	private Runnable afterPermission;
	/**
	 * True while the job being shown rebuilds outdated second-screen art; install() sets it, and
	 * the install titles and notes depend on it.
	 */
	private boolean artUpdate;
	/**
	 * Lets updateOutdatedArt start the automatic art rebuild at most once per activity instance,
	 * however often the home page is built.
	 */
	private boolean artUpdateStarted;
	/** The action the user was refused while the game held the lock; run once the close frees it. */
	private Runnable blockedAction;
	/**
	 * The absolute-position canvas of the current page; render() makes a new one each time, and
	 * every builder places its panels, prompts and buttons on it.
	 */
	private Widgets.Board board;
	/**
	 * True while deleteData's worker removes the game data; the data page dims its build and
	 * delete rows meanwhile and the storage row ignores presses.
	 */
	private boolean busy;
	/**
	 * Uptime of the first Cancel press on the install page, or 0 when cancel is not armed; the
	 * refresh pump disarms it once three seconds have passed.
	 */
	private long cancelArmedAt;
	private Widgets.Prompt cancelPrompt;
	/**
	 * The backup last focused on the Backups page; X deletes it, and loadSaves swaps it for the
	 * matching entry of the fresh list, or null when that backup is gone.
	 */
	private SaveManager.Backup chosenBackup;
	/**
	 * Binding to the game control service, held only while closing a running game; its callbacks
	 * trigger an immediate poll, and releaseCloseBinding drops it.
	 */
	private ServiceConnection closeConnection;
	/**
	 * Uptime at which closePoll gives up: thirty seconds after the press at first, then reset each
	 * time the close request is written.
	 */
	private long closeDeadline;
	private Widgets.Action closeGameAction;
	/**
	 * Whether the close request of this attempt has been written; cleared when the game answers
	 * that it is saving, so the request is written again once it has finished.
	 */
	private boolean closeSent;
	/**
	 * Uptime of the Close press; no deadline is ever set past 65 seconds from it.
	 */
	private long closeStartedAt;
	/**
	 * True from closeGame until the close ends, fails or is cancelled; it blocks a second close,
	 * keeps blockedAction across navigation and keeps game controls from running their action.
	 */
	private boolean closingGame;
	/**
	 * The conflict result drawn by conflictScreen, cleared once resolveConflict finishes.
	 */
	private SaveMirror.Result conflict;
	/**
	 * Views of the shared detail panel, set by detailPanel or savesDetail and nulled by clearLive;
	 * the methods that fill them return early when detailTitle is null, which means the page has
	 * no detail panel.
	 */
	private TextView detailConstraint;
	private Diagram detailDiagram;
	private LinearLayout detailFacts;
	private View detailNote;
	private TextView detailText;
	private TextView detailTitle;
	private TextView extrasNote;
	/**
	 * The folder-pick context, kept across the document picker because the picked tree only
	 * arrives later in onActivityResult and usePickedFolder needs all three values.
	 */
	private boolean folderForSetup;
	private boolean folderMoving;
	private long folderNeed;
	/**
	 * Uptime of the last game-lock check by the refresh pump, which checks about once a second
	 * although it runs every 500 ms.
	 */
	private long gameCheckedAt;
	/**
	 * Message from the game passed in EXTRA_GAME_ERROR, or null; launchGame clears it before
	 * starting the game again.
	 */
	private String gameError;
	private TextView gameNotice;
	/**
	 * Set by buildStage: whether a successful build returns to the home page rather than to the
	 * data page; finished() reads and clears it.
	 */
	private boolean homeAfterBuild;
	/**
	 * Number of files in the staged import, shown on the preview.
	 */
	private int importFiles;
	/**
	 * Directory holding a checked import until the user decides; confirmImport and discardImport
	 * both clear the field before their save task deletes the directory.
	 */
	private File importStaged;
	private Inputs inputs;
	/**
	 * Counter that lets inspect() drop the result of an older run that finishes after a newer one
	 * started.
	 */
	private int inspectGeneration;
	/**
	 * True while an inspection, or the description of newly picked files, is in flight; the file
	 * cards show Checking… and Install stays off meanwhile.
	 */
	private boolean inspecting;
	/**
	 * JSON from the native inspection of the picked inputs; null means not yet checked, and an
	 * empty object means the check itself failed, which never counts as ok.
	 */
	private JSONObject inspection;
	private Widgets.Action installAction;
	private Widgets.Prompt installPrompt;
	/**
	 * Install state cached for the progress page; updateInstall re-reads it only when its stage
	 * key changes or two seconds have passed, not on every 500 ms tick.
	 */
	private InstallState installSnapshot;
	/**
	 * The device's save slots, null until loadSaves first finishes; summaries treat null as zero
	 * slots.
	 */
	private List<SaveManager.Slot> liveSlots;
	/**
	 * This activity's own task, found by reuseMenuTask; a later instance brings it to the front
	 * through this handle.
	 */
	private ActivityManager.AppTask menuTask;
	/**
	 * Ensures the question about moving game data to internal storage is asked at most once per
	 * activity.
	 */
	private boolean migrationAsked;
	/**
	 * Whether note reports a success; pages pick the OK or warning tone of their chip from it.
	 */
	private boolean noteOk;
	private Widgets.Prompt otherPrompt;
	/**
	 * Stops offerPendingUpdate from asking again until an intent resets it.
	 */
	private boolean pendingAsked;
	/**
	 * Set by playNow when it cancels a running build; finished() then launches the game, provided
	 * the install is playable.
	 */
	private boolean playAfterStop;
	private Widgets.Prompt playPrompt;
	/**
	 * The view a page wants focused when no remembered tag matches; builders set it and render()
	 * falls back to it.
	 */
	private View primary;
	/**
	 * Shows the "Saves updated from your save folder" chip on the home page after a sync pulled
	 * saves in.
	 */
	private boolean pulledChip;
	/**
	 * Whether the current job rebuilds a stage that was already done, chosen by install(); a
	 * shaders build after a refused seed counts as a first build instead.
	 */
	private boolean rebuildAgain;
	/**
	 * Focus request for the next render: a view tag to find, PRIMARY for the page's primary view,
	 * or null to keep whatever tag has focus now.
	 */
	private Object restoreFocus;
	private Widgets.Ring ring;
	/**
	 * True while a save task runs on saveWorker; save rows and the import, restore, delete and
	 * conflict actions ignore presses meanwhile.
	 */
	private boolean saveBusy;
	private Screen screen;
	/**
	 * Set when launchGame refused to start because the shader seed was unusable; the home page
	 * then asks for a shader build and Start stays disabled until a full run or a shaders build
	 * succeeds.
	 */
	private boolean seedRefused;
	/**
	 * Menu settings, loaded in showUi (or in launchGame when the menu was skipped) and written
	 * back by changed().
	 */
	private Settings settings;
	/**
	 * True while moveSettingsToMain relaunches this task on the default display;
	 * completeSettingsMove clears it once the activity is on that display.
	 */
	private boolean settingsMoving;
	/**
	 * True only on the graphics page reached at the end of a full setup, where the header shows
	 * the last step and a Start game button appears; go() and replace() clear it for any other
	 * page.
	 */
	private boolean setupFinished;
	/**
	 * True while shareDetails prepares its text; the error page dims its rows and Share shows a
	 * progress caption meanwhile.
	 */
	private boolean sharingDetails;
	private Widgets.Toggle skipToggle;
	private Widgets.SlotGrid slotGrid;
	private TextView slotLine;
	private long snapshotAt;
	/**
	 * Set when Start is pressed during a save sync; synced() starts the game when that sync ends,
	 * unless it found a conflict.
	 */
	private boolean startAfterSync;
	/**
	 * True between onStart and onStop; closeGame and closePoll refuse to run outside it.
	 */
	private boolean started;
	private Widgets.Chip statusChip;
	private TextView statusLine;
	private Widgets.StorageBar storageBar;
	private TextView storageText;
	/**
	 * True while a mirror sync runs; syncMirror does not start a second one, and startGame waits
	 * for it to end.
	 */
	private boolean syncing;
	/**
	 * True once showUi built the window; before that the activity may only be handing off or
	 * starting the game, and most callbacks do nothing.
	 */
	private boolean ui;
	/**
	 * True while the refresh pump, the SetupService listener and the volume callback are
	 * registered.
	 */
	private boolean uiStarted;
	private TextView updateProgress;
	/**
	 * The app update in progress, or null; while set, Back on its pages cancels it.
	 */
	private UpdateInstaller updater;
	private final Handler main = new Handler(Looper.getMainLooper());
	/**
	 * Single-thread executors, so tasks on each run one after another in submission order: worker
	 * serves setup, file and data tasks, saveWorker the save tasks, and a slow task on one never
	 * delays the other.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private final ExecutorService saveWorker = Executors.newSingleThreadExecutor();
	/**
	 * Pages to return to, newest on top; back() pops it and finishes the activity when it is
	 * empty.
	 */
	private final ArrayDeque<Screen> history = new ArrayDeque<>();
	/**
	 * Current graphics tab, one of TABS.
	 */
	private String tab = "performance";
	/**
	 * note is the page's status message (chip, line or paragraph), reset on each navigation;
	 * licence is the asset the licence text page shows.
	 */
	private String note = "", licence = "";
	/** Focus memory per screen; it never stores a View. */
	private final Map<Screen, Object> focusMemory = new HashMap<>();

	/**
	 * Redraws the home or data page when a size measurement is known, as only those two pages show
	 * the size.
	 */
	private final Runnable sizeChanged = () -> {
		if (ui && !isDestroyed() && (screen == Screen.HOME || screen == Screen.DATA))
			render();
	};

	/** May fire off the main thread, so it hands over to the main looper. */
	private final Runnable sizeKnown = () -> main.post(sizeChanged);

	/**
	 * Decoded save captions by pictureKey; a value is a Bitmap, or Boolean.FALSE for a caption
	 * that cannot be shown so it is not read again. Concurrent because saveWorker writes it while
	 * the main thread reads it.
	 */
	private final Map<String, Object> pictures = new ConcurrentHashMap<>();
	/**
	 * Backups from the last loadSaves, in the order SaveManager.backups returns them; entry 0 is
	 * shown as the newest.
	 */
	private List<SaveManager.Backup> backupList = new ArrayList<>();
	/**
	 * Slots found in the staged import, with the import's source name below.
	 */
	private List<SaveManager.Slot> importSlots = new ArrayList<>();
	private String importSource = "";
	/** The confirm/notice dialog: one widget, refilled per show. */
	private String choiceIcon = "save", choiceHeader = "", choiceTitle = "", choiceBody = "";
	/**
	 * Options of the choice page; each array holds the tag, title, detail (may be null), a Boolean
	 * that colours the title as a warning, and the Runnable to run.
	 */
	private final List<Object[]> choiceOptions = new ArrayList<>();
	/**
	 * Setting rows of the current page keyed by setting id; linked so refreshSettings walks them
	 * in the order the page added them.
	 */
	private final Map<String, Widgets.Row> settingRows = new LinkedHashMap<>();
	/**
	 * Preset cards of the performance tab keyed by preset id; empty on other tabs, which is how
	 * graphics() and refreshSettings tell the tabs apart.
	 */
	private final Map<String, Widgets.PresetCard> presetCards = new LinkedHashMap<>();
	private final Map<String, Widgets.Card> slotCards = new HashMap<>();
	private final Map<String, Widgets.StageRow> stageRows = new HashMap<>();
	private final Map<String, Widgets.Row> dataRows = new HashMap<>();
	/**
	 * Reason SettingsStore.writeEnv failed, shown by saveError.
	 */
	private String envError = "";
	/**
	 * The setting or preset shown in the detail panel, so refreshSettings can redraw it after a
	 * change; empty until a row gains focus.
	 */
	private String detailId = "";
	/**
	 * Stage key and uptime of the last installSnapshot read.
	 */
	private String snapshotStage = "";
	/**
	 * Last game-lock result; render, needGameClosed, updateFiles and the pump refresh it, and
	 * gameControl and the banner read it.
	 */
	private GameLock.Result gameState = new GameLock.Result(GameLock.State.FREE, "");
	/**
	 * Controls of the current page that need the game closed; gameBanner shows the close button
	 * only when there is one or an action is held.
	 */
	private final List<View> gameControls = new ArrayList<>();
	/** What the close button says it needs, words for the notice under it. */
	private String blockedNeed = "Installing";
	/**
	 * Id of the current close attempt, made from the process id and a nanosecond clock, so
	 * GameLock can match requests and answers to this attempt alone.
	 */
	private String closeId = "";

	/**
	 * Polls the game lock while a close is in flight: asks the game to close once it
	 * is not saving, and gives up at the deadline.
	 */
	private final Runnable closePoll = new Runnable() {
		@Override
		public void run() {
			// Stops when the close was cancelled or failed, the activity stopped, or it was
			// destroyed.
			if (!closingGame || !started || isDestroyed()) return;
			GameLock.Result now = InstallState.gameState(SetupActivity.this);
			// The lock is free, so the game has gone: withdraw the request, release the binding
			// and redraw before running the held action, so it acts on the rebuilt page with a
			// fresh gameState.
			if (now.free()) {
				try {
					GameLock.clearClose(getFilesDir(), closeId);
				} catch (IOException e) {
					closeFailed(Strings.gameLockError(e.toString()));
					return;
				}
				// Taken before the field is cleared, because the fields are reset before the
				// action runs and the action may itself call needGameClosed or navigate.
				Runnable then = blockedAction;
				closingGame = false;
				blockedAction = null;
				gameState = now;
				main.removeCallbacks(this);
				releaseCloseBinding();
				render();
				if (then != null) then.run();
				return;
			}
			// A lock that cannot be read ends the close with its reason instead of waiting for the
			// deadline.
			if (now.state == GameLock.State.ERROR) {
				closeFailed(Strings.gameLockError(now.reason));
				return;
			}
			// Only a missing marker file means the game is not saving.
			boolean writing = false;
			// readAttributes serves as an existence test that tells absence (NoSuchFileException,
			// caught below and leaving writing false) apart from any other failure, which ends the
			// close.
			try {
				Files.readAttributes(new File(getFilesDir(), "state/save-busy").toPath(),
					BasicFileAttributes.class);
				writing = true;
			} catch (NoSuchFileException writeMissing) {
			} catch (IOException | SecurityException e) {
				closeFailed(Strings.gameLockError(e.toString()));
				return;
			}
			// Reads the game's answer to this attempt's request.
			try {
				String verdict = GameLock.closeResponse(getFilesDir(), closeId);
				// The game refused because it is saving: withdraw the request and clear closeSent,
				// so a new request goes out once the marker is gone and the game can answer again.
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
			// Example: pressed at 0 s, game saving until 20 s, request sent at 20 s moves the
			// deadline to min(55, 65) = 55 s; if the game then answers saving and the request goes
			// out again at 50 s, it becomes min(85, 65) = 65 s.
			if (SystemClock.uptimeMillis() >= closeDeadline) {
				closeFailed(writing
					? "The game is still saving after 30 seconds. It was not closed. "
					 + "Let it finish saving, then try again."
					: "The game did not finish closing. Return to the game and close it, then try again.");
				return;
			}
			// Sends only while the game is not saving, and only once per attempt until a saving
			// answer clears closeSent.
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
			// Updates the banner text (waiting or closing) and polls again in 200 ms.
			updateGameNotice();
			main.postDelayed(this, 200);
		}
	};

	/**
	 * Fires when a storage volume changes state; it drops the cached data size and redraws the
	 * pages that show storage or free space. Registered in startUi and removed in onStop.
	 */
	private final StorageManager.StorageVolumeCallback volumeChanged =
		new StorageManager.StorageVolumeCallback() {
			@Override
			public void onStateChanged(StorageVolume volume) {
				// Does nothing before the UI exists.
				if (!ui) return;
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
			// onStop clears uiStarted, and checking here ends a post that was already queued.
			if (!uiStarted) return;
			// Progress pages are driven by polling as well as by the service callback.
			if (screen == Screen.INSTALL) onStatus();
			if (screen == Screen.UPDATE_DOWNLOAD) updateDownloadProgress();
			// Picks up an install result the update receiver stored, which ends the update flow.
			if (updater != null) updateInstallResult();
			if (cancelArmedAt != 0 && SystemClock.uptimeMillis() - cancelArmedAt > 3000)
				disarmCancel();
			// The game lock is read about once a second although the pump runs every 500 ms.
			if (SystemClock.uptimeMillis() - gameCheckedAt >= 1000) {
				gameCheckedAt = SystemClock.uptimeMillis();
				refreshGameState();
			}
			// Re-posts only while still started, so the pump stops on its own after onStop.
			if (uiStarted) main.postDelayed(this, REFRESH_MS);
		}
	};

	/**
	 * The About page: four rows on the left and the shared detail panel, whose title, text and
	 * facts follow whichever row has focus.
	 */
	private void about() {
		header("about", "About", 0, null);
		// "?" and 0 remain when the package cannot be found.
		String build = "?";
		long code = 0;
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			build = pi.versionName;
			code = pi.getLongVersionCode();
		} catch (PackageManager.NameNotFoundException ignored) {
		}
		// Read once for the page; the focus listener shows its setup format.
		InstallState st = InstallState.read(this);
		String version = Strings.version(build, code);

		Widgets.Panel col = panel(80, 186, 1040, 720, false, 28, 28);
		Widgets.Row versionRow = listRow(col, "about:version", "Version", version, 92, 18);
		Widgets.Row licencesRow = listRow(col, "about:licences", "Open-source licences",
			"Turnip, Noto Sans, hactool and the other components", 92, 18);
		licencesRow.setOnClickListener(x -> go(Screen.LICENSES));
		Widgets.Row projectRow = listRow(col, "about:project", "Project",
			"https://project.example/totk-native", 92, 18);
		Widgets.Row updatesRow = updateSwitch(col);

		// The footer about settings taking effect is hidden, since none of these rows are
		// settings.
		detailPanel();
		detailNote.setVisibility(View.GONE);

		// One listener serves all four rows; it clears the facts, diagram and caveat first, and
		// the last branch covers the project row.
		View.OnFocusChangeListener showRowDetail = (view, focused) -> {
			if (!focused) return;
			detailFacts.removeAllViews();
			detailDiagram.setVisibility(View.GONE);
			detailConstraint.setVisibility(View.GONE);
			if (view == versionRow) {
				detailTitle.setText("TotK Native");
				detailText.setText("An unofficial port that runs Tears of the Kingdom 1.4.3 natively on "
					+ "Android handhelds from your own game files. It is not affiliated with or "
					+ "endorsed by Nintendo.");
				fact("Version", version);
				fact("Game", "1.4.3");
				fact("Build", Strings.build(buildCommit()));
				fact("Detected", detected());
				// Install facts appear only once a setup version has been recorded.
				if (st.setupVersion() > 0)
					fact("Install", Strings.setupFormat(st.setupVersion(), st.route()));
				fact("Setup", Strings.library(InstallState.libraryAvailable()));
			} else if (view == licencesRow) {
				detailTitle.setText("Open-source licences");
				detailText.setText("The licence texts of every open-source component shipped in this app.");
				fact("Files", String.valueOf(licenceFiles().size()));
			} else if (view == updatesRow) {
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
		versionRow.setOnFocusChangeListener(showRowDetail);
		licencesRow.setOnFocusChangeListener(showRowDetail);
		projectRow.setOnFocusChangeListener(showRowDetail);
		updatesRow.setOnFocusChangeListener(showRowDetail);

		// Focus starts on the version row.
		primary = versionRow;

		prompts(prompt("A", "Select", view -> selectFocused()), backPrompt(), startPrompt());
	}

	/** Progress text of a transfer: bytes done, the rate once it has settled, and any error. */
	private static String activeDetail(long processed, long total, long started,
									   long before, String error) {
		StringBuilder detail = new StringBuilder();
		// Byte counts and a rate appear only for totals of at least 100 MB. The rate covers bytes
		// since before over the time since started and waits for more than three seconds, which
		// also avoids a division by zero: 600 MB over 10 s gives 60 MB/s to Strings.rate.
		if (total >= 100_000_000L) {
			detail.append(Strings.bytes(processed)).append(" of ").append(Strings.bytes(total));
			long spent = SystemClock.elapsedRealtime() - started;
			long delta = processed - before;
			if (spent > 3000 && delta > 0)
				detail.append(" · ").append(Strings.rate(delta / ((double) spent / 1000)));
		}
		// The error follows the counts after a separator, or stands alone when no counts were
		// written.
		if (!error.isEmpty()) detail.append(detail.length() > 0 ? " · " : "").append(error);
		return detail.toString();
	}

	/** Adds a full-width child with a top margin. */
	private <T extends View> T add(LinearLayout into, T child, float topDp) {
		// Width matches the parent, height wraps the content, and only the top margin is set.
		into.addView(child, Widgets.margins(Widgets.size(-1, -2), 0, topDp, 0, 0));
		return child;
	}

	/**
	 * Download progress of an app update; the refresh pump rewrites the status text through
	 * updateProgress on each tick.
	 */
	private void appUpdateDownload() {
		header("about", "Updates", 0, null);
		Widgets.Panel col = panel(340, 240, 1240, 560, true, 50, 44);
		// The title names the version being downloaded while an updater exists.
		heading(col, updater != null ? "TotK Native " + updater.version
			: "Updates", 36f);
		TextView status = Theme.paragraph(this, "", 26f, Theme.TEXT2);
		updateProgress = status;
		col.addView(status, Widgets.margins(Widgets.size(-1, -2), 0, 32, 0, 32));
		updateDownloadProgress();
		Widgets.Row cancel = new Widgets.Row(this, "Cancel",
			"Your installed app, saves and game data are unchanged", 27f, 18f);
		// Cancel only asks the updater to stop; the page itself does not change here.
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
		// Each option first runs back(), so the page that offered the choice is current again
		// before the settings page opens.
		openChoice("data", "Game data", "Allow All files access?",
			"With All files access, TotK Native opens the files you pick directly instead of "
				+ "through the file picker (faster, and large files can be read in parallel), and it "
				+ "can keep the game data in a folder you choose. It is optional: without it "
				+ "everything works through the file picker. Android opens its settings page; "
				+ "switch on \"Allow access to manage all files\", then come back.",
			new Object[]{"access:allow", "Open the settings",
				"Turn on \"Allow access to manage all files\" for TotK Native",
				false, (Runnable) () -> {
					back();
					openAccessSettings();
				}},
			new Object[]{"access:skip", "Not now",
				"Keep using the file picker", false,
				(Runnable) this::back});
	}

	/** Offers to move the installed game data to internal storage; only from HOME. */
	private void askMigration() {
		// Posted from home(), so the page is checked again: the user may have moved on in between.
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
					// Declining is recorded through StorageLocation, which home() consults through
					// migrationPending before asking again.
					StorageLocation.declineMigration(this);
					back();
				}});
	}

	/**
	 * Back and the B button: unwinds one page, with special cases for an app update, the updates
	 * step and a running install.
	 */
	private void back() {
		// Leaving forfeits the held action, unless a close is still running.
		if (!closingGame) blockedAction = null;
		// While an update runs, Back on its pages cancels the update instead of navigating.
		if (updater != null && (screen == Screen.UPDATE_DOWNLOAD
				|| screen == Screen.CHOICE)) {
			updater.cancel();
			return;
		}
		// The updates step always returns to the files step, dropping the top history entry.
		if (screen == Screen.UPDATES) {
			if (!history.isEmpty()) history.pop();
			screen = Screen.FILES;
			render();
			return;
		}
		// Back during a running install only sends the task to the background so the service keeps
		// going; Cancel is the way to stop it.
		if (screen == Screen.INSTALL && SetupService.status.running) {
			moveTaskToBack(true);
			return;
		}
		// Nothing to return to: leave the activity.
		if (history.isEmpty()) {
			finish();
			return;
		}
		// Leaving the post-setup graphics page drops its finishing state.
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
		// Captions not yet in pictures are decoded on saveWorker; the slots show without pictures
		// until then and are drawn again afterwards.
		List<SaveManager.Slot> list = SaveManager.slots(backup.saves());
		showSlots(Strings.date(backup.created), Strings.reason(backup.reason), list);
		boolean missing = false;
		for (SaveManager.Slot slot : list) {
			if (slot.caption != null && !pictures.containsKey(pictureKey(slot.caption)))
				missing = true;
		}
		if (!missing) return;
		saveWorker.execute(() -> {
			for (SaveManager.Slot slot : list)
				decodeCaption(slot);
			main.post(() -> {
				// Redraws only if the Backups page still shows this same backup, since the user
				// may have moved on.
				if (screen == Screen.BACKUPS && chosenBackup == backup)
					showSlots(Strings.date(backup.created), Strings.reason(backup.reason), list);
			});
		});
	}

    /**
     * Lists the backups as rows; focusing one fills the detail panel through backupDetail and
     * remembers it for X, and A restores it after a confirmation.
     */
    private void backups() {
        statusChip = header("clock", "Backups", noteOk ? Widgets.Chip.OK : Widgets.Chip.WARN, note.isEmpty() ? null : note);
        Widgets.Panel view = panel(80, 186, 1040, 720, false, 28, 28);
        // Clips the scrolling list to the panel.
        view.setClipChildren(true);
        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setClipToPadding(false);
        LinearLayout rows = Widgets.column(this);
        rows.setPadding(Theme.u(8), Theme.u(4), Theme.u(8), Theme.u(4));
        scroll.addView(rows);
        view.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        savesDetail();
        // With no backups the list shows an explanation and the slot grid is hidden.
        if (backupList.isEmpty()) {
            rows.addView(Theme.paragraph(this, "The ten newest copies of your saves, made automatically before an import, a restore or an update from the save folder. Restoring one backs up the current saves first.", 21, Theme.TEXT2));
            detailTitle.setText("Backups");
            detailText.setText(Strings.backupCount(0));
            slotGrid.setVisibility(View.GONE);
        }
        for (SaveManager.Backup b : backupList) {
            Widgets.Row row = listRow(rows, "backup:" + b.dir.getName(),
                    Strings.date(b.created),
                    Strings.reason(b.reason) + " · " + Strings.slotCount(Math.max(0, b.slots)),
                    86, 8);
            // Ignored while a save task is running.
            row.setOnClickListener(v -> { if (!saveBusy) confirmRestore(b); });
            row.setOnFocusChangeListener((v, hasFocus) -> { if (hasFocus) { chosenBackup = b; backupDetail(b); } });
            // While the game runs, the row becomes a game control, and restoring waits for the
            // game to close.
            gameControl(row, "Restoring saves", () -> confirmRestore(b));
            // The first backup gets focus.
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

    /**
     * The text after "commit " on the first such line of the build.txt asset, or null when the
     * asset or the line is missing.
     */
    private String buildCommit() {
        try (InputStream in = getAssets().open("build.txt")) {
            for (String line : new String(in.readAllBytes(),
                    StandardCharsets.UTF_8).split("\n")) {
                if (line.startsWith("commit ")) return line.substring(7).trim();
            }
        } catch (IOException e) {
            // No build info available.
        }
        return null;
    }

    /**
     * Builds one stage (companion or shaders) through the setup service, after the notification
     * question has been settled.
     */
    private void buildStage(String stage, boolean home) {
        // Asking to build the art withdraws an earlier "play without it", so the offer before
        // playing can appear again.
        if ("companion".equals(stage))
            Inputs.prefs(this).edit().remove(ArtPolicy.DECLINED).apply();
        // Read by finished() to pick the page after the build.
        homeAfterBuild = home;
        requestNotificationsThen(() -> startSetup(new String[]{stage}));
    }

    /**
     * Abandons a close in flight: stops polling, withdraws the request and releases the binding; a
     * failed cleanup is only logged.
     */
    private void cancelClose() {
        main.removeCallbacks(closePoll);
        if (closingGame) {
            try { GameLock.clearClose(getFilesDir(), closeId); }
            catch (IOException e) { Log.w("TotkSetup", "close game: request cleanup failed", e); }
            closingGame = false; blockedAction = null;
        }
        releaseCloseBinding(); updateGameNotice();
    }

    /**
     * Cancel needs two presses within three seconds: the first arms it and the second cancels.
     * Presses at 10.0 s and 12.5 s cancel; at 10.0 s and 14.0 s the pump has disarmed it, so the
     * second press only arms it again.
     */
    private void cancelPressed() {
        // With no setup running, Cancel is plain Back.
        if (!SetupService.status.running) { back(); return; }
        // A cancel already sent: further presses do nothing.
        if (SetupService.status.cancelling) return;
        long now = SystemClock.uptimeMillis();
        if (cancelArmedAt != 0 && now - cancelArmedAt <= 3000) {
            SetupService.cancel(this);
            cancelArmedAt = 0;
            if (cancelPrompt != null) { cancelPrompt.text.setText("Cancelling…"); cancelPrompt.setEnabled(false); }
        } else {
            cancelArmedAt = now;
            if (cancelPrompt != null) { cancelPrompt.text.setText("Press again to cancel"); cancelPrompt.text.setTextColor(Theme.AMBER); }
        }
    }

    /**
     * A slot whose caption is missing, not yet decoded or marked undecodable gets a null picture.
     */
    private List<Widgets.SlotGrid.Cell> cells(List<SaveManager.Slot> slots) {
        List<Widgets.SlotGrid.Cell> out = new ArrayList<>();
        for (SaveManager.Slot s : slots) {
            Object px = s.caption == null ? null : pictures.get(pictureKey(s.caption));
            out.add(new Widgets.SlotGrid.Cell(px instanceof Bitmap ? (Bitmap) px : null, Strings.slotTitle(s.index), Strings.date(s.time)));
        }
        return out;
    }

    /**
     * Restarts file choice from the error or interrupted page: clears the last result and rebuilds
     * history as welcome, plus route when a route is already chosen.
     */
    private void changeFiles() {
        SetupService.clearResult(this);
        history.clear();
        history.push(Screen.WELCOME);
        screen = inputs.route.isEmpty() ? Screen.ROUTE : Screen.FILES;
        if (screen == Screen.FILES) history.push(Screen.ROUTE);
        inspection = null; note = ""; restoreFocus = PRIMARY; render();
    }

    /**
     * Saves the settings and updates their rows and detail in place instead of rebuilding the
     * page.
     */
    private void changed() {
        SettingsStore.save(this, settings);
        refreshSettings();
    }

    private void choice() {
        header(choiceIcon, choiceHeader, 0, null);
        // Height grows with the body and the options: a body and two options give 400 + 2 * 96 =
        // 592, so the top is 560 - 296 = 264; the max keeps the panel below the header at 186.
        float height = (choiceBody.isEmpty() ? 170 : 400) + 96 * choiceOptions.size();
        Widgets.Panel view = panel(460, Math.max(186, 560 - height / 2), 1000, height, true, 56, 48);
        heading(view, choiceTitle, 34);
        if (!choiceBody.isEmpty()) lead(view, choiceBody, 16);
        // A flexible spacer pushes the options to the bottom of the panel.
        view.addView(Widgets.space(this), new LinearLayout.LayoutParams(-1, 0, 1));
        for (int i = 0; i < choiceOptions.size(); i++) {
            Object[] o = choiceOptions.get(i);
            Widgets.Row row = listRow(view, (String) o[0], (String) o[1], (String) o[2],
                    86, i == choiceOptions.size() - 1 ? 0 : 10);
            // The fourth element marks an option that changes or removes something.
            if ((boolean) o[3]) row.labelColor(Theme.WARN);
            Runnable action = (Runnable) o[4];
            row.setOnClickListener(v -> action.run());
            // Focus starts on the first option.
            if (primary == null) primary = row;
        }
        prompts(prompt("A", "Select", v -> selectFocused()), backPrompt());
    }

    /**
     * Asks for All files access first; the picked tree returns through onActivityResult to
     * usePickedFolder, with the context saved in the fields here.
     */
    private void chooseFolder(boolean forSetup, boolean moving, long need) {
        if (SetupService.status.running) return;
        if (!FileAccess.granted()) { askAccess(); return; }
        folderForSetup = forSetup; folderMoving = moving; folderNeed = need;
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        try {
            startActivityForResult(pick, REQ_DATA_FOLDER);
        } catch (ActivityNotFoundException e) {
            showNote("No document picker is available on this device.");
        }
    }

    /**
     * Both sources go through pickImport, which checks the game lock before the picker opens.
     */
    private void chooseImport() {
        openChoice("import", "Saves", "Import saves from", null,
                new Object[]{"import:zip", "A zip file",
                        "An export of this app or a save tool's zip", false,
                        (Runnable) () -> pickImport(false)},
                new Object[]{"import:tree", "A folder",
                        "A folder with slot_00 … slot_05 (e.g. from JKSV or Checkpoint)", false,
                        (Runnable) () -> pickImport(true)});
    }

    /**
     * Picking Custom only shows its description; any other preset overwrites the settings.
     */
    private void choosePreset(String id) {
        if (!id.equals("custom")) { settings.applyPreset(id); changed(); }
        showDetail("preset:" + id);
    }

    /**
     * Switching route forgets every picked file and the last inspection, since the roles differ
     * between routes; choosing the same route keeps them.
     */
    private void chooseRoute(String wanted) {
        if (!wanted.equals(inputs.route)) {
            inputs.clear(getContentResolver());
            inputs.route = wanted; inputs.save(); inspection = null;
        }
        go(Screen.FILES);
    }

    /**
     * Applies a storage choice: without moving, it records the location for a later setup; with
     * moving, it starts the service that copies the data over.
     */
    private void chooseVolume(StorageLocation.Volume volume, boolean forSetup, boolean moving, long need) {
        if (SetupService.status.running) return;
        // Picking the volume already in use, outside setup, just goes back.
        if (StorageLocation.available(this) && volume.same(StorageLocation.gameDir(this)) && !forSetup) {
            back(); return;
        }
        // need comes from the caller; a volume with less free space is refused with a note.
        if (volume.free < need) { showNote("Not enough space · " + Strings.volumeLine(volume.free, need)); return; }
        if (!moving) {
            // A folder target must exist before it is chosen.
            if (volume.kind == StoragePaths.Kind.FOLDER && !volume.dir.mkdirs() && !volume.dir.isDirectory()) {
                showNote(Strings.folderProblem(""));
                return;
            }
            // Records the location, rewrites the environment file from the settings and drops the
            // cached size.
            StorageLocation.choose(this, volume);
            SettingsStore.writeEnv(this, settings);
            DataSize.invalidate();
            // During setup, the next step is the route.
            if (forSetup) { go(Screen.ROUTE); return; }
            // Outside setup, the choice restarts setup at the route step with welcome underneath.
            history.clear();
            history.push(Screen.WELCOME);
            screen = Screen.ROUTE;
            note = "";
            restoreFocus = PRIMARY;
            render();
            return;
        }
        // Go on only when needGameClosed allows it. The retry repeats this call with moving
        // already true.
        if (needGameClosed("Moving game data", () -> chooseVolume(volume, forSetup, true, need))) {
            requestNotificationsThen(() -> {
                SetupService.clearResult(this);
                installSnapshot = null;
                SetupService.startMove(this, volume);
                // Records the move's stages, so the progress page lists them.
                SetupService.status.stages = SetupService.MOVE;
                replace(Screen.INSTALL);
            });
        }
    }

    /**
     * Forgets every view of the previous page before a rebuild, so late callbacks find null and
     * skip their updates, and resets the detail id, primary view and the armed cancel.
     */
    private void clearLive() {
        gameControls.clear();
        storageText = statusLine = gameNotice = updateProgress = null;
        closeGameAction = null; settingRows.clear(); presetCards.clear();
        slotCards.clear(); stageRows.clear(); dataRows.clear();
        statusChip = null; extrasNote = null;
        storageBar = null; ring = null;
        installAction = null;
        otherPrompt = playPrompt = cancelPrompt = installPrompt = null; skipToggle = null;
        detailFacts = null; detailConstraint = detailText = detailTitle = null; detailDiagram = null;
        detailNote = null; detailId = ""; slotGrid = null; slotLine = null; primary = null;
        cancelArmedAt = 0;
    }

    /**
     * Ends a close attempt with a message: withdraws the request, drops the held action, stops
     * polling, releases the binding, and shows the message as the page note and in the banner.
     */
    private void closeFailed(String message) {
        try { GameLock.clearClose(getFilesDir(), closeId); }
        catch (IOException e) { Log.w("TotkSetup", "close game: request cleanup failed", e); }
        closingGame = false; blockedAction = null;
        main.removeCallbacks(closePoll); releaseCloseBinding();
        note = message; noteOk = false; render();
        if (gameNotice != null) gameNotice.setText(message);
    }

    /**
     * Starts closing the running game: resets the attempt state, binds the control service when
     * the lock says the game runs, then hands over to closePoll.
     */
    private void closeGame() {
        if (closingGame || !started) return;
        closingGame = true; closeSent = false; closeStartedAt = SystemClock.uptimeMillis();
        // The first deadline is thirty seconds; closePoll moves it once the request is written.
        closeDeadline = closeStartedAt + 30_000;
        closeId = android.os.Process.myPid() + ":" + System.nanoTime();
        gameState = InstallState.gameState(this);
        // Bound only while the game holds the lock; any connection event reposts the poll at once
        // rather than waiting for the next 200 ms tick.
        if (gameState.state == GameLock.State.GAME) {
            closeConnection = new ServiceConnection() {
                // Ignores callbacks from a binding this attempt no longer owns.
                private void changed() {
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
                // A refused binding ends the attempt with an error.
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

    /**
     * Called from onResume and onConfigurationChanged; once the relaunched activity is on the
     * default display it clears the move flag and shows the UI if it was still hidden.
     */
    private void completeSettingsMove() {
        if (!settingsMoving || getDisplay() == null || getDisplay().getDisplayId() != Display.DEFAULT_DISPLAY) return;
        settingsMoving = false;
        if (!ui) showUi();
    }

    /**
     * Confirmation before deleteData; focus starts on Keep, so a stray A deletes nothing.
     */
    private void confirmDelete() {
        header("data", "Game data", 0, null);
        Widgets.Panel view = panel(460, 290, 1000, 480, true, 56, 48);
        heading(view, "Delete imported data?", 34);
        lead(view, "This removes the imported game data (about 18 GB). Saves, settings and the custom driver are kept. To play again you will need your files and to run setup again.", 16);
        view.addView(Widgets.space(this), new LinearLayout.LayoutParams(-1, 0, 1));
        Widgets.Row keep = listRow(view, "keep", "Keep the data", null, 76, 10);
        keep.setOnClickListener(v -> back());
        Widgets.Row del = listRow(view, "delete", "Delete", null, 76, 0);
        del.labelColor(Theme.WARN);
        del.setOnClickListener(v -> deleteData());
        // With the game running, Delete is dimmed and holds deleteData for after the close.
        gameControl(del, "Deleting game data", this::deleteData);
        primary = keep;
        prompts(prompt("A", "Select", v -> selectFocused()), backPrompt());
    }

    /**
     * Deletes on saveWorker after leaving the dialog, then reloads the saves; saveBusy holds off
     * other save actions until it ends.
     */
    private void confirmDeleteBackup(SaveManager.Backup backup) {
        openChoice("clock", "Backups", "Delete this backup?",
                Strings.deleteBackupBody(backup.created),
                new Object[]{"delete:no", "Keep it", "Nothing is changed", false, (Runnable) this::back},
                new Object[]{"delete:yes", "Delete the backup", null, true, (Runnable) () -> {
                    back();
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

    // ---------------------------------------------------------------- save import

    private void confirmImport() {
        // Works on a local copy, because importStaged is cleared below so a second call finds
        // nothing to import.
        File staged = importStaged;
        // A confirmation while another save task runs does nothing.
        if (staged == null || saveBusy) return;
        // With the game running, the import waits and this method is the retry.
        if (!needGameClosed("Replacing saves", this::confirmImport)) return;
        int slots = importSlots.size();
        importStaged = null;
        saveBusy = true;
        // Leaves the preview; the note shows on the page underneath.
        back();
        saveNote("Importing…", true);
        saveWorker.execute(() -> {
            String error = null;
            boolean backedUp = false;
            try {
                // A non-null result from replace means the previous saves were backed up.
                backedUp = SaveManager.replace(getFilesDir(), staged, "import",
                        System.currentTimeMillis()) != null;
            } catch (SaveManager.Invalid e) { error = Strings.saveError(e.code, null); }
            catch (IOException | RuntimeException e) { error = Strings.saveError("", e.getMessage()); }
            // The staging copy is removed whether or not the replace succeeded.
            SaveManager.delete(staged);
            String failure = error;
            boolean backupMade = backedUp;
            main.post(() -> {
                saveBusy = false;
                saveNote(failure == null ? Strings.imported(slots, backupMade) : failure, failure == null);
                loadSaves();
                // After a successful import the save folder receives the new saves too.
                if (failure == null) syncMirror(false);
            });
        });
    }

    /**
     * Restoring itself happens in restoreBackup, which checks the game lock first.
     */
    private void confirmRestore(SaveManager.Backup backup) {
        openChoice("clock", "Backups", "Restore this backup?",
                Strings.restoreBody(backup.created, backup.slots),
                new Object[]{"restore:yes", "Restore",
                        "Replace the current saves with this backup", false,
                        (Runnable) () -> restoreBackup(backup)},
                new Object[]{"restore:no", "Keep the current saves",
                        "Nothing is changed", false, (Runnable) this::back});
    }

  /**
   * Both the device and the save folder changed: each side is a card, and choosing one runs
   * resolveConflict with true for the device and false for the folder.
   */
  private void conflictScreen() {
    header("save", "Saves", Widgets.Chip.WARN, "Both copies changed");
    // Without a stored result an empty conflict result is drawn.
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
    device.state("Keep these", Theme.ZONAI, null);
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
    folder.state("Keep these", Theme.ZONAI, null);
    panel.addView(folder, Widgets.margins(Widgets.size(-1, 140), 0, 18, 0, 0));
    // Only taking the folder's saves replaces the device's, so only that card waits for the game
    // to close.
    gameControl(folder, "Replacing saves", () -> resolveConflict(false));
    panel.addView(Widgets.space(this), new LinearLayout.LayoutParams(-1, 0, 1f));
    // default focus on the newer side
    primary = result.folderTime > result.liveTime ? folder : device;
    // Deciding later only goes back; nothing is copied.
    Widgets.Row decide =
        listRow(panel, "conflict:later", "Decide later", "Nothing is copied until you choose", 80, 0);
    decide.setOnClickListener(view -> back());
    prompts(prompt("A", "Choose", view -> selectFocused()), backPrompt());
  }

  /** Controls and audio settings screen. */
  private void controls() {
    header("controls", "Controls & audio", 0, null);
    Widgets.Panel panel = panel(80, 186, 1040, 720, false, 28, 28);
    // The five rows of this page; values, hints and details come from the shared settings code.
    String[] keys = {
      "buttons", "rumble", "motion", "audio_latency", "game_language"
    };
    for (String key : keys) {
      settingRow(panel, key);
    }
    detailPanel();
    primary = settingRows.get("buttons");
    refreshSettings();
    // Y resets this page to the defaults for the detected chip; A steps the focused row.
    prompts(
        prompt("Y", "Defaults", view -> defaults()),
        prompt("A", "Change", view -> selectFocused()),
        backPrompt(),
        startPrompt());
  }

  /** Relative cost points of a menu value, from 0 to 4. */
  private static int cost(String key, String value) {
    // Points for the cost meter in showDetail; values match exact strings, so for render_res any
    // value besides the two smallest scores 3, and an unknown key scores 0.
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

  /**
   * The game-data page: installed game, storage, second-screen art, shaders, driver, a fix or
   * rerun row and delete, each a dataRow whose focus fills the detail panel through dataDetail.
   */
  private void data() {
    statusChip = header("data", "Game data", noteOk ? Widgets.Chip.OK : Widgets.Chip.WARN, note.isEmpty() ? null : note);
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
            ready ? Theme.ZONAI : Theme.AMBER,
            null);
    // Storage may be offline, for example a removed card or lost file access; several rows dim
    // then.
    boolean storageOnline = StorageLocation.available(this);
    StorageLocation.Volume current = storageOnline ? StorageLocation.current(this) : null;
    String storageValue =
        !storageOnline
            ? StorageLocation.label(this) + " · not available"
            : current == null ? StorageLocation.label(this) : Strings.storageValue(current.name, current.free);
    dataRow(
        panel,
        "storage",
        "Storage",
        "Where the game data is kept",
        storageValue,
        storageOnline ? Theme.ZONAI : Theme.WARN,
        view -> {
          if (!SetupService.status.running && !busy) {
            // Storage may be changed when it is reachable, when nothing is installed, or when the
            // install is complete; a half-done install on missing storage has to be finished
            // first.
            if (storageOnline || !installed.anyDone() || ready) {
              go(Screen.STORAGE);
            } else {
              showNote("Finish setup before moving the game data.");
            }
          }
        });
    boolean secondaryDisplay = SettingsStore.secondaryDisplay(this);
    boolean artReady = installed.done("companion");
    // Shaders count as built only when done and launchGame did not refuse the seed.
    boolean buildable = installed.done("shaders") && !seedRefused;
    // Without a built-in second screen the art is optional, so the text offers a build or rebuild
    // rather than asking for it.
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
    int accent = !secondaryDisplay ? Theme.TEXT3 : artReady ? Theme.ZONAI : Theme.AMBER;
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
            buildable ? Theme.ZONAI : Theme.WARN,
            view -> buildStage("shaders", false));
    // Both builds need a finished install and no delete in progress.
    art.dimmed(!ready || busy);
    shaders.dimmed(!ready || busy);
    gameControl(art, "Preparing game data", () -> buildStage("companion", false));
    gameControl(shaders, "Preparing shaders", () -> buildStage("shaders", false));
    // A custom driver is a file in the game folder; without it the bundled build is used.
    File custom = gameFile("driver.so");
    // The name shown is the one installDriver stored.
    String driverValue =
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
            driverValue,
            custom.isFile() ? Theme.AMBER : Theme.ZONAI,
            view -> pickDriver());
    Widgets.Row reset =
        dataRow(
            panel,
            "driver-reset",
            "Use the bundled driver",
            "Removes the custom driver file",
            "",
            Theme.TEXT3,
            view -> resetDriver());
    // Driver changes write into the game folder, so they need the storage online; the reset also
    // needs a custom file to remove.
    pick.dimmed(!storageOnline);
    reset.dimmed(!storageOnline || !custom.isFile());
    gameControl(pick, "Changing the driver", this::pickDriver);
    gameControl(reset, "Changing the driver", this::resetDriver);
    // With storage offline the row offers the fix (file access when that was lost, otherwise setup
    // elsewhere); with storage online it offers running setup again.
    if (!storageOnline && StorageLocation.accessLost(this)) {
      dataRow(
          panel,
          "access",
          "Allow All files access",
          "The game data is in a folder that needs it",
          "Off · Allow",
          Theme.WARN,
          view -> openAccessSettings());
    } else if (!storageOnline) {
      dataRow(
          panel,
          "again",
          "Set up again on another storage",
          "Starts a new setup; the card's copy is left alone",
          "",
          Theme.TEXT3,
          view -> go(Screen.STORAGE));
    } else {
      dataRow(
          panel,
          "rerun",
          "Run setup again",
          "Choose your files again; finished steps are kept",
          "",
          Theme.TEXT3,
          view -> go(Screen.ROUTE));
    }
    Widgets.Row delete =
        dataRow(
            panel,
            "delete",
            busy ? "Deleting…" : "Delete imported data",
            "About 18 GB; saves, settings and the driver are kept",
            "",
            Theme.WARN,
            view -> go(Screen.CONFIRM_DELETE));
    delete.labelColor(Theme.WARN);
    // Parses as busy || (nothing done && no extracted folder && no staged import): the row stays
    // usable while any trace of imported data remains, such as an extracted folder from an
    // unfinished run.
    delete.dimmed(busy || !installed.anyDone() && !gameFile("extracted").exists() && !gameFile(".import").exists());
    gameControl(delete, "Deleting game data", () -> go(Screen.CONFIRM_DELETE));
    detailPanel();
    // The settings note doesn't apply to data rows, so its space collapses.
    detailNote.setVisibility(View.GONE);
    // Focus starts on the installed game.
    primary = game;
    prompts(prompt("A", "Select", view -> selectFocused()), backPrompt(), startPrompt());
  }

  /**
   * The game data size, or -1 while it is measured.
   *
   * <p>A redraw follows once the measurement resolves.
   */
  private long dataBytes() {
    // Starts or reuses the measurement; sizeKnown redraws the page when it completes.
    long bytes = DataSize.get(InstallState.gameDir(this), sizeKnown);
    if (bytes == DataSize.MEASURING) {
      // Redraw after the measurement timeout as well.
      main.removeCallbacks(sizeChanged);
      main.postDelayed(sizeChanged, DataSize.timeoutMs + 100);
    }
    return bytes;
  }

  /** The focused data row's guide and facts. */
  private void dataDetail(String id) {
    // Pages without a detail panel have nothing to fill.
    if (detailTitle == null) {
      return;
    }
    detailFacts.removeAllViews();
    detailDiagram.setVisibility(View.GONE);
    detailConstraint.setVisibility(View.GONE);
    InstallState installed = InstallState.read(this);
    Widgets.Row row = dataRows.get(id);
    // The title is the row's own label.
    detailTitle.setText(row != null ? row.label.getText() : "");
    switch (id) {
      case "installed":
        detailText.setText("The game data imported from your own files: rewritten game code, the game's data image and "
          + "its index, fonts and the shader seed, plus optional second-screen art. The import was checked against the "
          + "pinned digests of version 1.4.3.");
        // One fact per core stage.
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
    // For the two build rows, the stage's last error shows as the caveat, preferring its recorded
    // text over the generic message for its code.
    if ((id.equals("companion") || id.equals("shaders")) && !installed.errorCode(id).isEmpty()) {
      detailConstraint.setText(installed.errorText(id).isEmpty()
          ? Strings.error(installed.errorCode(id)) : installed.errorText(id));
      detailConstraint.setVisibility(View.VISIBLE);
    }
  }

  /** Adds a focusable data row with the value drawn in its own colour. */
  private Widgets.Row dataRow(
      LinearLayout panel, String id, String label, String note, String value, int colour, View.OnClickListener action) {
    // Tags carry the "data:" prefix, so focus memory tells these rows apart from rows with the
    // same id elsewhere.
    Widgets.Row row = listRow(panel, "data:" + id, label, note, 76, 8);
    if (!value.isEmpty()) {
      row.value(rowText(value, colour));
    }
    row.setOnClickListener(v -> {
      // Presses on a dimmed row, or a row without an action, do nothing; gameControl may later
      // replace this listener.
      if (!row.dimmed() && action != null) {
        action.onClick(v);
      }
    });
    row.setOnFocusChangeListener((v, focused) -> {
      if (focused) {
        dataDetail(id);
      }
    });
    dataRows.put(id, row);
    return row;
  }

  /**
   * Runs on saveWorker; decodes one caption into pictures unless it is already there.
   */
  private void decodeCaption(SaveManager.Slot slot) {
    if (slot.caption == null) {
      return;
    }
    String key = pictureKey(slot.caption);
    if (pictures.containsKey(key)) {
      return;
    }
    // Boolean.FALSE is stored on any failure, so a bad caption is read only once per path and
    // modification time.
    Object picture = Boolean.FALSE;
    try {
      // Captions over 1 MiB (1 << 20 bytes) are not read at all.
      if (slot.caption.length() <= 1 << 20) {
        byte[] bytes = Files.readAllBytes(slot.caption.toPath());
        // captionJpeg gives the offset and length of an embedded JPEG inside the file, or null
        // when it finds none.
        int[] jpeg = SaveManager.captionJpeg(bytes);
        Bitmap bitmap =
            jpeg == null ? null : BitmapFactory.decodeByteArray(bytes, jpeg[0], jpeg[1]);
        if (bitmap != null) {
          picture = bitmap;
        }
      }
    } catch (IOException | RuntimeException ignored) {
      // An unreadable caption is recorded as nothing to show.
    }
    pictures.put(key, picture);
  }

  /** Y resets the menu being configured to its detected default. */
  private void defaults() {
    // Only the graphics tab in view, or the controls page, is reset; Y elsewhere does nothing.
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
    // A symbolic link is removed as a link and never descended into, so files outside the tree are
    // left alone; failed deletions are not reported.
    File[] children = file.isDirectory() && !isLink(file) ? file.listFiles() : null;
    if (children != null) {
      for (File child : children) {
        delete(child);
      }
    }
    file.delete();
  }

  /**
   * Deletes the imported game data on worker under the game lock, then forgets inputs and setup
   * results so a new setup starts clean.
   */
  private void deleteData() {
    if (SetupService.status.running || !needGameClosed("Deleting game data", this::deleteData)) {
      return;
    }
    // Shows the data page with a Deleting… note and dimmed rows while the worker runs.
    busy = true;
    screen = Screen.DATA;
    note = "Deleting…";
    render();
    File gameDirectory = InstallState.gameDir(this);
    worker.execute(
        () -> {
          // The game cannot hold the tree open while it is removed.
          try (GameLock.Hold lock = GameLock.hold(getFilesDir())) {
            // Throws when the game holds the lock, which lands in the catch below.
            lock.requireFree();
            // The install record goes first, so an interrupted delete leaves no record claiming a
            // complete install.
            new File(gameDirectory, "install.json").delete();
            for (String subtree : new String[] {".import", "rewritten", "game-data", "extracted", "shaders", "companion"
            }) {
              delete(new File(gameDirectory, subtree));
            }
          } catch (IOException e) {
            main.post(
                () -> {
                  busy = false;
                  // Stays on screen with the reason; the rows are drawn again, so it can be retried.
                  note = Strings.gameLockError(e.toString());
                  noteOk = false;
                  render();
                });
            return;
          }
          main.post(
              () -> {
                busy = false;
                DataSize.invalidate();
                // Forget the chosen input files as well.
                inputs.clear(getContentResolver());
                SetupService.clearResult(this);
                // Reusing any of these would point setup at files that were just removed.
                Inputs.prefs(this)
                    .edit()
                    .remove("jobStages")
                    .remove(ArtPolicy.DECLINED)
                    .remove(ArtPolicy.START_AFTER_BUILD)
                    .apply();
                // Drops the inspection and rebuilds history with welcome underneath the data page.
                inspection = null;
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

  /**
   * Builds the right-hand panel shared by settings and data pages: title, text, diagram, facts,
   * caveat, and a footer note that pages without settings hide.
   */
  private void detailPanel() {
    Widgets.Panel panel = panel(1160, 186, 680, 720, true, 44, 40);
    detailTitle = Theme.text(this, "", true, 34, Theme.TEXT);
    panel.addView(detailTitle);
    detailText = add(panel, Theme.paragraph(this, "", 21, Theme.TEXT2), 16);
    detailDiagram = new Diagram(this);
    panel.addView(detailDiagram, Widgets.margins(Widgets.size(-1, 150), 0, 28, 0, 0));
    detailFacts = Widgets.column(this);
    panel.addView(detailFacts, Widgets.margins(Widgets.size(-1, -2), 0, 18, 0, 0));
    detailConstraint = add(panel, Theme.paragraph(this, "", 18, Theme.AMBER), 8);
    // A flexible spacer keeps the footer at the bottom of the panel.
    panel.addView(Widgets.space(this), new LinearLayout.LayoutParams(-1, 0, 1f));
    LinearLayout footer = Widgets.column(this);
    footer.addView(new Widgets.Rule(this, false, Theme.RULE_SOFT), Widgets.size(-1, 2));
    LinearLayout line = Widgets.row(this);
    line.addView(
        Theme.text(this, "●", true, 14, Theme.ZONAI),
        Widgets.margins(Widgets.size(-2, -2), 0, 0, 14, 0));
    line.addView(
        Theme.paragraph(
            this,
            "Takes effect when you start the game. Change it any time from this menu.",
            18,
            Theme.TEXT3),
        new LinearLayout.LayoutParams(0, -2, 1f));
    footer.addView(line, Widgets.margins(Widgets.size(-1, -2), 0, 20, 0, 0));
    panel.addView(footer);
    detailNote = footer;
  }

  /**
   * Describes the detected chip class, the chip and the second-screen mode.
   */
  private String detected() {
    String soc = SettingsStore.soc();
    return Strings.detected(Settings.socClass(soc), soc, SettingsStore.secondScreen(this));
  }

  /**
   * Restores the Cancel label unless a cancel is already under way.
   */
  private void disarmCancel() {
    cancelArmedAt = 0;
    if (cancelPrompt != null && !SetupService.status.cancelling) {
      cancelPrompt.text.setText("Cancel");
      cancelPrompt.text.setTextColor(Theme.TEXT2);
    }
  }

  /** Abandons an inspected import, removing the copy it left in storage. */
  private void discardImport() {
    File staged = importStaged;
    importStaged = null;
    if (staged != null) {
      saveWorker.execute(() -> SaveManager.delete(staged));
    }
    back();
  }

    /**
     * X button: on home it toggles skipping the menu, on Backups it deletes the focused backup,
     * and on the files step it opens the other kind of picker for romfs or exefs.
     */
    private void extra() {
        if (screen == Screen.HOME) {
            toggleSkip();
        } else if (screen == Screen.BACKUPS && chosenBackup != null && !saveBusy) {
            confirmDeleteBackup(chosenBackup);
        } else if (screen == Screen.FILES) {
            View focused = getCurrentFocus();
            Object tag = focused == null ? null : focused.getTag();
            if (tag instanceof String && ((String) tag).startsWith("pick:")) {
                String role = ((String) tag).substring(5);
                // The other picker: files when the role's default is a folder, a folder otherwise.
                if (multi(role)) pick(role, !primaryFolder(role));
            }
        }
    }

    /**
     * The page after a failed setup run, built from the last result the service stored.
     */
    private void error() {
        JSONObject result = SetupService.lastResult(this);
        // A result without a code is shown as internal.
        String code = result.optString("code", "internal");
        setupHeader("Set up your game");
        rail(4, true);
        Widgets.Panel panel = panel(590, 186, 1250, 720, true, 50, 32);
        heading(panel, "Setup stopped", 36);
        String failedStage = result.optString("stage", "");
        if (!failedStage.isEmpty()) {
            LinearLayout reason = Widgets.row(this);
            reason.addView(new Widgets.Chip(this).set(Widgets.Chip.ERROR, Strings.stage(failedStage) + " · Failed"));
            add(panel, reason, 14);
        }
        lead(panel, Strings.error(code), 14);
        String detail = result.optString("message", "");
        if (!detail.isEmpty()) {
            TextView line = add(panel, Theme.paragraph(this,
                "Details: " + detail, 17, Theme.TEXT3), 8);
            // The raw detail is capped at two lines.
            line.setMaxLines(2);
            line.setEllipsize(TextUtils.TruncateAt.END);
        }
        add(panel, Theme.paragraph(this,
            "No game files or keys are included; nothing is sent until you choose an app.",
            16, Theme.TEXT3), 8);
        if (!note.isEmpty()) {
            add(panel, Theme.paragraph(this, note, 18, Theme.AMBER), 8);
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
        // A library failure cannot be resumed, so Resume is dimmed.
        if (code.equals("library")) resume.dimmed(true);
    }

    /**
     * Time left for large transfers only, from the rate since the stage began. Example: total 2
     * GB, done 1.2 GB, 0.2 GB at stage start and 20 s elapsed give 50 MB/s, so the 0.8 GB left
     * takes 16 s.
     */
    private static String eta(SetupService.Status status) {
        if (status.total < 100000000L) return "";
        double seconds = (SystemClock.elapsedRealtime()
            - status.stageStartedAt) / 1e3d;
        long done = status.done - status.stageStartDone;
        // Nothing until more than three seconds have passed and some bytes moved, which also
        // avoids dividing by zero.
        if (seconds <= 3 || done <= 0) return "";
        double rate = done / seconds;
        long remaining = (long) ((status.total - status.done) / rate);
        return Strings.eta(remaining);
    }

    /**
     * Asks for a new zip document; the chosen uri returns through onActivityResult to writeExport.
     */
    private void exportSaves() {
        Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("application/zip")
            .putExtra(Intent.EXTRA_TITLE, SaveManager.exportName(System.currentTimeMillis()));
        try {
            startActivityForResult(create, REQ_EXPORT);
        } catch (ActivityNotFoundException e) {
            saveNote("No document picker is available on this device.", false);
        }
    }

    private void fact(String label, String value) {
        fact(label, Theme.text(this, value, false, 20, Theme.TEXT));
    }

    private void fact(String label, View value) {
        detailFacts.addView(Widgets.fact(this, label, value));
    }

    /**
     * The file step: one card per role of the chosen route, the storage line, a status line and
     * Continue, which updateFiles enables only after a passing inspection.
     */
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
        // roles() depends on the route; routes with more than two roles get smaller cards and
        // gaps.
        String[] slots = inputs.roles();
        float cardHeight = slots.length > 2 ? 112 : 150;
        float gap = slots.length > 2 ? 14 : 22;
        for (int index = 0; index < slots.length; ++index) {
            String role = slots[index];
            Widgets.Card card = new Widgets.Card(this, roleIcon(role), roleName(role),
                roleHint(role), v -> pick(role, primaryFolder(role)));
            card.setTag("pick:" + role);
            card.stateWidth(420);
            // X only applies to romfs and exefs, so its prompt shows only while one of those cards
            // has focus.
            card.setOnFocusChangeListener((v, focused) -> {
                if (otherPrompt != null && focused)
                    otherPrompt.setVisibility(multi(role) ? View.VISIBLE : View.INVISIBLE);
            });
            slotCards.put(role, card);
            panel.addView(card, Widgets.margins(Widgets.size(-1, cardHeight), 0,
                index == 0 ? 30 : gap, 0, 0));
            // Focus starts on the first card still without a file, else on Continue.
            if (primary == null && inputs.get(role).isEmpty()) primary = card;
        }
        storageLine(panel, 28);
        statusLine = add(panel, Theme.text(this, "", false, 18, Theme.TEXT2), 14);
        if (!note.isEmpty()) {
            statusLine.setText(note);
            statusLine.setTextColor(Theme.WARN);
        }
        String switchPrefix = containers
            ? "Have a decrypted RomFS and ExeFS instead? "
            : "Have an XCI/NSP and your keys instead? ";
        String switchAction = containers ? "Use a decrypted dump" : "Use game files and keys";
        SpannableString switchText = new SpannableString(switchPrefix + switchAction);
        switchText.setSpan(new UnderlineSpan(), switchPrefix.length(),
            switchText.length(), 0);
        TextView switchLink = Theme.text(this, "", false, 18, Theme.TEXT3);
        switchLink.setText(switchText);
        switchLink.setClickable(true);
        // Pops the route entry and makes route current, so chooseRoute pushes it again on its way
        // back to files and history keeps a single route entry.
        switchLink.setOnClickListener(v -> {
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
        // Kept in fields so the focus listener and updateFiles can change them later.
        otherPrompt = prompt("X", "Other way", v -> extra());
        installPrompt = prompt("+", "Install", v -> plus());
        prompts(prompt("A", "Choose", v -> selectFocused()),
            otherPrompt, backPrompt(), installPrompt);
        updateFiles();
        // A fresh files page checks the picked inputs when no check exists or is running.
        if (inspection == null && !inspecting) inspect();
    }

    /**
     * Ends the update flow with a message: disposes of the updater and replaces the history with
     * home or welcome.
     */
    private void finishAppUpdate(String message) {
        if (updater != null) {
            updater.dispose();
            updater = null;
        }
        replace(InstallState.read(this).installed() ? Screen.HOME : Screen.WELCOME);
        note = message;
        noteOk = false;
        render();
    }

    /**
     * Called when the setup service has stopped; picks the next page from the last result.
     */
    private void finished() {
        JSONObject result = SetupService.lastResult(this);
        InstallState state = InstallState.read(this);
        // A Play press stopped the run: launch the game if it can be played, otherwise carry on
        // below.
        if (playAfterStop) {
            playAfterStop = false;
            if (state.playable()) {
                SetupService.clearResult(this);
                launchGame();
                return;
            }
        }
        // No result yet: nothing to act on.
        if (!result.has("ok")) return;
        // An art build started by "Prepare second-screen art" launches the game when it succeeded;
        // otherwise home explains.
        if (Inputs.prefs(this).getBoolean(ArtPolicy.START_AFTER_BUILD, false)) {
            Inputs.prefs(this).edit().remove(ArtPolicy.START_AFTER_BUILD).apply();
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
        // A successful run; the next page depends on what the run did.
        if (result.optBoolean("ok")) {
            SetupService.clearResult(this);
            DataSize.invalidate();
            String changed = rebuilding();
            boolean wasHome = homeAfterBuild;
            homeAfterBuild = false;
            // A full run or a shaders build lifts the refused-seed state.
            if (changed == null || changed.equals("shaders")) seedRefused = false;
            // Not playable even after success: the data page shows what is missing.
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
                // Otherwise the data page reports what was rebuilt; no message leaves the note
                // empty and its tone a warning.
                String done = changed == null ? ""
                    : Strings.rebuilt(changed, state.shaderVariants());
                note = done;
                noteOk = !done.isEmpty();
                render();
            }
        } else if ("permission".equals(result.optString("code"))) {
            // Find out off the main thread which chosen files can no longer be read.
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

    /**
     * Measures every visible part of the detail panel at its fixed width and gives the diagram the
     * height left over, between a floor of u(90) and its kind's preferred height; when the text
     * leaves less than the floor, the floor wins.
     */
    private void fitDiagram(String kind) {
        int width = Theme.u(592F);
        int unbounded = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int exact = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        View[] parts = {detailTitle, detailText, detailFacts, detailConstraint, detailNote};
        int used = 0;
        for (int index = 0; index < parts.length; index++) {
            View part = parts[index];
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

    /**
     * The Save folder row: picks a folder when none is set, looks into a conflict when there is
     * one, otherwise offers replace (only when incomplete), change and turn off.
     */
    private void folderAction() {
        if (!SaveMirror.enabled(this)) {
            pickMirror();
            return;
        }
        String state = SaveMirror.status(this).state;
        if ("conflict".equals(state)) {
            inspectConflict();
            return;
        }
        List<Object[]> choices = new ArrayList<>();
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

    /**
     * Warning colour for unavailable, error or incomplete, amber for a conflict, green for any
     * other state, and plain text when the folder is off.
     */
    private int folderColor() {
        if (!SaveMirror.enabled(this)) return Theme.TEXT2;
        String state = SaveMirror.status(this).state;
        if ("unavailable".equals(state) || "error".equals(state) || "incomplete".equals(state)) {
            return Theme.WARN;
        }
        if ("conflict".equals(state)) return Theme.AMBER;
        return Theme.ZONAI;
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

    /**
     * Adds the notice and the Close the game button under a page when the lock is not free and
     * something on the page needs the game closed.
     */
    private void gameBanner() {
        // Parses as (no game controls && no held action) || game free.
        if (gameControls.isEmpty() && blockedAction == null || gameState.free()) return;
        // Without a held action, the notice names what this page would need the game closed for.
        if (blockedAction == null) blockedNeed = screen == Screen.FILES
            || screen == Screen.ERROR || screen == Screen.INTERRUPTED ? "Installing"
            : screen == Screen.STORAGE ? "Moving game data"
            : screen == Screen.DATA ? "Changing game data" : "Changing saves";
        gameNotice = Theme.paragraph(this, "", 18, Theme.AMBER);
        board.put(gameNotice, 80, 930, 1360, 70);
        closeGameAction = new Widgets.Action(this, "Close the game", false,
            v -> closeGame());
        closeGameAction.setTag("close-game");
        board.put(closeGameAction, 1840, 930, -1, -1, 1, 0);
        // On the files step, closing the game carries Continue over, so setup goes on once the
        // game has closed.
        if (blockedAction == null && screen == Screen.FILES) {
            blockedAction = () -> go(Screen.UPDATES);
            blockedNeed = "Installing";
        }
        updateGameNotice();
    }

    /**
     * Marks a control as needing the game closed. While the lock is taken it is dimmed, focusing
     * it names the blocked action, and clicking goes through needGameClosed; once free its look is
     * restored. Disabled views and dimmed rows are not registered.
     */
    private void gameControl(View view, String need, Runnable action) {
        if (!gameState.free()) {
            if (!gameControls.contains(view)) {
                if (view instanceof Widgets.Row && ((Widgets.Row) view).dimmed()
                    || !view.isEnabled()) return;
                gameControls.add(view);
                // Chains the existing focus listener, so detail panels and other page behaviour
                // stay.
                View.OnFocusChangeListener original = view.getOnFocusChangeListener();
                view.setOnFocusChangeListener((v, focused) -> {
                    if (original != null) original.onFocusChange(v, focused);
                    if (focused && !gameState.free()) {
                        blockedAction = action;
                        blockedNeed = need;
                        updateGameNotice();
                    }
                });
                // Replaces the click listener: the action then runs only with the game free and no
                // close in progress.
                view.setOnClickListener(v -> {
                    if (!closingGame && needGameClosed(need, action)) action.run();
                });
            }
            // Rows dim themselves; other views get partial opacity.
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

    /**
     * Moves forward to a page, pushing the current one unless it is a dialog, and clears the note.
     */
    private void go(Screen next) {
        if (!closingGame) blockedAction = null;
        boolean dialog = screen == Screen.CONFIRM_DELETE || screen == Screen.CHOICE
            || screen == Screen.SAVE_IMPORT || screen == Screen.SAVE_CONFLICT;
        if (screen != null && screen != next && !dialog) {
            history.push(screen);
            // Remember the focused control so returning to this screen restores it.
            View held = getCurrentFocus();
            if (held != null && held.getTag() != null) focusMemory.put(screen, held.getTag());
        }
        // Any page other than graphics ends the post-setup state.
        if (next != Screen.GRAPHICS) setupFinished = false;
        screen = next;
        note = "";
        noteOk = false;
        restoreFocus = PRIMARY;
        render();
    }

    // ---------------------------------------------------------------- graphics

    private void graphics() {
        // Outside the setup ending, the chip follows the tab: the detected device, the active
        // preset or the screen mode.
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
        // TABS, labels and icons are parallel arrays.
        for (int i = 0; i < TABS.length; i++) {
            String id = TABS[i];
            Widgets.Tab tabView = new Widgets.Tab(this, icons[i], labels[i], v -> {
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
            // Only a known chip gets a Recommended mark.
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
                // Five cards side by side at x = i * 210.8 + 73: the third starts at 494.6 and the
                // last ends at 1127.
                board.put(card, i * 210.8f + 80 - 7, 186, 210.8f, 150);
            }
            top = 356;
        } else {
            top = 186;
        }
        // The list runs from top down to y 906, so it is 550 tall under the cards and 720 without
        // them.
        Widgets.Panel panel = panel(80, top, 1040, 906 - top, false, 28, 28);
        List<String> ids = new ArrayList<>();
        if (tab.equals("performance")) {
            ids.addAll(Arrays.asList("frame_rate", "frame_gen", "render_res", "latency"));
        } else if (tab.equals("picture")) {
            ids.addAll(Arrays.asList("upscaler", "sharpness", "aa", "shadows"));
        } else {
            ids.addAll(Arrays.asList("console_mode", "native_hud", "overlay", "overlay_pos"));
            // The second-screen setting is offered only on devices with a built-in second display.
            if (SettingsStore.secondaryDisplay(this)) ids.add("second_screen");
        }
        for (String id : ids) {
            settingRow(panel, id);
        }
        detailPanel();
        if (setupFinished) {
            String preset = settings.preset();
            // Falls back to the balanced card when the current preset has no card of its own. Only
            // the performance tab has cards; the others start on their first row.
            primary = presetCards.isEmpty() ? settingRows.get(ids.get(0))
                    : presetCards.get(presetCards.containsKey(preset) ? preset : "balanced");
            Widgets.Action start = new Widgets.Action(this, "Start game", true, v -> startGame());
            start.setTag("start");
            board.put(start, 1100, 886, -1, -1, 1, 1);
        } else {
            primary = settingRows.get(ids.get(0));
        }
        refreshSettings();
        // The picture tab adjusts with the d-pad, so its prompt says so.
        prompts(prompt("Y", "Defaults", v -> defaults()),
                prompt(tab.equals("picture") ? "dpad" : "A", tab.equals("picture") ? "Adjust" : "Change",
                        v -> selectFocused()),
                backPrompt(), startPrompt());
    }

    /** Whether a physical gamepad or d-pad is connected. */
    private static boolean hasGamepad() {
        // Virtual devices are skipped; any real gamepad or d-pad counts.
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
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
        // Returns the chip so the page can update it later, or null when there is no status.
        LinearLayout bar = Widgets.row(this);
        bar.addView(new Widgets.Icon(this, icon, Theme.TEXT), Widgets.size(30, 30));
        bar.addView(Theme.text(this, title, true, 30, Theme.TEXT),
                Widgets.margins(Widgets.size(-2, -2), 18, 0, 0, 0));
        board.put(bar, 60, 94, -1, -1, 0, 2);
        board.put(new Widgets.Rule(this, false, Theme.RULE), 60, 150, 1800, 9);
        if (status == null) return null;
        Widgets.Chip chip = new Widgets.Chip(this).set(tone, status);
        board.put(chip, 1860, 94, -1, -1, 1, 2);
        return chip;
    }

    private TextView heading(LinearLayout layout, String text, float size) {
        return add(layout, Theme.text(this, text, true, size, Theme.TEXT), 0);
    }

    /** The emblem with the wordmark and the line below it. */
    private void hero(float top) {
        board.put(new Widgets.Emblem(this), 270, top, 340, 340);
        TextView wordmark = Theme.text(this, "TotK Native", true, 64, -791340);
        wordmark.setLetterSpacing(0.14f);
        wordmark.setShadowLayer(Theme.f(24), 0, 0, 787539646);
        board.put(wordmark, 440, top + 374, -1, -1, 2, 0);
        TextView tagline = Theme.text(this, "UNOFFICIAL ANDROID PORT", false, 21, Theme.TEXT3);
        tagline.setLetterSpacing(0.32f);
        board.put(tagline, 440, top + 470, -1, -1, 2, 0);
    }

    // ---------------------------------------------------------------- home

    private void home() {
        // The main menu beside the emblem: status chips and notes on the left, menu rows on the
        // right whose captions carry their own state.
        InstallState state = InstallState.read(this);
        boolean storageOnline = StorageLocation.available(this);
        // Lost file access is a kind of offline storage with its own fix.
        boolean accessLost = !storageOnline && StorageLocation.accessLost(this);
        // Installed data without a finished shader seed cannot be started.
        boolean shadersNeeded = storageOnline && state.installed() && (!state.done("shaders") || seedRefused);

        hero(170);

        // Chips are laid out two to a row, so five chips make rows of 2, 2 and 1.
        List<Widgets.Chip> chips = new ArrayList<>();
        if (!storageOnline) {
            chips.add(new Widgets.Chip(this).set(Widgets.Chip.WARN,
                    accessLost ? "All files access is off" : "Game data not available"));
        } else {
            chips.add(new Widgets.Chip(this).set(Widgets.Chip.OK, "Game 1.4.3 installed"));
            chips.add(shadersNeeded
                    ? new Widgets.Chip(this).set(Widgets.Chip.WARN, "Shaders not built")
                    : new Widgets.Chip(this).set(Widgets.Chip.OK, Strings.shadersReady(state.shaderVariants())));
            if (state.done("companion") && SettingsStore.secondaryDisplay(this)) {
                chips.add(new Widgets.Chip(this).set(Widgets.Chip.OK, "Second screen ready"));
            }
        }
        if (pulledChip) {
            chips.add(new Widgets.Chip(this).set(Widgets.Chip.OK, "Saves updated from your save folder"));
        }
        if (gameError != null) chips.add(new Widgets.Chip(this).set(Widgets.Chip.WARN, "The game stopped"));
        // Chips are laid out two to a row.
        LinearLayout chipRows = Widgets.column(this);
        chipRows.setGravity(Gravity.CENTER_HORIZONTAL);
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
            TextView detail = Theme.paragraph(this, Strings.gameStopped(gameError), 19, Theme.AMBER);
            detail.setGravity(Gravity.CENTER_HORIZONTAL);
            chipRows.addView(detail, Widgets.margins(Widgets.size(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
                    0, 18, 0, 0));
        }
        if (!storageOnline) {
            String what = StorageLocation.label(this);
            TextView problem = Theme.paragraph(this,
                    accessLost ? Strings.accessLost(what) : Strings.missingVolume(what), 19, Theme.AMBER);
            problem.setGravity(Gravity.CENTER_HORIZONTAL);
            chipRows.addView(problem, Widgets.margins(Widgets.size(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
                    0, 18, 0, 0));
        }
        if (shadersNeeded) {
            TextView shaderNote = Theme.paragraph(this, seedRefused && state.done("shaders")
                            ? "The game was not started: its shader seed is missing or empty, so it would "
                            + "show a black screen. Build shaders, then start the game."
                            : "The game draws nothing without its shader seed, which was never built or "
                            + "did not finish. Build shaders to finish setup.",
                    19, Theme.AMBER);
            shaderNote.setGravity(Gravity.CENTER_HORIZONTAL);
            chipRows.addView(shaderNote, Widgets.margins(Widgets.size(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
                    0, 18, 0, 0));
        }
        if (!note.isEmpty()) {
            TextView noteText = Theme.paragraph(this, note, 19, Theme.AMBER);
            noteText.setGravity(Gravity.CENTER_HORIZONTAL);
            chipRows.addView(noteText, Widgets.margins(Widgets.size(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
                    0, 18, 0, 0));
        }
        board.put(chipRows, 440, 700, 700, -1, 2, 0);

        // The menu panel. Each row carries its own state as a caption.
        Widgets.Panel menu = panel(880, 150, 920, 740, true, 56, 50);
        TextView heading = Theme.text(this, "MAIN MENU", true, 22, Theme.TEXT3);
        heading.setLetterSpacing(0.28f);
        menu.addView(heading, Widgets.margins(Widgets.size(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT), 6, 6, 0, 22));
        String driverLine = gameFile("driver.so").isFile()
                ? "Custom driver \u00b7 " + Inputs.prefs(this).getString("driverName", "driver.so")
                : "Bundled Turnip driver";
        Widgets.Row start;
        // With shaders missing, the first row builds them and returns home afterwards.
        if (shadersNeeded) {
            start = homeItem(menu, "home:start", "refresh", "Build shaders",
                    "Needed to start the game \u00b7 takes a few minutes",
                    v -> buildStage("shaders", true), 88, 8);
        } else {
            String startCaption = accessLost ? "Allow All files access to continue"
                    : !storageOnline ? "Insert the card with the game data" : "Continue from your saves";
            start = homeItem(menu, "home:start", "play", "Start game", startCaption, v -> {
                if (accessLost) {
                    openAccessSettings();
                } else {
                    startGame();
                }
            }, 88, 8);
            start.value(Theme.text(this, driverLine, false, 18, Theme.TEXT3));
            // Start dims when storage is gone for a reason other than file access; with access
            // lost it opens the settings instead.
            start.dimmed(!storageOnline && !accessLost);
        }
        homeItem(menu, "home:graphics", "gfx", "Graphics",
                Strings.graphicsSummary(settings),
                v -> {
                    tab = "performance";
                    go(Screen.GRAPHICS);
                }, 88, 8);
        homeItem(menu, "home:controls", "controls", "Controls & audio",
                Strings.controlsSummary(settings), v -> go(Screen.CONTROLS), 88, 8);
        homeItem(menu, "home:saves", "save", "Saves",
                Strings.savesSummary(liveSlots == null ? 0 : liveSlots.size(),
                        liveSlots == null ? 0L : SaveManager.newest(liveSlots), folderSummary()),
                v -> go(Screen.SAVES), 88, 8);
        homeItem(menu, "home:data", "data", "Game data",
                storageOnline ? Strings.dataSummary(Strings.size(dataBytes()), SettingsStore.secondaryDisplay(this),
                        state.done("companion"), state.artOutdated(), state.done("shaders"))
                        : StorageLocation.label(this) + " \u00b7 not available",
                v -> go(Screen.DATA), 88, 8);
        homeItem(menu, "home:about", "about", "About", "Version, open-source licences",
                v -> go(Screen.ABOUT), 88, 0);
        // Focus starts on the first row.
        primary = start;

        // Ask about moving the game data once per activity, and not while setup is running.
        if (storageOnline && !migrationAsked && !SetupService.status.running
                && StorageLocation.migrationPending(this, state.installed())) {
            migrationAsked = true;
            // Posted, so the question opens after this render completes.
            main.post(this::askMigration);
        }

        LinearLayout launch = Widgets.row(this);
        launch.addView(new Widgets.Key(this, "X", 38));
        launch.addView(Theme.text(this, "Open the game directly next time", false, 20, Theme.TEXT2),
                Widgets.margins(Widgets.size(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT), 14, 0, 14, 0));
        // Kept in a field so toggleSkip can flip it from X.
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
        // Presses on a dimmed row are dropped here, before the action.
        Widgets.Row row = new Widgets.Row(this, label, caption, 30, 19).icon(icon, 62, 30);
        row.setTag(tag);
        row.setOnClickListener(v -> {
            if (!row.dimmed()) action.onClick(v);
        });
        menu.addView(row, Widgets.rowParams(height, gap));
        return row;
    }

    // ----------------------------------------------------------- import

    private void importPreview() {
        // Preview of a staged import; nothing changes until Replace.
        header("save", "Import saves", Widgets.Chip.OK, "Checked \u00b7 nothing changed yet");
        Widgets.Panel preview = panel(80, 186, 1040, 720, true, 50, 44);
        heading(preview, Strings.importFound(importSlots.size()), 36);
        lead(preview, Strings.importLead(importSource, SaveManager.newest(importSlots),
                liveSlots == null ? 0 : liveSlots.size()), 12);
        add(preview, Theme.text(this, Strings.files(importFiles), false, 19, Theme.TEXT3), 12);
        preview.addView(Widgets.space(this), new LinearLayout.LayoutParams(-1, 0, 1));
        Widgets.Row replace = listRow(preview, "import:replace", "Replace my saves",
                "Import this save set", 86, 10);
        replace.labelColor(Theme.AMBER);
        replace.setOnClickListener(v -> confirmImport());
        // Replace needs the game closed.
        gameControl(replace, "Replacing saves", this::confirmImport);
        Widgets.Row keep = listRow(preview, "import:keep", "Keep my saves", "Nothing is changed", 86, 0);
        keep.setOnClickListener(v -> discardImport());
        savesDetail();
        showSlots(Strings.importFound(importSlots.size()), slotsLine(importSlots), importSlots);

        // Focus starts on the option that changes nothing.
        primary = keep;
        // Back discards the staged copy, as Keep does.
        prompts(prompt("A", "Select", v -> selectFocused()), prompt("B", "Back", v -> discardImport()));
    }

    /** Runs the native inspection of the chosen inputs off the UI thread. */
    private void inspect() {
        // Without the native library nothing can be checked; the cards say so.
        if (!InstallState.libraryAvailable()) {
            inspecting = false;
            updateFiles();
            return;
        }
        // Each run takes a new generation, and only the newest result is applied.
        final int generation = ++inspectGeneration;
        inspecting = true;
        updateFiles();
        // The worker reads the inputs captured here, even if the field is replaced meanwhile.
        Inputs source = inputs;
        worker.execute(() -> {
            JSONObject result;
            try (Inputs.Opened opened = source.open(this, false, null)) {
                result = new JSONObject(NativeSetup.inspect(opened.request.toString()));
                // Roles whose files could not be opened turn the result into a failure listing
                // them, which roleLost reads.
                if (!opened.lostRoles.isEmpty()) {
                    result.put("ok", false).put("lost", new JSONArray(opened.lostRoles));
                }
            } catch (JSONException | RuntimeException | LinkageError ignored) {
                result = new JSONObject();
            }
            JSONObject checked = result;
            main.post(() -> {
                if (generation != inspectGeneration) return;
                inspecting = false;
                inspection = checked;
                updateFiles();
            });
        });
    }

    /** Checks the save mirror for a conflict; without one, syncs it. */
    private void inspectConflict() {
        // Looks again before showing a conflict; when none exists any more, a manual sync runs
        // instead.
        saveWorker.execute(() -> {
            SaveMirror.Result result = SaveMirror.inspectConflict(this);
            main.post(() -> {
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
        // The progress page: a ring with overall progress, a list of stages, and prompts to play
        // early or cancel; updateInstall fills them.
        String kind = rebuilding();
        InstallState state = InstallState.read(this);
        // A companion-only run on outdated art is an art update.
        artUpdate = kind != null && kind.equals("companion") && state.artOutdated();
        // A rebuild is a run of one paired stage that is already done (or outdated art); a shaders
        // run after a refused seed counts as a first build.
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
        panel.addView(Widgets.space(this), new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout footer = Widgets.row(this);
        footer.addView(new Widgets.Key(this, "i", 30));
        footer.addView(extrasNote = Theme.paragraph(this, SetupService.moving()
                ? "If the app closes, the game data stays where it was; start the move again from Game data."
                : "If the app closes, setup continues from the last finished step.", 19,
                Theme.TEXT2), Widgets.margins(new LinearLayout.LayoutParams(0, -2, 1),
                14, 0, 0, 0));
        panel.addView(footer);

        // The label depends on whether art is being rebuilt; the prompt is shown only while art is
        // the last work left.
        playPrompt = prompt("+", "companion".equals(kind) && rebuildAgain
                    ? "Play now" : "Play without second-screen art", v -> playNow());
        cancelPrompt = prompt("B", "Cancel", v -> cancelPressed());
        prompts(playPrompt, cancelPrompt);
        // Fills the rows now instead of waiting for the pump.
        updateInstall();
    }

  // Installs a picked Vulkan driver (.zip or .so) as driver.so while the game
  // is closed, and stores its name.
  private void installDriver(final Uri uri) {
    // Installs a picked driver as driver.so on worker under the game lock, then reports on the
    // data page.
    if (!needGameClosed("Changing the driver", () -> installDriver(uri))) {
      return;
    }
    final ContentResolver resolver = getContentResolver();
    worker.execute(
        () -> {
          // The display name goes to DriverImport, which returns the name to store.
          final String displayName = Inputs.describe(resolver, uri).name;

          final File destination = gameFile("driver.so");
          // Prefer direct file access; fall back to the content resolver.
          final File direct = FileAccess.directFile(this, uri, -1);

          String error;
          try (final GameLock.Hold lock = GameLock.hold(getFilesDir())) {
            lock.requireFree();
            final InputStream input =
                direct != null ? new java.io.FileInputStream(direct) : resolver.openInputStream(uri);
            // The resolver may give null for a uri it cannot open.
            if (input == null) throw new IOException("unreadable");
            final String installed =
                DriverImport.install(
                    input,
                    destination,
                    new File(getCacheDir(), "driver-import.zip.tmp"),
                    displayName);
            Inputs.prefs(this).edit().putString("driverName", installed).apply();
            error = null;
          } catch (DriverImport.Invalid invalid) {
            // The message depends on whether the rejected file was a zip.
            error =
                invalid.zip
                    ? "That zip has no usable driver. Its meta.json must name an existing libraryName, or it must contain exactly one .so (64-bit ARM, up to 128 MiB; at most 256 entries)."
                    : "That file is not a Vulkan driver: pick a Turnip .zip (AdrenoTools) or its .so (64-bit ARM).";
          } catch (IOException | SecurityException cannotRead) {
            error = Strings.gameLockError(cannotRead.toString());
          }
          final String result = error;
          main.post(
              () -> {
                // Success clears the note; the page redraws only if it is still the data page.
                note = result == null ? "" : result;
                if (screen == Screen.DATA) {
                  render();
                }
              });
        });
  }

  // The screen shown when a previous setup run was interrupted.
  private void interrupted() {
    // Shown when the service left a job marked active without running; its rows resume, change
    // files or open game data.
    setupHeader("Set up your game");
    rail(4, false);
    Widgets.Panel body = setupMain();
    heading(body, "Setup was interrupted", 36f);
    lead(
        body,
        "The app was closed while setting up. Finished steps are kept; resume to continue.",
        14f);
    if (!note.isEmpty()) {
      add(body, Theme.paragraph(this, note, 18, Theme.AMBER), 8f);
    }
    body.addView(Widgets.space(this), new LinearLayout.LayoutParams(-1, 0, 1));
    resumeRows(body);
  }

  // Whether the path is itself a symbolic link; the link is not followed.
  private static boolean isLink(final File file) {
    return Files.isSymbolicLink(file.toPath());
  }

  private static boolean isPair(final String stage) {
    // Whether the stage is one of InstallState.PAIR, which updateInstall tracks through lanes and
    // rebuilding() treats as a single rebuild.
    return Arrays.asList(InstallState.PAIR).contains(stage);
  }

  private void launchGame() {
    launchGame(false);
  }

  // force starts the game even when the settings could not be written.
  private void launchGame(boolean force) {
    // Without a usable seed, go back home instead of starting.
    final InstallState snapshot = InstallState.read(this);
    // An unusable seed would leave the game drawing nothing, so the start is refused and home
    // shows why.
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
        Inputs.prefs(this).getBoolean(ArtPolicy.DECLINED, false))) {
      // The offer is a page, so a launch from a skipped menu builds the UI first.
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
              Inputs.prefs(this).edit().putBoolean(ArtPolicy.START_AFTER_BUILD, true).apply();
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
                  Inputs.prefs(this).edit().putBoolean(ArtPolicy.DECLINED, true).apply();
                  // Declining is stored and the launch repeats, which no longer offers the art.
                  launchGame(force);
                }
          });
      return;
    }

    // When the menu was skipped, showUi never ran, so the settings may not be loaded yet.
    if (settings == null) settings = SettingsStore.load(this);
    final String envError = SettingsStore.writeEnv(this, settings);
    // A failed settings write stops the start on the Save error page unless forced; it re-renders
    // when already there so the new reason shows.
    if (envError != null && !force) {
      this.envError = envError;
      if (!ui) showUi();
      if (screen == Screen.SAVE_ERROR) render();
      else go(Screen.SAVE_ERROR);
      return;
    }

    // Start the game under the game lock.
    gameError = null;
    // GameLock.start runs GameLaunch.start with the lock recorded for this process; any failure
    // keeps the menu open with a note.
    try {
      GameLock.start(
          getFilesDir(),
          System.currentTimeMillis(),
          android.os.Process.myPid(),
          () -> GameLaunch.start(this));
    } catch (IOException | RuntimeException e) {
      if (!ui) showUi();
      showNote(Strings.gameLockError(e.toString()));
      return;
    }
    // The menu closes after a start, without a transition.
    finish();
    overridePendingTransition(0, 0);
  }

  // Starts the setup service for the given stages (null: all) and shows its progress.
  private void launchService(final String[] stages) {
    // A full run on a fresh install asks about the art again; only a
    // companion-only run keeps the request to start after the art.
    if (stages == null && !InstallState.read(this).anyDone()) {
      // With nothing done yet, a full run clears an earlier art decline.
      Inputs.prefs(this).edit().remove(ArtPolicy.DECLINED).apply();
    }
    // Any run other than exactly the companion stage drops the start-after-build request.
    if (stages == null || stages.length != 1 || !"companion".equals(stages[0])) {
      Inputs.prefs(this).edit().remove(ArtPolicy.START_AFTER_BUILD).apply();
    }
    // Clears the cached state and the last result, starts the service, and records the stages so
    // the progress page lists them.
    installSnapshot = null;
    SetupService.clearResult(this);
    SetupService.start(this, stages);
    SetupService.status.stages = stages;
    replace(Screen.INSTALL);
  }

  private TextView lead(final LinearLayout parent, final String text, final float beforeDp) {
    return add(parent, Theme.paragraph(this, text, 21, Theme.TEXT2), beforeDp);
  }

  // The asset's text (or the asset name when it cannot be read), with single
  // line breaks joined.
  private String licenceBody(final String asset) {
    // Example for the join below: "a\nb\n\nc" becomes "a b\n\nc"; carriage returns are removed
    // first so CRLF line ends join the same way.
    String raw;
    try (InputStream in = getAssets().open(asset)) {
      raw = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    } catch (IOException absent) {
      raw = asset;
    }
    // One newline inside a sentence is only a wrap and joins to a space; a blank
    // line (or more) separates the paragraphs and survives intact.
    return raw.replace("\r", "").replaceAll("(?<!\n)\n(?!\n)", " ");
  }

  /**
   * Lists .txt assets under licenses, then under fonts; a folder that cannot be listed is skipped.
   */
  private List<String> licenceFiles() {
    final List<String> files = new ArrayList<>();
    // Licence texts, then font licences.
    for (String directory : new String[] {"licenses", "fonts"}) {
      try {
        String[] names = getAssets().list(directory);
        if (names != null) {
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
    // The full text sits in a focusable scroll view, so the d-pad scrolls it.
    header("book", licenceTitle(licence), 0, null);
    Widgets.Panel frame = panel(80f, 186f, 1760f, 720f, true, 56f, 40f);
    frame.setClipChildren(true);

    ScrollView viewport = new ScrollView(this);
    viewport.setVerticalScrollBarEnabled(true);
    viewport.addView(Theme.paragraph(this, licenceBody(licence), 19, Theme.TEXT2));
    viewport.setFocusable(true);
    viewport.setTag("licence:text");
    viewport.setDefaultFocusHighlightEnabled(false);
    frame.addView(viewport, new LinearLayout.LayoutParams(-1, -1));
    primary = viewport;

    prompts(backPrompt());
  }

  /**
   * Example: "licenses/some_lib-2.txt" gives "some lib 2".
   */
  private static String licenceTitle(String asset) {
    // File name without folder and .txt, with '_' and '-' as spaces.
    String base = asset.substring(asset.lastIndexOf('/') + 1).replaceFirst("\\.txt$", "");
    return base.replace('_', ' ').replace('-', ' ');
  }

  // Licences: a list on the left, the focused entry's text in the detail panel.
  private void licences() {
    // One row per licence file; focus previews the text in the detail panel, A opens it in full.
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
            // The preview is cut at 900 characters.
            detailText.setText(preview.length() > 900 ? preview.substring(0, 900) + "…" : preview);
            detailText.setTextSize(0, Theme.f(17));
          });
      if (primary == null) primary = item;
    }
    prompts(prompt("A", "Open", v -> selectFocused()), backPrompt(), startPrompt());
  }

  /**
   * A tagged row added with its height and the gap after it; the tag feeds focus memory and
   * restoration.
   */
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
    // Reads slots (decoding captions) and backups off the main thread; the result redraws the
    // pages that show saves.
    final File dataDir = getFilesDir();
    saveWorker.execute(
        () -> {
          final List<SaveManager.Slot> slots = SaveManager.slots(SaveManager.existingRoot(dataDir));
          for (SaveManager.Slot slot : slots) decodeCaption(slot);
          final List<SaveManager.Backup> snapshots =
              SaveManager.backups(SaveManager.backupsDir(dataDir));
          main.post(
              () -> {
                liveSlots = slots;
                backupList = snapshots;
                if (chosenBackup != null) {
                  // Re-pick the chosen backup from the fresh list.
                  SaveManager.Backup same = null;
                  for (SaveManager.Backup one : snapshots) {
                    if (one.dir.equals(chosenBackup.dir)) same = one;
                  }
                  chosenBackup = same;
                }
                // Only these pages show slot counts or backups.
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
    // Forgets the unreadable roles, clears the result, and lands on the files step with welcome
    // and route below and the permission error as the note.
    ContentResolver resolver = getContentResolver();
    for (String key : missing) {
      inputs.set(resolver, key, new ArrayList<>(), new ArrayList<>());
    }
    SetupService.clearResult(this);
    inspection = null;
    history.clear();
    history.push(Screen.WELCOME);
    history.push(Screen.ROUTE);
    screen = Screen.FILES;
    restoreFocus = PRIMARY;
    note = Strings.error("permission");
    render();
  }

  // Whether the last inspection lists this role as lost.
  private boolean roleLost(String key) {
    final JSONArray lost = inspection == null ? null : inspection.optJSONArray("lost");
    if (lost == null) return false;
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
    // Only for settings requests, with no close in progress, on devices with a secondary display.
    if (!request.getBooleanExtra(EXTRA_SETTINGS, false)
        || closingGame
        || !SettingsStore.secondaryDisplay(this)) {
      return false;
    }
    // Already on the default display: nothing to move.
    if (getDisplay() == null || getDisplay().getDisplayId() == Display.DEFAULT_DISPLAY) {
      settingsMoving = false;
      return false;
    }
    // A move is already in flight.
    if (settingsMoving) return false;
    try {
      settingsMoving = true;
      ActivityManager manager = getSystemService(ActivityManager.class);
      if (manager == null) throw new IllegalStateException("Activity manager unavailable");
      // Finds this activity's own task and starts the request in it on the default display as
      // single-top; any failure clears the flag, and the caller then carries on normally.
      for (ActivityManager.AppTask task : manager.getAppTasks()) {
        if (task.getTaskInfo().taskId != getTaskId()) continue;
        task.startActivity(
            this,
            new Intent(request)
                .putExtra(EXTRA_COLD_SETTINGS, !ui)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            ActivityOptions.makeBasic()
                .setLaunchDisplayId(Display.DEFAULT_DISPLAY)
                .toBundle());
        return true;
      }
      throw new IllegalStateException("Settings task unavailable");
    } catch (RuntimeException unavailable) {
      settingsMoving = false;
      Log.w("TotkSetup", "Could not move Settings to the main display", unavailable);
      return false;
    }
  }

  /**
   * Roles that may take several files.
   */
  private static boolean multi(String key) {
    return key.equals("romfs") || key.equals("exefs");
  }

  // True when the game is not running; otherwise remembers the action for a
  // retry and shows why it is blocked.
  private boolean needGameClosed(final String need, final Runnable again) {
    // Re-reads the lock; when not free, it stores the retry and what it needs, then redraws so the
    // banner and its close button appear.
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
    // Example: with code done but romfs not, a full run needs inputs; a run of only paired stages
    // does not.
    final InstallState state = InstallState.read(this);
    if (state.done("code") && state.done("romfs")) return false;
    if (stages != null
        && Arrays.asList(InstallState.PAIR).containsAll(Arrays.asList(stages))) {
      return false;
    }
    return true;
  }

  // Offers a pending app update once, on the home screen.
  private void offerPendingUpdate() {
    // Not while an explicit update request is in the intent, which requestedUpdate handles.
    if (pendingAsked || screen != Screen.HOME || getIntent().getBooleanExtra(EXTRA_UPDATE, false)) {
      return;
    }
    final String latest = pendingUpdate();
    if (latest == null) return;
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

  /**
   * Tries the app's own access settings first, then a general fallback; onActivityResult ignores
   * the return.
   */
  private void openAccessSettings() {
    try {
      startActivityForResult(FileAccess.settingsIntent(this), REQ_ACCESS);
    } catch (ActivityNotFoundException missing) {
      try {
        startActivityForResult(FileAccess.settingsFallback(), REQ_ACCESS);
      } catch (ActivityNotFoundException absent) {
        showNote("The All files access settings are not available on this device.");
      }
    }
  }

  // Each option: key, title, detail, a flag and the action to run.
  private void openChoice(
      String icon, String header, String title, String body, Object[]... options) {
    // Fills the single choice dialog and opens it; a null body shows none.
    choiceIcon = icon;
    choiceHeader = header;
    choiceTitle = title;
    choiceBody = body == null ? "" : body;
    choiceOptions.clear();
    choiceOptions.addAll(Arrays.asList(options));
    go(Screen.CHOICE);
  }

  private void openConflict(SaveMirror.Result result) {
    conflict = result;
    go(Screen.SAVE_CONFLICT);
  }

  // Opens the settings from the running game.
  public static void openOnGame(final Activity game) {
    // Opens this menu from the running game; EXTRA_GAME_TASK keeps settingsOverGame from sending
    // it back.
    game.startActivity(
        new Intent(game, SetupActivity.class)
            .setAction(Intent.ACTION_VIEW)
            .putExtra(EXTRA_SETTINGS, true)
            .putExtra(EXTRA_GAME_TASK, true));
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
    // The pending update's version as UpdateRules reports it for this app's version, or null.
    return UpdateRules.pending(getFilesDir(), Updates.version(this));
  }

  // Opens the picker for a role: a folder tree, or documents (several at once
  // for romfs and exefs).
  private void pick(final String key, final boolean folder) {
    // Example: romfs files use 100 + 0 * 2 + 0 = 100, and a keys file (index 4) uses 108.
    final int index = Arrays.asList(ALL_ROLES).indexOf(key);
    Intent intent;
    if (folder) {
      intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
    } else {
      intent =
          new Intent(Intent.ACTION_OPEN_DOCUMENT)
              .addCategory(Intent.CATEGORY_OPENABLE)
              .setType("*/*");
      if (multi(key)) {
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
      }
    }
    // Persistable read grants let the picked uris be opened again after the app restarts.
    intent.addFlags(
        Intent.FLAG_GRANT_READ_URI_PERMISSION
            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
    final int request = REQ_PICK + index * 2 + (folder ? 1 : 0);
    try {
      startActivityForResult(intent, request);
    } catch (ActivityNotFoundException absent) {
      if (statusLine != null) {
        statusLine.setText("No document picker is available on this device.");
      }
    }
  }

  // Picks a Vulkan driver file once the game is closed.
  private void pickDriver() {
    // The driver may only change while the game is closed; the retry reopens the picker.
    if (!needGameClosed("Changing the driver", this::pickDriver)) return;
    final Intent intent =
        new Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*");
    try {
      startActivityForResult(intent, REQ_DRIVER);
    } catch (ActivityNotFoundException absent) {
      showNote("No document picker is available on this device.");
    }
  }

  // Picks saves to import once the game is closed: a folder when tree is true,
  // a single file otherwise.
  private void pickImport(final boolean tree) {
    if (!needGameClosed("Importing saves", () -> pickImport(tree))) return;
    // Leaves the source dialog before the picker opens.
    if (screen == Screen.CHOICE) back();
    Intent intent =
        tree
            ? new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
            : new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*");
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    final int request = tree ? REQ_IMPORT_TREE : REQ_IMPORT_ZIP;
    try {
      startActivityForResult(intent, request);
    } catch (ActivityNotFoundException absent) {
      saveNote("No document picker is available on this device.", false);
    }
  }

  // Picks the save mirror folder, with persistable read and write access.
  private void pickMirror() {
    // Write and persistable grants, since the folder is written long after this pick.
    Intent intent =
        new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
            .addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
    try {
      startActivityForResult(intent, REQ_MIRROR);
    } catch (ActivityNotFoundException absent) {
      saveNote("No document picker is available on this device.", false);
    }
  }

  // Cache key for a picture file: its path and modification time.
  private static String pictureKey(File file) {
    // The modification time changes when a save rewrites the caption, so a new picture is decoded.
    return file.getPath() + ":" + file.lastModified();
  }

  // Plays now; while the setup service runs, stops it first and plays afterwards.
  private void playNow() {
    // Outside a run, + just plays when possible.
    if (!SetupService.status.running) {
      if (InstallState.read(this).playable()) launchGame();
      return;
    }
    // Only while the early-play prompt is visible and not used yet.
    if (playPrompt == null
        || playPrompt.getVisibility() != View.VISIBLE
        || !playPrompt.isEnabled()) {
      return;
    }
    // Playing before the art is built declines the art offer.
    if (!InstallState.read(this).done("companion") && !InstallState.read(this).artOutdated())
      Inputs.prefs(this).edit().putBoolean(ArtPolicy.DECLINED, true).remove(ArtPolicy.START_AFTER_BUILD).apply();
    // Stops the run; finished() sees playAfterStop and launches.
    playAfterStop = true;
    playPrompt.text.setText("Stopping the second-screen art…");
    playPrompt.setEnabled(false);
    SetupService.cancel(this);
  }

  // The + button: starts the game on menu screens, otherwise runs the current
  // screen's main action.
  private void plus() {
    // + button: Start on menu pages, otherwise the page's main action.
    if (menuScreen()) {
      startGame();
      return;
    }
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

  /**
   * exefs defaults to a folder pick; romfs defaults to files.
   */
  private static boolean primaryFolder(String key) {
    return key.equals("exefs");
  }

  private Widgets.Prompt prompt(final String button, final String label, final View.OnClickListener onClick) {
    return new Widgets.Prompt(this, button, label, onClick);
  }

    private void prompts(Widgets.Prompt... prompts) {
        // Null prompts are skipped; prompts after the first are spaced 40 apart in a bar anchored
        // at the bottom right.
        LinearLayout bar = Widgets.row(this);
        for (Widgets.Prompt prompt : prompts) {
            if (prompt == null) continue;
            bar.addView(prompt, Widgets.margins(Widgets.size(-2, -2),
                    bar.getChildCount() == 0 ? 0 : 40, 0, 0, 0));
        }
        board.put(bar, 1850, 1026, -1, -1, 1, 1);
    }

    /**
     * Publishes a single dynamic Settings shortcut that opens this menu with EXTRA_SETTINGS; an
     * existing one with the same flags is kept, and errors from the shortcut service are ignored.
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
                .putExtra(EXTRA_SETTINGS, true).addFlags(flags);
        ShortcutInfo info = new ShortcutInfo.Builder(this, "menu").setShortLabel("Settings")
                .setIcon(Icon.createWithBitmap(shortcutGlyph())).setIntent(intent).build();
        try {
            shortcuts.setDynamicShortcuts(Arrays.asList(info));
        } catch (RuntimeException ignored) {
        }
    }

    /** The setup step list; steps before {@code current} are done, the current one may need attention. */
    private void rail(int current, boolean attention) {
        // Six steps; current counts the finished ones, so rail(2) marks storage and route done and
        // Choose your files current.
        Widgets.Panel panel = panel(80, 186, 470, 720, false, 40, 44);
        List<String[]> steps = new ArrayList<>();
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
            // With attention the current step is flagged, as on the error page, where rail(4,
            // true) flags Prepare.
            if (number < current + 1) state = 2;
            else if (number == current + 1) state = attention ? 3 : 1;
            else state = 0;
            String[] step = steps.get(index);
            panel.addView(new Widgets.Step(this, number, step[0], step[1], state, index == steps.size() - 1),
                    Widgets.size(-1, 104));
        }
    }

    /**
     * The single paired stage the current job rebuilds, or null for a full run, a move or several
     * stages.
     */
    private static String rebuilding() {
        String[] stages = SetupService.status.stages;
        if (stages != null && stages.length == 1 && isPair(stages[0])) return stages[0];
        return null;
    }

    /**
     * Redraws only when the lock state changed, or for an error when its reason changed.
     */
    private void refreshGameState() {
        GameLock.Result next = InstallState.gameState(this);
        boolean changed = next.state != gameState.state
                || next.state == GameLock.State.ERROR && !next.reason.equals(gameState.reason);
        gameState = next;
        if (!changed || !ui) return;
        // The progress page does not react to lock changes.
        if (screen == Screen.INSTALL) return;
        // A freed lock forgets the held action unless a close is running, which runs it itself.
        if (next.free() && !closingGame) blockedAction = null;
        render();
    }

    /**
     * Updates rows, preset cards and detail in place after a settings change.
     */
    private void refreshSettings() {
        for (Map.Entry<String, Widgets.Row> entry : settingRows.entrySet()) {
            String key = entry.getKey();
            Widgets.Row row = entry.getValue();
            // The value control is the row's last child, placed there by settingRow.
            View control = row.getChildAt(row.getChildCount() - 1);
            // The sharpness row drives whichever key the active upscaler uses; with none, it shows
            // the FSR value dimmed.
            if (key.equals("sharpness")) {
                String sharpnessKey = settings.sharpnessKey();
                ((Widgets.Slider) control).set(settings.number(sharpnessKey == null ? "sharpness_fsr" : sharpnessKey));
                row.dimmed(sharpnessKey == null);
                row.hint.setText(sharpnessKey == null ? "Needs an upscaler (FSR 1 or Snapdragon GSR)"
                        : Strings.optionHint("sharpness_fsr"));
                continue;
            }
            Settings.Option option = Settings.option(key);
            // Selectors show dots for up to six values, none for longer lists.
            int shown = option.values.length <= 6 ? option.values.length : 0;
            ((Widgets.Selector) control)
                    .set(Strings.valueName(key, settings.get(key)), shown, option.index(settings.get(key)));
            // Latency dims when frame generation sets it.
            if (!key.equals("latency")) continue;
            row.dimmed(settings.latencyLocked());
            row.hint.setText(settings.latencyLocked() ? "Set by frame generation" : Strings.optionHint(key));
        }
        String preset = settings.preset();
        for (Map.Entry<String, Widgets.PresetCard> entry : presetCards.entrySet()) {
            entry.getValue().active(entry.getKey().equals(preset));
        }
        Widgets.Row frameRate = settingRows.get("frame_rate");
        // Links the d-pad from every card down to frame rate and from frame rate up to the active
        // card, or Custom when the preset has no card.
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
            statusChip.set(Widgets.Chip.OK, Strings.presetChip(preset));
        }
        // Redraws the detail in view so it reflects the change.
        if (!detailId.isEmpty()) showDetail(detailId);
    }

    /**
     * Clears the field first, so callbacks from this connection no longer count; unbinding a
     * connection that is not bound throws, which is ignored.
     */
    private void releaseCloseBinding() {
        ServiceConnection connection = closeConnection;
        closeConnection = null;
        if (connection != null) {
            try {
                unbindService(connection);
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    /**
     * Rebuilds the whole page: forgets the old views, reads the lock, fits the theme to the
     * window, builds backdrop and board, runs the page's builder, adds the game banner, then
     * restores focus.
     */
    private void render() {
        View focused = getCurrentFocus();
        // A pending restoreFocus wins over whatever has focus now.
        Object focusTag = restoreFocus;
        if (focusTag == null) focusTag = focused == null ? null : focused.getTag();
        restoreFocus = null;
        clearLive();
        gameState = InstallState.gameState(this);
        Rect bounds = getWindowManager().getCurrentWindowMetrics().getBounds();
        // Theme sizes follow the window bounds, so a resize or display change is reflected on the
        // next render.
        Theme.fit(bounds.width(), bounds.height());
        FrameLayout root = new FrameLayout(this);
        root.addView(new Widgets.Backdrop(this, seed()), new FrameLayout.LayoutParams(-1, -1));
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
        // After the builder, so gameControls and blockedAction are known.
        gameBanner();
        // The screen stays on only while the progress page shows.
        getWindow().getDecorView().setKeepScreenOn(screen == Screen.INSTALL);
        setContentView(root);
        View target = null;
        // PRIMARY is a marker rather than a tag, so it skips the search.
        if (focusTag != null && focusTag != PRIMARY) target = root.findViewWithTag(focusTag);
        // A tag missing from the new page, or on an unfocusable view, falls back to primary.
        if (target == null || !target.isFocusable()) target = primary;
        if (target == null) return;
        target.setFocusedByDefault(true);
        View focusTarget = target;
        // Focus is requested after layout; in touch mode only when a gamepad is connected.
        root.post(() -> {
            if (!root.isInTouchMode()) focusTarget.requestFocus();
            else if (hasGamepad()) focusTarget.requestFocusFromTouch();
        });
    }

    /** Removes game data left in other known folders by a move that did not finish. */
    private void repairInterruptedMove() {
        // Rewrites the environment file for the current location, then on worker removes game data
        // left in other known folders, each under the game lock, stopping if the game runs.
        String error = SettingsStore.writeEnv(this, settings);
        if (error != null) Log.w("TotkSetup", "interrupted move: settings.env not rewritten: " + error);
        worker.execute(() -> {
            if (!StorageLocation.available(this) || !InstallState.read(this).installed()
                    || !InstallState.libraryAvailable()) return;
            File current = StorageLocation.gameDir(this);
            for (File folder : StorageLocation.knownFolders(this)) {
                // Skips the current folder and folders without game data.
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
     * Like go() but with an empty history, so Back from the new page leaves the activity.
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
     * Asks once, recorded in prefs; after that, next runs at once whether or not permission was
     * given.
     */
    private void requestNotificationsThen(Runnable next) {
        if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                        == PackageManager.PERMISSION_GRANTED
                || Inputs.prefs(this).getBoolean("askedNotify", false)) {
            next.run();
            return;
        }
        Inputs.prefs(this).edit().putBoolean("askedNotify", true).apply();
        afterPermission = next;
        requestPermissions(new String[] {android.Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIFY);
    }

    /**
     * Handles EXTRA_UPDATE once the activity is started.
     */
    private void requestedUpdate() {
        if (!started || !getIntent().getBooleanExtra(EXTRA_UPDATE, false)) return;
        String requestId = getIntent().getStringExtra(EXTRA_UPDATE_AUTH);
        // The extras are removed before acting, so a later onStart cannot replay the request.
        getIntent().removeExtra(EXTRA_UPDATE);
        getIntent().removeExtra(EXTRA_UPDATE_AUTH);
        // An accepted request id skips the offer and starts the update.
        if (UpdateAuthorization.consume(requestId)) {
            pendingAsked = true;
            startAppUpdate();
            return;
        }
        // Otherwise the update is only offered on home, and only with nothing else running and an
        // update pending.
        if (updater != null || SetupService.status.running) return;
        if (pendingUpdate() == null) return;
        pendingAsked = false;
        if (screen != Screen.HOME) replace(Screen.HOME);
        offerPendingUpdate();
    }

    /**
     * Removes driver.so under the game lock on the main thread, then redraws.
     */
    private void resetDriver() {
        if (!needGameClosed("Changing the driver", this::resetDriver)) return;
        try (GameLock.Hold hold = GameLock.hold(getFilesDir())) {
            hold.requireFree();
            //noinspection ResultOfMethodCallIgnored
            gameFile("driver.so").delete();
        } catch (IOException e) {
            showNote(Strings.gameLockError(e.toString()));
            return;
        }
        render();
    }

    /**
     * true keeps this device's saves, false takes the folder's; only the latter replaces device
     * saves, so only it waits for the game to close.
     */
    private void resolveConflict(boolean preferBackup) {
        // Parses as saveBusy || (!preferBackup && !needGameClosed(...)).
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
                // The outcome is reported as a manual sync.
                synced(result, true);
            });
        });
    }

    /**
     * Restores on saveWorker after leaving the dialog; whether restore returned a result feeds
     * Strings.restored.
     */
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
            String failure = error;
            boolean changed = restored;
            main.post(() -> {
                saveBusy = false;
                saveNote(failure == null ? Strings.restored(changed) : failure, failure == null);
                loadSaves();
                if (failure == null) syncMirror(false);
            });
        });
    }

    /**
     * Resume, Change files and Game data rows shared by the error and interrupted pages, all
     * dimmed while details are being shared; returns Resume so error() can dim it.
     */
    private Widgets.Row resumeRows(LinearLayout list) {
        Widgets.Row resume = new Widgets.Row(this, "Resume", "Continue from the last finished step", 27, 18)
                .icon("refresh", 56, 28);
        resume.setTag("resume");
        resume.setOnClickListener(v -> {
            if (!sharingDetails && !resume.dimmed()) {
                // Resume runs the job's recorded stages.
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
        // Only a plain launcher start, with no request or pending update, on a secondary-display
        // device while the game holds the lock.
        if (closingGame || !Intent.ACTION_MAIN.equals(intent.getAction())
                || !intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                || intent.getBooleanExtra(EXTRA_SETTINGS, false)
                || intent.hasExtra(EXTRA_GAME_ERROR)
                || intent.hasExtra(EXTRA_UPDATE)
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
     * On secondary-display devices, a new instance forwards its intent to a live earlier one and
     * finishes; otherwise it records itself as the menu.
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
            // Forwards only when the earlier instance is alive and knows its task.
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
            menuActivity = new WeakReference<>(this);
            return false;
        } catch (RuntimeException e) {
            Log.w("TotkSetup", "Could not return to the existing menu task", e);
        }
        return false;
    }

    /**
     * The default branch covers keys.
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
        primary = "containers".equals(inputs.route) ? containers : decrypted;
        prompts(prompt("A", "Choose", v -> selectFocused()), backPrompt());
    }

    private Widgets.Card routeCard(LinearLayout list, String route, String icon, String title, String text, float gap) {
        Widgets.Card card = new Widgets.Card(this, icon, title, text, v -> chooseRoute(route));
        card.setTag("route:" + route);
        if (route.equals(inputs.route)) card.state("\u2713 Chosen", Theme.ZONAI, null);
        card.stateWidth(160);
        list.addView(card, Widgets.margins(Widgets.size(-1, 190), 0, gap, 0, 0));
        return card;
    }

    /** ExeFS inspection shares the code row. */
    private static String rowKey(String key) {
        // Example: "exefs" and "inspect" map to "code"; any other key maps to itself.
        if (!key.equals("inspect") && !key.equals("exefs")) return key;
        return "code";
    }

    private TextView rowText(String t, int color) {
        TextView v = Theme.text(this, t, false, 19, color);
        v.setGravity(Gravity.END);
        return v;
    }

    /**
     * Shown when the settings could not be written before a start: retry, or start with the
     * settings written last time.
     */
    private void saveError() {
        header("gfx", "Start game", Widgets.Chip.WARN, "Settings not saved");
        Widgets.Panel card = panel(460, 290, 1_000, 480, true, 56, 48);
        heading(card, "Could not save your settings", 34);
        lead(card, Strings.saveFailed(envError), 16);
        card.addView(Widgets.space(this), new LinearLayout.LayoutParams(-1, 0, 1));
        Widgets.Row retry = listRow(card, "save:retry", "Retry", "Save the settings again, then start the game", 76, 10);
        retry.setOnClickListener(v -> launchGame(false));
        listRow(card, "save:anyway", "Start anyway", "Play with the settings saved last time", 76, 0)
                .setOnClickListener(v -> launchGame(true));
        primary = retry;
        prompts(prompt("A", "Select", v -> selectFocused()), backPrompt());
    }

    private void saveNote(String text, boolean ok) {
        note = text;
        noteOk = ok;
        render();
    }

    /** One row on the saves screen, laid out like the settings list with a distinct tag. */
    private Widgets.Row saveRow(LinearLayout target, String idTag, String icon, String title, String help, String value,
                                int color, View.OnClickListener action) {
        // Presses wait while a save task runs; tags carry the "saves:" prefix.
        Widgets.Row row = new Widgets.Row(this, title, help, 27, 18).icon(icon, 56, 28);
        row.setTag("saves:" + idTag);
        if (!value.isEmpty()) row.value(rowText(value, color));
        row.setOnClickListener(v -> {
            if (!row.dimmed() && !saveBusy) action.onClick(v);
        });
        row.setOnFocusChangeListener((v, focused) -> { if (focused) savesFocus(idTag); });
        target.addView(row, Widgets.rowParams(104, 12));
        return row;
    }

    /** The save management hub: export, import, save folder, backups and the device's slots. */
    private void saves() {
        // Export, import, folder, sync and backups rows, with the device's slots in the detail
        // panel.
        statusChip = header("save", "Saves", noteOk ? Widgets.Chip.OK : Widgets.Chip.WARN, note.isEmpty() ? null : note);
        int slotCount = liveSlots == null ? 0 : liveSlots.size();
        boolean mirrorOn = SaveMirror.enabled(this);
        Widgets.Panel actions = panel(80, 186, 1_040, 720, false, 28, 24);
        Widgets.Row exportRow = saveRow(actions, "export", "export", "Export saves",
                "A zip with all your save slots",
                slotCount == 0 ? "No saves yet" : Strings.slotCount(slotCount), Theme.TEXT2,
                v -> exportSaves());
        // Nothing to export without slots.
        exportRow.dimmed(slotCount == 0);
        Widgets.Row importRow = saveRow(actions, "import", "import", "Import saves",
                "From a zip or a folder · your saves are backed up first", "", Theme.TEXT2,
                v -> chooseImport());
        saveRow(actions, "folder", "folder", "Save folder",
                "Keeps a copy in a folder you choose, e.g. on an SD card", folderText(), folderColor(),
                v -> folderAction());
        Widgets.Row syncRow = saveRow(actions, "sync", "refresh", "Sync now",
                "Copy the newest saves between this device and the folder",
                syncing ? "Syncing…" : "", Theme.AMBER, v -> syncMirror(true));
        // Sync needs a folder.
        syncRow.dimmed(!mirrorOn);
        gameControl(importRow, "Importing saves", this::chooseImport);
        gameControl(syncRow, "Synchronizing saves", () -> syncMirror(true));
        saveRow(actions, "backups", "clock", "Backups",
                "Made before every import, restore or folder update",
                Strings.backupCount(backupList.size()), Theme.TEXT2, v -> go(Screen.BACKUPS));
        savesDetail();
        // Focus goes to Import when there are no saves.
        primary = slotCount == 0 ? importRow : exportRow;
        showSlots("Your saves", slotsLine(liveSlots), liveSlots == null ? new ArrayList<>() : liveSlots);
        prompts(prompt("A", "Select", v -> selectFocused()), backPrompt(), startPrompt());
    }

    /** The detail panel beside the saves list. */
    private void savesDetail() {
        // A detail panel with a slot grid in place of the diagram; the diagram, caveat and note
        // fields stay null on these pages.
        Widgets.Panel detail = panel(1_160, 186, 680, 720, true, 44, 40);
        detail.addView(detailTitle = Theme.text(this, "", true, 34, Theme.TEXT));
        detailText = add(detail, Theme.paragraph(this, "", 19, Theme.TEXT2), 12);
        detail.addView(slotGrid = new Widgets.SlotGrid(this), Widgets.margins(
                new LinearLayout.LayoutParams(-2, -2), 0, 22, 0, 0));
        detail.addView(detailFacts = Widgets.column(this),
                Widgets.margins(Widgets.size(-1, -2), 0, 12, 0, 0));
    }

    /**
     * Fills the detail for the focused save row: slots for export or import, folder state for
     * folder or sync, backups otherwise.
     */
    private void savesFocus(String id) {
        if (detailTitle == null) return;
        switch (id) {
            case "export", "import" -> {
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
                    fact("Newest", Strings.date(backupList.get(0).created) + " · "
                            + Strings.reason(backupList.get(0).reason));
                }
            }
        }
    }

    private String screenChip() {
        // 1 and 2 map to their labels; any other value reads as one screen.
        int secondScreen = SettingsStore.secondScreen(this);
        if (secondScreen == 1) return "Second screen detected";
        if (secondScreen == 2) return "External display · companion off";
        return "One screen";
    }

    private int seed() {
        // A per-page number for the backdrop; grouped pages share it, and graphics varies it by
        // tab.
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
        // Sharpness uses a slider that writes the active upscaler's key; other settings use a
        // selector stepped by left and right or by a click.
        String id = setting.equals("sharpness") ? "sharpness_fsr" : setting;
        Widgets.Row row = listRow(list, "opt:" + setting, Strings.optionLabel(id), Strings.optionHint(id), 92, 18);
        row.setFocusableInTouchMode(true);
        if (setting.equals("sharpness")) {
            // The slider writes to whichever sharpening key the active upscaler uses.
            row.value(new Widgets.Slider(this, row, value -> {
                String key = settings.sharpnessKey();
                if (key == null || row.dimmed()) return;
                settings.set(key, String.valueOf(value));
                changed();
            }));
            row.adjust(direction -> {
                String key = settings.sharpnessKey();
                if (key != null) {
                    settings.step(key, direction);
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
        if (selection.getBooleanExtra(EXTRA_SETTINGS, false)
                && !selection.getBooleanExtra(EXTRA_GAME_TASK, false)
                && SettingsStore.secondaryDisplay(this)
                && InstallState.gameState(this).state == GameLock.State.GAME) {
            GameLaunch.startSettings(this);
            finish();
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
        // Builds a report from the last result, app, device and picked sources on worker, scrubs
        // identifying values, then opens the share sheet if the error page is still showing.
        if (sharingDetails || SetupService.status.running) return;
        sharingDetails = true;
        render();
        worker.execute(() -> {
            JSONObject result = SetupService.lastResult(this);
            Inputs selected = Inputs.load(this);
            File destination = StorageLocation.gameDir(this);
            // Every uri, file name and direct path goes into this list so SetupDetails can remove
            // them from the text.
            List<String> protectedValues = new ArrayList<>();
            StringBuilder envelope = new StringBuilder();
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
                    protectedValues.add(source.uri.toString());
                    protectedValues.add(source.name);
                    if (local != null) protectedValues.add(local.getPath());
                    // Each source is described by kind, extension and size, not by name or path.
                    envelope.append("Source ").append(role).append('[').append(++count).append("]: ")
                            .append(local != null ? "direct path" : "provider authority " + source.uri.getAuthority())
                            .append("; extension ").append(SetupDetails.extension(source.name))
                            .append("; bytes ").append(local != null ? local.length() : source.size).append('\n');
                }
                if (count == 0) envelope.append("Source ").append(role).append(": not selected\n");
            }
            // Longest values first, so scrubbing never leaves part of a longer value behind.
            protectedValues.sort((left, right) -> Integer.compare(right.length(), left.length()));
            String technical = envelope.append("Result JSON: ")
                    .append(SetupService.failure(result.optString("stage"), result.optString("code"),
                            SetupDetails.scrub(result.optString("message"), protectedValues)))
                    .append('\n').toString();
            String body = SetupDetails.build(technical, destination, result.optString("stage"), protectedValues);
            main.post(() -> {
                sharingDetails = false;
                // Leaving the error page while preparing cancels the share.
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
        // The emblem's 360 units are scaled to 160 px with a 16 px offset, which centres it on the
        // 192 px disc.
        Bitmap icon = Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888);
        Canvas draw = new Canvas(icon);
        Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
        ink.setColor(Theme.INK);
        draw.drawCircle(96, 96, 96, ink);
        draw.save();
        draw.translate(16, 16);
        draw.scale(160f / 360f, 160f / 360f);
        Widgets.Emblem.draw(draw, ink, 360);
        draw.restore();
        return icon;
    }

    private void showDetail(String id) {
        // Detail for a preset card ("preset:" ids) or a setting row ("opt:" ids).
        if (detailTitle == null) return;
        detailId = id;
        detailFacts.removeAllViews();
        String caveat = null;
        if (id.startsWith("preset:")) {
            String name = id.substring(7);
            detailTitle.setText(Strings.presetName(name));
            detailText.setText(Strings.presetText(name));
            detailDiagram.setVisibility(View.GONE);
            if (!name.equals("custom")) {
                // The facts list the preset's values; a null value means frame generation sets it.
                for (String setting : new String[]{"frame_rate", "frame_gen", "render_res", "latency", "upscaler", "aa", "shadows"}) {
                    String value = Settings.presetValue(name, setting);
                    fact(Strings.optionLabel(setting), value == null ? "Set by frame generation"
                            : Strings.valueName(setting, value));
                }
            }
            String soc = SettingsStore.soc();
            // The preset the device profile maps to gets a caveat: recommended for a known chip,
            // the fallback for an untested one.
            if (name.equals(Settings.profile(soc))) {
                caveat = Settings.profileKnown(soc)
                        ? "Recommended for this device (" + soc + ")"
                        : "Default for untested devices: the lightest preset (" + soc + ")";
            }
        } else {
            // Strips "opt:".
            String setting = id.substring(4);
            if (setting.equals("sharpness")) {
                setting = settings.sharpnessKey() != null ? settings.sharpnessKey() : "sharpness_fsr";
            }
            String value = settings.get(setting);
            detailTitle.setText(Strings.optionLabel(setting));
            detailText.setText(Strings.optionText(setting));
            detailDiagram.setVisibility(View.VISIBLE);
            detailDiagram.show(setting, settings, SettingsStore.secondaryDisplay(this));
            // Controls settings have no GPU cost.
            if (!Settings.option(setting).tab.equals("controls")) {
                fact("GPU cost", new Widgets.Meter(this).set(cost(setting, value)));
            }
            switch (setting) {
                case "overlay_pos", "overlay" -> {
                    LinearLayout keys = Widgets.row(this);
                    keys.addView(Theme.text(this, "Yes · press ", false, 20, Theme.SEL));
                    keys.addView(new Widgets.Key(this, "\u2212", 30));
                    keys.addView(Theme.text(this, " then ", false, 20, Theme.SEL));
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
                case "frame_rate" -> fact("Works with", value.equals("60") ? Strings.valueName("frame_gen", "off") + " frame generation" : "every option");
                case "console_mode" -> fact("Game targets", value.equals("docked") ? "up to 1920 × 1080" : "up to 1280 × 720");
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
                    if (settings.get("console_mode").equals("docked") && value.equals("on")) {
                        caveat = "Docked mode uses the game's HUD";
                    }
                }
                default -> { }
            }
        }
        detailConstraint.setText(caveat == null ? "" : caveat);
        detailConstraint.setVisibility(caveat == null ? View.GONE : View.VISIBLE);
        if (detailNote != null) detailNote.setVisibility(View.VISIBLE);
        // The diagram height is fitted after the text is set, since it takes what remains.
        if (detailDiagram.getVisibility() == View.VISIBLE) {
            String setting = id.substring(4);
            fitDiagram(setting.equals("sharpness") ? "sharpness_fsr" : setting);
        }
    }

    /**
     * Shows a warning note in the first place available: the header chip, then the status line,
     * else a full redraw.
     */
    private void showNote(String note) {
        this.note = note;
        if (statusChip != null) {
            statusChip.set(Widgets.Chip.WARN, note);
            return;
        }
        if (statusLine != null) {
            statusLine.setText(note);
            statusLine.setTextColor(Theme.AMBER);
            return;
        }
        render();
    }

    /**
     * Needs a page built with savesDetail.
     */
    private void showSlots(String title, String text, List<SaveManager.Slot> slots) {
        if (detailTitle == null) return;
        detailFacts.removeAllViews();
        detailTitle.setText(title);
        detailText.setText(text);
        slotGrid.setVisibility(View.VISIBLE);
        slotGrid.set(cells(slots));
    }

    private void showUi() {
        // Turns the activity into the full-screen menu and picks the first page from the service
        // and install state.
        ui = true;
        // Makes the window opaque before the menu is drawn.
        setTranslucent(false);
        Theme.init(this);
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Theme.INK));
        window.getAttributes().layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        window.setDecorFitsSystemWindows(false);
        window.getDecorView();
        WindowInsetsController controller = window.getInsetsController();
        if (controller != null) {
            // Hides the system bars; a swipe shows them briefly.
            controller.hide(WindowInsets.Type.systemBars());
            controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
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
        // A move job marked active but not running was cut off: clear it, report it and clean up
        // leftovers.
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
            result = new JSONObject();
        } else {
            moveNote = null;
            moveOk = false;
        }
        Screen first;
        // First page by priority: running job or art-then-play result, move report, interrupted
        // job, failed art (home), other failure (error), setup pages when nothing is installed,
        // else home.
        if (SetupService.status.running
                || result.has("ok") && Inputs.prefs(this).getBoolean(ArtPolicy.START_AFTER_BUILD, false)) {
            first = Screen.INSTALL;
        } else if (moveNote != null) {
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
            // Picked files survive restarts, so setup resumes at the files step.
            if (!inputs.route.isEmpty() && !inputs.items.isEmpty()) {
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
        // Outdated art is rebuilt automatically only when no app update is waiting.
        if (screen == Screen.HOME && pendingUpdate() == null) updateOutdatedArt(state);
        pulledChip = SaveMirror.takePulled(this);
        if (moveNote != null) {
            note = moveNote;
            noteOk = moveOk;
        }
        // A result that arrived while away is handled once the first render is done.
        if (screen == Screen.INSTALL && !SetupService.status.running && result.has("ok")) {
            main.post(this::finished);
        }
        render();
        startUi();
        offerPendingUpdate();
        updateInstallResult();
    }

    private static String slotsLine(List<SaveManager.Slot> slots) {
        if (slots != null && !slots.isEmpty()) {
            return Strings.slotCount(slots.size()) + " \u00b7 newest " + Strings.date(SaveManager.newest(slots));
        }
        return "No saves yet";
    }

    private void stageImport(Uri uri, boolean folder) {
        // Copies a picked zip or folder into staging on saveWorker and checks it; a good import
        // opens the preview, a bad one is deleted and reported.
        if (!needGameClosed("Importing saves", () -> stageImport(uri, folder))) return;
        // Folder names come from the tree id, file names from the resolver.
        String name = folder ? treeName(uri) : Inputs.describe(getContentResolver(), uri).name;
        saveBusy = true;
        saveNote("Checking the saves\u2026", true);
        File staging = SaveManager.staging(getFilesDir(), "import");
        saveWorker.execute(() -> {
            SaveManager.Selection found = null;
            String error = null;
            List<SaveManager.Slot> foundSlots = new ArrayList<>();
            try {
                found = folder ? SaveMirror.stageFolder(this, uri, staging)
                                : SaveMirror.stageZip(this, uri, staging);
                foundSlots = SaveManager.slots(staging);
                for (SaveManager.Slot slot : foundSlots) decodeCaption(slot);
            } catch (SaveManager.Invalid rejected) {
                error = Strings.saveError(rejected.code, rejected.getMessage());
            } catch (SaveMirror.Unavailable missing) {
                error = Strings.saveError("unavailable", null);
            } catch (IOException | RuntimeException failed) {
                error = Strings.saveError("", failed.getMessage());
            }
            if (error != null) SaveManager.delete(staging);
            String failure = error;
            List<SaveManager.Slot> checked = foundSlots;
            int count = found == null ? 0 : found.files.size();
            main.post(() -> {
                saveBusy = false;
                if (failure != null) {
                    saveNote(failure, false);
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

    /**
     * Stages of the current job, or all core stages followed by the paired ones.
     */
    private String[] stageList() {
        if (SetupService.status.stages != null) return SetupService.status.stages;
        String[] all = new String[InstallState.CORE.length + InstallState.PAIR.length];
        System.arraycopy(InstallState.CORE, 0, all, 0, InstallState.CORE.length);
        System.arraycopy(InstallState.PAIR, 0, all, InstallState.CORE.length, InstallState.PAIR.length);
        return all;
    }

    private void startAppUpdate() {
        // One update at a time and not during setup; with the game running it starts the close,
        // and the close runs this again when the game is gone.
        String version = pendingUpdate();
        if (version == null || updater != null) return;
        if (SetupService.status.running) { showNote("Finish preparing the game before updating the app."); return; }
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

    /**
     * Starts the game from a menu: ignored during a close, becomes playNow on the progress page
     * during a run, waits for a running sync, and otherwise needs reachable storage and a playable
     * install.
     */
    private void startGame() {
        if (closingGame) return;
        if (SetupService.status.running) {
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
        // Targets the last private internal volume listed; the need is measured size plus 500 MB,
        // so 18 GB measured needs 18.5 GB, or a fixed figure when nothing was measured yet.
        worker.execute(() -> {
            StorageLocation.Volume target = null;
            for (StorageLocation.Volume volume : StorageLocation.volumes(this)) {
                if (volume.kind == StoragePaths.Kind.PRIVATE) target = volume;
            }
            long peek = DataSize.peek();
            StorageLocation.Volume chosen = target;
            long need = peek > 0L ? peek + 500000000L : 19052625232L;
            main.post(() -> {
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
        // + is disabled while the install is not playable or the seed was refused.
        Widgets.Prompt prompt = prompt("+", "Start game", view -> startGame());
        prompt.setEnabled(InstallState.read(this).playable() && !seedRefused);
        return prompt;
    }

    private void startSetup(String[] stages) {
        // Checks on worker that every picked file can still be read; unreadable files send the
        // user back to the files step.
        if (!needGameClosed("Installing", () -> startSetup(stages))) return;
        if (!needsInputs(stages)) {
            launchService(stages);
            return;
        }
        Inputs chosen = inputs;
        worker.execute(() -> {
            List<String> unreadable = chosen.unreadableRoles(this, InstallState.read(this));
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
        // Runs once per start, and only when both started and ui hold.
        if (!started || !ui || uiStarted) return;
        uiStarted = true;
        SetupService.listen(this);
        onStatus();
        main.postDelayed(refresh, REFRESH_MS);
        // Pages with save summaries sync the mirror quietly on each return.
        if (screen == Screen.HOME || screen == Screen.SAVES || screen == Screen.WELCOME)
            syncMirror(false);
        if (screen == Screen.HOME || screen == Screen.DATA || screen == Screen.STORAGE
                || screen == Screen.SETUP_STORAGE)
            render();
        StorageManager manager = getSystemService(StorageManager.class);
        if (manager != null) manager.registerStorageVolumeCallback(getMainExecutor(), volumeChanged);
    }

    /**
     * The storage choice, either as the first setup step or as the move page for installed data.
     */
    private void storage(boolean setup) {
        List<StorageLocation.Volume> volumes = StorageLocation.volumes(this);
        InstallState state = InstallState.read(this);
        boolean available = StorageLocation.available(this);
        // Only an installed game that is still reachable can be moved from here.
        boolean move = !setup && available && state.installed();
        boolean granted = FileAccess.granted();
        File gameDir = StorageLocation.gameDir(this);
        long size = move ? dataBytes() : -1L;
        // When moving, the need is the measured size plus 500 MB, so 18 GB becomes 18.5 GB;
        // otherwise a fixed figure.
        long need = size > 0L ? 500000000L + size : 19052625232L;
        StorageLocation.Volume recommended = null;
        // The recommended volume is the first listed with enough room.
        for (StorageLocation.Volume volume : volumes) {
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
            if (!note.isEmpty()) add(panel, Theme.paragraph(this, note, 18, Theme.AMBER), 8.0F);
        } else {
            statusChip = header("data", "Game data", noteOk ? Widgets.Chip.OK : Widgets.Chip.WARN, note.isEmpty() ? null : note);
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
        // Example: three volumes plus the folder card make four, so cards are 114 tall with 12
        // gaps.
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
            if (inUse && !setup) {
                card.state("\u2713 In use", Theme.ZONAI, null);
            } else if (fits) {
                if (volume == recommended) card.state("Recommended", Theme.ZONAI, null);
                else card.state("Choose", Theme.TEXT2, null);
            } else {
                card.state("Not enough space", Theme.WARN, null);
            }
            panel.addView(card, Widgets.margins(Widgets.size(-1.0F, height), 0.0F, i == 0 ? 30.0F : gap, 0.0F, 0.0F));
            // Only cards that would start a move wait for the game.
            if (move && !inUse && fits) {
                gameControl(card, "Moving game data", () -> chooseVolume(volume, setup, true, need));
            }
            if (first == null) first = card;
            // In setup the recommended card gets focus, on the move page the one in use; otherwise
            // the first card, or the folder card when there are no volumes.
            if (primary == null && (setup ? volume == recommended : inUse)) primary = card;
        }
        Widgets.Card folderCard = new Widgets.Card(this, "data", "A folder you choose",
                "On internal storage or the SD card", view -> chooseFolder(setup, move, need));
        folderCard.setTag("volume:folder");
        folderCard.stateWidth(300.0F);
        folderCard.state(granted ? "Choose" : "Needs All files access", granted ? Theme.TEXT2 : Theme.AMBER, null);
        panel.addView(folderCard,
                Widgets.margins(Widgets.size(-1.0F, height), 0.0F, volumes.isEmpty() ? 30.0F : gap, 0.0F, 0.0F));
        if (move) {
            gameControl(folderCard, "Moving game data", () -> chooseFolder(setup, true, need));
        }
        Widgets.Card fallback = first == null ? folderCard : first;
        // The access row sits in the list during setup and among the detail facts otherwise.
        Widgets.Row row = listRow(setup ? panel : detailFacts, "access", "All files access",
                "Optional \u00b7 open your game files directly, keep game data in any folder", 76.0F, 0.0F);
        row.value(rowText(granted ? "Allowed" : "Off \u00b7 Allow", granted ? Theme.ZONAI : Theme.AMBER));
        row.setOnClickListener(view -> openAccessSettings());
        if (setup) {
            ((LinearLayout.LayoutParams) row.getLayoutParams()).topMargin = Theme.u(gap);
        }
        if (primary == null) primary = fallback;
        prompts(prompt("A", "Choose", view -> selectFocused()), backPrompt());
    }

    private void storageLine(LinearLayout parent, float top) {
        LinearLayout line = Widgets.row(this);
        line.addView(Theme.text(this, "Storage", false, 19.0F, Theme.TEXT2));
        line.addView(storageBar = new Widgets.StorageBar(this),
                Widgets.margins(new LinearLayout.LayoutParams(0, Theme.u(12.0F), 1.0F), 22.0F, 0.0F, 22.0F, 0.0F));
        line.addView(storageText = Theme.text(this, "", false, 19.0F, Theme.TEXT2));
        parent.addView(line, Widgets.margins(Widgets.size(-1.0F, -2.0F), 0.0F, top, 0.0F, 0.0F));
    }

    /**
     * Example: three romfs parts read as the parts total, then ", joined in this order: 1. a  2. b
     * 3. c", with a non-breaking space after each number.
     */
    private String summary(String role) {
        List<Inputs.Item> items = inputs.get(role);
        if (items.isEmpty()) return "Not chosen";
        if (items.size() == 1) {
            Inputs.Item item = items.get(0);
            return item.name + (item.size >= 0L ? " \u00b7 " + Strings.bytes(item.size) : "");
        }
        List<String> names = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            names.add((i + 1) + ".\u00a0" + items.get(i).name);
        }
        return Strings.parts(items.size(), Inputs.total(items))
                + (role.equals("romfs") ? ", joined in this order: " : " \u2014 ") + String.join("  ", names);
    }

    /**
     * Example: -1 from performance gives ((0 - 1) % 3 + 3) % 3 = 2, the screen tab.
     */
    private void switchTab(int step) {
        // Wraps around in both directions.
        tab = TABS[((Arrays.asList(TABS).indexOf(tab) + step) % TABS.length + TABS.length) % TABS.length];
        restoreFocus = PRIMARY;
        render();
    }

    /**
     * Automatic syncs run even with the game open; manual ones need it closed.
     */
    private void syncMirror(boolean manual) {
        if (!SaveMirror.enabled(this) || syncing) return;
        if (manual && !needGameClosed("Synchronizing saves", () -> syncMirror(true))) return;
        syncing = true;
        if (manual) saveNote("Syncing…", true);
        saveWorker.execute(() -> {
            SaveMirror.Result result = SaveMirror.sync(this, true);
            main.post(() -> synced(result, manual));
        });
    }

    /**
     * Reports a sync; manual syncs always get a note, automatic ones only redraw the saves-related
     * pages.
     */
    private void synced(SaveMirror.Result result, boolean manual) {
        syncing = false;
        boolean current = screen == Screen.HOME || screen == Screen.SAVES || screen == Screen.WELCOME;
        switch (result.action) {
            case "pulled" -> {
                SaveMirror.takePulled(this);
                pulledChip = true;
                loadSaves();
                if (manual) saveNote("Saves updated from the folder", true);
            }
            case "pushed" -> {
                if (manual) saveNote("Saves copied to the folder", true);
            }
            case "none" -> {
                if (manual) saveNote("Saves are in sync", true);
            }
            case "pull_pending" -> {
                if (manual) saveNote("The folder has newer saves; close the game to bring them in", false);
            }
            case "incomplete" -> {
                if (manual || screen == Screen.SAVES) saveNote("Save folder incomplete, kept your saves. "
                    + "The folder's newest copy does not match its list of files (it may be half copied or edited).", false);
            }
            case "unavailable" -> {
                if (manual || screen == Screen.SAVES) saveNote("Save folder unavailable", false);
            }
            // A conflict cancels a waiting start and, on a saves-related page, opens the choice.
            case "conflict" -> {
                startAfterSync = false;
                if (current) {
                    openConflict(result);
                    return;
                }
            }
            default -> {
                if (manual) saveNote(Strings.saveError("", result.error), false);
            }
        }
        if (current && !manual) render();
        // A start that waited for this sync goes ahead.
        if (startAfterSync) {
            startAfterSync = false;
            startGame();
        }
    }

    private void toggleSkip() {
        boolean skip = !SettingsStore.skipMenu(this);
        SettingsStore.skipMenu(this, skip);
        if (skipToggle != null) skipToggle.set(skip);
    }

    /**
     * Example: "primary:Saves/game" gives "game"; an id ending in ":" gives the whole id; a uri
     * that is not a tree gives "?".
     */
    private static String treeName(Uri tree) {
        String id;
        try { id = DocumentsContract.getTreeDocumentId(tree); }
        catch (IllegalArgumentException error) { return "?"; }
        String path = id.substring(id.lastIndexOf(':') + 1);
        path = path.substring(path.lastIndexOf('/') + 1);
        return path.isEmpty() ? id : path;
    }

    /**
     * Example: 50 MB of 200 MB shows 25%; with no total, only the bytes.
     */
    private void updateDownloadProgress() {
        if (updater != null && updateProgress != null) updateProgress.setText(updater.status + "\n\n"
            + Strings.bytes(updater.bytes) + (updater.total > 0 ? " / " + Strings.bytes(updater.total)
                + " · " + (updater.bytes * 100 / updater.total) + "%" : ""));
    }

    /**
     * Recomputes each card's state, the status line and whether Install is allowed, from the
     * picked inputs, the inspection and free space.
     */
    private void updateFiles() {
        if (screen != Screen.FILES || installAction == null) return;
        InstallState state = InstallState.read(this);
        updateStorage(state);
        boolean libraryAvailable = InstallState.libraryAvailable();
        JSONArray items = inspection == null ? null : inspection.optJSONArray("items");
        JSONArray missing = inspection == null ? null : inspection.optJSONArray("need");
        boolean needsAttention = false;
        for (String role : inputs.roles()) {
            Widgets.Card card = slotCards.get(role);
            if (card == null) continue;
            boolean hasChoice = !inputs.get(role).isEmpty();
            if (!hasChoice) {
                // An empty card names the default pick and, for multi-file roles, the other one X
                // opens.
                boolean fileFolder = primaryFolder(role);
                card.state(multi(role) ? fileFolder
                    ? "Choose a folder" : "Choose files" : "Choose a file",
                    Theme.TEXT2, multi(role) ? fileFolder
                    ? "or pick the three files (X)" : "or a whole folder (X)" : null);
                continue;
            }
            String label = summary(role);
            if (inspecting) { card.state("Checking…", Theme.AMBER, label); continue; }
            if (!libraryAvailable || items == null) { card.state("Chosen", Theme.TEXT2, label); continue; }
            String success = null;
            String failure = null;
            // A role may have several items; the first success text is kept, and any failure wins
            // over it.
            for (int row = 0; row < items.length(); row++) {
                JSONObject item = items.optJSONObject(row);
                if (item == null || !role.equals(item.optString("role"))) continue;
                if (item.optBoolean("ok")) {
                    if (success == null) success = item.isNull("what")
                        ? "Looks good" : item.optString("what");
                } else {
                    failure = item.isNull("problem") ? "Failed" : item.optString("problem");
                }
            }
            if (roleLost(role)) {
                card.state("Can't open — choose again", Theme.WARN, label);
                needsAttention = true;
            } else if (failure != null) {
                card.state(failure, Theme.WARN, label);
                needsAttention = true;
            }
            else if (success != null) card.state("✓ " + success, Theme.ZONAI, label);
            else card.state("Chosen", Theme.AMBER, label);
        }
        // A role counts as missing when empty or listed in the inspection's need array.
        List<String> missingFiles = new ArrayList<>();
        for (String role : inputs.roles()) {
            boolean needed = inputs.get(role).isEmpty();
            if (missing != null) for (int row = 0; row < missing.length(); row++)
                needed |= role.equals(missing.optString(row));
            if (needed) missingFiles.add(roleName(role));
        }
        boolean roomEnough = state.freeBytes() >= state.neededBytes();
        // Ready needs the library, a finished ok inspection, nothing missing or flagged, and
        // enough room.
        boolean ready = libraryAvailable && !inspecting && inspection != null
            && inspection.optBoolean("ok") && missingFiles.isEmpty() && !needsAttention && roomEnough;
        // A page note keeps the line instead.
        if (note.isEmpty()) {
            if (!libraryAvailable) {
                statusLine.setText("The setup component is missing from this build, "
                    + "so files cannot be checked.");
                statusLine.setTextColor(Theme.WARN);
            } else if (inspecting) {
                statusLine.setText("Checking…");
                statusLine.setTextColor(Theme.TEXT2);
            } else if (!missingFiles.isEmpty()) {
                statusLine.setText("Still needed: " + String.join(", ", missingFiles));
                statusLine.setTextColor(Theme.AMBER);
            } else if (ready) {
                statusLine.setText("Everything needed is here. Press + or Install.");
                statusLine.setTextColor(Theme.ZONAI);
            } else if (needsAttention) {
                statusLine.setText("Choose a different file where a red mark is shown.");
                statusLine.setTextColor(Theme.WARN);
            } else statusLine.setText("");
        }
        gameState = InstallState.gameState(this);
        // A running game or lock error overrides the line.
        if (!gameState.free()) {
            statusLine.setText(gameState.state == GameLock.State.GAME
                ? Strings.gameRunning("Installing") : Strings.gameLockError(gameState.reason));
            statusLine.setTextColor(Theme.AMBER);
        }
        installAction.setEnabled(ready);
        if (installPrompt != null) installPrompt.setEnabled(ready);
        // Registered again on each update, so dimming follows the current lock state.
        gameControl(installAction, "Installing", () -> go(Screen.UPDATES));
        if (installPrompt != null) gameControl(installPrompt, "Installing", () -> go(Screen.UPDATES));
    }

    /**
     * Text and close button for the banner; the button shows only when the game itself holds the
     * lock.
     */
    private void updateGameNotice() {
        if (gameNotice != null) gameNotice.setText(closingGame
            ? (closeSent ? "Closing the game…" : "Waiting for the game to finish saving…")
            : gameState.state == GameLock.State.ERROR
            ? Strings.gameLockError(gameState.reason) : Strings.gameRunning(blockedNeed));
        if (closeGameAction != null) {
            closeGameAction.setVisibility(gameState.state == GameLock.State.GAME
                ? View.VISIBLE : View.GONE);
            closeGameAction.setEnabled(!closingGame);
        }
    }

    /**
     * Sets every stage row and the ring from the service status.
     */
    private void updateInstall() {
        if (screen != Screen.INSTALL || ring == null) return;
        SetupService.Status status = SetupService.status;
        String current = rowKey(status.stage);
        long now = SystemClock.uptimeMillis();
        int lanesDone = 0;
        for (SetupService.Lane lane : status.lanes.values()) if (lane.finished) lanesDone++;
        // Re-read the install state when the stage or the finished lanes change, or every two seconds.
        String key = (isPair(current) ? "pair" : current) + "/" + lanesDone;
        if (installSnapshot == null || !key.equals(snapshotStage) || now - snapshotAt >= 2000) {
            installSnapshot = InstallState.read(this);
            snapshotStage = key;
            snapshotAt = now;
        }
        InstallState summary = installSnapshot;
        String[] stages = stageList();
        int currentIndex = Arrays.asList(stages).indexOf(current);
        for (int index = 0; index < stages.length; index++) {
            String stage = stages[index];
            Widgets.StageRow row = stageRows.get(stage);
            if (row == null) continue;
            // Paired stages report through their own lanes while running.
            SetupService.Lane lane = status.running && isPair(stage) ? status.lanes.get(stage) : null;
            boolean active = isPair(stage) ? (lane != null && !lane.finished)
                : stage.equals(current) && status.running;
            if (active) {
                long done = lane != null ? lane.done : status.done;
                long total = lane != null ? lane.total : status.total;
                boolean filling = total > 0;
                float fraction = filling ? (float) Math.min(1.0, done / (double) total) : -1;
                String detail = activeDetail(done, total,
                    lane != null ? lane.startedAt : status.stageStartedAt,
                    lane != null ? lane.startDone : status.stageStartDone,
                    lane != null ? lane.detail : status.detail);
                row.set(Widgets.StageRow.ACTIVE, fraction,
                    filling ? Math.round(fraction * 100) + "%" : "…", detail);
                continue;
            }
            // Earlier stages that are not paired count as done while running, before the snapshot
            // catches up.
            boolean finished = summary.done(stage)
                || (status.running && currentIndex >= 0 && index < currentIndex && !isPair(stage));
            if (finished) {
                String detail = stage.equals("shaders") && summary.shaderVariants() > 0
                    ? Strings.variants(summary.shaderVariants()) : Strings.stageDone(stage);
                row.set(Widgets.StageRow.DONE, 1, "done", detail);
            } else if (summary.skipped(stage)) {
                row.set(Widgets.StageRow.SKIPPED, 0, "skipped",
                    "Not needed on this device");
            } else if (!summary.errorCode(stage).isEmpty()
                && !(currentIndex >= 0 && index >= currentIndex && status.running && lane == null)) {
                // A stored error shows unless that stage is current or still ahead in the running
                // job.
                String detail = summary.errorText(stage).isEmpty()
                    ? Strings.error(summary.errorCode(stage)) : summary.errorText(stage);
                // A failed art build reads as not prepared instead of failed.
                int state = "companion".equals(stage) ? Widgets.StageRow.SKIPPED : Widgets.StageRow.FAILED;
                row.set(state, 0, state == Widgets.StageRow.SKIPPED
                    ? "not prepared" : "Failed", detail);
            } else row.set(Widgets.StageRow.PENDING, 0, "waiting", null);
        }
        float fraction = status.running && status.total > 0
            ? (float) Math.min(1.0, status.done / (double) status.total) : -1;
        ring.set(status.running ? fraction : 0, status.running && status.total > 0
            ? Math.round(fraction * 100) + "%" : "…",
            status.running ? Strings.stage(status.stage) : "Starting…",
            eta(status));
        SetupService.Lane shader = status.lanes.get("shaders");
        // The early-play prompt shows while only art is being built, the game is playable and any
        // shader lane has finished.
        boolean readyWhileMore = status.running && "companion".equals(current)
            && summary.playable() && (shader == null || shader.finished);
        playPrompt.setVisibility(readyWhileMore ? View.VISIBLE : View.GONE);
        String rebuildKey = rebuilding();
        extrasNote.setText(SetupService.moving()
            ? "If the app closes, the game data stays where it was; start the move again from Game data."
            : rebuildKey != null ? Strings.rebuildNote(rebuildKey, rebuildAgain, artUpdate)
            : readyWhileMore ? "The game is ready. The second-screen art is still "
            + "being prepared — play without it now and build it later from Game data, or wait here."
            : "If the app closes, setup continues from the last finished step.");
        // Locks the Cancel prompt once the service is cancelling.
        if (status.cancelling && cancelPrompt.isEnabled()) {
            cancelPrompt.text.setText("Cancelling…");
            cancelPrompt.setEnabled(false);
        }
    }

    /**
     * Takes a stored update result, if any, and ends the flow with it.
     */
    private void updateInstallResult() {
        String message = UpdateReceiver.takeResult(this);
        if (!message.isEmpty()) finishAppUpdate(message);
    }

    /**
     * Starts the art rebuild once, only when all listed conditions allow it; the posted task
     * checks the page again.
     */
    private void updateOutdatedArt(InstallState state) {
        if (artUpdateStarted || !state.playable()
            || !ArtPolicy.updateAutomatically(SettingsStore.secondaryDisplay(this),
                state.artState())
            || !state.errorCode("companion").isEmpty()
            || !InstallState.libraryAvailable()
            || SetupService.status.running
            || SetupService.jobActive(this) || !StorageLocation.available(this)
            || StorageLocation.migrationPending(this, true)
            || !InstallState.gameState(this).free()) return;
        artUpdateStarted = true;
        main.post(() -> {
            if (screen == Screen.HOME && !SetupService.status.running)
                buildStage("companion", true);
        });
    }

    /**
     * Example: 20 GB free against 19 GB needed shows plainly; 15 GB free shows in warning colour
     * with the 4 GB shortfall.
     */
    private void updateStorage(InstallState state) {
        if (storageBar == null) return;
        long free = state.freeBytes();
        long needed = state.neededBytes();
        long total = state.totalBytes();
        storageBar.set(total, free, needed);
        storageText.setText("needs " + Strings.bytes(needed) + " · "
            + Strings.bytes(free) + " free"
            + (free >= needed ? "" : " — " + Strings.storageShort(needed - free)));
        storageText.setTextColor(free >= needed ? Theme.TEXT2 : Theme.WARN);
    }

    /**
     * Reads the flag back after writing it, so the display shows what was stored.
     */
    private Widgets.Row updateSwitch(LinearLayout parent) {
        Widgets.Row row = new Widgets.Row(this, "Check for updates when the game starts",
            "On by default · no uploads or automatic installation", 26, 18);
        row.setTag("update:checks");
        Widgets.Toggle toggle = new Widgets.Toggle(this);
        toggle.set(UpdateRules.enabled(getFilesDir()));
        LinearLayout rightSide = Widgets.row(this);
        TextView text = Theme.text(this, UpdateRules.enabled(getFilesDir()) ? "On" : "Off", false, 22,
            Theme.TEXT2);
        rightSide.addView(text, Widgets.margins(Widgets.size(-2, -2), 0, 0, 18, 0));
        rightSide.addView(toggle, Widgets.size(58, 30));
        row.value(rightSide);
        Runnable toggleCheck = () -> {
            try {
                UpdateRules.enabled(getFilesDir(), !UpdateRules.enabled(getFilesDir()));
                boolean enabled = UpdateRules.enabled(getFilesDir());
                toggle.set(enabled);
                text.setText(enabled ? "On" : "Off");
            } catch (IOException error) {
                showNote("Could not save the update setting: " + error.getMessage());
            }
        };
        row.setOnClickListener(view -> toggleCheck.run());
        row.adjust(delta -> toggleCheck.run());
        parent.addView(row, Widgets.rowParams(108, 18));
        return row;
    }

    /**
     * Setup step four; + or Prepare starts the full setup.
     */
    private void updates() {
        setupHeader("Set up your game"); rail(3, false);
        Widgets.Panel content = setupMain();
        heading(content, "Updates", 36);
        lead(content, "Only asks GitHub for the latest version number. Nothing about you or "
            + "your game is sent. You choose when to install.", 20);
        primary = updateSwitch(content);
        Widgets.Action prepare = new Widgets.Action(this, "Prepare", true,
            view -> requestNotificationsThen(() -> startSetup(null)));
        board.put(prepare, 1790, 880, -1, -1, 1, 1);
        prompts(prompt("A", "Select", view -> selectFocused()), backPrompt(),
            prompt("+", "Prepare", view -> prepare.performClick()));
    }

    /**
     * Stores the new folder and syncs at once; a failure to store it is reported as unavailable.
     */
    private void useMirror(Uri tree) {
        syncing = true;
        saveNote("Syncing…", true);
        saveWorker.execute(() -> {
            SaveMirror.Result result;
            try {
                SaveMirror.setFolder(this, tree);
                result = SaveMirror.sync(this, true);
            } catch (IOException error) {
                result = new SaveMirror.Result("unavailable");
                result.error = String.valueOf(error.getMessage());
            }
            SaveMirror.Result finished = result;
            main.post(() -> synced(finished, true));
        });
    }

    /**
     * Copies the pick context now, since a later pick may overwrite the fields while the worker
     * runs.
     */
    private void usePickedFolder(Uri uri) {
        boolean forSetup = folderForSetup;
        boolean moving = folderMoving;
        long need = folderNeed;
        worker.execute(() -> {
            String path = FileAccess.treePath(this, uri);
            // An empty problem means the folder could not be resolved to a volume.
            StorageLocation.Volume chosen = null;
            // problem starts as "", which stays when the path cannot be resolved, so a refusal is
            // shown; null means accepted.
            String problem = "";
            if (path != null) {
                File target = StorageLocation.folderTarget(new File(path));
                String found = StorageLocation.folderProblem(this, target);
                if (found == null) {
                    chosen = StorageLocation.folder(this, target);
                    if (chosen != null) problem = null;
                } else {
                    problem = found;
                }
            }
            Log.i("TotkSetup", "game-data folder pick: " + uri + " -> " + path
                    + (problem == null ? " ok " + chosen.dir : " refused (" + problem + ")"));
            String refusal = problem;
            StorageLocation.Volume granted = chosen;
            main.post(() -> {
                if (refusal != null) {
                    showNote(Strings.folderProblem(refusal));
                    return;
                }
                chooseVolume(granted, forSetup, moving, need);
            });
        });
    }

    /**
     * The first page: emblem, ownership note, storage need line, and Begin (or Continue when some
     * stages are done).
     */
    private void welcome() {
        InstallState state = InstallState.read(this);
        hero(170);
        TextView intro = Theme.paragraph(this,
                "You must own the game. Your files stay on this device; nothing is uploaded.",
                18, Theme.AMBER);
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

    /**
     * Writes the zip on saveWorker and reports the document's name.
     */
    private void writeExport(Uri uri) {
        ContentResolver resolver = getContentResolver();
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
                failure = Strings.saveError("", e.getMessage());
            }
            // A failed export removes the partly written document.
            if (failure != null) {
                try {
                    DocumentsContract.deleteDocument(resolver, uri);
                } catch (Exception ignored) {
                }
            }
            String error = failure;
            main.post(() -> {
                saveBusy = false;
                saveNote(error == null ? Strings.exported(name) : error, error == null);
            });
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Maps controller buttons to menu actions once the UI exists; before that, keys go through
        // untouched.
        int code = event.getKeyCode();
        if (!ui) return super.dispatchKeyEvent(event);
        // B acts on an uncancelled release: Cancel on the progress page, Back elsewhere.
        if (code == KeyEvent.KEYCODE_BUTTON_B) {
            // Controller B is consumed so it never reaches super.
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                if (screen == Screen.INSTALL) cancelPressed(); else back();
            }
            return true;
        }
        // A becomes d-pad centre, so focused views click as with a d-pad.
        if (code == KeyEvent.KEYCODE_BUTTON_A) {
            return super.dispatchKeyEvent(new KeyEvent(event.getDownTime(), event.getEventTime(),
                    event.getAction(), KeyEvent.KEYCODE_DPAD_CENTER, event.getRepeatCount(),
                    event.getMetaState(), event.getDeviceId(), event.getScanCode(),
                    event.getFlags(), event.getSource()));
        }
        // The other buttons act on an uncancelled release.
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
        // Routes picker results by request code; the install-source return is handled even when
        // cancelled.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == UpdateInstaller.REQUEST_SOURCES) {
            UpdateInstaller installer = updater;
            if (installer != null) installer.permissionReturned();
            return;
        }
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQ_DRIVER) {
            if (data.getData() != null) {
                installDriver(data.getData());
            }
            return;
        }
        if (requestCode == REQ_EXPORT) {
            if (data.getData() != null) {
                writeExport(data.getData());
            }
            return;
        }
        if (requestCode == REQ_IMPORT_ZIP || requestCode == REQ_IMPORT_TREE) {
            if (data.getData() != null) {
                stageImport(data.getData(), requestCode == REQ_IMPORT_TREE);
            }
            return;
        }
        if (requestCode == REQ_MIRROR) {
            if (data.getData() != null) {
                useMirror(data.getData());
            }
            return;
        }
        if (requestCode == REQ_DATA_FOLDER) {
            if (data.getData() != null) {
                usePickedFolder(data.getData());
            }
            return;
        }
        if (requestCode == REQ_ACCESS) {
            return;
        }
        // Other codes are file picks: index / 2 gives the role and an odd index a folder pick.
        int index = requestCode - REQ_PICK;
        if (index / 2 < 0 || index / 2 >= ALL_ROLES.length) return;
        String role = ALL_ROLES[index / 2];
        boolean folder = index % 2 == 1;
        List<Uri> uris = new ArrayList<>();
        // Several picks arrive as clip data, one as data.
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
        // Cards show Checking… while the worker describes the picks.
        inspecting = true;
        updateFiles();
        worker.execute(() -> {
            // Content resolution runs off the UI thread.
            List<Inputs.Item> items = new ArrayList<>();
            if (folder) {
                items.addAll(Inputs.children(resolver, uris.get(0), role));
            } else {
                for (Uri uri : uris) items.add(Inputs.describe(resolver, uri));
                Inputs.sort(items);
                // Single-file roles keep only the first after sorting.
                if (!multi(role) && items.size() > 1) items.subList(1, items.size()).clear();
            }
            main.post(() -> {
                // New picks drop the old inspection; the redrawn files page runs a new one.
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
        // Completes a pending settings move and redraws for the new size.
        super.onConfigurationChanged(config);
        completeSettingsMove();
        if (ui) render();
    }

    @Override
    protected void onCreate(Bundle saved) {
        // Order: handoffs that consume the intent, then a direct game start when nothing needs the
        // menu, else the menu.
        super.onCreate(saved);
        boolean settingsRequested = getIntent().getBooleanExtra(EXTRA_SETTINGS, false);
        gameError = getIntent().getStringExtra(EXTRA_GAME_ERROR);
        // Handoffs that consume the intent end here.
        if (reuseMenuTask(getIntent()) || settingsOverGame(getIntent()) || moveSettingsToMain(getIntent()) || returnToRunningGame(getIntent())) return;
        // Skip the menu and launch straight into the game when nothing needs attention.
        if (gameError == null && !settingsRequested
                && !getIntent().getBooleanExtra(EXTRA_UPDATE, false)
                && pendingUpdate() == null
                && !SetupService.status.running && !SetupService.jobActive(this) && InstallState.read(this).playable()
                && SettingsStore.skipMenu(this) && StorageLocation.available(this)
                && !StorageLocation.migrationPending(this, true)) {
            // With a save folder the sync runs first; a conflict opens the menu instead of the
            // game.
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
        // shutdownNow interrupts setup-side work; saveWorker.shutdown lets queued save tasks run
        // to completion.
        cancelClose();
        if (updater != null) updater.dispose();
        worker.shutdownNow();
        saveWorker.shutdown();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Computed before setIntent: a settings request reaching a menu already shown, not a cold
        // handoff.
        boolean reusedMenu = ui && !intent.getBooleanExtra(EXTRA_COLD_SETTINGS, false);
        setIntent(intent);
        if (moveSettingsToMain(intent)) return;
        if (!ui && intent.getBooleanExtra(EXTRA_SETTINGS, false)) {
            showUi();
        }
        if (returnToRunningGame(intent)) return;
        // Such a request restarts at home or welcome, unless progress, a close or a held action
        // must stay on screen.
        if (reusedMenu && intent.getBooleanExtra(EXTRA_SETTINGS, false)
                && screen != Screen.INSTALL && !closingGame && blockedAction == null) {
            replace(InstallState.read(this).installed() ? Screen.HOME : Screen.WELCOME);
        }
        String fromGame = intent.getStringExtra(EXTRA_GAME_ERROR);
        if (fromGame != null) {
            gameError = fromGame;
            if (!ui) {
                showUi();
            } else if (screen == Screen.HOME) {
                render();
            }
        }
        if (intent.getBooleanExtra(EXTRA_UPDATE, false)) {
            if (!ui) showUi();
            requestedUpdate();
        } else if (Intent.ACTION_MAIN.equals(intent.getAction()) && ui) {
            pendingAsked = false;
            offerPendingUpdate();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grants) {
        super.onRequestPermissionsResult(requestCode, permissions, grants);
        Runnable next = afterPermission;
        // The callback is cleared for any request code, so it runs at most once and only for
        // REQ_NOTIFY.
        afterPermission = null;
        if (requestCode == REQ_NOTIFY && next != null) {
            next.run();
        }
    }

    @Override
    protected void onResume() {
        // Completes a settings move and refreshes the lock state and update result on return.
        super.onResume();
        completeSettingsMove();
        if (ui) refreshGameState();
        if (ui) updateInstallResult();
    }

    @Override
    protected void onStart() {
        // started must be set before startUi and requestedUpdate, which both require it.
        super.onStart();
        started = true;
        startUi();
        requestedUpdate();
    }

    @Override
    public void onStatus() {
        if (!ui || screen != Screen.INSTALL) return;
        if (SetupService.status.running) {
            updateInstall();
        } else {
            finished();
        }
    }

    @Override
    protected void onStop() {
        // A close cannot continue while stopped, so it is withdrawn here.
        started = false;
        cancelClose();
        if (uiStarted) {
            uiStarted = false;
            StorageManager storage = getSystemService(StorageManager.class);
            if (storage != null) storage.unregisterStorageVolumeCallback(volumeChanged);
            SetupService.unlisten(this);
            main.removeCallbacks(refresh);
        }
        super.onStop();
    }
}
