/*
 * Static string helpers used across the app: blank checks and fallbacks, splitting and joining,
 * trimming and truncation, SQL quote escaping, coordinate and altitude text, HTML rendering, flag
 * emoji from locales and UUID parsing. Most methods turn null input into an empty string, null or
 * false rather than throwing. Several build on one another: fromHtml on prepareForHtml,
 * isValidUUID on toUUID, and the coalesce and varargs checks on isNullOrBlank.
 */
package valnovex.phototracker.utils;

import android.text.SpannableString;
import android.text.Spanned;
import android.util.Log;

import androidx.core.text.HtmlCompat;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

public class StringUtils {

    private static final String TAG = StringUtils.class.getSimpleName();

    private static final Pattern LTRIM = Pattern.compile("^\\s+");
    private static final Pattern RTRIM = Pattern.compile("\\s+$");

    /**
     * Degrees are padded to two digits, then minutes follow, separated by thin spaces. The seconds
     * field is a fixed zero because the minutes carry the fraction.
     */
    private static final String GEO_FORMAT = "%02d°\u2009%s'\u20090''";
    private static final String ALTITUDE_FORMAT = "%d";

    public static String EMPTY_STRING = "";
    public static String ONE_SPACE_STRING = " ";


    public static boolean isNullOrBlank(final String str){

        // Whitespace-only strings count as blank because trim() removes them before the compare.
        return  (  (null == str) ||
                (str.trim().equals(EMPTY_STRING)) );
    }

    /**
     * True as soon as any argument is null or blank; an empty argument list gives false.
     */
    public static boolean isNullOrBlank(final String... strings) {

        for (String string : strings) {
            if (isNullOrBlank(string)) {
                return true;
            }
        }

        return false;
    }


    public static String noNullStr(String strInput){

        // Only the exact four-letter text "null" becomes a real null; any other value passes
        // through unchanged.
        return ("null".equals(strInput))?null: strInput;
    }


    /**
     * Returns the first argument that is neither null nor blank, or null when none qualifies.
     */
    public static String coalesce(final String... strings) {

        for (String string : strings) {
            if (! isNullOrBlank(string)) {
                return string;
            }
        }

        return null;
    }


    /**
     * Unlike coalesce, only the Utils.isNull check is applied, so an empty or blank string can be
     * returned.
     */
    public static String coalesceNull(final String... strings) {

        for (String string : strings) {
            if (! Utils.isNull(string)) {
                return string;
            }
        }

        return null;
    }


    /**
     * Literal, non-regex split. Leading and inner empty parts are kept, but a trailing one is
     * dropped because the loop ends with offset equal to the length. For example, "a,,b," with ","
     * gives ["a", "", "b"].
     */
    public static String[] split(final String str, final String delimiter) {

        if (Utils.isNull(str)) return null;
        if (Utils.isNull(delimiter)) return null;

        int dlen = delimiter.length();
        int idx = str.indexOf(delimiter);

        if (idx == -1) return new String[] { str };

        List<String> list = new ArrayList<>();

        String part;
        int offset = 0;

        while (idx != -1) {

            part = str.substring(offset, idx);
            list.add(part);

            // Skipping the full delimiter length lets multi-character delimiters work.
            offset = idx + dlen;
            idx = str.indexOf(delimiter, offset);
        }

        if (offset != str.length()) {

            part = str.substring(offset);
            list.add(part);
        }

        return list.toArray( new String[list.size()] );
    }


    /**
     * Accepts only what Long.valueOf parses, so "12" and "-7" pass while "1.5", out-of-range
     * values and null fail.
     */
    public static boolean isNumber(final String strUserId){
        try{
            Long.valueOf(strUserId);
            return true;
        }catch (final Exception e){
            return false;
        }
    }


    /**
     * Splits a decimal coordinate into whole degrees and decimal minutes: 48.5 gives degree 48 and
     * minutes 0.5 * 60 = 30, formatted as "48° 30.0000' 0''".
     */
    public static String getGEOFormatted(double coordinate) {

        int degree = (int) coordinate;

        double minutes = Math.abs(coordinate - degree) * 60;

        // A US-locale format keeps the decimal point a dot whatever the device locale.
        DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
            df.applyPattern("00.0000");

        return String.format(
                GEO_FORMAT,
                degree,
                df.format(minutes)
        );
    }

    public static String getAltitudeFormatted(double altitude) {

        // The cast to long truncates toward zero, so 123.9 prints as "123".
        return String.format(
                ALTITUDE_FORMAT,
                (long) altitude
        );
    }


    public static String string2SQL(final String str) {

        // Doubles each single quote for use inside a SQL string literal, so it's becomes it''s;
        // blank input yields null.
        return (isNullOrBlank(str))? null : str.replace("'", "''");
    }


    public static String array2String(final String[] array) {

        return array2String(array, ",");
    }


