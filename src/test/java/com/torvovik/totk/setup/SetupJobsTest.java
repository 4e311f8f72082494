package com.torvovik.totk.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torvovik.totk.Host;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/** The setup jobs driven through SetupActivity. */
@RunWith(RobolectricTestRunner.class)
public class SetupJobsTest {

    private static final long ROOM = 40_000_000_000L;

    private Application app;
    private ActivityController<SetupActivity> controller;
    private SetupActivity activity;
    private ServiceController<SetupService> service;
    private File dumps;
    private File shared;
    private File made;

    @Before
    public void host() {
        app = (Application) Host.context();
        // The user allowed notifications earlier, and internal storage has room for the game.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Host.freeSpace(app.getFilesDir(), ROOM);
        Host.freeSpace(StorageLocation.privateDir(app), ROOM);
        dumps = new File(Environment.getExternalStorageDirectory(), "Dumps");
        Host.documentsProvider();
    }

    @After
    public void close() {
        Host.waitFor("the job to end", () -> !SetupService.status.running);
        if (controller != null) controller.pause().stop().destroy();
        if (made != null) Host.deleteTree(made);
    }

    /** A decrypted dump to the Graphics step; an ExeFS without subsdk0 is still needed. */
    @Test
    public void decryptedDump() throws IOException {
        launch();
        Host.click(activity, "begin");
        Host.click(activity, "volume:" + StorageLocation.privateDir(app).getPath());
        Host.click(activity, "route:decrypted");
        pick("romfs", romfs());
        pickOtherWay("exefs", nso("main"), nso("sdk"));
        String screen = checked();
        assertTrue(screen, screen.contains("✓ RomFS in 2 parts"));
        assertTrue(screen, screen.contains("Still needed: ExeFS"));
        assertFalse(Host.find(activity, "install").isEnabled());

        pickOtherWay("exefs", nso("main"), nso("sdk"), nso("subsdk0"));
        assertTrue(checked(), Host.find(activity, "install").isEnabled());
        runSetup();
        assertTrue(Host.text(activity).contains("Setup complete"));
        InstallState state = InstallState.read(app);
        assertTrue(state.playable());
        assertEquals("decrypted", state.route());
        assertEquals(InstallState.ROMFS_SIZE,
            new File(StorageLocation.privateDir(app), "extracted/v143/romfs/romfs.bin").length());
    }

    /** The base game, the update and the keys, read by path with All files access. */
    @Test
    public void gameFilesAndKeys() throws IOException {
        Host.allFilesAccess(true);
        launch();
        Host.click(activity, "begin");
        Host.click(activity, "volume:" + StorageLocation.privateDir(app).getPath());
        Host.click(activity, "route:containers");
        pickContainers();
        String screen = checked();
        assertTrue(screen, screen.contains("✓ XCI") && screen.contains("✓ NSP") && screen.contains("✓ prod.keys"));
        runSetup();
        assertTrue(Host.text(activity).contains("Setup complete"));
        assertTrue("read by path", Host.logged("TotkSetup", "inputs: 3 by path (All files access on)"));
        assertEquals("containers", InstallState.read(app).route());
    }

    /**
     * Internal storage without room and a folder inside Android are refused with a note; a
     * folder picked with All files access, then the internal storage card.
     */
    @Test
    public void chooseStorage() throws IOException {
        File games = sharedFolder("Games");
        File android = new File(shared, "Android/data");
        assertTrue(android.mkdirs());
        Host.freeSpace(app.getFilesDir(), 1_000_000_000L);
        launch();
        Host.click(activity, "begin");
        Host.click(activity, "volume:" + StorageLocation.privateDir(app).getPath());
        Host.waitForText(activity, "Not enough space · ");
        Host.freeSpace(app.getFilesDir(), ROOM);
        Host.click(activity, "volume:folder");
        // Without All files access the app asks for it; the user allows it in Android's settings.
        Host.click(activity, "access:allow");
        Host.allFilesAccess(true);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        Host.idle();
        answerFolderPick(android);
        Host.waitForText(activity, "Folders inside Android can't hold the game data");
        pickFolder(games);
        assertEquals(games, StorageLocation.gameDir(app));
        assertTrue(settingsEnv().contains("TOTK_DATA_DIR=" + games.getPath()));

        // Back to the storage step, where the folder is now listed too.
        Host.key(activity, KeyEvent.KEYCODE_BUTTON_B);
        assertNotNull(Host.find(activity, "volume:" + games.getPath()));
        Host.click(activity, "volume:" + StorageLocation.privateDir(app).getPath());
        assertNotNull(Host.find(activity, "route:decrypted"));
        assertEquals(StorageLocation.privateDir(app), StorageLocation.gameDir(app));
        assertTrue(settingsEnv().contains("TOTK_DATA_DIR=" + StorageLocation.privateDir(app).getPath()));
    }

