/*
 * Robolectric tests for the spot, event and POI detail screens. Each test installs data through
 * Host and builds the detail activity from an intent shaped like the one its caller sends. It then
 * idles the main looper via open and reads texts, contact rows and started intents off the
 * fragment container. The click helpers pull the next started intent from the application's
 * shadow, which consumes it, so each click is followed by one read. Host singletons are dropped
 * before and after every test, so no test sees another's state.
 */
package mobi.evraren.guideu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import mobi.evraren.guideu.Host;
import mobi.evraren.guideu.R;
import mobi.evraren.guideu.data.BaseDbObject;
import mobi.evraren.guideu.data.Event;
import mobi.evraren.guideu.data.POI;
import mobi.evraren.guideu.data.Spot;
import mobi.evraren.guideu.database.DatabaseHelper;

/** Jobs 13, 14, 16 and 17: spot detail, spot from a link, event detail, POI detail. */
@RunWith(RobolectricTestRunner.class)
public class DetailJobsTest {

    /**
     * The shadow of this application collects every activity start made during a test; the click
     * helpers read started intents from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs both before and after each test, so a test neither inherits nor leaves singleton state.
     */
    @Before
    @After
    public void forgetSingletons() {
        Host.forgetSingletons();
    }

    /**
     * Package-visible because EventJobsTest reuses it for list rows; it throws ClassCastException
     * if the id is not a TextView and NullPointerException if the id is absent.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Contact rows as shown: their texts in order. */
    private static String contacts(View root) {
        // Each child of the holder is one contact row whose tvHeader carries the shown text; rows
        // are joined with " | " in child order, so an empty holder gives "" and two rows give "a |
        // b".
        ViewGroup holder = (ViewGroup) root.findViewById(R.id.llContactsHolder);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < holder.getChildCount(); i++) {
            rows.append(i > 0 ? " | " : "").append(text(holder.getChildAt(i), R.id.tvHeader));
        }
        return rows.toString();
    }

    /**
     * Clicks the row at the given child index and returns the next intent the app started, or null
     * if the click started nothing; reading removes that intent, so a later call sees only newer
     * starts.
     */
    private Intent clickContact(View root, int row) {
        ((ViewGroup) root.findViewById(R.id.llContactsHolder)).getChildAt(row).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    /** The address row has no listener of its own: a tap on it reaches the contacts holder. */
    private Intent clickAddress(View root) {
        // The holder itself is clicked, not a row; the returned intent is null when the click only
        // finishes the activity, as in the spot-from-map case.
        root.findViewById(R.id.llContactsHolder).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    private static View open(BaseActivity activity) {
        // Idling the main looper runs posted work such as fragment transactions and view setup
        // before the container is read; without it the fragment's views may not exist yet.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.layout_fragment_container);
    }

    /**
     * Optional.get throws NoSuchElementException when no object has the id, so a missing id fails
     * the test here.
     */
    private static <T extends BaseDbObject> T byId(List<T> objects, int id) {
        return objects.stream().filter(o -> o.getObjectId() == id).findFirst().get();
    }

    /** The host's media framework: it knows a file descriptor by the content it reads, and the clip's media info. */
    private static void registerClip(File clip, int durationMs) throws IOException {
        // The transform turns any file descriptor into a key built from a hash of its whole
        // content plus the offset. A descriptor the app opens later on the same file therefore
        // maps to the same DataSource as the one registered below, even though it is a different
        // descriptor object.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                FileChannel channel = new FileInputStream(fd).getChannel();
                // The buffer is sized from the channel and cast to int, so the whole file is read
                // into memory at once; reading at position 0 leaves the channel's own position
                // untouched.
                ByteBuffer bytes = ByteBuffer.allocate((int) channel.size());
                channel.read(bytes, 0);
                return "content:" + Arrays.hashCode(bytes.array()) + "@" + offset;
            } catch (IOException e) {
                // Wrapped because the lambda cannot throw the checked IOException.
                throw new UncheckedIOException(e);
            }
        });
        try (FileInputStream in = new FileInputStream(clip)) {
            // Registers the clip's duration under the same content key, so the app's player sees a
            // length of durationMs, here 1000 ms, which the screen shows as "0:01".
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(in.getFD(), 0, clip.length()),
                    new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        }
    }

    @Test
    public void spotDetailShowsSpotContactsAndPlaysTheAudioGuide() throws IOException {
        new Host().installData();
        DatabaseHelper db = new DatabaseHelper(app);
        // The spot passed in the extra comes from the installed data, and its English audio URI
        // gives the file path whose content is registered.
        Spot spot = db.getSpotById(1);
        db.close();
        registerClip(new File(Uri.parse(spot.getAudio("en")).getPath()), 1000); // the stand-in's clip: a 1-second tone
        // as Android's player does, a call in the wrong state throws
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        // as the map's gallery and callout open it
        Intent intent = new Intent(app, SpotDetailActivity.class).putExtra("mobi.evraren.guideu.activity.EXTRA_EVENT", spot);
        // setup drives create, start, post-create, resume and visible, so the fragment is attached
        // before open idles the looper.
        SpotDetailActivity activity = Robolectric.buildActivity(SpotDetailActivity.class, intent).setup().get();
        View view = open(activity);

        assertEquals("Town Hall", text(view, R.id.spotName));
        assertTrue(text(view, R.id.spotInfo).startsWith("The Town Hall stands in the middle of Rynok Square."));
        // This spot has three images in the pager, and with them the page indicator is VISIBLE.
        assertEquals(3, ((ViewPager) view.findViewById(R.id.spotImage)).getAdapter().getCount());
        assertEquals(View.VISIBLE, view.findViewById(R.id.pagerIndicator).getVisibility());
        // Contact rows in order are address, site, mail and phone; rows 1 to 3 are clicked below,
        // while row 0 is the address.
        assertEquals("Rynok Square 4, Ivano-Frankivsk | www.example.org/town-hall | cityhall@example.org | +380342552000", contacts(view));
        assertEquals(Uri.parse("http://www.example.org/town-hall"), clickContact(view, 1).getData());
        Intent mail = clickContact(view, 2);
        // Action and data are joined into one string, so a mismatch in either shows both in the
        // failure message.
        assertEquals(Intent.ACTION_SENDTO + " " + Uri.fromParts("mailto", "cityhall@example.org", null), mail.getAction() + " " + mail.getData());
        Intent dial = clickContact(view, 3);
        assertEquals(Intent.ACTION_DIAL + " tel:+380342552000", dial.getAction() + " " + dial.getData());

        // audio guide: prepared, play / pause swaps the icon, progress moves while playing, completion resets
        assertEquals(View.VISIBLE, view.findViewById(R.id.audioPlayer).getVisibility());
        // The 1000 ms registered duration formats as "0:01".
        assertEquals("0:01", text(view, R.id.durationTextView));
        View play = view.findViewById(R.id.playButton);
        ImageView playIcon = (ImageView) view.findViewById(R.id.playButtonImage);
        ProgressBar progress = (ProgressBar) view.findViewById(R.id.progressBar);
        play.performClick();
        assertEquals(R.drawable.pause, shadowOf(playIcon.getDrawable()).getCreatedFromResId());
        // This is 600 ms into a 1000 ms clip; the check accepts 50 to 59, so a reading a little
        // short of 60 percent passes while 60 or more fails.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        int halfway = progress.getProgress();
        assertTrue(halfway >= 50 && halfway < 60);
        play.performClick();
        assertEquals(R.drawable.play, shadowOf(playIcon.getDrawable()).getCreatedFromResId());
        // While paused, 2000 ms of idling must leave the progress where it stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(halfway, progress.getProgress());
        play.performClick();
        // Resuming and idling another 1000 ms covers more than the roughly 400 ms left, so the
        // clip completes: progress reads 100, leftTextView reads "0:01" and the icon is back to
        // play.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(100, progress.getProgress());
        assertEquals("0:01", text(view, R.id.leftTextView));
        assertEquals(R.drawable.play, shadowOf(playIcon.getDrawable()).getCreatedFromResId());

        // the fragment's view made again (as on return from the back stack) has its player again
        FragmentManager fragments = activity.getSupportFragmentManager();
        // Detaching and attaching the same fragment destroys and recreates its view while keeping
        // the fragment; executePendingTransactions applies each step at once.
        Fragment fragment = fragments.findFragmentById(R.id.layout_fragment_container);
        fragments.beginTransaction().detach(fragment).commit();
        fragments.executePendingTransactions();
        fragments.beginTransaction().attach(fragment).commit();
        fragments.executePendingTransactions();
        // The view is looked up again because the old one was torn down on detach.
        view = open(activity);
        assertEquals(View.VISIBLE, view.findViewById(R.id.audioPlayer).getVisibility());
        assertEquals("0:01", text(view, R.id.durationTextView));

        // the address goes back to the map this screen was opened from
        clickAddress(view);
        // Opened with a spot extra, the address click finishes this screen instead of starting
        // another, so no intent is checked.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void spotFromLinkLoadsTheSpotAndUnknownIdGoesToMainScreen() {
        Host host = new Host();
        host.installData();
        // The last path segment, 3, is the spot id; setClass routes the VIEW intent straight to
        // this activity.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("guideu://spot/3")).setClass(app, SpotDetailActivity.class);
        SpotDetailActivity activity = Robolectric.buildActivity(SpotDetailActivity.class, link).setup().get();
        // The spot loads after setup, so the test waits for the spot's views before reading them.
        host.runUntil(() -> activity.findViewById(R.id.spotName) != null);
        View view = open(activity);
        assertEquals("Art Museum", activity.getSupportActionBar().getTitle().toString());
        assertEquals("Art Museum", text(view, R.id.spotName));
        assertEquals("Sheptytskoho Square 8, Ivano-Frankivsk | artmuseum@example.org | +380342752131", contacts(view));
        // With this spot the audio player is GONE, unlike with spot 1 above.
        assertEquals(View.GONE, view.findViewById(R.id.audioPlayer).getVisibility());
        // opened from a link, the address opens a new map with the spot
        Intent map = clickAddress(view);
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        // The map receives the spot itself in EXTRA_SPOT, checked by its id 3.
        assertEquals(3, ((Spot) map.getSerializableExtra(MapActivity.EXTRA_SPOT)).getObjectId());
        // Up opens Explore
        shadowOf(activity).clickMenuItem(android.R.id.home);
        // Up from a link-opened spot starts ExploreActivity.
        assertEquals(ExploreActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // an unknown id, or a last segment that is no id
        for (String data : new String[] {"guideu://spot/99", "guideu://spot/town-hall"}) {
            // Reset each round, so the latest toast is this round's and not the previous one's.
            ShadowToast.reset();
            // Both data strings fail: 99 matches no spot, and "town-hall" is no number.
            Intent unknown = new Intent(Intent.ACTION_VIEW, Uri.parse(data)).setClass(app, SpotDetailActivity.class);
            SpotDetailActivity failed = Robolectric.buildActivity(SpotDetailActivity.class, unknown).setup().get();
            // Waits until the failed screen finishes before reading its toast and the started
            // MainActivity.
            host.runUntil(failed::isFinishing);
            assertEquals(app.getString(R.string.err_failed_to_load_data), ShadowToast.getTextOfLatestToast());
            assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void eventDetailShowsEventAndItsAddressOpensTheMap() {
        new Host().installData();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.9221 - 0.027); // 3.0 km south of the jazz evening
        here.setLongitude(24.7135);
        here.setTime(System.currentTimeMillis());
        // Feeds the location to the shadow LocationManager; 0.027 degrees of latitude is about
        // 0.027 × 111.2 km ≈ 3.0 km, shown as "(3.0 km)".
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(here);
        // Event 12 comes from all events in the database; byId fails the test if it is missing.
        Event event = byId(new DatabaseHelper(app).getAllEvents(), 12);
        // as the events list opens it
        Intent intent = new Intent(app, EventDetailActivity.class).putExtra("mobi.evraren.guideu.activity.EXTRA_EVENT", event);
        EventDetailActivity activity = Robolectric.buildActivity(EventDetailActivity.class, intent).setup().get();
        View view = open(activity);
        assertEquals("Jazz evening", text(view, R.id.spotName));
        // The time text begins with a date that depends on today, so only its ending is checked.
        assertTrue(text(view, R.id.tvTime).endsWith(" 19:00"));
        assertEquals("(3.0 km)", text(view, R.id.tvDistance));
        assertEquals("Nezalezhnosti St 9, Ivano-Frankivsk", text(view, R.id.tvAddress));
        assertEquals(1, ((ViewPager) view.findViewById(R.id.spotImage)).getAdapter().getCount());
        assertEquals("Local jazz trio at the Nezalezhnosti street stage.", text(view, R.id.spotInfo));
        assertEquals("www.example.org/jazz", contacts(view));
        // The third-line holder carries the address; clicking it starts MapActivity with the event
        // in EXTRA_EVENT.
        view.findViewById(R.id.llThirdLineHolder).performClick();
        Intent map = shadowOf(app).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(12, ((Event) map.getSerializableExtra(MapActivity.EXTRA_EVENT)).getObjectId());
    }

    @Test
    public void poiDetailShowsThePoi() {
        new Host().installData();
        // POI 24 is picked from all POIs and passed as EXTRA_POI, the extra this screen reads.
        POI poi = byId(new DatabaseHelper(app).getAllPOIs(), 24);
        // as the map's POI callout opens it
        Intent intent = new Intent(app, POIDetailActivity.class).putExtra("mobi.evraren.guideu.activity.EXTRA_POI", poi);
        POIDetailActivity activity = Robolectric.buildActivity(POIDetailActivity.class, intent).setup().get();
        View view = open(activity);
        assertEquals("Local History Museum", text(view, R.id.spotName));
        assertEquals("The regional museum of local history.", text(view, R.id.spotInfo));
        // The time text varies, so only that it is present is checked.
        assertFalse(text(view, R.id.tvTime).isEmpty());
        assertEquals(1, ((ViewPager) view.findViewById(R.id.spotImage)).getAdapter().getCount());
        assertEquals("Halytska St 4A, Ivano-Frankivsk | www.example.org/museum | museum@example.org | +380342750000", contacts(view));
    }
}
