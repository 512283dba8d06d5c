package valnovex.phototracker.model;

import java.io.Serializable;

/**
 * A translated text with its source and target language codes (such as "en", "ru"). Stored as
 * JSON inside comments, messages and photos, and must stay Serializable because TrackPhoto is.
 */
public class Translation implements Serializable {

    private String mText;
    private String mLanguageFrom;
    private String mLanguageTo;

    public Translation() {
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }

    /**
     * Null when the translator reported only the target language.
     */
    public String getLanguageFrom() {
        return mLanguageFrom;
    }

    public void setLanguageFrom(String languageFrom) {
        mLanguageFrom = languageFrom;
    }

    public String getLanguageTo() {
        return mLanguageTo;
    }

    public void setLanguageTo(String languageTo) {
        mLanguageTo = languageTo;
    }
}
