/*
 * Holds the English text of the setup, launcher, saves and graphics screens as package-private
 * string constants, together with static formatters that turn counts, byte sizes, times, status
 * codes and setting keys into display text. The formatters build on one another rather than on
 * shared state: sizes go through bytes, slot counts and times through slotCount and date, option
 * values through valueName, languageName and upscalerName, and move failures fall back to error
 * and folderProblem. Every field is a static final String and the constructor is private, so
 * nothing changes at run time and calls need no order. Key lookups return a fallback for unknown
 * keys, but many switch straight on their argument and throw NullPointerException on null; stage,
 * folderProblem, folderSummary, error and saveError map null to "" first.
 */
package com.torvovik.totk.setup;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The English copy of the setup UI. Dynamic text is built by small formatters in this class
 * rather than by concatenation in the views.
 */
final class Strings {
    // Identity and navigation.
    static final String APP = "TotK Native";
    static final String SUBTITLE = "UNOFFICIAL ANDROID PORT";
    static final String MAIN_MENU = "MAIN MENU";
    static final String SETUP_TITLE = "Set up your game";
    static final String BACK = "Back";

    // Welcome.
    static final String WELCOME_TITLE = "Prepare your game";
    /**
     * The en dash here is a Unicode escape, while other constants in this class hold characters
     * such as ·, …, ×, → and curly quotes literally, so the source has to be compiled as UTF-8 for
     * all of them to display as written.
     */
    static final String WELCOME_BODY =
        "This app contains no game data. Point it at your own dump of the game and it builds "
            + "everything it needs here on the device. Plan for about 19 GB of free space. "
            + "Preparing a decrypted dump takes roughly 2\u20133 minutes; XCI/NSP around 15 "
            + "minutes, plus time copying from an SD card. Times vary by device and storage.";
    static final String WELCOME_DATA_HINT = "Graphics driver, unfinished imports";
    static final String BEGIN = "Begin setup";
    static final String BEGIN_HINT = "Pick what you have, then choose your files";
    static final String LEGAL = "You must own the game. Your files stay on this device; nothing is uploaded.";
    static final String INTERRUPTED_TITLE = "Setup was interrupted";
    static final String INTERRUPTED_BODY =
        "The app was closed while setting up. Finished steps are kept; resume to continue.";

    // The list of setup steps.
    static final String STEPS = "Steps";
    static final String STEP_STORAGE = "Storage";
    static final String STEP_STORAGE_TEXT = "Internal storage, an SD card or a folder";
    static final String STEP_ROUTE = "What you have";
    static final String STEP_ROUTE_NONE = "A decrypted dump, or game files and keys";
    static final String STEP_FILES = "Choose your files";
    static final String STEP_FILES_TEXT = "From this device or an SD card";
    static final String STEP_PREPARE = "Prepare";
    static final String STEP_GRAPHICS = "Choose graphics";
    static final String STEP_GRAPHICS_TEXT = "Pick a preset, start playing";

    // Route choice.
    static final String ROUTE_TITLE = "What do you have?";
    /**
     * The supported version appears as a literal inside this and many other texts, such as the
     * route bodies, INSTALLED_CHIP, DATA_TEXT, several error messages and setupFormat; none of
     * them reads GAME_VERSION, so a version change means editing each one.
     */
    static final String ROUTE_BODY = "Both routes need version 1.4.3. Pick the one that matches your files.";
    static final String ROUTE_CONTAINERS = "XCI / NSP + update + keys";
    static final String ROUTE_CONTAINERS_BODY =
        "The base game 1.0.0 as XCI or NSP, the 1.4.3 update NSP, and the prod.keys from your own "
            + "console. Decryption happens on the device. About 15 minutes to prepare, plus "
            + "SD-card copy time.";
    static final String ROUTE_DECRYPTED = "RomFS + ExeFS dump";
    static final String ROUTE_DECRYPTED_BODY =
        "Decrypted files, e.g. from nxdumptool or hactool: the 1.4.3 RomFS (one file or its split "
            + "parts) and the ExeFS files main, sdk, subsdk0. No keys needed. About 2\u20133 "
            + "minutes to prepare; copying from an SD card can take longer.";

    // Route checklist (step 2 and the files page).
    static final String ROLE_BASE = "Base game 1.0.0";
    static final String ROLE_BASE_HINT = "XCI or NSP";
    static final String ROLE_KEYS = "Keys";
    static final String ROLE_KEYS_HINT = "prod.keys from your console";
    static final String ROLE_UPDATE = "Update 1.4.3";
    static final String ROLE_UPDATE_HINT = "NSP";
    static final String ROLE_ROMFS = "RomFS image";
    static final String ROLE_ROMFS_HINT = "romfs.bin, or all of its split parts";
    static final String ROLE_EXEFS = "ExeFS";
    static final String ROLE_EXEFS_HINT = "The folder with main, sdk and subsdk0";

    // Files.
    static final String FILES_TITLE = "Choose your files";
    static final String FILES_LEAD_CONTAINERS =
        "The base game 1.0.0, the 1.4.3 update and your keys. Every file is checked before "
            + "anything is written.";
    static final String FILES_LEAD_DECRYPTED =
        "Both must be version 1.4.3. Every file is checked before anything is written.";
    static final String CHOOSE_STATE = "Choose";
    static final String OPTIONAL = "optional";
    static final String NOT_PICKED = "Not chosen";
    static final String PICKED = "Chosen";
    static final String CHECKING = "Checking\u2026";
    static final String LOOKS_GOOD = "Looks good";
    static final String FIX_MARKED = "Choose a different file where a red mark is shown.";
    /**
     * ALT_CONTAINERS and ALT_DECRYPTED end in a space, so appending the matching _LINK text leaves
     * the words separated; trimming that space would run the sentence into the link text.
     */
    static final String ALT_CONTAINERS = "Have a decrypted RomFS and ExeFS instead? ";
    static final String ALT_CONTAINERS_LINK = "Use a decrypted dump";
    static final String ALT_DECRYPTED = "Have an XCI/NSP and your keys instead? ";
    static final String ALT_DECRYPTED_LINK = "Use game files and keys";
    static final String CONTINUE_SETUP = "Continue setup";
    static final String PLAY_WITHOUT_ART = "Play without it";
    static final String ALL_SET = "Everything needed is here. Press + or Install.";
    /**
     * NEED ends with a colon and a space, and JOIN_ORDER starts with a comma and ends with a colon
     * and a space, so both are fragments that read correctly only with a list or file names
     * concatenated after them.
     */
    static final String NEED = "Still needed: ";
    static final String JOIN_ORDER = ", joined in this order: ";
    static final String PICKER_MISSING = "No document picker is available on this device.";
    static final String NOTHING_UPLOADED = "Nothing is uploaded";

    /**
     * Singular only for exactly 1: files(1) gives "1 file", files(3) gives "3 files", and zero or
     * negative counts also take the plural, e.g. files(0) gives "0 files".
     */
    static String files(int count) {
        return count == 1 ? "1 file" : count + " files";
    }

    static final String PICK_OR_FILES = "or pick the three files (X)";
    static final String PICK_OR_FOLDER = "or a whole folder (X)";

    // File-access failures.
    static final String CANT_OPEN = "Can't open — choose again";
    static final String NOT_ENOUGH = "Not enough space";

    /**
     * The missing amount goes through bytes, so it is shown in decimal units:
     * storageShort(2_500_000_000L) gives "Free up 2.5 GB more." and a negative amount gives "Free
     * up ? more.".
     */
    static String storageShort(long missing) {
        return "Free up " + bytes(missing) + " more.";
    }

