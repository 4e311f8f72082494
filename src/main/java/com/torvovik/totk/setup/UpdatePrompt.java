/*
 * Shows a modal, untitled dialog that offers to update now or defer, and reports the choice
 * through the callback exactly once. Row clicks, back-cancel and gamepad face buttons all go
 * through one guarded consumer that dismisses the dialog. Touching outside the dialog does
 * nothing.
 */
package com.torvovik.totk.setup;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.system.Os;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/** Dialog asking whether to update now or next launch. */
public final class UpdatePrompt {
  private UpdatePrompt() { }

  public static void show(Activity activity, String version, Consumer<Boolean> result) {
    Theme.init(activity);
    Rect screen = activity.getWindowManager().getCurrentWindowMetrics().getBounds();
    Theme.fit(screen.width(), screen.height());
    Dialog dialog = new Dialog(activity);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    Widgets.Panel panel = new Widgets.Panel(activity, true, 44, 36);
    panel.addView(Theme.text(activity, Strings.updateAvailable(version), true, 32, Theme.TEXT));
    panel.addView(Theme.paragraph(activity, "The game is paused. Your saves and game data stay on this device.",
        22, Theme.TEXT2), Widgets.margins(Widgets.size(-1, -2), 0, 22, 0, 24));
    AtomicBoolean done = new AtomicBoolean();
    // compareAndSet lets only the first of several racing events, such as a click and a cancel,
    // dismiss the dialog and deliver a result.
    Consumer<Boolean> finish = choice -> {
      if (done.compareAndSet(false, true)) {
        dialog.dismiss();
        result.accept(choice);
      }
    };
    Widgets.Row update = new Widgets.Row(activity, "Update now",
        "Close the game safely, then download and install", 27, 18);
    update.setOnClickListener(ignored -> finish.accept(true));
    panel.addView(update, Widgets.rowParams(94, 10));
    Widgets.Row later = new Widgets.Row(activity, "Next time",
        "Ask in the menu next launch, even offline", 27, 18);
    later.setOnClickListener(ignored -> finish.accept(false));
    panel.addView(later, Widgets.rowParams(94, 0));
    dialog.setContentView(panel);
    dialog.setCanceledOnTouchOutside(false);
    dialog.setOnCancelListener(ignored -> finish.accept(false));
    // When TOTK_FACE_BUTTONS is "position", the A and B buttons swap confirm and cancel roles.
    boolean flipped = "position".equals(Os.getenv("TOTK_FACE_BUTTONS"));
    int confirm = flipped ? KeyEvent.KEYCODE_BUTTON_B : KeyEvent.KEYCODE_BUTTON_A;
    int cancel = flipped ? KeyEvent.KEYCODE_BUTTON_A : KeyEvent.KEYCODE_BUTTON_B;
    dialog.setOnKeyListener((ignored, code, event) -> {
      // Keys other than the two face buttons return false and pass through. The face buttons are
      // also consumed on key-down, but they act only on an uncancelled key-up, so one press fires
      // once.
      if ((code != confirm && code != cancel) || event.getAction() != KeyEvent.ACTION_UP
          || event.isCanceled()) return code == confirm || code == cancel;
      if (code == cancel) finish.accept(false);
      else {
        View focused = dialog.getCurrentFocus();
        // Confirm clicks whichever row has focus, so moving focus to Next time and confirming
        // defers. With no row focused, it updates.
        if (focused instanceof Widgets.Row) focused.performClick();
        else update.performClick();
      }
      return true;
    });
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Theme.INK));
    dialog.show();
    dialog.getWindow().setLayout(Theme.u(1000), ViewGroup.LayoutParams.WRAP_CONTENT);
    // Posted so focus is requested after the view is attached, making Update now the default
    // confirm target.
    update.post(update::requestFocusFromTouch);
  }
}
