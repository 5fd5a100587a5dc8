/*
 * Base screen for the app's activities. On creation it clears the action bar icon, applies the
 * language through Util, locks portrait on every screen except the full-screen image one, and
 * turns on the Up arrow except on the main screen, whose title is cleared. Subclasses call
 * setupActionBar to show a two-part title. The Up item finishes any screen but the main one, and
 * onStart and onStop report each screen to EasyTracker analytics.
 */
package mobi.evraren.guideu.activity;

import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

import ee.mobi.scrolls.Log;

import mobi.evraren.guideu.R;
import mobi.evraren.guideu.util.LocationWatcher;
import mobi.evraren.guideu.util.Util;

public class BaseActivity extends SherlockFragmentActivity {

    /**
     * One logger per activity instance, built from this object; subclasses log through it.
     */
    protected final Log log = Log.getInstance(this);

    protected LocationWatcher locationWatcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setIcon(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        log.d(getClass().getSimpleName() + " onCreate called");
        // Runs before subclasses call setContentView, since each subclass shown does so only after
        // super.onCreate returns.
        Util.setLanguage(this);
        if (!(this instanceof FullScreenImageActivity)) {
            //Locks portrait orientation for all other screens, except FullScreenImageActivity
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        if (!(this instanceof MainActivity)) {
            // Show the Up button in the action bar.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } else {
            // The main screen keeps no Up arrow and starts with no title text.
            getSupportActionBar().setTitle(null);
        }
    }

    protected void setupActionBar(int titleExtensionResource) {
        String title = getString(R.string.title_actionbar);
        // The result is the shared app title in bold, then a space and the screen's own title in
        // light blue, all at font size 18.
        setupActionBar(Html.fromHtml("<font size=18><b>" + title + "</b>"
                + "<font color=#01b6fd> "
                + getString(titleExtensionResource) + "</font>"));
    }

    protected void setupActionBar(Spanned titleExtension) {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(titleExtension);
        actionBar.setDisplayShowTitleEnabled(true);
        // Unlike onCreate, this turns the Up arrow on for any caller, including the main screen.
        actionBar.setDisplayHomeAsUpEnabled(true);
    }
    
    /**
     * Controls Home button visibility in the Action Bar.
     * @param homeButtonVisible If true Home button is visible, otherwise it's hidden
     * @param homeButtonClickable If true the Home button is clickable, otherwise it's not
     **/
    public void setHomeButtonVisibility(boolean homeButtonVisible, boolean homeButtonClickable) {
        // Visible but not clickable changes nothing, so whatever was set earlier stays.
        if (homeButtonVisible) {
            if (homeButtonClickable) {
                getSherlock().getActionBar().setHomeButtonEnabled(true);
                getSherlock().getActionBar().setDisplayHomeAsUpEnabled(true);
            }
        } else {
            getSherlock().getActionBar().setDisplayShowHomeEnabled(false);
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // This ID represents the Home or Up button.
                if (!(this instanceof MainActivity)) {
                    // The case then falls through to default, and the method returns false for
                    // every item.
                    finish();
                }
            default:
        }
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Start and stop are paired with the visible lifecycle so that each screen view is counted
        // once per show.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

}