    /** Resume a failed setup; the app is closed during that run; resume it again. */
    @Test
    public void resume() throws IOException {
        File part = failSetup();
        restore(part);
        Host.click(activity, "resume");
        Host.waitFor("the service start", () -> shadowOf(app).peekNextStartedService() != null);
        assertTrue(Host.text(activity).contains("Preparing the game"));
        // The service starts and marks the job active, then the app's process is killed.
        shadowOf(app).getNextStartedService();
        Inputs.prefs(app).edit().putBoolean("jobActive", true).commit();
        relaunch();
        assertTrue(Host.text(activity).contains("Setup was interrupted"));
        Host.click(activity, "resume");
        finishService();
        assertTrue(Host.text(activity).contains("Setup complete"));
        assertTrue(InstallState.read(app).playable());
    }

    /** After a failure, change the files (a whole RomFS), then the route. */
    @Test
    public void changeFilesOrRoute() throws IOException {
        failSetup();
        Host.click(activity, "change");
        pick("romfs", file("romfs.bin", new byte[] {0x50, 0, 0, 0, 0, 0, 0, 0}, 0, InstallState.ROMFS_SIZE));
        assertTrue(checked().contains("✓ RomFS image"));
        clickText("Use game files and keys");
        assertNotNull(Host.find(activity, "pick:keys"));
        pickContainers();
        checked();
        runSetup();
        assertTrue(Host.text(activity).contains("Setup complete"));
        assertEquals("containers", InstallState.read(app).route());
    }

