/*
 * Builds and shows the app's modal dialogs: plain and two-button message boxes, text and number
 * input boxes, a number picker, a box with a checkbox option, and a box that shows a web page.
 * Each family has one core method that does the work, and many overloads that turn string resource
 * IDs into text and fill in default buttons, hints or icons before calling it. Most core methods
 * first call isValidContextActivity and return silently unless the context is a live Activity.
 * User choices come back through the three callback interfaces, and a null callback is allowed
 * everywhere and simply ignored. After showing, every dialog gets its background colour through
 * UIUtils.setDialogBackground.
 */
package valnovex.phototracker.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.method.DigitsKeyListener;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import java.lang.ref.WeakReference;

import org.apache.sanselan.util.Debug;
import org.jetbrains.annotations.NotNull;

import valnovex.phototracker.R;

/**
 * Stateless holder: every member is static and nothing is stored between calls, so each call
 * builds a fresh dialog.
 */
public class MessageUtils {

    private static final String TAG = "MessageUtils";

    /**
     * Sentinel used by the int overload of showMessageBoxWithOption to mean "no string"; a button
     * or option title given as 0 is passed on as null instead of being looked up.
     */
    public static final int EMPTY_RESOURCE_ID = 0;

    /**
     * Result callback for message and input dialogs; onOKPressed receives the typed text from
     * input dialogs and an empty string from plain message boxes.
     */
    public interface onDialogFinished {
        void onOKPressed(String newValue);
        void onCancelPressed();
    }

    /**
     * Result callback for showMessageBoxWithOption; each handler receives the checkbox state at
     * the moment the button was pressed.
     */
    public interface onDialogFinishedWithOption {
        void onPositivePressed(boolean isChecked);
        void onNeutralPressed(boolean isChecked);
        void onNegativePressed(boolean isChecked);
    }

    /**
     * Result callback for the number picker; onOKPressed receives the picker's current value,
     * which is an index when display strings are supplied.
     */
    public interface onDialogPickerFinished {
        void onOKPressed(Integer newValue);
        void onCancelPressed();
    }

    /**
     * Input modes for showInputTextDialog; DECIMAL and INTEGER share one raw input type, and
     * INTEGER is narrowed further by a digits-only key listener.
     */
    public enum InputTypes {
        TEXT,
        PASSWORD,
        DECIMAL,
        INTEGER
    }

    /**
     * Entry point for callers holding an Activity; it returns early for a null or finishing
     * Activity and otherwise shows a linkified one-button box.
     */
    public static void showMessageBox(final String title, final String message,
                                      final Integer iconId, @NotNull Activity activity) {

        if (Utils.isNull(activity) || activity.isFinishing()) {
            return;
        }

        // The cast selects the Context overload, which defaults linkify to true; without it the
        // call would resolve back to this same method and recurse.
        showMessageBox(title, message, iconId, (Context) activity);
    }