    /**
     * The separator is empty before the first item and set afterwards, so ["a","b"] joins as "a,b"
     * with no leading or trailing separator; an empty array gives "".
     */
    public static String array2String(final String[] array, String strSeparator) {
        StringBuilder result = new StringBuilder();
        String separator = "";
        for (String arrayItem : array) {
            result.append(separator).append(arrayItem);
            separator = strSeparator;
        }
        return result.toString();
    }


    public static String capitalize(final String str) {

        return org.apache.commons.lang3.StringUtils.capitalize(str);
    }


    /**
     * ILIKE
     */
    public static boolean like(final String str, final String likeStr) {

        if (Utils.isNull(str)) return false;
        if (Utils.isNull(likeStr)) return false;

        // Case-insensitive substring test that lowercases with the default locale; an empty
        // likeStr matches any non-null str.
        return str.toLowerCase().contains( likeStr.toLowerCase() );
    }


    public static String toString(final Object value) {

        if (Utils.isNull(value)) return EMPTY_STRING;
        else return value.toString();
    }


    public static int countLines(final String fullText) {

        if (Utils.isNull(fullText)) return 0;

        // String.split drops trailing empty strings, so "a\nb\n" counts 2 lines, while "" still
        // counts 1.
        return fullText.split("\r\n|\r|\n").length;
    }


    /**
     * "\r\n" must be replaced before "\n" so it becomes one <br>. Triple spaces go before doubles
     * so a run of three becomes three &nbsp; rather than two plus a plain space. A lone "\r" is
     * left as is.
     */
    public static String prepareForHtml(final String str) {

        if (isNullOrBlank(str)) return StringUtils.EMPTY_STRING;

        return str
                .replaceAll("\r\n", "<br>")
                .replaceAll("\n", "<br>")
                .replaceAll("   ", "&nbsp;&nbsp;&nbsp;")
                .replaceAll("  ", "&nbsp;&nbsp;");
    }


    public static Spanned fromHtml(final String str) {

        if(Utils.isNull(str)){
            return new SpannableString("");
        }
        String str2 = null;
        try {
            // Blank text reaches this point too and yields an empty Spanned, since prepareForHtml
            // returns "".
            str2 = prepareForHtml(str);
            return HtmlCompat.fromHtml(str2, HtmlCompat.FROM_HTML_MODE_LEGACY);
        } catch (Exception ex) {
            // On a parse failure the raw text is shown without markup instead of failing.
            Log.e(TAG, "Error fromHtml: ", ex);
            return new SpannableString(str);
        }
    }


    public static String ltrim(final String value) {

        if (Utils.isNull(value)) return EMPTY_STRING;

        // Here \s matches ASCII whitespace only, whereas trim below strips every character up to
        // U+0020.
        return LTRIM.matcher(value).replaceAll(EMPTY_STRING);
    }


    public static String rtrim(final String value) {

        if (Utils.isNull(value)) return EMPTY_STRING;

        return RTRIM.matcher(value).replaceAll(EMPTY_STRING);
    }


    public static String trim(final String value) {

        if (Utils.isNull(value)) return EMPTY_STRING;

        return value.trim();
    }


    public static String left(final String value, final int size) {

        return left(value, size, false);
    }


    public static String left(final String value, final int size, boolean applyTriDots) {

        if (Utils.isNull(value)) return EMPTY_STRING;

        // Strings no longer than size come back unchanged; longer ones are cut and may get "..."
        // appended.
        if (value.length() > size) {

            return value.substring(0, size - 1) + (applyTriDots? "...": EMPTY_STRING);
        }

        return value;
    }


    public static String getEmojiByLanguage(final String lang) {

        return getEmojiByLocale(LocaleHelper.getLocaleByCode(lang));
    }


    public static String getEmojiByLocale(final Locale locale){

        try {
            // Maps 'A'..'Z' onto the regional indicator symbols that form flag emoji
            final int FLAG_OFFSET = 0x1F1E6 - 0x41;

            // The country code is preferred, with the language code as the fallback when the
            // locale has no country.
            String country =
                    StringUtils.coalesce(
                            locale.getCountry(),
                            locale.getLanguage()
                    );
            if (isNullOrBlank(country)) return EMPTY_STRING;

            country = country.toUpperCase();
            // Each of the first two letters is shifted into the regional indicator range, so 'D'
            // (0x44) becomes 0x1F1E9. A null locale or a one-letter code throws and lands in the
            // catch, which returns "".
            int firstChar = Character.codePointAt(country, 0) + FLAG_OFFSET;
            int secondChar = Character.codePointAt(country, 1) + FLAG_OFFSET;
            return new String(Character.toChars(firstChar)) + new String(Character.toChars(secondChar));

        } catch (Exception e) {

            return EMPTY_STRING;
        }
    }


    public static boolean isValidUUID(final String str){

        return !Utils.isNull(toUUID(str));
    }


    public static UUID toUUID(final String str){
        try{
            // UUID.fromString throws on null or malformed text, and that becomes null here;
            // isValidUUID relies on this.
            return UUID.fromString(str);

        } catch (Exception ex){

            return null;
        }
    }



}
