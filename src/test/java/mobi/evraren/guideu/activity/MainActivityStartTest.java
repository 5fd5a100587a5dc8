/*
 * Checks the very first start of the app: without installing any data first, MainActivity shows
 * the main menu fragment with its view and opens the update question dialog.
 */
package mobi.evraren.guideu.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mobi.evraren.guideu.GuideuApplication;
import mobi.evraren.guideu.fragment.MainMenuFragment;
import mobi.evraren.guideu.fragment.UpdateDialogFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Test
    public void firstStartShowsMenuAndAsksToDownload() {
        // Robolectric must be running the app's own GuideuApplication, not a default Application.
        assertTrue(RuntimeEnvironment.getApplication() instanceof GuideuApplication);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling lets the fragment transactions and the dialog show before the lookups.
        shadowOf(Looper.getMainLooper()).idle();

        Fragment menu = activity.getSupportFragmentManager().findFragmentByTag("mobi.evraren.guideu.activity.FRAGMENT_TAG_MAIN_MENU");
        assertTrue(menu instanceof MainMenuFragment);
        assertNotNull(menu.getView());
        Fragment question = activity.getSupportFragmentManager().findFragmentByTag("updateDialog");
        assertTrue(question instanceof UpdateDialogFragment);
        // The dialog must be on screen, not just added as a fragment.
        assertTrue(((UpdateDialogFragment) question).getDialog().isShowing());
    }
}
