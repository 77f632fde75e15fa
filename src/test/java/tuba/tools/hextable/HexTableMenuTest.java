/*
 * Drives the hex table screen's file menu in Robolectric. Files start as ORIGINAL; an edit typed
 * as "AB" at the cursor replaces the first byte, 'H', giving EDITED. The browser's answer is
 * simulated by calling onActivityResult with request code 1 for open and 2 for a diff and the path
 * in file_name, and settle from HexTableTest runs after each step. Open documents live in
 * ProviderManager's shared instance, so tearDown clears it.
 */
package tuba.tools.hextable;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tuba.tools.hextable.HexTableTest.settle;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import hex.tools.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tuba.tools.files.edit.FileProvider;
import tuba.tools.files.edit.ProviderManager;
import tuba.tools.host.HostRunner;
import tuba.tools.settings.SettingsStore;
import tuba.tools.shell.RootHelper;

/** The hex table screen's file menu: open, open from another app, save, save as, save and apply diff. */
@RunWith(HostRunner.class)
public class HexTableMenuTest {

    private static final byte[] ORIGINAL = "Hello, hex world".getBytes();
    private static final byte[] EDITED = "\u00ABello, hex world".getBytes(StandardCharsets.ISO_8859_1);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HexActivity_ activity;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        ProviderManager.getInstance().clearProviders();
        RootHelper.getInstance().finish();
    }

    @Test
    public void openedFilesListedOnceSwitchedAndFailureTold() throws Exception {
        start(HexActivity_.intent(RuntimeEnvironment.getApplication()).get());
        menu(R.id.open_file);
        // Open asks the browser for a result with request code 1.
        assertEquals(1, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        File a = file("a.bin");
        File b = file("b.bin");
        open(a);
        open(b);
        open(a);
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // Opening a again adds no entry: the drawer keeps two paths in first-opened order, and
        // shows a.
        assertEquals(2, drawer.getCount());
        assertEquals(a.getPath(), drawer.getItemAtPosition(0));
        assertEquals(b.getPath(), drawer.getItemAtPosition(1));
        assertEquals(a.getPath(), shown());
        // Clicking the second row switches the shown fragment to b.
        drawer.performItemClick(drawer.getAdapter().getView(1, null, drawer), 1, 1);
        settle();
        assertEquals(b.getPath(), shown());

        File dir = tmp.newFolder("dir");
        open(dir);
        // A directory fails to open; the toast carries the path and the system's reason, and the
        // drawer and shown file stay as they were.
        assertEquals("Can't open file:\n" + dir.getPath() + " (Is a directory)", ShadowToast.getTextOfLatestToast());
        assertEquals(2, drawer.getCount());
        assertEquals(b.getPath(), shown());
    }

    @Test
    public void viewIntentOpensEncodedPathAndRemembersItsFolder() throws Exception {
        File file = file("my file.bin");
        // The space is sent as %20; the screen must decode it to find the file.
        Uri uri = Uri.parse("file://" + file.getPath().replace(" ", "%20"));
        start(new Intent(Intent.ACTION_VIEW, uri));
        assertEquals(file.getPath(), shown());
        assertArrayEquals(ORIGINAL, document(file).read(0, 100));
        // The file's folder becomes the last directory in settings, where the browser later
        // starts.
        assertEquals(file.getParent(), new SettingsStore(activity).lastDirectory().get());
    }

    @Test
    public void saveWritesTheEditInPlace() throws Exception {
        File file = startWith("a.bin");
        edit("AB");
        menu(R.id.save_file);
        assertArrayEquals(EDITED, Files.readAllBytes(file.toPath()));
        assertFalse(document(file).hasUnsavedData());
    }

    @Test
    public void saveAsWritesAndOpensTheCopyOnOkOnly() throws Exception {
        File file = startWith("a.bin");
        edit("AB");
        menu(R.id.save_file_as);
        // The dialog offers the current file's path.
        assertEquals(file.getPath(), path().getText().toString());
        File copy = new File(tmp.getRoot(), "copy.bin");
        path().setText(copy.getPath());
        button(BUTTON_POSITIVE);
        assertArrayEquals(EDITED, Files.readAllBytes(copy.toPath()));
        assertArrayEquals(ORIGINAL, Files.readAllBytes(file.toPath()));
        // The copy becomes the shown document and a second drawer entry, while the original file
        // keeps ORIGINAL.
        assertEquals(copy.getPath(), shown());
        assertEquals(2, activity.fileListView.getCount());

        menu(R.id.save_file_as);
        File other = new File(tmp.getRoot(), "other.bin");
        path().setText(other.getPath());
        button(BUTTON_NEGATIVE);
        assertFalse(other.exists());
        // Cancel writes nothing and closes the dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void saveDiffThenApplyItToAnotherCopyAfterAsking() throws Exception {
        File file = startWith("a.bin");
        File copy = file("b.bin");
        menu(R.id.save_diff);
        // With no edits a toast says so.
        assertEquals("No changes", ShadowToast.getTextOfLatestToast());
        edit("AB");
        menu(R.id.save_diff);
        File diff = new File(file.getPath() + ".diff");
        // The diff path offered is the file's path plus .diff.
        assertEquals(diff.getPath(), path().getText().toString());
        button(BUTTON_POSITIVE);
        assertTrue(diff.length() > 0);

        open(copy);
        menu(R.id.apply_diff);
        assertEquals("no edits: browses at once", 2, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        activity.findViewById(R.id.forwardByteButton).performClick();
        // After moving the cursor one byte on, CD makes an unsaved edit, so apply must ask first.
        edit("CD");
        menu(R.id.apply_diff);
        assertNull("asks first", shadowOf(activity).getNextStartedActivityForResult());
        button(BUTTON_POSITIVE);
        assertEquals(2, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        activity.onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("file_name", diff.getPath()));
        settle();
        // The result equals EDITED, 'e' still at byte 1, so the unsaved CD edit does not survive;
        // the copy's file on disk is unchanged.
        assertArrayEquals(EDITED, document(copy).read(0, 100));
        assertArrayEquals(ORIGINAL, Files.readAllBytes(copy.toPath()));
    }

    private void start(Intent intent) throws InterruptedException {
        activity = Robolectric.buildActivity(HexActivity_.class, intent).setup().get();
        settle();
    }

    private File startWith(String name) throws Exception {
        start(HexActivity_.intent(RuntimeEnvironment.getApplication()).get());
        File file = file(name);
        open(file);
        return file;
    }

    private File file(String name) throws Exception {
        File file = tmp.newFile(name);
        Files.write(file.toPath(), ORIGINAL);
        return file;
    }

    /** The browser's answer to request code 1. */
    private void open(File file) throws InterruptedException {
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("file_name", file.getPath()));
        settle();
    }

    private static FileProvider document(File file) {
        // Fails as an assertion when the path has no open document; an exception from getProvider
        // also becomes an AssertionError, so a test fails rather than errors.
        assertTrue(ProviderManager.getInstance().hasProvider(file.getPath()));
        try {
            return ProviderManager.getInstance().getProvider(file.getPath());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The file of the fragment shown. */
    private String shown() {
        // The fragment in main_layout is the document on screen.
        return ((HexBaseFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_layout)).getFileName();
    }

    /** Types a value into the edit panel at the cursor; the next menu action writes it. */
    private void edit(String hex) {
        ((EditText) activity.findViewById(R.id.edit_edit)).setText(hex);
    }

    private void menu(int id) throws InterruptedException {
        // Runs the item as a tap on the toolbar menu would, then settles.
        activity.toolbar.getMenu().performIdentifierAction(id, 0);
        settle();
    }

    private static EditText path() {
        // The path field of the latest dialog, used by save-as and save-diff.
        return (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.file_path);
    }

    private static void button(int which) throws InterruptedException {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        settle();
    }
}
