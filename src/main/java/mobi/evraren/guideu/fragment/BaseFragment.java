package mobi.evraren.guideu.fragment;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragment;

import ee.mobi.scrolls.Log;

/**
 * The base of every content fragment here: an ActionBarSherlock fragment with a logger and a
 * checked way to read the arguments set by newInstance().
 */
public class BaseFragment extends SherlockFragment {

    protected final Log log = Log.getInstance(this);

    /**
     * Fails fast with IllegalArgumentException when the fragment was created without
     * newInstance().
     */
    protected Bundle getArgumentsOrThrow() {
        Bundle arguments = getArguments();
        if (arguments == null) {
            throw new IllegalArgumentException("No arguments provided, use the newInstance() method to create this fragment!");
        }
        return arguments;
    }
}
