/*
 * Launchable variant of the browser with the same lifecycle wiring as FileBrowserActivity_.
 * onCreate registers the activity and loads the "code" and "fileName" extras, then setContentView
 * fires onViewChanged, which binds the toolbar and runs checkPermissions. IntentBuilder, obtained
 * from createBuilder, writes those same extras through setCode and setFileName. startForResult
 * sends the intent through a fragment, an activity or a plain start, depending on what it was
 * given.
 */
package tuba.tools.browser;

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

public final class HexFileBrowseActivity_
    extends FileBrowserActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier swap makes init_ register this activity on its own notifier; the old one is
        // restored after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Goes through the setContentView override, which triggers onViewChanged.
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
        // A replaced intent refreshes requestCode and fileName but does not rebuild an
        // already-added fragment.
        loadExtras();
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        loadExtras();
    }

    private void loadExtras() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            // Absent keys leave the fields as they are.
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
        // The toolbar is bound before checkPermissions because setupFragment uses it.
        toolbar = ((Toolbar) hasViews.findViewById(R.id.toolbar));
        checkPermissions();
    }

    public static HexFileBrowseActivity_.IntentBuilder createBuilder(Context context) {
        return new HexFileBrowseActivity_.IntentBuilder(context);
    }

    public static class IntentBuilder
        extends ActivityIntentBuilder<HexFileBrowseActivity_.IntentBuilder>
    {

        private Fragment fragment;

        public IntentBuilder(Context context) {
            super(context, HexFileBrowseActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // With a fragment set, the result goes to that fragment's onActivityResult.
            if (fragment!= null) {
                fragment.startActivityForResult(intent, requestCode);
            } else {
                // An Activity context gets the result, passing any options set on the builder.
                if (context instanceof Activity) {
                    ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                } else {
                    // Other contexts start the activity with no result, so the request code is not
                    // used.
                    context.startActivity(intent);
                }
            }
            return new PostActivityStarter(context);
        }

        public IntentBuilder setFileName(String fileName) {
            // These keys must match the ones loadExtras reads.
            return super.extra("fileName", fileName);
        }

        public IntentBuilder setCode(int code) {
            return super.extra("code", code);
        }
    }
}
