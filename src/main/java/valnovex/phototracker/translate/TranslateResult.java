/*
 * Gson fills the fields of the translate service's JSON reply by name: a status code, a language
 * pair and translated text fragments.
 */
package valnovex.phototracker.translate;

public class TranslateResult {
    private Long code;
    private String lang;
    private String[] text;

    public Long getCode() {
        return this.code;
    }

    public String getLang() {
        return this.lang;
    }

    /**
     * Joins the fragments with no separator, so {"Hello", " world"} gives "Hello world".
     */
    public String getText() {
        StringBuilder sb = new StringBuilder();
        for (String value : text) {
            sb.append(value);
        }
        return sb.toString();
    }
}
