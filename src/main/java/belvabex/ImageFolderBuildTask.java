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
     * Generate the image tree in a background thread and return the result.
     * @return 
     */
    @Override
    protected final Object buildInBackground() {
        // The result is read in onBuildDone as a Boolean, true meaning the build was stopped.
        return BelvaBex.buildTree();
    }
    
    @Override
    protected final void onBuildDone(Object result){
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
            
        // The listener is cleared before the source dirs are set.
        AppPrefs.setListener(null);
        
        BelvaBex.setSourceDirs(folders);
    }
}
