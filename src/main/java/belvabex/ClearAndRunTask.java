package belvabex;

import java.util.Collections;

import javax.swing.JFrame;

/**
 * Stops any running tree build, clears every view, then starts a new build with the action.
 */
final class ClearAndRunTask extends BackgroundTask {

    private Runnable action;
    private boolean resetFlag;

    ClearAndRunTask(final JFrame[] dialogs, final Runnable action, final boolean resetFlag) {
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
        // Runs off the UI thread because stopping may block; done() then clears the panes on the
        // UI thread.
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
        // Started only after the panes are cleared, so old results don't mix with the new build.
        BelvaBex.startTreeBuild(action);
    }
}
