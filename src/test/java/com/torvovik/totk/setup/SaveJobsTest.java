/*
 * Robolectric tests of the save jobs as a user runs them from the Saves screens, with All files
 * access on, so picked documents can also be reached by path. Each test seeds the live save folder
 * under the app's files dir and launches the activity. It clicks through, answers the picker the
 * click opened with a document or tree Uri, and then checks the screen text, the log, the live
 * files and the backups. Folder sync is checked against a FileStore on the same directory the app
 * writes through the picker, so the test can play another device and read the newest generation
 * directly.
 */
package com.torvovik.totk.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.KeyEvent;

import com.torvovik.totk.Host;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The save jobs, driven through SetupActivity's Saves screens. */
@RunWith(RobolectricTestRunner.class)
public class SaveJobsTest {
    /**
     * files is the app's files dir and live the save folder inside it; setUp assigns both before
     * each test.
     */
    private File files;
    private File live;

    @Before
    public void setUp() {
        // With access on, the export and zip import below are expected to go by file path, which
        // the (direct) log checks confirm.
        Host.allFilesAccess(true);
        Host.documentsProvider();
        files = Host.context().getFilesDir();
        // files/saves is the live folder the Saves screens read, replace and restore.
        live = new File(files, "saves");
    }

    /** SetupActivity on its Saves screen once the live slots are loaded. */
    private Activity saves(int slots) {
        // Waits for the No saves yet text when slots is 0, and otherwise for the count, e.g.
        // saves(1) waits for Strings.slotCount(1).
        Activity activity = Host.launch().get();
        Host.click(activity, "welcome:saves");
        Host.waitFor("the saves screen", () -> Host.text(activity).contains(
                slots == 0 ? "No saves yet" : Strings.slotCount(slots)));
        return activity;
    }

    /** Answers the picker the last click opened with uri. */
    private static void pick(Activity activity, Uri uri) {
        // Takes the last intent started for a result without checking its action, so any picker
        // the click opened can be answered with uri.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Sends RESULT_OK with uri as data, then idles the host before the test goes on.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        Host.idle();
    }

    @Test
    public void exportSavesToAZip() throws IOException {
        // One slot plus option.sav; option.sav is not a slot, so the screen counts 1.
        Host.write(new File(live, "slot_00/progress.sav"), "p0");
        Host.write(new File(live, "option.sav"), "o");
        Activity activity = saves(1);
        // The zip exists, empty, before the export, so the picked document maps to a real file the
        // app then writes.
        File zip = new File(Environment.getExternalStorageDirectory(), "Download/saves.zip");
        Host.write(zip, "");
        Host.click(activity, "saves:export");
        // Host.document builds the provider's document Uri for the zip.
        pick(activity, Host.document(zip));
        Host.waitForText(activity, Strings.exported("saves.zip"));
        // The log line ending in (direct) shows the app wrote the zip through its path rather than
        // through the provider.
        assertTrue("written by path", Host.logged("TotkSaves", "export: wrote " + zip + " (direct)"));
        try (ZipFile z = new ZipFile(zip)) {
            assertTrue(z.getEntry("slot_00/progress.sav") != null);
            // The export carries SaveManager.MANIFEST beside the save files.
            assertTrue(z.getEntry(SaveManager.MANIFEST) != null);
        }
        // The saves are gone by the time the file is picked: nothing is exported.
        Host.click(activity, "saves:export");
        // Export was clicked before the saves are deleted, and the answer comes after, so the job
        // must look at the saves when the file is picked, not when the button is pressed.
        SaveManager.delete(live);
        pick(activity, Host.document(zip));
        // The expected error is saveError with code no_saves and no detail.
        Host.waitForText(activity, Strings.saveError("no_saves", null));
    }

