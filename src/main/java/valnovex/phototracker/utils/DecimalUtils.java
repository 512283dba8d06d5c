/*
 * Locale-aware number handling built on the default-locale NumberFormat. The separator getters
 * feed parsing, input normalising, the key listener and diagnostics. parseDouble strips grouping
 * separators before parsing, and prepareForParseDoubleFromAnyLocale rewrites '.' and ',' into the
 * locale's own separators. The format getters derive variants from one base DecimalFormat, and the
 * format helpers return an empty string for null.
 */
package valnovex.phototracker.utils;

import android.text.method.DigitsKeyListener;
import android.util.Log;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import org.apache.sanselan.util.Debug;

public class DecimalUtils {

	private static final String TAG = "DecimalUtils";

	/**
	 * The factor 100 is kept in float, int and double form so callers can scale amounts without
	 * casting.
	 */
	public static final float   CURRENCY_AMOUNT_FRACTION_FLOAT = 100f;
	public static final int     CURRENCY_AMOUNT_FRACTION = (int)CURRENCY_AMOUNT_FRACTION_FLOAT;
	public static final double  CURRENCY_AMOUNT_FRACTION_DOUBLE = (double)CURRENCY_AMOUNT_FRACTION_FLOAT;

	/**
	 * NumberFormat.getInstance returns a new object on each call, so each getter below can change
	 * its own copy without touching the others.
	 */
	private static NumberFormat getDecimalFormatInstance() {
		return NumberFormat.getInstance(Locale.getDefault());
	}

	/**
	 * Falls back to '.' when the locale instance is not a DecimalFormat or reading its symbols
	 * throws.
	 */
	public static char getDecimalSeparatorSymbolDefault() {
		try {
			NumberFormat format = getDecimalFormatInstance();
			if (format instanceof DecimalFormat) {
				DecimalFormatSymbols symbols = ((DecimalFormat) format).getDecimalFormatSymbols();
				return symbols.getDecimalSeparator();
			}
		} catch (Exception e) {
			return '.';
		}

		return '.';
	}

	/**
	 * Falls back to a space under the same conditions.
	 */
	public static char getGroupingSeparatorSymbolDefault() {
		try {
			NumberFormat format = getDecimalFormatInstance();
			if (format instanceof DecimalFormat) {
				DecimalFormatSymbols symbols = ((DecimalFormat) format).getDecimalFormatSymbols();
				return symbols.getGroupingSeparator();
			}
		} catch (Exception e) {
			return ' ';
		}

		return ' ';
	}

	/**
	 * Blank input and unparsable input both give 0, so callers cannot tell them apart. With ','
	 * grouping and '.' decimal, "1,234.5" becomes "1234.5" and parses to 1234.5.
	 * NumberFormat.parse stops at the first character it cannot use, so "12x" gives 12.
	 */
	public static double parseDouble(String doubleStr) {

		if (StringUtils.isNullOrBlank(doubleStr)) {
			return 0D;
		}

		doubleStr = removeGroupingSeparators(doubleStr);

		NumberFormat decimalFormat = getDecimalFormatInstance();
		try {
			Number n = decimalFormat.parse(doubleStr);
			return n.doubleValue();
		} catch (ParseException e) {
			return 0D;
		}
	}

	public static String prepareForParseDoubleFromAnyLocale(String s) {
		 return prepareForParseDoubleFromAnyLocale(s, 2);
	}

	/**
	 * Normalizes '.' and ',' in the amount to the separators of the default locale.
	 * A separator followed by no more than roundedDigits characters is treated as the decimal one.
	 */
	public static String prepareForParseDoubleFromAnyLocale(String s, int roundedDigits) {


		String result = s;


		try {

			int decimalSeparatorSymbolIndex = result.indexOf(getDecimalSeparatorSymbolDefault());
	        int groupingSeparatorSymbolIndex = result.indexOf(getGroupingSeparatorSymbolDefault());
	        
	        // If the locale's grouping symbol occurs and its decimal symbol comes after it, the
	        // text is already in locale form and is returned as is.
	        if (groupingSeparatorSymbolIndex>=0) {
	        	if (decimalSeparatorSymbolIndex>groupingSeparatorSymbolIndex) {
	        		return result;
	        	}
	        }
			
			result = result.replace(" ", "");

			// The distance of the first dot or comma from the end decides its role. With
			// roundedDigits 2, "1,234.56" has its dot at index 5, and 6 >= 8-2, so the dot is
			// decimal and the comma is grouping. "1.234,56" has its dot at index 1, and 2 < 6, so
			// the dot is grouping and the comma is decimal.
			int dot = result.indexOf(".");
			int comma = result.indexOf(",");

			if (dot < 0) {
				if (comma < 0) {
				} else {
					// With no dot, a lone comma within roundedDigits of the end ("12,5") becomes
					// the decimal separator; otherwise ("1,250") it becomes a grouping one.
					if (comma + 1 >= s.length() - roundedDigits) {
						result = result.replace(",", "?");
						if (dot >= 0) {
							result = result.replace(".", getGroupingSeparatorSymbolDefault() + StringUtils.EMPTY_STRING);
						}
						result = result.replace("?", getDecimalSeparatorSymbolDefault() + StringUtils.EMPTY_STRING);

					} else {
						result = result.replace(".", "?");
						if (comma >= 0) {
							result = result.replace(",", getGroupingSeparatorSymbolDefault() + StringUtils.EMPTY_STRING);
						}
						result = result.replace("?", getGroupingSeparatorSymbolDefault() + StringUtils.EMPTY_STRING);
					}
				}
			} else {
				if (dot+1 >= result.length() - roundedDigits) {
					// The '?' placeholder keeps the original separators apart from newly inserted
					// ones, which matters when the locale's own symbols are '.' or ','.
					result = result.replace(".", "?");
					if (comma >= 0) {
						result = result.replace(",", getGroupingSeparatorSymbolDefault()+StringUtils.EMPTY_STRING);
					}
					result = result.replace("?", getDecimalSeparatorSymbolDefault()+StringUtils.EMPTY_STRING);

				} else {
					result = result.replace(".", "?");
					if (comma >= 0) {
						result = result.replace(",", getDecimalSeparatorSymbolDefault()+StringUtils.EMPTY_STRING);
					}
					result = result.replace("?", getGroupingSeparatorSymbolDefault()+StringUtils.EMPTY_STRING);
				}
			}

		}
		catch(Exception e) {
			Log.e(TAG, e.getMessage() + "\nSource amount: " + s + "\n" + Debug.getStackTrace(e));
			// Any failure logs the source amount and returns the input unchanged.
			return s;
		}

		return result;
	}

