/*
 * Base activity that keeps a public toolbar field for generated subclasses to fill, and exposes
 * findViewById in its non-generic form for HasViews.
 */
package tuba.tools.ui;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.androidannotations.api.view.HasViews;

/**
 * The activity under the app's screens; each `_` subclass binds toolbar from its layout.
 */
public class BaseActivity extends AppCompatActivity implements HasViews {

    public Toolbar toolbar;

    // HasViews wants the non-generic form that the `_` classes call.
    @Override
    public View findViewById(int id) {
        // Passes straight to the framework lookup; only the declared return type differs.
        return super.findViewById(id);
    }
}
