/*
 * Accepts names ending in ".m3u", matched case-sensitively; the directory is ignored.
 */
package belvabex;

import java.io.File;
import java.io.FilenameFilter;

final class M3uFilenameFilter implements FilenameFilter {

    @Override
    public final boolean accept(final File dir, final String name) {
        return name.endsWith(".m3u");
    }
}
