/*
 * Opens e-mail choosers for feedback and for logs. The sendEMail overloads build on each other:
 * the context-only one adds device details to the body, the next picks the subject with a version
 * suffix, and the last sends a mailto ACTION_SENDTO intent. sendLog dumps logcat into a temp file
 * and shares it through the app's FileProvider with ACTION_SEND.
 */
package valnovex.phototracker.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.R;
import valnovex.phototracker.others.GenericFileProvider;

public class EMailHelper {

    private static final String TAG = "EMailHelper";

    public static void sendEMail(Context context) {
        // Two blank lines before the device details leave room for the user's own text.
        sendEMail("\n\n" + EMailUtils.getEMailSuffix(context), context);
    }

    public static void sendEMail(String bottomMessage, Context context) {
        if (Utils.isNull(context)) {
            return;
        }
        String proSuffix = StringUtils.EMPTY_STRING;
        // A legal pro build adds pro_suffix, and a pro build that fails that check adds
        // pro_illegal_suffix; other builds add nothing. The suffix fills the email_title format
        // argument.
        if (ProtectUtils.isProLegalVersion(context)) {
            proSuffix = context.getString(R.string.pro_suffix);
        }
        else if (ProtectUtils.isProVersion()) {
            proSuffix = context.getString(R.string.pro_illegal_suffix);
        }
        String title = context.getString(R.string.email_title, proSuffix);
        sendEMail(title, bottomMessage, context);
    }

    public static void sendEMail(String title, String bottomMessage, Context context) {
        try {

            if (Utils.isNull(context)) {
                return;
            }

            Intent intentSendTo = new Intent(Intent.ACTION_SENDTO);
            // The mailto data with ACTION_SENDTO limits the chooser to apps that handle mailto,
            // and the recipient goes in EXTRA_EMAIL instead of the URI.
            intentSendTo.setData(Uri.parse("mailto:"));

            intentSendTo.putExtra(Intent.EXTRA_EMAIL, new String[]{context.getString(R.string.app_feedback_email_text)});
            intentSendTo.putExtra(Intent.EXTRA_SUBJECT, title);
            intentSendTo.putExtra(Intent.EXTRA_TEXT, bottomMessage);
            context.startActivity(Intent.createChooser(intentSendTo, ""));
        }
        catch (Exception e) {
            Log.e(TAG, "sendEMail: "+e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
    }


    public static void sendLog(Context context) {
        // Unlike sendEMail, no blank lines come before the device details.
        sendLog(EMailUtils.getEMailSuffix(context), context);
    }

    /**
     * Dumps logcat into a temp file and sends it as an e-mail attachment.
     */
    public static void sendLog(String bottomMessage, Context context) {
        InputStreamReader inputStreamReader;
        OutputStreamWriter outputStreamWriter;
        BufferedReader bufferedReader;

        try {
            // "-d" makes logcat dump the current buffer and exit, so the read loop reaches the end
            // of the stream.
            Process pid = Runtime.getRuntime().exec("logcat -d");
            inputStreamReader = new InputStreamReader(pid.getInputStream());
            bufferedReader = new BufferedReader(inputStreamReader);
            StringBuilder logDataBuilder = new StringBuilder();
            String line;
            try {
                while ((line = bufferedReader.readLine()) != null) {
                    logDataBuilder.append(line);
                    logDataBuilder.append("\n");
                }
            } finally {
                // Runs even when reading fails, so the process and the reader are released.
                pid.destroy();
                bufferedReader.close();
            }
            String logData = new String(logDataBuilder.toString());
            final String fileName = "logcat.txt";

            File file = FileUtils.getTempFile(fileName, context);
            // Without a temp file the method returns silently, with no toast.
            if (Utils.isNull(file)) {
                return;
            }

            FileOutputStream fileOutputStream = new FileOutputStream(file);
            outputStreamWriter = new OutputStreamWriter(fileOutputStream);
            outputStreamWriter.write(logData);
            outputStreamWriter.flush();
            outputStreamWriter.close();

            Intent intentSend = new Intent(Intent.ACTION_SEND);
            // message/rfc822 narrows the targets to mail apps.
            intentSend.setType("message/rfc822");
            intentSend.putExtra(Intent.EXTRA_EMAIL, new String[]{context.getString(R.string.app_feedback_email_text)});
            intentSend.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.log_email_title));
            intentSend.putExtra(Intent.EXTRA_TEXT, bottomMessage);
            // The authority is the package name plus a fixed suffix. It must match the authority
            // the provider is registered under, or getUriForFile throws.
            Uri uri = GenericFileProvider.getUriForFile(context, context.getPackageName() + ".valnovex.phototracker.provider", file);
            intentSend.putExtra(Intent.EXTRA_STREAM, uri);
            context.startActivity(Intent.createChooser(intentSend, context.getString(R.string.log_email_title)));

        } catch (Exception e) {
            Log.e(TAG, "sendLog: "+e.getMessage()+"\n"+Debug.getStackTrace(e));
            // Failures are logged and also shown to the user as a short toast with the exception
            // message.
            ToastUtils.showToastShort(e.getMessage(), context);
        }
    }
}
