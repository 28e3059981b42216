/*
 * Tests DownloadFileClass against a local HTTP server on a free port, with external storage
 * reported as mounted. The expected target folder is DecencyAcademyLibrary under the external
 * storage directory. The cases are: storage permission granted up front, permission asked with
 * request code 300 and then granted, a missing file giving "Error", and a pause during a download
 * whose dialog must then close. Results arrive only after the server answers, so tests poll with
 * Jobs.waitFor. It idles the looper and sleeps, for at most ten seconds, until a snackbar appears.
 */
package com.calbelio.decency;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** DownloadFileClass saves a file's bytes under DecencyAcademyLibrary/ once storage access is granted. */
@RunWith(RobolectricTestRunner.class)
public class DownloadFileClassTest {
    /**
     * The exact bytes served and then compared byte for byte with the saved file.
     */
    private static final byte[] BYTES = "class notes, chapter one".getBytes(StandardCharsets.UTF_8);
    private HttpServer server;
    private File folder;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which open reads back. A backlog of 0 means the
        // system default.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Only this path is registered, so a request for any other file gets HttpServer's 404.
        server.createContext("/files/notes.pdf", exchange -> {
            // The declared length equals the body, so the response is complete when the stream
            // closes.
            exchange.sendResponseHeaders(200, BYTES.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(BYTES);
            }
        });
        server.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The folder the saved file must appear in. The permission test checks it does not exist
        // before the grant.
        folder = new File(Environment.getExternalStorageDirectory(), "DecencyAcademyLibrary");
    }

    @After
    public void tearDown() {
        // stop(0) closes the server without waiting for open exchanges.
        server.stop(0);
    }

    /** Starts the screen on a file of the local server. */
    private ActivityController<DownloadFileClass> open(String path) {
        // The url extra points at the local server's port, and the cid extra is unique per call.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadFileClass.class)
                .putExtra("cid", "cid" + System.nanoTime())
                .putExtra("url", "http://localhost:" + server.getAddress().getPort() + path);
        return Robolectric.buildActivity(DownloadFileClass.class, intent).setup();
    }

    /** Waits for the one saved file, checks its name and bytes and the "Downloaded at" snackbar. */
    private void assertDownloaded(final DownloadFileClass activity) throws Exception {
        // Waits until snackbar_text exists, meaning a snackbar is showing, before inspecting the
        // folder.
        Jobs.waitFor(() -> activity.findViewById(R.id.snackbar_text) != null);
        File[] files = folder.listFiles();
        assertEquals(1, files.length);
        // The saved name has some prefix followed by _notes.pdf, the URL's last path segment.
        assertTrue(files[0].getName().endsWith("_notes.pdf"));
        assertArrayEquals(BYTES, Files.readAllBytes(files[0].toPath()));
        // The snackbar reports the full path of the saved file.
        assertEquals("Downloaded at: " + files[0].getPath(),
                ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());
    }

    @Test
    public void withPermissionTheFileIsSavedAtOnce() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertDownloaded(open("/files/notes.pdf").get());
    }

    @Test
    public void withoutPermissionItIsAskedForAndTheGrantStartsTheDownload() throws Exception {
        DownloadFileClass activity = open("/files/notes.pdf").get();
        Jobs.idle();
        // Without the permission, the screen must ask with request code 300 and write nothing yet.
        assertEquals(300, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(folder.exists());

        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // The grant is recorded in the shadow application before the result is delivered by hand,
        // so a permission check made while handling the result also passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(perms);
        activity.onRequestPermissionsResult(300, perms, new int[]{PackageManager.PERMISSION_GRANTED});
        assertDownloaded(activity);
    }

    @Test
    public void aFailedDownloadShowsError() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DownloadFileClass activity = open("/files/missing.pdf").get();
        Jobs.waitFor(() -> activity.findViewById(R.id.snackbar_text) != null);
        // The 404 for the unregistered path must end in a snackbar reading "Error".
        assertEquals("Error", ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());
    }

    @Test
    public void pausingADownloadClosesItsDialog() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // This handler blocks until release is counted down, keeping the download in progress
        // while the dialog is shown. An interrupt just lets it answer early.
        server.createContext("/files/slow.pdf", exchange -> {
            try {
                release.await();
            } catch (InterruptedException e) {
            }
            exchange.sendResponseHeaders(200, BYTES.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(BYTES);
            }
        });
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<DownloadFileClass> controller = open("/files/slow.pdf");
        // The latest dialog is the one the screen showed when the download started.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The pause happens before the server answers. Once the answer is released, the dialog
        // must stop showing within Jobs.waitFor's time limit.
        controller.pause();
        release.countDown();
        Jobs.waitFor(() -> !dialog.isShowing());
    }
}
