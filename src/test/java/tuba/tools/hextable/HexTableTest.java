/*
 * Drives the hex editor activity under Robolectric with native graphics, checking behaviour
 * through its real views and the bytes that reach the open file. setUp writes a 4096-byte file and
 * hands its path to the activity as an activity result. It then keeps the file's provider in
 * `document`, so tests can read back what edits wrote. Every action goes through helpers that look
 * up views in the showing dialog first, act, and then call settle, which pumps the main looper
 * until the AsyncTask pool and looper stay quiet. Table contents are read by drawing the table
 * into a Canvas that records text instead of painting it.
 */
package tuba.tools.hextable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import hex.tools.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tuba.tools.files.edit.FileProvider;
import tuba.tools.files.edit.ProviderManager;
import tuba.tools.host.HostRunner;
import tuba.tools.shell.RootHelper;
import tuba.tools.ui.HexTable;
import tuba.tools.util.DisplayUtils;

@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HexTableTest {

    /**
     * Gives each test a fresh folder for data.bin and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Rebuilt in every setUp; after recreate the test reassigns activity from it so the helpers
     * see the new instance.
     */
    private ActivityController<HexActivity_> controller;
    private HexActivity_ activity;
    /**
     * Looked up by path after the open has settled; edits are checked against its read and getSize
     * rather than against the screen.
     */
    private FileProvider document;

    /** Opens bytes 0, 1, 2 … (4096, low bytes) with "Hello" first, as Splash's start does. */
    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        byte[] data = new byte[4096];
        for (int i = 0; i < data.length; i++) {
            // Byte i holds the low 8 bits of i, so offset 0x10 holds 0x10 and 0xC8 holds 0xC8; the
            // find and jump tests count on this layout.
            data[i] = (byte) i;
        }
        // Only offsets 0 to 4 change, to 48 65 6C 6C 6F, so offset 5 keeps 05 and the first row
        // ends its text with "05 .".
        System.arraycopy("Hello".getBytes(), 0, data, 0, 5);
        File file = tmp.newFile("data.bin");
        Files.write(file.toPath(), data);
        controller = Robolectric.buildActivity(HexActivity_.class).setup();
        activity = controller.get();
        // Delivers the path as a RESULT_OK result for request code 1 under the "file_name" extra,
        // which is how the activity receives the file to open.
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("file_name", file.getPath()));
        // The open finishes on background work, so the provider is only fetched once everything is
        // quiet.
        settle();
        document = ProviderManager.getInstance().getProvider(file.getPath());
    }

    @After
    public void tearDown() {
        // ProviderManager and RootHelper are singletons that outlive the test, so both are reset
        // here or the next test would inherit this file and shell.
        ProviderManager.getInstance().clearProviders();
        RootHelper.getInstance().finish();
    }

    @Test
    public void readTableScrollTapBytesAddressAndWrap() throws Exception {
        // Each drawn byte is its hex pair followed by its character; the non-printable 05 is drawn
        // as ".".
        assertTrue(drawn().startsWith("00000000 48 H 65 e 6C l 6C l 6F o 05 . "));
        String secondRow = rows().get(1);
        // With wrap on, the second row's address is 00000010, so a row holds 16 bytes; a second
        // click must bring back the earlier layout.
        click(R.id.wrap_button);
        assertEquals("00000010", rows().get(1));
        click(R.id.wrap_button);
        assertEquals(secondRow, rows().get(1));

        // Byte 2 is the first "l" of "Hello", so the value field shows 6C and the address field
        // shows 2 in hex with no padding.
        tap(2);
        assertEquals(2, table().getDataPointer());
        assertEquals("2", text(R.id.address_text_view));
        assertEquals("6C", text(R.id.edit_edit));
        // From 2, forward twice and back once ends on 3.
        click(R.id.forwardByteButton);
        click(R.id.forwardByteButton);
        click(R.id.backByteButton);
        assertEquals(3, table().getDataPointer());
        // The address field is read as hex when left: "1F" moves the cursor to 31.
        leave(R.id.address_text_view, "1F");
        assertEquals(0x1F, table().getDataPointer());

        // An upward drag of 200 px over 100 ms scrolls forward; the first row's address must keep
        // growing after the UP, once settle lets the fling run.
        long t = SystemClock.uptimeMillis();
        touch(table(), t, ACTION_DOWN, 10, 200);
        touch(table(), t + 50, ACTION_MOVE, 10, 100);
        touch(table(), t + 100, ACTION_UP, 10, 0);
        long dragged = Long.parseLong(rows().get(0), 16);
        assertTrue(dragged > 0);
        settle();
        assertTrue("the fling goes on after the drag", Long.parseLong(rows().get(0), 16) > dragged);
    }

    /** The value at the cursor, shown and written, for each mode, size and byte order. */
    @Test
    public void editValueModesSizesByteOrderAndUndo() throws Exception {
        // Row order*3+size holds the hex, decimal and ASCII text; rows 0 to 2 are big endian and 3
        // to 5 are little endian. For example, a little-endian short over 48 65 reads 0x6548 =
        // 25928, while its ASCII stays "He".
        String[][] shown = { { "48", "72", "H" }, { "4865", "18533", "He" }, { "48656C6C", "1214606444", "Hell" },
                { "48", "72", "H" }, { "6548", "25928", "He" }, { "6C6C6548", "1819043144", "Hell" } };
        int[] sizes = { R.id.button_byte, R.id.button_short, R.id.button_int };
        int[] modes = { R.id.button_hex, R.id.button_dec, R.id.button_ascii };
        for (int order = 0; order < 2; order++) {
            click(order == 0 ? R.id.button_be : R.id.button_le);
            for (int size = 0; size < 3; size++) {
                click(sizes[size]);
                for (int mode = 0; mode < 3; mode++) {
                    click(modes[mode]);
                    assertEquals(shown[order * 3 + size][mode], text(R.id.edit_edit));
                }
            }
        }
        // Little endian, int, ASCII: characters stay in file order.
        leave(R.id.edit_edit, "Wxyz");
        // The loop ends in little endian, int size and ASCII mode, so the four typed characters go
        // to offsets 0 to 3 unchanged.
        assertArrayEquals("Wxyz".getBytes(), document.read(0, 4));
        click(R.id.button_hex);
        // Little-endian hex is stored least significant byte first: 0A0B0C0D lands as 0D 0C 0B 0A.
        leave(R.id.edit_edit, "0A0B0C0D");
        assertArrayEquals(new byte[] { 0x0D, 0x0C, 0x0B, 0x0A }, document.read(0, 4));
        click(R.id.button_be);
        click(R.id.button_short);
        click(R.id.button_dec);
        // Big-endian short 258 is 0x0102, written as 01 02 over offsets 0 and 1, leaving 0B 0A at
        // 2 and 3.
        leave(R.id.edit_edit, "258");
        assertArrayEquals(new byte[] { 1, 2, 0x0B, 0x0A }, document.read(0, 4));
        // 65536 needs 17 bits, so the short write is refused and offsets 0 and 1 keep 01 02.
        leave(R.id.edit_edit, "65536");
        assertArrayEquals("too large for a short: not written", new byte[] { 1, 2 }, document.read(0, 2));
        // Offset 4 still holds the original 6F "o"; the small control bytes before it draw as ".".
        assertTrue(drawn().startsWith("00000000 01 . 02 . 0B . 0A . 6F o "));

        // A value typed and left pending is written before a menu action, here undo of it.
        tap(4);
        // type sets the text without the field losing focus, so the value is left pending rather
        // than committed.
        type(R.id.edit_edit, "1");
        // The pending "1" is written before the undo runs, so the undo removes exactly that write:
        // byte 4 is back to 6F and the cursor stays on 4.
        menu(R.id.edit_undo);
        assertEquals(0x6F, document.read(4, 1)[0]);
        assertEquals(4, table().getDataPointer());
        // The refused 65536 left no step, so the next undo reverts the decimal 258 write back to
        // the little-endian hex bytes.
        menu(R.id.edit_undo);
        assertArrayEquals(new byte[] { 0x0D, 0x0C, 0x0B, 0x0A }, document.read(0, 4));
    }

    @Test
    public void selectByMarkersAndFieldsBackDropsIt() throws Exception {
        // Selecting byte 1 shows the markers; the drag starts at the centre of the right marker.
        tap(1);
        View right = view(R.id.right_marker);
        View hexView = view(R.id.hex_view);
        float x = right.getLeft() + right.getWidth() / 2f;
        float y = right.getTop() + right.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        touch(hexView, t, ACTION_DOWN, x, y);
        // Three cell widths to the right; pos_marker must be visible while the drag is still
        // going.
        touch(hexView, t + 50, ACTION_MOVE, x + 3 * cellStep(), y);
        assertEquals(View.VISIBLE, view(R.id.pos_marker).getVisibility());
        touch(hexView, t + 100, ACTION_UP, x + 3 * cellStep(), y);
        settle();
        // The right end moved three bytes, from 1 to 4.
        assertEquals("1", text(R.id.select_from));
        assertEquals("4", text(R.id.select_to));

        // To is set before from so that 6 is not past the end; leaving from moves the cursor to
        // it.
        leave(R.id.select_to, "9");
        leave(R.id.select_from, "6");
        assertEquals(6, table().getDataPointer());
        assertEquals("9", text(R.id.select_to));
        // A from of 0xA is past to (9), so it is refused and the cursor stays on 6.
        leave(R.id.select_from, "A");
        assertEquals("from past to: kept", 6, table().getDataPointer());

        // The first back clears the selection fields and hides the markers without finishing; only
        // after two more does the activity finish, and then no providers remain.
        activity.onBackPressed();
        assertEquals("", text(R.id.select_from));
        assertEquals(View.GONE, right.getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertNull(ProviderManager.getInstance().getProviderNames());
    }

    @Test
    public void findReplaceAndTheDialogsRules() throws Exception {
        // Switching modes converts the typed text: 41 42 is "AB" in ASCII and 0x4142 = 16706 in
        // decimal, and switching back restores "41 42".
        menu(R.id.find);
        click(R.id.find_binary_option);
        type(R.id.find_edit, "41 42");
        click(R.id.find_ascii_option);
        assertEquals("AB", text(R.id.find_edit));
        click(R.id.find_dec_option);
        assertEquals("16706", text(R.id.find_edit));
        click(R.id.find_binary_option);
        assertEquals("41 42", text(R.id.find_edit));
        click(R.id.find_dec_option);
        // Decimal 200 fits in one byte, shown as C8.
        type(R.id.find_edit, "200");
        click(R.id.find_binary_option);
        assertEquals("C8", text(R.id.find_edit));
        // An empty pattern is refused with a toast when OK is pressed.
        type(R.id.find_edit, "");
        ok();
        assertEquals("Wrong input", ShadowToast.getTextOfLatestToast());

        // Elsewhere each byte is followed by the next value (6C by 6D), so "lo" occurs only at 3;
        // searching again from the cursor there finds nothing.
        search("lo", "", R.id.find_ascii_option, false, false);
        assertEquals("Found at : (#3)", ShadowToast.getTextOfLatestToast());
        assertEquals(3, table().getDataPointer());
        search("lo", "", R.id.find_ascii_option, false, false);
        assertEquals("Not found", ShadowToast.getTextOfLatestToast());
        // The direction the dialog shows: backward from the cursor at 3 finds the "l" at 2.
        search("l", "", R.id.find_ascii_option, false, true);
        assertEquals("Found at : (#2)", ShadowToast.getTextOfLatestToast());

        // 10 11 occurs once in each 256-byte run, 16 times in all; each pair becomes one AA, so
        // the file shrinks by 16 and offset 0x10 holds AA.
        search("10 11", "AA", R.id.find_binary_option, true, false);
        assertEquals("Replacements made: 16", ShadowToast.getTextOfLatestToast());
        assertEquals(4096 - 16, document.getSize());
        assertArrayEquals(new byte[] { 0x0F, (byte) 0xAA, 0x12 }, document.read(0xF, 3));

        // Decimal 200 is the one byte C8, at 0xC7 once the replacements took a byte each.
        search("200", "", R.id.find_dec_option, false, false);
        // The toast gives the offset in lower-case hex.
        assertEquals("Found at : (#c7)", ShadowToast.getTextOfLatestToast());
        // Backward from there, a replacement that holds the pattern is not searched again.
        search("AA", "AA AA", R.id.find_binary_option, true, true);
        // Before 0xC7 there are two AA bytes: the replacement at 0xF and the file's own AA, moved
        // from 0xAA to 0xA9. Each becomes AA AA, and the count stays 2.
        assertEquals("Replacements made: 2", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void jumpMarksAndTellsPastTheEnd() throws Exception {
        // The jump dialog reads the address as hex, so A0 lands on 160 and the address field shows
        // A0.
        menu(R.id.jump);
        click(R.id.find_binary_option);
        type(R.id.find_edit, "A0");
        ok();
        assertEquals(0xA0, table().getDataPointer());
        assertEquals("A0", text(R.id.address_text_view));
        menu(R.id.jump);
        // 1001 in hex is 4097, past the 4096-byte file, so the cursor is not moved and a toast
        // names the size.
        type(R.id.find_edit, "1001");
        ok();
        assertEquals("The address is past the file size (4096)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void closeTabAndRecreate() throws Exception {
        // After recreate the one open file is still listed and the table is drawn again from
        // address 0.
        controller.recreate();
        activity = controller.get();
        settle();
        assertEquals(1, activity.fileListView.getCount());
        assertEquals("00000000", rows().get(0));

        // Closing the only tab returns to the open-file block, resets the title and removes the
        // find item from the toolbar menu.
        menu(R.id.close_tab);
        assertEquals(View.VISIBLE, view(R.id.open_file_block).getVisibility());
        assertEquals("Hex Editor", activity.toolbar.getTitle().toString());
        assertNull(activity.toolbar.getMenu().findItem(R.id.find));
    }

    @Test
    public void parseAndFormatBytes() {
        // Spaces are skipped, digits pair up across them ("FF0b" gives FF 0B), lower case is
        // accepted, and a lone digit such as "A" is one byte.
        assertArrayEquals(new byte[] { 0x0A, (byte) 0xFF, 0x0B }, DisplayUtils.parseBytes(" 0a FF0b "));
        assertArrayEquals(new byte[] { 0x0A, (byte) 0xFF }, DisplayUtils.parseBytes("A FF"));
        // Each byte is two upper-case digits, separated by single spaces.
        assertEquals("0A FF 00", DisplayUtils.formatBytes(new byte[] { 0x0A, (byte) 0xFF, 0 }));
        try {
            // A non-hex digit must raise NumberFormatException; reaching the next line fails the
            // test.
            DisplayUtils.parseBytes("0G");
            throw new AssertionError("no hex digit");
        } catch (NumberFormatException expected) {
        }
    }

    /**
     * The mode is chosen before typing, so the text is not converted; the boxes are only clicked
     * when their state differs.
     */
    private void search(String find, String replace, int option, boolean all, boolean backward) throws Exception {
        menu(R.id.find);
        click(option);
        type(R.id.find_edit, find);
        type(R.id.replace_edit, replace);
        check(R.id.replace_all_box, all);
        check(R.id.search_backward_box, backward);
        ok();
    }

    static void settle() throws InterruptedException {
        // Runs the looper, waits 100 ms and checks again; any sign of work resets the count, so
        // three quiet rounds in a row are needed and there is no time limit.
        for (int quiet = 0; quiet < 3; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            boolean busy = ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0;
            quiet = busy || !shadowOf(Looper.getMainLooper()).isIdle() ? 0 : quiet + 1;
        }
    }

    /** A view of the dialog showing, else of the activity. */
    private View view(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Ids in a showing dialog are found there first, so dialog fields win over activity views
        // with the same id.
        View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        return view != null ? view : activity.findViewById(id);
    }

    private HexTable table() {
        return (HexTable) view(R.id.hex_table);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    private void click(int id) throws InterruptedException {
        view(id).performClick();
        settle();
    }

    private static void touch(View view, long time, int action, float x, float y) {
        // Down time and event time are both `time`, with no meta state; the callers space their
        // events by passing later times.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
    }

    private void menu(int id) throws InterruptedException {
        activity.toolbar.getMenu().performIdentifierAction(id, 0);
        settle();
    }

    private void check(int id, boolean checked) throws InterruptedException {
        // A click toggles the box, so clicking only on a mismatch leaves it in the wanted state
        // either way.
        if (((CheckBox) view(id)).isChecked() != checked) {
            click(id);
        }
    }

    private void ok() throws InterruptedException {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Types into a field and leaves it. */
    private void leave(int id, String text) throws InterruptedException {
        EditText edit = (EditText) view(id);
        // The fields commit their value when they lose focus, so the text is set between gaining
        // and clearing focus.
        edit.requestFocus();
        edit.setText(text);
        edit.clearFocus();
        settle();
    }

    /** From one hex cell to the next: the cursor covers two digits of a cell three wide. */
    private float cellStep() {
        return view(R.id.cursor).getWidth() * 1.5f;
    }

    /** Taps a byte of the first row, placed from the cursor laid over byte 0 after the open. */
    private void tap(int index) throws InterruptedException {
        View cursor = view(R.id.cursor);
        // The centre of byte `index` in the first row: the cursor's left edge plus one cell step
        // per byte plus half the cursor's width.
        float x = cursor.getLeft() + index * cellStep() + cursor.getWidth() / 2f;
        float y = cursor.getTop() + cursor.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        touch(table(), t, ACTION_DOWN, x, y);
        touch(table(), t + 20, ACTION_UP, x, y);
        settle();
    }

    /** What the table draws, each text followed by a space. */
    private String drawn() {
        StringBuilder out = new StringBuilder();
        HexTable table = table();
        // Only the text calls are recorded, in drawing order; the bitmap matches the table's size
        // so the draw can run as usual.
        table.draw(new Canvas(Bitmap.createBitmap(table.getWidth(), table.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                out.append(text).append(' ');
            }

            @Override
            public void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
                out.append(text, index, count).append(' ');
            }
        });
        return out.toString();
    }

    /** The addresses of the rows drawn. */
    private List<String> rows() {
        // Addresses are the only eight-character tokens, since hex bytes are two characters and
        // characters one.
        return Arrays.stream(drawn().split(" ")).filter(token -> token.length() == 8).collect(Collectors.toList());
    }
}