    // Preparing and done.
    static final String PREPARING_TITLE = "Preparing the game";
    static final String SETUP_COMPLETE = "Setup complete · step 6 of 6";
    static final String DONE_TITLE = "Ready to play";
    static final String DETECTED = "Detected";
    static final String READY = "Ready";
    static final String DONE = "done";
    static final String FAILED = "Failed";
    static final String WAITING = "waiting";
    static final String SKIPPED = "not prepared";
    static final String VERIFIED = "verified";
    static final String DRIVER = "Graphics driver";
    static final String DRIVER_HINT = "The bundled Turnip build, or a Turnip .zip / .so you choose";
    static final String DRIVER_TEXT =
        "The Vulkan driver the game uses. The bundled Mesa Turnip build is tested with this app. "
            + "Pick a Turnip .zip (AdrenoTools format) or a 64-bit ARM .so; only the driver library "
            + "is copied into the game folder and used instead.";
    static final String DRIVER_RESET_ROW = "Use the bundled driver";
    static final String DRIVER_RESET_HINT = "Removes the custom driver file";
    static final String GAME_DATA = "Game data";
    static final String START_GAME = "Start game";
    static final String START_HINT = "Continue from your saves";
    static final String SHORTCUT_SETTINGS = "Settings";
    static final String BUILD = "Build";
    static final String REBUILD = "Rebuild";
    static final String BUILD_SHADERS = "Build shaders";
    static final String BUILD_SHADERS_HINT = "Needed to start the game · takes a few minutes";
    static final String KEEP_SAVES = "Keep my saves";
    static final String KEEP_SAVES_HINT = "Nothing is changed";
    static final String REPLACE_SAVES = "Replace my saves";
    static final String REPLACE_SAVES_HINT = "Import this save set";
    static final String RERUN = "Run setup again";
    static final String RERUN_HINT = "Choose your files again; finished steps are kept";
    static final String RERUN_TEXT =
        "Opens setup again to pick different files. Steps that are already finished and still "
            + "match are kept.";
    static final String PREPARE_ART = "Prepare second-screen art";
    static final String PICK_FILES = "Choose files";
    static final String PICK_FILE = "Choose a file";
    static final String PICK_FOLDER = "Choose a folder";
    static final String CHANGE_FILES = "Change files";
    static final String CHOOSE_GRAPHICS = "Choose graphics";
    static final String CHANGE_FILES_HINT = "Pick other files or the other route";
    static final String SECOND_READY = "Second screen ready";
    static final String SECOND_DETECTED = "Second screen detected";
    static final String ONE_SCREEN = "One screen";
    static final String EXTERNAL_ONLY = "External display · companion off";
    static final String DRIVER_BUNDLED = "Bundled";
    static final String DRIVER_BUNDLED_SHORT = "Bundled Turnip driver";
    /**
     * Ends with a separator and a trailing space so that a driver name can be appended directly
     * after it.
     */
    static final String DRIVER_CUSTOM_SHORT = "Custom driver · ";
    static final String DRIVER_BAD =
        "That file is not a Vulkan driver: pick a Turnip .zip (AdrenoTools) or its .so (64-bit ARM).";
    /**
     * The size and entry limits named in this message are plain text; no code in this class checks
     * a zip, so the text and whatever check reports it have to be kept in line by hand.
     */
    static final String DRIVER_ZIP_BAD =
        "That zip has no usable driver. Its meta.json must name an existing libraryName, or it "
            + "must contain exactly one .so (64-bit ARM, up to 128 MiB; at most 256 entries).";
    static final String SEED_NEEDED =
        "The game draws nothing without its shader seed, which was never built or did not finish. "
            + "Build shaders to finish setup.";
    static final String SEED_UNUSABLE =
        "The game was not started: its shader seed is missing or empty, so it would show a black "
            + "screen. Build shaders, then start the game.";

    // Second-screen art offer.
    static final String ART_OFFER_TITLE = "Prepare your second screen?";
    static final String ART_OFFER_BODY =
        "This device has a built-in second screen, but its map, inventory and shortcut pictures "
            + "aren't prepared. Building took about 15 seconds on a Pocket Duo; other devices may "
            + "take longer. The game starts when it's ready.";
    static final String ART_OFFER_FAILED =
        "The second-screen art wasn't prepared. Start game offers to try again or play without it.";
    static final String ART_PREPARE_HINT = "Build from your imported game data, then play";
    static final String ART_DECLINE_HINT = "Start now · don't ask again for this install";
    static final String ART_NOT_NEEDED = "Not needed on this device";
    static final String ART_NOT_NEEDED_HINT =
        "No built-in second screen · you can still prepare the art";
    static final String ART_SKIPPED = "skipped";
    static final String STOPPING = "Stopping the second-screen art\u2026";

    // Error screen.
    static final String ERROR_TITLE = "Setup stopped";
    static final String DETAILS = "Details: ";
    static final String RESUME = "Resume";
    static final String RESUME_HINT = "Continue from the last finished step";
    static final String RESUME_TIP = "If the app closes, setup continues from the last finished step.";
    static final String SHARE_DETAILS = "Share details";
    static final String SHARE_DETAILS_BUSY = "Preparing details…";
    static final String SHARE_DETAILS_HINT = "Share details before Resume to include the logs";
    static final String SHARE_DETAILS_MISSING = "No app is available to share text.";

    // Stage names.
    static final String STAGE_CHECK = "Checking files";
    static final String STAGE_CODE = "Game code";
    static final String STAGE_ROMFS = "Game data";
    static final String STAGE_INDEX = "Data index";
    static final String STAGE_SHADERS = "Shaders";
    static final String STAGE_FONTS = "Fonts";
    static final String STAGE_COMPANION = "Second-screen art";
    static final String STAGE_MOVE = "Moving game data";

    /**
     * Maps progress step keys to labels, with "code" and "exefs" sharing "Game code". Unknown keys
     * are shown as given and null as "".
     */
    static String stage(String step) {
        // Switching on a null String throws NullPointerException, so null is swapped for "", which
        // matches no case and reaches the default branch.
        switch (step == null ? "" : step) {
            case "inspect":
                return STAGE_CHECK;
            case "code":
            case "exefs":
                return STAGE_CODE;
            case "romfs":
                return STAGE_ROMFS;
            case "index":
                return STAGE_INDEX;
            case "shaders":
                return STAGE_SHADERS;
            case "fonts":
                return STAGE_FONTS;
            case "companion":
                return STAGE_COMPANION;
            case "move":
                return STAGE_MOVE;
            default:
                // A key without a case here is shown as its raw key rather than hidden, so a new
                // progress step still gets a visible label until it is added above.
                return step == null ? "" : step;
        }
    }

    // Notifications.
    static final String CHANNEL = "Setup progress";
    static final String NOTIFY_RUNNING = "Setting up TotK Native";
    static final String NOTIFY_DONE = "TotK Native is ready";
    static final String NOTIFY_FAILED = "TotK Native setup stopped";

    static final String SETUP_STORAGE_TITLE = "Where should the game go?";
    static final String SETUP_STORAGE_LEAD =
        "The game data needs about 19 GB. Internal storage is fastest; an SD card keeps the device "
            + "free. You can move it later from Game data.";

    static final String SETUP_AGAIN_ROW = "Set up again on another storage";
    static final String SETUP_AGAIN_HINT = "Starts a new setup; the card's copy is left alone";
    static final String MIGRATE_TITLE = "Moving game data to faster storage";
    static final String MIGRATE_BODY =
        "TotK Native now keeps the game data in its own internal storage, which loads faster. Your "
            + "installed game is still in the old location and stays playable there until the "
            + "move has finished and been checked. Saves are not affected.";
    static final String MIGRATE_NOW = "Move now";
    static final String MIGRATE_LATER = "Not now";
    static final String MIGRATE_NOW_HINT =
        "Takes a few minutes; the copy is checked before the old one is removed";
    static final String MIGRATE_LATER_HINT =
        "Keep it where it is; you can move it later from Game data";
    static final String MOVE_PARTIAL = "Finish setup before moving the game data.";
    static final String NOTIFY_MOVING = "Moving TotK Native game data";
    static final String MOVING_TITLE = "Moving game data";
    static final String MOVE_TIP =
        "If the app closes, the game data stays where it was; start the move again from Game data.";
    static final String NOTIFY_MOVED = "Game data moved";
    static final String NOTIFY_MOVE_FAILED = "Moving the game data stopped";

    // Storage.
    static final String STORAGE = "Storage";
    static final String STORAGE_ROW = "Storage";
    static final String STORAGE_HINT = "Where the game data is kept";
    static final String STORAGE_TITLE = "Where to keep the game data";
    static final String STORAGE_LEAD =
        "Internal storage is fastest: the game starts and loads new areas quicker from it. Moving "
            + "takes a while; the data is checked again in the new place before the old copy is removed.";
    static final String STORAGE_TEXT =
        "Where the imported game data lives. Internal storage is the app's own storage: the fastest "
            + "place, and nothing else on the device can change it. An SD card frees room on the "
            + "device. A folder you choose (on internal storage or a card) needs All files access. "
            + "Moving copies everything, checks it again in the new place, and only then removes the "
            + "old copy. Saves always stay on the device.";
    static final String INTERNAL_STORAGE = "Internal storage";
    static final String INTERNAL_OLD = "Internal storage (old location)";
    static final String SD_CARD = "SD card";
    static final String FOLDER_CARD = "A folder you choose";
    static final String FOLDER_CARD_LINE = "On internal storage or the SD card";
    static final String FOLDER_ROW_FACT = "Folder";
    static final String NEEDS_ACCESS = "Needs All files access";
    static final String NOT_AVAILABLE = "not available";

    // Build status and rebuild titles.
    static final String NOT_PREPARED = "Not prepared";
    static final String OUT_OF_DATE = "Out of date";

