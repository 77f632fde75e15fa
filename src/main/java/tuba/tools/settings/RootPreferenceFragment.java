/*
 * Shows the preferences screen and turns the "root_access" checkbox into a switch between a root
 * shell and the default shell through RootHelper. A change to that key calls applyRootAccess,
 * which disables the checkbox, restarts the terminal, records the outcome in the SettingsStore and
 * enables the checkbox again. A failure unchecks it, stores false and shows a toast with the error
 * message.
 */
package tuba.tools.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.github.machinarius.preferencefragment.PreferenceFragment;

import hex.tools.R;

import tuba.tools.shell.RootHelper;

public class RootPreferenceFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    SettingsStore rootAccess;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        // Registered here and unregistered in onDestroy, so the checkbox drives the shell only
        // while the fragment exists.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        rootAccessPreference = (CheckBoxPreference) getPreferenceScreen().findPreference("root_access");
    }

    @Override
    public void onDestroy() {
        getPreferenceManager()
                .getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    public void onTerminalError(Exception e) {
        // Skips UI work once the fragment is detached or its activity is closing, since these
        // methods can run after a slow shell start completes.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        rootAccessPreference.setChecked(false);
        Toast.makeText(getActivity(), getString(R.string.cant_change_shell) + " : " + e.getMessage(), Toast.LENGTH_LONG).show();
        rootAccess.rootAccess().put(false);
    }

    public void disableRootPreference() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        rootAccessPreference.setEnabled(false);
    }

    public void enableRootPreference() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        rootAccessPreference.setEnabled(true);
    }

    public void applyRootAccess(boolean enabled) {
        disableRootPreference();
        try {
            // Replaces the shared static terminal; an IOException when no shell starts is routed
            // to onTerminalError.
            RootHelper.getInstance().startTerminal(getActivity(), enabled);
            updateRootAccess(enabled);
        } catch (Exception e) {
            onTerminalError(e);
        }
        // Reached after both the success and the failure path, so the checkbox is enabled again
        // either way.
        enableRootPreference();
    }

    public void updateRootAccess(boolean enabled) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        rootAccessPreference.setChecked(enabled);
        rootAccess.rootAccess().put(enabled);
    }

    void saveRootAccess() {
        // Copies the stored flag into the default preferences under the checkbox key; commit
        // writes synchronously, so the checkbox starts in the stored state.
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                .putBoolean("root_access", rootAccess.rootAccess().get())
                .commit();
    }

    CheckBoxPreference rootAccessPreference;

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {

        if ("root_access".equals(key)) {
            // Falls back to false when the key has been removed.
            boolean newRootAccess = sp.getBoolean(key, false);
            applyRootAccess(newRootAccess);
        }
    }
}
