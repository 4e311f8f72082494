/*
 * Tests the update rules and the download transfer that the update jobs use. The rule tests call
 * UpdateRules directly with fixed inputs: version strings and their order, whether a newer release
 * is offered, reading one checksum line, which download addresses are allowed, and which
 * latest-release redirects are accepted. The transfer test runs UpdateTransfer against a local
 * HttpServer that redirects, streams and cuts bodies short. The two helpers turn an IOException
 * into its message, so each failure can be compared as text.
 */
package com.torvovik.totk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The update rules that the update jobs rest on. */
public class UpdateRulesTest {
    /**
     * Appending a version to this prefix gives the tag address that a latest-release redirect
     * names, as the check suppliers below return.
     */
    private static final String TAG = "https://github.com" + UpdateRules.PROJECT + "/releases/tag/v";
    /**
     * A hex string of 64 digits, the length of a SHA-256 digest; it is also fed uppercased and one
     * digit short to see which forms are accepted.
     */
    private static final String HASH = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    /**
     * Each test gets a fresh folder, removed afterwards, for its download target.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void versionsAndCompare() {
        assertTrue(UpdateRules.version("1.2.3"));
        // A leading zero in a part, two or four parts, a "v" prefix and null are each refused.
        for (String bad : new String[] {"1.02.3", "1.2", "1.2.3.4", "v1.2.3", null}) {
            assertFalse(bad, UpdateRules.version(bad));
        }
        // Parts compare as numbers, not text: 10 > 9 puts "1.10.0" above "1.9.0", though as
        // strings it sorts lower.
        assertTrue(UpdateRules.compare("1.10.0", "1.9.0") > 0);
        assertTrue(UpdateRules.compare("1.2.3", "2.0.0") < 0);
        assertEquals(0, UpdateRules.compare("1.2.3", "1.2.3"));
        // An invalid version makes compare throw instead of giving an order.
        assertThrows(IllegalArgumentException.class, () -> UpdateRules.compare("1.2", "1.2.3"));
        // Only a newer release is offered, and only for this app unless the source is private.
        assertEquals("1.1.0", UpdateRules.check(true, true, "1.0.0", "com.torvovik.totk", false, null, () -> TAG + "1.1.0"));
        // An equal version gives null, so only a strictly newer release is offered.
        assertNull(UpdateRules.check(true, true, "1.1.0", "com.torvovik.totk", false, null, () -> TAG + "1.1.0"));
        assertNull(UpdateRules.check(false, true, "1.0.0", "com.torvovik.totk", false, null, () -> TAG + "1.1.0"));
        assertNull(UpdateRules.check(true, true, "1.0.0", "other.app", false, null, () -> TAG + "1.1.0"));
    }

    @Test
    public void checksumLine() {
        // The asset name is built from the version alone.
        String asset = UpdateRules.asset("1.1.0");
        assertEquals("TotK-Native-1.1.0.apk", asset);
        // The two-space and " *" separators are both accepted, the line may end in LF or CRLF, and
        // an uppercase hash comes back lowercased.
        assertEquals(HASH, sha256(HASH + "  " + asset + "\n", asset));
        assertEquals(HASH, sha256(HASH.toUpperCase() + " *" + asset + "\r\n", asset));
        // Another asset's name, 63 digits, the same line twice and a single space are each refused
        // with the same message.
        for (String bad : new String[] {HASH + "  other.apk", HASH.substring(1) + "  " + asset,
                HASH + "  " + asset + "\n" + HASH + "  " + asset, HASH + " " + asset}) {
            assertEquals(bad, "The update checksum file is invalid.", sha256(bad, asset));
        }
    }

    @Test
    public void downloadAddressesAndRedirects() {
        URI page = URI.create("http://127.0.0.1:8000");
        // Only https to these hosts on the default port is allowed when the local flag is false.
        for (String good : new String[] {"https://github.com/x.apk", "https://objects.githubusercontent.com/x?a=1"}) {
            assertTrue(good, UpdateRules.allowedDownload(URI.create(good), page, false));
        }
        // Refused in turn: plain http, an explicit port, user info, a fragment, another host, and
        // a host that only starts with an allowed name.
        for (String bad : new String[] {"http://github.com/x", "https://github.com:8443/x", "https://u@github.com/x",
                "https://github.com/x#f", "https://example.com/x", "https://githubusercontent.com.example/x"}) {
            assertFalse(bad, UpdateRules.allowedDownload(URI.create(bad), page, false));
        }
        // With the flag true, the page's own origin is allowed. Port 8001 and the name localhost
        // are both refused, so localhost does not count as 127.0.0.1.
        assertTrue(UpdateRules.allowedDownload(URI.create("http://127.0.0.1:8000/a"), page, true));
        assertFalse(UpdateRules.allowedDownload(URI.create("http://127.0.0.1:8001/a"), page, true));
        assertFalse(UpdateRules.allowedDownload(URI.create("http://localhost:8000/a"), page, true));

        // The latest-release redirect must name a tag of the project.
        assertEquals("1.4.0", UpdateRules.location(TAG + "1.4.0", page, false));
        // In local mode, the project's tag path on the page's origin gives the version.
        assertEquals("1.4.0", UpdateRules.location("http://127.0.0.1:8000" + UpdateRules.PROJECT + "/releases/tag/v1.4.0", page, true));
        for (String bad : new String[] {TAG + "1.4", TAG + "1.4.0?x=1", "http://github.com" + UpdateRules.PROJECT + "/releases/tag/v1.4.0",
                "https://github.com/someone/else/releases/tag/v1.4.0", "http://127.0.0.1:8001" + UpdateRules.PROJECT + "/releases/tag/v1.4.0"}) {
            assertNull(bad, UpdateRules.location(bad, page, bad.startsWith("http://127")));
        }
    }

    @Test
    public void transferRedirectsSizeAndIncompleteBody() throws Exception {
        // Port 0 lets the system choose a free port, which is then read back into base.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        URI base = URI.create("http://127.0.0.1:" + server.getAddress().getPort());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            try (exchange) {
                if (path.startsWith("/to")) {
                    exchange.getResponseHeaders().set("Location", path.substring(3));
                    exchange.sendResponseHeaders(302, -1);
                    return;
                }
                // "/streamed" sends no length; "/short" promises more than it sends.
                exchange.sendResponseHeaders(200, path.equals("/streamed") ? 0 : 10);
                exchange.getResponseBody().write((path.equals("/short") ? "body" : "0123456789").getBytes());
            } catch (IOException ignored) {
                // The short body leaves the exchange unfinished.
            }
        });
        server.start();
        try (UpdateTransfer transfer = new UpdateTransfer()) {
            File file = folder.newFile();
            // One redirect, then 10 bytes within a 10-byte limit, succeeds and writes the whole
            // body.
            assertEquals("ok", download(transfer, base, "/to/file", 10, file));
            assertEquals("0123456789", new String(Files.readAllBytes(file.toPath())));
            // The redirect target uses localhost on the same port, which allowedDownload refuses
            // in local mode.
            assertEquals("Unsafe update download address.", download(transfer, base, "/tohttp://localhost:" + base.getPort() + "/file", 10, file));
            // Ten "/to" parts make ten redirects before the file, more than the transfer follows.
            assertEquals("Too many update download redirects.", download(transfer, base, "/to".repeat(10) + "/file", 10, file));
            // The declared 10 bytes are over the 9-byte limit. The streamed case fails the same
            // way with no declared size, so the bytes read are counted as well.
            assertEquals("Update download is too large.", download(transfer, base, "/file", 9, file));
            assertEquals("Update download is too large.", download(transfer, base, "/streamed", 9, file));
            // 4 bytes arrive against 10 declared.
            assertEquals("The update download was incomplete.", download(transfer, base, "/short", 10, file));
        } finally {
            server.stop(0);
        }
    }

    /** "ok", or the failure's message; a failed download leaves no file. */
    private static String download(UpdateTransfer transfer, URI base, String path, long limit, File file) {
        try {
            // The base is passed as the page with the local flag true, which allows the test
            // server; progress reports are ignored.
            transfer.download(base, true, base.resolve(path), file, limit, (received, total) -> { });
            return "ok";
        } catch (IOException e) {
            // Every failing case also checks that the partly written target was removed.
            assertFalse(file.exists());
            return e.getMessage();
        }
    }

    private static String sha256(String line, String asset) {
        try {
            return UpdateRules.sha256(line, asset);
        } catch (IOException e) {
            return e.getMessage();
        }
    }
}
