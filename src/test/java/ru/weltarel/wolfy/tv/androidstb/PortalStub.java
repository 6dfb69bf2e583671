/*
 * Starts a Python server process, stubs/portal/server.py, on the port taken from the app's
 * server_url. The server is given a temporary copy of stubs/portal/feeds.json that tests may edit
 * and restore with resetFeeds. start does nothing while the process is alive, and otherwise waits
 * until the port accepts TCP connections. stop ends the process and waits for it.
 */
package ru.weltarel.wolfy.tv.androidstb;

import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Runs the portal server stand-in of stubs/portal on the port of the app's portal address, with a
 * copy of the feeds data file that a test may change.
 */
final class PortalStub {
    /**
     * Set by the first start; resetFeeds needs it, so calling resetFeeds before start fails.
     */
    static Path feeds;
    private static Process process;

    private PortalStub() {
    }

    static synchronized void start() throws Exception {
        if (process != null && process.isAlive()) {
            return;
        }
        // If server_url had no explicit port, getPort would return -1 and the server would be
        // started with that value.
        int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.server_url)).getPort();
        feeds = Files.createTempFile("feeds", ".json");
        resetFeeds();
        // Both paths are relative to the working directory. The merged output is discarded, so a
        // full pipe cannot block the server.
        process = new ProcessBuilder("python3", "stubs/portal/server.py", "--port", String.valueOf(port), "--feeds", feeds.toString())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Ends the server when the JVM exits, even if stop is never called.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Makes up to 100 attempts 100 ms apart, about ten seconds, before giving up with
        // IllegalStateException.
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket("localhost", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("the portal stand-in did not start");
    }

    static synchronized void stop() throws InterruptedException {
        if (process != null) {
            process.destroy();
            process.waitFor();
            process = null;
        }
    }

    static void resetFeeds() throws IOException {
        Files.copy(Paths.get("stubs/portal/feeds.json"), feeds, StandardCopyOption.REPLACE_EXISTING);
    }
}
