/*
 * Shows CategoryToggleFragment in a Robolectric activity with one parent category holding a child,
 * plus a second top-level category. The test taps list rows and reads the resulting selection back
 * through SharedPrefsHelper. After the test, Host.forgetSingletons runs.
 */
package mobi.evraren.guideu.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.CheckedTextView;
import android.widget.ListView;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import mobi.evraren.guideu.Host;
import mobi.evraren.guideu.R;
import mobi.evraren.guideu.data.Category;
import mobi.evraren.guideu.util.SharedPrefsHelper;

/** CategoryToggleFragment: a tap on a category sets it and its children from the category's own state. */
@RunWith(RobolectricTestRunner.class)
public class CategoryToggleFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        Host.forgetSingletons();
    }

    @Test
    public void parentTapSetsParentAndChildrenAlike() {
        Category food = new Category(1, 0, "Food & drink", null);
        food.addChild(new Category(2, 1, "Cafés", null));
        ArrayList<Category> categories = new ArrayList<Category>();
        categories.add(food);
        categories.add(new Category(3, 0, "Museums", null));
        // Only the child starts deselected, while the parent and Museums are selected by default.
        // The first tap on the parent must therefore turn both off, going by the parent's state
        // and not the child's.
        SharedPrefsHelper.setCategorySelectedState(app, 2, false);
        // An array, so the lambda below can count how often the listener runs.
        final int[] done = {0};

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CategoryToggleFragment dialog = CategoryToggleFragment.newInstance(categories, "Categories");
        dialog.show(activity.getSupportFragmentManager(), "categories");
        // The listener is attached after show, and it must still fire when the positive button is
        // pressed.
        dialog.setCategoriesSetListener(() -> done[0]++);
        // Idling lets the dialog be built, so that getDialog and its list exist.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) dialog.getDialog().findViewById(R.id.listView);

        // Row 0 is the parent. Position and id are both 0, and no view is passed.
        list.performItemClick(null, 0, 0);
        assertFalse(SharedPrefsHelper.isCategorySelected(app, 1));
        assertFalse(SharedPrefsHelper.isCategorySelected(app, 2));
        assertTrue(SharedPrefsHelper.isCategorySelected(app, 3));
        // The looper is idled before reading the check mark, so the list has redrawn the row.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(((CheckedTextView) list.getChildAt(0).findViewById(R.id.ctvCheckedTextView)).isChecked());

        // A second tap on the now deselected parent selects it and its child again.
        list.performItemClick(null, 0, 0);
        assertTrue(SharedPrefsHelper.isCategorySelected(app, 1));
        assertTrue(SharedPrefsHelper.isCategorySelected(app, 2));
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing the positive button calls the listener exactly once.
        assertEquals(1, done[0]);
    }
}
