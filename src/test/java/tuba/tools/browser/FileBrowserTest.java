/*
 * Exercises the file browser screen through its list, toolbar menu and create dialog. Each test
 * stores a last folder in settings, builds the activity with request code 1 and the offered name
 * new.bin, then idles the main looper after every step so list changes and dialogs are in place
 * before asserting. setUp gives each test the folder top holding sub with inner.bin, Zed, A.txt
 * and b.bin.
 */
package tuba.tools.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import hex.tools.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import tuba.tools.files.FileItem;
import tuba.tools.host.HostRunner;
import tuba.tools.settings.SettingsStore;
import tuba.tools.shell.RootHelper;

@RunWith(HostRunner.class)
public class FileBrowserTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File dir;
    private HexFileBrowseActivity_ activity;

    @Before
    public void setUp() throws Exception {
        dir = tmp.newFolder("top");
        new File(dir, "sub").mkdir();
        new File(dir, "Zed").mkdir();
        new File(dir, "A.txt").createNewFile();
        new File(dir, "b.bin").createNewFile();
        new File(dir, "sub/inner.bin").createNewFile();
    }

    @After
    public void tearDown() {
        // Each test ends the instance it got from getInstance().
        RootHelper.getInstance().finish();
    }

    /** Starts the browser as the hex table screen does, the last folder stored first. */
    private void start(String lastDirectory) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Stored before the activity is built, so the browser opens in this folder.
        new SettingsStore(app).lastDirectory().put(lastDirectory);
        // The code given here comes back as the result code when a file is chosen, as create
        // checks with 1.
        activity = Robolectric.buildActivity(HexFileBrowseActivity_.class,
                HexFileBrowseActivity_.createBuilder(app).setCode(1).setFileName("new.bin").get())
                .setup().get();
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The toolbar's menu, where the user taps search and create. */
    private Menu menu() {
        return activity.toolbar.getMenu();
    }

    private ListView list() {
        return (ListView) activity.findViewById(android.R.id.list);
    }

    private List<String> names() {
        // The filter works on its own looper, then publishes through the main one.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        idle();
        // Entries are FileItems; their display names give "/" for the root and ".." for the
        // parent.
        ListAdapter adapter = list().getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((FileItem) adapter.getItem(i)).getDisplayName());
        }
        return names;
    }

    private void click(int position) {
        // No child view is passed; the position doubles as the row id.
        list().performItemClick(null, position, position);
        idle();
    }

    private String label() {
        return ((TextView) activity.findViewById(R.id.path_label)).getText().toString();
    }

    @Test
    public void browse() throws Exception {
        start(dir.getPath());
        // Folders before files, each by name ignoring case: sub comes before Zed although 'Z'
        // sorts before 's' by character code.
        assertEquals(Arrays.asList("/", "..", "sub", "Zed", "A.txt", "b.bin"), names());
        assertEquals(" > " + dir, label());

        // Position 2 is sub, after "/" and ".."; a long press pops up the entry's name.
        list().getOnItemLongClickListener().onItemLongClick(list(), list().getChildAt(2), 2, 2);
        TextView popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.popupText);
        assertEquals("sub", popup.getText().toString());

        Menu menu = menu();
        menu.performIdentifierAction(R.id.search_file_item, 0);
        ((EditText) menu.findItem(R.id.search_file_item).getActionView()).setText("B");
        // "B" keeps sub and b.bin by ignoring case, and drops "/" and ".." as their names lack it.
        assertEquals(Arrays.asList("sub", "b.bin"), names());

        // Entering a folder clears the search first.
        click(0);
        // Position 0 of the filtered list is sub; inside it only inner.bin follows the two fixed
        // entries.
        assertEquals(Arrays.asList("/", "..", "inner.bin"), names());
        assertEquals(" > " + dir + "/sub", label());

        activity.onBackPressed();
        idle();
        assertEquals(Arrays.asList("/", "..", "sub", "Zed", "A.txt", "b.bin"), names());
        // At the start folder, back leaves.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unreadableStartFolderShowsTheErrorAndGoesToTheRoot() throws Exception {
        start(new File(dir, "gone").getPath());
        // The toast carries the system's error text for the missing folder, and the browser falls
        // back to external storage.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("No such file or directory"));
        assertEquals(" > " + Environment.getExternalStorageDirectory().getPath(), label());
        // The fallback folder is empty here, so only the two fixed entries show.
        assertEquals(Arrays.asList("/", ".."), names());

        // With the root unlistable too, each error is told once and the browser stays.
        ShadowEnvironment.setExternalStorageDirectory(new File(dir, "no root").toPath());
        int toasts = ShadowToast.shownToastCount();
        start(new File(dir, "gone").getPath());
        // Two more toasts, one for the missing start folder and one for the missing root, and the
        // activity is not finished.
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());
    }

    private void create(int radio, String name) {
        menu().performIdentifierAction(R.id.add_item, 0);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The new file's name is offered first.
        assertEquals("new.bin", ((EditText) dialog.findViewById(R.id.file_name)).getText().toString());
        // The radio picks folder or file; the name typed next replaces the offered one.
        dialog.<android.widget.RadioButton>findViewById(radio).setChecked(true);
        ((EditText) dialog.findViewById(R.id.file_name)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void create() throws Exception {
        start(dir.getPath());
        create(R.id.dir_radio, "made");
        assertTrue(new File(dir, "made").isDirectory());
        // made sorts among the folders, before sub.
        assertEquals(Arrays.asList("/", "..", "made", "sub", "Zed", "A.txt", "b.bin"), names());

        create(R.id.file_radio, "");
        // An empty name does not finish the screen.
        assertFalse(activity.isFinishing());

        create(R.id.file_radio, "new.bin");
        assertTrue(activity.isFinishing());
        // The result code is the 1 passed at start, and file_name carries the full path in the
        // shown folder.
        assertEquals(1, shadowOf(activity).getResultCode());
        assertEquals(dir + "/new.bin", shadowOf(activity).getResultIntent().getStringExtra("file_name"));
        // The file is only created when it is opened.
        assertFalse(new File(dir, "new.bin").exists());
    }
}