    /**
     * Only "shaders" selects the shader titles; every other value of what, not just an art key,
     * gets second-screen art wording. what must not be null, because equals is called on it. For
     * art, staleVersion is checked before already: rebuildTitle("art", true, true) gives "Updating
     * second-screen art", and already only chooses between rebuilding and preparing when the
     * version is current.
     */
    static String rebuildTitle(String what, boolean already, boolean staleVersion) {
        if (what.equals("shaders")) {
            return already ? "Rebuilding shaders" : "Building shaders";
        }
        if (staleVersion) {
            return "Updating second-screen art";
        }
        return already ? "Rebuilding the second-screen art" : "Preparing the second-screen art";
    }

    /**
     * Uses the same branch order as rebuildTitle, shaders first, then a stale art version, then
     * already against a first build, so a title and its note for the same arguments describe the
     * same case. As there, staleVersion is ignored for shaders.
     */
    static String rebuildNote(String what, boolean already, boolean staleVersion) {
        if (what.equals("shaders")) {
            if (already) {
                return "Rebuilding shaders. The current shaders stay in use until the new seed is "
                    + "complete; cancelling keeps them.";
            }
            return "Building shaders. The game needs them to draw anything; Start game is offered "
                + "once they are done.";
        }
        if (staleVersion) {
            return "The second-screen art was made by an earlier version of the app; this version makes it "
                + "again (item names, icons). Play now stops the update and starts the game with the "
                + "current art; it is offered again next time.";
        }
        if (already) {
            return "Rebuilding the second-screen art. Play now stops the rebuild and starts the game with the "
                + "current art; nothing is lost.";
        }
        return "Preparing the second-screen art. Play without it stops this and starts the game; build "
            + "it later from Game data.";
    }

    // Download and install an update from inside the app.
    static final String UPDATES = "Updates";
    static final String UPDATE = "Update";
    static final String UPDATE_MENU_BODY =
        "Download and install the new version? Your saves and game data will be kept. A network "
            + "connection is needed to download.";
    static final String ACCESS_ALLOW = "Open the settings";
    static final String ACCESS_ALLOW_HINT = "Turn on \"Allow access to manage all files\" for TotK Native";
    static final String ACCESS_START_HINT = "Allow All files access to continue";
    static final String UPDATE_PRIVACY =
        "Only asks GitHub for the latest version number. Nothing about you or your game is sent. "
            + "You choose when to install.";

    // All files access.
    static final String ACCESS_TITLE = "Allow All files access?";

    static final String ACCESS_TEXT =
        "With All files access, TotK Native opens the files you pick directly instead of through "
            + "the file picker (faster, and large files can be read in parallel), and it can keep "
            + "the game data in a folder you choose. It is optional: without it everything works "
            + "through the file picker. Android opens its settings page; switch on "
            + "\"Allow access to manage all files\", then come back.";
    static final String ACCESS_ROW = "All files access";
    static final String ACCESS_ON = "Allowed";
    static final String ACCESS_OFF = "Off · Allow";
    static final String ACCESS_HINT =
        "Optional · open your game files directly, keep game data in any folder";
    static final String ACCESS_SKIP = "Not now";
    static final String ACCESS_SKIP_HINT = "Keep using the file picker";
    static final String ACCESS_LOST_CHIP = "All files access is off";

    // The lost-access repair offer (a folder location whose grant was revoked).
    static final String ACCESS_FIX_HINT = "The game data is in a folder that needs it";
    static final String ACCESS_FIX_ROW = "Allow All files access";

    static final String UPDATE_ALLOW_BODY =
        "Android needs permission for TotK Native to install its own update. Enable “Allow from "
            + "this source”, then return here to continue. You will still confirm the installation.";
    static final String UPDATE_CLOSE_HINT = "Close the game safely, then download and install";
    static final String UPDATE_GAME_BODY =
        "The game is paused. Your saves and game data stay on this device.";
    static final String UPDATE_CHECK = "Check for updates when the game starts";
    static final String UPDATE_NEXT_HINT = "Ask in the menu next launch, even offline";
    static final String UPDATE_ALLOW = "Allow app updates";
    static final String UPDATE_NEXT_TIME = "Next time";
    static final String UPDATE_NOW = "Update now";

    static final String MEASURING = "measuring…";
    static final String SIZE_UNKNOWN = "size unknown";
    static final String DELETE = "Delete";
    static final String DELETE_ROW = "Delete imported data";
    static final String DELETE_TEXT =
        "Removes the imported game data from this device. Saves, menu settings and a custom driver "
            + "stay. To play again you will need your files and to run setup again.";
    static final String DELETE_HINT = "About 18 GB; saves, settings and the driver are kept";
    static final String DELETE_CONFIRM_TITLE = "Delete imported data?";
    static final String DELETE_CONFIRM_BODY =
        "This removes the imported game data (about 18 GB). Saves, settings and the custom driver "
            + "are kept. To play again you will need your files and to run setup again.";
    static final String DELETING = "Deleting…";
    static final String KEEP = "Keep the data";
    static final String EXTRAS_RUNNING = "The game is ready. The second-screen art is still being "
        + "prepared — play without it now and build it later from Game data, or wait here.";

    static final String FOLDER_UNAVAILABLE = "Save folder unavailable";

    static final String DELETED = "Imported data deleted.";

    // Game data page.
    static final String DATA_TEXT =
        "The game data imported from your own files: rewritten game code, the game's data image and "
            + "its index, fonts and the shader seed, plus optional second-screen art. The import was "
            + "checked against the pinned digests of version 1.4.3.";
    static final String INSTALLED = "Installed game";
    /**
     * The version in this chip is a literal rather than GAME_VERSION, so the two must be changed
     * together.
     */
    static final String INSTALLED_CHIP = "Game 1.4.3 installed";
    static final String SHADERS_ROW = "Shaders";
    static final String SHADERS_HINT = "Required: the game's GPU shaders, prepared from your game data";
    static final String SHADERS_TEXT =
        "The seed of translated GPU shaders generated from your game data. The game needs it: "
            + "without it nothing is drawn. Building takes a few minutes.";
    static final String COMPANION_ROW = "Second-screen art";
    static final String COMPANION_HINT = "Map, inventory and shortcut pictures for the lower display";
    static final String COMPANION_TEXT =
        "Pictures for the second-screen companion (map, inventory, shortcuts), generated on this "
            + "device from your game data. Optional: the game runs without them. Setup skips them "
            + "without a built-in second screen; you can build them here.";

    // Game version, shown on the launcher.
    static final String GAME_VERSION = "1.4.3";

    // Leaving - the close-game gate.
    static final String CLOSE_GAME = "Close the game";
    static final String RETRY = "Retry";
    static final String RETRY_HINT = "Save the settings again, then start the game";
    static final String START_ANYWAY = "Start anyway";
    static final String START_ANYWAY_HINT = "Play with the settings saved last time";
    static final String CANCEL = "Cancel";
    static final String CLOSING_GAME = "Closing the game…";
    static final String CLOSE_GAME_TIMEOUT =
        "The game did not finish closing. Return to the game and close it, then try again.";
    static final String SAVE_WAIT_TIMEOUT =
        "The game is still saving after 30 seconds. It was not closed. Let it finish saving, then try again.";

    // About.
    static final String ABOUT = "About";
    static final String ABOUT_HINT = "Version, open-source licences";
    static final String ABOUT_TEXT =
        "An unofficial port that runs Tears of the Kingdom 1.4.3 natively on Android handhelds from "
            + "your own game files. It is not affiliated with or endorsed by Nintendo.";
    static final String VERSION_ROW = "Version";

    static final String UPSTREAM_ROW = "MacNativeGames";
    static final String UPSTREAM_BY = "upstream-dev · https://github.com/upstream-dev/MacNativeGames";
    static final String UPSTREAM_URL = "https://github.com/upstream-dev/MacNativeGames";

    // The boot failure screen.
    static final String MISSING_CHIP = "Game data not available";
    static final String MISSING_START_HINT = "Insert the card with the game data";
    static final String GAME_STOPPED_CHIP = "The game stopped";

    static final String ANDROID_PORT_ROW = "Android port";
    static final String ANDROID_PORT_BY = "port-dev · https://github.com/port-dev/MacNativeGames";
    static final String ANDROID_PORT_URL = "https://github.com/port-dev/MacNativeGames";

    static final String FASTER = "fastest";

    /**
     * The name is inserted unchanged between the app name and "is available"; a null name would
     * appear as the word null.
     */
    static String updateAvailable(String name) {
        return "TotK Native " + name + " is available";
    }

    static final String APPLIES = "Applies";
    static final String NOT_INSTALLED = "Not installed";

    // Export and import.
    static final String EXPORTING = "Exporting…";

    /**
     * The URI string is shown in full exactly as passed; nothing here shortens or decodes it.
     */
    static String exported(String uri) {
        return "Saves exported to " + uri;
    }

    static final String IMPORTING = "Importing…";

