/*
 * Checks that Language shows its name written in that language for each code. It also checks that
 * isDefault holds only when the third constructor argument is 1, with both 0 and 2 giving false.
 */
package mobi.evraren.guideu.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    @Test
    public void displayNameInItsOwnLanguageAndOnlyOneMarksDefault() {
        assertEquals("English", new Language("en", 1, 1).getDisplayName());
        assertEquals("Українська", new Language("uk", 2, 0).getDisplayName());
        assertEquals("Eesti", new Language("et", 3, 0).getDisplayName());
        assertTrue(new Language("en", 1, 1).isDefault());
        assertFalse(new Language("uk", 2, 0).isDefault());
        assertFalse(new Language("uk", 2, 2).isDefault());
    }
}
