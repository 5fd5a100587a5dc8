package mobi.evraren.guideu.data;

import java.io.Serializable;
import java.util.Locale;

import mobi.evraren.guideu.util.Util;

/**
 * Language row holding its code, database id and default flag; the display name comes from the
 * platform's locale data.
 */
public class Language implements Serializable {

    private static final long serialVersionUID = -5973946397972666352L;

    private boolean isDefault;
    private String languageCode;
    private long languageId;

    public Language(String languageCode, long languageId, int def) {
        this.languageCode = languageCode;
        this.languageId = languageId;
        
        //isDefault false in case of other integer value than 1
        if(def == 1){
        	this.isDefault = true;
        } else this.isDefault = false;
    }

    public String getDisplayName() {
        // Names the language in itself, so the code "fr" gives "français", then passes the result
        // through Util.getCapitalizedString.
        return Util.getCapitalizedString(new Locale(languageCode).
                getDisplayLanguage(new Locale(languageCode)));
    }

    public boolean isDefault() {
        return isDefault;
    }

    public long getLanguageId() {
        return languageId;
    }

    public String getLanguageCode() {
        return languageCode;
    }
}
