/*
 * Splash screen that installs busybox, starts the shared shell terminal through RootHelper and
 * then opens the hex table, showing each step in a status text view. initialize does the blocking
 * work, which Splash_ moves off the UI thread. If the root shell fails it falls back to a plain
 * shell and saves that choice in settings. Any failure shows a dialog whose OK button closes the
 * activity.
 */
package tuba.tools.splash;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import hex.tools.R;

import java.io.IOException;

import tuba.tools.HexApp_;
import tuba.tools.hextable.HexActivity_;
import tuba.tools.settings.SettingsStore;
import tuba.tools.shell.RootHelper;

public class Splash extends AppCompatActivity {

    public static final String TAG = Splash.class.getSimpleName();
    TextView processText;
    SettingsStore settings;

    // Splash_ runs this on a background thread once the views are bound
    void initialize() {
        try {
            setStatus(getString(R.string.busybox_check));
            RootHelper.installBusybox(this);
            setStatus(getString(R.string.start_shell));
            // The saved root preference decides which kind of shell is tried first.
            boolean rootAccess = settings.rootAccess().get();
            try {
                RootHelper.getInstance().startTerminal(this, rootAccess);
            }
            catch (IOException ex) {
                if (rootAccess) {
                    // retry
                    RootHelper.getInstance().startTerminal(this, false);
                    // The preference is cleared only after the non-root start succeeds, so a
                    // failed retry leaves the setting unchanged.
                    settings.rootAccess().put(false);
                } else {
                    // Without root there is no fallback, so the error goes to the outer handler.
                    throw ex;
                }
            }
        }
        catch (IOException e) {
            // The exception is logged through the app and its message is shown to the user.
            HexApp_.getInstance().logException(e);
            showError(e.getMessage());
            // The error dialog stays up alone; its OK closes the splash.
            return;
        }
        // Reached only when a shell has started.
        openHexTable();
    }

    final void onOkClicked(DialogInterface dialog, int id) {
        finish();
    }

    /**
     * The dialog cannot be cancelled, so OK, which finishes the activity, is the only way out.
     */
    void showError(String err) {
        new AlertDialog.Builder(Splash.this)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> onOkClicked(dialog, which))
                .setMessage(err)
                .setCancelable(false)
                .create()
                .show()
                ;
    }

    // Splash_ implements HasViews, which wants the non-generic form.
    @Override
    public View findViewById(int id) {
        return super.findViewById(id);
    }

    /**
     * Touches the view directly, so it must run on the UI thread; Splash_ posts it there.
     */
    void setStatus(String txt) {
        processText.setText(txt);
    }

    void openHexTable() {
        HexActivity_.intent(this).start();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Records a screen view under the name "Splash" each time the activity becomes visible.
        HexApp_.getInstance().trackScreen("Splash");
    }
}
