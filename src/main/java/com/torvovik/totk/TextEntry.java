/*
 * Builds and shows a one-line text dialog whose answer reaches the caller once, through Answer.
 * Typing and pasting pass through an input filter that calls TextRules.clean with the room left,
 * and the OK button's enabled state follows TextRules.acceptable on every change. OK, the editor's
 * Done action and the confirm face button all end in the same positive click. The AtomicBoolean
 * shared by the OK handler and the dismiss listener lets whichever runs first answer. Wiring that
 * needs the dialog's buttons waits for the show listener, since AlertDialog only has them once
 * shown.
 */
package com.torvovik.totk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.system.Os;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A dialog that asks the user for one line of text under the given
 * {@link TextRules}.
 *
 * Input is cut to what the rules allow as it is typed or pasted, and OK is
 * only enabled while the text is acceptable. Controller face buttons confirm
 * and cancel.
 */
final class TextEntry {
    private TextEntry() {}

    static void show(Activity activity, String title, String current,
                     TextRules rules, boolean masked, Answer answer) {
        // OK and dismissal both try to answer; only the first one counts.
        AtomicBoolean answered = new AtomicBoolean();
        EditText entry = new EditText(activity);
        entry.setSingleLine(true);
        entry.setInputType(rules.digitsOnly
            ? InputType.TYPE_CLASS_NUMBER | (masked ? InputType.TYPE_NUMBER_VARIATION_PASSWORD : 0)
            : InputType.TYPE_CLASS_TEXT
                | (masked ? InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS));
        entry.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        entry.setFilters(new InputFilter[] { (src, s, e, dst, ds, de) -> {
            CharSequence slice = src.subSequence(s, e);
            // Room is the limit minus the text that stays after the replaced span is removed: with
            // maxUnits 8, a 6-unit field and a 2-unit selection replaced, 8 - (6 - 2) = 4 units
            // may come in.
            int room = Math.max(0, rules.maxUnits - (dst.length() - (de - ds)));
            String clean = rules.clean(slice, room);
            // Null keeps the typed slice as it is; a cleaned copy is returned only when something
            // was dropped or cut.
            return clean.contentEquals(slice) ? null : clean;
        } });
        // A preset value is cleaned with the full limit so the field never starts outside the
        // rules; null starts empty.
        String initial = rules.clean(current == null ? "" : current);
        entry.setText(initial);
        entry.setSelection(initial.length());
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        int padding = Math.round(20 * activity.getResources().getDisplayMetrics().density);
        column.setPadding(padding, padding / 2, padding, 0);
        column.addView(entry);
        // Shown, together with the settings button, when no on-screen
        // keyboard comes up.
        TextView notice = new TextView(activity);
        notice.setText("No on-screen keyboard: Android hides it while a controller"
                     + " counts as a hardware keyboard. Tap the field, or turn on"
                     + " \"Show on-screen keyboard\".");
        notice.setVisibility(View.GONE);
        column.addView(notice);
        AlertDialog dialog = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(title == null || title.isEmpty() ? null : title)
            .setView(column)
            .setPositiveButton(android.R.string.ok, (d, w) -> {
                String text = entry.getText().toString();
                // Text that fails the rules answers null instead of being passed on.
                if (answered.compareAndSet(false, true)) answer.done(rules.acceptable(text) ? text : null);
            })
            .setNegativeButton(android.R.string.cancel, null)
            .setNeutralButton("Keyboard settings", null)
            .create();
        // Only a touch outside is ignored; back still cancels, which dismisses and answers null.
        dialog.setCanceledOnTouchOutside(false);
        // TOTK_FACE_BUTTONS=position swaps which face button confirms.
        boolean positional = "position".equals(Os.getenv("TOTK_FACE_BUTTONS"));
        int ok = positional ? KeyEvent.KEYCODE_BUTTON_B : KeyEvent.KEYCODE_BUTTON_A;
        int cancel = positional ? KeyEvent.KEYCODE_BUTTON_A : KeyEvent.KEYCODE_BUTTON_B;
        dialog.setOnKeyListener((d, code, event) -> {
            // Other keys return false so the dialog handles them as usual.
            if (code != ok && code != cancel) return false;
            // Only a completed release acts, so one press triggers at most one action.
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                // Cancelling dismisses the dialog, and the dismiss listener answers null.
                if (code == cancel) dialog.cancel();
                else {
                    Button accept = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    // A disabled OK ignores the confirm button, matching a tap on it.
                    if (accept.isEnabled()) accept.performClick();
                }
            }
            // Both edges of the two face buttons are consumed here.
            return true;
        });
        // After OK the flag is already set and this does nothing; cancel, back or any other close
        // answers null here.
        dialog.setOnDismissListener(d -> {
            if (answered.compareAndSet(false, true)) answer.done(null);
        });
        dialog.setOnShowListener(d -> {
            Button accept = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // Sets OK for the preset text before any change has fired the watcher.
            accept.setEnabled(rules.acceptable(entry.getText()));
            entry.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) { accept.setEnabled(rules.acceptable(s)); }
                @Override
                public void beforeTextChanged(CharSequence s, int i, int c, int a) {}
                @Override
                public void onTextChanged(CharSequence s, int i, int b, int c) {}
            });
            entry.setOnEditorActionListener((v, action, event) -> {
                if (action != EditorInfo.IME_ACTION_DONE) return false;
                if (accept.isEnabled()) accept.performClick();
                return true;
            });
            Button settings = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            settings.setVisibility(View.GONE);
            // Set on the button itself, this listener replaces the dialog's own click handling, so
            // opening settings leaves the dialog up.
            settings.setOnClickListener(v -> {
                try { activity.startActivity(new Intent("android.settings.HARD_KEYBOARD_SETTINGS")); }
                catch (RuntimeException e) { activity.startActivity(new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS)); }
            });
            entry.requestFocus();
            // Posted so the keyboard request runs after the focus request above.
            entry.post(() -> {
                InputMethodManager im = activity.getSystemService(InputMethodManager.class);
                if (im != null) im.showSoftInput(entry, 0);
            });
            // If the IME has not shown up after a second, explain why and
            // offer the keyboard settings.
            entry.postDelayed(() -> {
                WindowInsets insets = entry.getRootWindowInsets();
                boolean shown = insets != null && insets.isVisible(WindowInsets.Type.ime());
                // Nothing to explain if the dialog has closed or the keyboard is visible.
                if (!dialog.isShowing() || shown) return;
                notice.setVisibility(View.VISIBLE);
                settings.setVisibility(View.VISIBLE);
            }, 1000);
        });
        // Asks for the soft keyboard to be visible whenever the dialog's window gets focus.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();
    }

    /** One call, one answer: the text, or null for every way of not having it. */
    interface Answer {
        void done(String accepted);
    }
}