    /**
     * Core one-button message box; the single OK button does nothing but close the dialog, and any
     * exception during building is logged rather than thrown.
     */
    public static void showMessageBox(final String title, final String message, final Integer iconId,
                                      boolean isNeedToLinkify, @NotNull Context context) {

        try {
            // A non-Activity context (application, service) or a finishing Activity makes this
            // return without showing anything.
            if (!isValidContextActivity(context)) {
                return;
            }

            AlertDialog dialog = new AlertDialog.Builder(context).create();
            dialog.setTitle(title);

            // With linkify on, URLs, emails, phone numbers and addresses in the message become
            // spans; a null message throws in the SpannableString constructor and is caught and
            // logged below.
            if (isNeedToLinkify) {
                SpannableString s = new SpannableString(message);
                Linkify.addLinks(s, Linkify.ALL);
                dialog.setMessage(s);
            } else {
                dialog.setMessage(message);
            }

            // A null icon leaves the dialog without one; a non-null value is used as a drawable
            // resource ID.
            if (!Utils.isNull(iconId)) {
                dialog.setIcon(iconId);
            }

            // The listener is empty because AlertDialog buttons dismiss the dialog on their own;
            // nothing is reported back to the caller.
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, context.getResources().getString(R.string.ok),
                    (dialogInterface, i) -> {});

            UIUtils.showDialog(dialog);

            UIUtils.setDialogBackground(dialog, R.color.dialog_background);

            // The message view is made selectable so the user can copy the text.
            TextView textView = (TextView)dialog.findViewById(android.R.id.message);
            UIUtils.setTextIsSelectable(textView, true);

            // LinkMovementMethod is what makes the spans added by Linkify respond to taps; it is
            // only set when the spans exist.
            if (isNeedToLinkify) {
                UIUtils.setMovementMethod(textView, LinkMovementMethod.getInstance());
            }

        } catch (final Exception e) {
            Log.e(TAG, "showMessageBox: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
    }

    /**
     * Context overload of the simple box; links are always turned on.
     */
    public static void showMessageBox(final String title, final String message,
                                      final Integer iconId, @NotNull Context context) {
        showMessageBox(title, message, iconId, true, context);
    }

    /**
     * No icon variant.
     */
    public static void showMessageBox(final String title, final String message, @NotNull Context context) {
        showMessageBox(title, message, null, context);
    }

    /**
     * Resource-ID variant; both IDs are resolved through the context's resources before the call,
     * so an unknown ID throws here, outside the core method's catch.
     */
    public static void showMessageBox(final int title, final int message, @NotNull Context context) {
        showMessageBox(context.getResources().getString(title),
                       context.getResources().getString(message),
                       context);
    }

    public static void showMessageBox(final int title, final int message,
                                      final Integer iconId,
                                      @NotNull Context context) {
        showMessageBox(context.getResources().getString(title),
                context.getResources().getString(message),
                iconId, context);
    }

    /**
     * Core two-button box: btnOK becomes the positive button and btnCancel the neutral one, and no
     * exceptions are caught here.
     */
    public static void showMessageBox(final String title, final String message,
                                      final String btnOK, final String btnCancel,
                                      final Integer iconId, @NotNull Context context,
                                      final onDialogFinished callback) {

        if (!isValidContextActivity(context)) {
            return;
        }

        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setTitle(title);
        dialog.setMessage(message);

        if (!Utils.isNull(iconId)) {
            dialog.setIcon(iconId);
        }

        // The cancel choice uses the neutral slot, so it sits apart from the OK button in the
        // button row; pressing it calls onCancelPressed when a callback exists.
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, btnCancel,
                (dialogInterface, i) -> {
                    if (!Utils.isNull(callback)) {
                        callback.onCancelPressed();
                    }
                });

        // There is no text to return, so OK reports an empty string.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, btnOK,
                (dialogInterface, i) -> {
                    if (Utils.isNull(callback)) {
                        return;
                    }
                    callback.onOKPressed(StringUtils.EMPTY_STRING);
                });

        // No cancel listener is set, so closing the dialog with the back key or an outside tap
        // calls neither callback method.
        UIUtils.showDialog(dialog);

