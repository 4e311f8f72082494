/*
 * Follows an app update from the release host to Android's installer under Robolectric. Each test
 * publishes a release that aapt builds and sign() signs, then drives it from a game start or the
 * menu through the prompt, download, checksum check and installer session. The @Before method
 * gives the device a validated network, records the test key as the installed app's signer and
 * starts a ReleaseServer over a temporary releases folder; @After closes it. Installer answers go
 * back through the PendingIntent the app made for its session. The waits run the main looper until
 * the screen text or the files in the app's folders show the expected state.
 */
package com.torvovik.totk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;

import com.torvovik.totk.setup.SetupActivity;
import com.torvovik.totk.setup.UpdateEntryActivity;
import com.torvovik.totk.setup.UpdateReceiver;
import com.torvovik.totk.stubs.ReleaseServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

/** Finding, offering, downloading and installing an app update from the release host. */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobsTest {
    /**
     * Made on first use by signer() and then reused, so every release in this JVM is signed with
     * the same key that host() records as the installed app's signer.
     */
    private static KeyStore.PrivateKeyEntry signer;

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Context app = Host.context();
    private File releases;
    private ReleaseServer server;

    /** A validated network, the installed app's signer as the device records it, and the release host. */
    @Before
    public void host() throws Exception {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities network = ShadowNetworkCapabilities.newInstance();
        shadowOf(network).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(network).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), network);
        // Sets the installed package's signing record to the certificate that sign() embeds in
        // each release, so the installed app and its releases share one certificate.
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        installed.signingInfo = new SigningInfo();
        shadowOf(installed.signingInfo).setSignatures(new Signature[] {new Signature(signer().getCertificate().getEncoded())});
        // Each test gets an empty releases folder; a release is a v<version> subfolder holding the
        // archive and its .sha256 line.
        releases = folder.newFolder("releases");
        server = new ReleaseServer(releases, UpdateRules.PROJECT);
        // Writes the server's base into update-source.txt in the app's files folder before any
        // test starts an activity.
        Host.write(new File(app.getFilesDir(), "update-source.txt"), server.base());
    }

    @After
    public void stopHost() {
        server.close();
    }

    @Test
    public void gameStartFindsAndOffersRelease() throws Exception {
        Host.installGame();
        release("1.1.0", 2, true);
        // Next time: the prompt closes and the release stays pending.
        TotkActivity game = startGame();
        Dialog prompt = prompt("1.1.0");
        press(prompt, KeyEvent.KEYCODE_BUTTON_B);
        assertFalse(prompt.isShowing());
        assertNull(shadowOf(game).getNextStartedActivity());
        assertEquals("1.1.0", read("pending-update.txt"));

        // The next game start: Update now opens setup in update mode, which closes the game and
        // downloads; the checked archive waits for Android's permission to install.
        game = startGame();
        press(prompt("1.1.0"), KeyEvent.KEYCODE_BUTTON_A);
        // The game's next started intent targets UpdateEntryActivity, which must finish at once
        // and hand a further intent to SetupActivity, started here as the system would.
        Activity entry = Robolectric.buildActivity(UpdateEntryActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        assertTrue(entry.isFinishing());
        SetupActivity setup = Host.start(shadowOf(entry).getNextStartedActivity()).get();
        runUntil("the download", () -> Host.text(setup).contains("Allow app updates"));
        Host.click(setup, "update:cancel");
        assertTrue(Host.text(setup), Host.text(setup).contains("Update cancelled. You can try again next launch."));
    }

    @Test
    public void homeOffersPendingUpdateAndRefusesWrongChecksum() throws Exception {
        Host.installGame();
        release("1.1.0", 2, false);
        Host.write(new File(app.getFilesDir(), "pending-update.txt"), "1.1.0");
        SetupActivity setup = Host.launch().get();
        assertTrue(Host.text(setup).contains("TotK Native 1.1.0 is available"));
        Host.click(setup, "update:now");
        // The refusal counts only once its message shows and no totk-update- file is left in the
        // cache folder, so the checked download is gone as well as rejected.
        Host.waitFor("the refusal", () -> Host.text(setup).contains(
                "Update not installed: The update checksum does not match. Nothing was installed.")
                && app.getCacheDir().list((dir, name) -> name.startsWith("totk-update-")).length == 0);
        // A checksum mismatch must stop before any installer session is opened, and the version
        // stays pending for the next launch.
        assertTrue(installer(setup).getAllSessions().isEmpty());
        assertEquals("1.1.0", read("pending-update.txt"));
    }

    @Test
    public void archiveGoesToInstallerAndResultReachesMenu() throws Exception {
        Host.installGame();
        release("1.1.0", 2, true);
        Host.write(new File(app.getFilesDir(), "pending-update.txt"), "1.1.0");

        // Android asks for permission to install; the user allows it; the installer refuses.
        SetupActivity setup = update();
        Host.waitFor("the permission", () -> Host.text(setup).contains("Allow app updates"));
        Host.click(setup, "update:allow");
        Intent settings = shadowOf(setup).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // Grants the install permission first, then hands back the settings result, as when the
        // user returns from Settings after allowing it.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(setup).receiveResult(settings, Activity.RESULT_OK, null);
        PendingIntent result = committed(setup);
        installerSays(result, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_CONFLICT)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_UPDATE_INCOMPATIBLE"));
        // runUntil rather than waitFor, because the refusal shows only after the menu's timed pump
        // has run.
        runUntil("the refusal", () -> Host.text(setup).contains("Update not installed: INSTALL_FAILED_UPDATE_INCOMPATIBLE"));
        assertEquals("1.1.0", read("pending-update.txt"));

        // Next launch: the installer asks the user to confirm, then reports success.
        SetupActivity again = update();
        result = committed(again);
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // A pending-user-action status carries the installer's own confirm intent; the app must
        // start it, which the next assertion checks by its action.
        installerSays(result, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        assertEquals(confirm.getAction(), shadowOf(again).getNextStartedActivity().getAction());
        installerSays(result, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        runUntil("the success", () -> Host.text(again).contains("Updated to 1.1.0. Your saves and game data were kept."));
        assertFalse(new File(app.getFilesDir(), "pending-update.txt").exists());
    }

    @Test
    public void checkForUpdatesSwitch() throws Exception {
        Host.installGame();
        new File(releases, "v1.1.0").mkdirs();
        SetupActivity setup = Host.launch().get();
        Host.click(setup, "home:about");
        Host.click(setup, "update:checks");
        assertEquals("off", read("update-checks.txt"));
        assertNull(check());
        assertFalse(new File(app.getFilesDir(), "pending-update.txt").exists());
        Host.click(setup, "update:checks");
        assertEquals("on", read("update-checks.txt"));
        assertEquals("1.1.0", check());
    }

    /** Starts the game in a new process, where the update check runs once. */
    private static TotkActivity startGame() {
        // Clears the static flag so that each call behaves like a fresh process, where the check
        // runs once.
        ReflectionHelpers.setStaticField(TotkActivity.class, "updateChecked", false);
        TotkActivity game = Robolectric.buildActivity(TotkActivity.class, new Intent(Host.context(), TotkActivity.class)).setup().get();
        Host.idle();
        return game;
    }

    /** The game's update prompt, once the check has found the version. */
    private static Dialog prompt(String version) {
        // Waits until a dialog is showing, then requires exactly one view in it with the version's
        // text, so a prompt for another version fails.
        Host.waitFor("the update prompt", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        ArrayList<View> found = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(found, "TotK Native " + version + " is available", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        return dialog;
    }

    private static void press(Dialog dialog, int code) {
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        Host.idle();
    }

    /** Launches the menu and takes the pending update it offers. */
    private static SetupActivity update() {
        SetupActivity setup = Host.launch().get();
        Host.click(setup, "update:now");
        return setup;
    }

    /** Waits for the committed installer session; its result intent is the app's. */
    private PendingIntent committed(SetupActivity setup) {
        Host.waitFor("the installer session", () -> Host.text(setup).contains("Confirm the update in Android’s installer."));
        List<PackageInstaller.SessionInfo> sessions = installer(setup).getAllSessions();
        // Takes the newest session, since the first attempt in a test leaves its own session
        // behind.
        PackageInstaller.SessionInfo session = sessions.get(sessions.size() - 1);
        assertEquals(app.getPackageName(), session.getAppPackageName());
        // With FLAG_NO_CREATE this returns null unless a PendingIntent with the session id as
        // request code and this receiver and action already exists, so non-null shows the app
        // registered its result intent per session.
        PendingIntent result = PendingIntent.getBroadcast(app, session.getSessionId(), new Intent(app, UpdateReceiver.class)
                .setAction(app.getPackageName() + ".UPDATE_INSTALL"), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        assertNotNull(result);
        return result;
    }

    /** The installer's answer through the app's result intent. */
    private void installerSays(PendingIntent result, Intent status) throws Exception {
        // The status intent is filled into the app's mutable intent, so its extras arrive at
        // UpdateReceiver as the installer's would.
        result.send(app, 0, status);
        Host.idle();
    }

    /** The update check as the game starts it: the version it found, or null. */
    private String check() {
        // The version is wrapped in an array so that a null answer (no update) still sets the
        // reference and ends the wait.
        AtomicReference<String[]> result = new AtomicReference<>();
        Updates.check(app, version -> result.set(new String[] {version}));
        Host.waitFor("the update check", () -> result.get() != null);
        return result.get()[0];
    }

    /** The host's installer as the activity reaches it. */
    private static PackageInstaller installer(Activity activity) {
        return activity.getPackageManager().getPackageInstaller();
    }

    private String read(String name) throws Exception {
        // Trims so a trailing newline in the stored file does not affect the comparison.
        return new String(Files.readAllBytes(new File(app.getFilesDir(), name).toPath())).trim();
    }

    /** Runs the main looper's clock on (the menu's 500 ms pump, the close poll) until the condition holds. */
    private static void runUntil(String what, BooleanSupplier condition) {
        Host.waitFor(what, () -> {
            // Each round moves the clock 200 ms: a 500 ms pump is reached by the third round,
            // while plain idle() never advances time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return condition.getAsBoolean();
        });
    }

    /**
     * Publishes release v<version> on the release host: the app's package at that version, signed
     * with the installed app's key (APK Signature Scheme v2), and its checksum line.
     */
    private File release(String version, int code, boolean rightChecksum) throws Exception {
        File dir = new File(releases, "v" + version);
        dir.mkdirs();
        String asset = "TotK-Native-" + version + ".apk";
        File apk = new File(dir, asset);
        // Builds the package from the app's manifest alone, with the given version code and name
        // replacing the manifest's; aapt and the framework resource archive must be present on the
        // host, and run() fails the test otherwise.
        run("aapt", "package", "-f", "-M", "src/main/AndroidManifest.xml", "-I",
                "/usr/share/android-framework-res/framework-res.apk", "--version-code", String.valueOf(code),
                "--version-name", version, "--replace-version", "-F", apk.getPath());
        sign(apk);
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk.toPath()));
        // A wrong checksum keeps the 64 hex digits of a valid line, but not the archive's digest,
        // so only the comparison can reject it.
        String hex = rightChecksum ? HexFormat.of().formatHex(digest) : "0".repeat(64);
        // One line in the sha256sum form: the hex digest, two spaces, the asset name.
        Files.write(new File(dir, asset + ".sha256").toPath(), (hex + "  " + asset + "\n").getBytes());
        return apk;
    }

    private static void run(String... command) throws Exception {
        // inheritIO shows the tool's output in the test log; a nonzero exit fails with the full
        // command as the message.
        Process process = new ProcessBuilder(command).inheritIO().start();
        assertEquals(String.join(" ", command), 0, process.waitFor());
    }

    /** The signing key, made once with the JDK's keytool. */
    private static KeyStore.PrivateKeyEntry signer() throws Exception {
        if (signer == null) {
            File store = File.createTempFile("update-key", ".p12");
            // Deleted so keytool creates the store itself at that path; the file is removed again
            // once the entry is loaded.
            store.delete();
            run(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-keystore", store.getPath(),
                    "-storetype", "PKCS12", "-storepass", "password", "-alias", "app", "-keyalg", "RSA", "-keysize", "2048",
                    "-dname", "CN=app", "-validity", "1000");
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(store)) {
                keys.load(in, "password".toCharArray());
            }
            signer = (KeyStore.PrivateKeyEntry) keys.getEntry("app", new KeyStore.PasswordProtection("password".toCharArray()));
            store.delete();
        }
        return signer;
    }

    /**
     * Signs the archive with APK Signature Scheme v2 (RSA PKCS#1 v1.5 with SHA-256): a signing block
     * before the central directory over the 1 MiB chunk digests of the archive's three sections.
     */
    private static void sign(File apk) throws Exception {
        byte[] zip = Files.readAllBytes(apk.toPath());
        ByteBuffer fields = ByteBuffer.wrap(zip).order(ByteOrder.LITTLE_ENDIAN);
        // Reads the end-of-central-directory record assuming it holds no comment, so it fills the
        // last 22 bytes; its central directory offset sits 16 bytes in. For a 1000-byte archive,
        // end is 978 and the offset comes from bytes 994 to 997.
        int end = zip.length - 22, directory = fields.getInt(end + 16);
        ByteArrayOutputStream chunks = new ByteArrayOutputStream();
        int count = 0;
        // The three sections are the entries before the central directory, the central directory
        // itself and the end record.
        for (int[] section : new int[][] {{0, directory}, {directory, end}, {end, zip.length}}) {
            // Splits each section into 1 MiB chunks and counts them across all sections; a
            // 2,500,000-byte section gives chunks of 1,048,576, 1,048,576 and 402,848 bytes. Each
            // chunk's digest covers a prefix byte, the chunk length and its bytes.
            for (int at = section[0]; at < section[1]; at += 1 << 20, count++) {
                int length = Math.min(1 << 20, section[1] - at);
                MessageDigest chunk = MessageDigest.getInstance("SHA-256");
                chunk.update((byte) 0xa5);
                chunk.update(u32(length));
                chunk.update(zip, at, length);
                chunks.write(chunk.digest());
            }
        }
        // The top digest covers another prefix byte, the total chunk count and all chunk digests
        // in order.
        MessageDigest top = MessageDigest.getInstance("SHA-256");
        top.update((byte) 0x5a);
        top.update(u32(count));
        top.update(chunks.toByteArray());
        X509Certificate certificate = (X509Certificate) signer().getCertificate();
        // The signed data holds a digests list with one entry (the same id used for the signature,
        // and the top digest), a certificates list with the one certificate, and an empty
        // attributes list, which prefixed() with no parts encodes as four zero bytes.
        byte[] signedData = cat(prefixed(prefixed(u32(0x0103), prefixed(top.digest()))), prefixed(prefixed(certificate.getEncoded())), prefixed());
        java.security.Signature rsa = java.security.Signature.getInstance("SHA256withRSA");
        rsa.initSign((PrivateKey) signer().getPrivateKey());
        rsa.update(signedData);
        // A signers list with one signer: the signed data, a signatures list with one entry under
        // that id, and the DER public key.
        byte[] value = prefixed(prefixed(prefixed(signedData), prefixed(prefixed(u32(0x0103), prefixed(rsa.sign()))),
                prefixed(certificate.getPublicKey().getEncoded())));
        // The block size counts the pair's length field (8), its id (4), the value, the trailing
        // size (8) and the 16-byte magic, but not the leading size field, so the buffer is 8 bytes
        // larger.
        long size = 8 + 4 + value.length + 8 + 16;
        ByteBuffer block = ByteBuffer.allocate((int) size + 8).order(ByteOrder.LITTLE_ENDIAN);
        block.putLong(size).putLong(4 + value.length).putInt(0x7109871a).put(value).putLong(size).put("APK Sig Block 42".getBytes());
        // Moves the end record's directory offset past the inserted block. The digests above were
        // taken while it still held the old offset, which is where the block now starts; because
        // fields wraps zip, the change reaches the tail written below.
        fields.putInt(end + 16, directory + block.capacity());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writes the entries, then the block, then the central directory and the patched end
        // record.
        out.write(zip, 0, directory);
        out.write(block.array());
        out.write(zip, directory, zip.length - directory);
        Files.write(apk.toPath(), out.toByteArray());
    }

    /**
     * Four little-endian bytes; u32(1) is 01 00 00 00.
     */
    private static byte[] u32(int value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }

    /** The parts after their total length as a little-endian uint32. */
    private static byte[] prefixed(byte[]... parts) {
        // For example, prefixed(u32(1)) is 04 00 00 00 01 00 00 00; nesting these calls builds the
        // length-prefixed sequences of the signing block.
        byte[] all = cat(parts);
        return ByteBuffer.allocate(4 + all.length).order(ByteOrder.LITTLE_ENDIAN).putInt(all.length).put(all).array();
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.writeBytes(part);
        return out.toByteArray();
    }
}
