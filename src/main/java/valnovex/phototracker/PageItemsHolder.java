/*
 * Keeps one process-wide list of date-range pages for the track period type chosen in Settings,
 * loaded from TrackDbHelper, and answers lookups on it. It can find the page that covers a date,
 * the nearest earlier page when none does, and the pages next to a given page. The list is read
 * when the instance is first built and again whenever it is null, so most public methods call
 * readPageItemsIfNeed first. A cached list stays until readPageItems or setPageItems replaces it,
 * so a change of period type only takes effect after one of them runs.
 */
package valnovex.phototracker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.utils.DateUtils;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.Utils;

public class PageItemsHolder {

    /**
     * Held weakly so the singleton does not keep the Context alive; once the referent is cleared,
     * readPageItems does nothing and the old list stays.
     */
    private final WeakReference<Context> mWeakContext;

    private List<PageItemContent> mPageItems;

    private static PageItemsHolder mPageItemsHolder;

    /**
     * Creates the single instance on first use; the context passed to later calls is ignored, so
     * the holder keeps using whichever context came first.
     */
    public static PageItemsHolder get(android.content.Context context) {
        if( Utils.isNull(mPageItemsHolder) )
            mPageItemsHolder = new PageItemsHolder(context);

        return mPageItemsHolder;
    }

    private PageItemsHolder(android.content.Context context) {
        mWeakContext = new WeakReference<>(context);
        readPageItems();
    }

    public List<PageItemContent> getPageItems() {
        readPageItemsIfNeed();
        return mPageItems;
    }

    /**
     * Replaces the cached list outright; passing null makes the next lookup reload it from the
     * database.
     */
    public void setPageItems(List<PageItemContent> pageItems) {
        mPageItems = pageItems;
    }

    @Nullable public android.content.Context getContext() {
        if( Utils.isNull(mWeakContext) ) {
            return null;
        }
        return mWeakContext.get();
    }

    private void readPageItemsIfNeed() {
        if( Utils.isNull(mPageItems) )
            readPageItems();
    }

    /**
     * Reloads from the database for the current period type, and a type not listed in the switch
     * yields an empty list. With no live context it returns early and leaves mPageItems as it was,
     * which may still be null.
     */
    public void readPageItems() {
        android.content.Context context = getContext();
        if( Utils.isNull(context) )
            return;

        Settings.TrackPeriodTypes periodTypes = Settings.get(context).getCurrentTrackPeriodType();
        switch( periodTypes ) {
            case WEEK:
                mPageItems = TrackDbHelper.get(context).getWeekPeriods();
                break;
            case MONTH:
                mPageItems = TrackDbHelper.get(context).getMonthPeriods();
                break;
            case QUARTER:
                mPageItems = TrackDbHelper.get(context).getQuarterPeriods();
                break;
            case HALF_YEAR:
                mPageItems = TrackDbHelper.get(context).getHalfYearPeriods();
                break;
            case YEAR:
                mPageItems = TrackDbHelper.get(context).getYearPeriods();
                break;
            default:
                mPageItems = new ArrayList<>();
                break;
        }
    }

    /**
     * Returns the position of the first page whose inclusive range from..to contains the date,
     * after the date's time is reset to the start of its day. It returns -1 for a null date, a
     * null list or no match. Because the date is cut back to midnight, a page spanning 1 to 7
     * March matches any hour of 7 March.
     */
    public int getPageIndexByDate(@Nullable Date date) {
        readPageItemsIfNeed();

        int index = -1;

        if( Utils.isNull(getPageItems()) )
            return index;

        if( Utils.isNull(date) )
            return index;

        date = DateUtils.resetTimeToDateStart(date);
        if( Utils.isNull(date) )
            return index;

        index = 0;
        for( PageItemContent pageItem : getPageItems() ) {
            Date from = pageItem.getDateFrom();
            Date to = pageItem.getDateTo();
            if( (date.after(from) || date.equals(from)) && (date.before(to) || date.equals(to)) ) {
                return index;
            }
            index++;
        }

        return -1;
    }

    /**
     * Null when the approximate index is -1 or falls outside the list.
     */
    @Nullable public PageItemContent getApproxPageByDate(Date date) {
        int index = getApproxPageIndexByDate(date);
        if( index < 0 || index >= getPageItems().size() )
            return null;
        return getPageItems().get(index);
    }

    /**
     * Runs the same exact search as getPageIndexByDate, and if no page contains the date, falls
     * back to the last page in list order whose end lies before it. With pages 1–7 and 8–14 March,
     * 20 March gives 1, and a date before every page gives -1.
     */
    public int getApproxPageIndexByDate(Date date) {
        readPageItemsIfNeed();

        int index = -1;

        if( Utils.isNull(getPageItems()) )
            return index;

        if( Utils.isNull(date) )
            return index;

        date = DateUtils.resetTimeToDateStart(date);
        if( Utils.isNull(date) )
            return index;

        index = 0;
        for( PageItemContent pageItem : getPageItems() ) {
            Date from = pageItem.getDateFrom();
            Date to = pageItem.getDateTo();
            if( (date.after(from) || date.equals(from)) && (date.before(to) || date.equals(to)) ) {
                return index;
            }
            index++;
        }

        // no exact match: take the last page that ends before the date
        index = -1;
        int currentIndex = 0;
        for( PageItemContent pageItem : getPageItems() ) {
            Date to = pageItem.getDateTo();
            if( date.after(to) ) {
                index = currentIndex;
            }
            currentIndex++;
        }

        return index;
    }


    /**
     * Returns null when no page contains the date; unlike getApproxPageByDate it has no fallback.
     */
    @Nullable public PageItemContent getPageItemByDate( Date date) {
        readPageItemsIfNeed();

        int index = getPageIndexByDate(date);
        if( index == -1 )
            return null;

        return getPageItems().get(index);
    }

    @NonNull public PageItemContent getPrevPageItem(@NonNull PageItemContent pageItem) {
        return getNearPageItem(pageItem, -1);
    }

    @NonNull public PageItemContent getNextPageItem(@NonNull PageItemContent pageItem) {
        return getNearPageItem(pageItem, 1);
    }

    public boolean isFirstItem(PageItemContent pageItem) {
        int index = getPageIndexByPageItem(pageItem);
        return index == 0;
    }

    public boolean isLastItem(PageItemContent pageItem) {
        int index = getPageIndexByPageItem(pageItem);
        return index == (getPageItems().size() - 1);
    }

    public boolean isExists(PageItemContent pageItem) {
        int index = getPageIndexByPageItem(pageItem);
        return (index >= 0);
    }

    private @NonNull PageItemContent getNearPageItem(@NonNull PageItemContent pageItem, int delta) {
        readPageItemsIfNeed();

        int index = getPageIndexByPageItem(pageItem);
        if( index == -1 ) {
            return pageItem;
        }

        index += delta;
        if( index < 0 || index >= getPageItems().size() ) {
            return pageItem;
        }

        return getPageItems().get(index);
    }

    /**
     * isFirstItem, isLastItem, isExists and the neighbour lookups all rely on this index, where -1
     * means not found; the matching rule is whatever ListUtils.getIndex applies.
     */
    private int getPageIndexByPageItem(@NonNull PageItemContent pageItem) {
        readPageItemsIfNeed();

        return ListUtils.getIndex(getPageItems(),pageItem);
    }

}
