/*
 * Runs DownloadTask synchronously on plain JUnit against the local server started by Host.server,
 * saving into a temporary folder, and checks the saved file and what a RequestMonitor recorded. A
 * monitor built with true records the full URL, one built with false records nothing, and a null
 * monitor is accepted. A 404 still reaches the monitor before run throws an IOException, and no
 * file is left.
 */
package com.unity3d.plugin.downloader.interceptor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import host.Host;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Downloads through DownloadTask and what their monitors see (plain JVM, no Android). */
public class DownloadTaskTest {
    private static final String IMAGE = "https://api.adservice.example/images/webgame-landscape.png";
    private static final String LIST = "http://netuser.example/charge_google/productlist";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void startServer() {
        Host.server();
    }

    @Test
    public void downloadReportsItsFullUriToTheMonitor() throws Exception {
        File file = new File(folder.getRoot(), "ad.png");
        RequestMonitor monitor = new RequestMonitor(true);
        new DownloadTask(IMAGE, file, monitor).run();
        assertEquals(IMAGE, monitor.getMonitoredUrl());
        // The saved image must match, byte for byte, the file the local server serves, read by a
        // path relative to the working directory.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/images/webgame-landscape.png")),
                Files.readAllBytes(file.toPath()));
    }

    @Test
    public void downloadsWithoutMonitoringReportNothing() throws Exception {
        File file = new File(folder.getRoot(), "list.json");
        RequestMonitor monitor = new RequestMonitor(false);
        new DownloadTask(LIST, file, monitor).run();
        assertNull(monitor.getMonitoredUrl());
        assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").startsWith("{\"status\":1,"));
        // Deleted so the run with a null monitor must write the file anew for the length check to
        // mean anything.
        file.delete();
        new DownloadTask(LIST, file, null).run();
        assertTrue(file.length() > 0);
    }

    @Test
    public void aMissingUrlFailsAfterBeingReported() throws Exception {
        File file = new File(folder.getRoot(), "none");
        RequestMonitor monitor = new RequestMonitor(true);
        try {
            new DownloadTask("http://netuser.example/none", file, monitor).run();
            fail();
        } catch (IOException e) {
            // The message carries both the status and the URL that failed.
            assertEquals("HTTP 404 for http://netuser.example/none", e.getMessage());
        }
        assertEquals("http://netuser.example/none", monitor.getMonitoredUrl());
        assertFalse(file.exists());
    }
}
