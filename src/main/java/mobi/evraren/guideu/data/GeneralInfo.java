package mobi.evraren.guideu.data;

import android.text.TextUtils;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects app-wide information from two JSON strings plus added image paths. setTexts supplies
 * the header, text and video link. setOperativeData supplies the important phone numbers and a
 * notification, and addImage adds image paths. Every getter copes with the setters not having run,
 * except the per-contact ones, which need numbers.
 */
public class GeneralInfo implements Serializable {

    private static final long serialVersionUID = -4239083131074187706L;

    private static final String JSON_KEY_IMPORTANT_NUMBERS = "important_numbers";

    private static final String JSON_KEY_NOTIFICATION = "notification";

    private Texts texts;

    private ArrayList<String> imageFiles;

    private ImportantNumber[] numbers;
    private String notification;

    public GeneralInfo() {
        imageFiles = new ArrayList<>();
    }

    public void setTexts(String textsJson) {
        // Gson fills the fields of Texts by matching the JSON keys header, text and video; a null
        // or empty string leaves texts null.
        texts = new Gson().fromJson(textsJson, Texts.class);
    }

    public boolean hasVideo() {
        // True only when the video string is non-empty.
        return texts != null && !TextUtils.isEmpty(texts.getVideo());
    }

    public String getHeader() {
        return texts == null ? null : texts.getHeader();
    }

    public String getText() {
        return texts == null ? null : texts.getText();
    }

    public String getVideoUrl() {
        return texts == null ? null : texts.getVideo();
    }

    public String getNotification() {
        return notification;
    }

    public void addImage(String path) {
        imageFiles.add(path);
    }

    public void setOperativeData(String operativeData) {
        try {
            JSONObject operativeDataJsonObject = new JSONObject(operativeData);
            // The array is turned back into text so that Gson can map each element's title and
            // value into an ImportantNumber.
            String jsonImportantNumbers =
                    operativeDataJsonObject.getJSONArray(JSON_KEY_IMPORTANT_NUMBERS).toString();

            numbers = new Gson().fromJson(jsonImportantNumbers, ImportantNumber[].class);

            // Read after numbers is set, so a missing notification key keeps the parsed numbers. A
            // missing or bad array leaves both fields unchanged.
            notification = operativeDataJsonObject.getString(JSON_KEY_NOTIFICATION);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getContactsCount() {
        // Returns 0 until setOperativeData succeeds; use it to bound the index passed to the two
        // getters below.
        return numbers == null ? 0 : numbers.length;
    }

    public String getTitleForContact(int index) {
        // index must run from 0 to getContactsCount() - 1.
        return numbers[index].getTitle();
    }

    public String getNumberForContact(int index) {
        return numbers[index].getValue();
    }

    public ArrayList<String> getImageUris() {
        return imageFiles;
    }

    public int getImageUriIndexByUri(String imageUri) {
        return imageFiles.indexOf(imageUri);
    }

    private class ImportantNumber implements Serializable {

        private static final long serialVersionUID = -4239083131073123406L;

        private String title;
        private String value;

        public String getTitle() {
            return title;
        }

        public String getValue() {
            return value;
        }
    }

    private class Texts implements Serializable {

        private static final long serialVersionUID = -4239083131073387706L;

        private String header;
        private String text;
        private String video;

        public String getHeader() {
            return header;
        }

        public String getText() {
            return text;
        }

        public String getVideo() {
            return video;
        }
    }
}
