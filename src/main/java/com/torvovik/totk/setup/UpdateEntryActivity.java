/*
 * Launches SetupActivity in update mode, carrying an authorization issued at launch time, then
 * finishes itself at once.
 */
package com.torvovik.totk.setup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** Entry that opens setup directly in update mode. */
public final class UpdateEntryActivity extends Activity {
  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    // CLEAR_TOP with SINGLE_TOP hands the intent to a setup instance already in the task instead
    // of stacking a second one.
    startActivity(new Intent(this, SetupActivity.class)
        .setAction(Intent.ACTION_VIEW)
        .putExtra(SetupActivity.EXTRA_UPDATE, true)
        .putExtra(SetupActivity.EXTRA_UPDATE_AUTH, UpdateAuthorization.issue())
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    finish();
  }
}
