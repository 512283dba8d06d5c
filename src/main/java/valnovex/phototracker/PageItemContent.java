/*
 * Holds one page's date range and period type and derives a display title from them in the default
 * locale. Both the constructor and the two date setters call updateTitle, which picks a format for
 * each period type. Month titles also show the exact day range when the month starts on a day
 * other than 1. Equality and hash code use only the two dates truncated to the start of their day
 * and the period type, so the title and the first day do not affect matching.
 */
package valnovex.phototracker;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import valnovex.phototracker.utils.DateUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class PageItemContent implements Serializable {

    private Date mDateFrom;
    private Date mDateTo;
    private String mPeriodTitle;
    /**
     * A null type gives an empty title.
     */
    private Settings.TrackPeriodTypes mPeriodTitleType;
    /**
     * The day the tracked month starts on. A null argument becomes 1, which is the plain calendar
     * month.
     */
    private Integer mFirstDayOfMonth;

    public PageItemContent(Date dateFrom, Date dateTo, Settings.TrackPeriodTypes periodTitleType, Integer firstDayOfMonth) {
        mDateFrom = dateFrom;
        mDateTo = dateTo;
        mPeriodTitleType = periodTitleType;
        mFirstDayOfMonth = (Integer) Utils.coalesce(firstDayOfMonth, 1);
        updateTitle();
    }

    /**
     * A title set through setPeriodTitle lasts only until the next date change, which rebuilds it
     * here.
     */
    private void updateTitle() {
        if (Utils.isNull(mPeriodTitleType)) {
            mPeriodTitle = StringUtils.EMPTY_STRING;
            return;
        }
        switch (mPeriodTitleType) {
            case MONTH:
                mPeriodTitle = getMonthTitle(mDateFrom, mDateTo);
                break;
            case WEEK:
            case ALL:
                // The start shows its month only when the months or years differ, and its year
                // only when the years differ. So days 3 to 9 of one month give "3 - 9 <Mon>
                // <yyyy>", while a range across two months gives "28 <Mon1> - 3 <Mon2> <yyyy>".
                mPeriodTitle = (
                        new SimpleDateFormat("d", Locale.getDefault()).format(mDateFrom) +
                        ((DateUtils.getMonth(mDateFrom) != DateUtils.getMonth(mDateTo)) || (DateUtils.getYear(mDateFrom) != DateUtils.getYear(mDateTo)) ?
                                " " + StringUtils.capitalize(new SimpleDateFormat("MMM", Locale.getDefault()).format(mDateFrom)) :
                                StringUtils.EMPTY_STRING) +
                        ((DateUtils.getYear(mDateFrom) != DateUtils.getYear(mDateTo)) ?
                                " " + new SimpleDateFormat("yyyy", Locale.getDefault()).format(mDateFrom) :
                                StringUtils.EMPTY_STRING) +
                        " - " +
                        new SimpleDateFormat("d", Locale.getDefault()).format(mDateTo) +
                        " " +
                        StringUtils.capitalize(new SimpleDateFormat("MMM", Locale.getDefault()).format(mDateTo)) +
                        " " +
                        new SimpleDateFormat("yyyy", Locale.getDefault()).format(mDateTo)
                );
                break;
            case YEAR:
                // Only the start date's year is shown; the end date is not used.
                mPeriodTitle = new SimpleDateFormat("yyyy", Locale.getDefault()).format(mDateFrom);
                break;
            case QUARTER:
            case HALF_YEAR:
                // The start shows the month with its year only when the range crosses a year; the
                // end always shows month and year, as in "<Month> - <Month Year>".
                mPeriodTitle = StringUtils.capitalize((DateUtils.getYear(mDateFrom) != DateUtils.getYear(mDateTo)) ?
                        DateUtils.getMonthAndYearFormatted(mDateFrom) :
                        DateUtils.getMonthFormatted(mDateFrom)
                );
                mPeriodTitle += " - ";
                mPeriodTitle += StringUtils.capitalize(DateUtils.getMonthAndYearFormatted(mDateTo));
                break;
            // Period types that are not listed get an empty title.
            default:
                mPeriodTitle = StringUtils.EMPTY_STRING;
        }
    } // updateTitle

    private String getMonthTitle(Date dateFrom, Date dateTo) {
        String monthTitle = StringUtils.capitalize(DateUtils.getMonthAndYearFormatted(dateFrom));

        // A month starting on day 1 is just "Month Year". With a first day of 15, for example, a
        // parenthesised range such as " (15 <Mon1> - 14 <Mon2> )" is appended, and years appear on
        // both ends only if they differ.
        if (!mFirstDayOfMonth.equals(1)) {
            monthTitle +=  " (" +
                    new SimpleDateFormat("d", Locale.getDefault()).format(dateFrom) +
                    ((DateUtils.getMonth(dateFrom) != DateUtils.getMonth(dateTo)) ?
                            " " + StringUtils.capitalize(new SimpleDateFormat("MMM", Locale.getDefault()).format(dateFrom)) :
                            StringUtils.EMPTY_STRING) +
                    ((DateUtils.getYear(dateFrom) != DateUtils.getYear(dateTo)) ?
                            " " + new SimpleDateFormat("yyyy", Locale.getDefault()).format(dateFrom) :
                            StringUtils.EMPTY_STRING) +
                    " - " +
                    new SimpleDateFormat("d", Locale.getDefault()).format(mDateTo) +
                    " " +
                    StringUtils.capitalize(new SimpleDateFormat("MMM", Locale.getDefault()).format(dateTo)) +
                    ((DateUtils.getYear(dateFrom) != DateUtils.getYear(dateTo)) ?
                            " " + new SimpleDateFormat("yyyy", Locale.getDefault()).format(dateTo) :
                            StringUtils.EMPTY_STRING) +
                    " )";
        }
        return monthTitle;
    } // getMonthTitle

    public Date getDateFrom() {
        return mDateFrom;
    }

    public void setDateFrom(Date dateFrom) {
        mDateFrom = dateFrom;
        updateTitle();
    }

    public Date getDateTo() {
        return mDateTo;
    }

    public void setDateTo(Date dateTo) {
        mDateTo = dateTo;
        updateTitle();
    }

    public String getPeriodTitle() {
        return mPeriodTitle;
    }

    /**
     * The next date change overwrites this title.
     */
    public void setPeriodTitle(String periodTitle) {
        mPeriodTitle = periodTitle;
    }

    public Settings.TrackPeriodTypes getPeriodTitleType() {
        return mPeriodTitleType;
    }

    @Override
    public boolean equals(Object obj) {
        if (Utils.isNull(obj)) {
            return false;
        }
        if (obj instanceof PageItemContent) {
            PageItemContent item = (PageItemContent) obj;
            // Dates are compared by calendar day only, so two ranges that differ just in time of
            // day are equal.
            return
                Utils.equalsNull(
                        DateUtils.resetTimeToDateStart(getDateFrom()),
                        DateUtils.resetTimeToDateStart(item.getDateFrom())
                ) &&
                Utils.equalsNull(
                        DateUtils.resetTimeToDateStart(getDateTo()),
                        DateUtils.resetTimeToDateStart(item.getDateTo())
                ) &&
                Utils.equalsNull(
                        getPeriodTitleType(),
                        item.getPeriodTitleType()
                );
        }
        // For other types this falls back to identity equality.
        return super.equals(obj);
    } // equals

    @Override
    public int hashCode() {
        // Uses the same day-truncated values as equals, so equal items always hash the same; null
        // parts count as 0.
        Object dateFrom = DateUtils.resetTimeToDateStart(getDateFrom());
        Object dateTo = DateUtils.resetTimeToDateStart(getDateTo());
        int result = Utils.isNull(dateFrom) ? 0 : dateFrom.hashCode();
        result = 31 * result + (Utils.isNull(dateTo) ? 0 : dateTo.hashCode());
        result = 31 * result + (Utils.isNull(getPeriodTitleType()) ? 0 : getPeriodTitleType().hashCode());
        return result;
    } // hashCode

}
