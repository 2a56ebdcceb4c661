/*
 * Gives every screen shared helpers: typed wrappers over findViewById, a single progress dialog at
 * a time, modal error and success alerts that can also close the screen or move on, intents for
 * links, e-mail and SMS, and date and time picker fragments. Subclass network callbacks use these
 * helpers to hide the loading dialog and show the outcome. The picker fragments report back
 * through onDatePickerDateSet and onTimePickerTimeSet, which subclasses override. Because of this,
 * the fragments' host must be an ACBaseActivity.
 */
package com.syvaria.padelmode.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * Base of every screen: typed view look-ups, the loading, error and success dialogs, links, e-mail
 * and SMS, and the date and time pickers that report to onDatePickerDateSet / onTimePickerTimeSet.
 */
public class ACBaseActivity extends Activity {

    /**
     * The activity under a name that anonymous listener classes can pass as a Context, e.g. new
     * Intent(self, SomeActivity.class).
     */
    protected ACBaseActivity self = this;
    /**
     * The progress dialog now on show, or null; showLoading and hideLoading keep at most one
     * reference here.
     */
    ProgressDialog loading = null;

    /**
     * Each typed getter relies on findViewById's generic return, so an unknown id yields null and
     * a view of another type fails with ClassCastException inside the getter.
     */
    public LinearLayout getLinearLayout(int id) {
        return findViewById(id);
    }

    public RelativeLayout getRelativeLayout(int id) {
        return findViewById(id);
    }

    public TextView getTextView(int id) {
        return findViewById(id);
    }

    public Button getButtonView(int id) {
        return findViewById(id);
    }

    public EditText getEditTextView(int id) {
        return findViewById(id);
    }

    public ImageView getImageView(int id) {
        return findViewById(id);
    }

    public ListView getListView(int id) {
        return findViewById(id);
    }

    /**
     * Throws NullPointerException when the id matches no view in the current layout.
     */
    public String getTextFromEditView(int id) {
        return getEditTextView(id).getText().toString();
    }

    public void log(String message) {
        Log.d(getClass().getSimpleName(), message);
    }

    /**
     * Resolves both string resource ids, then behaves exactly like the String overload.
     */
    public void showLoading(int title, int message) {
        showLoading(getResources().getString(title), getResources().getString(message));
    }

    public void showLoading(String title, String message) {
        // Dismissing the previous dialog first means two calls in a row leave one dialog on screen
        // and one reference to dismiss.
        hideLoading();
        loading = ProgressDialog.show(this, title, message, true);
    }

    public void hideLoading() {
        // Does nothing when no dialog is on show, so callbacks may call it whether or not
        // showLoading ran.
        if (loading != null) {
            loading.dismiss();
            loading = null;
        }
    }

    AlertDialog.Builder message(String title, String message) {
        // Not cancelable, so the back key and outside taps can't close it; only its button does,
        // which is what the AndFinish and GoTo variants depend on.
        return new AlertDialog.Builder(this).setTitle(title).setMessage(message).setCancelable(false);
    }

    public void showError(String error) {
        message("Erro", error).setPositiveButton("OK", null).show();
    }

    public void showErrorAndFinish(String error) {
        message("Erro", error).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Runs only when the user presses OK, so the error stays readable until then.
                finish();
            }
        }).show();
    }

    public void showSuccess(String text) {
        message("Sucesso", text).setPositiveButton("OK", null).show();
    }

    public void showSuccessAndGoTo(String text, final Intent intent) {
        message("Sucesso", text).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The new screen starts before finish, so back from it does not return here.
                startActivity(intent);
                finish();
            }
        }).show();
    }

    /** Opens the link in the app that handles it; false when no app does. */
    public boolean openExternalLink(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // startActivity would throw ActivityNotFoundException when no app handles the link, so the
        // check returns false first.
        if (intent.resolveActivity(getPackageManager()) == null) {
            return false;
        }
        startActivity(intent);
        return true;
    }

    public void sendEmail(String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // With this MIME type the chooser offers apps that accept e-mail messages; no recipient is
        // set, so the user enters one.
        intent.setType("message/rfc822");
        startActivity(Intent.createChooser(intent, "Email: "));
    }

    public void sendSMS(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // Null when the device has no default SMS app; the package then stays unset and the system
        // offers any app that takes plain-text sends.
        String smsPackage = Telephony.Sms.getDefaultSmsPackage(this);
        if (smsPackage != null) {
            intent.setPackage(smsPackage);
        }
        startActivity(intent);
    }

    public void collapse(View view) {
        // GONE also removes the view from layout, so its siblings close the gap; expand brings it
        // back with VISIBLE.
        view.setVisibility(View.GONE);
    }

    public void expand(View view) {
        view.setVisibility(View.VISIBLE);
    }

    public void showDatePickerDialog() {
        // The chosen date is not returned here; it arrives later through onDatePickerDateSet.
        new DatePickerFragment().show(getFragmentManager(), "datePicker");
    }

    public void showTimePickerDialog() {
        new TimePickerFragment().show(getFragmentManager(), "timePicker");
    }

    /** Called once per pick with the chosen date; monthOfYear counts from 0. */
    public void onDatePickerDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
    }

    /**
     * Empty by default for subclasses to override; hourOfDay runs 0 to 23 because the picker uses
     * 24-hour format.
     */
    public void onTimePickerTimeSet(TimePicker view, int hourOfDay, int minute) {
    }

    /** alreadyCalled keeps a second onDateSet of one pick from reaching the activity. */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        /**
         * Static, so one flag is shared by every DatePickerFragment instance in the process rather
         * than kept per dialog.
         */
        public static boolean alreadyCalled = false;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Calendar c = Calendar.getInstance();
            // Opens on today's date; Calendar.MONTH counts from 0, like the callback's
            // monthOfYear.
            return new DatePickerDialog(getActivity(), this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        }

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            if (alreadyCalled) {
                return;
            }
            // The host must be an ACBaseActivity, or the cast in the following call throws
            // ClassCastException.
            alreadyCalled = true;
            ((ACBaseActivity) getActivity()).onDatePickerDateSet(view, year, monthOfYear, dayOfMonth);
        }
    }

    /**
     * Time counterpart of DatePickerFragment, with its own static alreadyCalled flag that works
     * the same way.
     */
    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
        public static boolean alreadyCalled = false;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Calendar c = Calendar.getInstance();
            // Opens at the current hour with minute 0, in 24-hour format (the true argument).
            return new TimePickerDialog(getActivity(), this, c.get(Calendar.HOUR_OF_DAY), 0, true);
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            if (alreadyCalled) {
                return;
            }
            alreadyCalled = true;
            ((ACBaseActivity) getActivity()).onTimePickerTimeSet(view, hourOfDay, minute);
        }
    }
}
