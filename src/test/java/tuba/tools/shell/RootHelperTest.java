/*
 * Runs RootHelper's file jobs through a real shell with busybox installed in the app's files. It
 * checks both their effect on the disk and the shell's error text carried in IOException messages.
 * setUp installs busybox and starts a non-root terminal on the singleton, and tearDown finishes it
 * so no shell carries over into the next test. Further tests cover the root request, mount lookup
 * with no shell, and Terminal keeping each caller's output apart across threads.
 */
package tuba.tools.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import tuba.tools.host.HostRunner;

@RunWith(HostRunner.class)
public class RootHelperTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;
    private RootHelper helper;

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        // busybox is installed first, then the non-root terminal is started on the singleton every
        // test uses.
        RootHelper.installBusybox(context);
        helper = RootHelper.getInstance();
        helper.startTerminal(context, false);
    }

    @After
    public void tearDown() {
        RootHelper.getInstance().finish();
    }

    @Test
    public void fileJobsRunThroughTheShell() throws IOException {
        // A quote in the folder's name checks the escaping of every path.
        File dir = tmp.newFolder("it's here");
        // Both missing levels are created by the one call.
        helper.createNewDirectory(context, dir + "/sub/deep");
        helper.createNewFile(context, new File(dir, "a.bin"));
        assertTrue(new File(dir, "sub/deep").isDirectory());
        assertTrue(new File(dir, "a.bin").isFile());

        List<String> names = new ArrayList<>();
        // Only direct children are listed, so sub/deep does not appear; the order is not fixed,
        // hence the sort.
        for (File f : helper.listFiles(context, dir.getPath())) {
            names.add(f.getPath());
        }
        names.sort(null);
        assertEquals(Arrays.asList(dir + "/a.bin", dir + "/sub"), names);

        File a = new File(dir, "a.bin");
        Files.write(a.toPath(), new byte[]{1, 2, 3});
        Files.setPosixFilePermissions(a.toPath(), PosixFilePermissions.fromString("rw-r-x--x"));
        // rw-r-x--x is 6, 5 and 1 per class, read back as "651"; writing "740" gives rwxr-----.
        assertEquals("651", helper.getOctalFileAccess(context, a.getPath()));
        helper.setOctalFileAccess(context, a.getPath(), "740");
        assertEquals("rwxr-----",
                PosixFilePermissions.toString(Files.getPosixFilePermissions(a.toPath())));

        File b = new File(dir, "b.bin");
        helper.copy(context, a.getPath(), b.getPath());
        assertEquals(Arrays.toString(new byte[]{1, 2, 3}),
                Arrays.toString(Files.readAllBytes(b.toPath())));
        // The directory still holds deep, so the delete has to remove it recursively.
        helper.delete(context, dir + "/sub");
        assertFalse(new File(dir, "sub").exists());

        // The Java escape passes \n through to printf; the output comes back one list entry per
        // line with no trailing empty entry.
        assertEquals(Arrays.asList("one", "two"), helper.executeCommand(context, "printf 'one\\ntwo\\n'"));
    }

    @Test
    public void failuresCarryTheirMessages() throws IOException {
        File dir = tmp.newFolder();
        try {
            helper.listFiles(context, dir + "/missing");
            fail();
        } catch (IOException e) {
            // The message is the shell's error line as it stands, including the slash added after
            // the path.
            assertEquals(dir + "/missing/: No such file or directory", e.getMessage());
        }
        try {
            helper.copy(context, dir + "/missing", dir + "/copy");
            fail();
        } catch (IOException e) {
            assertEquals("can't stat '" + dir + "/missing': No such file or directory", e.getMessage());
        }
        try {
            helper.getOctalFileAccess(context, dir.getPath());
            fail();
        } catch (IOException e) {
            // A directory is refused with the helper's own message rather than shell output.
            assertEquals("Can't get directory permissions", e.getMessage());
        }
    }

    @Test
    public void rootShellFallsBackToTheLastCandidate() throws IOException {
        helper.startTerminal(context, true);
        // Asking for root records is_root as true in the default preferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_root", false));
        // $0 is the shell's own path, expanded by the shell before busybox runs.
        assertEquals(Arrays.asList("/system/xbin/su"), helper.executeCommand(context, "echo $0"));
    }

    @Test
    public void mountPointFoundWithoutARunningShell() throws IOException {
        File file = tmp.newFile();
        // With the shell stopped, the mount point is still found, and the canonical path of the
        // file lies under it.
        helper.finish();
        FileMountInfo info = helper.getMountPoint(context, file.getPath());
        assertFalse(info.getMountPoint().isEmpty());
        assertTrue(file.getCanonicalPath().startsWith(info.getMountPoint()));
    }

    /** Each caller gets its own command's output, whatever the output holds, from any thread. */
    @Test
    public void terminalGivesEachCommandItsOwnOutput() throws Exception {
        // Built straight on /system/bin/sh, bypassing the helper.
        Terminal terminal = new Terminal("/system/bin/sh");
        // id's output holds the command's own text: "uid=".
        assertTrue(terminal.execute("id").get(0).startsWith("uid="));
        // Daemon threads keep a stuck command from holding the JVM open.
        ExecutorService pool = Executors.newFixedThreadPool(2, task -> {
            Thread thread = new Thread(task);
            thread.setDaemon(true);
            return thread;
        });
        List<Future<List<String>>> outputs = new ArrayList<>();
        // Twenty commands from two threads; each future must return only its own word within 10 s,
        // so outputs neither mix nor go to the wrong caller.
        for (int i = 0; i < 20; i++) {
            String word = "w" + i;
            outputs.add(pool.submit(() -> terminal.execute("echo " + word)));
        }
        for (int i = 0; i < 20; i++) {
            assertEquals(Arrays.asList("w" + i), outputs.get(i).get(10, TimeUnit.SECONDS));
        }
        pool.shutdown();
        terminal.finish();
    }
}
