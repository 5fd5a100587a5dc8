/*
 * Shows one event. It reads the Event passed as a serializable extra, puts its name in the action
 * bar title, and adds a detail fragment built from that event, unless the FragmentManager has
 * already restored one under the same tag.
 */
package mobi.evraren.guideu.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import mobi.evraren.guideu.R;
import mobi.evraren.guideu.data.Event;
import mobi.evraren.guideu.fragment.EventDetailFragment;

/**
 * An activity representing a single Event detail screen.
 * <p>
 * This activity is mostly just a 'shell' activity containing nothing more than
 * a {@link EventDetailFragment}.
 */
public class EventDetailActivity extends BaseActivity {

    private static final String FRAGMENT_TAG_EVENT_DETAILS = "mobi.evraren.guideu.activity.EVENT_DETAILS_FRAGMENT_TAG";

    public static final String EXTRA_EVENT = "mobi.evraren.guideu.activity.EXTRA_EVENT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);

        // Callers must put an Event under EXTRA_EVENT; with no extras or no event here, the
        // getName call below throws.
        Event event = (Event) getIntent().getExtras().getSerializable(EXTRA_EVENT);
        getSupportActionBar().setTitle(event.getName());

        setupEventDetailFragment(event);
    }

    private void setupEventDetailFragment(Event event) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        EventDetailFragment fragment = (EventDetailFragment) fragmentManager
                .findFragmentByTag(FRAGMENT_TAG_EVENT_DETAILS);
        // On recreation the restored fragment is reused, and the event from this intent is not
        // passed to it again.
        if (fragment == null) {
            fragment = EventDetailFragment.newInstance(event);

            FragmentTransaction fragmentTransaction = fragmentManager
                    .beginTransaction();
            fragmentTransaction.add(R.id.layout_fragment_container, fragment,
                    FRAGMENT_TAG_EVENT_DETAILS);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

}
