/*
 * Hosts the native game in an activity and forwards lifecycle, window-focus and top-resumed
 * changes to native code through static native methods. It keeps the game task on the main
 * display, serving any settings request only once it is there. It also owns an optional companion
 * presentation, a save-mirror watcher and a feedback controller, and tears each of them down in
 * onDestroy. Each process checks for updates once, and the prompt waits until the activity is
 * resumed. Text-input results and surface transform hints go back to native code, tagged with the
 * handle or epoch that the native side supplied.
 */
package com.torvovik.totk;

import android.app.NativeActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.AttachedSurfaceControl;
import android.view.View;

import com.torvovik.totk.companion.AssetStore;
import com.torvovik.totk.companion.CompanionNative;
import com.torvovik.totk.companion.PresentationController;
import com.torvovik.totk.setup.SaveMirror;
import com.torvovik.totk.setup.SetupActivity;
import com.torvovik.totk.setup.UpdatePrompt;

import java.nio.charset.StandardCharsets;

public final class TotkActivity extends NativeActivity {
    /**
     * Static, so the update check runs once per process even when the activity is recreated.
     */
    private static boolean updateChecked;
    private PresentationController companion;
    private SaveMirror.Watcher saves;
    /**
     * Volatile and copied into a local before each use, because onDestroy sets it to null and
     * another thread may be reading it between the null check and the call.
     */
    private volatile GameFeedback feedback;
    private boolean resumed;
    /**
     * Holds a settings request until ensureMainDisplay finds the game on the main screen and opens
     * the setup activity there.
     */
    private boolean settingsRequested;
    /**
     * Stops GameLaunch.start from being repeated while a move is pending. It is cleared once the
     * game reaches the main screen, or when the start attempt throws.
     */
    private boolean displayMoveRequested;
    /**
     * While the update prompt is showing, the game is reported as inactive, but focus events still
     * keep input enabled.
     */
    private boolean updateOpen;
    /** Static too, so a result that arrives after the activity is recreated is still shown. */
    private static String updateVersion;
    private AttachedSurfaceControl presentRoot;
    private AttachedSurfaceControl.OnBufferTransformHintChangedListener presentHintListener;
    /**
     * Holds 0 when no transform-hint listener is attached, and otherwise the epoch that the
     * current listener reports with.
     */
    private long presentEpoch;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // A settings request that starts the game is served like one that reaches it later.
        settingsRequested = getIntent().getBooleanExtra(GameLaunch.OPEN_SETTINGS, false);
        if (CompanionNative.isEnabled() && AssetStore.available(this)) {
            companion = new PresentationController(this, new CompanionNative());
        }
        saves = SaveMirror.Watcher.start(this);
        int enabled = nativeFeedbackEnabled();
        // No feedback controller is created for an activity that is already finishing.
        if (enabled != 0 && !isFinishing()) {
            feedback = new GameFeedback(this, enabled);
        }
        if (!updateChecked) {
            updateChecked = true;
            // The callback stores the version and tries to show it at once. If the activity is not
            // resumed yet, onResume shows it later through showUpdate.
            Updates.check(this, version -> {
                updateVersion = version;
                showUpdate();
            });
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // The display is checked only while resumed, because onResume does the same check itself.
        if (resumed) ensureMainDisplay();
        if (companion != null && getDisplay() != null) {
            companion.onDisplayChanged(getDisplay().getDisplayId());
        }
    }

    @Override
    public void onTopResumedActivityChanged(boolean topResumed) {
        super.onTopResumedActivityChanged(topResumed);
        nativeGameInputFocus(topResumed);
        if (companion != null) companion.ownerTopResumed(topResumed);
    }

