/*
 * Builds and wires the file browser fragment. The builder puts a request code and a file name into
 * the argument bundle, and build wraps them in this subclass. During onCreate the fragment's own
 * notifier is installed while init_ copies the arguments into resultCode and defaultName, makes
 * the settings store and registers the fragment as a view listener. Once the view exists,
 * onViewCreated fires that notifier, so onViewChanged binds the path label and calls initialize;
 * onDestroyView drops the view references again.
 */
package tuba.tools.browser;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hex.tools.R;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import tuba.tools.settings.SettingsStore;

/**
 * Takes the builder's arguments, creates the settings and binds the path label, then lists the
 * directory once the list view exists.
 */
public final class FileBrowserFragmentFactory
        extends FileBrowserFragment
        implements HasViews, OnViewChangedListener {

    public static final String REQUEST_CODE_ARG = "requestCode";
    public static final String FILE_NAME_ARG = "fileName";

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View rootView;

    public static FileBrowserFragmentBuilder builder() {
        return new FileBrowserFragmentBuilder();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier makes this fragment's notifier the current one, so the listener
        // registered in init_ lands on it and not on whichever notifier was current before.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Puts the earlier notifier back, so later registrations elsewhere are not sent to this
        // fragment.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    private void init_(Bundle savedInstanceState) {
        injectFragmentArguments_();
        settings = new SettingsStore(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_ != null) {
            // Missing keys leave the fields unchanged.
            if (args_.containsKey(REQUEST_CODE_ARG)) {
                // The request code argument is stored in the resultCode field.
                resultCode = args_.getInt(REQUEST_CODE_ARG);
            }
            if (args_.containsKey(FILE_NAME_ARG)) {
                defaultName = args_.getString(FILE_NAME_ARG);
            }
        }
    }

    /**
     * Null before onCreateView and after onDestroyView.
     */
    @Override
    public View findViewById(int id) {
        return ((rootView == null) ? null : rootView.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so findViewById searches this fragment's own view tree.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // After super, the list fragment has found its list view, which initialize uses.
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared with the view so a later findViewById returns null and no reference to the
        // destroyed views stays behind.
        rootView = null;
        pathLabel = null;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Runs once per notifyViewChanged, that is once per created view; the label is bound
        // before initialize runs.
        pathLabel = ((TextView) hasViews.findViewById(R.id.path_label));
        initialize();
    }

    public static class FileBrowserFragmentBuilder
            extends FragmentBuilder<FileBrowserFragmentBuilder, FileBrowserFragment> {

        @Override
        public FileBrowserFragment build() {
            FileBrowserFragmentFactory fragment_ = new FileBrowserFragmentFactory();
            // args holds whatever requestCode and fileName put in before build; keys never set are
            // skipped by injectFragmentArguments_.
            fragment_.setArguments(args);
            return fragment_;
        }

        public FileBrowserFragmentBuilder requestCode(int requestCode) {
            args.putInt(REQUEST_CODE_ARG, requestCode);
            return this;
        }

        public FileBrowserFragmentBuilder fileName(String fileName) {
            args.putString(FILE_NAME_ARG, fileName);
            return this;
        }
    }
}
