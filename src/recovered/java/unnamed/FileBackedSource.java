/*
 * Passes the given file straight to FileSourceBase, adding nothing else.
 */
package unnamed;

import java.io.File;

public class FileBackedSource extends FileSourceBase
{
    public FileBackedSource(final File file) {
        super(file);
    }
}
