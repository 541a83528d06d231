package belvabex;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.tree.DefaultMutableTreeNode;

import org.jfree.io.IOUtils;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.XZInputStream;
import org.tukaani.xz.XZOutputStream;

/**
 * Static functions that scripts call to work with the application.
 */
public class JSInterface {

    //values shared between script calls, returned by getMap()
    private static HashMap<String, Object> sharedValues = new HashMap<String, Object>();
    /**
     * Each entry holds the runnable, the key code and the modifiers, in that order; entries are
     * only collected here and read elsewhere.
     */
    public static ArrayList<Object[]> fullScreenShortcuts = new ArrayList<Object[]>();
    
    /**
     * Shown later on the event thread, so this returns at once and is safe to call from a script
     * thread.
     */
    public static void showMessage(String msg){
        EventQueue.invokeLater(new MessageTask(msg));
    }
    
    public static void requestCallback(String message, final RequestCallback callback){
        EventQueue.invokeLater(new CallbackTask(message, callback));
    }
    
    public static void swingRequest(final SwingTarget target, final RequestCallback callback, final String message){
        EventQueue.invokeLater(new SwingTask(target, message, callback));
    }
    
    /**
     * Blocks until the user answers; returns null if the dialog is cancelled.
     */
    public static String request(String message) throws InterruptedException, InvocationTargetException{
        // On the event thread invokeAndWait would throw, so the dialog is shown directly.
        if(EventQueue.isDispatchThread()) return JOptionPane.showInputDialog(BelvaBex.mainFrame, message, "JavaScript Request", JOptionPane.QUESTION_MESSAGE);
        else{
            // One-element array so the task run on the event thread can hand back its result.
            String[] response = new String[1];
            EventQueue.invokeAndWait(new RequestTask(response, message));
            return response[0];
        }
    }
    public static HashMap<String, Object> getMap(){ return sharedValues; }
    
    public static void buildTree(boolean useCatalog, final Runnable callback){
        // Silently does nothing while the application is busy or a tree build is already running.
        if(BelvaBex.isBusy() || BelvaBex.buildingTree) return;
        if(useCatalog) BelvaBex.buildTreeLater(callback, true);
        else BelvaBex.buildTreeNow(callback, true);
    }
    
    public static void selectNode(SN node){ EventQueue.invokeLater(new SelectNodeTask(node)); }
    
    public static void clearConsole(){ if(BelvaBex.console != null) BelvaBex.console.clear(); }

    /**
     * Returns an SN array, possibly empty, built on the event thread because it walks the Swing
     * tree.
     */
    public static Object getNodes() throws InterruptedException, InvocationTargetException{
        Object[] nodes = new Object[1];
        if(EventQueue.isDispatchThread()) nodes[0] = toTreeNodes(ImageTree.allNodes());
        else
            EventQueue.invokeAndWait(new GetNodesTask(nodes));
        return nodes[0];
    }
    
    /**
     * Writes the pixels of the image into the buffer as ints, row by row.
     * @param arr
     * @param img
     */
    public static void loadPixelData(ByteBuffer arr, BufferedImage img){
        // The buffer must hold at least width*height ints, i.e. 4*width*height bytes; an 800x600
        // image needs 1,920,000 bytes.
        final int width = img.getWidth();
        final int height = img.getHeight();
        final IntBuffer ia = arr.asIntBuffer();
        for(int i=0;i<width;i++){
            for(int j=0;j<height;j++){
                // Index is row-major although the loops run column by column: pixel (x=3, y=2) of
                // a 10-wide image goes to int 23.
                ia.put(width * j + i, img.getRGB(i, j));
            }
        }
    }
    
    /**
     * Used by the Javascript interface function 'getNodes'. Convert Swing <code>DefaultMutableTreeNode(s)</code>
     * into <code>SN</code> objects.
     * @param en
     * @return 
     */
    static SN[] toTreeNodes(Enumeration en){
        // An enumeration with no elements gives an empty array, never null.
        ArrayList<SN> nodes = new ArrayList<SN>(); //may have zero length
        DefaultMutableTreeNode n;
        while(en.hasMoreElements()){
            n = (DefaultMutableTreeNode) en.nextElement();
            nodes.add(new SN(n));
        }
        return nodes.toArray(new SN[nodes.size()]);
    }
    
    /**
     * Runs a task in the background, with a second task to follow it.
     * @param something 
     * @param onDone 
     */
    public static void background(final Runnable something, final Runnable onDone){
        BackgroundRunner r = new BackgroundRunner(new JFrame[]{BelvaBex.mainFrame}, something, onDone);
        r.start();
    }
    
