package com.torvovik.totk.setup;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.LocaleList;
import android.util.Log;

import com.torvovik.totk.companion.PresentationController;

import java.io.IOException;
import java.util.Map;

/**
 * Persists the settings in shared preferences and writes settings.env, the file the game reads,
 * together with them.
 */
final class SettingsStore {
    private static final String PREFS = "settings";
    private static final String INITIALIZED = "initialized";
    private static final String SKIP_MENU = "skip_menu";
    static final String ENV = "settings.env";

    private SettingsStore() {
    }

    static Settings load(Context context) {
        SharedPreferences prefs = prefs(context);
        // A missing flag means first launch: the SoC's starting preset is applied and saved once,
        // so later launches keep the user's values.
        if (!prefs.getBoolean(INITIALIZED, false)) {
            Settings first = Settings.firstRun(soc());
            save(context, first);
            return first;
        }
        // getAll() also holds the flag booleans; Settings reads only option keys and ignores
        // non-String or invalid values, falling back per option.
        return new Settings(prefs.getAll());
    }

    /** The primary system locale as a BCP-47 language tag ("de-DE"), or null when there is none. */
    static String locale() {
        LocaleList locales = LocaleList.getDefault();
        // With no locale, the env omits TOTK_LOCALE.
        return locales.isEmpty() ? null : locales.get(0).toLanguageTag();
    }

    /** The device's second-screen state as PresentationController reports it. */
    static int secondScreen(Context context) {
        return PresentationController.deviceSecondScreen(context);
    }

    /** True when the device reports a second screen (state 1). */
    static boolean secondaryDisplay(Context context) {
        return secondScreen(context) == 1;
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static void save(Context context, Settings settings) {
        SharedPreferences.Editor editor = prefs(context).edit();
        for (Map.Entry<String, String> entry : settings.values().entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        // The flag goes in the same edit as the values, so it is never stored without them.
        editor.putBoolean(INITIALIZED, true).apply();
        writeEnv(context, settings);
    }

    /** Stores the Skip-menu choice. */
    static void skipMenu(Context context, boolean skip) {
        prefs(context).edit().putBoolean(SKIP_MENU, skip).apply();
    }

    static boolean skipMenu(Context context) {
        return prefs(context).getBoolean(SKIP_MENU, false);
    }

    static String soc() {
        // An unknown model gets the "light" preset.
        return android.os.Build.SOC_MODEL;
    }

    /** Returns the failure message, or null on success. */
    static String writeEnv(Context context, Settings settings) {
        try {
            // The storage location is written in the same atomic write.
            Settings.writeAtomic(context.getFilesDir(), ENV,
                    settings.env(locale(), StorageLocation.envValue(context)));
            return null;
        } catch (IOException | SecurityException error) {
            // Reported to the caller instead of crashing the menu.
            Log.w("TotkMenu", "settings.env not written", error);
            // Null means success, so a failure always gets a non-empty message, falling back to
            // the class name.
            String message = error.getMessage();
            return message == null || message.isEmpty() ? error.getClass().getSimpleName() : message;
        }
    }
}
