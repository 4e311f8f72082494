/*
 * Runs one update from download to Android's installer. A single worker thread downloads the APK
 * and its checksum into the cache, checks the digest and then the archive's package, version and
 * signers, and streams the file into a PackageInstaller session whose result is broadcast to
 * UpdateReceiver. UI-thread callbacks through Listener report status, ask for the install-sources
 * permission and report the end. Cancel, dispose and failure share cleanup that abandons an
 * uncommitted session and deletes the temp files. A static set of file names marks temp files in
 * use, so the receiver's stale-file sweep skips them.
 */
package com.torvovik.totk.setup;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.provider.Settings;

import com.torvovik.totk.UpdateRules;
import com.torvovik.totk.UpdateTransfer;
import com.torvovik.totk.Updates;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** One complete download-to-installer pipeline. */
final class UpdateInstaller {
  interface Listener { void changed(); void permission(); void finished(String message); }

  /**
   * Request code sent with the unknown-sources settings screen, so the returning activity result
   * can be matched to this request.
   */
  static final int REQUEST_SOURCES = 908;
  /**
   * Names of temp files created by any instance and not yet deleted. Access is synchronized on the
   * set itself, because worker threads and UpdateReceiver.clean both touch it.
   */
  private static final Set<String> OWNED = new HashSet<>();
  private final Activity activity;
  private final Listener listener;
  /**
   * With a single thread, download, install and cleanup tasks run in submission order. Cleanup
   * queued by cancel therefore runs only after the interrupted download task returns.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private File apk, checksum;
  private UpdateTransfer transfer;
  String version;
  private String expectedSha256;
  /**
   * Stays -1 until a session is created; abandon checks it to tell whether there is any session to
   * drop.
   */
  private int session = -1;
  private boolean waitingPermission;
  /**
   * Volatile because they are shared between the UI thread and the worker.
   */
  private volatile boolean cancelled, committed, disposed;

  /**
   * Written by the download progress callback on the worker thread and read from other threads.
   */
  volatile long bytes, total;
  String status = "";

  UpdateInstaller(Activity activity, Listener listener) {
    this.activity = activity;
    this.listener = listener;
  }

  void begin(String version) {
    this.version = version;
    cancelled = false;
    transfer = new UpdateTransfer();
    status = "Downloading update…";
    listener.changed();
    worker.execute(() -> {
      try {
        Updates.Source backend = Updates.source(activity);
        // Each name is registered with own() before any data is written, so a concurrent
        // UpdateReceiver.clean cannot delete the file mid-download.
        apk = own(File.createTempFile("totk-update-", ".apk", activity.getCacheDir()));
        checksum = own(File.createTempFile("totk-update-", ".sha256", activity.getCacheDir()));
        java.net.URI asset = backend.asset(version, false);
        // Size limits: 2 GiB for the APK, 4 KiB for the checksum file.
        transfer.download(backend.base, backend.override, asset, apk, 2147483648L,
            (b, t) -> { bytes = b; total = t; });
        postStatus("Verifying download…");
        transfer.download(backend.base, backend.override, backend.asset(version, true), checksum,
            4096L, (b, t) -> { });
        // Stops here if cancel arrived while the checksum was downloading, before any verification
        // work starts.
        transfer.checkCancelled();
        transfer.finishDownloads();
        // Derives the expected digest from the checksum file text and this version's asset name.
        expectedSha256 = UpdateRules.sha256(
            new String(Files.readAllBytes(checksum.toPath()), StandardCharsets.UTF_8), UpdateRules.asset(version));
        // Compares against the hash of the bytes actually on disk. A mismatch aborts before the
        // archive is even parsed.
        if (!expectedSha256.equals(Updates.digest(apk)))
          throw new IOException("The update checksum does not match. Nothing was installed.");
        verifyArchive();
        transfer.checkCancelled();
        // Without install permission, the run parks in waitingPermission and continues only
        // through permissionReturned.
        activity.runOnUiThread(() -> {
          if (cancelled || disposed) return;
          if (activity.getPackageManager().canRequestPackageInstalls()) install();
          else { waitingPermission = true; listener.permission(); }
        });
      } catch (Exception e) {
        fail(e);
      } finally {
        // Runs on every exit path, including failure and cancellation, so downloads are always
        // closed out.
        transfer.finishDownloads();
      }
    });
  }

