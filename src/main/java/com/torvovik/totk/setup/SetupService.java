/*
 * Runs the long setup work as an Android foreground service, either the native stage pipeline or a
 * move of the game data to another storage place. start, startMove and cancel send intents to
 * onStartCommand, which promotes the service to the foreground and calls begin. begin resets the
 * shared static status, writes a job marker with commit, takes a wake lock and starts a worker
 * thread that checks and holds the game lock before running work or move. Native progress reports
 * and the final result are posted through the main-thread handler to progress and finish, which
 * update status, call listeners and refresh the notifications.
 */
package com.torvovik.totk.setup;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Icon;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All the long work runs here as a foreground service: the stage pipeline, and moving the game
 * data to another storage place. The setup activity only renders {@link #status}.
 */
public final class SetupService extends Service {
  /**
   * Handled in onStartCommand before any foreground promotion: it marks the run as cancelling and
   * asks the native code to stop.
   */
  static final String ACTION_CANCEL = "com.torvovik.totk.setup.CANCEL";
  static final String ACTION_RUN = "com.torvovik.totk.setup.RUN";
  /**
   * Absent extra means null stages, which begin stores and work passes on unchanged.
   */
  static final String EXTRA_STAGES = "stages";
  /** Target directory; a non-null value starts a move instead of a stage run. */
  static final String EXTRA_MOVE_TO = "moveTo";
  /** The target place's name, reported in the move result. */
  static final String EXTRA_MOVE_NAME = "moveName";
  /** Stage list recorded for a move job. */
  static final String[] MOVE = {"move"};

  /**
   * Progress and result use separate ids, so stopForeground(true) in finish removes only the
   * progress notification and the result notification stays.
   */
  private static final String CHANNEL = "setup";
  private static final int NOTIFY_PROGRESS = 1;
  private static final int NOTIFY_RESULT = 2;

  /**
   * The worker thread posts progress and finish here, so both update status and call listeners on
   * the main thread.
   */
  private static final Handler main = new Handler(Looper.getMainLooper());
  /** Snapshot of the run; listeners are told whenever it changes. */
  static final Status status = new Status();

  /**
   * Not synchronized; changed iterates over a copy.
   */
  private static final List<Listener> listeners = new ArrayList<>();

  /**
   * Set in onCreate and cleared in onDestroy only if still this service; the static progress uses
   * it to refresh the notification and skips that when it is null.
   */
  private static SetupService instance;

  /**
   * Acquired in begin with a timeout, released in finish if still held.
   */
  private PowerManager.WakeLock wake;
  /**
   * Elapsed time of the last progress notification update, used for the one-second throttle.
   */
  private long notifiedAt;

  interface Listener {
    void onStatus();
  }

  /** The current run; the stage fields roll up the active lane. */
  static final class Status {
    /**
     * Cleared in finish; begin sets it, and onStartCommand uses it to ignore a second start.
     */
    boolean running;
    boolean cancelling;
    String stage = "";
    /**
     * done and total mirror the lane that holds the rollup; total of zero or less makes the
     * progress notification indeterminate.
     */
    long done;
    long total;
    String detail = "";
    /** Elapsed time when {@link #stage} started. */
    long stageStartedAt;
    /** {@link #done} when {@link #stage} started. */
    long stageStartDone;
    /** What this run was started with. */
    String[] stages;
    /** Per-stage counters; stages can report concurrently. */
    final Map<String, Lane> lanes = new HashMap<>();
  }

  /**
   * One per stage name the native code reports, created on its first report in progress.
   */
  static final class Lane {
    long done;
    long total;
    String detail = "";
    /** Set once the stage reports "done", "skipped" or "failed". */
    boolean finished;
    /**
     * Recorded when the lane is created and copied into status.stageStartedAt and stageStartDone
     * whenever this lane takes over the rollup.
     */
    long startedAt;
    long startDone;
  }

  static void start(Context context, String[] stages) {
    Intent intent = new Intent(context, SetupService.class).setAction(ACTION_RUN);
    // With null stages the extra is left out, so the saved jobStages is removed and work receives
    // null.
    if (stages != null) intent.putExtra(EXTRA_STAGES, stages);
    context.startForegroundService(intent);
  }

  /** Start a move to {@code target}; the pending move is recorded before the service runs. */
  static void startMove(Context context, StorageLocation.Volume target) {
    StorageLocation.recordMove(context, StorageLocation.gameDir(context), target.dir);
    Intent intent =
        new Intent(context, SetupService.class).setAction(ACTION_RUN)
            .putExtra(EXTRA_MOVE_TO, target.dir.getPath())
            .putExtra(EXTRA_MOVE_NAME, target.name);
    context.startForegroundService(intent);
  }

  static void cancel(Context context) {
    if (!status.running) return;
    // Plain startService is enough here because the cancel branch of onStartCommand never calls
    // startForeground.
    context.startService(new Intent(context, SetupService.class).setAction(ACTION_CANCEL));
  }

  static void listen(Listener listener) {
    listeners.add(listener);
  }

  static void unlisten(Listener listener) {
    listeners.remove(listener);
  }

  static void clearJob(Context context) {
    // commit writes synchronously, so the cleared marker is on disk when this returns.
    Inputs.prefs(context).edit().putBoolean("jobActive", false).remove("jobStages").commit();
  }

  static void clearResult(Context context) {
    // apply writes in the background; the result notification is cancelled as well.
    Inputs.prefs(context).edit().remove("result").apply();
    NotificationManager notifications = context.getSystemService(NotificationManager.class);
    if (notifications != null) notifications.cancel(NOTIFY_RESULT);
  }

  /** Snapshot iteration: a listener removing itself must not invalidate the loop. */
  private static void changed() {
    for (Listener listener : new ArrayList<>(listeners)) listener.onStatus();
  }

  /**
   * Called from onStartCommand on the main thread; clearing the lanes keeps counters of an earlier
   * run out of the rollup, and stage starts as "move" or "inspect" until the first progress
   * report.
   */
  private void begin(String[] stages, String moveTo, String moveName) {
    status.running = true;
    status.cancelling = false;
    status.stages = stages;
    status.stage = moveTo != null ? "move" : "inspect";
    status.detail = "";
    status.total = 0;
    status.done = 0;
    status.stageStartedAt = SystemClock.elapsedRealtime();
    status.stageStartDone = 0;
    status.lanes.clear();
    // commit, not apply: the running flag must hit disk before a process death.
    SharedPreferences.Editor editor =
        Inputs.prefs(this).edit().putBoolean("jobActive", true).remove("result");
    // Stored as a JSON array so jobStages can read it back; null stages removes the key and
    // jobStages then returns null.
    if (stages != null) editor.putString("jobStages", new JSONArray(Arrays.asList(stages)).toString());
    else editor.remove("jobStages");
    editor.commit();
    // Listeners are told only after the marker is on disk.
    changed();

    PowerManager power = getSystemService(PowerManager.class);
    wake = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "totk:setup");
    // 6 * 60 * 60 * 1000 = 21,600,000 ms, so the lock lapses after six hours even if finish never
    // releases it.
    wake.acquire(6 * 60 * 60 * 1000L);

    // The game check and the lock run on the worker thread, off the main thread.
    Context app = getApplicationContext();
    new Thread(() -> {
      // A blocked game is reported as "game_running" when its state is GAME and as "game_lock"
      // otherwise; the stage is "move" for moves and empty for stage runs.
      GameLock.Result gate = InstallState.gameState(app);
      String result;
      if (!gate.free()) {
        result = failure(moveTo != null ? "move" : "",
            gate.state != GameLock.State.GAME ? "game_lock" : "game_running", gate.reason);
      } else {
        // Recheck while holding the lock.
        try (GameLock.Hold hold = GameLock.hold(app.getFilesDir())) {
          // The hold is closed by try-with-resources only after work or move returns, so the lock
          // covers the whole run.
          if (!hold.result.free()) {
            result = failure(moveTo != null ? "move" : "",
                hold.result.state != GameLock.State.GAME ? "game_lock" : "game_running",
                hold.result.reason);
          } else {
            result = moveTo != null ? move(app, moveTo, moveName) : work(app, stages);
          }
        } catch (IOException error) {
          // Failing to take the lock is reported as "game_lock" with the exception text.
          result = failure(moveTo != null ? "move" : "",
              "game_lock", error.toString());
        }
      }
      // An effectively final copy is needed to capture the result in the posted lambda.
      String outcome = result;
      main.post(() -> finish(outcome));
    }, "totk-setup").start();
  }

  @Override public void onCreate() {
    super.onCreate();
    instance = this;
  }

  @Override public void onDestroy() {
    if (instance == this) instance = null;
    super.onDestroy();
  }

  @Override public IBinder onBind(Intent intent) {
    return null;
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent can only take the start path, since its action is compared as null.
    if (ACTION_CANCEL.equals(intent == null ? null : intent.getAction())) {
      if (status.running) {
        status.cancelling = true;
        changed();
        try {
          // The worker thread sees the cancel through the native run; finish runs later with
          // whatever result that run returns.
          NativeSetup.cancel();
        } catch (LinkageError ignored) {
          // Native library not loaded: nothing to cancel there.
        }
      } else {
        // No run is active, so the service stops for this start id.
        stopSelf(startId);
      }
      return START_NOT_STICKY;
    }

    // Called on every start request before the running check, because a service started with
    // startForegroundService must enter the foreground promptly.
    startForeground(NOTIFY_PROGRESS, progressNotification().build(),
        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    // A start arriving during a run is dropped with its stages and move target.
    if (status.running) return START_NOT_STICKY;
    String moveTo = intent == null ? null : intent.getStringExtra(EXTRA_MOVE_TO);
    // A move target takes precedence: the recorded stages become MOVE and any stage extra is
    // ignored.
    begin(moveTo != null ? MOVE : intent == null ? null : intent.getStringArrayExtra(EXTRA_STAGES),
        moveTo, intent == null ? null : intent.getStringExtra(EXTRA_MOVE_NAME));
    return START_NOT_STICKY;
  }

  // ---- native runs ----

  /** Runs the whole setup in one native call and returns its result JSON. */
  private static String work(Context context, String[] stages) {
    // Each path returns a result JSON string that finish stores.
    if (!InstallState.libraryAvailable()) return failure("", "library", "libtotk_setup.so could not be loaded");
    Inputs inputs = Inputs.load(context);
    // The opened inputs stay open for the whole native run and are closed when the try block ends.
    try (Inputs.Opened opened = inputs.open(context, true, stages)) {
      Log.i("TotkSetup", "inputs: " + opened.byPath + " by path (All files access "
          + (FileAccess.granted() ? "on" : "off") + ")");
      // The flag depends on the secondary display setting and on whether specific stages were
      // requested.
      opened.request.put("skipCompanion",
          ArtPolicy.skipSetup(SettingsStore.secondaryDisplay(context), stages != null));
      String replyJson = NativeSetup.run(opened.request.toString(),
          (stage, done, total, detail) ->
              main.post(() -> progress(context, stage, done, total, detail)));
      // A null reply becomes "{}", which has no ok and no code, so it is returned as "{}" and
      // finish treats it as a failure.
      JSONObject reply = new JSONObject(replyJson == null ? "{}" : replyJson);
      // A missing input that could not be opened is reported as a permission problem.
      if (!reply.optBoolean("ok") && "missing_input".equals(reply.optString("code"))
          && !opened.unreadable.isEmpty())
        return failure(reply.optString("stage"), "permission",
            "cannot open: " + String.join(", ", opened.unreadable));
      return reply.toString();
    } catch (JSONException | RuntimeException error) {
      // String.valueOf turns a null exception message into the text "null".
      return failure("", "internal", String.valueOf(error.getMessage()));
    }
  }

  /**
   * Move the game data to {@code to}. If the target volume is not available now, nothing is
   * changed.
   */
  private static String move(Context context, String to, String toName) {
    if (!InstallState.libraryAvailable())
      return failure("move", "library", "libtotk_setup.so could not be loaded");
    File dataDir = InstallState.gameDir(context);
    File wanted = new File(to);
    // A null target fails: "access" when the path is a FOLDER kind and all-files access is off,
    // otherwise "not_available".
    StorageLocation.Volume target = StorageLocation.target(context, wanted, toName);
    if (target == null)
      return failure("move",
          StorageLocation.kind(context, wanted) == StoragePaths.Kind.FOLDER && !FileAccess.granted()
              ? "access"
              : "not_available", "the target storage is not available");
    try {
      // gameLockHeld is true because begin holds the game lock for the whole move.
      JSONObject request =
          new JSONObject()
              .put("from", dataDir.getPath()).put("to", to)
              .put("privateDir", context.getFilesDir().getPath())
              .put("romfsPartBytes", StorageLocation.partBytes(context, wanted))
              .put("gameLockHeld", true);
      // A null native reply becomes the text "null", which does not parse as a JSONObject and ends
      // in the "internal" failure below.
      JSONObject reply =
          new JSONObject(String.valueOf(NativeSetup.move(request.toString(),
              (stage, done, total, detail) ->
                  main.post(() -> progress(context, stage, done, total, detail)))));
      // A native failure reply is returned unchanged, before any setting is touched.
      if (!reply.optBoolean("ok")) return reply.toString();

      // Switch to the new place; restore the old choice if settings.env cannot be written.
      String[] saved = StorageLocation.saved(context);
      String oldLabel = StorageLocation.label(context);
      StorageLocation.choose(context, target);
      String error = SettingsStore.writeEnv(context, SettingsStore.load(context));
      if (error != null) {
        StorageLocation.restore(context, saved);
        return failure("move", "io",
            "settings.env not written: " + error + " (still on " + oldLabel + ")");
      }

      // Only now: settings.env no longer points at the old data.
      JSONObject removed;
      // Removal errors of any kind become an ok-false reply; the move still reports success with
      // removedOld false.
      try {
        removed = new JSONObject(String.valueOf(NativeSetup.removeGameData(dataDir.getPath())));
      } catch (JSONException | RuntimeException | LinkageError removeError) {
        removed = new JSONObject().put("ok", false).put("message", String.valueOf(removeError.getMessage()));
      }
      if (!removed.optBoolean("ok"))
        Log.w("TotkSetup", "old game data not removed: " + removed.optString("message"));
      return new JSONObject().put("ok", true).put("stage", "move")
          .put("to", to).put("name", target.name)
          .put("removedOld", removed.optBoolean("ok"))
          .put("removeMessage", removed.optString("message", ""))
          .toString();
    } catch (JSONException | RuntimeException | LinkageError error) {
      return failure("move", "internal", String.valueOf(error.getMessage()));
    }
  }

  /**
   * Runs on the main thread; each report updates its own lane, then decides whether that lane also
   * drives the rollup in status.
   */
  private static void progress(
      Context context, String stage, long done, long total, String detail) {
    if (detail == null) detail = "";
    Lane lane = status.lanes.get(stage);
    if (lane == null) {
      lane = new Lane();
      lane.startedAt = SystemClock.elapsedRealtime();
      lane.startDone = done;
      status.lanes.put(stage, lane);
      Log.i("TotkSetup", "stage " + stage);
    }
    lane.done = done;
    lane.total = total;
    lane.detail = detail;
    // A lane counts as finished only for these three exact detail strings.
    lane.finished = detail.equals("done") || detail.equals("skipped") || detail.equals("failed");
    // While an unfinished "shaders" lane is active, reports from other lanes do not take over
    // the rollup.
    Lane active = status.lanes.get(status.stage);
    // Computed before the handover below, so a finishing active lane is never held back.
    boolean heldBack =
        !stage.equals(status.stage) && active != null && !active.finished
            && status.stage.equals("shaders");
    // When the active lane finishes, hand the rollup to the next unfinished lane.
    if (lane.finished && stage.equals(status.stage))
      for (String next : InstallState.PAIR) {
        Lane running = status.lanes.get(next);
        if (running != null && !running.finished) {
          stage = next;
          lane = running;
          break;
        }
      }
    if (!heldBack) {
      status.stage = stage;
      status.done = lane.done;
      status.total = lane.total;
      status.detail = lane.detail;
      status.stageStartedAt = lane.startedAt;
      status.stageStartDone = lane.startDone;
    }
    // Listeners get every report; the notification update is throttled separately.
    changed();
    if (instance != null) instance.updateNotification();
  }

  private void updateNotification() {
    long now = SystemClock.elapsedRealtime();
    // At most one update per 1000 ms, and none once the run is not running.
    if (now - notifiedAt < 1000 || !status.running) return;
    notifiedAt = now;
    NotificationManager notifications = getSystemService(NotificationManager.class);
    if (notifications != null) notifications.notify(NOTIFY_PROGRESS, progressNotification().build());
  }

  // ---- result + notification ----

  private void finish(String json) {
    status.running = false;
    status.cancelling = false;
    // commit(), not apply(): the result must be on disk even if the process dies right after.
    Inputs.prefs(this).edit().putBoolean("jobActive", false).putString("result", json).commit();
    if (wake != null && wake.isHeld()) wake.release();
    // true removes the progress notification along with the foreground state.
    stopForeground(true);

    JSONObject parsed;
    try {
      // Unparsable JSON falls back to an empty object, which reads as a failure with an empty
      // code.
      parsed = new JSONObject(json);
    } catch (JSONException error) {
      parsed = new JSONObject();
    }
    boolean ok = parsed.optBoolean("ok");
    // status.stages still holds this run's stages here, so moving() reflects the run that just
    // ended.
    boolean moving = moving();
    // A cancelled run gets no result notification.
    if (!"cancelled".equals(parsed.optString("code"))) {
      Notification.Builder result =
          builder().setContentTitle(
                  ok ? (moving ? "Game data moved" : "TotK Native is ready")
                     : (moving ? "Moving the game data stopped" : "TotK Native setup stopped"))
              .setContentText(ok ? (moving ? Strings.moved(parsed.optString("name")) : "Ready to play")
                                 : Strings.error(parsed.optString("code")))
              .setAutoCancel(true);
      NotificationManager notifications = getSystemService(NotificationManager.class);
      if (notifications != null) notifications.notify(NOTIFY_RESULT, result.build());
    }

    changed();
    // stopSelf without a start id stops the service whatever start requests arrived.
    stopSelf();
  }

  /** The saved result of the last run, or an empty object. */
  static JSONObject lastResult(Context context) {
    try {
      return new JSONObject(Inputs.prefs(context).getString("result", "{}"));
    } catch (JSONException error) {
      return new JSONObject();
    }
  }

  /** {@code true} while the saved state marks a job as running. */
  static boolean jobActive(Context context) {
    return Inputs.prefs(context).getBoolean("jobActive", false);
  }

  /** Stage names the saved job was started with, or null if none were recorded. */
  static String[] jobStages(Context context) {
    try {
      String json = Inputs.prefs(context).getString("jobStages", null);
      if (json == null) return null;
      JSONArray array = new JSONArray(json);
      String[] stages = new String[array.length()];
      for (int i = 0; i < stages.length; i++) stages[i] = array.getString(i);
      return stages;
    } catch (JSONException error) {
      return null;
    }
  }

  /** {@code true} when the saved job is a move. */
  static boolean moveJob(Context context) {
    // True only when the saved array is exactly MOVE, element by element.
    return Arrays.equals(jobStages(context), MOVE);
  }

  static boolean moving() {
    return Arrays.equals(status.stages, MOVE);
  }

  /** A failure result in the result's JSON format. */
  static String failure(String stage, String code, String message) {
    try {
      return new JSONObject()
          .put("ok", false)
          .put("stage", stage)
          .put("code", code)
          .put("message", message)
          .toString();
    } catch (JSONException error) {
      // Wraps a JSONException so callers get an unchecked exception.
      throw new IllegalStateException(error);
    }
  }

  private Notification.Builder builder() {
    NotificationManager notifications = getSystemService(NotificationManager.class);
    // The low-importance channel is created on first use if it does not exist yet.
    if (notifications != null && notifications.getNotificationChannel(CHANNEL) == null) {
      NotificationChannel channel = new NotificationChannel(
          CHANNEL, "Setup progress", NotificationManager.IMPORTANCE_LOW);
      notifications.createNotificationChannel(channel);
    }
    Intent open = new Intent(this, SetupActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // Taps reopen SetupActivity with single-top; request code 0 keeps this intent apart from the
    // cancel intent's code 1.
    PendingIntent tap = PendingIntent.getActivity(this, 0, open,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    return new Notification.Builder(this, CHANNEL)
            .setSmallIcon(smallIcon())
            .setContentIntent(tap)
            .setColor(Theme.ZONAI)
            .setShowWhen(false)
            .setOnlyAlertOnce(true);
  }

  /**
   * The base builder is built once and cached, then only progress, title and text change per call.
   */
  private Notification.Builder progressNotification() {
    Notification.Builder builder = progressBuilder;
    String title = "Setting up TotK Native";
    if (builder == null) {
      PendingIntent cancel = PendingIntent.getService(this, 1,
          new Intent(this, SetupService.class).setAction(ACTION_CANCEL),
          PendingIntent.FLAG_IMMUTABLE);
      builder = builder()
          .setContentTitle(title)
          .setOngoing(true)
          .setCategory(Notification.CATEGORY_PROGRESS)
          .addAction(new Notification.Action.Builder(null, "Cancel", cancel).build());
      progressBuilder = builder;
    }
    // Progress is in tenths of a percent, and total of zero or less is shown as indeterminate,
    // which also avoids dividing by zero.
    boolean indeterminate = status.total <= 0;
    // Example: done 250 of total 1000 gives 250, shown as "25%"; done above total is capped at
    // 1000.
    int percent = indeterminate ? 0 : (int) Math.min(1000, status.done * 1000 / status.total);
    return builder
        .setProgress(1000, percent, indeterminate)
        .setContentTitle(moving() ? "Moving TotK Native game data" : title)
        .setContentText(Strings.stage(status.stage)
            + (indeterminate ? "" : " · " + (percent / 10) + "%"));
  }

  /**
   * Caching keeps a single Cancel action, since each addAction call appends another one.
   */
  private Notification.Builder progressBuilder;

  /** The notification icon, drawn in code. */
  private static Icon smallIcon() {
    // Redrawn as a 96 by 96 bitmap each time builder() runs: a white round-jointed stroked
    // polyline plus a filled circle.
    Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    stroke.setColor(0xFFFFFFFF);
    stroke.setStyle(Paint.Style.STROKE);
    stroke.setStrokeWidth(9f);
    stroke.setStrokeJoin(Paint.Join.ROUND);
    stroke.setStrokeCap(Paint.Cap.ROUND);
    Path path = new Path();
    path.moveTo(10f, 82f);
    path.lineTo(32f, 46f);
    path.lineTo(44f, 60f);
    path.lineTo(62f, 30f);
    path.lineTo(86f, 82f);
    canvas.drawPath(path, stroke);
    // The same paint is reused for the circle by switching it to fill.
    stroke.setStyle(Paint.Style.FILL);
    canvas.drawCircle(62f, 12f, 7f, stroke);
    return Icon.createWithBitmap(bitmap);
  }
}
