/*
 * Drives DownloadManager against a loopback HttpServer on a free port, writing into a temporary
 * folder. Listener callbacks become strings on a blocking queue, read with a 5 s timeout. The
 * thread that reported an error or a finish is recorded, and tearDown joins it so a run has ended
 * before the server stops.
 */
package com.qb.st.core;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * DownloadManager called directly (nothing in the program calls it) against a local HTTP server:
 * a redirect to another protocol, a second run on the same manager, a cell run whose link stalls
 * at first.
 */
public class DownloadManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
    private HttpServer server;
    private String base;
    private String dir;
    private DownloadManager manager;
    /** The thread of the last error or finish; a run's state is shared, so it must end first. */
    private volatile Thread caller;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and backlog 0 uses the default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        dir = folder.getRoot().getPath() + File.separator;
        manager = new DownloadManager(new DownloadManager.DownloadManagerListener() {
            public void onStart() {
            }

            public void onProgress(double progress, double avgSpeed) {
                events.add("progress");
            }

            public void onError(Error e) {
                // Set before the event is queued, so a test that has taken the event also sees
                // caller.
                caller = Thread.currentThread();
                events.add("error");
            }

            public void onFinished(int downloaded, double avgSpeed) {
                caller = Thread.currentThread();
                events.add("finished " + downloaded);
            }

            public void onCancelled() {
            }

            public void onConnected() {
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        if (caller != null) {
            caller.join(5000);
        }
        server.stop(0);
    }

    private String next() throws InterruptedException {
        // Gives null after 5 s with no event, and the assertion comparing it then fails.
        return events.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void aRedirectToAnotherProtocolIsFollowed() throws Exception {
        // This is a plain TCP socket, not an HTTP server. The 5 s accept timeout makes the test
        // fail instead of hang if the redirect is not followed.
        ServerSocket target = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        target.setSoTimeout(5000);
        final String location = "https://127.0.0.1:" + target.getLocalPort() + "/file";
        server.createContext("/moved", exchange -> {
            exchange.getResponseHeaders().add("Location", location);
            // A length of -1 sends the 302 with no body.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        manager.startTestByWifi(base + "/moved", dir, "moved", 1000, 0);
        // The accept shows the client followed the redirect to this port. Closing at once makes
        // its TLS handshake fail.
        target.accept().close();
        target.close();
        // the target speaks no TLS, so the run ends with an error
        assertEquals("error", next());
    }

    @Test
    public void aSecondRunOnTheSameManagerReportsItsOwnError() throws Exception {
        // nothing is served at /missing: 404
        manager.startTestByWifi(base + "/missing", dir, "missing", 1000, 0);
        assertEquals("error", next());
        // The manager's run state is shared, so the first run's thread must end before the second
        // run starts.
        caller.join(5000);
        manager.startTestByWifi(base + "/missing", dir, "missing", 1000, 0);
        assertEquals("error", next());
    }

    @Test
    public void aCellRunWhoseLinkStallsAtFirstReportsProgressAndFinishes() throws Exception {
        final CountDownLatch release = new CountDownLatch(1);
        server.createContext("/file", exchange -> {
            // The length of 1000 is announced at once, but the body is held back for up to 10 s
            // until release.
            exchange.sendResponseHeaders(200, 1000);
            try {
                // An interrupt is ignored and the body is still written.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            exchange.getResponseBody().write(new byte[1000]);
            exchange.close();
        });
        manager.startTestByWifi(base + "/file", dir, "file", 1000, 1);
        // the reporter's first tick, 1.5 s in, finds no sample yet
        assertEquals("progress", next());
        // Released only after the first progress, which came while no bytes had arrived.
        release.countDown();
        String event;
        // Skips any further progress events. A null from a timeout also ends the loop and fails
        // the assertion below.
        do {
            event = next();
        } while ("progress".equals(event));
        assertEquals("finished 1000", event);
    }
}
