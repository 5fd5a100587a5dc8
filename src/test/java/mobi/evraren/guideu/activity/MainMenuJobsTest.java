/*
 * Tests the main menu. Its four buttons each open a screen titled "Guideu …" whose up item
 * finishes it. The language choice lists two languages, saves the picked one, restarts
 * MainActivity, and later screens load text in that language. Without languages, the language item
 * shows a toast, "about" opens a closable dialog and "feedback" starts a mail intent. startMain
 * needs data installed through a Host first, and it returns the MainActivity instance started in
 * place of the first one.
 */
package mobi.evraren.guideu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import mobi.evraren.guideu.Host;
import mobi.evraren.guideu.R;
import mobi.evraren.guideu.fragment.LangChoiceDialogFragment;
import mobi.evraren.guideu.util.SharedPrefsHelper;

@RunWith(RobolectricTestRunner.class)
public class MainMenuJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** With the data in place, MainActivity loads the languages and restarts once; returns the restarted screen, languages loaded. */
    static MainActivity startMain(Host host) {
        // This first instance finishes itself and starts a replacement. Its isFinishing is the
        // signal to wait for.
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.runUntil(first::isFinishing);
        // The restart intent is the next one the application recorded.
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        // the restarted screen asks the version, then loads the languages again (loader 6)
        host.runUntil(() -> main.getSupportLoaderManager().getLoader(6) != null
                && !main.getSupportLoaderManager().hasRunningLoaders());
        return main;
    }

    /** Opens the options panel as the menu key does and taps the item. */
    static void menu(MainActivity activity, int itemId) {
        // Acts as if the options panel chose the item with this id. The 0 passes no flags.
        activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, itemId, 0);
        // Idling runs whatever the item posted, such as showing a dialog fragment.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void menuButtonsOpenTheirScreensWithTitleAndUp() {
        Host host = new Host();
        host.installData();
        MainActivity main = startMain(host);
        // The three arrays run in parallel: index i pairs a button with the screen it should start
        // and that screen's title.
        int[] buttons = {R.id.btnExplore, R.id.btnEvents, R.id.btnNews, R.id.btnGeneralInfo};
        Class<?>[] screens = {ExploreActivity.class, EventActivity.class, NewsActivity.class, GeneralInfoActivity.class};
        String[] titles = {"Explore", "Events", "News", "General info"};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            Intent intent = shadowOf(app).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            BaseActivity screen = Robolectric.buildActivity((Class<BaseActivity>) screens[i], intent).setup().get();
            assertEquals("Guideu " + titles[i], screen.getSupportActionBar().getTitle().toString());
            // The up arrow is the android.R.id.home menu item.
            shadowOf(screen).clickMenuItem(android.R.id.home);
            // The title serves as the failure message, naming the screen that did not finish.
            assertTrue(titles[i], screen.isFinishing());
        }
    }

    @Test
    public void languageChoiceSavesRestartsAndLoadsDataInThatLanguage() {
        Host host = new Host();
        host.installData();
        MainActivity main = startMain(host);
        menu(main, R.id.menu_language);
        LangChoiceDialogFragment choice = (LangChoiceDialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("mobi.evraren.guideu.activity.TAG_LANGUAGES");
        ListView list = ((AlertDialog) choice.getDialog()).getListView();
        // Two languages come from the installed data.
        assertEquals(2, list.getAdapter().getCount());
        View english = list.getAdapter().getView(0, null, list);
        View ukrainian = list.getAdapter().getView(1, null, list);
        assertEquals("English", ((TextView) english.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Українська", ((TextView) ukrainian.findViewById(android.R.id.text1)).getText().toString());

        // Picks the Ukrainian row at position 1, passing 2 as its row id.
        list.performItemClick(ukrainian, 1, 2);
        shadowOf(Looper.getMainLooper()).idle();
        // The choice is saved before the restart, as its language code.
        assertEquals("uk", SharedPrefsHelper.getLanguageCode(app));
        // The menu screen finishes and starts a new MainActivity, which is built next from that
        // intent.
        assertTrue(main.isFinishing());
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        main = Robolectric.buildActivity(MainActivity.class, restart).setup().get();

        main.findViewById(R.id.btnGeneralInfo).performClick();
        GeneralInfoActivity info = Robolectric.buildActivity(GeneralInfoActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        host.runUntil(() -> info.findViewById(R.id.tvHeader) != null);
        // Texts that exist in Ukrainian show in Ukrainian.
        assertEquals("Ласкаво просимо до Івано-Франківська", ((TextView) info.findViewById(R.id.tvHeader)).getText().toString());
        // operative data has no Ukrainian text: the default language's
        assertEquals("The Town Hall tower is closed for visitors on Mondays.",
                ((TextView) info.findViewById(R.id.tvNotification)).getText().toString());
    }

    @Test
    public void menuWithoutLanguagesToastsAboutShowsDialogFeedbackSendsMail() {
        // A Host is made but no data is installed, so there are no languages.
        new Host();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        menu(main, R.id.menu_language);
        // Without languages, the language item shows this toast instead of the choice dialog.
        assertEquals(app.getString(R.string.err_languages_not_available), ShadowToast.getTextOfLatestToast());

        menu(main, R.id.menu_about);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(about.isShowing());
        assertEquals(app.getString(R.string.text_about),
                ((TextView) ((android.view.ViewGroup) shadowOf(about).getView()).getChildAt(1)).getText().toString());
        TextView close = about.getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Close", close.getText().toString());
        // The negative button labelled "Close" dismisses the dialog, as the later isShowing check
        // confirms.
        close.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(about.isShowing());

        menu(main, R.id.menu_feedback);
        Intent mail = shadowOf(app).getNextStartedActivity();
        // Feedback goes through ACTION_SENDTO with a mailto address and a fixed subject.
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getScheme());
        assertEquals("feedback@guideu.example", mail.getData().getSchemeSpecificPart());
        assertEquals("Guideu feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
