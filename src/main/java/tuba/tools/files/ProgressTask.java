/*
 * Base for background jobs shown behind a ProgressDialog: the constructor builds the dialog,
 * onPreExecute shows it, onProgressUpdate writes the latest percentage after the message, and
 * onPostExecute or onCancelled dismisses it, which calls onDismiss, the hook subclasses override.
 * Subclasses supply doInBackground and report progress through publishProgress.
 */
package tuba.tools.files;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

/**
 * Runs its work in the background behind a progress dialog with the given message. The dialog
 * closes when the work is done or cancelled; only a cancelable task gets a cancel button.
 */
public abstract class ProgressTask extends AsyncTask<Object, Integer, Object> implements DialogInterface.OnDismissListener {

    protected Context context;
    private final ProgressDialog dialog;
    /**
     * Kept apart from the dialog so each progress update rebuilds the text from the plain message
     * instead of piling percentages up.
     */
    private String message;

    public ProgressTask(Context context, String message, boolean cancelable) {
        this.context = context;
        this.message = message;
        dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        // Back does not close it: the task runs on until done or cancelled by the button.
        dialog.setCancelable(false);
        dialog.setOnDismissListener(this);
        if (cancelable) {
            // cancel(true) interrupts the worker thread; AsyncTask then calls onCancelled instead
            // of onPostExecute.
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel),
                    (d, which) -> cancel(true));
        }
    }

    /**
     * Replaces the dialog's message; call it on the UI thread.
     */
    public void setMessage(String message) {
        this.message = message;
        dialog.setMessage(message);
    }

    @Override
    protected void onPreExecute() {
        dialog.show();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Only the last value of a batch is shown: message "Saving" with 42 reads "Saving 42%".
        dialog.setMessage(message + " " + values[values.length - 1] + "%");
    }

    @Override
    protected void onPostExecute(Object result) {
        dismiss();
    }

    @Override
    protected void onCancelled() {
        dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Subclasses act on the dialog closing.
    }

    private void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