    /**
     * imported(1, false) gives "1 slot imported", while imported(4, true) gives "4 slots imported
     * · previous saves backed up"; zero slots take the plural form.
     */
    static String imported(int slots, boolean backedUp) {
        return (slots == 1 ? "1 slot imported" : slots + " slots imported")
            + (backedUp ? " · previous saves backed up" : "");
    }

    static final String IMPORT_CHIP = "Checked · nothing changed yet";
    static final String IMPORT_FROM = "Import saves from";
    static final String IMPORT_TREE = "A folder";
    static final String IMPORT_TREE_HINT = "A folder with slot_00 … slot_05 (e.g. from JKSV or Checkpoint)";
    static final String IMPORT_ZIP = "A zip file";
    static final String IMPORT_ZIP_HINT = "An export of this app or a save tool's zip";

    static final String CHECKING_SAVES = "Checking the saves…";
    static final String NEEDS_SETUP = "Finish setup first";
    static final String CANCELLING = "Cancelling…";
    static final String STARTING = "Starting…";

    static final String LOCKED_FRAMEGEN = "Set by frame generation";
    static final String TAKES_EFFECT =
        "Takes effect when you start the game. Change it any time from this menu.";

    /**
     * HOLD ends with a space and HOLD_THEN has a space on each side, so they read correctly only
     * when joined as HOLD, a button name, HOLD_THEN and a second button name.
     */
    static final String HOLD = "Yes · press ";
    static final String HOLD_THEN = " then ";
    static final String CHORD_HINT = "Cycles Off → FPS → Full until the game closes.";

    static final String PROJECT_ROW = "Project";
    static final String PROJECT_TEXT =
        "Source code, issues and releases: https://github.com/app-dev/totk-android.\n"
            + "Built on MacNativeGames by upstream-dev and on port-dev's Android port of it.";
    static final String PROJECT_URL = "https://github.com/app-dev/totk-android";
    static final String LICENSES = "Open-source licences";
    static final String LICENCES_ROW = "Open-source licences";
    static final String LICENCES_HINT = "Turnip, Noto Sans, hactool and the other components";
    static final String LICENCES_TEXT =
        "The licence texts of every open-source component shipped in this app.";

    // Saves.
    static final String SAVES = "Saves";
    static final String YOUR_SAVES = "Your saves";
    static final String SAVES_NONE = "No saves yet";
    static final String SAVES_TEXT =
        "The game saves on this device. Export makes a zip you can keep anywhere; Import replaces "
            + "these slots with a save set from a zip or folder (this works with exports of this app "
            + "and common save tools).";
    static final String SAVES_EXPORT = "Export saves";
    static final String SAVES_EXPORT_HINT = "A zip with all your save slots";
    static final String SAVES_IMPORT = "Import saves";
    static final String SAVES_IMPORT_HINT = "From a zip or a folder · your saves are backed up first";
    static final String SAVES_BACKUPS = "Backups";
    static final String SAVES_BACKUPS_HINT = "Made before every import, restore or folder update";
    static final String SAVES_FOLDER = "Save folder";
    static final String SAVES_FOLDER_HINT = "Keeps a copy in a folder you choose, e.g. on an SD card";
    static final String SAVES_SYNC = "Sync now";
    static final String SAVES_SYNC_HINT = "Copy the newest saves between this device and the folder";
    static final String SHADERS_NONE = "Shaders not built";

    /**
     * The same constant is returned by error for the "library" code, so editing it changes both
     * the direct message and that error mapping.
     */
    static final String NO_LIBRARY = "The setup component is missing from this build, so files "
        + "cannot be checked.";

    // The corrupt save folder.
    static final String FOLDER_INCOMPLETE =
        "Save folder incomplete, kept your saves. The folder's newest copy does not match its list "
            + "of files (it may be half copied or edited).";
    static final String FOLDER_INCOMPLETE_SHORT = "Incomplete · kept your saves";

    // Save folder.
    static final String FOLDER_TITLE = "Save folder";
    static final String FOLDER_TEXT =
        "The game keeps saving on this device; after every save, and when you return here, the "
            + "saves are also copied to the folder you pick. When the folder has newer saves (from "
            + "another device), they are brought back before the game starts, after a backup. "
            + "Nothing is ever deleted when the folder is missing.";
    static final String FOLDER_OFF = "Off";
    static final String FOLDER_CONFLICT = "Needs a choice";
    static final String FOLDER_CHANGE = "Choose another folder";
    static final String FOLDER_CHANGE_HINT = "The current folder keeps its copy";
    static final String FOLDER_REPLACE = "Replace the folder's copy";
    static final String FOLDER_REPLACE_HINT =
        "Upload this device's saves; the folder's copy is backed up here first";
    static final String FOLDER_TURN_OFF = "Turn off the save folder";
    static final String FOLDER_TURN_OFF_HINT = "The folder and its files are left as they are";
    static final String FOLDER_TURNED_OFF = "Save folder turned off · its files are left as they are";
    static final String SYNCING = "Syncing\u2026";
    static final String PUSHED = "Saves copied to the folder";

    static final String WAITING_SAVE = "Waiting for the game to finish saving…";

    // Backups.
    static final String BACKUPS_TEXT =
        "The ten newest copies of your saves, made automatically before an import, a restore or an "
            + "update from the save folder. Restoring one backs up the current saves first.";
    static final String BACKUP_DELETED = "Backup deleted";
    static final String RESTORE = "Restore";
    static final String RESTORE_HINT = "Replace the current saves with this backup";
    static final String RESTORE_TITLE = "Restore this backup?";
    static final String RESTORING = "Restoring\u2026";
    static final String DELETE_BACKUP = "Delete the backup";
    static final String DELETE_BACKUP_TITLE = "Delete this backup?";
    static final String KEEP_BACKUP = "Keep it";
    static final String KEEP_CURRENT = "Keep the current saves";

    // Save conflicts.
    static final String CONFLICT_TITLE = "Your saves changed in two places";
    static final String CONFLICT_LEAD =
        "This device and your save folder both have saves the other one doesn't. Choose which to "
            + "keep; the other copy is backed up first and stays under Backups.";
    static final String CONFLICT_CHIP = "Both copies changed";

    static final String NOT_BUILT = "Not built";

    /**
     * Private and empty, so this holder of static members cannot be instantiated.
     */
    private Strings() {}

    /**
     * frame_gen is judged by its value alone: "on" gives the fixed estimate and anything else
     * "none". Every other option reaches the value switch without its key being checked again, so
     * any option whose value is "responsive" gives "lowest", "balanced" gives "low", and all other
     * values, including "smoothest" and unknown ones, get the default. Neither argument may be
     * null, since equals and switch would throw.
     */
    static String addedLatency(String option, String value) {
        if (option.equals("frame_gen")) {
            return value.equals("on") ? "≈ 33 ms" : "none";
        }
        switch (value) {
            case "responsive":
                return "lowest";
            case "balanced":
                return "low";
            default:
                return "up to one more frame";
        }
    }

    /**
     * Both sharpness keys share one label. An unknown key is returned as its own label, so a new
     * option is at least visible before it gets text; a null option throws, as switching on a null
     * String does.
     */
    static String optionLabel(String option) {
        switch (option) {
            case "sharpness_fsr":
            case "sharpness_sgsr":
                return "Sharpness";
            case "native_hud":
                return "Native HUD";
            case "overlay":
                return "Performance overlay";
            case "motion":
                return "Motion controls";
            case "rumble":
                return "Rumble";
            case "overlay_pos":
                return "Overlay position";
            case "frame_rate":
                return "Frame rate";
            case "latency":
                return "Latency";
            case "aa":
                return "Anti-aliasing";
            case "buttons":
                return "Button layout";
            case "audio_latency":
                return "Audio latency";
            case "frame_gen":
                return "Frame generation";
            case "console_mode":
                return "Console mode";
            case "render_res":
                return "Render resolution";
            case "game_language":
                return "Game language";
            case "second_screen":
                return "Second screen";
            case "upscaler":
                return "Upscaler";
            case "shadows":
                return "Shadows";
            default:
                return option;
        }
    }

    /**
     * Unlike optionLabel, an unknown key gives an empty hint rather than the key itself, so a new
     * option shows its raw name with no hint line until a case is added.
     */
    static String optionHint(String option) {
        switch (option) {
            case "sharpness_fsr":
            case "sharpness_sgsr":
                return "Applies to the upscaler";
            case "native_hud":
                return "Draws menus and text at the panel's own resolution";
            case "overlay":
                return "Frame rate and frame time while you play";
            case "motion":
                return "Aiming by tilting the device or controller";
            case "rumble":
                return "Vibration strength · Off";
            case "overlay_pos":
                return "Corner of the screen";
            case "frame_rate":
                return "60 fps turns frame generation off";
            case "latency":
                return "Responsive · Balanced · Smoothest";
            case "aa":
                return "Smooths jagged edges";
            case "buttons":
                return "Which face button is the Switch's A";
            case "audio_latency":
                return "Low · Balanced · Safe";
            case "frame_gen":
                return "Shows an extra picture between two real ones";
            case "console_mode":
                return "Docked uses the game's larger TV resolution";
            case "render_res":
                return "Size of the 3D scene before upscaling";
            case "game_language":
                return "Text and voices in the game";
            case "second_screen":
                return "Map, inventory and shortcuts on the lower display";
            case "upscaler":
                return "Off · FSR 1 · Snapdragon GSR";
            case "shadows":
                return "Lower saves GPU time in busy areas";
            default:
                return "";
        }
    }

