/*
 * Rounds doubles to a fixed number of decimals, using a power of ten built by repeated
 * multiplication.
 */
package valnovex.phototracker.utils;

public class MathUtils {

    private static final int PRECISION_MIN = 1;
    private static final int PRECISION_MAX = 12;

    /*
        decimalCount  [1..12]
     */
    public static double round(double value, int decimalCount) {
        // Example: round(3.14159, 2) gives 314.159, which rounds to 314, then 3.14; counts outside
        // 1..12 return the value unchanged.
        if ((decimalCount >= PRECISION_MIN) && (decimalCount <= PRECISION_MAX)) {
            long precisionLong = getPrecisionLong(decimalCount);
            value = Math.round(value * precisionLong);
            value = value / precisionLong;
        }
        return value;
    }

    private static long getPrecisionLong(int numberOfDigits) {
        return (long) pow(10d, numberOfDigits);
    }

    public static double pow(double a, int b) {
        double r = 1;
        // If b is zero or less, the loop never runs and the result is 1.
        for (int i = 0; i < b; i++)
            r *= a;
        return r;
    }
}
