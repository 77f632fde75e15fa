/*
 * Holds the document of one file and keeps the edit panel in step with the table's cursor.
 * initViews routes the widgets' listeners through forwarder classes to the static handlers here,
 * sets the modes and loads the document from ProviderManager. A selection change reaches
 * showSelection, which first writes any pending value for the old cursor, then refills the address
 * and selection fields and the value. Typed text only sets editPending; commitEdit writes it when
 * focus leaves, a mode changes, the selection moves or a menu action starts. find and replace scan
 * the edited document in chunks through FileProvider.read.
 */
package tuba.tools.hextable;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.text.method.TextKeyListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import hex.tools.R;

import java.io.IOException;

import tuba.tools.HexApp_;
import tuba.tools.files.edit.FileProvider;
import tuba.tools.files.edit.ProviderManager;
import tuba.tools.files.edit.SkipBlock;
import tuba.tools.settings.SettingsStore;
import tuba.tools.ui.BaseInputDialog.InputMode;
import tuba.tools.ui.HexKeyListener;
import tuba.tools.ui.HexTable;
import tuba.tools.ui.HexView;

/**
 * Shows one open file: the hex table, the edit panel (the value at the cursor, the cursor's
 * address) and the selection's bounds, on two pages of the pager.
 */
public class HexBaseFragment extends Fragment {

    /**
     * Bytes read a step while searching.
     */
    private static final int SEARCH_CHUNK = 64 * 1024;

    SettingsStore settings;
    HexApp_ app;
    ImageView backByteButton;
    ImageView forwardByteButton;
    EditText addressTextView;
    HexTable hexTable;
    View selectionBasement;
    EditText editEdit;
    ViewPager pager;
    View editBlock;
    RadioButton buttonBe;
    RadioButton buttonLe;
    RadioButton buttonHex;
    RadioButton buttonDec;
    RadioButton buttonAscii;
    RadioButton buttonByte;
    RadioButton buttonShort;
    RadioButton buttonInt;
    RadioGroup editModeSelector;
    RadioGroup capacityModeSelector;
    RadioGroup endianModeSelector;
    EditText selectFrom;
    EditText selectTo;
    HexView hexView;
    View wrapButton;

    private FileProvider document;
    private InputMode editMode = InputMode.BINARY;
    /**
     * Bytes the edit value covers: 1, 2 or 4, from the capacity radio group.
     */
    private int capacity = 1;
    private boolean bigEndian = true;
    /**
     * The offset whose value edit_edit shows; a typed value is written there.
     */
    private long editOffset;
    /**
     * Set by typing in edit_edit; commitEdit writes only while it is set and clears it, and
     * showValue clears it once the field shows the document again.
     */
    private boolean editPending;
    /**
     * Set while the code itself fills edit_edit, so that text is not taken as typed.
     */
    private boolean updating;
    private long selectionOffset;
    /**
     * Zero when nothing is selected; otherwise the selection runs from selectionOffset to
     * selectionOffset + selectionLength - 1.
     */
    private int selectionLength;
    /**
     * The last match of find, so that a find from its start goes on to the next one.
     */
    private SkipBlock lastFound;

    public String getFileName() {
        // The name comes from the fragment's arguments, so they must be set before any call.
        return getArguments().getString("TableFragment.file_name");
    }

    public HexTable getTable() {
        return hexTable;
    }

    void initViews() {
        // Page 0 is the edit panel, page 1 the selection fields.
        final View[] pages = { editBlock, selectionBasement };
        // Empties the pager first; the adapter then adds each page view itself when the pager asks
        // for it.
        pager.removeAllViews();
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view as its key, so key and view are the same
                // object.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(pages[position]);
                return pages[position];
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        hexTable.setSelectionListener(SelectionListenerForwarder.create(this));
        editModeSelector.setOnCheckedChangeListener(EditModeCheckForwarder.create(this));
        capacityModeSelector.setOnCheckedChangeListener(CapacityCheckForwarder.create(this));
        endianModeSelector.setOnCheckedChangeListener(EndianCheckForwarder.create(this));
        addressTextView.setOnFocusChangeListener(AddressFocusForwarder.create(this));
        editEdit.setOnFocusChangeListener(EditFocusForwarder.create(this));
        selectFrom.setOnFocusChangeListener(FocusChangeForwarder.create(this));
        selectTo.setOnFocusChangeListener(FocusChangeForwarder.create(this));
        addressTextView.setKeyListener(new HexKeyListener());
        selectFrom.setKeyListener(new HexKeyListener());
        selectTo.setKeyListener(new HexKeyListener());
        // Runs before a document is loaded, so the value field starts empty; showFile then fills
        // it.
        applyModes();
        showFile(getFileName());
    }

