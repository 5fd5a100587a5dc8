/*
 * Tests the general-info screen against data installed by a fresh Host. One test checks the texts,
 * an image pager whose first page is a video link followed by images, and a list of contact rows
 * that dial numbers. The other edits the installed SQLite file before opening the screen, removing
 * all images and giving the screen a header with no video, so the image area disappears.
 */
package mobi.evraren.guideu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import mobi.evraren.guideu.Host;
import mobi.evraren.guideu.R;
import mobi.evraren.guideu.util.DataDownloadHelper;
import mobi.evraren.guideu.util.Util;

@RunWith(RobolectricTestRunner.class)
public class GeneralInfoJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
        host.installData();
    }

    /**
     * Content views exist only after the data loads, so the wait is for the header view to be
     * created, not for a text.
     */
    private GeneralInfoActivity open() {
        GeneralInfoActivity info = Robolectric.buildActivity(GeneralInfoActivity.class,
                new Intent(app, GeneralInfoActivity.class)).setup().get();
        host.runUntil(() -> info.findViewById(R.id.tvHeader) != null);
        return info;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void generalInfoShowsTextsVideoImagesAndNumbers() {
        GeneralInfoActivity info = open();
        // The action bar title is "Guideu " followed by the screen name.
        assertEquals("Guideu General info", info.getSupportActionBar().getTitle().toString());
        assertEquals("Welcome to Ivano-Frankivsk", text(info.getWindow().getDecorView(), R.id.tvHeader));
        assertTrue(text(info.getWindow().getDecorView(), R.id.tvText).startsWith("Ivano-Frankivsk was founded in 1662"));
        assertEquals("The Town Hall tower is closed for visitors on Mondays.", text(info.getWindow().getDecorView(), R.id.tvNotification));

        // video page first, then the two images
        ViewPager pager = (ViewPager) info.findViewById(R.id.routeImage);
        assertEquals(View.VISIBLE, info.findViewById(R.id.flImagesHolder).getVisibility());
        // Three pages: the video page and then the two images.
        assertEquals(3, pager.getAdapter().getCount());
        // This adapter returns the page views themselves, not fragments: a RelativeLayout for the
        // video and an ImageView for each image.
        View video = (View) pager.getAdapter().instantiateItem(pager, 0);
        ImageView image = (ImageView) pager.getAdapter().instantiateItem(pager, 1);
        assertTrue(video instanceof RelativeLayout);
        // the play icon sits centred at its own size
        video.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY));
        video.layout(0, 0, 480, 360);
        // Child 1 of the video page is taken to be the play icon.
        ImageView play = (ImageView) ((ViewGroup) video).getChildAt(1);
        int playHeight = play.getDrawable().getIntrinsicHeight();
        // Centred vertically at its own height: if the icon were 48 px tall, it would sit at top
        // (360 - 48) / 2 = 156 with height 48.
        assertEquals((360 - playHeight) / 2 + " " + playHeight, play.getTop() + " " + play.getHeight());
        // A 4:3 bitmap means the server image replaced any placeholder.
        host.runUntil(() -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() * 3
                        == ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight() * 4);
        video.performClick();
        // A tap on the video page opens its link in a browser via ACTION_VIEW.
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.org/video/ivano-frankivsk", browser.getDataString());

        ViewGroup numbers = (ViewGroup) info.findViewById(R.id.llContactsHolder);
        // Five contact rows. The last one carries the tourist information number.
        assertEquals(5, numbers.getChildCount());
        View last = numbers.getChildAt(4);
        assertEquals("Tourist information", text(last, R.id.tvHeader));
        assertEquals("+380342502474", text(last, R.id.tvText2));
        numbers.getChildAt(0).performClick();
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // ACTION_DIAL opens the dialer with "tel:112" and places no call.
        assertEquals("tel:112", dial.getDataString());
    }

    @Test
    public void noImagesAndNoVideoHidesTheImageArea() {
        // Opens the installed data file read-write, at Util.getDataDir plus
        // DataDownloadHelper.DATA_FILE_NAME.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                new File(Util.getDataDir(app), DataDownloadHelper.DATA_FILE_NAME).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("DELETE FROM general_text_images");
        // Replaces the header JSON with one that has only a header and a text.
        db.execSQL("UPDATE general_text_languages SET content = ? WHERE general_text_id = 1",
                new Object[] {"{\"header\":\"Welcome\",\"text\":\"No pictures\"}"});
        // Closed before the screen opens, so the screen reads the changed rows.
        db.close();
        GeneralInfoActivity info = open();
        assertEquals("Welcome", text(info.getWindow().getDecorView(), R.id.tvHeader));
        // GONE, not INVISIBLE, so the empty image area takes no space.
        assertEquals(View.GONE, info.findViewById(R.id.flImagesHolder).getVisibility());
    }
}
