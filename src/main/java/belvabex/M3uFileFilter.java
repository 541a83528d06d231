/*
 * A file-chooser filter that shows directories, so the user can browse, and files whose names end
 * in lower-case ".m3u".
 */
package belvabex;

import java.io.File;

import javax.swing.filechooser.FileFilter;

final class M3uFileFilter extends FileFilter {

    @Override
    public final boolean accept(final File f) {
        return f.isDirectory() || f.getName().endsWith(".m3u");
    }

    @Override
    public final String getDescription() {
        return "M3U Playlist File";
    }
}
