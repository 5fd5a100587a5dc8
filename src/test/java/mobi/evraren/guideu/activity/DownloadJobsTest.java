/*
 * Robolectric tests for the data download and update flow that MainActivity runs at start. Each
 * test sets up Host, may install data and steer the server with Host.control, then builds
 * MainActivity. It waits for the "updateDialog" fragment, answers it and passes host.runUntil the
 * condition that marks the end state. End states are read from SharedPrefsHelper (resources
 * downloaded, database version), from files under the data and resource folders, and from the next
 * started intent, a MainActivity restart. answer expects the update dialog to exist, so each call
 * follows a wait for it.
 */
package mobi.evraren.guideu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import mobi.evraren.guideu.Host;
import mobi.evraren.guideu.R;
import mobi.evraren.guideu.database.DatabaseHelper;
import mobi.evraren.guideu.util.SharedPrefsHelper;
import mobi.evraren.guideu.util.Util;

@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns null when no fragment carries the tag, which the waits and assertNull checks rely
     * on.
     */
    private static DialogFragment dialog(MainActivity activity, String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The download error dialog, once it shows. */
    private AlertDialog errorDialog() {
        // Only the latest AlertDialog is looked at, and it counts only while showing and titled
        // with title_error; anything else gives null, so a wait on errorDialog() != null ends once
        // the error dialog shows.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        boolean isError = dialog != null && dialog.isShowing() && app.getString(R.string.title_error).equals(shadowOf(dialog).getTitle().toString());
        return isError ? dialog : null;
    }

    /**
     * Throws NullPointerException if the update dialog is missing, which is why every caller waits
     * for it first.
     */
    private static void answer(MainActivity activity, int button) {
        ((AlertDialog) dialog(activity, "updateDialog").getDialog()).getButton(button).performClick();
    }

    @Test
    public void firstStartDownloadsDataAndResourcesThenRestartsOnce() {
        Host host = new Host();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.runUntil(() -> dialog(activity, "updateDialog") != null);
        answer(activity, DialogInterface.BUTTON_POSITIVE);

        // The download counts as done only when all three hold together: resources marked
        // downloaded, the screen finishing for its restart, and stored database version 1.
        host.runUntil(() -> SharedPrefsHelper.isResourcesDownloaded(app) && activity.isFinishing()
                && SharedPrefsHelper.getDBVersion(app) == 1);
        // The progress dialog must be gone once the download has ended.
        assertNull(dialog(activity, "com.obvara.touristroutes.TAG_PROGRESS_DIALOG"));
        DatabaseHelper db = new DatabaseHelper(app);
        assertTrue(db.openDataBase());
        String[] resources = db.getAllResources();
        db.close();
        // Every resource listed in the database must be stored under the hash of its name in the
        // resource folder as a non-empty file; the resource string is the failure message.
        for (String resource : resources) {
            assertTrue(resource, new File(Util.getResourceFolderPath(app), Util.convertToHash(resource)).length() > 0);
        }
        assertTrue(new File(Util.getDbPath(app, "mapcache.sqlite")).length() > 0);
        // The finished screen starts MainActivity again.
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
    }

    @Test
    public void recreatedDuringTheDownloadGoesOnWithIt() {
        Host host = new Host();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        host.runUntil(() -> dialog(screen.get(), "updateDialog") != null);
        answer(screen.get(), DialogInterface.BUTTON_POSITIVE);
        // Idling lets the accepted download start before the screen is recreated.
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity activity = screen.recreate().get(); // e.g. the system's language changed
        // The recreated screen reaches the same end without a new update dialog, so the download
        // carried on instead of asking again.
        host.runUntil(() -> SharedPrefsHelper.isResourcesDownloaded(app) && activity.isFinishing());
        assertNull(dialog(activity, "updateDialog"));
        assertEquals(1, SharedPrefsHelper.getDBVersion(app));
    }

    @Test
    public void declineOnFirstStartClosesTheApp() {
        Host host = new Host();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.runUntil(() -> dialog(activity, "updateDialog") != null);
        answer(activity, DialogInterface.BUTTON_NEGATIVE);
        host.runUntil(activity::isFinishing);
        // Declining on first start leaves no data.sqlite in the data directory.
        assertFalse(new File(Util.getDataDir(app), "data.sqlite").exists());
    }

    @Test
    public void laterStartAsksForNewerDataAndUpdatesOnAccept() {
        Host host = new Host();
        host.installData();
        Host.control("version=2%0A"); // the version as a line of text
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.runUntil(() -> dialog(activity, "updateDialog") != null);
        answer(activity, DialogInterface.BUTTON_POSITIVE);

        // Accepting moves the stored version to 2 and finishes the screen for its restart.
        host.runUntil(() -> SharedPrefsHelper.getDBVersion(app) == 2 && activity.isFinishing());
        assertTrue(new File(Util.getDataDir(app), "data.sqlite").exists());
        // The .bk file goes only some time after the new data.sqlite is in place, so this is a
        // wait, not an immediate check.
        host.runUntil(() -> !new File(Util.getDataDir(app), "data.sqlite.bk").exists());
    }

    @Test
    public void laterStartGoesOnWhenUpdateDeclinedOrServerUnreachable() throws Exception {
        Host host = new Host();
        host.installData();
        Host.control("version=2");
        MainActivity declined = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.runUntil(() -> dialog(declined, "updateDialog") != null);
        answer(declined, DialogInterface.BUTTON_NEGATIVE);
        // Declining closes the dialog while the screen stays open and the version stays 1.
        host.runUntil(() -> dialog(declined, "updateDialog") == null);
        assertFalse(declined.isFinishing());
        assertEquals(1, SharedPrefsHelper.getDBVersion(app));

        // an answer that is no version number (an error page) goes on as well
        Host.control("version=%3Chtml%3EService%20unavailable%3C%2Fhtml%3E");
        MainActivity errorPage = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With a version that is no number, the screen goes on and restarts without showing the
        // update dialog.
        host.runUntil(errorPage::isFinishing);
        assertNull(dialog(errorPage, "updateDialog"));
        // Singletons are dropped, so the offline start below does not reuse state left by the two
        // screens before it.
        Host.forgetSingletons();

        Host.stopServer();
        MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the languages load from the data present, which restarts the screen once
        host.runUntil(offline::isFinishing);
        assertNull(dialog(offline, "updateDialog"));
    }

    @Test
    public void failedDownloadDeletesBrokenFileAndOffersRetry() {
        Host host = new Host();
        // fail_db=garbage makes the database download fail on first start.
        Host.control("fail_db=garbage");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.runUntil(() -> dialog(activity, "updateDialog") != null);
        answer(activity, DialogInterface.BUTTON_POSITIVE);

        // Waits for both the error dialog and the removal of the broken data.sqlite.
        host.runUntil(() -> errorDialog() != null && !new File(Util.getDataDir(app), "data.sqlite").exists());
        AlertDialog error = errorDialog();
        assertEquals(app.getString(R.string.err_database_download_failed), shadowOf(error).getMessage().toString());
        assertNull(dialog(activity, "com.obvara.touristroutes.TAG_PROGRESS_DIALOG"));

        // Failure is switched off before the retry, so the positive button's new attempt runs
        // through to the full download.
        Host.control("fail_db=off");
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.runUntil(() -> SharedPrefsHelper.isResourcesDownloaded(app) && activity.isFinishing());
    }

    @Test
    public void failedUpdateRestoresBackupAndCancelKeepsTheApp() {
        Host host = new Host();
        host.installData();
        // version=2 asks for an update, and fail_db=500 makes its database download fail.
        Host.control("version=2&fail_db=500");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.runUntil(() -> dialog(activity, "updateDialog") != null);
        answer(activity, DialogInterface.BUTTON_POSITIVE);

        host.runUntil(() -> errorDialog() != null);
        DatabaseHelper db = new DatabaseHelper(app);
        assertTrue(db.openDataBase());
        // Five spots mean the installed data was restored and still opens.
        assertEquals(5, db.getAllSpots().size());
        db.close();
        // Cancel on the error dialog keeps the app running with the restored data.
        errorDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(errorDialog());
        // the app goes on with the restored data: the languages load and the screen restarts once
        host.runUntil(activity::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, SharedPrefsHelper.getDBVersion(app));
    }
}