	private static String removeGroupingSeparators(String string) {
		if (Utils.isNull(string)) {
			return null;
		}
	    return string.replace(String.valueOf(getGroupingSeparatorSymbolDefault()), StringUtils.EMPTY_STRING);
   }

    /**
     * This is the base for every format getter: at most two fraction digits and grouping by three,
     * built fresh on each call.
     */
    private static DecimalFormat getDecimalBaseFormat() {
		DecimalFormat numberFormat = (DecimalFormat)getDecimalFormatInstance();
		numberFormat.setMaximumFractionDigits(2);
		numberFormat.setGroupingSize(3);
		numberFormat.setGroupingUsed(true);

		return numberFormat;
	}

	public static DecimalFormat getDecimalCalculatorFormat() {
		return getDecimalBaseFormat();
	}

	public static DecimalFormat getDecimalFormat() {
		DecimalFormat numberFormat = getDecimalBaseFormat();
		// The minimum of two fraction digits makes 5 print as "5.00", where the calculator format
		// prints "5".
		numberFormat.setMinimumFractionDigits(2);

		return numberFormat;
	}

	public static DecimalFormat getDecimalFormatWithoutGrouping() {
		DecimalFormat numberFormat = getDecimalFormat();
		// With grouping off, 1234.5 prints as "1234.50".
		numberFormat.setGroupingUsed(false);
		return numberFormat;
	}

	public static DigitsKeyListener getKeyListener() {
		String decimalSeparator = getDecimalSeparatorSymbolDefault() + StringUtils.EMPTY_STRING;
		// The listener accepts only digits and the locale decimal separator, with no sign and no
		// grouping symbol.
		return DigitsKeyListener.getInstance("0123456789" + decimalSeparator);
	}

	public static DigitsKeyListener getKeyListenerWithoutDecimalSeparator() {
		return DigitsKeyListener.getInstance("0123456789");
	}

	public static DecimalFormat getRateDecimalFormat() {
		DecimalFormat numberFormat = getDecimalBaseFormat();
		numberFormat.setMaximumFractionDigits(6);
		return numberFormat;
	}

	public static DecimalFormat getIntegerFormat() {
		DecimalFormat numberFormat = getDecimalBaseFormat();
		// With no fraction digits, values are rounded by DecimalFormat's default half-even mode,
		// so 2.5 prints as "2" and 3.5 as "4".
		numberFormat.setMaximumFractionDigits(0);
		return numberFormat;
	}

	/**
	 * Whole values print without a fraction (3.0 gives "3"); other values get exactly two decimals
	 * (3.456 gives "3.46").
	 */
	public static String formatIntegerOrDecimal(Float number) {
		if (Utils.isNull(number)) {
			return StringUtils.EMPTY_STRING;
		}
		String result = StringUtils.EMPTY_STRING;
		if ((number % 1) == 0) {
			result = formatInteger(number);
		}
		else {
			result = getDecimalFormat().format(number);
		}
		return result;
	}

	public static String formatIntegerOrDecimal(Double number) {
		if (Utils.isNull(number)) {
			return StringUtils.EMPTY_STRING;
		}
		String result = StringUtils.EMPTY_STRING;
		if ((number % 1) == 0) {
			result = formatInteger(number);
		}
		else {
			result = getDecimalFormat().format(number);
		}
		return result;
	}

	public static String formatInteger(Integer number) {
		if (Utils.isNull(number)) {
			return StringUtils.EMPTY_STRING;
		}
		return getIntegerFormat().format(number);
	}

	public static String formatInteger(Float number) {
		if (Utils.isNull(number)) {
			return StringUtils.EMPTY_STRING;
		}
		return getIntegerFormat().format(number);
	}

	public static String formatInteger(Double number) {
		if (Utils.isNull(number)) {
			return StringUtils.EMPTY_STRING;
		}
		return getIntegerFormat().format(number);
	}

	public static String formatDecimal(Float number) {
		if (Utils.isNull(number)) {
			return StringUtils.EMPTY_STRING;
		}
		return getDecimalFormat().format(number);
	}

	public static String formatDecimal(Double number) {
		if (Utils.isNull(number)) {
			return StringUtils.EMPTY_STRING;
		}
		return getDecimalFormat().format(number);
	}
}
