/*
 * Shows or hides the soft keyboard. Showing and the Activity-based hide go through
 * InputMethodManager. The View-based hide instead asks the view's window insets controller to hide
 * the IME inset type.
 */
package valnovex.phototracker.utils;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

public class KeyboardUtils {

    public static void showKeyboard(Activity activityContext) {
        InputMethodManager imm = (InputMethodManager) activityContext.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /*
     * Deprecated: use hideKeyboard(View) instead
     */
    @Deprecated
    public static void hideKeyboard(Activity activityContext) {

        InputMethodManager inputMethodManager = (InputMethodManager) activityContext.getSystemService(
                Activity.INPUT_METHOD_SERVICE);

        // check if no view has focus:
        View currentView = activityContext.getCurrentFocus();
        // With no focused view, a new View is created only to supply a window token for the hide
        // request.
        if (currentView == null)
            currentView = new View(activityContext);

        inputMethodManager.hideSoftInputFromWindow(currentView.getWindowToken(), 0);
    }

    public static void hideKeyboard(View view) {

        // Returns without doing anything when the view is null or when no insets controller is
        // obtained for it.
        if( Utils.isNull(view))
            return;

        WindowInsetsControllerCompat windowInsetsController =
                ViewCompat.getWindowInsetsController(view);

        if( Utils.isNull(windowInsetsController))
            return;

        windowInsetsController.hide(WindowInsetsCompat.Type.ime());
    }

}
