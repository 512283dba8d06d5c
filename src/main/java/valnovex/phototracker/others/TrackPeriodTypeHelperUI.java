/*
 * Maps each track period type to its calendar icon and title string resource, and shows a
 * single-choice dialog over the pages in PageItemsHolder. The dialog lists page period titles in
 * reverse of the holder's order. It preselects the page covering the current page's start date, or
 * today when there is no current page. A tapped position is converted back to a holder index, and
 * that page is handed to the caller's OnDialogFinished.
 */
package valnovex.phototracker.others;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import valnovex.phototracker.PageItemContent;
import valnovex.phototracker.PageItemsHolder;
import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.Utils;

public class TrackPeriodTypeHelperUI {

	/**
	 * ALL and any type without its own case share the all-periods calendar icon, while FAVORITES
	 * gets a separate, non-calendar icon.
	 */
	public static int getPeriodTypeImage(Settings.TrackPeriodTypes trackPeriodType) {
		int result;
		switch (trackPeriodType) {
			case WEEK: {
				result = R.drawable.ic_calendar_7;
				break;
			}
			case MONTH: {
				result = R.drawable.ic_calendar_31;
				break;
			}
			case QUARTER: {
				result = R.drawable.ic_calendar_31_3;
				break;
			}
			case HALF_YEAR: {
				result = R.drawable.ic_calendar_half_year;
				break;
			}
			case YEAR: {
				result = R.drawable.ic_calendar_year;
				break;
			}
			case FAVORITES: {
				result = R.drawable.ic_not_main;
				break;
			}
			case ALL:
			default: {
				result = R.drawable.ic_calendar_all;
				break;
			}
		}
		return result;
	}

	/**
	 * Uses the same fallback as the icon lookup: ALL and any unlisted type resolve to the
	 * all-periods title.
	 */
	public static int getPeriodTypeTypeTitleResId(Settings.TrackPeriodTypes trackPeriodType) {
		int result;
		switch (trackPeriodType) {
			case WEEK: {
				result = R.string.calendar_7;
				break;
			}
			case MONTH: {
				result = R.string.calendar_31;
				break;
			}
			case QUARTER: {
				result = R.string.calendar_31_3;
				break;
			}
			case HALF_YEAR: {
				result = R.string.calendar_half_year;
				break;
			}
			case YEAR: {
				result = R.string.calendar_year;
				break;
			}
			case FAVORITES: {
				result = R.string.calendar_favorites;
				break;
			}
			case ALL:
			default: {
				result = R.string.calendar_all;
				break;
			}
		}
		return result;
	}

	/**
	 * Shows nothing and never calls back when the context is null or the holder has no pages.
	 */
	public static void selectPeriodDialog(PageItemContent currentPage, Context context, final OnDialogFinished callback) {
		if (Utils.isNull(context)) {
			return;
		}
		if (Utils.isNull(PageItemsHolder.get(context).getPageItems())) {
			return;
		}
		if (PageItemsHolder.get(context).getPageItems().size() == 0) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		List<String> listItems = new ArrayList<>();
		for (PageItemContent item : PageItemsHolder.get(context).getPageItems()) {
			listItems.add(item.getPeriodTitle());
		}
		if (ListUtils.isEmpty(listItems)) {
			return;
		}
		// reverse
		Collections.reverse(listItems);
		final CharSequence[] items = listItems.toArray(new String[listItems.size()]);
		Date dateFrom;
		if (!Utils.isNull(currentPage)) {
			dateFrom = currentPage.getDateFrom();
		} else {
			dateFrom = Calendar.getInstance().getTime();
		}
		// After the reversal, holder index i sits at dialog position size-1-i, so with 5 pages and
		// the date falling in page 1, position 3 is checked.
		int checkedItem = listItems.size()-1 - PageItemsHolder.get(context).getPageIndexByDate(dateFrom);
		// Any negative position becomes -1, which AlertDialog treats as no preselected row.
		if (checkedItem < 0) {
			checkedItem = -1;
		}
		final List<String> pageItemTitleList = listItems;
		builder.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {

				// A tap dismisses the dialog even when no callback was given. The tapped row is
				// mapped back the same way, so row 3 of 5 returns holder page 1.
				if (!Utils.isNull(callback)) {
					// reverse
					callback.onOKPressed(PageItemsHolder.get(context).getPageItems().get(pageItemTitleList.size()-item-1));
				}

				dialog.dismiss();
			}
		});

		builder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	public interface OnDialogFinished {
		void onOKPressed(PageItemContent page);
	}

}