    /** Share details of a failed setup, with the commit built. */
    @Test
    public void shareDetails() throws Exception {
        failSetup();
        Host.click(activity, "share-details");
        Host.waitFor("the share sheet", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Failed stage: inspect"));
        assertTrue(text, text.contains("hash_mismatch"));
        assertTrue(text, text.contains("Build commit: " + Host.commit() + "\n"));
    }

    /** B twice during a setup cancels it; the result says so. */
    @Test
    public void cancelSetup() throws IOException {
        launch();
        chooseDump();
        Host.key(activity, KeyEvent.KEYCODE_BUTTON_START);
        Host.key(activity, KeyEvent.KEYCODE_BUTTON_START);
        whileRunning(() -> {
            Host.key(activity, KeyEvent.KEYCODE_BUTTON_B);
            Host.key(activity, KeyEvent.KEYCODE_BUTTON_B);
            deliver(shadowOf(app).getNextStartedService());
        });
        assertEquals("cancelled", SetupService.lastResult(app).optString("code"));
        assertTrue(Host.text(activity).contains("Setup was cancelled"));
        assertFalse(InstallState.read(app).installed());
    }

    /** The progress notification shows the run, and its Cancel action stops it. */
    @Test
    public void progressNotification() throws Exception {
        launch();
        chooseDump();
        Host.key(activity, KeyEvent.KEYCODE_BUTTON_START);
        Host.key(activity, KeyEvent.KEYCODE_BUTTON_START);
        whileRunning(() -> {
            Notification shown = shadowOf(service.get()).getLastForegroundNotification();
            assertEquals("Setting up TotK Native", shown.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Cancel", shown.actions[0].title.toString());
            try {
                shown.actions[0].actionIntent.send();
            } catch (android.app.PendingIntent.CanceledException e) {
                throw new AssertionError(e);
            }
            deliver(shadowOf(app).getNextStartedService());
        });
        assertEquals("cancelled", SetupService.lastResult(app).optString("code"));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals(0, shadowOf(notifications).size());
    }

    /** Build the shaders again from the Game data screen. */
    @Test
    public void buildShaders() throws IOException {
        File game = Host.installGame();
        launch();
        Host.click(activity, "home:data");
        Host.click(activity, "data:shaders");
        finishService();
        assertTrue(Host.text(activity).contains("Shaders ready"));
        assertTrue(new File(game, "shaders/v143/seed.vkpack").isFile());
        assertTrue(InstallState.read(app).seedUsable());
    }

    /** Build the second-screen art from the Game data screen. */
    @Test
    public void buildArt() throws IOException {
        Host.installGame();
        launch();
        Host.click(activity, "home:data");
        Host.click(activity, "data:companion");
        finishService();
        assertTrue(Host.text(activity).contains("Second-screen art ready"));
        assertTrue(InstallState.read(app).done("companion"));
    }

    /** Move the game data to a picked folder; the copy is complete and the old one removed. */
    @Test
    public void moveGameData() throws IOException {
        Host.allFilesAccess(true);
        File games = sharedFolder("Games");
        File old = Host.installGame();
        launch();
        Host.click(activity, "home:data");
        Host.click(activity, "data:storage");
        pickFolder(games);
        finishService();
        assertTrue(Host.text(activity), Host.text(activity).contains("Game data moved to"));
        assertEquals(games, StorageLocation.gameDir(app));
        assertTrue(InstallState.read(app).playable());
        assertEquals(InstallState.ROMFS_SIZE, new File(games, "extracted/v143/romfs/romfs.bin").length());
        assertFalse(new File(old, "install.json").exists());
        assertFalse(new File(old, "extracted").exists());
    }

    /** The card holding the game is gone; set up again on internal storage. */
    @Test
    public void setUpAgainElsewhere() throws IOException {
        Host.allFilesAccess(true);
        File games = sharedFolder("Games");
        StorageLocation.choose(app, StorageLocation.folder(app, games));
        Host.installGame();
        ShadowEnvironment.setExternalStorageState(shared, Environment.MEDIA_REMOVED);
        launch();
        Host.click(activity, "home:data");
        Host.click(activity, "data:again");
        Host.click(activity, "volume:" + StorageLocation.privateDir(app).getPath());
        Host.click(activity, "route:decrypted");
        pick("romfs", romfs());
        pickOtherWay("exefs", nso("main"), nso("sdk"), nso("subsdk0"));
        checked();
        runSetup();
        assertEquals(StorageLocation.privateDir(app), StorageLocation.gameDir(app));
        assertTrue(InstallState.read(app).playable());
    }

    // ---- the host's part and the user's steps ----

    private void launch() {
        controller = Host.launch();
        activity = controller.get();
    }

    /** The app is closed and opened again from the launcher. */
    private void relaunch() {
        controller.pause().stop().destroy();
        launch();
    }

    private String settingsEnv() throws IOException {
        return new String(Files.readAllBytes(new File(app.getFilesDir(), "settings.env").toPath()),
            StandardCharsets.UTF_8);
    }

    /**
     * An empty folder on the shared storage. The app takes picked folders only under /storage, as
     * on a device, so the emulated volume is a folder there, named as a user's, removed after the
     * test.
     */
    private File sharedFolder(String name) {
        shared = new File("/storage/emulated/" + System.nanoTime());
        // What the test makes is removed after it, from the first folder that was not there.
        made = shared;
        while (!made.getParentFile().exists()) made = made.getParentFile();
        File folder = new File(shared, name);
        assertTrue(folder.mkdirs());
        ShadowEnvironment.setExternalStorageDirectory(shared.toPath());
        ShadowEnvironment.setExternalStorageState(shared, Environment.MEDIA_MOUNTED);
        Host.freeSpace(shared, ROOM);
        Host.freeSpace(folder, ROOM);
        return folder;
    }

    /** Taps the folder card and answers the folder picker with this folder. */
    private void pickFolder(File folder) {
        answerFolderPick(folder);
        Host.waitFor("the folder check", () -> StorageLocation.gameDir(app).equals(folder)
            || SetupService.status.running || shadowOf(app).peekNextStartedService() != null);
    }

    private void answerFolderPick(File folder) {
        Host.click(activity, "volume:folder");
        Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents",
            "primary:" + shared.toPath().relativize(folder.toPath()));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
            new Intent().setData(tree));
    }