    public int feedbackHardware() {
        return GameFeedback.hardware(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        ensureMainDisplay();
        if (feedback != null) feedback.resume();
        showUpdate();
    }

    @Override
    protected void onPause() {
        // Cleared before feedback pauses, so showUpdate and the focus handler treat the activity
        // as not resumed from this point on.
        resumed = false;
        if (feedback != null) feedback.pause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (saves != null) saves.flush();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // An epoch of 0 removes the hint listener before the window goes away.
        updatePresentPrerotate(0);
        if (companion != null) {
            companion.close();
            companion = null;
        }
        if (saves != null) {
            saves.close(1500);
            saves = null;
        }
        if (feedback != null) {
            feedback.close();
            feedback = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // The new request is ORed in, so an earlier request that has not been served yet is kept.
        settingsRequested |= intent.getBooleanExtra(GameLaunch.OPEN_SETTINGS, false);
        ensureMainDisplay();
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // A secondScreen result of 0 is treated as the game screen. Only then do focus changes
        // resume or pause feedback.
        boolean onGameScreen = PresentationController.secondScreen(this, getDisplay()) == 0;
        // The game is active only with window focus and no update prompt open. Input stays on
        // while the prompt is open, so the prompt can be used.
        nativeGameFocus(focused && !updateOpen, onGameScreen || updateOpen);
        GameFeedback active = feedback;
        if (onGameScreen && active != null) {
            if (focused && resumed) {
                active.resume();
            } else {
                active.pause();
            }
        }
    }

    public void rumble(int left, int right) {
        GameFeedback active = feedback;
        if (active != null) active.rumble(left, right);
    }

    /**
     * The message is passed to the setup activity as an extra, and a failure to start it is only
     * logged.
     */
    public void showGameError(String message) {
        try {
            startActivity(new Intent()
                    .setClassName(this, "com.torvovik.totk.setup.SetupActivity")
                    .putExtra(SetupActivity.EXTRA_GAME_ERROR, message));
        } catch (RuntimeException error) {
            Log.w("TotkGame", "could not open the menu for a game error", error);
        }
    }

    public void showTextInput(
            long handle,
            String title,
            String initial,
            int minimum,
            int maximum,
            boolean secret,
            boolean digitsOnly,
            int disabledFeatures) {
        // TextRules takes maximum before minimum. A null result reaches native code as a null
        // array, and any other result arrives as UTF-8 bytes with the original handle.
        TextEntry.show(this, title, initial,
                new TextRules(maximum, minimum, digitsOnly, disabledFeatures),
                secret,
                value -> nativeTextInputDone(handle, value == null ? null
                        : value.getBytes(StandardCharsets.UTF_8)));
    }

    // An epoch of 0 detaches the transform-hint listener; any other epoch attaches it to the window root.
    public void updatePresentPrerotate(long epoch) {
        // Calling again with the same nonzero epoch while a root is attached does nothing. For
        // example, calling with 5 twice registers once, and then calling with 6 removes the old
        // listener before adding a new one.
        if (epoch == 0 || presentRoot == null || presentEpoch != epoch) {
            AttachedSurfaceControl oldRoot = presentRoot;
            if (oldRoot != null && presentHintListener != null) {
                oldRoot.removeOnBufferTransformHintChangedListener(presentHintListener);
            }
            presentRoot = null;
            presentHintListener = null;
            presentEpoch = 0;
            if (epoch == 0) return;

            View decor = getWindow().getDecorView();
            AttachedSurfaceControl root = decor.isAttachedToWindow()
                    ? decor.getRootSurfaceControl()
                    : null;
            if (root == null) {
                Log.w("TotkPresent", "Pre-rotation deferred: no attached root");
                // A hint of -1 tells native code that no hint is available for this epoch.
                nativePresentTransformHint(epoch, -1);
                return;
            }
            presentRoot = root;
            presentEpoch = epoch;
            presentHintListener = transformHint -> {
                // This guard drops callbacks from a listener that a later call has already
                // replaced or cleared.
                if (presentRoot == root && presentEpoch == epoch) {
                    nativePresentTransformHint(epoch, transformHint);
                }
            };
            try {
                root.addOnBufferTransformHintChangedListener(presentHintListener);
                // The current hint is pushed straight away, because the listener only fires on
                // later changes.
                nativePresentTransformHint(epoch, root.getBufferTransformHint());
            } catch (RuntimeException error) {
                Log.w("TotkPresent", "Pre-rotation hint unavailable; retaining identity", error);
                root.removeOnBufferTransformHintChangedListener(presentHintListener);
                presentRoot = null;
                presentHintListener = null;
                presentEpoch = 0;
                nativePresentTransformHint(epoch, -1);
            }
        }
    }

    /**
     * When the game is on the main screen, this serves any pending settings request. Otherwise it
     * asks GameLaunch to move the task, at most once until that move succeeds or fails.
     */
    private void ensureMainDisplay() {
        if (GameLaunch.onMainScreen(this)) {
            displayMoveRequested = false;
            if (settingsRequested) {
                settingsRequested = false;
                SetupActivity.openOnGame(this);
            }
            return;
        }
        if (!displayMoveRequested) {
            displayMoveRequested = true;
            try {
                GameLaunch.start(this);
            } catch (RuntimeException error) {
                displayMoveRequested = false;
                Log.w("TotkGame", "Could not return the game task to the main display", error);
            }
        }
    }

    private void showUpdate() {
        String version = updateVersion;
        // The version is taken and cleared before the prompt opens, so each result is shown once.
        // A result that arrives while the activity is paused or a prompt is open waits for the
        // next call.
        if (!resumed || version == null || updateOpen || isFinishing()) return;
        updateVersion = null;
        updateOpen = true;
        nativeGameFocus(false, true);
        UpdatePrompt.show(this, version, openSettings -> {
            updateOpen = false;
            if (openSettings) {
                try {
                    startActivity(new Intent()
                            .setClassName(this, "com.torvovik.totk.setup.UpdateEntryActivity")
                            .setAction(Intent.ACTION_VIEW));
                } catch (RuntimeException error) {
                    Log.w("TotkGame", "Could not open the update menu", error);
                }
            }
            // Once the prompt is dismissed, focus is restored from the real window focus and the
            // current screen.
            boolean onGameScreen = PresentationController.secondScreen(this, getDisplay()) == 0;
            nativeGameFocus(hasWindowFocus(), onGameScreen);
        });
    }

    static native void nativeMotion(float ax, float ay, float az, float gx, float gy, float gz);

    static native void nativeMotionLive(boolean live, String source);

    private static native void nativeGameFocus(boolean active, boolean input);

    private static native void nativeGameInputFocus(boolean focused);

    private static native int nativeFeedbackEnabled();

    private static native void nativeTextInputDone(long handle, byte[] value);

    private static native void nativePresentTransformHint(long epoch, int hint);
}
