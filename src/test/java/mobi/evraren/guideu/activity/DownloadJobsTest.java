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
import android.support.v4.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import mobi.evraren.guideu.Host;
import mobi.evraren.guideu.database.DatabaseHelper;
import mobi.evraren.guideu.util.SharedPrefsHelper;
import mobi.evraren.guideu.util.Util;

@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static DialogFragment dialog(MainActivity activity, String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static void answer(MainActivity activity, int button) {
        ((AlertDialog) dialog(activity, "updateDialog").getDialog()).getButton(button).performClick();
    }

    @Test
    public void firstStartDownloadsDataAndResourcesThenRestartsOnce() {
        Host host = new Host();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.runUntil(() -> dialog(activity, "updateDialog") != null);
        answer(activity, DialogInterface.BUTTON_POSITIVE);

        host.runUntil(() -> SharedPrefsHelper.isResourcesDownloaded(app) && activity.isFinishing()
                && SharedPrefsHelper.getDBVersion(app) == 1);
        assertNull(dialog(activity, "com.obvara.touristroutes.TAG_PROGRESS_DIALOG"));
        DatabaseHelper db = new DatabaseHelper(app);
        assertTrue(db.openDataBase());
        String[] resources = db.getAllResources();
        db.close();
        for (String resource : resources) {
            assertTrue(resource, new File(Util.getResourceFolderPath(app), Util.convertToHash(resource)).length() > 0);
        }
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
    }

    @Test
    public void declineOnFirstStartClosesTheApp() {
        Host host = new Host();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.runUntil(() -> dialog(activity, "updateDialog") != null);
        answer(activity, DialogInterface.BUTTON_NEGATIVE);
        host.runUntil(activity::isFinishing);
        assertFalse(new File(Util.getDataDir(app), "data.sqlite").exists());
    }
}
