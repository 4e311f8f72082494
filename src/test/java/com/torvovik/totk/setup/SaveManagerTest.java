/*
 * Plain JUnit tests of SaveManager's logic with no activity: the sync decision, manifest
 * comparison and parsing, choosing a save set from a listing, zip export and import, replace,
 * restore and recover on the live folder, and pushing and reading generations in a folder store.
 * set writes a small save tree and returns its manifest. refused runs a body that must throw
 * SaveManager.Invalid with a given code, so each rejected input is checked by its code rather than
 * its message. Each test works inside a TemporaryFolder that JUnit deletes afterwards.
 */
package com.torvovik.totk.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torvovik.totk.Host;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SaveManagerTest {
    /**
     * JUnit makes a new temporary folder for each test and deletes it after the test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Deletes root first, so the folder holds exactly the given files; arguments are path, text
     * pairs, and an odd count throws ArrayIndexOutOfBoundsException.
     */
    private static SaveManager.Manifest set(File root, String... pathsAndTexts) throws IOException {
        SaveManager.delete(root);
        root.mkdirs();
        for (int i = 0; i < pathsAndTexts.length; i += 2) Host.write(new File(root, pathsAndTexts[i]), pathsAndTexts[i + 1]);
        // The 1000 passed here comes back later as exportedMillis after a JSON round trip.
        return SaveManager.manifest(root, null, "1", "test", 1000);
    }

    /**
     * Passes only when body throws Invalid with exactly this code; returning normally fails with
     * expected and the code.
     */
    private static void refused(String code, Thrower body) {
        try {
            body.run();
            fail("expected " + code);
        } catch (SaveManager.Invalid e) {
            assertEquals(code, e.code);
        } catch (IOException e) {
            // An IOException becomes an AssertionError, so an I/O failure is never mistaken for a
            // refusal.
            throw new AssertionError(e);
        }
    }

    /**
     * Lets refused take lambdas that throw IOException, which Runnable does not allow.
     */
    private interface Thrower {
        void run() throws IOException;
    }

    /**
     * Builds a listing of plain files, each with size 10 and the other arguments false and 0, to
     * feed select without a real folder.
     */
    private static List<SaveManager.Candidate> files(String... paths) {
        final List<SaveManager.Candidate> out = new ArrayList<>();
        for (String p : paths) out.add(new SaveManager.Candidate(p, 10, false, 0));
        return out;
    }

    @Test
    public void decideOutcomes() throws IOException {
        final File d = tmp.newFolder();
        final SaveManager.Manifest empty = new SaveManager.Manifest();
        final SaveManager.Manifest a = set(new File(d, "a"), "slot_00/progress.sav", "a");
        final SaveManager.Manifest b = set(new File(d, "b"), "slot_00/progress.sav", "b");
        final SaveManager.Manifest c = set(new File(d, "c"), "slot_00/progress.sav", "c");
        // decide takes the device's manifest, the folder's and the last synced one, in that order;
        // nothing anywhere is NONE, the device alone is PUSH.
        assertEquals(SaveManager.Decision.NONE, SaveManager.decide(empty, null, null));
        assertEquals(SaveManager.Decision.PUSH, SaveManager.decide(a, null, null));
        // An empty folder gets a PUSH even when the last synced set differs from the device's.
        assertEquals(SaveManager.Decision.PUSH, SaveManager.decide(a, empty, b));
        // Device and folder equal means nothing to do.
        assertEquals(SaveManager.Decision.NONE, SaveManager.decide(a, a, null));
        assertEquals(SaveManager.Decision.PULL, SaveManager.decide(empty, a, null));
        // They differ with no last synced set to judge by, so the result is CONFLICT.
        assertEquals(SaveManager.Decision.CONFLICT, SaveManager.decide(a, b, null));
        // Device still equals the last sync while the folder changed: PULL; the next line is the
        // mirror case and gives PUSH.
        assertEquals(SaveManager.Decision.PULL, SaveManager.decide(a, b, a));
        assertEquals(SaveManager.Decision.PUSH, SaveManager.decide(b, a, a));
        // Both sides differ from the last sync and from each other: CONFLICT.
        assertEquals(SaveManager.Decision.CONFLICT, SaveManager.decide(b, c, a));
    }

    @Test
    public void sameFilesComparesContentNotTimes() throws IOException {
        final File root = tmp.newFolder();
        final SaveManager.Manifest m = set(root, "option.sav", "o", "slot_01/progress.sav", "p");
        // Only option.sav's modification time changes and a later time, 2000, is passed, yet
        // sameFiles still holds, so times are not compared.
        new File(root, "option.sav").setLastModified(5000);
        final SaveManager.Manifest touched = SaveManager.manifest(root, m, "", "", 2000);
        assertTrue(m.sameFiles(touched));
        // A JSON round trip keeps the file list and the 1000 given to set.
        final SaveManager.Manifest parsed = SaveManager.Manifest.parse(m.toJson());
        assertTrue(parsed.sameFiles(m));
        assertEquals(1000, parsed.exportedMillis());
        // A null manifest never matches.
        assertFalse(m.sameFiles(null));
        // Same length, one other byte: the content differs, so the sets differ.
        Host.write(new File(root, "option.sav"), "x");
        assertFalse(m.sameFiles(SaveManager.manifest(root, m, "", "", 0)));
        // option.sav is back to o but an extra slot file is added, so the sets still differ.
        Host.write(new File(root, "option.sav"), "o");
        Host.write(new File(root, "slot_02/progress.sav"), "q");
        assertFalse(m.sameFiles(SaveManager.manifest(root, m, "", "", 0)));
        // Malformed JSON with a numeric path is refused as corrupt.
        refused("corrupt", () -> SaveManager.Manifest.parse("{\"files\": [{\"path\": 1}]"));
        // Deeply nested unclosed arrays must also come back as corrupt, not as another exception.
        refused("corrupt", () -> SaveManager.Manifest.parse("[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[[["));
    }

    @Test
    public void selectFindsTheSetAndRefusesBadListings() throws IOException {
        final File dump = tmp.newFolder();
        // The set sits two folders down, beside a stray readme at the top.
        Host.write(new File(dump, "JKSV/2024/slot_00/progress.sav"), "p");
        Host.write(new File(dump, "JKSV/2024/option.sav"), "o");
        Host.write(new File(dump, "JKSV/2024/" + SaveManager.MANIFEST), "{}");
        Host.write(new File(dump, "readme.txt"), "r");
        final SaveManager.Selection s = SaveManager.select(SaveManager.candidates(dump));
        // Two save files are chosen; the readme is skipped and the manifest is kept apart as
        // manifestSource.
        assertEquals(2, s.files.size());
        // sources maps each path inside the set to its path in the listing, so JKSV/2024/ is
        // stripped.
        assertEquals("JKSV/2024/slot_00/progress.sav", s.sources.get("slot_00/progress.sav"));
        assertEquals("JKSV/2024/" + SaveManager.MANIFEST, s.manifestSource);

        // A symlink from slot_01 back up to JKSV is refused as symlink.
        Files.createSymbolicLink(new File(dump, "JKSV/2024/slot_01").toPath(), new File(dump, "JKSV").toPath());
        refused("symlink", () -> SaveManager.select(SaveManager.candidates(dump)));
        // A listing with no save file, one climbing out with ../ and one starting with / each get
        // their own code.
        refused("no_saves", () -> SaveManager.select(files("a/readme.txt")));
        refused("traversal", () -> SaveManager.select(files("../option.sav")));
        refused("absolute", () -> SaveManager.select(files("/option.sav")));
        // option.sav plus 500 more entries makes 501 files, refused as too_many.
        final List<SaveManager.Candidate> many = files("option.sav");
        for (int i = 0; i < 500; i++) many.add(new SaveManager.Candidate("x/" + i, 1, false, 0));
        refused("too_many", () -> SaveManager.select(many));
        // Five progress files of 30L << 20 = 31,457,280 bytes each total 150 MiB, refused as
        // too_big.
        final List<SaveManager.Candidate> big = files("option.sav");
        for (int i = 0; i < 5; i++) big.add(new SaveManager.Candidate("slot_0" + i + "/progress.sav", 30L << 20, false, 0));
        refused("too_big", () -> SaveManager.select(big));
        // Adding one file of 1L << 30 bytes, 1 GiB, turns the refusal into huge_file although the
        // total is over the limit as well, so the single-file check comes first.
        big.add(new SaveManager.Candidate("slot_05/progress.sav", 1L << 30, false, 0));
        refused("huge_file", () -> SaveManager.select(big));
    }

    @Test
    public void exportedZipImportsAndBadZipsAreRefused() throws IOException {
        final File live = tmp.newFolder();
        set(live, "slot_00/progress.sav", "p0", "slot_00/caption.sav", "c", "option.sav", "o");
        // Three files go in: a slot's progress and caption plus option.sav; snapshot copies them
        // into snap and returns the manifest that goes into the zip.
        final File snap = new File(tmp.getRoot(), "snap");
        final SaveManager.Manifest m = SaveManager.snapshot(live, snap, "1", "test", 0, 3);
        final File zip = new File(tmp.getRoot(), "saves.zip");
        SaveManager.writeZip(snap, m, new FileOutputStream(zip));
        final File staged = new File(tmp.getRoot(), "staged");
        // Extraction lists all three files, and the staged folder holds one slot with its caption
        // attached.
        assertEquals(3, SaveManager.extractZip(zip, staged).files.size());
        assertEquals(1, SaveManager.slots(staged).size());
        assertNotNull(SaveManager.slots(staged).get(0).caption);

        final File text = tmp.newFile("notes.zip");
        // A plain text file named .zip is refused as not_zip.
        refused("not_zip", () -> SaveManager.extractZip(text, new File(tmp.getRoot(), "s1")));
        // Host.zip writes entries from path, text pairs; an entry climbing out with ../ is refused
        // as traversal, and a leading / as absolute.
        refused("traversal", () -> SaveManager.extractZip(Host.zip(tmp.newFile("t.zip"), "../option.sav", "o"),
                new File(tmp.getRoot(), "s2")));
        refused("absolute", () -> SaveManager.extractZip(Host.zip(tmp.newFile("a.zip"), "/option.sav", "o"),
                new File(tmp.getRoot(), "s3")));
        // A file that differs from the zip's own list of files.
        refused("corrupt", () -> SaveManager.extractZip(Host.zip(tmp.newFile("c.zip"), "option.sav", "changed",
                SaveManager.MANIFEST, m.toJson()), new File(tmp.getRoot(), "s4")));
    }

    @Test
    public void replaceAndRestoreBackUpAndRecoverFinishesASwap() throws IOException {
        final File files = tmp.newFolder();
        // root is the live folder under files; staged is refilled before each replace.
        final File root = SaveManager.saveRoot(files);
        final File staged = new File(files, "in");
        set(staged, "slot_00/progress.sav", "first");
        // The first replace finds no live saves, so there is nothing to back up and it returns
        // null.
        assertNull(SaveManager.replace(files, staged, "import", 1000));
        set(staged, "slot_00/progress.sav", "second", "slot_01/progress.sav", "second");
        // The second replace backs up the one-slot first set and puts the two-slot set live.
        final SaveManager.Backup first = SaveManager.replace(files, staged, "import", 2000);
        assertEquals("second", Host.read(new File(root, "slot_01/progress.sav")));
        assertEquals("first", Host.read(new File(first.saves(), "slot_00/progress.sav")));
        assertEquals(1, first.slots);

        // restore puts first back, removing slot_01, and returns the backup it made of the
        // two-slot set.
        final SaveManager.Backup before = SaveManager.restore(files, first, 3000);
        assertEquals("first", Host.read(new File(root, "slot_00/progress.sav")));
        assertFalse(new File(root, "slot_01").exists());
        // Two backups now, newest first: the one restore just made, holding two slots.
        final List<SaveManager.Backup> list = SaveManager.backups(SaveManager.backupsDir(files));
        assertEquals(2, list.size());
        assertEquals("restore", list.get(0).reason);
        assertEquals(before.dir, list.get(0).dir);
        assertEquals(2, list.get(0).slots);

        // Cut off after the old set went aside: the complete new set is put in place.
        assertTrue(root.renameTo(new File(files, "saves.old")));
        set(new File(files, "saves.next"), "option.sav", "new");
        // The live folder was renamed to saves.old and saves.next written, as if a swap stopped
        // halfway; recover puts saves.next live and removes both leftovers.
        SaveManager.recover(SaveManager.saveRoot(files));
        assertEquals("new", Host.read(new File(root, "option.sav")));
        assertFalse(new File(files, "saves.old").exists());
        assertFalse(new File(files, "saves.next").exists());
        // Cut off after the new set went live: the old one is removed.
        set(new File(files, "saves.old"), "option.sav", "old");
        // The new set is already live with a leftover saves.old; recover keeps the live set and
        // removes the leftover.
        SaveManager.recover(root);
        assertEquals("new", Host.read(new File(root, "option.sav")));
        assertFalse(new File(files, "saves.old").exists());
    }

    @Test
    public void pushReadFolderAndFetchOverAFileStore() throws IOException {
        // The store's folder holds numbered generations g1, g2 and so on.
        final File folder = tmp.newFolder("TotK Native saves");
        final SaveManager.Store store = new SaveManager.FileStore(folder);
        final File live = tmp.newFolder("live");
        final File staged = new File(tmp.getRoot(), "staging/push");
        final SaveManager.Manifest one = set(live, "slot_00/progress.sav", "1", "option.sav", "o");
        final SaveManager.Manifest snap = SaveManager.snapshot(live, staged, "1", "test", 0, 1);
        // The first push into an empty folder becomes g1.
        assertEquals("g1", SaveManager.push(store, staged, snap, SaveManager.readFolder(store)));
        set(live, "slot_00/progress.sav", "2", "option.sav", "o");
        final SaveManager.Manifest two = SaveManager.snapshot(live, staged, "1", "test", 0, 1);
        // The next push becomes g2 and g1 is removed, so only the newest generation stays.
        assertEquals("g2", SaveManager.push(store, staged, two, SaveManager.readFolder(store)));
        assertFalse(new File(folder, "g1").exists());

        // A newer generation without its manifest is a push cut short: counted, not read.
        new File(folder, "g3").mkdirs();
        // g3 exists with no manifest: highest counts it as 3, but the readable generation stays g2
        // and the folder is not marked incomplete.
        SaveManager.FolderState state = SaveManager.readFolder(store);
        assertEquals(3, state.highest);
        assertEquals("g2", state.generation);
        assertFalse(state.incomplete);
        assertTrue(state.manifest.sameFiles(two));
        final File into = new File(tmp.getRoot(), "fetched");
        // true asks for a verified fetch; the fetched slot holds 2 from the second push.
        SaveManager.fetch(store, state, into, true);
        assertEquals("2", Host.read(new File(into, "slot_00/progress.sav")));
        // The fetched set differs from the first push, so it came from g2.
        assertFalse(one.sameFiles(SaveManager.manifest(into, null, "", "", 0)));

        // Same size, other bytes: only the verified fetch notices.
        Host.write(new File(folder, "g2/slot_00/progress.sav"), "X");
        // X has the same one-byte length as 2, so only the verified fetch's content check catches
        // it and refuses it as incomplete.
        refused("incomplete", () -> SaveManager.fetch(store, SaveManager.readFolder(store), into, true));
        new File(folder, "g2/option.sav").delete();
        state = SaveManager.readFolder(store);
        // A missing file marks the folder incomplete, with a problem naming the generation and the
        // path.
        assertTrue(state.incomplete);
        assertEquals("g2: option.sav is missing", state.problem);
        refused("incomplete", () -> SaveManager.fetch(store, SaveManager.readFolder(store), into, true));
        // Unverified, the fetch copies what is there, including the changed byte.
        SaveManager.fetch(store, state, into, false);
        assertEquals("X", Host.read(new File(into, "slot_00/progress.sav")));
        // Pushing with this state writes g4, one past highest, g3, not one past the readable g2.
        assertEquals("g4", SaveManager.push(store, staged, two, state));
    }
}