    /**
     * Sets the file extensions that should be scanned in the source folders.
     * @param exts 
     */
    public static void setExtensions(String exts){
        // Null or blank input is stored as an empty string; other values are stored untrimmed.
        if(exts == null || exts.trim().length() == 0) exts = "";
        BelvaBex.extensions = exts;
    }
    
    /**
     * Sets the painter that paints over the full-size image.
     * @param painter 
     */
    public static void setPainter(Painter painter, String painterName){
        // A null painter is passed on unchanged and reported to the callback as cleared.
        if(painter != null){
            //wrap a painter that has no name of its own
            if(!(painter instanceof NameProvider)) painter = new PGPainter(painter, painterName);
            else painterName = ((NameProvider)painter).getName();
        }
        ImagePanel.getInstance().setPainter(painter);
        ImageTree.getInstance().setPainter(painter);
        // Listeners get the name, whether the painter was removed, and the painter.
        BelvaBex.scriptEngine.callFunction("onPainterChanged", painterName, painter == null, painter);
    }
    
    public static String getTagValue(String tagName){
        return ExifPane.getInstance().getTagValue(tagName);
    }
    
    public static String[] getExifData(String dir, String file){
        List<String> exif;
        try {
            List<String> tags = ImageLoader.readExif(new File(dir, file));
            exif = ExifPane.parseExif(tags, null);
        } catch (IOException ex) {
            // Any read failure yields null rather than an exception to the script.
            return null;
        }
        return exif.toArray(new String[exif.size()]);
    }
    
    public static void repaintImage(){
        EventQueue.invokeLater(new RepaintTask());
    }
    
    /**
     * Wraps the painter in a <code>PGPainter</code> with the given description,
     * unless it already provides a name.
     */
    public static Painter namedPainter(Painter painter, String description){
        if(!(painter instanceof NameProvider)) painter = new PGPainter(painter, description);
        return painter;
    }
    
    /**
     * Gets the painter currently applied 
     * to the full-size image.
     * @return 
     */
    public static Painter getPainter(){
        return ImagePanel.getInstance().getPainter();
    }
    
    /**
     * Setter for the thumbnail painter.
     * @param painter 
     */
    public static void setThumbnailPainter(Painter painter){
        if(painter != null && !(painter instanceof NameProvider)) painter = new PGPainter(painter, null);
        ThumbnailPanel.getInstance().setPainter(painter);
    }
    
    /**
     * Setter for the preview painter.
     * @param painter 
     */
    public static void setPreviewPainter(Painter painter){
        if(painter != null && !(painter instanceof NameProvider)) painter = new PGPainter(painter, null);
        ThumbnailPanel.getInstance().setPreviewPainter(painter);
    }
    
    /**
     * Registers a script command under the given section.
     * @param cmdName
     * @param cmd
     * @param section 
     */
    public static void addCommand(String cmdName, Command cmd, String section){
        BelvaBex.registerCommand(cmdName, cmd, section);
    }

    /**
     * Registers a user command. If the 'section' parameter value is 'help', 
     * the command is registered as a help command instead.
     * @param cmdName
     * @param cmd
     * @param section 
     */
    public static void addUserCommand(String cmdName, UserCommand cmd, String section){
        // Throws if section is null; "help" is matched ignoring case.
        if(section.equalsIgnoreCase("help"))
            BelvaBex.registerUserCommand(cmdName, cmd);
        else
            BelvaBex.registerCommand(cmdName, cmd, section);
    }
    
