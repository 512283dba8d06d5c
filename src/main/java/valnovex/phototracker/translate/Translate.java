/*
 * Holds the default translate endpoint, the API key and the query parameter names that
 * TranslateTask joins into the request URL.
 */
package valnovex.phototracker.translate;

public class Translate {
    public static final String TRANSLATE_ROOT = "https://translate.yandex.net/api/v1.5/tr.json/translate";
    public static final String API_KEY = "YOUR_YANDEX_TRANSLATE_API_KEY";

    public static final String KEY = "key";
    public static final String TEXT = "text";
    public static final String LANG = "lang";
}
