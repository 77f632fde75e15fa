/*
 * Compares two entries by the declaration order of their FileItem.FileType first, and by display
 * name, ignoring case, only when the types are equal.
 */
package tuba.tools.files;

import java.util.Comparator;

/**
 * Orders the list: "/" first, then the parent, then folders, then files, each by name.
 */
public class FileComparator implements Comparator<FileItem> {

    @Override
    public int compare(FileItem first, FileItem second) {
        // The enum lists the types in the order they are shown.
        int byType = first.getType().compareTo(second.getType());
        if (byType != 0) {
            return byType;
        }
        // Example: "b.txt" and "A.TXT" are both FILE, so "A.TXT" sorts first.
        return first.getDisplayName().compareToIgnoreCase(second.getDisplayName());
    }
}
