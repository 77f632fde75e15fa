/*
 * Wires FileBrowserActivity into the AndroidAnnotations lifecycle. onCreate swaps in this
 * instance's notifier so init_ can register the activity as view listener and load extras, then
 * restores the old notifier. It then sets the layout, and every setContentView overload fires
 * onViewChanged. That binds the toolbar and calls checkPermissions, so requestCode and fileName
 * are filled before the fragment is built.
 */
package tuba.tools.browser;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import hex.tools.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class FileBrowserActivity_
    extends FileBrowserActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap makes registerOnViewChangedListener in init_ attach to this activity's notifier
        // rather than any other that is active.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Goes through the override below, so onViewChanged runs as soon as the layout exists.
        setContentView(R.layout.activity_file_browse);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Reloads code and fileName from a new intent; a fragment that was already added keeps the
        // values it was built with.
        loadExtras();
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        loadExtras();
    }

    private void loadExtras() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_ != null) {
            // Missing keys leave the fields at their current values (0 and null on a fresh
            // activity).
            if (extras_.containsKey("code")) {
                requestCode = extras_.getInt("code");
            }
            if (extras_.containsKey("fileName")) {
                fileName = extras_.getString("fileName");
            }
        }
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        toolbar = ((Toolbar) hasViews.findViewById(R.id.toolbar));
        // The toolbar must be bound first, because setupFragment sets its icon, title and
        // listener.
        checkPermissions();
    }

}
