/*
 * Extends Splash to wire it into the AndroidAnnotations runtime: it creates the settings store,
 * binds the status text view and routes methods to the right threads. Setting the splash layout in
 * onCreate notifies the view-changed listener, which looks up the text view and calls initialize.
 * initialize runs the parent's work as a BackgroundExecutor task. showError, setStatus and
 * openHexTable post the parent's versions to the UI thread, so the background work can call them
 * safely.
 */
package tuba.tools.splash;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hex.tools.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;
import tuba.tools.settings.SettingsStore;

public final class Splash_
    extends Splash
    implements HasViews, OnViewChangedListener
{
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This instance's notifier is made current while init_ registers the listener, and the
        // previous notifier is restored afterwards, so the registration attaches to this
        // activity's notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout triggers onViewChanged, which binds processText before initialize
        // starts, so the first setStatus finds the view.
        setContentView(R.layout.splash);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every setContentView overload notifies the listener, so the views are looked up again
        // after any layout change.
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

    private void init_(Bundle savedInstanceState) {
        settings = new SettingsStore(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // initialize is started from here, so it runs again on each later setContentView call.
        processText = ((TextView) hasViews.findViewById(R.id.process_text));
        initialize();
    }

    @Override
    void initialize() {
        // Runs the parent's blocking setup off the UI thread. Any Throwable is handed to the
        // default uncaught-exception handler rather than dropped inside the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    Splash_.super.initialize();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void showError(final String err) {
        // Posted to the UI thread with no delay, because the dialog is requested from the
        // background task.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                Splash_.super.showError(err);
            }
        }, 0L);
    }

    @Override
    void setStatus(final String txt) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                Splash_.super.setStatus(txt);
            }
        }, 0L);
    }

    @Override
    void openHexTable() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                Splash_.super.openHexTable();
            }
        }, 0L);
    }
}
