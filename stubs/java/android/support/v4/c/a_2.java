package android.support.v4.c;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * Stand-in for the library fragment that hosts the framework's android.preference classes in a
 * support-v4 Fragment; no registry serves it. a(int) adds an XML resource's preferences to the
 * screen, a() gives the screen, b() the manager on the default shared preferences, and the view
 * lists the screen, where a tap runs the preference's own click handling. It uses the framework's
 * public members that android-all holds, as the framework's own PreferenceFragment does.
 */
public abstract class a_2 extends Fragment {

    private PreferenceManager manager;
    private PreferenceScreen screen;

    public PreferenceManager b() {
        if (manager == null) {
            manager = new PreferenceManager(getActivity(), 100);
        }
        return manager;
    }

    public PreferenceScreen a() {
        return screen;
    }

    public void a(int xmlRes) {
        screen = b().inflateFromResource(getActivity(), xmlRes, screen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        if (screen != null) {
            screen.bind(list);
        }
        return list;
    }
}
