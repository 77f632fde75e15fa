/*
 * Opens the settings screen with a "code" extra and checks that ticking the first preference turns
 * on root access. The test expects the choice to be stored and the shell to be running again, and
 * Back to finish with "code" as the result code. Its settle waits on the AndroidAnnotations
 * background executor; SplashTest reuses it for the same purpose.
 */
package tuba.tools.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.widget.ListView;

import java.util.concurrent.ThreadPoolExecutor;

import org.androidannotations.api.BackgroundExecutor;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import tuba.tools.host.HostRunner;
import tuba.tools.shell.RootHelper;

@RunWith(HostRunner.class)
public class SettingsActivityTest {

    @After
    public void tearDown() {
        RootHelper.getInstance().finish();
    }

    /** Runs the main looper until the background executor has nothing left. */
    public static void settle() throws InterruptedException {
        // Cast to reach the executor's active count and queue.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) BackgroundExecutor.DEFAULT_EXECUTOR;
        long deadline = System.currentTimeMillis() + 60000;
        do {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        } while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < deadline);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rootBoxRestartsShellAsRootAndBackReturnsCode() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, SettingsActivity_.class).putExtra("code", 5);
        SettingsActivity_ activity = Robolectric.buildActivity(SettingsActivity_.class, intent).setup().get();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // Clicks the first list row, which is the root checkbox preference.
        list.performItemClick(list.getChildAt(0), 0, 0);
        settle();

        CheckBoxPreference box = (CheckBoxPreference) list.getAdapter().getItem(0);
        assertTrue(box.isChecked());
        assertTrue(box.isEnabled());
        // The choice must be both stored and in effect: the preference holds true and RootHelper
        // has a terminal.
        assertTrue(new SettingsStore(activity).rootAccess().get());
        assertTrue(RootHelper.getInstance().isHasTerminal());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Back returns the "code" extra, 5, as the result code.
        assertEquals(5, shadowOf(activity).getResultCode());
    }
}
