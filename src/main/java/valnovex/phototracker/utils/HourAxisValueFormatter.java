package valnovex.phototracker.utils;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class HourAxisValueFormatter extends ValueFormatter {

    private long referenceTimestamp;    // base timestamp added to every axis value
    private DateFormat mDataFormat;
    private Date mDate;

    /**
     * Labels are shown in the given zone, and an unrecognised zone ID falls back to GMT.
     */
    public HourAxisValueFormatter(long referenceTimestamp, String gpxPointTimeZone) {
        this.referenceTimestamp = referenceTimestamp;
        this.mDataFormat = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);
        mDataFormat.setTimeZone(TimeZone.getTimeZone(gpxPointTimeZone));
        // One Date is reused for every label, so an instance must not format from several threads
        // at once.
        this.mDate = new Date();
    }

    /**
     * Called when a value from an axis is to be formatted
     * before being drawn.
     *
     * @param value the value to be formatted
     * @return the formatted time of day
     */
    @Override
    public String getFormattedValue(float value) {

        // Axis values are millisecond offsets from referenceTimestamp. Keeping them small matters
        // because a float holds only about 24 bits of precision.
        long convertedTimestamp = this.referenceTimestamp + (long) value;

        return getHour(convertedTimestamp);
    }


    private String getHour(long timestamp){
        try{
            mDate.setTime(timestamp);
            return mDataFormat.format(mDate);
        }
        catch(Exception ex){
            // A formatting failure yields the "xx" placeholder instead of throwing while the chart
            // draws.
            return "xx";
        }
    }

}