    /** A file of the given size whose first bytes are head; the rest is a hole. */
    private Uri file(String name, byte[] head, int at, long size) throws IOException {
        File file = new File(dumps, name);
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(0);
            out.seek(at);
            out.write(head);
            out.setLength(size);
        }
        return Uri.fromFile(file);
    }

    /** The two parts of a RomFS, which starts with its header size, 0x50. */
    private Uri[] romfs() throws IOException {
        return new Uri[] {file("romfs/00", new byte[] {0x50, 0, 0, 0, 0, 0, 0, 0}, 0, 9_000_000_000L),
            file("romfs/01", new byte[0], 0, InstallState.ROMFS_SIZE - 9_000_000_000L)};
    }

    private Uri nso(String name) throws IOException {
        return file("exefs/" + name, "NSO0".getBytes(StandardCharsets.US_ASCII), 0, 4096);
    }

    /** Restores a RomFS part to its full size. */
    private void restore(File part) throws IOException {
        try (RandomAccessFile out = new RandomAccessFile(part, "rw")) {
            out.setLength(InstallState.ROMFS_SIZE - 9_000_000_000L);
        }
    }

    /** Taps the role's card and answers the picker with these files. */
    private void pick(String role, Uri... files) {
        Host.click(activity, "pick:" + role);
        answer(files);
    }

    /** The other way on a card (X): files instead of a folder. */
    private void pickOtherWay(String role, Uri... files) {
        // The d-pad brings focus to the card; Robolectric reports focus only when told.
        View view = Host.find(activity, "pick:" + role);
        view.requestFocusFromTouch();
        shadowOf(activity).setCurrentFocus(view);
        Host.key(activity, KeyEvent.KEYCODE_BUTTON_X);
        answer(files);
    }

    /** The game files and keys, picked as the document picker returns them. */
    private void pickContainers() throws IOException {
        pick("base", document(file("base.xci", "HEAD".getBytes(StandardCharsets.US_ASCII), 0x100, 16_000_000_000L)));
        pick("update", document(file("update.nsp", "PFS0".getBytes(StandardCharsets.US_ASCII), 0, 1_000_000_000L)));
        Uri keys = file("prod.keys", ("header_key = " + "0f".repeat(32) + "\n").getBytes(StandardCharsets.US_ASCII), 0, 78);
        pick("keys", document(keys));
    }

    private static Uri document(Uri file) {
        return Host.document(new File(file.getPath()));
    }

    private void answer(Uri... files) {
        Intent request = shadowOf(activity).getNextStartedActivity();
        Intent result = new Intent().setData(files[0]);
        ClipData clip = ClipData.newRawUri("", files[0]);
        for (int i = 1; i < files.length; i++) clip.addItem(new ClipData.Item(files[i]));
        result.setClipData(clip);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
        Host.idle();
    }

    /** Waits for the files check and returns the screen. */
    private String checked() {
        Host.waitFor("the files check", () -> !Host.text(activity).contains("Checking…"));
        return Host.text(activity);
    }

    /** Storage, route and the dump's files, up to a passed check. */
    private void chooseDump() throws IOException {
        Host.click(activity, "begin");
        Host.click(activity, "volume:" + StorageLocation.privateDir(app).getPath());
        Host.click(activity, "route:decrypted");
        pick("romfs", romfs());
        pickOtherWay("exefs", nso("main"), nso("sdk"), nso("subsdk0"));
        assertTrue(checked(), Host.find(activity, "install").isEnabled());
    }

    /** A checked dump whose second RomFS part is cut short before Prepare: the setup stops. */
    private File failSetup() throws IOException {
        if (controller == null) launch();
        chooseDump();
        File part = new File(dumps, "romfs/01");
        try (RandomAccessFile out = new RandomAccessFile(part, "rw")) {
            out.setLength(1_000_000);
        }
        runSetup();
        String screen = Host.text(activity);
        assertTrue(screen, screen.contains("Setup stopped") && screen.contains("Checking files · Failed"));
        return part;
    }

    /** Continue, Prepare, then the service runs to its end. */
    private void runSetup() {
        Host.key(activity, KeyEvent.KEYCODE_BUTTON_START);
        Host.key(activity, KeyEvent.KEYCODE_BUTTON_START);
        finishService();
    }

    /** The system starts the service the app asked for; it runs to its end. */
    private void finishService() {
        Host.waitFor("the service start", () -> shadowOf(app).peekNextStartedService() != null);
        service = Robolectric.buildService(SetupService.class, shadowOf(app).getNextStartedService())
            .create().startCommand(0, 1);
        Host.waitFor("the job to end", () -> !SetupService.status.running);
        Host.idle();
    }

    /**
     * Starts the service and runs the user's steps while its setup is under way. The main queue is
     * held meanwhile, so the setup thread's first report waits there: on a device the run takes
     * minutes, and the user's presses land in the middle of it.
     */
    private void whileRunning(Runnable steps) {
        Host.waitFor("the service start", () -> shadowOf(app).peekNextStartedService() != null);
        synchronized (Looper.getMainLooper().getQueue()) {
            service = Robolectric.buildService(SetupService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
            assertTrue(SetupService.status.running);
            steps.run();
        }
        Host.waitFor("the job to end", () -> !SetupService.status.running);
        Host.idle();
    }

    /** Hands a start the app or a notification asked for to the running service. */
    private void deliver(Intent intent) {
        assertNotNull(intent);
        service.withIntent(intent).startCommand(0, 2);
    }

    private void clickText(String text) {
        View view = withText(activity.getWindow().getDecorView(), text);
        assertNotNull("no " + text + " on: " + Host.text(activity), view);
        view.performClick();
        Host.idle();
    }

    private static View withText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
