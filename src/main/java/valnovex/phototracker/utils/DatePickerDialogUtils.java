/*
 * Shows the platform date picker preset to a given date and passes the chosen date to a callback.
 * The optional first day of week uses -1 to mean keep the locale default.
 */
package valnovex.phototracker.utils;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

public class DatePickerDialogUtils {

    /**
     * Sentinel meaning keep the picker's default; any other value is passed to setFirstDayOfWeek.
     */
    private static final Integer FIRST_DAY_OF_WEEK_LOCALE_DEFAULT = -1;

    public static void showDateDialog(Date currentDate, Context context, onSelected callback) {
        showDateDialog(currentDate, FIRST_DAY_OF_WEEK_LOCALE_DEFAULT, context, callback);
    }

    /**
     * Returns without showing anything when currentDate is null. Calendar months are zero-based on
     * both sides, so the month passes to the dialog unchanged.
     */
    public static void showDateDialog(Date currentDate, int firstDayOfWeek, Context context, onSelected callback) {
        if (Utils.isNull(currentDate)) {
            return;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(currentDate);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
        @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Starts from the current moment, so the returned Date keeps the current time of
                // day and only year, month and day come from the picker.
                Calendar newDate = Calendar.getInstance();
                newDate.set(Calendar.YEAR, year);
                newDate.set(Calendar.MONTH,monthOfYear);
                newDate.set(Calendar.DATE,dayOfMonth);
                if (!Utils.isNull(callback)) {
                    callback.onSelected(newDate.getTime());
                }
            }
        }, year, month, day);

        // Integer.equals boxes the int argument, so only exactly -1 skips the override.
        if (!FIRST_DAY_OF_WEEK_LOCALE_DEFAULT.equals(firstDayOfWeek)) {
            datePickerDialog.getDatePicker().setFirstDayOfWeek(firstDayOfWeek);
        }

        datePickerDialog.show();
    }

    public interface onSelected {

        void onSelected(Date newDate);

    }

}
