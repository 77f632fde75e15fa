/*
 * Wraps one private SharedPreferences file in typed fields through the androidannotations helper:
 * a root-access flag and a last-directory string.
 */
package tuba.tools.settings;

import android.content.Context;

import org.androidannotations.api.sharedpreferences.BooleanPrefField;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import org.androidannotations.api.sharedpreferences.StringPrefField;

/**
 * The app's own settings, one preferences file shared by every screen.
 */
public final class SettingsStore
    extends SharedPreferencesHelper
{

    public SettingsStore(Context context) {
        // Mode 0 is Context.MODE_PRIVATE, so only this app reads or writes the file.
        super(context.getSharedPreferences("SettingsStore", 0));
    }

    public BooleanPrefField rootAccess() {
        // Reads return false until a value has been stored.
        return booleanField("rootAccess", false);
    }

    public StringPrefField lastDirectory() {
        return stringField("lastDirectory", "");
    }
}
