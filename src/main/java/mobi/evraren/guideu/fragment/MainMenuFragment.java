/*
 * Main screen menu: onCreateView inflates the layout and makes this fragment the click listener of
 * its four buttons, and onClick maps the clicked view's id to one activity class and starts it.
 */
package mobi.evraren.guideu.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import mobi.evraren.guideu.R;
import mobi.evraren.guideu.activity.EventActivity;
import mobi.evraren.guideu.activity.ExploreActivity;
import mobi.evraren.guideu.activity.GeneralInfoActivity;
import mobi.evraren.guideu.activity.NewsActivity;

/**
 * The main screen's menu: one button each for Explore, Events, News and General info.
 */
public class MainMenuFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Takes no arguments, so nothing here calls getArgumentsOrThrow.
     */
    public static MainMenuFragment newInstance() {
        return new MainMenuFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.main_menu_fragment, container, false);

        // One listener serves all four buttons; onClick tells them apart by view id.
        view.findViewById(R.id.btnExplore).setOnClickListener(this);
        view.findViewById(R.id.btnEvents).setOnClickListener(this);
        view.findViewById(R.id.btnNews).setOnClickListener(this);
        view.findViewById(R.id.btnGeneralInfo).setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        Class<?> activityClass;
        switch (v.getId()) {
            case R.id.btnExplore:
                activityClass = ExploreActivity.class;
                break;
            case R.id.btnEvents:
                activityClass = EventActivity.class;
                break;
            case R.id.btnNews:
                activityClass = NewsActivity.class;
                break;
            case R.id.btnGeneralInfo:
                activityClass = GeneralInfoActivity.class;
                break;
            // Any other id starts nothing, so a view given this listener by mistake is ignored.
            default:
                return;
        }
        log.d("Opening " + activityClass.getSimpleName());
        // An explicit intent from the host activity; the chosen class is logged first by its
        // simple name.
        startActivity(new Intent(getSherlockActivity(), activityClass));
    }
}
