/*
 * Robolectric tests that drive the setup activity through the system pickers with All files access
 * turned off, so each picked input and save location reaches the app as a document or tree Uri
 * from the stub external-storage provider. Each test writes real files under the emulated external
 * storage and launches the activity. It clicks through to a picker, answers it with a Uri built by
 * tree or document, then checks the screen text and the request or files the app produced. asked
 * and answer must run right after the click that opened the picker, because getNextStartedActivity
 * takes that intent off the shadow's queue.
 */
package com.torvovik.totk.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import com.torvovik.totk.Host;
import com.torvovik.totk.stubs.ExternalStorageProvider;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs whose files come through the pickers, from the external-storage provider, with All files access off. */
@RunWith(RobolectricTestRunner.class)
public class PickerJobsTest {

    /**
     * Shared by all tests here; volume is the emulated external storage root, and every file a
     * test picks is written somewhere under it.
     */
    private final Context context = Host.context();
    private final File volume = Environment.getExternalStorageDirectory();

    /**
     * Runs before each test, so every test starts with the provider registered and All files
     * access off.
     */
    @Before
    public void host() {
        Host.documentsProvider();
        // The check that follows confirms the app itself sees the access as off, so nothing below
        // can fall back to plain file paths unnoticed.
        Host.allFilesAccess(false);
        assertFalse(FileAccess.granted());
    }

