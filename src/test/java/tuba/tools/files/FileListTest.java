/*
 * Checks the sort order of FileComparator and the filter of FileListAdapter on one list of seven
 * entries: the root "/", the parent "..", three folders and two files whose names order
 * differently by raw character code. The filter is run by idling every looper, then the main one,
 * before reading the adapter.
 */
package tuba.tools.files;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import tuba.tools.host.HostRunner;

@RunWith(HostRunner.class)
public class FileListTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Built fresh per call on the temporary folder; the parent entry takes the folder's own path
     * yet displays as "..", and the root displays as "/".
     */
    private List<FileItem> items() throws Exception {
        // By name alone (and by case) these sort another way: "!" < "." < "/" < "B" < "a".
        return new ArrayList<>(Arrays.asList(
                new FileItem(tmp.newFile("!first.bin")),
                new FileItem(tmp.newFile("a.bin")),
                new FileItem(tmp.newFolder("B")),
                new FileItem(tmp.newFolder("a")),
                new FileItem(tmp.newFolder("!dir")),
                new FileItem(tmp.getRoot().getPath(), FileItem.FileType.PARENT_FILE),
                new FileItem("/", FileItem.FileType.ROOT_FILE)));
    }

    private static List<String> names(List<FileItem> items) {
        List<String> names = new ArrayList<>();
        for (FileItem item : items) {
            names.add(item.getDisplayName());
        }
        return names;
    }

    @Test
    public void rootThenParentThenFoldersThenFilesEachByName() throws Exception {
        List<FileItem> items = items();
        Collections.sort(items, new FileComparator());
        // Root, parent, folders, files, each by name ignoring case: "a" precedes "B", and "!"
        // sorts first in both groups.
        assertEquals(Arrays.asList("/", "..", "!dir", "a", "B", "!first.bin", "a.bin"), names(items));
    }

    private static List<String> filter(FileListAdapter adapter, String text) {
        adapter.getFilter().filter(text);
        // The filter works on its own looper, then publishes through the main one.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(adapter.getItem(i).getDisplayName());
        }
        return names;
    }

    @Test
    public void filterKeepsNamesHoldingTheTextIgnoringCaseAndEmptyShowsAll() throws Exception {
        List<FileItem> items = items();
        FileListAdapter adapter = new FileListAdapter(RuntimeEnvironment.getApplication(), items);
        // Matches come in the list's given order, not sorted: "!first.bin" then "a.bin", and for
        // "!" the file before the folder "!dir".
        assertEquals(Arrays.asList("!first.bin", "a.bin"), filter(adapter, "BIN"));
        assertEquals(Arrays.asList("!first.bin", "!dir"), filter(adapter, "!"));
        // The browser's own list stays whole: back still finds its parent entry in it.
        assertEquals(7, items.size());
        // Empty text restores every entry in the original order.
        assertEquals(names(items), filter(adapter, ""));
    }
}
