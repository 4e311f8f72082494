/*
 * Handles the PackageInstaller status broadcast for a committed update session. When Android asks
 * for user action, it launches the confirmation screen. For any other status, it stores a one-line
 * result message in preferences and sweeps stale update files from the cache. takeResult reads and
 * then removes that message for later display.
 */
package com.torvovik.totk.setup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import com.torvovik.totk.UpdateRules;

import java.io.File;
import java.io.IOException;

/** Reports Android's committed installer result and removes stale update files. */
public final class UpdateReceiver extends BroadcastReceiver {
  /**
   * Skips names registered through UpdateInstaller.own, so a download in progress is left alone.
   * listFiles returns null if the cache cannot be listed.
   */
  static void clean(Context context) {
    File[] stale = context.getCacheDir().listFiles((dir, name) -> name.startsWith("totk-update-")
        && (name.endsWith(".apk") || name.endsWith(".sha256"))
        && !UpdateInstaller.owned(name));
    if (stale != null)
      for (File file : stale) file.delete();
  }

  private static void result(Context context, String message) {
    // commit writes synchronously, so the message is saved before onReceive returns.
    Inputs.prefs(context).edit().putString("updateResult", message).commit();
  }

  static String takeResult(Context context) {
    String message = Inputs.prefs(context).getString("updateResult", "");
    // Removes the message only when one is present, so a read with nothing stored writes nothing.
    if (!message.isEmpty()) Inputs.prefs(context).edit().remove("updateResult").apply();
    return message;
  }

  @Override public void onReceive(Context context, Intent intent) {
    // A missing status is treated as a generic failure.
    int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
        PackageInstaller.STATUS_FAILURE);
    String message;
    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      Intent confirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
      message = "Update not installed: could not open Android’s installer. Try again next launch.";
      try {
        if (confirmation == null)
          throw new IllegalStateException("Android did not provide an installation confirmation.");
        context.startActivity(confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // Returns without storing a message. The failure message is stored only if starting the
        // confirmation throws.
        return;
      } catch (RuntimeException ignored) { }
    } else if (status == PackageInstaller.STATUS_SUCCESS) {
      try {
        // A failure to clear the pending record is ignored, because the install itself already
        // succeeded.
        UpdateRules.clearPending(context.getFilesDir());
      } catch (IOException ignored) { }
      message = "Updated to " + intent.getStringExtra("update_version")
          + ". Your saves and game data were kept.";
    } else {
      String reason = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
      message = status == PackageInstaller.STATUS_FAILURE_ABORTED
          ? "Update cancelled in Android’s installer. You can try again next launch."
          : "Update not installed: "
          + (reason == null ? "Android refused the installation." : reason);
    }
    result(context, message);
    clean(context);
  }
}