    /**
     * optionLabel, optionHint and optionText each cover the same 19 keys, counting both sharpness
     * keys; a new option needs a case in all three, or it shows its raw key with an empty hint and
     * an empty explanation.
     */
    static String optionText(String option) {
        switch (option) {
            case "overlay":
                return "A small readout in the corner of the screen. “FPS” shows the frame rate only; "
                    + "“Full” adds frame time, the render and output resolution, the upscaler and a "
                    + "frame-time graph.";
            case "frame_rate":
                return "How often the game itself updates. 30 fps is what the game was made for; 60 fps "
                    + "doubles the work for the processor and the GPU, and busy areas may drop below it.";
            case "sharpness_fsr":
            case "sharpness_sgsr":
                return "How much detail the upscaler restores after enlarging the picture. Too high "
                    + "makes edges shimmer.";
            case "motion":
                return "The game's motion controls (aiming the bow, some puzzles) from the controller's "
                    + "gyroscope when it has one, otherwise from this device's. The game's own options "
                    + "can still turn motion aiming off.";
            case "rumble":
                return "The game's rumble on the controller's motors when it has its own, otherwise on "
                    + "this device's vibration motor. Off gives the game no rumble at all.";
            case "overlay_pos":
                return "Which corner of the screen the performance overlay sits in.";
            case "buttons":
                return "Nintendo: every button does what its label says, so A is A. Xbox: buttons act by "
                    + "position like on a Switch, so the right-hand button is A even though it is "
                    + "labelled B. Choose Xbox for gamepads with Xbox labels.";
            case "audio_latency":
                return "How much sound is queued before it plays. Low reacts fastest; Safe avoids "
                    + "crackling on busy systems and wireless headphones.";
            case "latency":
                return "How many finished pictures may wait for the screen. Responsive shows "
                    + "each one as soon as possible; Smoothest keeps one more in reserve to hide "
                    + "uneven frames, at up to one more frame of input delay.";
            case "aa":
                return "Smooths stair-stepped edges. Game (FXAA) is the game's own filter; SMAA finds "
                    + "more edges and keeps textures sharper for a little more GPU time; Off is crispest "
                    + "but shows the steps.";
            case "frame_gen":
                return "Draws an in-between picture from two real frames, so the screen updates 60 times "
                    + "a second while the game itself runs at 30. Motion looks smoother; input feels "
                    + "about one frame later.";
            case "console_mode":
                return "Handheld runs the game as on a Switch held in your hands. Docked makes it believe "
                    + "it is connected to a TV: it draws at its larger docked resolution and needs more "
                    + "GPU time.";
            case "render_res":
                return "The size the game draws its 3D scene at before it is enlarged to fill the "
                    + "screen. Smaller is faster and softer. Game default lets the game choose, as on "
                    + "the console.";
            case "shadows":
                return "The resolution of the shadow maps. Lower saves GPU time where many shadows are "
                    + "on screen; their edges get softer and blockier.";
            case "native_hud":
                return "Draws the game's menus, map and text at the screen's own resolution instead of "
                    + "enlarging them from the game's size, so text is sharper. Handheld only: docked "
                    + "mode always uses the game's HUD.";
            case "game_language":
                return "The language of the game's text and voices. Device language follows this device's "
                    + "first language when the game has it, and falls back to English otherwise.";
            case "upscaler":
                return "How the picture is enlarged to the screen. FSR 1 is AMD's edge-aware upscaler; "
                    + "Snapdragon GSR is Qualcomm's, made for Adreno GPUs. Off uses plain filtering.";
            case "second_screen":
                return "On handhelds with a second display, shows the map, inventory and shortcuts on it "
                    + "while you play. Needs the second-screen art prepared during setup.";
            default:
                return "";
        }
    }

    /** The display name of an option's value. */
    static String valueName(String option, String value) {
        // Every case returns directly, including every branch of the nested overlay_pos switch, so
        // no case falls through into the next. Unrecognised values fall back quietly: any overlay,
        // aa or frame_gen value not listed shows Off, any buttons value other than "xbox" shows
        // Nintendo, and any overlay_pos other than the three listed corners shows Bottom right.
        switch (option) {
            case "overlay":
                if (value.equals("fps")) {
                    return "FPS";
                }
                return value.equals("full") ? "Full" : "Off";
            case "rumble":
                // The value is used as a percentage string without being parsed: "0" gives Off and
                // "75" gives "75 %".
                return value.equals("0") ? "Off" : value + " %";
            case "overlay_pos":
                switch (value) {
                    case "bl":
                        return "Bottom left";
                    case "tl":
                        return "Top left";
                    case "tr":
                        return "Top right";
                    default:
                        return "Bottom right";
                }
            case "frame_rate":
                // The value is shown with a unit appended, so "60" gives "60 fps"; it is not
                // checked against the allowed rates.
                return value + " fps";
            case "aa":
                if (value.equals("fxaa")) {
                    return "Game (FXAA)";
                }
                return value.equals("smaa") ? "SMAA" : "Off";
            case "buttons":
                return value.equals("xbox") ? "Xbox" : "Nintendo";
            case "frame_gen":
                return value.equals("on") ? "Interpolation" : "Off";
            case "render_res":
                // Every "x" is replaced, so "1152x648" gives "1152 × 648"; a value with no "x" in
                // it is shown unchanged.
                return value.equals("game") ? "Game default" : value.replace("x", " × ");
            case "game_language":
                return languageName(value);
            case "upscaler":
                return upscalerName(value);
            default:
                // The empty check guards charAt(0), which would throw
                // StringIndexOutOfBoundsException on "". Other values get only their first
                // character upper-cased, so "responsive" gives "Responsive" and "balanced" gives
                // "Balanced".
                if (value.isEmpty()) {
                    return value;
                }
                return Character.toUpperCase(value.charAt(0)) + value.substring(1);
        }
    }

    /**
     * Known codes map to fixed names, some written as Unicode escapes; "auto" names the
     * device-language choice, and any other code, such as "sv", is returned unchanged. A null code
     * throws, since the switch is on the code itself.
     */
    static String languageName(String code) {
        switch (code) {
            case "zh-Hans":
                return "\u7b80\u4f53\u4e2d\u6587";
            case "zh-Hant":
                return "\u7e41\u9ad4\u4e2d\u6587";
            case "de":
                return "Deutsch";
            case "es":
                return "Espa\u00f1ol";
            case "fr":
                return "Fran\u00e7ais";
            case "it":
                return "Italiano";
            case "ja":
                return "\u65e5\u672c\u8a9e";
            case "ko":
                return "\ud55c\uad6d\uc5b4";
            case "nl":
                return "Nederlands";
            case "ru":
                return "\u0420\u0443\u0441\u0441\u043a\u0438\u0439";
            case "auto":
                return "Device language";
            case "en-US":
                return "English";
            case "pt-BR":
                return "Portugu\u00eas (Brasil)";
            default:
                return code;
        }
    }

    /**
     * Only "fsr" and "sgsr" are named; "off" and every unknown value read Off, which is why
     * graphicsSummary tests for "off" itself before calling this, to leave the upscaler out of its
     * summary entirely.
     */
    static String upscalerName(String upscaler) {
        if (upscaler.equals("fsr")) {
            return "FSR 1";
        }
        if (upscaler.equals("sgsr")) {
            return "Snapdragon GSR";
        }
        return "Off";
    }

    /**
     * Only "high" and "medium" are matched; every other quality, including unknown ones, falls
     * through to the last text.
     */
    static String shadowRes(String quality) {
        if (quality.equals("high")) {
            return "full shadow map";
        }
        if (quality.equals("medium")) {
            return "shadow map 288";
        }
        return "shadow map 256";
    }

    static final String NEWEST_FACT = "Newest";
    static final String SLOTS_FACT = "Slots";
    static final String STATUS_FACT = "Status";
    static final String LAST_SYNCED = "Last synced";
    static final String NEVER = "never";
    static final String IN_USE = "IN USE";
    static final String IN_USE_STATE = "In use";

    /**
     * number is zero-based: slotTitle(0) gives "Slot 1" and slotTitle(5) gives "Slot 6", in line
     * with the slot_00 … slot_05 range named in IMPORT_TREE_HINT.
     */
    static String slotTitle(int number) {
        return "Slot " + (number + 1);
    }

