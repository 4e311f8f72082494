package com.torvovik.totk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.DocumentsContract;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torvovik.totk.setup.SetupActivity;
import com.torvovik.totk.setup.StorageLocation;
import com.torvovik.totk.stubs.ExternalStorageProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

/** The host's part of running a job, as a device would do it (DESIGN.md "Running a job here"). */
public final class Host {

    private Host() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the manifest's launcher activity as a launcher would. */
    public static ActivityController<SetupActivity> launch() {
        Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        assertNotNull("no launcher activity in the manifest", intent);
        return start(intent);
    }

    /** Creates SetupActivity from an intent the app started, as the system would. */
    public static ActivityController<SetupActivity> start(Intent intent) {
        ActivityController<SetupActivity> controller = Robolectric.buildActivity(SetupActivity.class, intent);
        controller.setup();
        idle();
        return controller;
    }

    /** Grants or takes back All files access for this app. */
    public static void allFilesAccess(boolean granted) {
        Context context = context();
        // The check reads the primary external volume, which is mounted, as on a device.
        ShadowEnvironment.addExternalDir("emulated");
        ShadowEnvironment.setExternalStorageState(Environment.getExternalStorageDirectory(), Environment.MEDIA_MOUNTED);
        shadowOf(context.getPackageManager()).setPackagesForUid(Process.myUid(), context.getPackageName());
        AppOpsManager ops = context.getSystemService(AppOpsManager.class);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(),
                context.getPackageName(), granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Installs the documents-provider stand-in, as the host has Android's external-storage provider:
     * known to the package manager as a documents provider, so its URIs are document URIs.
     */
    public static void documentsProvider() {
        ProviderInfo info = new ProviderInfo();
        info.authority = ExternalStorageProvider.AUTHORITY;
        info.packageName = "com.android.externalstorage";
        info.name = ExternalStorageProvider.class.getName();
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(ExternalStorageProvider.class).create(info);
        shadowOf(context().getPackageManager()).addOrUpdateProvider(info);
        shadowOf(context().getPackageManager()).addIntentFilterForProvider(
                new ComponentName(info.packageName, info.name), new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
    }

    /** The URI a document picker returns for a file on the primary volume. */
    public static Uri document(File file) {
        return DocumentsContract.buildDocumentUri(ExternalStorageProvider.AUTHORITY, ExternalStorageProvider.documentId(file));
    }

    /** Reports free space for a folder, which StatFs otherwise reports as 0. */
    public static void freeSpace(File dir, long bytes) {
        dir.mkdirs();
        ShadowStatFs.registerStats(dir, (int) (bytes * 2 / 4096), (int) (bytes / 4096), (int) (bytes / 4096));
    }

    /** Leaves a finished, playable install in the game folder, as setup would. */
    public static File installGame() throws IOException {
        File game = StorageLocation.gameDir(context());
        write(new File(game, "install.json"), "{\"format\":1,\"game\":\"totk\",\"version\":\"v143\","
                + "\"setup_version\":1,\"route\":\"decrypted\",\"playable\":true,\"stages\":{"
                + "\"code\":{\"done\":true},\"romfs\":{\"done\":true},\"index\":{\"done\":true},"
                + "\"fonts\":{\"done\":true},\"shaders\":{\"done\":true,\"variants\":1},"
                + "\"companion\":{\"skipped\":true}}}");
        File romfs = new File(game, "extracted/v143/romfs/romfs.bin");
        romfs.getParentFile().mkdirs();
        try (RandomAccessFile file = new RandomAccessFile(romfs, "rw")) {
            file.setLength(17_052_625_232L);
        }
        for (String part : new String[] {"main", "sdk", "subsdk0"}) {
            write(new File(game, "rewritten/v143/" + part + ".patched.bin"), part);
        }
        write(new File(game, "game-data/v143/runtime-tables.bin"), "tables");
        write(new File(game, "shaders/v143/seed.spv"), "spv");
        return game;
    }

    /** The short id of the checkout's commit, which the build writes into build.txt. */
    public static String commit() throws IOException, InterruptedException {
        java.lang.Process git = new ProcessBuilder("git", "rev-parse", "--short=12", "HEAD").start();
        String id = new String(git.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        assertEquals("git rev-parse", 0, git.waitFor());
        return id;
    }

    /** Whether the app logged a line with this text under this tag. */
    public static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }

    public static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** A zip of the given names and texts, one byte per character. */
    public static File zip(File file, String... namesAndTexts) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return file;
    }

    public static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    public static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        file.delete();
    }

    /** Draws the view, at its laid-out size, as the screen would. */
    public static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; background workers run meanwhile. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void waitForText(Activity activity, String text) {
        try {
            waitFor("\"" + text + "\"", () -> text(activity).contains(text));
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + " on: " + text(activity));
        }
    }

    public static View find(Activity activity, Object tag) {
        return activity.getWindow().getDecorView().findViewWithTag(tag);
    }

    /** Clicks the view with this tag, as a tap would. */
    public static void click(Activity activity, Object tag) {
        View view = find(activity, tag);
        assertNotNull("no view tagged " + tag + " on: " + text(activity), view);
        view.performClick();
        idle();
    }

    /** Presses and releases a key (a gamepad button or the d-pad). */
    public static void key(Activity activity, int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle();
    }

    /** All text on the screen, one line per view, in layout order. */
    public static String text(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }
}
