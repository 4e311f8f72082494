/*
 * Robolectric tests of the setup menu on an installed game. The menu is driven by view tags and
 * keys through the Host helpers. Results are checked in settings.env, in files under the game
 * folder and in the activities the menu asks to start. Each test starts from home(), and assertEnv
 * rereads settings.env on each call, so every step's write is checked as it happens. The tests
 * cover graphics and controls settings with their defaults, opening the game directly and the
 * shortcut that turns it off, a driver picked through the document picker, deleting imported data,
 * About and the licences, and a settings file that cannot be saved.
 */
package com.torvovik.totk.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.torvovik.totk.Host;
import com.torvovik.totk.TotkActivity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The menu jobs on an installed game: settings, skip-menu, driver, delete, about and licences. */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {

    private static Activity home() throws IOException {
        // The game is installed before launch, so the menu opens on the installed home screen.
        Host.installGame();
        return Host.launch().get();
    }

    private static void assertEnv(Activity activity, String... lines) throws IOException {
        String env = new String(Files.readAllBytes(new File(activity.getFilesDir(), SettingsStore.ENV).toPath()),
                StandardCharsets.UTF_8);
        // A line starting with '!' must be absent.
        for (String line : lines) {
            boolean wanted = !line.startsWith("!");
            // Each line is matched with a trailing "\n", so "TOTK_FPS60=1" does not match
            // "TOTK_FPS60=10", and the file's last line must end in a newline. The message holds
            // the whole file.
            assertEquals(line + " in:\n" + env, wanted, env.contains(line.substring(wanted ? 0 : 1) + "\n"));
        }
    }

    private static void focusAndKey(Activity activity, String tag, int key) {
        // Focus must really move, or the key would go to another view.
        assertTrue(tag, Host.find(activity, tag).requestFocus());
        Host.key(activity, key);
    }

    /** The game TotkActivity the app asked to start, or null. */
    private static Intent gameStarted(Activity activity) {
        // getNextStartedActivity takes the recorded intent off the queue, so it is gone for later
        // calls. Intents for other components, such as the document picker, give null.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next != null && next.getComponent() != null
                && next.getComponent().getClassName().equals(TotkActivity.class.getName()) ? next : null;
    }

    /** A preset, a row stepped with the d-pad, the sharpness slider, L/R tabs and Y defaults reach settings.env. */
    @Test
    public void graphicsSettings() throws Exception {
        Activity activity = home();
        Host.click(activity, "home:graphics");
        Host.click(activity, "preset:60fps");
        // The preset turns 60 fps on and removes a 960x540 render-res line.
        assertEnv(activity, "TOTK_FPS60=1", "!TOTK_RENDER_RES=960x540");
        // Right on the focused row steps it to its next value, 1280x720.
        focusAndKey(activity, "opt:render_res", KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEnv(activity, "TOTK_RENDER_RES=1280x720");

        // R1 moves to the next tab. Choosing the upscaler there also writes a sharpness of 0.2.
        Host.key(activity, KeyEvent.KEYCODE_BUTTON_R1);
        Host.click(activity, "opt:upscaler");
        assertEnv(activity, "TOTK_POST_SCALE=fsr", "TOTK_POST_SHARPNESS=0.2");
        View row = Host.find(activity, "opt:sharpness");
        // The slider is the row's last child.
        View slider = ((Widgets.Row) row).getChildAt(((Widgets.Row) row).getChildCount() - 1);
        long now = SystemClock.uptimeMillis();
        // Only a touch-down is sent, at Theme.f(150) along the slider, so the value must be set on
        // the down alone, here 0.5.
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, Theme.f(150), 10, 0));
        Host.idle();
        assertEnv(activity, "TOTK_POST_SHARPNESS=0.5");
        Host.key(activity, KeyEvent.KEYCODE_BUTTON_Y);
        // Y resets only this tab: the upscaler is off and the 0.5 line is gone, while render res
        // from the other tab stays at 1280x720.
        assertEnv(activity, "TOTK_POST_SCALE=off", "!TOTK_POST_SHARPNESS=0.5", "TOTK_RENDER_RES=1280x720");

        Host.key(activity, KeyEvent.KEYCODE_BUTTON_L1);
        assertNotNull(Host.find(activity, "preset:light"));
        Host.key(activity, KeyEvent.KEYCODE_BUTTON_Y);
        // Y on the first tab writes 60 fps off and 960x540, and the stored preset then reads
        // "light".
        assertEnv(activity, "TOTK_FPS60=0", "TOTK_RENDER_RES=960x540");
        assertEquals("light", SettingsStore.load(activity).preset());
    }

    /** The graphics diagrams: a scene shown again after the anti-aliasing grid, whose last colour is translucent, looks the same. */
    @Test
    public void sceneDiagramsRedrawTheSame() throws Exception {
        Activity activity = home();
        Settings settings = SettingsStore.load(activity);
        Diagram diagram = new Diagram(activity);
        // The diagram is laid out directly at 600x300, with no parent, so it can be drawn on its
        // own.
        diagram.layout(0, 0, 600, 300);
        for (String scene : new String[] {"upscaler", "native_hud", "render_res"}) {
            Bitmap first = Host.draw(diagram.show(scene, settings, false));
            Host.draw(diagram.show("aa", settings, false));
            // Pixels are compared exactly, so anything the "aa" scene leaves behind, such as its
            // translucent colour, would change the redrawn scene.
            assertTrue(scene, first.sameAs(Host.draw(diagram.show(scene, settings, false))));
        }
    }

    /** A controls row changed, then Y restores the defaults. */
    @Test
    public void controlsAndAudio() throws Exception {
        Activity activity = home();
        Host.click(activity, "home:controls");
        Host.click(activity, "opt:buttons");
        focusAndKey(activity, "opt:audio_latency", KeyEvent.KEYCODE_DPAD_LEFT);
        // Clicking the buttons row sets "position", and left on the latency row lowers it from 20
        // to 10; Y then restores "label" and 20.
        assertEnv(activity, "TOTK_FACE_BUTTONS=position", "TOTK_AUDIO_PREFILL_MS=10");
        Host.key(activity, KeyEvent.KEYCODE_BUTTON_Y);
        assertEnv(activity, "TOTK_FACE_BUTTONS=label", "TOTK_AUDIO_PREFILL_MS=20");
    }

    /** With "Open the game directly next time" on, a launch starts the game; the Settings shortcut turns it off. */
    @Test
    public void openTheGameDirectly() throws Exception {
        Activity activity = home();
        // X on the home screen switches the skip-menu setting.
        Host.key(activity, KeyEvent.KEYCODE_BUTTON_X);
        assertTrue(SettingsStore.skipMenu(activity));

        Activity skipped = Host.launch().get();
        // A fresh launch must start the game and finish, with no home:start view built.
        assertNotNull("the game was not started", gameStarted(skipped));
        assertTrue(skipped.isFinishing());
        assertNull("the menu was shown", Host.find(skipped, "home:start"));

        // The first dynamic shortcut opens the menu even while skip is on, and X there switches
        // skip off.
        Intent shortcut = activity.getSystemService(ShortcutManager.class).getDynamicShortcuts().get(0).getIntent();
        Activity menu = Host.start(shortcut).get();
        Host.key(menu, KeyEvent.KEYCODE_BUTTON_X);
        assertFalse(SettingsStore.skipMenu(menu));
        Activity again = Host.launch().get();
        assertNotNull(Host.find(again, "home:start"));
        assertNull(gameStarted(again));
    }

    private static void pickDriver(Activity activity, File file) {
        Host.click(activity, "data:driver");
        Intent asked = shadowOf(activity).getNextStartedActivity();
        // The driver row asks the system to open a document; this call takes that intent off the
        // queue.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.getAction());
        // The picker returns a document, which All files access reads where it lies.
        Uri document = Host.document(file);
        // With All files access, the returned document maps back to the file itself.
        assertEquals(file, FileAccess.directFile(activity, document, -1));
        // Hands the document to the activity as the picker's result.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(document));
    }

    /**
     * With All files access, a driver zip with meta.json and a raw .so become driver.so; other
     * files are refused; reset removes it.
     */
    @Test
    public void graphicsDriver() throws Exception {
        // Access and the documents provider are set up before launch, so the menu sees them from
        // the start.
        Host.allFilesAccess(true);
        Host.documentsProvider();
        Activity activity = home();
        File driver = new File(StorageLocation.gameDir(activity), "driver.so");
        // An ELF64 little-endian AArch64 header (machine 183), padded to 64 bytes.
        char[] header = new char[80];
        header[0] = 0x7f; header[1] = 'E'; header[2] = 'L'; header[3] = 'F'; header[4] = 2; header[5] = 1; header[18] = 183;
        String elf = new String(header);
        File picks = new File(Environment.getExternalStorageDirectory(), "Download");
        picks.mkdirs();
        Host.click(activity, "home:data");

        // The zip also holds other.so with a valid header. driver.so must end in "zip", so
        // meta.json's libraryName chooses the entry.
        pickDriver(activity, Host.zip(new File(picks, "turnip.zip"), "meta.json",
                "{\"name\":\"Turnip\",\"driverVersion\":\"v24\",\"libraryName\":\"lib/vulkan.ad.so\"}",
                "lib/vulkan.ad.so", elf + "zip", "other.so", elf));
        Host.waitFor("the zip's driver", () -> Host.text(activity).contains("Custom driver · Turnip · v24"));
        // Reading back as ISO-8859-1 compares the bytes one-to-one with the chars.
        assertEquals(elf + "zip", new String(Files.readAllBytes(driver.toPath()), StandardCharsets.ISO_8859_1));

        File raw = new File(picks, "libvulkan_custom.so");
        Files.write(raw.toPath(), (elf + "raw").getBytes(StandardCharsets.ISO_8859_1));
        pickDriver(activity, raw);
        Host.waitFor("the raw driver", () -> Host.text(activity).contains("Custom driver · libvulkan_custom.so"));
        // The raw pick replaces the zip's driver: the header plus the 3 bytes of "raw".
        assertEquals(elf.length() + 3, driver.length());

        File text = new File(picks, "readme.txt");
        Host.write(text, "not a driver");
        pickDriver(activity, text);
        Host.waitFor("the refusal", () -> Host.text(activity).contains("That file is not a Vulkan driver"));
        // The refused pick leaves the previous driver and its label as they were.
        assertTrue(Host.text(activity).contains("Custom driver · libvulkan_custom.so"));
        assertEquals(elf.length() + 3, driver.length());

        Host.click(activity, "data:driver-reset");
        assertFalse(driver.exists());
        // After reset the file is gone and the label reads "Bundled" again.
        assertTrue(Host.text(activity).contains("Bundled"));
    }

    /** Keep the data changes nothing; Delete removes the game data and keeps saves, settings and driver. */
    @Test
    public void deleteTheGameData() throws Exception {
        Activity activity = home();
        File game = StorageLocation.gameDir(activity);
        // A driver, an import part and a save are planted, to check what Delete removes and what
        // it keeps.
        Host.write(new File(game, "driver.so"), "driver");
        Host.write(new File(game, ".import/part"), "import");
        File save = new File(SaveManager.saveRoot(activity.getFilesDir()), "slot_00/progress.sav");
        Host.write(save, "save");
        File env = new File(activity.getFilesDir(), SettingsStore.ENV);
        assertTrue(env.isFile());
        // The imported entries Delete must remove; each is checked to exist before the delete.
        String[] data = {"install.json", ".import", "rewritten", "game-data", "extracted", "shaders"};
        Host.click(activity, "home:data");

        Host.click(activity, "data:delete");
        Host.click(activity, "keep");
        // Keep closes the question with nothing deleted, and the delete row is still there.
        assertNotNull(Host.find(activity, "data:delete"));
        for (String name : data) assertTrue(name, new File(game, name).exists());

        Host.click(activity, "data:delete");
        Host.click(activity, "delete");
        // The delete is awaited until its message appears.
        Host.waitFor("the delete", () -> Host.text(activity).contains("Imported data deleted."));
        for (String name : data) assertFalse(name, new File(game, name).exists());
        assertTrue(save.isFile());
        assertTrue(env.isFile());
        assertTrue(new File(game, "driver.so").isFile());
    }

    /** About shows the version and the commit built; Licences lists the licence files and opens one. */
    @Test
    public void aboutAndLicences() throws Exception {
        Activity activity = home();
        Host.click(activity, "home:about");
        // A d-pad press leaves touch mode and focuses the row, which fills the detail pane.
        assertTrue(Host.find(activity, "about:version").requestFocusFromTouch());
        String about = Host.text(activity);
        assertTrue(about, about.contains("App 1.0.0 (1)"));
        assertTrue(about, about.contains(Host.commit()));

        Host.click(activity, "about:licences");
        // Every .txt under the fonts assets needs its own row, and at least one must exist.
        String[] fonts = activity.getAssets().list("fonts");
        int listed = 0;
        for (String name : fonts) {
            if (name.endsWith(".txt")) {
                assertNotNull(name, Host.find(activity, "licence:fonts/" + name));
                listed++;
            }
        }
        assertTrue(listed > 0);
        // Opening one licence shows the text view holding that file's words.
        Host.click(activity, "licence:fonts/dejavu-fonts.txt");
        assertNotNull(Host.find(activity, "licence:text"));
        assertTrue(Host.text(activity).contains("Bitstream Vera"));
    }

    /** SAVE_ERROR: settings.env cannot be written; Retry tries again, Start anyway starts the game. */
    @Test
    public void settingsNotSaved() throws Exception {
        File env = new File(Host.context().getFilesDir(), SettingsStore.ENV);
        // A folder (not empty, so the writer cannot remove it) where the new file is written first.
        File blocker = new File(env.getPath() + ".tmp");
        Host.write(new File(blocker, "file"), "");
        Activity activity = home();
        // Start saves first; the failure shows the error with its reason.
        Host.click(activity, "home:start");
        assertTrue(Host.text(activity).contains("Could not save your settings: "));
        Host.click(activity, "save:retry");
        // The retry fails again while the blocker stays, so Start anyway is still offered and no
        // game has started.
        assertNotNull(Host.find(activity, "save:anyway"));
        assertNull(gameStarted(activity));
        Host.click(activity, "save:anyway");
        // Start anyway starts the game with no settings file written.
        assertNotNull(gameStarted(activity));
        assertFalse(env.exists());

        Activity again = Host.launch().get();
        // A fresh launch hits the same error until the blocker is removed; then Retry saves the
        // file and starts the game.
        Host.click(again, "home:start");
        assertNull(gameStarted(again));
        Host.deleteTree(blocker);
        Host.click(again, "save:retry");
        assertNotNull(gameStarted(again));
        assertTrue(env.isFile());
    }
}
