/*
 * Keeps the root-access switch off the UI thread while every checkbox or toast change still runs
 * on it. A preference change reaches applyRootAccess, which hands super.applyRootAccess to
 * BackgroundExecutor. The calls that base method makes to disableRootPreference, updateRootAccess,
 * onTerminalError and enableRootPreference land on the overrides here, and each posts the base
 * version through UiThreadExecutor. The SettingsStore is filled before the base onCreate runs.
 */
package tuba.tools.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class GeneratedRootPreferenceFragment
        extends RootPreferenceFragment
        implements HasViews {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this fragment's notifier the current static one while setup runs, then restores
        // the previous one, so registrations made during setup attach to this instance only.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate registers the shared-preference listener, so the value
        // saveRootAccess writes happens before this fragment listens for changes.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    private void init_(Bundle savedInstanceState) {
        rootAccess = new SettingsStore(getActivity());
        saveRootAccess();
    }

    @Override
    public View findViewById(int id) {
        // Returns null before onCreateView and after onDestroyView clears rootView.
        return ((rootView == null) ? null : rootView.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    private View rootView;

    @Override
    public void onTerminalError(final Exception e) {
        // Posted because it is reached from the background task started by applyRootAccess, and it
        // touches the checkbox and shows a toast.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                GeneratedRootPreferenceFragment.super.onTerminalError(e);
            }
        }, 0L);
    }

    @Override
    public void disableRootPreference() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                GeneratedRootPreferenceFragment.super.disableRootPreference();
            }
        }, 0L);
    }

    @Override
    public void enableRootPreference() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                GeneratedRootPreferenceFragment.super.enableRootPreference();
            }
        }, 0L);
    }

    @Override
    public void applyRootAccess(final boolean enabled) {
        // Starting or stopping a shell blocks, so the base logic runs in the background; that
        // method catches Exception itself, so only throwables escaping it reach the default
        // uncaught-exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    GeneratedRootPreferenceFragment.super.applyRootAccess(enabled);
                } catch (Throwable exception) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), exception);
                }
            }
        });
    }

    @Override
    public void updateRootAccess(final boolean enabled) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                GeneratedRootPreferenceFragment.super.updateRootAccess(enabled);
            }
        }, 0L);
    }

    public static RootPreferenceFragmentBuilder builder() {
        return new RootPreferenceFragmentBuilder();
    }

    public static class RootPreferenceFragmentBuilder
            extends FragmentBuilder<RootPreferenceFragmentBuilder, RootPreferenceFragment> {

        @Override
        public RootPreferenceFragment build() {
            // The builder always yields this subclass, with the arguments collected by the builder
            // attached.
            GeneratedRootPreferenceFragment fragment_ = new GeneratedRootPreferenceFragment();
            fragment_.setArguments(args);
            return fragment_;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
    }

}
