/*
 * Robolectric tests of the Laadur download service against a local HttpServer serving a redirect,
 * a ten-byte file, a 204 without body and a 404. The download helper starts a DownloadRequest,
 * hands the resulting service intent to one Laadur per test and idles until this class, registered
 * as listener, has recorded a completion or an error as a string in events, which the tests then
 * check.
 */
package com.obvara.laadur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import mobi.evraren.guideu.Host;

@RunWith(RobolectricTestRunner.class)
public class LaadurTest implements Laadur.Listener {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private HttpServer server;
    private String base;
    private Download completed;
    private Laadur laadur;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/moved", exchange -> {
            exchange.getResponseHeaders().add("Location", base + "/file");
            // Length -1 sends no body; the Location header sends the client on to /file.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.createContext("/file", exchange -> {
            byte[] body = "guide data".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/empty", exchange -> {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.createContext("/missing", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private Download download(String path) {
        // The service is built once per test and reused, so a second download in the same test
        // runs on the same instance.
        if (laadur == null) {
            laadur = Robolectric.buildService(Laadur.class).create().get();
            laadur.addListener(this);
        }
        Download download = DownloadRequest.builder().setUri(base + path).setFileName("data.sqlite").build().start(app);
        // The started service is only recorded, so the test takes its intent and runs
        // onStartCommand itself.
        Intent intent = shadowOf(app).getNextStartedService();
        // Lets the extras be unmarshalled with the library's classes when the service reads them.
        intent.setExtrasClassLoader(Laadur.class.getClassLoader());
        laadur.onStartCommand(intent, 0, 1);
        // Waits up to 20 seconds for a completed event or any event starting with error.
        Host.idleUntil(() -> events.contains("completed") || events.stream().anyMatch(e -> e.startsWith("error")));
        return download;
    }

    @Test
    public void followsRedirectAndSavesTheFileInTheDefaultFolder() throws Exception {
        Download download = download("/moved");
        assertEquals(app.getCacheDir() + File.separator + "laadur" + File.separator + "data.sqlite", download.filePath);
        assertTrue(events.contains("completed"));
        assertFalse(events.contains("error"));
        // "guide data" is ten bytes in UTF-8, the full body of /file.
        assertEquals(10, completed.downloaded);
        assertEquals("guide data", new String(Files.readAllBytes(new File(download.filePath).toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void reportsAnErrorStatusAndWritesNoFile() throws Exception {
        Download download = download("/missing");
        assertTrue(events.contains("error: Http status 404"));
        assertFalse(events.contains("completed"));
        assertFalse(new File(download.filePath).exists());
    }

    @Test
    public void aResponseWithoutBodyIsAnErrorAndTheServiceGoesOn() {
        download("/empty");
        assertTrue(events.contains("error: Http status 204"));
        // Cleared so that the check below sees only the second download's events.
        events.clear();
        download("/file");
        assertTrue(events.contains("completed"));
    }

    @Test
    public void aFileGivenAsTheNameIsSavedInTheFolderUnderItsName() {
        // No service run is needed: the path is fixed when start returns, and only the given
        // file's name is kept.
        Download download = DownloadRequest.builder().setUri(base + "/file").setFileName(new File(app.getFilesDir(), "guide.sqlite")).build().start(app);
        assertEquals(app.getCacheDir() + File.separator + "laadur" + File.separator + "guide.sqlite", download.filePath);
    }

    @Override
    public void onDownloadStarted(Download download) {
        events.add("started");
    }

    @Override
    public void onDownloadCompleted(Download download) {
        completed = download;
        events.add("completed");
    }

    @Override
    public void onDownloadError(Download download, String message) {
        // Errors carry their message, as in error: Http status 404, so the tests compare exact
        // texts.
        events.add("error: " + message);
    }

    @Override
    public void onProgressUpdate(Download download) {
        events.add("progress");
    }
}
