/*
 * Robolectric tests drive the Explore screen's two pager pages (routes and spots), the route and
 * spot detail screens and the full-screen image viewer, checking list rows, action bar items,
 * search filtering, the must-see spinner and the intents that taps start. Each test starts from
 * data that a fresh Host installs in setUp, and tearDown calls Host.forgetSingletons after it.
 * Helpers find views by walking the window's decor view, and most first idle the main looper so
 * posted UI work has run. Asynchronous list loads and image downloads are awaited by handing a
 * condition to host.runUntil. Steps within a test depend on each other, since later ones rely on
 * the page, search or filter state that earlier ones left behind.
 */
package mobi.evraren.guideu.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.widget.SearchView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import mobi.evraren.guideu.Host;
import mobi.evraren.guideu.R;
import mobi.evraren.guideu.data.Route;
import mobi.evraren.guideu.data.Spot;
import mobi.evraren.guideu.database.DatabaseHelper;
import mobi.evraren.guideu.util.Util;

/** Jobs 6, 7, 8 and 20: Explore (routes and spots tabs), route detail, full-screen images. */
@RunWith(RobolectricTestRunner.class)
public class ExploreJobsTest {

    /**
     * The Robolectric application, used to build intents, read strings and check started
     * activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;

    @Before
    public void setUp() {
        // A new Host for every test, so no test reuses another's instance.
        host = new Host();
        // Data goes in before any screen is built, because every test here reads routes, spots or
        // images from it.
        host.installData();
    }

    @After
    public void tearDown() {
        // Runs after every test, whether it passed or failed.
        Host.forgetSingletons();
    }

    private ExploreActivity explore() {
        // setup() takes the activity through create, start, resume and visible.
        ExploreActivity activity = Robolectric.buildActivity(ExploreActivity.class, new Intent(app, ExploreActivity.class)).setup().get();
        // Routes must reach exactly two rows, while spots only need to be non-empty, because the
        // spots count also includes section header rows and changes with the filter.
        host.runUntil(() -> list(activity, 0).getCount() == 2 && list(activity, 1).getCount() > 0);
        return activity;
    }

    private static ListView list(ExploreActivity activity, int page) {
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", so page 0
        // is the routes list and page 1 is the spots list. The page's fragment must already exist,
        // or getView is called on null.
        View view = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager_events + ":" + page).getView();
        return (ListView) view.findViewById(R.id.lvListView);
    }

    /** Each row as the list shows it: its texts joined with "|". */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each row is built fresh with a null convertView, so rows that are off screen or
            // recycled are read the same way.
            rows.add(texts(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    private static String texts(View view) {
        // Any TextView subclass counts as a leaf and gives its own text without descending
        // further.
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder b = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String t = texts(((ViewGroup) view).getChildAt(i));
                // A "|" goes in only between two non-empty texts. For example, children "Old Town
                // Walk", "", "4 spots" give "Old Town Walk|4 spots", with no doubled or leading
                // separator.
                b.append(b.length() > 0 && !t.isEmpty() ? "|" : "").append(t);
            }
        }
        // A view that is neither a TextView nor a ViewGroup, such as an ImageView, contributes "".
        return b.toString();
    }