    /**
     * Hands the file's document to the table and fills the fields for its first byte.
     */
    void showFile(String fileName) {
        try {
            document = ProviderManager.getInstance().getProvider(fileName);
        } catch (Exception e) {
            // On failure the table keeps whatever document it had and the fields are not refilled.
            app.logException(e);
            return;
        }
        hexTable.setDocument(document);
        // Length 0: the fields describe the cursor with no selection.
        showSelection(hexTable.getDataPointer(), 0);
    }

    void toggleWrap() {
        hexTable.toggleWrap();
    }

    /**
     * The back and forward byte buttons move the cursor by one byte.
     */
    void onByteButtonClick(View view) {
        if (document != null) {
            // Example: at offset 0 the back button gives -1, which the check below ignores;
            // forward from the last byte is ignored too.
            long target = hexTable.getDataPointer() + (view.getId() == R.id.backByteButton ? -1 : 1);
            if (target >= 0 && target < document.getSize()) {
                hexTable.select(target, target);
            }
        }
    }

    void onEditTextChanged(TextView view, CharSequence text) {
        // Text set by showValue or applyModes arrives with updating on and doesn't mark an edit.
        if (!updating) {
            editPending = true;
        }
    }

    /**
     * Before every menu action: writes the pending edit and hides the keyboard.
     */
    public void prepareForAction() {
        if (hexTable == null) {
            return;
        }
        commitEdit();
        // Re-reads the bytes, so the field shows what was written, or the old value again when the
        // typed one was dropped.
        showValue();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    /**
     * Takes the back press when there is a selection to drop.
     */
    public boolean handleBackPressed() {
        // Returns clearSelection's answer; false before the table exists.
        return hexTable != null && hexTable.clearSelection();
    }

    /**
     * The first match of the pattern from start on (forward, at start or after it; backward,
     * before it), or null. A forward find from the start of the last match goes on past it.
     */
    public SkipBlock find(long start, byte[] pattern, boolean forward) {
        SkipBlock previous = lastFound;
        // Example: the last match began at 0x10; a forward find from 0x10 searches from 0x11 and
        // so moves on to the next match. A backward find already looks before start, so start is
        // left as is.
        long from = forward && previous != null && previous.getStartPosition() == start ? start + 1 : start;
        long found = search(from, pattern, forward);
        // A miss clears lastFound, so the next find starts fresh.
        lastFound = found < 0 ? null : new SkipBlock(found, found + pattern.length);
        return lastFound;
    }

    /**
     * Replaces the first match from start on (as find) and returns the section of the replacement
     * bytes, or null when there is no match.
     */
    public SkipBlock replace(long start, byte[] pattern, byte[] replacement, boolean forward) {
        // Forgotten, since the replacement changes the bytes the last match pointed at.
        lastFound = null;
        long found = search(start, pattern, forward);
        if (found < 0) {
            return null;
        }
        // The matched bytes are removed and the replacement put in their place as one edit, so one
        // undo takes it back.
        document.replace(found, pattern.length, replacement);
        return new SkipBlock(found, found + replacement.length);
    }

    private long search(long start, byte[] pattern, boolean forward) {
        if (document == null) {
            return -1;
        }
        try {
            if (forward) {
                long position = Math.max(0, start);
                while (true) {
                    // Each step reads pattern.length - 1 bytes past the chunk so a match crossing
                    // into the next chunk is still seen: with a 4-byte pattern it reads 65,539
                    // bytes and tests starts 0 to 65,535.
                    byte[] data = document.read(position, SEARCH_CHUNK + pattern.length - 1);
                    for (int i = 0; i + pattern.length <= data.length; i++) {
                        if (matches(data, i, pattern)) {
                            return position + i;
                        }
                    }
                    // A short read means the end of the document fell in this step, so nothing is
                    // left to test.
                    if (data.length < SEARCH_CHUNK + pattern.length - 1) {
                        return -1;
                    }
                    // Moves by the chunk only; the overlap bytes are read again at the start of
                    // the next step.
                    position += SEARCH_CHUNK;
                }
            } else {
                // last is the latest start to test: before start, and far enough from the end for
                // the whole pattern. Example: size 100, pattern 4, start 50 gives 49.
                long last = Math.min(start - 1, document.getSize() - pattern.length);
                while (last >= 0) {
                    long first = Math.max(0, last - SEARCH_CHUNK + 1);
                    // Reads enough that every start from first to last has its full pattern behind
                    // it; for the example above, 53 bytes from 0.
                    byte[] data = document.read(first, (int) (last - first) + pattern.length);
                    // Tested from last down, so the match nearest before start is found first.
                    for (int i = (int) (last - first); i >= 0; i--) {
                        if (i + pattern.length <= data.length && matches(data, i, pattern)) {
                            return first + i;
                        }
                    }
                    // The next step ends just before this one began.
                    last = first - 1;
                }
                return -1;
            }
        } catch (IOException e) {
            app.logException(e);
            return -1;
        }
    }

    /**
     * Callers keep at + pattern.length within data.
     */
    private static boolean matches(byte[] data, int at, byte[] pattern) {
        for (int i = 0; i < pattern.length; i++) {
            if (data[at + i] != pattern[i]) {
                return false;
            }
        }
        return true;
    }

    static void onAddressFocusChanged(HexBaseFragment fragment, View view, boolean hasFocus) {
        if (!hasFocus && fragment.document != null) {
            // Empty or non-hex text gives -1, which the range check rejects; the cursor moves only
            // to a valid address that differs from the current one.
            long address = parseHex(fragment.addressTextView.getText());
            if (address >= 0 && address < fragment.document.getSize() && address != fragment.hexTable.getDataPointer()) {
                fragment.hexTable.select(address, address);
            }
        }
    }

    static void onCapacityChecked(HexBaseFragment fragment, RadioGroup group, int checkedId) {
        fragment.applyModes();
    }

    static void onEditFocusChanged(HexBaseFragment fragment, View view, boolean hasFocus) {
        if (!hasFocus) {
            // Writes the typed value, then showValue reads it back from the document.
            fragment.commitEdit();
            fragment.showValue();
        }
    }

    static void onEditModeChecked(HexBaseFragment fragment, RadioGroup group, int checkedId) {
        fragment.applyModes();
    }

    static void onEndianChecked(HexBaseFragment fragment, RadioGroup group, int checkedId) {
        fragment.applyModes();
    }

    /**
     * Leaving select_from or select_to with bounds that differ from the selection selects them.
     */
    static void onFocusChanged(HexBaseFragment fragment, View view, boolean hasFocus) {
        if (!hasFocus && fragment.document != null) {
            long from = parseHex(fragment.selectFrom.getText());
            long to = parseHex(fragment.selectTo.getText());
            // The typed bounds are compared with the current selection's first and last byte: a
            // 4-byte selection at 0x10 matches from 10 and to 13. With no selection the last byte
            // works out as offset - 1, so any valid pair counts as changed.
            boolean changed = from != fragment.selectionOffset || to != fragment.selectionOffset + fragment.selectionLength - 1;
            // Empty or non-hex fields give -1 and are ignored; both ends must lie in the document,
            // with to not before from.
            if (from >= 0 && to >= from && to < fragment.document.getSize() && changed) {
                fragment.hexTable.select(from, to);
            }
        }
    }

    static void onSelectionChanged(HexBaseFragment fragment, View view, long offset, int length) {
        fragment.showSelection(offset, length);
    }

    private void showSelection(long offset, int length) {
        // Runs before the cursor moves, since showValue below moves editOffset to the new cursor
        // while the pending text belongs to the old one.
        commitEdit();
        selectionOffset = offset;
        selectionLength = length;
        // Example: offset 0x1F, length 3 gives address and from "1F" and to "21"; with length 0
        // the selection fields are emptied.
        addressTextView.setText(Long.toHexString(offset).toUpperCase());
        selectFrom.setText(length > 0 ? Long.toHexString(offset).toUpperCase() : "");
        selectTo.setText(length > 0 ? Long.toHexString(offset + length - 1).toUpperCase() : "");
        showValue();
    }

    /**
     * Writes the value typed in edit_edit (before the mode changes, in the mode it was typed in);
     * a value that is not one of the chosen size is dropped.
     */
    private void commitEdit() {
        if (!editPending || document == null) {
            return;
        }
        // Cleared before writing, so the same text is never written twice, even when it is
        // dropped.
        editPending = false;
        byte[] value = parseValue(editEdit.getText().toString());
        // Only existing bytes are overwritten: the value must end within the document, and as
        // replace removes as many bytes as it puts in, the size doesn't change.
        if (value != null && editOffset + value.length <= document.getSize()) {
            document.replace(editOffset, value.length, value);
            hexTable.refresh();
        }
    }

    private void applyModes() {
        commitEdit();
        int mode = editModeSelector.getCheckedRadioButtonId();
        // A group with none of the listed buttons checked falls back to hex, one byte and
        // big-endian.
        editMode = mode == R.id.button_dec ? InputMode.DECIMAL : mode == R.id.button_ascii ? InputMode.ASCII : InputMode.BINARY;
        int size = capacityModeSelector.getCheckedRadioButtonId();
        capacity = size == R.id.button_int ? 4 : size == R.id.button_short ? 2 : 1;
        bigEndian = endianModeSelector.getCheckedRadioButtonId() != R.id.button_le;
        // The key listener and input type changes run with updating on, so text changes they cause
        // aren't taken as typed.
        updating = true;
        switch (editMode) {
            case BINARY:
                editEdit.setKeyListener(new HexKeyListener());
                break;
            case DECIMAL:
                editEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            case ASCII:
                editEdit.setKeyListener(new TextKeyListener(TextKeyListener.Capitalize.NONE, false));
                break;
        }
        updating = false;
        showValue();
    }

    /**
     * Shows the value at the cursor: as a number (hex or decimal, unsigned, in the chosen byte
     * order) or as characters in file order; nothing where fewer bytes than the size are left.
     */
    private void showValue() {
        // The value always follows the table's cursor; a later commit writes to this offset.
        editOffset = hexTable.getDataPointer();
        String text = "";
        if (document != null) {
            try {
                byte[] bytes = document.read(editOffset, capacity);
                // A short read near the end leaves the field empty.
                if (bytes.length == capacity) {
                    if (editMode == InputMode.ASCII) {
                        StringBuilder builder = new StringBuilder();
                        for (byte b : bytes) {
                            // Printable ASCII 0x20 to 0x7E appears as is, every other byte as '.'.
                            builder.append(b >= 0x20 && b < 0x7F ? (char) b : '.');
                        }
                        text = builder.toString();
                    } else {
                        long value = 0;
                        for (int i = 0; i < capacity; i++) {
                            // Builds the unsigned value byte by byte: bytes 12 34 give 0x1234
                            // big-endian and 0x3412 little-endian.
                            value = value << 8 | (bytes[bigEndian ? i : capacity - 1 - i] & 0xFF);
                        }
                        // Hex is zero-padded to two digits a byte, "%04X" for 2 bytes; 0x1234
                        // shows as "1234" in hex and "4660" in decimal.
                        text = editMode == InputMode.DECIMAL ? Long.toString(value) : String.format("%0" + capacity * 2 + "X", value);
                    }
                }
            } catch (IOException e) {
                app.logException(e);
            }
        }
        updating = true;
        editEdit.setText(text);
        updating = false;
        // The field now matches the document, so nothing is pending.
        editPending = false;
    }

    /**
     * The bytes of a typed value, or null when it is not one of the chosen size.
     */
    private byte[] parseValue(String text) {
        if (editMode == InputMode.ASCII) {
            // getBytes uses the platform's default charset; the byte count, not the character
            // count, must equal the capacity.
            byte[] bytes = text.getBytes();
            return bytes.length == capacity ? bytes : null;
        }
        String digits = text.replace(" ", "");
        long value;
        try {
            value = Long.parseLong(digits, editMode == InputMode.DECIMAL ? 10 : 16);
        } catch (NumberFormatException e) {
            return null;
        }
        // Rejects negatives and values too wide for the size: with 1 byte, hex "1FF" is 511, and
        // 511 >>> 8 is 1, so it is dropped.
        if (value < 0 || value >>> (8 * capacity) != 0) {
            return null;
        }
        byte[] bytes = new byte[capacity];
        for (int i = 0; i < capacity; i++) {
            // The lowest byte goes last for big-endian and first for little-endian: 0x1234 in 2
            // bytes gives 12 34 or 34 12.
            bytes[bigEndian ? capacity - 1 - i : i] = (byte) (value >>> (8 * i));
        }
        return bytes;
    }

    private static long parseHex(CharSequence text) {
        try {
            // Spaces are removed before parsing; text that isn't hex, an empty field included,
            // gives -1.
            return Long.parseLong(text.toString().replace(" ", ""), 16);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