  void openPermission() {
    try {
      activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
          Uri.parse("package:" + activity.getPackageName())), REQUEST_SOURCES);
    } catch (RuntimeException e) { fail(e); }
  }

  /**
   * Acts only if begin stopped to wait for permission. A repeat call, or a call after cancel or
   * dispose, does nothing.
   */
  void permissionReturned() {
    if (!waitingPermission || cancelled || disposed) return;
    waitingPermission = false;
    if (activity.getPackageManager().canRequestPackageInstalls()) install();
    else finish("Update not installed: permission was not allowed. You can try again next launch.");
  }

  /**
   * Later calls return at once. The listener hears the outcome right away, while deletion waits on
   * the worker behind any running task.
   */
  void cancel() {
    if (cancelled) return;
    cancelled = true;
    if (transfer != null) transfer.cancel();
    worker.execute(() -> {
      abandon();
      cleanFiles();
    });
    listener.finished("Update cancelled. You can try again next launch.");
  }

  /**
   * shutdown still runs tasks already queued, so the cleanup queued by cancelWork completes.
   */
  void dispose() {
    disposed = true;
    if (!cancelled) cancelWork();
    worker.shutdown();
  }

  /**
   * The archive is checked again before writing, so a file that changed while the permission
   * screen was open is still rejected.
   */
  private void install() {
    status = "Preparing Android installer…";
    listener.changed();
    worker.execute(() -> {
      try {
        transfer.checkCancelled();
        verifyArchive();
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams parameters =
            new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        parameters.setAppPackageName(activity.getPackageName());
        parameters.setSize(apk.length());
        // Required user action makes the installer always ask the user, which is why
        // UpdateReceiver handles STATUS_PENDING_USER_ACTION.
        parameters.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
        session = installer.createSession(parameters);
        try (PackageInstaller.Session install = installer.openSession(session)) {
          // The write stream must be closed before the session is committed.
          try (FileInputStream input = new FileInputStream(apk);
              OutputStream output = install.openWrite("base.apk", 0, apk.length())) {
            transfer.copyVerified(input, output, expectedSha256);
            install.fsync(output);
          }
          transfer.checkCancelled();
          Intent result = new Intent(activity, UpdateReceiver.class)
              .setAction(activity.getPackageName() + ".UPDATE_INSTALL").putExtra("update_version", version);
          // Using the session id as the request code keeps pending intents for different sessions
          // distinct. FLAG_MUTABLE lets the installer add its status extras to the broadcast.
          PendingIntent pending = PendingIntent.getBroadcast(activity, session, result,
              PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
          install.commit(pending.getIntentSender());
          // Once this is set, abandon leaves the session alone, because it now belongs to the
          // installer.
          committed = true;
        }
        // The APK bytes now live in the session, so the cached copies can be removed.
        cleanFiles();
        postStatus("Confirm the update in Android’s installer.");
      } catch (Exception e) {
        fail(e);
      }
    });
  }

  /**
   * Reads the package name, long version code and signer digests of both the installed app and the
   * downloaded APK, then lets UpdateRules.verify decide. A non-null reason rejects the update.
   */
  private void verifyArchive() throws Exception {
    PackageManager manager = activity.getPackageManager();
    PackageInfo installed = manager.getPackageInfo(activity.getPackageName(),
        PackageManager.GET_SIGNING_CERTIFICATES);
    PackageInfo archive = manager.getPackageArchiveInfo(apk.getPath(),
        PackageManager.GET_SIGNING_CERTIFICATES);
    if (archive == null) throw new IOException("The downloaded file is not a valid APK.");
    String reason = UpdateRules.verify(installed.packageName, installed.getLongVersionCode(),
        certificates(installed), archive.packageName, archive.getLongVersionCode(),
        certificates(archive));
    if (reason != null)
      throw new IOException(reason + " Nothing was installed.");
  }

  /**
   * Returns null when signing info is missing. Otherwise it returns one SHA-256 per content
   * signer, in signer order, using a fresh digest for each.
   */
  private static byte[][] certificates(PackageInfo info) throws Exception {
    if (info == null || info.signingInfo == null) return null;
    Signature[] signatures = info.signingInfo.getApkContentsSigners();
    if (signatures == null) return null;
    byte[][] digests = new byte[signatures.length][];
    for (int index = 0; index < signatures.length; index++)
      digests[index] = MessageDigest.getInstance("SHA-256").digest(signatures[index].toByteArray());
    return digests;
  }

  /**
   * Does the same as cancel but without notifying the listener; dispose and finish use it.
   */
  private void cancelWork() {
    cancelled = true;
    if (transfer != null) transfer.cancel();
    worker.execute(() -> {
      abandon();
      cleanFiles();
    });
  }

  private void abandon() {
    if (session >= 0 && !committed) {
      try { activity.getPackageManager().getPackageInstaller().abandonSession(session); }
      catch (RuntimeException ignored) { }
    }
  }

  /**
   * Reports only if the run was not cancelled or disposed. Cleanup also runs immediately on the
   * calling thread, which may be the UI thread when openPermission fails.
   */
  private void fail(Exception e) {
    activity.runOnUiThread(() -> {
      if (!cancelled && !disposed)
        finish("Update not installed: " + (e.getMessage() == null ? e.toString() : e.getMessage()));
    });
    cleanFiles();
    abandon();
  }

  /**
   * Marks the run cancelled before reporting, so queued postStatus and permission callbacks stop
   * touching the UI.
   */
  private void finish(String message) {
    cancelWork();
    listener.finished(message);
  }

  private void postStatus(String message) {
    activity.runOnUiThread(() -> {
      if (cancelled || disposed) return;
      status = message;
      listener.changed();
    });
  }

  /**
   * Each file is released even if delete fails, so a leftover file becomes eligible for the next
   * stale sweep.
   */
  private void cleanFiles() {
    if (apk != null) {
      apk.delete();
      release(apk);
    }
    if (checksum != null) {
      checksum.delete();
      release(checksum);
    }
  }

  private static File own(File file) {
    synchronized (OWNED) { OWNED.add(file.getName()); }
    return file;
  }

  private static void release(File file) {
    synchronized (OWNED) { OWNED.remove(file.getName()); }
  }

  static boolean owned(String name) {
    synchronized (OWNED) { return OWNED.contains(name); }
  }
}