    /**
     * side(2, 0, "") gives "2 slots · newest never": date turns 0 into never, and a null or empty
     * manifestState adds nothing. A non-empty state is appended after one more separator, e.g. "2
     * slots · newest never · Incomplete".
     */
    static String side(int count, long newest, String manifestState) {
        return slotCount(count) + " · newest " + date(newest) + (manifestState == null || manifestState.isEmpty()
                ? "" : " · " + manifestState);
    }

    static String slotCount(int count) {
        return count == 1 ? "1 slot" : count + " slots";
    }

    /**
     * Zero and negative times read as NEVER, so callers can pass 0 for a missing time. Otherwise a
     * new SimpleDateFormat is built on every call, because that class is not thread-safe and a
     * shared instance would need locking. The UK locale fixes English month names and day-month
     * order; the pattern gives the day without a leading zero, a short month, a four-digit year
     * and 24-hour time, in the device's default time zone.
     */
    static String date(long millis) {
        if (millis <= 0) {
            return NEVER;
        }
        return new SimpleDateFormat("d MMM yyyy, HH:mm", Locale.UK).format(new Date(millis));
    }

    static String importFound(int slots) {
        return "Found " + slotCount(slots);
    }

    /**
     * currentSlots chooses one of three sentences: 0 says the device has none, 1 uses "is" and
     * "it", and any other count uses "are" and "them". For example importLead("a zip", 0, 3) gives
     * "From a zip · newest save never. Your current 3 slots are backed up first; you can restore
     * them from Backups. The whole save set is replaced."
     */
    static String importLead(String source, long newest, int currentSlots) {
        String current;
        if (currentSlots == 0) {
            current = "This device has no saves yet.";
        } else {
            current = "Your current " + slotCount(currentSlots) + (currentSlots == 1 ? " is" : " are")
                + " backed up first; you can restore " + (currentSlots == 1 ? "it" : "them")
                + " from Backups.";
        }
        return "From " + source + " · newest save " + date(newest) + ". " + current
            + " The whole save set is replaced.";
    }

    /**
     * parts(3, 12_000_000_000L) gives "3 files · 12.0 GB"; the count is written with a fixed
     * plural and the size goes through bytes.
     */
    static String parts(int count, long size) {
        return count + " files · " + bytes(size);
    }

    /**
     * Three forms: 0 gives "none yet", 1 gives "1 backup", and any other count, e.g. 4, gives "4
     * backups".
     */
    static String backupCount(int count) {
        return count == 0 ? "none yet" : count == 1 ? "1 backup" : count + " backups";
    }

    /**
     * The creation time goes through date, so a backup with no known time (0 or less) reads "The
     * backup from never is removed".
     */
    static String deleteBackupBody(long created) {
        return "The backup from " + date(created) + " is removed from this device.";
    }

    /**
     * Math.max keeps a negative slot count from reaching the text, so restoreBody(t, -1) reads "(0
     * slots)" rather than "(-1 slots)".
     */
    static String restoreBody(long created, int slots) {
        return "The saves from " + date(created) + " (" + slotCount(Math.max(0, slots))
            + ") replace the current ones, which are backed up first.";
    }

    /** Why a backup was made. */
    static String reason(String why) {
        // why is switched directly, so a null reason throws; any other unknown reason gets the
        // neutral label "Backup".
        switch (why) {
            case "import":
                return "Before an import";
            case "mirror":
                return "Before a save folder update";
            case "restore":
                return "Before a restore";
            default:
                return "Backup";
        }
    }

    /**
     * Null is mapped to "" before the switch, and "" matches no case, so a missing reason gets the
     * long general explanation of which folders can be used.
     */
    static String folderProblem(String reason) {
        switch (reason == null ? "" : reason) {
            case "volume_root":
                return "Choose a folder on the storage, not the whole storage.";
            case "private":
                return "That folder is the app's own storage; choose Internal storage instead.";
            case "access":
                return "Choosing a folder needs All files access.";
            case "android_folder":
                return "Folders inside Android can't hold the game data. Choose another folder.";
            default:
                return "That folder can't be used directly. Choose one on internal storage or the SD "
                    + "card, starting from the storage's top level.";
        }
    }

    /**
     * Only the four listed states have fixed texts; any other state, including null once mapped to
     * "", shows the folder value itself, e.g. an unlisted state with folder "Saves" gives "save
     * folder Saves".
     */
    static String folderSummary(String state, String folder) {
        switch (state == null ? "" : state) {
            case "incomplete":
                return "save folder incomplete";
            case "unavailable":
                return "save folder unavailable";
            case "conflict":
                return "save folder needs a choice";
            case "off":
                return "save folder off";
            default:
                return "save folder " + folder;
        }
    }

    /**
     * With zero slots the newest time is ignored, so savesSummary(0, 123, "save folder off") gives
     * "No saves yet · save folder off"; otherwise the count and date come first, e.g. "3 slots ·
     * newest never · save folder off" when newest is 0.
     */
    static String savesSummary(int slots, long newest, String folder) {
        return (slots == 0 ? "No saves yet" : slotCount(slots) + " · newest " + date(newest))
            + " · " + folder;
    }

    /**
     * The cast drops the fraction before formatting, so rates below one byte per second show "0
     * B/s", while 2_400_000.0 gives "2 MB/s"; a negative rate gives "?/s".
     */
    static String rate(double bytesPerSec) {
        return bytes((long) bytesPerSec) + "/s";
    }

    static String restored(boolean backedUp) {
        return backedUp ? "Backup restored · previous saves backed up" : "Backup restored";
    }

    /**
     * The literal sits on the left of equals, so a null route is accepted. Like any unknown route,
     * it gets the text naming both routes.
     */
    static String routeName(String route) {
        if ("containers".equals(route)) {
            return "Game files and keys";
        }
        if ("decrypted".equals(route)) {
            return "Decrypted dump";
        }
        return STEP_ROUTE_NONE;
    }

    /**
     * Uses the same literal-first comparisons as routeName, so a null or unknown route gets the
     * combined estimate. These minute figures repeat those in WELCOME_BODY and the route bodies
     * and are kept as separate literals.
     */
    static String prepareEstimate(String route) {
        if ("decrypted".equals(route)) {
            return "About 2–3 min · longer when copying from an SD card";
        }
        if ("containers".equals(route)) {
            return "About 15 min, plus SD-card copy time";
        }
        return "About 2–3 min decrypted, or 15 min XCI/NSP, plus SD-card copy time";
    }

    /**
     * Only four step keys have a completion line; "inspect", "exefs", "shaders", "companion",
     * "move" and any unknown key return null, so a caller must check for null before showing the
     * result. The key itself must not be null, because switching on it would throw.
     */
    static String stageDone(String key) {
        switch (key) {
            case "code":
                return "Rewritten for Android and verified";
            case "romfs":
                return "Copied and checked block by block";
            case "index":
                return "Built and verified";
            case "fonts":
                return "Noto Sans in all six font slots";
            default:
                return null;
        }
    }

    /**
     * waiting(1) gives "1 picture may wait" and waiting(2) gives "2 pictures may wait"; zero takes
     * the plural.
     */
    static String waiting(int kinds) {
        return kinds + (kinds == 1 ? " picture may wait" : " pictures may wait");
    }

    static String buffer(int millis) {
        return millis + " ms queued";
    }

    static String eta(long seconds) {
        // Everything under 90 seconds, including 0 and negative estimates, reads as one minute.
        // Without this branch the rounding below would give "about 0 minutes left" for anything
        // under 30 seconds.
        if (seconds < 90) {
            return "about 1 minute left";
        }
        if (seconds < 3600) {
            // Adding 30 before integer division rounds to the nearest minute: 90 gives 2, 149
            // gives 2, 150 gives 3 and 3599 gives 60, so the largest value here reads "about 60
            // minutes left".
            return "about " + ((seconds + 30) / 60) + " minutes left";
        }
        // From one hour up, minutes are truncated and padded to two digits: 3725 seconds gives
        // "about 1 h 02 min left". Locale.US keeps the digits in ASCII whatever the device locale.
        return String.format(Locale.US, "about %d h %02d min left",
                seconds / 3600, (seconds % 3600) / 60);
    }

    /**
     * Zero or negative durations read plain "done". Under two minutes the exact seconds are shown,
     * e.g. 75 gives "done · 75 s"; from 120 the minutes are rounded to the nearest, so 120 gives
     * "done · 2 min" and 150 gives "done · 3 min".
     */
    static String doneIn(long seconds) {
        if (seconds <= 0) {
            return "done";
        }
        if (seconds < 120) {
            return "done · " + seconds + " s";
        }
        return "done · " + (seconds + 30) / 60 + " min";
    }

