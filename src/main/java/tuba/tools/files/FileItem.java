/*
 * Pairs a File with a FileType that decides both the name shown and the sort position used by
 * FileComparator. The root and parent shortcuts are built from a path with their type given; a
 * listed entry takes its type from the file system once, when it is constructed.
 */
package tuba.tools.files;

import java.io.File;

/**
 * One entry of the browser's list: a file or folder, or the "/" and parent shortcuts.
 */
public class FileItem {

    public enum FileType {
        ROOT_FILE, PARENT_FILE, DIRECTORY, FILE
    }

    private final File file;
    private final FileType type;

    /**
     * A listed entry; folders are told from files by the file system.
     */
    public FileItem(File file) {
        // isDirectory is asked here only, so the type never changes afterwards; a path that
        // doesn't exist counts as FILE.
        this(file, file.isDirectory() ? FileType.DIRECTORY : FileType.FILE);
    }

    public FileItem(String path, FileType type) {
        this(new File(path), type);
    }

    private FileItem(File file, FileType type) {
        this.file = file;
        this.type = type;
    }

    public File getFile() {
        return file;
    }

    public FileType getType() {
        return type;
    }

    public boolean isParent() {
        return type == FileType.PARENT_FILE;
    }

    /**
     * "/" for the root shortcut, ".." for the parent, else the file's name.
     */
    public String getDisplayName() {
        switch (type) {
            case ROOT_FILE:
                return "/";
            case PARENT_FILE:
                return "..";
            default:
                // DIRECTORY and FILE show File.getName, the last part of the path.
                return file.getName();
        }
    }
}
