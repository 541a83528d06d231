package belvabex;

import java.io.File;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Builds the image tree in the background, then saves the chosen folders.
 */
final class ImageFolderBuildTask extends BackgroundTask{

    private ImageFolderBrowserPanel panel;
    
    ImageFolderBuildTask(JFrame[] parents, ImageFolderBrowserPanel _panel){
        super(parents);
        panel = _panel;
    }
    
    /**
     * Stop a running image tree build in a background thread and return whether one was stopped.
     * @return 
     */
    @Override
    protected final Object doInBackground() {
        // The result is read in done as a Boolean, true meaning the build was stopped.
        return BelvaBex.stopTreeBuild();
    }
    
    @Override
    protected final void done(Object result){
        // Assumes the background result is a non-null Boolean.
        if( ((Boolean)result) ) 
            JOptionPane.showMessageDialog(BelvaBex.mainFrame, 
                "Options changed. Tree build stopped.");
        //save the folders - just clear preferences and re-add
        final ArrayList<File> folders = panel.getFolders();
        AppPrefs prefs = AppPrefs.getInstance();
        prefs.clearFolders();
        for(File f: folders)
            prefs.addFolder(f.getAbsolutePath());
        //save recursive flag as well
        BelvaBex.recursive = panel.isRecursive();
        prefs.setRecursive(BelvaBex.recursive);
        AppPrefs.flush(null);
        
        BelvaBex.setSourceDirs(folders);
    }
}
