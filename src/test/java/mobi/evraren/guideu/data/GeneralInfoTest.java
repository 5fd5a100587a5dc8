/*
 * Checks GeneralInfo's two JSON inputs. setTexts fills header, text and video from their keys, and
 * setOperativeData fills the important numbers and the notification. Each setTexts call replaces
 * all earlier texts, a missing key reads as null, and hasVideo is false when the video value is
 * absent or empty.
 */
package mobi.evraren.guideu.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeneralInfoTest {

    @Test
    public void textsMapByNameAndMissingKeysStayEmpty() {
        // A fresh object has no texts yet: the header is null and there is no video.
        GeneralInfo info = new GeneralInfo();
        assertNull(info.getHeader());
        assertFalse(info.hasVideo());
        info.setTexts("{\"header\":\"Welcome\",\"text\":\"<b>City</b>\",\"video\":\"http://v.example/1\"}");
        assertEquals("Welcome", info.getHeader());
        assertEquals("<b>City</b>", info.getText());
        assertTrue(info.hasVideo());
        assertEquals("http://v.example/1", info.getVideoUrl());

        info.setTexts("{\"header\":\"Only header\"}"); // replaces the earlier texts
        assertEquals("Only header", info.getHeader());
        assertNull(info.getText());
        assertFalse(info.hasVideo());
        info.setTexts("{\"video\":\"\"}");
        assertFalse(info.hasVideo());
    }

    @Test
    public void operativeDataNumbersInOrderAndMissingKeys() {
        GeneralInfo info = new GeneralInfo();
        // Contacts keep the order of the important_numbers array, counted from 0. Each entry's
        // title and value feed getTitleForContact and getNumberForContact.
        info.setOperativeData("{\"important_numbers\":[{\"title\":\"Police\",\"value\":\"102\"},"
                + "{\"title\":\"Fire service\",\"value\":\"101\"}],\"notification\":\"<i>Closed</i>\"}");
        assertEquals(2, info.getContactsCount());
        assertEquals("Police", info.getTitleForContact(0));
        assertEquals("Fire service", info.getTitleForContact(1));
        assertEquals("101", info.getNumberForContact(1));
        assertEquals("<i>Closed</i>", info.getNotification());

        GeneralInfo noNotification = new GeneralInfo();
        noNotification.setOperativeData("{\"important_numbers\":[{\"title\":\"Police\",\"value\":\"102\"}]}");
        assertEquals(1, noNotification.getContactsCount());
        assertEquals("102", noNotification.getNumberForContact(0));
        // Without a notification key, the notification stays null while the numbers still load.
        assertNull(noNotification.getNotification());

        GeneralInfo noNumbers = new GeneralInfo();
        noNumbers.setOperativeData("{\"notification\":\"Closed\"}");
        assertEquals(0, noNumbers.getContactsCount());
        // Text that is not JSON leaves the count at 0 instead of throwing.
        noNumbers.setOperativeData("not json");
        assertEquals(0, noNumbers.getContactsCount());
    }
}
