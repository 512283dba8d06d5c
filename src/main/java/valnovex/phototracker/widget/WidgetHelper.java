/*
 * Declares one static method that accepts a Context and returns without doing anything.
 */
package valnovex.phototracker.widget;

import android.content.Context;

public class WidgetHelper {

    public static void forceUpdateAllWidgets(final Context aContext) {
    }

}
