/*
 * Checks under Robolectric's application context that a category counts as selected until set
 * otherwise, and that each id keeps its own state.
 */
package mobi.evraren.guideu.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedPrefsHelperTest {

    @Test
    public void categoryIsSelectedUntilSetOtherwiseEachByItsOwnId() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(SharedPrefsHelper.isCategorySelected(context, 7));
        SharedPrefsHelper.setCategorySelectedState(context, 7, false);
        assertFalse(SharedPrefsHelper.isCategorySelected(context, 7));
        // Ids 17 and 71 both contain the digit 7, so these checks fail if a key for one id can
        // match another id.
        assertTrue(SharedPrefsHelper.isCategorySelected(context, 17));
        assertTrue(SharedPrefsHelper.isCategorySelected(context, 71));
        // Setting true restores the selection, which shows that the state is stored and not only
        // defaulted.
        SharedPrefsHelper.setCategorySelectedState(context, 7, true);
        assertTrue(SharedPrefsHelper.isCategorySelected(context, 7));
    }
}
