/*
 * Keeps only entries for which File.isDirectory is true, so plain files and missing paths are
 * rejected.
 */
package tech.bellevo.syncwave;

import java.io.File;
import java.io.FileFilter;

// Accepts directories only.
public final class DirectoryFilter implements FileFilter {
    @Override
    public boolean accept(File file) { return file.isDirectory(); }
}
