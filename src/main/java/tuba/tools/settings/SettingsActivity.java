/*
 * Hosts the preference screen under a toolbar and hands back the result code it was started with
 * when it closes. SettingsActivity_ fills resultCode from the "code" extra and calls setupToolbar
 * once the layout is set; the toolbar arrow, the back key and the home item all end through
 * finishWithResult.
 */
package tuba.tools.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import hex.tools.R;

import tuba.tools.HexApp_;
import tuba.tools.ui.BaseActivity;

public class SettingsActivity extends BaseActivity {

    /**
     * Stays 0 unless the starting intent carries a "code" extra.
     */
    int resultCode;

    private void finishWithResult() {
        Intent intent = new Intent();
        // The result intent has no extras; only the code reaches the caller.
        setResult(resultCode, intent);
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        HexApp_.getInstance().trackScreen("PreferencesActivity");
    }

    void setupToolbar() {
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setTitle(R.string.settings_string);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);

        // After recreation the fragment manager restores the existing fragment into R.id.content,
        // so a new one is added only when none is there.
        if (getSupportFragmentManager().findFragmentById(R.id.content) == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.content, GeneratedRootPreferenceFragment.builder().build()).commit();
        }
    }

    // Add click listener to back icon
    private void onNavigationClick(View view) {
        finishWithResult();
    }

    // Add click event to back button
    @Override
    public void onBackPressed() {
        finishWithResult();
        super.onBackPressed();
    }

    // Add click handler to home icon in the action bar
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finishWithResult();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before content is set; SettingsActivity_ calls
        // setContentView only after this returns.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    }
}