        UIUtils.setDialogBackground(dialog, R.color.dialog_background);
    }

    /**
     * Resolves all four string resources and uses no icon.
     */
    public static void showMessageBox(final int title, final int message,
                                      final int btnOK, final int btnCancel,
                                      @NotNull Context context,
                                      final onDialogFinished finished) {
        showMessageBox(context.getResources().getString(title),
                context.getResources().getString(message),
                context.getResources().getString(btnOK),
                context.getResources().getString(btnCancel),
                null, context, finished);
    }

    /**
     * Same as above but passes the icon through.
     */
    public static void showMessageBox(final int title, final int message,
                                      final int btnOK, final int btnCancel,
                                      final Integer iconId,
                                      @NotNull Context context,
                                      final onDialogFinished finished) {
        showMessageBox(context.getResources().getString(title),
                context.getResources().getString(message),
                context.getResources().getString(btnOK),
                context.getResources().getString(btnCancel),
                iconId, context, finished);
    }

    /**
     * Title from a resource, message passed as a ready string, for messages built at runtime.
     */
    public static void showMessageBox(final int title, final String message,
                                      final int btnOK, final int btnCancel,
                                      final Integer iconId,
                                      @NotNull Context context,
                                      final onDialogFinished finished) {
        showMessageBox(context.getResources().getString(title),
                message,
                context.getResources().getString(btnOK),
                context.getResources().getString(btnCancel),
                iconId, context, finished);
    }

    /**
     * String title and message with resource-based button labels and no icon.
     */
    public static void showMessageBox(final String title, final String message,
                                      final int btnOK, final int btnCancel,
                                      @NotNull Context context,
                                      final onDialogFinished finished) {
        showMessageBox(title, message,
                context.getResources().getString(btnOK),
                context.getResources().getString(btnCancel),
                null, context, finished);
    }

    /**
     * Fills the buttons with the app's OK and cancel strings.
     */
    public static void showMessageBox(final int title, final int message,
                                      final Integer iconId,
                                      @NotNull Context context,
                                      final onDialogFinished finished) {
        showMessageBox(context.getResources().getString(title),
                context.getResources().getString(message),
                context.getResources().getString(R.string.ok),
                context.getResources().getString(R.string.dialog_button_cancel),
                iconId, context, finished);
    }

    /**
     * Fills the buttons with the app's OK and cancel strings and uses no icon.
     */
    public static void showMessageBox(final int title, final int message,
                                      @NotNull Context context,
                                      final onDialogFinished finished) {
        showMessageBox(context.getResources().getString(title),
                context.getResources().getString(message),
                context.getResources().getString(R.string.ok),
                context.getResources().getString(R.string.dialog_button_cancel),
                null, context, finished);
    }

    /**
     * Shows a spinner dialog and returns a Handler; sending any message to that Handler closes the
     * dialog, which is the only way the caller closes it.
     */
    @Deprecated
    public static Handler showProgressDialog(final String title, final String message, @NotNull Context context) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        // Not cancelable, so the back key cannot close it and closing depends on a message
        // reaching the returned Handler.
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        UIUtils.showDialog(progressDialog);

        UIUtils.setDialogBackground(progressDialog, R.color.dialog_background);

        // The no-argument Handler constructor binds to the Looper of the thread that calls
        // showProgressDialog, so handleMessage runs on that thread and the dialog is dismissed
        // there.
        class ProgressHandler extends Handler {
            /**
             * A weak reference, so the Handler alone does not keep the dialog reachable; if it has
             * been collected, a message does nothing.
             */
            private final WeakReference<ProgressDialog> mWeakProgressDialog;

            ProgressHandler(ProgressDialog progressDialog) {
                mWeakProgressDialog = new WeakReference<>(progressDialog);
            }

            @Override
            public void handleMessage(Message msg) {
                ProgressDialog dialog = mWeakProgressDialog.get();
                if (!Utils.isNull(dialog)) {
                    dialog.dismiss();
                }
                super.handleMessage(msg);
            }
        }

        return new ProgressHandler(progressDialog);
    }

    /**
     * Resolves the title and message resources, then shows the same spinner dialog.
     */
    @Deprecated
    public static Handler showProgressDialog(final int title, final int message, @NotNull Context context) {
        return showProgressDialog(context.getResources().getString(title),
                context.getResources().getString(message), context);
    }

    /**
     * Maps the enum to Android input-type flags; a null argument makes the switch throw
     * NullPointerException, which the caller's catch logs, so no dialog appears.
     */
    private static int getInputTypeByEnum(InputTypes inputType) {
        switch (inputType) {
            case PASSWORD: return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
            case DECIMAL:
            // INTEGER falls through to the decimal type; the caller then limits its keys to
            // digits.
            case INTEGER: return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
            // TEXT and anything unmatched get multi-line text input.
            case TEXT: default: return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        }
    }

    /**
     * Core input dialog: it builds an AutoCompleteTextView from the input_text_dialog layout,
     * applies type, length limit and suggestions, and returns the text to onOKPressed. Any failure
     * while building is logged instead of thrown.
     */
    private static void showInputTextDialog(final String title,
                                            final String initialText, final String hint, InputTypes inputType,
                                            final Integer maxLength,
                                            final Integer iconId,
                                            final String[] suggestionsArray, final boolean isSelectInitialText,
                                            @NotNull Context context,
                                            final onDialogFinished finished) {

        try {
            if (!isValidContextActivity(context)) {
                return;
            }

            AlertDialog.Builder browser = new AlertDialog.Builder(context);
            browser.setTitle(title);

            View inflatedView = LayoutInflater.from(context).inflate(R.layout.input_text_dialog, null);

            final AutoCompleteTextView input = inflatedView.findViewById(R.id.input_text);

            // setRawInputType sets the keyboard type without changing the key listener, so the
            // INTEGER listener below is not overwritten.
            input.setRawInputType(getInputTypeByEnum(inputType));
            // Example: with INTEGER the keyboard may offer a decimal point, but the digits
            // listener rejects it, so only 0 to 9 get in.
            if (InputTypes.INTEGER.equals(inputType)) {
                input.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
            }

            // The selection is posted, not applied at once, so it runs after setText below and
            // after the cursor move in the newer-API branch; it then selects the initial text.
            if (isSelectInitialText) {
                input.post(input::selectAll);
            }

            input.setText(initialText);

            if (!StringUtils.isNullOrBlank(hint)) {
                input.setHint(hint);
            }

            // Only a positive length sets a filter; null, 0 or a negative value leave the length
            // unlimited, and setFilters replaces any filters the layout declared.
            if (!Utils.isNull(maxLength) && maxLength > 0) {
                input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
            }

            // Suggestions come from an ArrayAdapter over the given array; without it the field
            // behaves as a plain text box.
            if (!Utils.isNull(suggestionsArray)) {
                ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.autocomplete_dropdown_item, suggestionsArray);
                input.setAdapter(adapter);
            }

            // Each focus change posts a soft-keyboard request, so the keyboard is asked for once
            // the view is ready rather than during the focus event itself.
            input.setOnFocusChangeListener((v, hasFocus) -> {
                input.post(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (!Utils.isNull(imm)) {
                            imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }
                });
            });
            // On API 30 and above focus is requested through the UIUtils delayed helper and the
            // cursor is put after the initial text; older versions take focus directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                UIUtils.requestFocusDelayed(input);
                input.setSelection(input.getText().length());
            } else {
                input.requestFocus();
            }

            browser.setView(inflatedView);

            if (!Utils.isNull(iconId)) {
                browser.setIcon(iconId);
            }

            // OK returns the field's current text; the AlertDialog closes the dialog itself.
            browser.setPositiveButton(R.string.dialog_button_ok, (dialogInterface, i) -> {
                if (Utils.isNull(finished)) {
                    return;
                }
                finished.onOKPressed(input.getText().toString());
            });
            // Cancel closes the dialog explicitly and reports onCancelPressed. Dismissing is not
            // cancelling, so the cancel listener below does not fire a second time.
            browser.setNegativeButton(R.string.dialog_button_cancel, (dialogInterface, i) -> {
                dialogInterface.dismiss();
                if (Utils.isNull(finished)) {
                    return;
                }
                finished.onCancelPressed();
            });

            // Covers the back key and outside taps, which cancel the dialog without a button press
            // and would otherwise report nothing.
            browser.setOnCancelListener(dialogInterface -> {
                if (Utils.isNull(finished)) {
                    return;
                }
                finished.onCancelPressed();
            });

            AlertDialog dialog = browser.create();
            UIUtils.showDialog(dialog);

            // Dropdown sizing only matters when suggestions exist; the window is available only
            // after the dialog is created and shown.
            if (!Utils.isNull(suggestionsArray)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // On API 31 and above the dropdown height is recomputed after each layout
                    // pass, for example when the keyboard opens and the dialog moves.
                    inflatedView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            updateDropDownHeight(input, inflatedView);
                        }
                    });
                    // Filtering while typing changes the adapter's count, which can switch between
                    // a capped height and a height that fits its content, so the height is
                    // recomputed on every change.
                    input.getAdapter().registerDataSetObserver(new DataSetObserver() {
                        @Override
                        public void onChanged() {
                            super.onChanged();
                            updateDropDownHeight(input, inflatedView);
                        }
                    });
                } else {
                    // Older versions instead let the window resize around the keyboard so the
                    // dropdown keeps room.
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                }
            }

            UIUtils.setDialogBackground(dialog, R.color.dialog_background);

        } catch (final Exception e) {
            Log.e(TAG, "showInputTextDialog: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }

    }

    /**
     * Sets the suggestion dropdown's height. Up to five items wrap their content; more than five
     * get a fixed height derived from the root view's position and the space around the dialog
     * content. Errors are logged.
     */
    private static void updateDropDownHeight(AutoCompleteTextView input, View inflatedView) {
        try {
            if (Utils.isNullVarArgs(input, inflatedView)) {
                return;
            }
            // y is the root view's vertical position on screen as reported by UIUtils.
            int y = UIUtils.getViewYPos(inflatedView.getRootView());
            int dialogContentViewHeight = inflatedView.getHeight();
            int rootHeight = inflatedView.getRootView().getHeight();
            int maxItemsToShow = 5;
            if (input.getAdapter().getCount() > maxItemsToShow) {
                // Example: y = 100, root height 2000, content height 600 and a 12 dp margin
                // converting to 36 px give 100 + (2000 - 600) / 2 - 36 = 764 px; integer division
                // drops any odd pixel.
                input.setDropDownHeight(y + ((rootHeight - dialogContentViewHeight) / 2) - DisplayMetricsUtils.convertDpToPixel(12));
            } else {
                // Five or fewer items: the dropdown takes only the height its rows need.
                input.setDropDownHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
            }
        } catch (final Exception e) {
            Log.e(TAG, "updateDropDownHeight: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
    }

    /**
     * This and the overloads below only resolve resources and fill defaults; unless stated
     * otherwise they use no hint, no suggestions and no initial selection.
     */
    public static void showInputTextDialog(final int title,
                                           final String initialText, @NotNull Context context,
                                           final onDialogFinished finished) {
        showInputTextDialog(context.getResources().getString(title),
                initialText, null, InputTypes.TEXT, null, null, null, false, context, finished);
    }

    public static void showInputTextDialog(final int title,
                                           final String initialText, InputTypes inputType, @NotNull Context context,
                                           final onDialogFinished finished) {
        showInputTextDialog(context.getResources().getString(title),
                initialText, null, inputType, null, null, null, false, context, finished);
    }

    public static void showInputTextDialog(final String title,
                                           final String initialText,
                                           @NotNull Context context,
                                           final onDialogFinished finished) {
        showInputTextDialog(title, initialText,
                null, InputTypes.TEXT, null, null, null, false, context, finished);
    }

    public static void showInputTextDialog(final String title,
                                           final String initialText, final String hint,
                                           final Integer iconId, final String[] suggestionsArray,
                                           @NotNull Context context,
                                           final onDialogFinished finished) {
        showInputTextDialog(title, initialText,
                hint, InputTypes.TEXT, null, iconId, suggestionsArray, false, context, finished);
    }

    public static void showInputTextDialog(final String title,
                                           final String initialText, InputTypes inputType,
                                           @NotNull Context context, final Integer iconId,
                                           final onDialogFinished finished) {
        showInputTextDialog(title, initialText,
                null, inputType, null, iconId, null, false, context, finished);
    }

    public static void showInputTextDialog(final int title,
                                           final String initialText,
                                           final Integer maxLength, @NotNull Context context,
                                           final Integer iconId, final onDialogFinished finished) {
        showInputTextDialog(context.getResources().getString(title),
                initialText, null, InputTypes.TEXT, maxLength, iconId, null, false, context, finished);
    }

    public static void showInputTextDialog(final int title, final String initialText,
                                           final Integer maxLength, @NotNull Context context,
                                           final onDialogFinished finished) {
        showInputTextDialog(context.getResources().getString(title),
                initialText, null, InputTypes.TEXT, maxLength, null, null, false, context, finished);
    }

    public static void showInputTextDialog(final int title,
                                           final String initialText, final String hint,
                                           final Integer maxLength, @NotNull Context context,
                                           final Integer iconId, final onDialogFinished finished) {
        showInputTextDialog(context.getResources().getString(title),
                initialText, hint, InputTypes.TEXT, maxLength, iconId, null, false, context, finished);
    }

    public static void showInputTextDialog(final String title,
                                           final String initialText,
                                           final Integer maxLength, @NotNull Context context,
                                           final onDialogFinished finished) {
        showInputTextDialog(title, initialText,
                null, InputTypes.TEXT, maxLength, null, null, false, context, finished);
    }

    /**
     * Password entry always starts empty and hides the typed characters.
     */
    public static void showInputPasswordTextDialog(final int title,
                                                   @NotNull Context context,
                                                   final onDialogFinished finished) {
        showInputTextDialog(context.getResources().getString(title),
                        StringUtils.EMPTY_STRING, null, InputTypes.PASSWORD, null, null, null, false, context, finished);
    }

    /**
     * Decimal entry with the numeric keyboard; the returned string is not parsed or checked.
     */
    public static void showInputDecimalDialog(final int title, final String initialText,
                                              @NotNull Context context,
                                              final Integer iconId, final onDialogFinished finished) {
        showInputTextDialog(context.getString(title),
                initialText, null, InputTypes.DECIMAL, null, iconId, null, false, context, finished);
    }

    public static void showInputDecimalDialog(final String title, final String initialText,
                                              @NotNull Context context,
                                              final Integer iconId, final onDialogFinished finished) {
        showInputTextDialog(title,
                initialText, null, InputTypes.DECIMAL, null, iconId, null, false, context, finished);
    }

    /**
     * Integer entry; isSelectInitialText lets the user type over the prefilled number, and
     * maxLength limits how many digits fit.
     */
    public static void showInputIntegerDialog(final int title, final String initialText,
                                              final Integer maxLength, boolean isSelectInitialText,
                                              @NotNull Context context,
                                              final Integer iconId, final onDialogFinished finished) {
        showInputTextDialog(context.getString(title),
                initialText, null, InputTypes.INTEGER, maxLength, iconId, null, isSelectInitialText, context, finished);
    }

    /**
     * Resolves title and message resources for the picker.
     */
    public static void showPickerTextDialog(final int title,
                                            final int message,
                                            final Integer minValue, final Integer maxValue, final Integer value,
                                            final String[] displayedValuesArray,
                                            final Integer iconId,
                                            final boolean isWrapSelectorWheel,
                                            @NotNull Context context,
                                            final onDialogPickerFinished finished) {

        showPickerTextDialog(context.getResources().getString(title),
                context.getResources().getString(message),
                minValue, maxValue, value, displayedValuesArray, iconId,
                isWrapSelectorWheel, context, finished);
    }

    /**
     * Core picker dialog. Unlike the other dialogs it has no Activity check and no catch, so any
     * failure reaches the caller.
     */
    public static void showPickerTextDialog(final String title,
                                            final String message,
                                            final Integer minValue, final Integer maxValue, final Integer value,
                                            final String[] displayedValuesArray,
                                            final Integer iconId,
                                            final boolean isWrapSelectorWheel,
                                            @NotNull Context context,
                                            final onDialogPickerFinished finished) {

        AlertDialog.Builder browser = new AlertDialog.Builder(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        View inflatedView = inflater.inflate(R.layout.number_picker_dialog, null);

        browser.setTitle(title);
        browser.setMessage(message);
        browser.setView(inflatedView);

        if (!Utils.isNull(iconId)) {
            browser.setIcon(iconId);
        }

        final NumberPicker numberPicker = (NumberPicker)inflatedView.findViewById(R.id.dialog_number_picker);
        // Order matters: the range is set first so setValue can be clamped into it. minValue,
        // maxValue and value are unboxed, so each must be non-null.
        numberPicker.setMinValue(minValue);
        numberPicker.setMaxValue(maxValue);
        numberPicker.setValue(value);
        if (!Utils.isNull(displayedValuesArray)) {
            // With display strings the wheel shows labels, but the value passed back is still the
            // integer from the min to max range.
            numberPicker.setDisplayedValues(displayedValuesArray);
        }
        numberPicker.setWrapSelectorWheel(isWrapSelectorWheel);
        // Blocking descendant focus keeps the picker's inner text field from taking focus, so
        // values change only by scrolling and no keyboard opens.
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        numberPicker.setVerticalScrollBarEnabled(false);
        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            }
        });

        // OK reports the selected number; the dialog closes by itself.
        browser.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int sumthin) {
                if (Utils.isNull(finished)) {
                    return;
                }
                finished.onOKPressed(numberPicker.getValue());
            }
        });
        // Cancel reports onCancelPressed; back-key or outside-tap cancellation sets no listener
        // and reports nothing.
        browser.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int sumthin) {
                if (Utils.isNull(finished)) {
                    return;
                }
                finished.onCancelPressed();
            }
        });

        AlertDialog dialog = browser.create();
        // Shown with dialog.show() directly instead of through UIUtils.showDialog.
        dialog.show();

        UIUtils.setDialogBackground(dialog, R.color.dialog_background);
    }

    /**
     * Core box with a checkbox: the message and checkbox come from the dialog_with_dont_ask
     * layout, and every button reports the checkbox state.
     */
    public static void showMessageBoxWithOption(final String title, final String message,
                                                final String btnPositive, final String btnNegative, final String btnNeutral,
                                                final String optionTitle, final Integer iconId,
                                                @NotNull Context context,
                                                final onDialogFinishedWithOption callback) {

        if (!isValidContextActivity(context)) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        if (Utils.isNull(inflater)) {
            return;
        }
        // A custom view is used for the message instead of setMessage, so the checkbox can sit
        // under the text.
        View view = inflater.inflate(R.layout.dialog_with_dont_ask, null);
        final TextView textView = view.findViewById(R.id.message_text_view);
        textView.setText(message);

        final CheckBox userCheck = view.findViewById(R.id.option_check_box);
        // A null option title keeps the checkbox text from the layout.
        if (!Utils.isNull(optionTitle)) {
            userCheck.setText(optionTitle);
        }

        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setTitle(title);
        dialog.setView(view);

        if (!Utils.isNull(iconId)) {
            dialog.setIcon(iconId);
        }

        // The positive button is always added, even when its label is null.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, btnPositive,
                (dialogInterface, i) -> {
                    if (Utils.isNull(callback)) {
                        return;
                    }
                    callback.onPositivePressed(userCheck.isChecked());
                });
        // Negative and neutral buttons are added only for non-blank labels, so one, two or three
        // buttons may appear.
        if (!StringUtils.isNullOrBlank(btnNegative)) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, btnNegative, (dialogInterface, i) -> {
                if (Utils.isNull(callback)) {
                    return;
                }
                callback.onNegativePressed(userCheck.isChecked());
            });
        }
        if (!StringUtils.isNullOrBlank(btnNeutral)) {
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, btnNeutral, (dialogInterface, i) -> {
                if (Utils.isNull(callback)) {
                    return;
                }
                callback.onNeutralPressed(userCheck.isChecked());
            });
        }

        UIUtils.showDialog(dialog);

        UIUtils.setDialogBackground(dialog, R.color.dialog_background);
    }

    /**
     * Resource-ID variant; for the negative, neutral and option values, EMPTY_RESOURCE_ID means
     * "leave out".
     */
    public static void showMessageBoxWithOption(final int title, final int message,
                                                final int btnPositive, final int btnNegative, final int btnNeutral,
                                                final int optionTitle, final Integer iconId,
                                                @NotNull Context context,
                                                final onDialogFinishedWithOption callback){

        // Checked here as well because getString runs before the core method's own check.
        if (!isValidContextActivity(context)) {
            return;
        }

        // Example: btnNegative = EMPTY_RESOURCE_ID, btnNeutral = a valid ID and optionTitle =
        // EMPTY_RESOURCE_ID give negative null (no button), a neutral label, and the checkbox
        // keeps its layout text.
        showMessageBoxWithOption(
                context.getResources().getString(title),
                context.getResources().getString(message),
                context.getResources().getString(btnPositive),
                btnNegative == EMPTY_RESOURCE_ID ? null : context.getResources().getString(btnNegative),
                btnNeutral == EMPTY_RESOURCE_ID ? null : context.getResources().getString(btnNeutral),
                (optionTitle == EMPTY_RESOURCE_ID ? null : context.getResources().getString(optionTitle)),
                iconId,
                context,
                callback);
    }

    /**
     * Core web dialog: a WebView loads the URL inside the dialog, a loading frame shows until the
     * page finishes, and two buttons report OK or cancel.
     */
    public static void showMessageBoxWeb(final String title, final String url,
                                         final String btnOk, final String btnCancel,
                                         final Integer initialScale,
                                         final Integer backgroundResId,
                                         @NotNull Context context,
                                         final onDialogFinished callback) {

        if (!isValidContextActivity(context)) {
            return;
        }

        // Uses the framework AlertDialog rather than the AppCompat one used elsewhere in this
        // class.
        android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(context).create();

        dialog.setTitle(title);

        LayoutInflater inflater = LayoutInflater.from(context);
        if (Utils.isNull(inflater)) {
            return;
        }
        // The layout has both the WebView and the loading frame that covers it while the page
        // loads.
        View inflatedView = inflater.inflate(R.layout.dialog_webview, null);

        final WebView webView = inflatedView.findViewById(R.id.web_view_frame);
        final ViewGroup loading_frame = inflatedView.findViewById(R.id.loading_frame);

        // The custom WebViewClient keeps navigation inside this WebView and reacts to load
        // completion and SSL errors.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The loading frame is removed once, when the page finishes; a later load does not
                // show it again.
                loading_frame.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {

                showMessageBox(R.string.ssl_error_title, R.string.ssl_error_description,
                        R.string.ssl_ok, R.string.ssl_cancel,
                        context,
                        new onDialogFinished() {
                            @Override
                            public void onOKPressed(String text) {
                                // OK continues loading despite the certificate error.
                                handler.proceed();
                            }
                            @Override
                            public void onCancelPressed() {
                                // Cancel stops the load.
                                handler.cancel();
                            }
                        });
            }

        });

        // Loading starts before the scale and dark mode are set and before the dialog is shown;
        // those settings still apply to how the page is rendered.
        webView.loadUrl(url);

        if (!Utils.isNull(initialScale)) {
            // A null scale leaves the WebView's default zoom.
            webView.setInitialScale(initialScale);
        }

        // Dark rendering is forced only when the WebView supports it and the app's theme is dark;
        // otherwise the page keeps its own colours.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            if ((ThemeHelper.isDarkThemeOn(context))) {
                WebSettingsCompat.setForceDark(webView.getSettings(), WebSettingsCompat.FORCE_DARK_ON);
            }
        }

        dialog.setView(inflatedView);

        // As in the two-button box, cancel sits in the neutral slot and OK reports an empty
        // string.
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, btnCancel,
                (dialogInterface, i) -> {
                    if (Utils.isNull(callback)) {
                        return;
                    }
                    callback.onCancelPressed();
                });

        dialog.setButton(DialogInterface.BUTTON_POSITIVE, btnOk,
                (dialogInterface, i) -> {
                    if (Utils.isNull(callback)) {
                        return;
                    }
                    callback.onOKPressed(StringUtils.EMPTY_STRING);
                });

        UIUtils.showDialog(dialog);

        // A null background resource falls back to the standard dialog colour.
        UIUtils.setDialogBackground(dialog,
                Utils.isNull(backgroundResId) ? R.color.dialog_background : backgroundResId);
    }

    /**
     * Resolves every resource; the URL itself is a string resource.
     */
    public static void showMessageBoxWeb(final int title,
                                         final int url,
                                         final int btnOk, final int btnCancel,
                                         final Integer initialScale,
                                         final Integer backgroundResId,
                                         @NotNull Context context,
                                         final onDialogFinished finished) {
        showMessageBoxWeb(context.getResources().getString(title),
                context.getResources().getString(url), context.getResources().getString(btnOk),
                context.getResources().getString(btnCancel), initialScale, backgroundResId, context, finished);
    }

    /**
     * Same as above with default scale and default background.
     */
    public static void showMessageBoxWeb(final int title,
                                         final int url,
                                         final int btnOk, final int btnCancel,
                                         @NotNull Context context,
                                         final onDialogFinished finished) {
        showMessageBoxWeb(title, url, btnOk, btnCancel, null, null, context, finished);
    }

    /**
     * True only for a non-null Activity that is not finishing; any other Context type gives false,
     * so the guarded dialogs need an Activity context.
     */
    private static boolean isValidContextActivity(Context context) {
        if (Utils.isNull(context)) {
            return false;
        }
        if (context instanceof Activity) {
           return !((Activity)context).isFinishing();
        }
        return false;
    }
}
