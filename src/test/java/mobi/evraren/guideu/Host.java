package mobi.evraren.guideu;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.Filterable;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obvara.laadur.Laadur;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import mobi.evraren.guideu.database.DatabaseHelper;
import mobi.evraren.guideu.service.ResourceDownloadService;
import mobi.evraren.guideu.util.DataDownloadHelper;
import mobi.evraren.guideu.util.LocationWatcher;
import mobi.evraren.guideu.util.SharedPrefsHelper;
import mobi.evraren.guideu.util.Util;

/**
 * Test helper: does the host's part for the app under Robolectric (runs the services it starts,
 * connects the Laadur service it binds, idles the main looper) and runs the guide server
 * stand-in (stubs/server) on this machine.
 */
public final class Host {

    public static final String SERVER = "http://localhost:8765";
    private static Process server;

    private ServiceController<Laadur> laadur;
    private int startId = 1;

    /** Registers a real Laadur for the app's bindService, and forgets earlier tests' statics. */
    public Host() {
        startServer();
        control("version=1&fail_db=off");
        Application app = RuntimeEnvironment.getApplication();
        laadur = Robolectric.buildService(Laadur.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Laadur.class), laadur.get().onBind(null));
        forgetSingletons();
    }

    /** Forgets what the app keeps in statics, so that no test sees an earlier test's app. */
    public static void forgetSingletons() {
        setStatic(Util.class, "dbLanguages", null);
        setStatic(LocationWatcher.class, "instance", null);
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
    }

    /** Idles the main looper and runs the started services until the condition holds. */
    public void runUntil(BooleanSupplier condition) {
        idleUntil(() -> {
            runStartedServices();
            return condition.getAsBoolean();
        });
    }

    /** Runs the adapter's filter with the text and idles until it has published its results. */
    public static void filter(Filterable adapter, String text) {
        AtomicBoolean done = new AtomicBoolean();
        adapter.getFilter().filter(text, count -> done.set(true));
        idleUntil(done::get);
    }

    /** Idles the main looper until the condition holds, while the app's other threads work. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting");
    }

    private void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // as Android's ActivityThread does before it hands a service its intent
            intent.setExtrasClassLoader(Laadur.class.getClassLoader());
            if (intent.getExtras() == null) {
                continue; // Robolectric lists the bindService intent too: binding starts no command
            } else if (Laadur.class.getName().equals(intent.getComponent().getClassName())) {
                laadur.get().onStartCommand(intent, 0, startId++);
            } else {
                Robolectric.buildService(ResourceDownloadService.class, intent).create().startCommand(0, startId++);
            }
        }
    }

    /** Puts the server's data in place as a finished first start leaves it (database, version, resources). */
    public void installData() {
        Application app = RuntimeEnvironment.getApplication();
        File db = new File(Util.getDataDir(app), DataDownloadHelper.DATA_FILE_NAME);
        fetch(app.getString(R.string.url_get_db), db);
        SharedPrefsHelper.setDBVersion(app, 1);
        DatabaseHelper helper = new DatabaseHelper(app);
        assertTrue(helper.openDataBase());
        String[] resources = helper.getAllResources();
        helper.close();
        Intent intent = new Intent(app, ResourceDownloadService.class);
        intent.putExtra(ResourceDownloadService.EXTRA_DB_RESOURCE_PATHS, resources);
        intent.putExtra(ResourceDownloadService.EXTRA_RESOURCE_FOLDER_CONTENT, new String[] {});
        app.startService(intent);
        final File folder = Util.getResourceFolderPath(app);
        runUntil(() -> folder.list() != null && folder.list().length >= resources.length);
        SharedPrefsHelper.setResourcesDownloaded(app, true);
    }

    /** Sets the stand-in server's answers, e.g. "version=2" or "fail_db=500". */
    public static void control(String query) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(SERVER + "/control?" + query).openConnection();
            c.setRequestMethod("POST");
            assertTrue(c.getResponseCode() == 200);
            c.disconnect();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static void fetch(String url, File to) {
        try (InputStream in = new URL(url).openStream()) {
            to.getParentFile().mkdirs();
            java.nio.file.Files.copy(in, to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Starts the server stand-in once for this test run, unless one is already answering. */
    public static synchronized void startServer() {
        if (server != null || answers()) {
            return;
        }
        try {
            Process started = new ProcessBuilder("python3", "stubs/server/server.py", "--quiet", "--base-url", SERVER)
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            server = started;
            Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
            long end = System.currentTimeMillis() + 15000;
            while (!answers()) {
                if (System.currentTimeMillis() > end) {
                    fail("guide server stand-in did not start");
                }
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Stops the server stand-in this run started, so that the app finds it unreachable. */
    public static synchronized void stopServer() throws InterruptedException {
        if (server == null) {
            return; // started by hand: left running
        }
        server.destroy();
        server.waitFor();
        server = null;
    }

    private static boolean answers() {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(SERVER + "/db/version").openConnection();
            c.setConnectTimeout(500);
            return c.getResponseCode() == 200;
        } catch (IOException e) {
            return false;
        }
    }

    public static void setStatic(Class<?> cls, String name, Object value) {
        try {
            Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
