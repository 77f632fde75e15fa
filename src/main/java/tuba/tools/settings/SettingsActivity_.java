/*
 * Wires SettingsActivity up with androidannotations helpers: it reads the "code" extra into
 * resultCode, sets the layout and, through a view-changed notifier, finds the toolbar and calls
 * setupToolbar. During onCreate the activity registers itself as a listener on its own notifier,
 * and every setContentView variant fires that notifier afterward. A static intent builder starts
 * the activity with the code set, for a result when possible.
 */
package tuba.tools.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import hex.tools.R;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SettingsActivity_
        extends SettingsActivity
        implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static notifier is swapped only around init_ and super.onCreate, so the listener
        // registered in init_ goes to this instance's notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Called after the static notifier is restored, yet still reaches onViewChanged because
        // setContentView notifies through the instance field.
        setContentView(R.layout.dummy);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
    }

    private void injectExtras_() {
        Bundle extras = getIntent().getExtras();
        // Leaves resultCode untouched when the extra is missing.
        if (extras != null && extras.containsKey("code")) {
            resultCode = extras.getInt("code");
        }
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
    public void onViewChanged(HasViews hasViews) {
        // Runs after each setContentView; setupToolbar needs the layout to contain R.id.toolbar.
        toolbar = ((Toolbar) hasViews.findViewById(R.id.toolbar));
        setupToolbar();
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Re-reads the code whenever a new intent replaces the current one.
        injectExtras_();
    }

    public static SettingsActivityIntentBuilder intentBuilder(Context context) {
        return new SettingsActivityIntentBuilder(context);
    }

    public static class SettingsActivityIntentBuilder
            extends ActivityIntentBuilder<SettingsActivityIntentBuilder> {

        private Fragment fragment;

        public SettingsActivityIntentBuilder(Context context) {
            super(context, SettingsActivity_.class);
        }

        public SettingsActivityIntentBuilder withCode(int code) {
            return super.extra("code", code);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Launches from a fragment when one is set, else from an activity context; any other
            // context starts without a request code, so no result comes back.
            if (fragment != null) {
                fragment.startActivityForResult(intent, requestCode);
            } else if (context instanceof Activity) {
                ActivityCompat.startActivityForResult((Activity) context, intent, requestCode, lastOptions);
            } else {
                context.startActivity(intent);
            }
            return new PostActivityStarter(context);
        }
    }
}