    @Test
    public void importSavesFromAZipAndAFolder() throws IOException {
        // One existing slot that the replace below must back up before it goes.
        Host.write(new File(live, "slot_00/progress.sav"), "old");
        File zip = new File(Environment.getExternalStorageDirectory(), "Download/tool.zip");
        zip.getParentFile().mkdirs();
        // Both entries sit under a dump/ prefix; after import slot_01 is found at
        // slot_01/progress.sav, so the prefix is dropped.
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : new String[] {"dump/slot_00/progress.sav", "dump/slot_01/progress.sav"}) {
                z.putNextEntry(new ZipEntry(name));
                z.write("new".getBytes(StandardCharsets.UTF_8));
            }
        }
        Activity activity = saves(1);
        Host.click(activity, "saves:import");
        Host.click(activity, "import:zip");
        pick(activity, Host.document(zip));
        // importFound(2) is the preview of the two slots found, shown before anything is changed.
        Host.waitForText(activity, Strings.importFound(2));
        // (direct) shows the zip was read through its path.
        assertTrue("read by path", Host.logged("TotkSaves", "import: reading " + zip + " (direct)"));
        Host.click(activity, "import:replace");
        // The replace backs up the old saves first; the checks below find that backup.
        Host.waitForText(activity, Strings.imported(2, true));
        assertEquals("new", Host.read(new File(live, "slot_01/progress.sav")));
        // backups lists the newest first, so index 0 is the backup this import made, with reason
        // import and the old slot_00.
        List<SaveManager.Backup> backups = SaveManager.backups(SaveManager.backupsDir(files));
        assertEquals("import", backups.get(0).reason);
        assertEquals("old", Host.read(new File(backups.get(0).saves(), "slot_00/progress.sav")));

        // A folder is previewed, then kept out: the live saves stay as they are.
        File dump = new File(Environment.getExternalStorageDirectory(), "JKSV/TotK/2024");
        // Written under the path that the tree Uri below names as primary:JKSV/TotK/2024.
        Host.write(new File(dump, "slot_03/progress.sav"), "folder");
        Host.click(activity, "saves:import");
        Host.click(activity, "import:tree");
        // A tree Uri under the system external storage authority, with the volume-relative id
        // primary:JKSV/TotK/2024 for the folder written above.
        pick(activity, DocumentsContract.buildTreeDocumentUri(
                "com.android.externalstorage.documents", "primary:JKSV/TotK/2024"));
        Host.waitForText(activity, Strings.importFound(1));
        // Keep declines the preview; the wait below confirms the import's staging copy is then
        // removed.
        Host.click(activity, "import:keep");
        Host.waitFor("the staged copy removed", () -> !SaveManager.staging(files, "import").exists());
        // Still the two slots from the zip import; slot_03 was never added.
        assertEquals(2, SaveManager.slots(live).size());
        assertFalse(new File(live, "slot_03").exists());
    }

    @Test
    public void restoreABackupAndDeleteOne() throws IOException {
        // live holds kept and incoming holds current, so replace moves current in and returns a
        // backup holding kept.
        Host.write(new File(live, "slot_00/progress.sav"), "kept");
        File incoming = new File(files, "in");
        Host.write(new File(incoming, "slot_00/progress.sav"), "current");
        SaveManager.Backup kept = SaveManager.replace(files, incoming, "import", 1000);
        Activity activity = saves(1);
        Host.click(activity, "saves:backups");
        // Backup rows carry the tag backup: followed by the backup folder's name.
        Host.click(activity, "backup:" + kept.dir.getName());
        Host.click(activity, "restore:yes");
        // Restoring brings kept back into the live folder.
        Host.waitForText(activity, Strings.restored(true));
        assertEquals("kept", Host.read(new File(live, "slot_00/progress.sav")));
        // Restoring also backs up what it replaced, so the newest backup now has reason restore.
        List<SaveManager.Backup> backups = SaveManager.backups(SaveManager.backupsDir(files));
        assertEquals("restore", backups.get(0).reason);

        // Waits for the new backup's row to appear before focusing it.
        Host.waitFor("the backup list", () -> Host.find(activity, "backup:" + backups.get(0).dir.getName()) != null);
        // Focus on the newest backup, as the d-pad moves it, chooses it; X deletes it.
        Host.find(activity, "backup:" + backups.get(0).dir.getName()).requestFocusFromTouch();
        Host.key(activity, KeyEvent.KEYCODE_BUTTON_X);
        Host.click(activity, "delete:yes");
        Host.waitForText(activity, "Backup deleted");
        // Only the restore backup is deleted; the import backup stays, leaving one.
        assertFalse(backups.get(0).dir.exists());
        assertEquals(1, SaveManager.backups(SaveManager.backupsDir(files)).size());
    }

    /** Another device's sync: a new generation in the folder with slot_00 holding text. */
    private void otherDevice(SaveManager.Store store, String text) throws IOException {
        // Reuses the same other and other-staged folders on each call, writing text as slot_00,
        // snapshotting it, and pushing that snapshot after whatever generation readFolder reports.
        File other = new File(files, "other");
        Host.write(new File(other, "slot_00/progress.sav"), text);
        File staged = new File(files, "other-staged");
        SaveManager.Manifest set = SaveManager.snapshot(other, staged, "1", "other", 0, 1);
        SaveManager.push(store, staged, set, SaveManager.readFolder(store));
    }

    /**
     * Reads one file as UTF-8 from the generation readFolder reports as current, i.e. what the
     * folder holds after the latest push.
     */
    private static String newest(SaveManager.Store store, String path) throws IOException {
        SaveManager.FolderState state = SaveManager.readFolder(store);
        try (java.io.InputStream in = store.open(state.generation, path)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void syncSavesWithAFolder() throws IOException {
        Host.write(new File(live, "slot_00/progress.sav"), "a");
        // The user picks SaveFolder; the app writes into its TotK Native saves subfolder, which
        // the test reads through its own FileStore.
        File folder = new File(Environment.getExternalStorageDirectory(), "SaveFolder");
        folder.mkdirs();
        File saves = new File(folder, "TotK Native saves");
        SaveManager.Store store = new SaveManager.FileStore(saves);
        Activity activity = saves(1);
        // Turned on: the device's saves are pushed.
        Host.click(activity, "saves:folder");
        // The tree Uri uses the system external storage authority and the id primary:SaveFolder
        // for the folder created above.
        pick(activity, DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:SaveFolder"));
        // g1 with its manifest present marks the first push as complete.
        Host.waitFor("the first push", () -> new File(saves, "g1/" + SaveManager.MANIFEST).exists());
        Host.waitForText(activity, "Saves copied to the folder");

        // A newer copy from another device is pulled by Sync now.
        otherDevice(store, "b");
        // The folder has a newer generation and the device has not changed, so the sync pulls b.
        Host.click(activity, "saves:sync");
        Host.waitForText(activity, "Saves updated from the folder");
        assertEquals("b", Host.read(new File(live, "slot_00/progress.sav")));

        // Both sides changed: the conflict screen, and each choice settles it.
        Host.write(new File(live, "slot_00/progress.sav"), "device");
        // The device wrote device and the folder now holds folder, so both sides changed since the
        // last sync.
        otherDevice(store, "folder");
        Host.click(activity, "saves:sync");
        Host.waitFor("the conflict screen", () -> Host.find(activity, "conflict:device") != null);
        // Choosing the device pushes its copy, making it the folder's newest.
        Host.click(activity, "conflict:device");
        Host.waitForText(activity, "Saves copied to the folder");
        assertEquals("device", newest(store, "slot_00/progress.sav"));
        // The newest local backup after this choice has reason mirror.
        assertEquals("mirror", SaveManager.backups(SaveManager.backupsDir(files)).get(0).reason);
        Host.write(new File(live, "slot_00/progress.sav"), "device2");
        // Second conflict, settled the other way: the folder's copy replaces the live saves.
        otherDevice(store, "folder2");
        Host.click(activity, "saves:sync");
        Host.waitFor("the conflict screen", () -> Host.find(activity, "conflict:folder") != null);
        Host.click(activity, "conflict:folder");
        Host.waitForText(activity, "Saves updated from the folder");
        assertEquals("folder2", Host.read(new File(live, "slot_00/progress.sav")));

        // A half-copied folder is reported, and replacing the folder's copy mends it.
        SaveManager.FolderState state = SaveManager.readFolder(store);
        // Deleting one file from the current generation leaves the folder incomplete; sync reports
        // it instead of pulling.
        new File(saves, state.generation + "/slot_00/progress.sav").delete();
        Host.click(activity, "saves:sync");
        Host.waitForText(activity, "Save folder incomplete");
        Host.click(activity, "saves:folder");
        // folder:replace pushes the device's saves again as a new, complete generation.
        Host.click(activity, "folder:replace");
        Host.waitForText(activity, "Saves copied to the folder");
        assertFalse(SaveManager.readFolder(store).incomplete);
        // Live holds folder2, so the mended generation carries folder2 too.
        assertEquals("folder2", newest(store, "slot_00/progress.sav"));

        // Turned off: the folder keeps its files.
        Host.click(activity, "saves:folder");
        // Turning the folder off clears the setting but leaves the current generation's folder in
        // place.
        Host.click(activity, "folder:off");
        assertFalse(SaveMirror.enabled(activity));
        assertTrue(new File(saves, SaveManager.readFolder(store).generation).isDirectory());
    }
}
