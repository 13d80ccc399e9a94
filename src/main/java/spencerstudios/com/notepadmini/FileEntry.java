/*
 * Holds, unchanged after construction, a display name and a flag marking a directory;
 * FileListAdapter reads both to draw each row.
 */
package spencerstudios.com.notepadmini;

public class FileEntry {
    private String name;
    private boolean directory;

    public FileEntry(String name, boolean directory) {
        this.name = name;
        this.directory = directory;
    }

    public String getName() {
        return name;
    }

    public boolean isDirectory() {
        return directory;
    }
}