    /**
     * Adds a keyboard shortcut to the main pane, associated to the given callback.
     * 
     * @param runnable
     * @param keyCode
     * @param modifiers 
     */
    public static void addShortcut(final Runnable runnable, final int keyCode, final int modifiers){
        final KeyStroke ks = KeyStroke.getKeyStroke(keyCode, modifiers);
        //use the key stroke as the ID so pressing the key combo will run the command
        MainPane.getInstance().getActionMap().put("PG_"+ks, new AbstractAction(){
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Holding the shared execution lock keeps the shortcut from running alongside
                // other script work.
                synchronized(ExecutionLock.lock){
                    runnable.run();
                }
            }
        });
        MainPane.getInstance().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ks, "PG_" + ks);
        BelvaBex.registerShortcut(ks, "PG_");
    }
    
    /**
     * Allows the addition of keyboard shortcuts that are valid in full-screen mode.
     * @param runnable
     * @param keyCode
     * @param modifiers 
     */
    public static void addFullScreenShortcut(final Runnable runnable, final int keyCode, final int modifiers){
        fullScreenShortcuts.add(new Object[]{runnable, keyCode, modifiers});
    }
    
    /**
     * Run the program 'exiftool' on the given argument list.
     * @param args
     * @return The output of the exiftool call, broken into lines.
     */
    public static String[] execExifTool(String... args){
        try {
            // Returns null after logging if exiftool cannot be run.
            return ImageLoader.runExifTool(args).response;
        } catch (IOException ex) {
            Logger.getLogger(JSInterface.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }
    
    /**
     * Executes a command line program, in the given directory if it exists.
     * @param dir
     * @param args
     * @return the result of the call, or null on error
     */
    public static CommandResult execCommand(String dir, String... args){
        try {
            File workDir = null;
            // A missing or non-directory path falls back to a null working directory instead of
            // failing.
            if(dir != null){
                File dirFile = new File(dir);
                if(dirFile.exists() && dirFile.isDirectory()) workDir = dirFile;
            }
            return ImageLoader.runCommand(workDir, args);
        } catch (IOException ex) {
            Logger.getLogger(JSInterface.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }
    
    /**
     * Set image on the panel
     * @param img
     */
    public static void setPanelImage(BufferedImage img){
        ImagePanel.getInstance().setImage(img);
    }
    
    /**
     * Gets the image from the panel
     * @return 
     */
    public static BufferedImage getPanelImage(){
        return ImagePanel.getInstance().getImage();
    }
    
    public static Map getPanelImageProps(){
        return ImagePanel.getInstance().getImageProps();
    }
    
    /**
     * Spawns a browser pointing to the given URI
     */
    public static void showBrowser(String uri){ EventQueue.invokeLater(new BrowserTask(uri)); }
    
    public static boolean xzCompress(String fileDir, String fileName ){
        try{
            // Output is the source name plus ".xz" in the same folder; an existing file of that
            // name is replaced.
            try(final XZOutputStream xzipOut = new XZOutputStream(new FileOutputStream(new File(fileDir + File.separator + fileName + ".xz")), new LZMA2Options());
                final FileInputStream in = new FileInputStream(fileDir + File.separator + fileName)){
                IOUtils.getInstance().copyStreams(in, xzipOut, 4096);
            }
            return true;
        }catch(IOException iex){
            Logger.getLogger(JSInterface.class.getName()).log(Level.SEVERE, null, iex);
        }
        return false;
    }
    
    public static boolean xzDecompress(String fileDir, String fileName ){
        // Only names ending in ".xz" are accepted.
        if(!fileName.endsWith(".xz")) return false;
        try{
            // Cuts at the first ".xz", so "a.xz.b.xz" becomes "a".
            String newName = fileName.substring(0, fileName.indexOf(".xz"));
            final File outFile = new File(fileDir + File.separator + newName);
            // Returns false rather than overwrite an existing output file.
            if(outFile.exists()) return false; //don't overwrite
            try(final XZInputStream xzipIn = new XZInputStream(new FileInputStream(new File(fileDir, fileName)));
                final FileOutputStream out = new FileOutputStream(outFile)){
                IOUtils.getInstance().copyStreams(xzipIn, out, 4096);
            }
            return true;
        }catch(IOException iex){
            Logger.getLogger(JSInterface.class.getName()).log(Level.SEVERE, null, iex);
        }
        return false;
    }
    
    /**
     * Sets the source directories to scan; directories that do not exist are skipped.
     * The first arg sets the recursive flag.
     * @param recursive 
     * @param dirs 
     */
    public static void setScanDirs(boolean recursive, String... dirs){
        final ArrayList<File> validDirs = new ArrayList<File>();
        for(String path: dirs){
            File dir;
            // Paths that do not exist or are not directories are skipped without notice.
            if((dir = new File(path)).exists() && dir.isDirectory())
                validDirs.add(dir);
        }
        // If no path is valid the previous source directories are kept, but the recursive flag is
        // still set.
        if(validDirs.size() > 0) BelvaBex.setSourceDirs(validDirs);
        BelvaBex.recursive = recursive;
    }
    
    /**
     * Returns true without copying when the target is not an existing directory; false only when
     * busy or the copy throws.
     */
    public static boolean copyTree(SN root, String to){
        if(BelvaBex.isBusy() || BelvaBex.buildingTree) return false;
        File toDir;
        if((toDir = new File(to)).exists() && toDir.isDirectory())
            try {
                ImageTree.exportNode(root.node, toDir, null, false, false, false);
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        return true;
    }
    
    /**
     * Imports catalogs into the current catalog.
     */
    public static void importCatalog(){
        if(BelvaBex.isBusy() || BelvaBex.buildingTree) return;
        DBAction.importAll(false, false);
    }
    
    /**
     * Refreshes information about the given file (as identified by the directory and name).
     * @param dir
     * @param name 
     */
    public static boolean refreshFile(String dir, String name){
        if(BelvaBex.isBusy() || BelvaBex.buildingTree) return false;
        File file = new File(dir, name);
        try {
            // If refresh throws, endRefresh is not reached and false is returned.
            BelvaBex.beginRefresh();
            DBAction.refresh(null, file, null);
            BelvaBex.endRefresh();
        } catch (Exception ex) {
            return false;
        }
        return true;
    }
    
    /**
     * Gets human-readable elapsed time.
     * @param date1
     * @param date2
     * @return 
     */
    public static String elapsedTime(Date date1, Date date2){
        return ImageLoader.elapsedTime(date1, date2);
    }
    
    /**
     * Registers a callback object under the given key.
     * @param callbackKey
     * @param obj 
     */
    public static void registerCallback(String callbackKey, Object obj){
        BelvaBex.scriptEngine.addFunctionHook(callbackKey, obj);
    }
    
    public static void registerGraalCallback(String callbackKey, Callback callback){
        BelvaBex.scriptEngine.addFunctionHook(callbackKey, callback);
    }
    
    /**
     * Removes a JavaScript filter that was added with the 'addTreeFilter' method.
     * @param jsKey 
     */
    public static void removeTreeFilter(Object jsKey){
        int i = 0;
        boolean found = false;
        for(ArrayList<Filter> fa: BelvaBex.treeFilters){
            // Matches by identity against the handle from addTreeFilter, and only in single-filter
            // groups.
            if(fa.size() == 1 && fa.get(0).jsKey == jsKey){
                found = true;
                break;
            }
            i++;
        }
        // Removal happens after the loop so the list is not changed while it is being iterated.
        if(found) BelvaBex.treeFilters.remove(i);
    }
    
    /**
     * Adds in a JavaScript filter. The return value is the key the caller 
     * must keep, to remove the filter later.
     * @param filterKey
     * @param filterValueRegExp
     * @return 
     */
    public static Object addTreeFilter(String filterKey, String filterValueRegExp){
        Filter filter = new Filter(filterKey, FilterCondition.JAVASCRIPT, filterValueRegExp);
        // A fresh Object serves as a unique handle, compared by identity when removing.
        filter.jsKey = new Object();
        
        ArrayList<Filter> filters = new ArrayList<Filter>();
        // The new group is ANDed with the groups before it.
        filter.andWithPrevFilter = true;
        filters.add(filter);
        BelvaBex.treeFilters.add(filters);
        return filter.jsKey; //handle to this filter so it can be deleted if desired
    }
    
    /**
     * Evaluates the given script, if the execution lock can run scripts.
     * @param script 
     */
    public static void evalJS(String script){
        if(BelvaBex.scriptEngine instanceof ScriptExecutionLock){
            ((ScriptExecutionLock)BelvaBex.scriptEngine).evaluateAwtCode(script);
        }
    }
    
    /**
     * Sets the statusbar text.
     * @param text 
     */
    public static void setStatusText(String text, boolean busy){
        if(text == null) text = "";
        StatusBar.getInstance().show(text, 0, busy);
    }
    
    /**
     * Sets the given tags.
     * @param tags 
     */
    public static void setTags(String tags){
        BelvaBex.applyTreeOptions(tags, false);
    }
    
    /**
     * Read a string from a URL address.
     * @param urlStr
     * @return
     * @throws IOException 
     */
    public static String readFromURL(String urlStr) throws IOException{
        URL u = new URL(urlStr);
        StringBuilder s = new StringBuilder();
        try(BufferedReader br = new BufferedReader(new InputStreamReader(u.openStream()))){
            String line;
            while((line = br.readLine()) != null){
                s.append(line);
                s.append('\n');
            }
        }
        // Lines are joined with '\n' and the outer whitespace trimmed, so a trailing newline is
        // dropped.
        return s.toString().trim();
    }
    
}