    /**
     * A null code is switched as "" and gets the generic text, since switching on a null String
     * throws NullPointerException.
     */
    static String error(String code) {
        switch (code == null ? "" : code) {
            case "hash_mismatch":
                return "A file does not match Tears of the Kingdom 1.4.3. Make sure the dump is complete "
                    + "(all split parts, update applied), then choose it again.";
            case "missing_input":
                return "Something is missing. Choose every requested file, then resume.";
            case "not_available":
                return "Not available on this device.";
            case "permission":
                return "This app can no longer open some of your chosen files (access was removed, or "
                    + "they were moved, renamed or are on a removed card). Choose them again below.";
            case "game_running":
                // The text is built through gameRunning with "Installing"; moveFailed and
                // saveError reuse this case, so they show the same sentence naming installation.
                return gameRunning("Installing");
            case "io":
                return "Reading or writing a file failed. If your files are on an SD card or USB drive, "
                    + "keep it connected, then resume.";
            case "library":
                return NO_LIBRARY;
            case "cancelled":
                return "Setup was cancelled. Finished steps are kept; resume when you are ready.";
            case "unsupported_version":
                return "This is not version 1.4.3. Only 1.4.3 is supported: choose the 1.4.3 update, or "
                    + "a RomFS/ExeFS dump made with the 1.4.3 update applied.";
            case "no_space":
                return "Not enough free space. Free up storage, then resume.";
            case "game_lock":
                return "Could not check the game's lock. The error details below explain why; nothing "
                    + "was changed.";
            case "bad_keys":
                return "These keys cannot decrypt your game. Use the prod.keys dumped from your own "
                    + "console with firmware at least as new as the 1.4.3 update.";
            // Reached by null, by "" and by every unknown code, including any code that moveFailed
            // does not handle itself and passes on.
            default:
                return "Something unexpected went wrong. Resume to retry; if it keeps failing, report it "
                    + "with the details below.";
        }
    }

    /**
     * The detail is appended unchanged after the colon, so it should not start with a capitalised
     * sentence of its own.
     */
    static String gameLockError(String detail) {
        return "Could not check or close the game: " + detail;
    }

    static String gameRunning(String action) {
        return "TotK Native's game is still running in the background. " + action + " needs it closed.";
    }

    /**
     * reason comes first and is followed directly by a space and a new sentence, so it reads well
     * only as a complete sentence with its own full stop.
     */
    static String gameStopped(String reason) {
        return reason + " Your saves are kept; progress since the last save is lost. Details are in totk.log.";
    }

    static String accessLost(String where) {
        return "Game data is in " + where
            + ", and TotK Native no longer has All files access. Allow it again to play, or set up again elsewhere.";
    }

    static String missingVolume(String volume) {
        return "Game data is on " + volume + ", which isn't available. Insert the card, or set up again on another storage.";
    }

    /**
     * Literal-first equals lets a null code reach error, where it gets the generic text. Five
     * codes are handled here: cancelled, no_space and not_available get move-specific sentences,
     * busy borrows error("game_running") and access borrows folderProblem("access"); every other
     * code goes through error. Each result ends with where the data still is, e.g.
     * moveFailed("no_space", "SD card") gives "Not enough free space on the new storage. The game
     * data is still on SD card."
     */
    static String moveFailed(String code, String where) {
        String why;
        if ("cancelled".equals(code)) {
            why = "Moving was cancelled.";
        } else if ("no_space".equals(code)) {
            why = "Not enough free space on the new storage.";
        } else if ("busy".equals(code)) {
            why = error("game_running");
        } else if ("access".equals(code)) {
            why = folderProblem("access");
        } else if ("not_available".equals(code)) {
            why = "The new storage is not available.";
        } else {
            why = error(code);
        }
        return why + " The game data is still on " + where + ".";
    }

    static String moveInterrupted(String where) {
        return "Moving was interrupted. The game data is on " + where + ".";
    }

    static String moved(String where) {
        return "Game data moved to " + where + ".";
    }

    /**
     * Null is mapped to "" so the default text covers it. traversal and absolute share one
     * message, and game_running delegates to error so that both screens show the same sentence.
     */
    static String saveError(String code, String detail) {
        switch (code == null ? "" : code) {
            case "symlink":
                return "This dump contains links, which a save set never has, so it was not imported.";
            case "huge_file":
                return "It contains a file far larger than any save file, so it was not imported.";
            case "too_big":
                return "This is larger than 128 MB, so it is not a TotK save set.";
            case "too_many":
                return "This has more than 500 files, so it is not a TotK save set.";
            case "unavailable":
                return "The folder or file can no longer be opened (access was removed, or its card is out).";
            case "game_running":
                return error("game_running");
            case "corrupt":
                // A null detail ends the sentence with a full stop; any other detail is appended
                // after a colon as given. The default branch below also treats an empty detail as
                // missing.
                return "The saves are damaged or do not match their list of files"
                    + (detail != null ? ": " + detail : ".");
            case "no_saves":
                return "No TotK saves found. A save set has slot_00 … slot_05 folders with progress.sav, "
                    + "or option.sav.";
            case "traversal":
            case "absolute":
                return "This dump has file names that point outside its folder, so it was not imported.";
            case "not_zip":
                return "That file is not a zip archive.";
            default:
                return "Reading or writing the saves failed"
                    + (detail != null && !detail.isEmpty() ? ": " + detail : ".");
        }
    }

    // Settings edited but not written yet.
    static final String SAVE_FAILED_CHIP = "Settings not saved";
    static final String SAVE_FAILED_TITLE = "Could not save your settings";

    /**
     * why is inserted before a full stop of its own, so it should be a phrase without one;
     * saveFailed("disk full") gives "Could not save your settings: disk full. Starting now would
     * use …".
     */
    static String saveFailed(String why) {
        return "Could not save your settings: " + why + ". Starting now would use the settings "
                + "saved last time (or the defaults), not the ones shown in the menu.";
    }

    static final String NEEDS_UPSCALER = "Needs an upscaler (FSR 1 or Snapdragon GSR)";

    static final String WHILE_PLAYING = "Change while playing";

    // Graphics and controls menu.
    static final String GRAPHICS = "Graphics";
    static final String CONTROLS = "Controls & audio";
    static final String TAB_PICTURE = "Picture";
    static final String TAB_PERFORMANCE = "Performance";
    static final String TAB_SCREEN = "Screen";
    static final String RECOMMENDED = "Recommended for this device";
    static final String RECOMMENDED_SHORT = "Recommended";
    static final String UNTESTED_DEFAULT = "Default for untested devices: the lightest preset";
    static final String SKIP_MENU = "Open the game directly next time";
    static final String STRENGTH = "Strength";
    static final String GPU_COST = "GPU cost";
    static final String ADDED_LATENCY = "Added latency";
    static final String GAME_RESOLUTION = "Game targets";
    static final String WORKS_WITH = "Works with";
    static final String SOUND_BUFFER = "Sound buffer";

    // Diagnostic previews.
    static final String DIAG_ACTS_AS_A_LABEL = "A is A";
    static final String DIAG_ACTS_AS_A_POS = "acts as A";
    static final String DIAG_DOCKED_RES = "Docked · up to 1920 × 1080";
    static final String DIAG_HANDHELD_RES = "Handheld · up to 1280 × 720";
    static final String DIAG_DYNAMIC = "game chooses";
    static final String DIAG_ENLARGED = "enlarged";
    static final String DIAG_GAME = "Game";
    static final String DIAG_GENERATED = "generated";
    static final String DIAG_HUD_TEXT = "Sample caption 123";
    static final String DIAG_NATIVE = "panel resolution";
    static final String DIAG_NO_SECOND = "No second display on this device right now";
    static final String DIAG_OFF = "off";
    static final String DIAG_PLAIN = "plain";
    static final String DIAG_REAL = "real";
    static final String DIAG_SCREEN = "screen";
    static final String DIAG_SCREEN_SHORT = "Screen";

    // Pad hints.
    static final String P_ADJUST = "Adjust";
    static final String P_BACK = "Back";
    static final String P_CANCEL = "Cancel";
    static final String P_CANCEL_AGAIN = "Press again to cancel";
    static final String P_CHANGE = "Change";
    static final String P_CHOOSE = "Choose";
    static final String P_DEFAULTS = "Defaults";
    static final String P_DELETE = "Delete";
    static final String P_INSTALL = "Install";
    static final String P_OPEN = "Open";
    static final String P_OTHER_PICK = "Other way";
    static final String P_PLAY_NOW = "Play now";
    static final String P_PLAY_WITHOUT_ART = "Play without second-screen art";
    static final String P_QUIT = "Quit";
    static final String P_RESTORE = "Restore";
    static final String P_SELECT = "Select";
    static final String P_START = "Start game";
    static final String INSTALL = "Install";

