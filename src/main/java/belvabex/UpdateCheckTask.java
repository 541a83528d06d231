/*
 * Checks for a newer release. In the background it reads the first three lines of a version text
 * file and stores the second line as update info. The file comes from the URL in prefs, or from a
 * default address when that is missing or not http-based. done compares the first line with the
 * version string built in here. On a mismatch it offers to open the third line in a browser if the
 * desktop supports it, or else shows it as text; on a match it reports no updates. failed shows a
 * generic error dialog.
 */
package belvabex;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

final class UpdateCheckTask extends BackgroundTask
{
    UpdateCheckTask(JFrame... frames) {
        super(frames);
    }

    @Override
    protected final Object doInBackground() throws IOException {
        String[] lines = new String[3];
        String address;
        // startsWith("http") accepts both http and https addresses, so an "ftp" value, for
        // example, is replaced by the default.
        if ((address = AppPrefs.getInstance().getUpdateUrl()) == null || !address.startsWith("http")) {
            address = "https://updates.example/version.txt";
        }
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new URL(address).openStream()));
        // If the file has fewer than three lines, readLine returns null and trim throws a
        // NullPointerException; the reader is closed either way.
        try {
            lines[0] = bufferedReader.readLine().trim();
            lines[1] = bufferedReader.readLine().trim();
            lines[2] = bufferedReader.readLine().trim();
        } finally {
            bufferedReader.close();
        }
        // The update info is stored during the background step, before done runs.
        AppPrefs.getInstance().setUpdateInfo(lines[1]);
        return lines;
    }

    @Override
    protected final void done(Object obj) {
        String[] lines = (String[])obj;
        // Any difference counts as an update, not only a higher number: a first line that differs
        // at all brings up the update prompt.
        if (!"2.83".equals(lines[0])) {
            if (BelvaBex.desktop != null && BelvaBex.desktop.isSupported(Desktop.Action.BROWSE)) {
                if (JOptionPane.showConfirmDialog(BelvaBex.mainFrame, "Update " + lines[0] + " is available. Do you want to visit the web page?", "New Update", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                    try {
                        BelvaBex.desktop.browse(new URL(lines[2]).toURI());
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            else {
                JOptionPane.showMessageDialog(BelvaBex.mainFrame, "Update " + lines[0] + " is available. See " + lines[2] + " for details.", "New Update", JOptionPane.PLAIN_MESSAGE);
            }
        }
        else {
            JOptionPane.showMessageDialog(BelvaBex.mainFrame, "No updates available.", "Update Check", JOptionPane.PLAIN_MESSAGE);
        }
    }

    @Override
    protected final void failed(Throwable t) {
        JOptionPane.showMessageDialog(BelvaBex.mainFrame, "Unable to check for updates. Please try again later.", "Error", JOptionPane.ERROR_MESSAGE);
    }
}
