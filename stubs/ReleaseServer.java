/*
 * Stands in for the release host that the app asks for updates (the project's releases page on a
 * public code host), on 127.0.0.1 and an ephemeral port. HEAD <project>/releases/latest answers 302
 * to <project>/releases/tag/v<newest>, and <project>/releases/download/v<version>/<asset> serves
 * the file <folder>/v<version>/<asset>. The newest release is the highest X.Y.Z among the folder's
 * v<version> folders. The app reaches it through files/update-source.txt = base().
 */
package com.torvovik.totk.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class ReleaseServer implements AutoCloseable {
    private final HttpServer server;
    private final File folder;
    private final String project;

    public ReleaseServer(File folder, String project) throws IOException {
        this.folder = folder;
        this.project = project;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(project + "/releases/", this::serve);
        server.start();
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void serve(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath().substring((project + "/releases/").length());
            String[] parts = path.split("/");
            if (path.equals("latest") && newest() != null) {
                exchange.getResponseHeaders().set("Location", base() + project + "/releases/tag/" + newest());
                exchange.sendResponseHeaders(302, -1);
                return;
            }
            File file = parts.length == 3 && parts[0].equals("download") && version(parts[1])
                    && !parts[2].startsWith(".") ? new File(new File(folder, parts[1]), parts[2]) : null;
            if (file == null || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.sendResponseHeaders(200, file.length());
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file.toPath(), out);
            }
        }
    }

    /** The highest release folder's name, "v" and X.Y.Z, or null when there is none. */
    private String newest() {
        String best = null;
        String[] names = folder.list();
        for (String name : names == null ? new String[0] : names) {
            if (version(name) && (best == null || compare(name, best) > 0)) best = name;
        }
        return best;
    }

    private static boolean version(String name) {
        return name.matches("v(0|[1-9][0-9]{0,8})\\.(0|[1-9][0-9]{0,8})\\.(0|[1-9][0-9]{0,8})");
    }

    private static int compare(String left, String right) {
        String[] a = left.substring(1).split("\\."), b = right.substring(1).split("\\.");
        for (int i = 0; i < 3; i++) {
            int result = Integer.compare(Integer.parseInt(a[i]), Integer.parseInt(b[i]));
            if (result != 0) return result;
        }
        return 0;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