    /**
     * Frame generation replaces the rate part entirely, and render_res "game" replaces the size;
     * an upscaler of "off" leaves its segment out. With preset "balanced", frame_gen "off",
     * frame_rate "30", render_res "game" and upscaler "off" the result is "Balanced · 30 fps ·
     * game resolution"; with frame_gen "on", render_res "1152x648" and upscaler "fsr" the middle
     * and end become "30 → 60 generated · 1152 × 648 · FSR 1".
     */
    static String graphicsSummary(Settings settings) {
        String rate = settings.get("frame_gen").equals("on") ? "30 → 60 generated"
            : settings.get("frame_rate") + " fps";
        String resolution = settings.get("render_res").equals("game") ? "game resolution"
            : settings.get("render_res").replace("x", " × ");
        String upscaler = settings.get("upscaler").equals("off") ? ""
            : " · " + upscalerName(settings.get("upscaler"));
        return presetName(settings.preset()) + " · " + rate + " · " + resolution + upscaler;
    }

    /**
     * The button layout and language go through their display-name helpers, but audio_latency is
     * appended as the raw stored value, e.g. "Nintendo layout · English · audio balanced".
     */
    static String controlsSummary(Settings settings) {
        return valueName("buttons", settings.get("buttons")) + " layout · "
            + languageName(settings.get("game_language")) + " · audio " + settings.get("audio_latency");
    }

    /**
     * The checks run in order, so an earlier one hides the later ones: unbuilt shaders win over
     * everything, then art not wanted, then art ready, then art stale. dataSummary("Internal
     * storage", true, false, true, true) gives "Internal storage · verified · second-screen art
     * out of date", while the same call with shadersBuilt false gives "… · shaders not built".
     */
    static String dataSummary(String where, boolean artWanted, boolean artReady, boolean artStale,
            boolean shadersBuilt) {
        String state;
        if (!shadersBuilt) {
            state = "shaders not built";
        } else if (!artWanted) {
            state = "rebuild shaders";
        } else if (artReady) {
            state = "rebuild shaders or companion art";
        } else if (artStale) {
            state = "second-screen art out of date";
        } else {
            state = "second-screen art not prepared";
        }
        return where + " · verified · " + state;
    }

    /**
     * screens is a code rather than a plain count: 1 means the dual-screen layout, 2 an external
     * display with the companion off, and any other value, including 0, one screen. A null device
     * becomes "Untested device", and a null, empty or "unknown" chip, in any letter case, becomes
     * "unknown chip".
     */
    static String detected(String device, String chip, int screens) {
        String name = device == null ? "Untested device" : device;
        String gpu = chip == null || chip.isEmpty() || chip.equalsIgnoreCase("unknown") ? "unknown chip" : chip;
        String layout = screens == 1 ? "dual screen"
            : screens == 2 ? "external display, companion off" : "one screen";
        return name + " (" + gpu + ") · " + layout;
    }

    /**
     * Any what other than "shaders" gives the art text, and variants is then unused; for shaders
     * the count goes through variants, e.g. rebuilt("shaders", 12345) gives "Shaders ready ·
     * 12,345 shaders".
     */
    static String rebuilt(String what, int variants) {
        if (what.equals("shaders")) {
            return "Shaders ready · " + variants(variants);
        }
        return "Second-screen art ready";
    }

    /**
     * %,d with Locale.US groups thousands with commas whatever the device locale:
     * shadersReady(12345) gives "12,345 shaders ready".
     */
    static String shadersReady(int readable) {
        return String.format(Locale.US, "%,d shaders ready", readable);
    }

    static String variants(int count) {
        return String.format(Locale.US, "%,d shaders", count);
    }

    /**
     * version("1.2", 12) gives "App 1.2 (12)"; both parts are inserted unchanged.
     */
    static String version(String name, long code) {
        return "App " + name + " (" + code + ")";
    }

    /**
     * A null or empty build string reads "unknown"; anything else is returned as given.
     */
    static String build(String build) {
        if (build != null && !build.isEmpty()) {
            return build;
        }
        return "unknown";
    }

    static String library(boolean present) {
        return "Setup library " + (present ? "present" : "missing");
    }

    /**
     * An empty route omits its segment, while a null route throws because isEmpty is called on it;
     * setupFormat(2, "decrypted") gives "Install format 2 · decrypted route · game 1.4.3".
     */
    static String setupFormat(int format, String route) {
        return "Install format " + format + (route.isEmpty() ? "" : " · " + route + " route") + " · game 1.4.3";
    }

    static final String KEEPS_GOING = "Keeps going with the screen off";

    static final String DECIDE_LATER = "Decide later";
    static final String DECIDE_LATER_HINT = "Nothing is copied until you choose";
    static final String PULL_LATER = "The folder has newer saves; close the game to bring them in";

    static final String PULLED = "Saves updated from the folder";

    static final String THIS_DEVICE = "This device";
    static final String THE_FOLDER = "Save folder";
    static final String SYNCED = "Saves are in sync";

    /**
     * A newest time of 0 or less reads "not synced yet"; a positive one is formatted through date
     * after "synced".
     */
    static String folderValue(String folder, long newest) {
        return folder + " · " + (newest > 0 ? "synced " + date(newest) : "not synced yet");
    }

    static final String KEEP_THIS = "Keep these";

    /**
     * presetName, presetCaption and presetText share the same four keys; any other value,
     * including a mix that matches no preset, reads as Custom, and a new preset needs a case in
     * all three. A null preset throws, as the switch is on it directly.
     */
    static String presetName(String preset) {
        switch (preset) {
            case "balanced":
                return "Balanced";
            case "smooth":
                return "Smooth";
            case "60fps":
                return "60 fps";
            case "light":
                return "Light";
            default:
                return "Custom";
        }
    }

    static String presetChip(String preset) {
        return "Preset: " + presetName(preset);
    }

    static String presetCaption(String preset) {
        switch (preset) {
            case "balanced":
                return "30 fps · game size";
            case "smooth":
                return "30 → 60 generated";
            case "60fps":
                return "60 fps · game size";
            case "light":
                return "30 fps · 960 × 540";
            default:
                return "your own mix";
        }
    }

    static String presetText(String preset) {
        switch (preset) {
            case "balanced":
                return "The game as it was made: 30 fps at the game's own resolution with full shadows.";
            case "smooth":
                return "The game runs at 30 fps and frame generation adds an in-between picture, so the "
                    + "screen shows 60. The 3D scene is drawn at 1152 × 648 to leave room for it.";
            case "60fps":
                return "The game itself runs at 60 fps at its own resolution. Needs a fast GPU; busy "
                    + "areas can dip below 60.";
            case "light":
                return "For lighter GPUs: the game runs at 30 fps and draws its 3D scene at 960 × 540 "
                    + "with full shadows. The coolest and longest-lasting choice.";
            default:
                return "Your own combination of the options below. Pick a preset to start from one of the tested mixes.";
        }
    }

    /**
     * Both sizes go through bytes: volumeLine(25_300_000_000L, 19_000_000_000L) gives "25.3 GB
     * free · needs 19.0 GB".
     */
    static String volumeLine(long free, long needed) {
        return bytes(free) + " free · needs " + bytes(needed);
    }

    /**
     * storageLine(4_200_000_000L, 64_000_000_000L) gives "4.2 GB of 64.0 GB".
     */
    static String storageLine(long part, long total) {
        return bytes(part) + " of " + bytes(total);
    }

    static String storageValue(String where, long free) {
        return where + " · " + bytes(free) + " free";
    }

    /** A size, or a note while it is being measured (-1) or could not be measured. */
    static String size(long count) {
        // -1 is the only value treated as still in progress, so it must be checked before the
        // general negative test below, which would otherwise report it as unknown.
        if (count == -1) {
            return MEASURING;
        }
        if (count < 0) {
            return SIZE_UNKNOWN;
        }
        return bytes(count);
    }

    static final String SAVES_UPDATED = "Saves updated from your save folder";

    /**
     * Units are decimal, not binary: each step divides by a power of 1000, and Locale.US keeps a
     * decimal point in the text on every device. A negative count gives "?".
     */
    static String bytes(long count) {
        if (count < 0) {
            return "?";
        }
        // One decimal place for gigabytes only: 18_400_000_000 gives "18.4 GB". Just below the
        // threshold the megabyte branch can round up, so 999_999_999 gives "1000 MB".
        if (count >= 1_000_000_000) {
            return String.format(Locale.US, "%.1f GB", count / 1e9);
        }
        if (count >= 1_000_000) {
            return String.format(Locale.US, "%.0f MB", count / 1e6);
        }
        // Kilobytes are rounded to whole numbers with a lower-case k: 250_000 gives "250 kB" and
        // 1_000 gives "1 kB".
        if (count >= 1_000) {
            return String.format(Locale.US, "%.0f kB", count / 1e3);
        }
        // Counts below 1000 are shown exactly, e.g. 999 gives "999 B" and 0 gives "0 B".
        return count + " B";
    }

    static final String WHEN_STARTS = "when the game starts";
}
