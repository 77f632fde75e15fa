/*
 * Starts the splash activity and waits on the background executor, using
 * SettingsActivityTest.settle, for its start-up work. A normal start must leave busybox executable
 * in the files folder, start a shell and launch the hex activity. With root stored beforehand, the
 * shell is the su path. On a CPU ABI with no busybox, start-up ends in a dialog whose OK finishes
 * the splash.
 */
package tuba.tools.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import hex.tools.R;
import tuba.tools.host.HostRunner;
import tuba.tools.hextable.HexActivity_;
import tuba.tools.settings.SettingsActivityTest;
import tuba.tools.settings.SettingsStore;
import tuba.tools.shell.RootHelper;

@RunWith(HostRunner.class)
public class SplashTest {

    @After
    public void tearDown() {
        RootHelper.getInstance().finish();
    }

    @Test
    public void installsBusyboxStartsShellAndOpensHexTable() throws Exception {
        Splash_ splash = Robolectric.buildActivity(Splash_.class).setup().get();
        SettingsActivityTest.settle();

        File busybox = new File(splash.getFilesDir(), "busybox");
        // The installed busybox must carry the execute permission, not just exist.
        assertTrue(busybox.canExecute());
        assertTrue(RootHelper.getInstance().isHasTerminal());
        // The status text ends on the start_shell string, and the hex table activity is started
        // while the splash itself is not finished.
        assertEquals(splash.getString(R.string.start_shell),
                ((TextView) splash.findViewById(R.id.process_text)).getText().toString());
        assertEquals(HexActivity_.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertFalse(splash.isFinishing());
    }

    @Test
    public void storedRootChoiceStartsRootShell() throws Exception {
        // Stored before the activity is built, so start-up already sees root as chosen.
        new SettingsStore(RuntimeEnvironment.getApplication()).rootAccess().put(true);
        Splash_ splash = Robolectric.buildActivity(Splash_.class).setup().get();
        SettingsActivityTest.settle();

        // $0 expands to the running shell's path, showing the root shell was started.
        assertEquals("/system/xbin/su", RootHelper.getInstance().executeCommand(splash, "echo $0").get(0));
    }

    @Test
    public void startupErrorShowsDialogWhoseOkClosesSplash() throws Exception {
        // A device whose ABI the app ships no busybox for (a 64-bit-only Arm one).
        String abi = Build.CPU_ABI;
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "arm64-v8a");
        try {
            Splash_ splash = Robolectric.buildActivity(Splash_.class).setup().get();
            SettingsActivityTest.settle();

            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            // The error stops start-up, so no activity is launched before OK is pressed.
            assertEquals("Unsupported CPU", shadowOf(dialog).getMessage().toString());
            assertNull(shadowOf(splash).getNextStartedActivity());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(splash.isFinishing());
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", abi);
        }
    }
}
