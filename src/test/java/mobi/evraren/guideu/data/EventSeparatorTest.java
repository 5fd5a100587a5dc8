/*
 * Checks that an EventSeparator created with the grey type reports the grey separator layout as
 * its preferred layout.
 */
package mobi.evraren.guideu.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import mobi.evraren.guideu.R;

public class EventSeparatorTest {

    @Test
    public void aGreySeparatorGetsTheGreyLayout() {
        assertEquals(R.layout.item_list_separator_grey, new EventSeparator("Today", EventSeparator.SEPARATOR_TYPE_GREY).getPreferedLayoutId());
    }
}