    /**
     * Builds the Uri a folder pick hands back for dir, using the stub provider's authority and its
     * document id for dir.
     */
    private static Uri tree(File dir) {
        return DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY,
                ExternalStorageProvider.documentId(dir));
    }

    /**
     * Builds a single-document Uri for one file; the export test also uses it as the parent
     * folder's Uri when it creates a document.
     */
    private static Uri document(File file) {
        return DocumentsContract.buildDocumentUri(ExternalStorageProvider.AUTHORITY,
                ExternalStorageProvider.documentId(file));
    }

    /** The picker the activity opened last. */
    private static Intent asked(Activity activity, String action) {
        // Pops the intent, so a later call sees the next started activity rather than this one
        // again.
        Intent asked = shadowOf(activity).getNextStartedActivity();
        // Fails here if the click opened some other picker or screen than the one the test
        // expects.
        assertEquals(action, asked.getAction());
        return asked;
    }

    /** Answers the picker the activity opened last, as the user would. */
    private static void answer(Activity activity, String action, Intent data) {
        // Delivers RESULT_OK with data, then calls Host.idle before the test reads any state.
        shadowOf(activity).receiveResult(asked(activity, action), Activity.RESULT_OK, data);
        Host.idle();
    }

    /**
     * Unlike the saves helper in SaveJobsTest, this does not wait for the slot count to appear.
     */
    private Activity saves() {
        Activity activity = Host.launch().get();
        Host.click(activity, "welcome:saves");
        return activity;
    }

    /** FILES: an exefs folder and two romfs parts, picked from the provider, reach the request as descriptors. */
    @Test
    public void filesFromTheProvider() throws Exception {
        // Five files go into exefs, one of them a dot file, and an empty subfolder is added next;
        // the wait below expects exactly three exefs inputs, so npdm, .hidden and sub are all left
        // out.
        File exefs = new File(volume, "Dump/exefs");
        for (String name : new String[] {"subsdk0", "npdm", "main", "sdk", ".hidden"}) {
            Host.write(new File(exefs, name), name);
        }
        new File(exefs, "sub").mkdirs();
        // The second part is written first and gets 2 bytes against the first part's 1 byte, so
        // neither write order nor size order matches the join order checked below.
        File part2 = new File(volume, "Dump/romfs.bin.1");
        File part1 = new File(volume, "Dump/romfs.bin.0");
        Host.write(part2, "22");
        Host.write(part1, "1");
        // 64L << 30 is 68,719,476,736 bytes, or 64 GiB, given as the free space of the app's files
        // dir.
        Host.freeSpace(context.getFilesDir(), 64L << 30);
        Activity activity = Host.launch().get();
        Host.click(activity, "begin");
        // Picks the first volume the app lists and then the decrypted route, after which the exefs
        // and romfs picks are clicked.
        Host.click(activity, "volume:" + StorageLocation.volumes(context).get(0).dir.getPath());
        Host.click(activity, "route:decrypted");

        Host.click(activity, "pick:exefs");
        // A folder pick answers with a single tree Uri in data.
        answer(activity, Intent.ACTION_OPEN_DOCUMENT_TREE, new Intent().setData(tree(exefs)));
        Host.click(activity, "pick:romfs");
        // A multi-select pick answers with ClipData items instead of data; part2 is added first,
        // so the pick order is the reverse of the join order checked below.
        Intent parts = new Intent();
        ClipData clip = ClipData.newRawUri("", document(part2));
        clip.addItem(new ClipData.Item(document(part1)));
        parts.setClipData(clip);
        answer(activity, Intent.ACTION_OPEN_DOCUMENT, parts);
        // Waits until the stored inputs hold three exefs entries and two romfs parts, which means
        // both answers were handled.
        Host.waitFor("both roles chosen", () -> Inputs.load(context).get("romfs").size() == 2
                && Inputs.load(context).get("exefs").size() == 3);

        String screen = Host.text(activity);
        assertTrue(screen, screen.contains("1.\u00a0main  2.\u00a0sdk  3.\u00a0subsdk0"));
        assertTrue(screen, screen.contains("joined in this order: 1.\u00a0romfs.bin.0  2.\u00a0romfs.bin.1"));
        // Opens the stored inputs into a request JSON listing each input with a descriptor, name
        // and size; try-with-resources closes Opened afterwards.
        try (Inputs.Opened opened = Inputs.load(context).open(context, false, null)) {
            JSONArray sent = opened.request.getJSONObject("inputs").getJSONArray("exefs");
            List<String> names = new ArrayList<>();
            for (int i = 0; i < sent.length(); i++) {
                // A descriptor of zero or more shows the document was opened.
                assertTrue(sent.getJSONObject(i).getInt("fd") >= 0);
                names.add(sent.getJSONObject(i).getString("name"));
            }
            assertEquals(List.of("main", "sdk", "subsdk0"), names);
            // Index 1 must be romfs.bin.1, written as "22", so its size is 2; this also confirms
            // the request keeps the same join order as the screen.
            assertEquals(2, opened.request.getJSONObject("inputs").getJSONArray("romfs")
                    .getJSONObject(1).getLong("size"));
            // With All files access off, the byPath count is expected to be zero.
            assertEquals(0, opened.byPath);
        }
    }

    /** Saves imported from a folder the provider serves; Replace my saves puts them live. */
    @Test
    public void importFromAPickedFolder() throws Exception {
        // Two slot folders and option.sav sit in the picked folder; the import message below
        // counts the 2 slots.
        File picked = new File(volume, "JKSV/TotK");
        Host.write(new File(picked, "slot_00/progress.sav"), "zero");
        Host.write(new File(picked, "slot_01/progress.sav"), "one");
        Host.write(new File(picked, "option.sav"), "options");
        Activity activity = saves();
        Host.click(activity, "saves:import");
        // import:tree chooses the folder picker rather than the zip picker.
        Host.click(activity, "import:tree");
        answer(activity, Intent.ACTION_OPEN_DOCUMENT_TREE, new Intent().setData(tree(picked)));
        // Replace my saves shows only after the picked folder has been read and previewed, so
        // nothing is replaced before this point.
        Host.waitForText(activity, "Replace my saves");
        Host.click(activity, "import:replace");
        // Strings.imported builds the exact expected text, so the check follows any rewording of
        // the message.
        Host.waitForText(activity, Strings.imported(2, false));
        // saveRoot resolves the live save folder under the files dir; the files checked there now
        // match the picked folder's.
        File live = SaveManager.saveRoot(context.getFilesDir());
        assertEquals("one", Host.read(new File(live, "slot_01/progress.sav")));
        assertEquals("options", Host.read(new File(live, "option.sav")));
    }

    /** A folder reached only through the provider: pushed to, pulled from, and lost. */
    @Test
    public void syncWithAFolderThroughTheProvider() throws Exception {
        // One live slot exists on the device before the folder is chosen, so turning the folder on
        // has something to push.
        File live = SaveManager.saveRoot(context.getFilesDir());
        Host.write(new File(live, "slot_00/progress.sav"), "mine");
        // The user picks Saves, but the app's copies go into a TotK Native saves subfolder inside
        // it, under generation folders starting at g1.
        File folder = new File(volume, "Saves");
        File store = new File(folder, "TotK Native saves");
        folder.mkdirs();
        Activity activity = saves();
        Host.click(activity, "saves:folder");
        answer(activity, Intent.ACTION_OPEN_DOCUMENT_TREE, new Intent().setData(tree(folder)));
        Host.waitForText(activity, "Saves copied to the folder");
        // The live slot reached g1 through the provider, not by path.
        assertEquals("mine", Host.read(new File(store, "g1/slot_00/progress.sav")));

        // Another device pushes a newer set to the same folder.
        File other = new File(context.getCacheDir(), "other");
        // The other device writes straight through a FileStore on the same folder; readFolder
        // supplies the folder's current state to push, so the new set lands after g1.
        Host.write(new File(other, "slot_00/progress.sav"), "theirs");
        SaveManager.FileStore otherStore = new SaveManager.FileStore(store);
        SaveManager.push(otherStore, other, SaveManager.manifest(other, null, "1.0.0", "Other", 1L),
                SaveManager.readFolder(otherStore));
        // The folder's set differs from what was last synced while the device's has not changed,
        // so the sync pulls it.
        Host.click(activity, "saves:sync");
        Host.waitForText(activity, "Saves updated from the folder");
        assertEquals("theirs", Host.read(new File(live, "slot_00/progress.sav")));

        // The grant is taken away: the folder is unavailable, not empty, so nothing is pushed.
        String[] before = store.list();
        // Keeps the folder listing from before, then drops the persisted read and write grant on
        // the picked tree.
        context.getContentResolver().releasePersistableUriPermission(tree(folder),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        Host.click(activity, "saves:sync");
        Host.waitForText(activity, "Save folder unavailable");
        // The folder's entries are unchanged, so the failed sync pushed nothing.
        assertEquals(List.of(before), List.of(store.list()));
        // The unavailable state is recorded in the mirror status as well as shown on screen.
        assertEquals(SaveMirror.UNAVAILABLE, SaveMirror.status(context).state);
    }

    /** The saves exported as a zip into a document the picker created. */
    @Test
    public void exportToACreatedDocument() throws Exception {
        // A single slot, slot_02, so the Saves screen shows a count of 1.
        File live = SaveManager.saveRoot(context.getFilesDir());
        Host.write(new File(live, "slot_02/progress.sav"), "two");
        File downloads = new File(volume, "Download");
        downloads.mkdirs();
        Activity activity = saves();
        // Waiting for the count makes sure export is clicked only after the slots are loaded.
        Host.waitForText(activity, Strings.slotCount(1));
        Host.click(activity, "saves:export");
        // Export opens ACTION_CREATE_DOCUMENT; the app's suggested file name comes in EXTRA_TITLE
        // and the MIME type as the intent's type.
        Intent asked = asked(activity, Intent.ACTION_CREATE_DOCUMENT);
        String name = asked.getStringExtra(Intent.EXTRA_TITLE);
        // Plays the picker's part: creates the document in Download through the provider, with the
        // name and type the app asked for.
        Uri created = DocumentsContract.createDocument(context.getContentResolver(), document(downloads),
                asked.getType(), name);
        // Answered directly instead of through answer, because asked has already taken this intent
        // off the queue.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(created));
        Host.waitForText(activity, Strings.exported(name));
        List<String> entries = new ArrayList<>();
        // Reads back the real file behind the created document and collects every entry name.
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(downloads, name)))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) entries.add(entry.getName());
        }
        // Entry paths are relative to the save root, with no folder prefix.
        assertTrue(entries.toString(), entries.contains("slot_02/progress.sav"));
    }
}
