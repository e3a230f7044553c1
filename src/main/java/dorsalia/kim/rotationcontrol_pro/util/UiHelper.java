/*
 * Static helpers for screen metrics, dp conversion, typed preference lookup, cursor reads that
 * tolerate errors, toasts, dialogs and formatted logging. The alert and confirm dialogs both
 * inflate the same custom layout for title and message. The HTML variants turn newlines into <br>
 * and pass the parsed Spanned to those builders. Debug and verbose logs are emitted only while
 * debugEnabled is true, but error logs are always written.
 */
package dorsalia.kim.rotationcontrol_pro.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Point;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Formatter;
import java.util.Locale;

import dorsalia.kim.rotationcontrol_pro.R;

public class UiHelper {
    /**
     * Read by logDebug and logVerbose on every call; false by default.
     */
    public static boolean debugEnabled = false;

    public static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        Point size = new Point();
        // getSize fills the point with the display size in pixels, and only the width is returned.
        display.getSize(size);
        return size.x;
    }

    public static int dpToPx(Context context, double dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: at density 2.75, 10dp gives
        // 27.5 + 0.5 = 28 px.
        return (int) ((context.getResources().getDisplayMetrics().density * dp) + 0.5);
    }

    public static <T extends Preference> T findPreference(
            PreferenceActivity activity, CharSequence key) {
        // The cast is unchecked, and T is inferred at the call site. A wrong target type fails
        // with ClassCastException where the result is used.
        return (T) activity.findPreference(key);
    }

    /**
     * Returns "" instead of throwing when getString fails, for example on a bad index or a cursor
     * not positioned on a row. A null column value still comes back as null.
     */
    public static String getStringSafe(Cursor cursor, int index) {
        String value = "";
        try {
            value = cursor.getString(index);
        } catch (Exception e) {
            e.printStackTrace();
            logDebug("rcdebug", "cursor_getString index exception!!!");
        }
        return value;
    }

    public static String getStringByColumn(Cursor cursor, String columnName) {
        // An unknown column name gives index -1, so the read ends in getStringSafe's exception
        // path and returns "".
        return getStringSafe(cursor, cursor.getColumnIndex(columnName));
    }

    //----------------------------------------

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showAlert(Context context, String title, Spanned message)
    {
        View view;

        // The layout is inflated without a parent. Title and message are sized 20sp and 12sp in
        // this custom view, which replaces the builder's default content.
        view = LayoutInflater.from(context).inflate(R.layout.dialog_alert, null);
        TextView textView = (TextView)view.findViewById(R.id.title);
        textView.setTextSize(20);
        textView.setText(title);
        textView = (TextView)view.findViewById(R.id.message);
        textView.setTextSize(12);
        textView.setText(message);

        final AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setView(view);
        // The OK button only dismisses the dialog.
        alert.setPositiveButton(context.getString(R.string.btn_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
        );
        alert.show();
    }

    public static void showConfirm(final Context context,
                                   String title,
                                   Spanned message,
                                   String btnYes,
                                   String btnNo,
                                   final Runnable yes,
                                   final Runnable no)
    {
        // If inflation throws, the error is swallowed, no dialog is shown and neither callback
        // runs.
        View view = null;

        try {
            view = LayoutInflater.from(context).inflate(R.layout.dialog_alert, null);
        }
        catch (Exception e) {
        }
        if (view != null) {
            TextView textView = (TextView)view.findViewById(R.id.title);
            textView.setTextSize(20);
            textView.setText(title);
            textView = (TextView)view.findViewById(R.id.message);
            textView.setTextSize(15);
            textView.setText(message);

            final AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setView(view);
            // Button labels are upper-cased, so a null label throws here. Either Runnable may be
            // null, and then that button simply closes the dialog.
            alert.setPositiveButton(btnYes.toUpperCase(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (yes != null)
                            yes.run();
                    }
                }
            );
            alert.setNegativeButton(btnNo.toUpperCase(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (no != null)
                            no.run();
                    }
                }
            );
            // After show(), the framework's own message view is looked up and set to 10sp. Because
            // the custom layout supplies the message, this lookup can find nothing, and the
            // resulting exception is ignored.
            AlertDialog nowDialog = alert.show();
            try {
                TextView tv = (TextView) nowDialog.findViewById(android.R.id.message);
                tv.setTextSize(10);
            } catch(Exception e) { }
        }
    }

    public static void showAlertHtml(Context context, String title, String message) {
        // Newlines become <br> before parsing because Html.fromHtml treats a plain newline as
        // whitespace. "a\nb" therefore shows as two lines instead of "a b".
        message = message.replace("\n", "<br>");
        showAlert(context, title, Html.fromHtml(message));
    }

    public static void showConfirmHtml(Context context,String title, String message,
                       String yes, String no, Runnable yesDo, Runnable noDo) {
        message = message.replace("\n", "<br>");
        showConfirm(context, title, Html.fromHtml(message), yes, no, yesDo, noDo);
    }

    //----------------------------------------
    public static int getScreenHeight(Context context){
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        // Reads the height in pixels directly from Display, not through getSize as getScreenWidth
        // does.
        return display.getHeight();
    }


    //------------------------------------------------
    public static void logDebug(String tag, String format, Object... params) {
        if( debugEnabled ) {
            // The builder is presized to the format length plus about 10 characters per argument.
            // This only reduces regrowth and does not limit the output.
            final StringBuilder builder = new StringBuilder(
                    format.length() + (params == null ? 0 : params.length * 10));
            final Formatter formatter = new Formatter(builder, Locale.getDefault());
            // Formatting happens only inside the check, so no string work is done while debugging
            // is off.
            Log.d(tag, formatter.format(format, params).toString());
        }
    }

    public static void logVerbose(String tag, String format, Object... params) {
        if( debugEnabled ) {
            final StringBuilder builder = new StringBuilder(
                    format.length() + (params == null ? 0 : params.length * 10));
            final Formatter formatter = new Formatter(builder, Locale.getDefault());
            Log.v(tag, formatter.format(format, params).toString());
        }
    }

    /**
     * Runs whatever debugEnabled is, so messages such as the database open/close notes always
     * reach the log at error level.
     */
    public static void logError(String tag, String format, Object... params) {
        final StringBuilder builder = new StringBuilder(
                format.length() + (params == null ? 0 : params.length * 10));
        final Formatter formatter = new Formatter(builder, Locale.getDefault());
        Log.e(tag, formatter.format(format, params).toString());
    }

}
