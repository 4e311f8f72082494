package com.torvovik.totk;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;

import com.torvovik.totk.companion.PresentationController;

/**
 * Starting the game, which is not always a matter of just opening TotkActivity.
 *
 * When the device's second screen mode asks for it, the game is started in a
 * new task on the default display; otherwise TotkActivity opens wherever the
 * caller is.
 */
public final class GameLaunch {
    // Extra asking TotkActivity to open its settings screen.
    static final String OPEN_SETTINGS = "com.torvovik.totk.OPEN_SETTINGS";

    private GameLaunch() {}

    /**
     * Whether the caller is on the device's main screen as far as launching
     * is concerned: no display, the default display, or a second screen mode
     * that does not move the game.
     */
    static boolean onMainScreen(Activity activity) {
        Display display = activity.getDisplay();
        // The caller counts as off the main screen only on a non-default display and only while
        // deviceSecondScreen is 1.
        return display == null || display.getDisplayId() == Display.DEFAULT_DISPLAY
            || PresentationController.deviceSecondScreen(activity) != 1;
    }

    /** Starts the game. */
    public static void start(Activity activity) {
        start(activity, false);
    }

    private static void start(Activity activity, boolean settings) {
        Intent intent = new Intent(activity, TotkActivity.class);
        if (settings) intent.putExtra(OPEN_SETTINGS, true);

        Bundle options = null;
        // The same mode test as in onMainScreen, without the display check.
        if (PresentationController.deviceSecondScreen(activity) == 1) {
            // Launch on the default display in a task of its own.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            options = ActivityOptions.makeBasic().setLaunchDisplayId(Display.DEFAULT_DISPLAY).toBundle();
        }

        // With null options the system places the activity, normally in the caller's task and on
        // its display.
        activity.startActivity(intent, options);
    }

    public static void startSettings(Activity activity) {
        start(activity, true);
    }
}
