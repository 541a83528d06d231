package belvabex;

import java.util.Collections;

import javax.swing.JFrame;

/**
 * Same as ClearAndRunTask, except that it ends by calling startTreeUpdate rather than
 * startTreeBuild.
 */
final class ClearAndRunAltTask extends BackgroundTask {

    private Runnable action;
    private boolean resetFlag;

    ClearAndRunAltTask(final JFrame[] dialogs, final Runnable action, final boolean resetFlag) {
        super(dialogs);
        this.action = action;
        this.resetFlag = resetFlag;
    }

    /**
     * Stop a running image tree build.
     *
     * @return Boolean
     */
    @Override
    protected final Object doInBackground() {
        // Runs off the UI thread because stopping may block until the build ends.
        return BelvaBex.stopTreeBuild();
    }

    @Override
    protected final void done(final Object obj) {
        ThumbnailPanel.getInstance().clear(false);
        // clear the large panel
        ImagePanel.getInstance().showImage(null, false, false, null);
        MainPane.getInstance().clearChart();
        MainPane.reset();
        // reset the exif log pane
        ExifPane.getInstance().setFile(null);
        // clear currently displayed exif
        ExifPane.getInstance().showExif(Collections.<String>emptyList(),
                null);
        // Starts an update rather than a full rebuild once the panes are empty.
        BelvaBex.startTreeUpdate(action);
    }
}