    /**
     * Depth-first search in child order: the root itself is returned if it matches, otherwise the
     * first match among its descendants, or null if there is none.
     */
    static <T extends View> T find(View root, Class<T> cls) {
        if (cls.isInstance(root)) {
            return cls.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View bar(ExploreActivity activity, int id) {
        // Idles first so that posted work, such as action bar item changes after a tab switch, has
        // run. A null result is how tests check that an item is absent.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getWindow().getDecorView().findViewById(id);
    }

    private static Spinner spinner(ExploreActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the first Spinner in the window or null. The tests read null as "the must-see
        // filter is not offered".
        return find(activity.getWindow().getDecorView(), Spinner.class);
    }

    /** Taps the action bar tab with this title. */
    private static void clickTab(ExploreActivity activity, String title) {
        ArrayList<View> found = new ArrayList<View>();
        // FIND_VIEWS_WITH_TEXT matches any view whose text contains the title, ignoring case, so
        // the loop below keeps only exact matches.
        activity.getWindow().getDecorView().findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            // Every match is cast to TextView. The click goes to the parent because the tab's
            // label sits inside the clickable tab view.
            if (title.contentEquals(((TextView) view).getText())) {
                ((View) view.getParent()).performClick();
            }
        }
        // Idling lets the tab selection reach the pager before the caller reads its current page.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the action bar's search (unless open) and types the text into it. */
    private static void search(ExploreActivity activity, String text) {
        SearchView searchView = find(activity.getWindow().getDecorView(), SearchView.class);
        // Looks the view up a second time after the click, because the search field appears only
        // when the menu item expands.
        if (searchView == null || !searchView.isShown()) {
            bar(activity, R.id.menu_search).performClick();
            searchView = find(activity.getWindow().getDecorView(), SearchView.class);
        }
        // Setting the text of the search field's EditText is the only input. No submit action is
        // sent.
        find(searchView, EditText.class).setText(text);
    }

    /** Taps the action bar's up arrow, which closes an open search. */
    private static void closeSearch(ExploreActivity activity) {
        // Climbs two levels above the home icon to the group that holds the action bar's home and
        // up views, then clicks whichever children are currently shown.
        ViewGroup upGoer = (ViewGroup) bar(activity, android.R.id.home).getParent().getParent();
        for (int i = 0; i < upGoer.getChildCount(); i++) {
            if (upGoer.getChildAt(i).isShown()) {
                upGoer.getChildAt(i).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Bitmap shown(ImageView view) {
        // Returns null for no drawable or for any drawable that is not a BitmapDrawable.
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    /** Whether the view shows the image downloaded from the server under this name. */
    static boolean shows(ImageView view, String name) {
        // Builds the same key the downloaded image is stored under: Util.filenameToUri applied to
        // Host.SERVER + "/res/" + name.
        String uri = Util.filenameToUri(RuntimeEnvironment.getApplication(), Host.SERVER + "/res/" + name);
        // True only when a bitmap is shown and one of the memory-cache bitmaps for that URI equals
        // it. A view still showing nothing, or another image, gives false.
        return shown(view) != null && MemoryCacheUtil.findCachedBitmapsForImageUri(uri, ImageLoader.getInstance().getMemoryCache()).contains(shown(view));
    }

    @Test
    public void routesTabListsRoutesSearchesByNameAndOpensTheMap() {
        ExploreActivity activity = explore();
        ListView routes = list(activity, 0);
        // Each row joins name, spot count, length and duration as texts() produces them.
        assertEquals(List.of("Old Town Walk|4 spots|1.9 km|0 h 45 min", "To the City Lake|2 spots|2.6 km|1 h 10 min"), rows(routes));
        ImageView icon = (ImageView) routes.getChildAt(0).findViewById(R.id.icon);
        // getChildAt(0) relies on the list having laid out its first row.
        host.runUntil(() -> shows(icon, "route1_1.png"));

        bar(activity, R.id.menu_map).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        // Started from the routes tab, the map gets no extras, so no route or spot is passed to
        // it.
        assertNull(map.getExtras());

        // Uppercase "LAKE" still finds "To the City Lake", so the route search ignores case.
        search(activity, "LAKE");
        host.runUntil(() -> routes.getCount() == 1);
        assertEquals("To the City Lake", ((Route) routes.getItemAtPosition(0)).getName());
        closeSearch(activity);
        // Closing the search brings back the full list of two routes.
        host.runUntil(() -> routes.getCount() == 2);
        assertNull(spinner(activity)); // the must-see spinner stays off the routes tab
    }

    @Test
    public void spotsTabHasSectionsSearchWithHighlightAndMustSeeFilter() {
        ExploreActivity activity = explore();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager_events);
        // The spinner is absent on the routes tab before any switch.
        assertNull(spinner(activity));
        clickTab(activity, "Spots");
        // A tab tap moves the pager, which is the tab-to-page direction. The setCurrentItem call
        // below checks the page-to-tab direction.
        assertEquals(1, pager.getCurrentItem());
        // On the spots tab the map item leaves the action bar and the spinner appears.
        assertNull(bar(activity, R.id.menu_map));
        assertNotNull(spinner(activity));
        pager.setCurrentItem(0); // as a swipe ends
        assertEquals(0, activity.getSupportActionBar().getSelectedNavigationIndex());
        assertNotNull(bar(activity, R.id.menu_map));
        assertNull(spinner(activity));
        // Back to spots, where the remaining steps run.
        clickTab(activity, "Spots");

        ListView spots = list(activity, 1);
        // Spots are sorted by name, each preceded by a header row of its initial letter: nine rows
        // for five spots.
        assertEquals(List.of("A", "Art Museum", "C", "Cathedral of the Holy Resurrection", "City Lake", "P", "Potocki Palace", "T", "Town Hall"), rows(spots));

        spinner(activity).setSelection(1);
        // Spinner position 1 leaves three spots. Headers whose spots are gone (A, P) go too, which
        // gives five rows.
        host.runUntil(() -> spots.getCount() == 5);
        assertEquals(List.of("C", "Cathedral of the Holy Resurrection", "City Lake", "T", "Town Hall"), rows(spots));

        search(activity, "aL");
        // "aL" matches Cathedral and Town Hall but not City Lake, so the search works on top of
        // the must-see filter: two spots plus two headers.
        host.runUntil(() -> spots.getCount() == 4);
        assertEquals(List.of("C", "Cathedral of the Holy Resurrection", "T", "Town Hall"), rows(spots));
        // Row 3 is the "Town Hall" name row, whose view is itself a TextView with styled text.
        Spanned name = (Spanned) ((TextView) spots.getAdapter().getView(3, null, spots)).getText();
        ForegroundColorSpan[] spans = name.getSpans(0, name.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        assertEquals(6, name.getSpanStart(spans[0]));
        // The highlight covers the match ignoring case. In "Town Hall", 'a' sits at index 6, so
        // the span runs from 6 up to 8 (exclusive).
        assertEquals(8, name.getSpanEnd(spans[0]));

        closeSearch(activity);
        // Closing the search keeps the spinner, and the must-see filter stays applied, as the five
        // rows show.
        assertNotNull(spinner(activity));
        host.runUntil(() -> spots.getCount() == 5);
        spinner(activity).setSelection(0);
        // Selecting position 0 again brings back all nine rows.
        host.runUntil(() -> spots.getCount() == 9);

        // Town Hall is the last of the nine rows.
        int townHall = 8;
        spots.performItemClick(spots.getAdapter().getView(townHall, null, spots), townHall, spots.getItemIdAtPosition(townHall));
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        // The tapped spot travels to the map as a serializable extra. Here it is spot 1.
        assertEquals(1, ((Spot) map.getSerializableExtra(MapActivity.EXTRA_SPOT)).getObjectId());
    }

    @Test
    public void recreatedBeforeTheListsArriveStillShowsThem() throws ReflectiveOperationException {
        // Created and started only, not resumed, so the pager has had no layout and has made no
        // pages yet.
        ActivityController<ExploreActivity> screen = Robolectric.buildActivity(ExploreActivity.class, new Intent(app, ExploreActivity.class)).create().start();
        ExploreActivity old = screen.get();
        ViewPager pager = (ViewPager) old.findViewById(R.id.pager_events);
        for (int page = 0; page < 2; page++) { // the two pages, as the pager makes them at its first layout
            pager.getAdapter().instantiateItem(pager, page);
        }
        // finishUpdate commits the fragment transaction that instantiateItem began, so both page
        // fragments exist before the recreate.
        pager.getAdapter().finishUpdate(pager);
        // Recreating here, while the loads started by the old pages are still running, is the case
        // under test.
        ExploreActivity activity = screen.recreate().get(); // e.g. rotated while the lists load
        // The new instance must still fill both lists: two routes and nine spot rows.
        host.runUntil(() -> list(activity, 0).getCount() == 2 && list(activity, 1).getCount() == 9);
        for (int page = 0; page < 2; page++) {
            // Each list's progress bar is a sibling in the list's parent, and it ends INVISIBLE
            // rather than GONE.
            assertEquals(View.INVISIBLE, ((View) list(activity, page).getParent()).findViewById(R.id.progressBar).getVisibility());
        }
        // the old screen keeps no fragment to send search text to
        assertEquals(List.of(), EventJobsTest.searchListeners(old));
        // the must-see filter acts on the spots page shown
        screen.resume().visible();
        // The controller is resumed and made visible above, so the tabs of the recreated screen
        // can take taps.
        clickTab(activity, "Spots");
        spinner(activity).setSelection(1);
        // The spinner of the recreated screen reaches its own spots page, which drops to five
        // rows.
        host.runUntil(() -> list(activity, 1).getCount() == 5);
    }

    private RouteDetailActivity openRoute(int row) {
        ExploreActivity activity = explore();
        ListView routes = list(activity, 0);
        // The child index equals the list position only while the list is scrolled to the top, as
        // it is right after explore().
        routes.performItemClick(routes.getChildAt(row), row, routes.getItemIdAtPosition(row));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The detail screen is built from the exact intent the routes list started.
        return Robolectric.buildActivity(RouteDetailActivity.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The page of an image pager that shows the named image. */
    private static View page(ViewPager pager, String name) {
        // Only the pager's attached children are searched, that is, the pages it currently holds,
        // in child order rather than page order.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (shows(find(pager.getChildAt(i), ImageView.class), name)) {
                return pager.getChildAt(i);
            }
        }
        // Null until some page shows the image, which lets callers poll with it.
        return null;
    }

    @Test
    public void routeDetailShowsTheRouteAndStartsTheJourney() {
        RouteDetailActivity detail = openRoute(0);
        assertEquals("Old Town Walk", detail.getSupportActionBar().getTitle().toString());
        assertEquals("4 spots", text(detail, R.id.routeSpotCount));
        assertEquals("1.9 km", text(detail, R.id.routeLengthDistance));
        assertEquals("0 h 45 min", text(detail, R.id.routeDuration));
        // The route's start and end spots come from the route data, not from the list row.
        assertEquals("Town Hall", text(detail, R.id.routeStartSpot));
        assertEquals("Potocki Palace", text(detail, R.id.routeEndSpot));
        assertEquals("From the Town Hall through the old town to the Potocki Palace.", text(detail, R.id.routeInfo));
        ViewPager images = (ViewPager) detail.findViewById(R.id.routeImage);
        assertEquals(2, images.getAdapter().getCount());
        // With two images, both the image area and the page indicator are shown.
        assertTrue(detail.findViewById(R.id.flImagesHolder).isShown());
        assertTrue(detail.findViewById(R.id.pagerIndicator).isShown());
        // Both images must be loaded and held by attached pages at the same time.
        host.runUntil(() -> page(images, "route1_1.png") != null && page(images, "route1_2.png") != null);

        detail.findViewById(R.id.btnStartJourney).performClick();
        Intent map = shadowOf(detail).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        Route route = (Route) map.getSerializableExtra(MapActivity.EXTRA_ROUTE);
        // The whole route goes to the map as an extra: route 1 with its four spots.
        assertEquals(1, route.getRouteId());
        assertEquals(4, route.getSpotCount());
    }

    /** Runs the main looper with its clock moving on (animations, delayed taps) until the condition holds. */
    private static void runWithClock(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds. Each round moves the looper clock 100 ms, up to 20 s of simulated
        // time, and sleeps 25 ms of real time so that background threads can progress.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(25);
        }
        // Fails if the condition never held within the rounds.
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void viewerOpensAtTheTappedImageSwipesTapsSharesAndCloses() throws Exception {
        RouteDetailActivity detail = openRoute(0);
        ViewPager images = (ViewPager) detail.findViewById(R.id.routeImage);
        host.runUntil(() -> page(images, "route1_2.png") != null);
        // Taps the page showing the second image, so the viewer should open at index 1.
        page(images, "route1_2.png").performClick();
        FullScreenImageActivity viewer = Robolectric.buildActivity(FullScreenImageActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.viewpager_fullscreen);
        assertEquals(2, pager.getAdapter().getCount());
        // The viewer starts at the tapped image's position among the route's two images.
        assertEquals(1, pager.getCurrentItem());
        host.runUntil(() -> shows(current(pager), "route1_2.png"));

        View bar = viewer.findViewById(R.id.rlActionBar);
        assertTrue(bar.isShown());
        // The viewer's bar hides by itself once enough simulated time passes.
        runWithClock(() -> bar.getVisibility() == View.INVISIBLE);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make a tap, which brings the bar back.
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        runWithClock(() -> bar.getVisibility() == View.VISIBLE);

        pager.beginFakeDrag();
        // Dragging right by 70% of the width goes back one page, from 1 to 0.
        pager.fakeDragBy(pager.getWidth() * 0.7f);
        pager.endFakeDrag();
        assertEquals(0, pager.getCurrentItem());
        host.runUntil(() -> shows(current(pager), "route1_1.png"));

        viewer.findViewById(R.id.bShare).performClick();
        // Sharing starts an ACTION_SEND intent with an image/jpeg stream.
        Intent share = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        File copy = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The downloaded image is stored in the resource folder under Util.convertToHash of its
        // server URL. The shared file must hold the same bytes.
        File original = new File(Util.getResourceFolderPath(app), Util.convertToHash(Host.SERVER + "/res/route1_1.png"));
        assertArrayEquals(Files.readAllBytes(original.toPath()), Files.readAllBytes(copy.toPath()));

        // With activity checks on, Robolectric's startActivity throws ActivityNotFoundException
        // when nothing resolves the intent.
        shadowOf(app).checkActivities(true); // no app can share
        viewer.findViewById(R.id.bShare).performClick();
        // That failure is reported as a toast instead of crashing the viewer.
        assertEquals(app.getString(R.string.err_unable_to_share), ShadowToast.getTextOfLatestToast());

        viewer.findViewById(R.id.ivBack).performClick();
        // The back button finishes the viewer.
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void tappingTheSecondImageOfASpotOpensTheViewerAtIt() {
        DatabaseHelper db = new DatabaseHelper(app);
        Spot cathedral = db.getSpotById(2);
        // The helper is closed once the spot is read, before the screen opens.
        db.close();
        // as the map's spot gallery opens a spot
        Intent intent = new Intent(app, SpotDetailActivity.class).putExtra(SpotDetailActivity.EXTRA_SPOT, cathedral);
        SpotDetailActivity detail = Robolectric.buildActivity(SpotDetailActivity.class, intent).setup().get();
        ViewPager images = (ViewPager) detail.findViewById(R.id.spotImage);
        host.runUntil(() -> page(images, "spot2_2.png") != null);
        page(images, "spot2_2.png").performClick();
        Intent viewer = shadowOf(detail).getNextStartedActivity();
        assertEquals(FullScreenImageActivity.class.getName(), viewer.getComponent().getClassName());
        // Index 1 is the second image. -1 would mean the extra is missing.
        assertEquals(1, viewer.getIntExtra(FullScreenImageActivity.EXTRA_SELECTION_INDEX, -1));
        // The full list of the spot's two image URIs goes along, not just the tapped one.
        assertEquals(2, ((List<?>) viewer.getSerializableExtra(FullScreenImageActivity.EXTRA_IMAGE_URIS)).size());
    }

    private static ImageView current(ViewPager pager) {
        // For a page that already exists, instantiateItem on a support pager adapter returns that
        // page's fragment rather than making a second one.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        return (ImageView) page.getView().findViewById(R.id.image);
    }
}
