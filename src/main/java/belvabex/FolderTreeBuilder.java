package belvabex;

import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * Background thread that builds the tree from the source folders as they lie on disk. Each folder
 * with matching files becomes a String node, each file an ImageFile leaf. The tags of the files
 * are read with one ExifTool process per batch of files.
 */
final class FolderTreeBuilder extends PausableThread {
  /** Files read by one ExifTool process. */
  private static final int BATCH_SIZE = 200;
  /**
   * ExifTool prints this prefix followed by the file's path before each file's tags.
   */
  private static final String SEPARATOR = "======== ";
  /**
   * Counts files across all folders. It is written and read only on this thread.
   */
  private int processedCount = 0;
  private Runnable finishedCallback;
  /** The node of each folder already in the tree. Used on the event thread only. */
  private HashMap<File, DefaultMutableTreeNode> folderNodes = new HashMap<File, DefaultMutableTreeNode>();

  FolderTreeBuilder(Runnable callback)
  {
    this.finishedCallback = callback;
  }

  public final void run()
  {
    StatusBar.getInstance().show("Scanning Folders", 0, true);
    try {
      final ArrayList<File> dirs = new ArrayList<File>();
      // Absolute paths make listFiles return absolute children. That lets getParentFile in
      // folderNode climb back up to a key of folderNodes.
      for (File dir : BelvaBex.sourceDirs)
        dirs.add(dir.getAbsoluteFile());
      // Queued first, so every folder inserted below lands in the new model.
      EventQueue.invokeLater(new Runnable() {
        public void run() {
          resetTree(dirs);
        }
      });
      for (File dir : dirs) {
        scanFolder(dir, dir);
        if (isStopRequested())
          break;
      }
      // complete is set only for a build that was not stopped.
      if (!isStopRequested())
        this.complete = true;
    } catch (final Throwable error) {
      EventQueue.invokeLater(new Runnable() {
        public void run() {
          TreeBuilder.showError(error);
        }
      });
    } finally {
      // A stopped build posts no DoneNotifier and shows no count.
      if (isStopRequested()) {
        StatusBar.getInstance().show("Process Stopped", 0, false);
      } else {
        EventQueue.invokeLater(new DoneNotifier());
        StatusBar.getInstance().show(new StringBuilder().append("Processed ").append(this.processedCount).append(" Files").toString(), 0, false);
      }
      // Runs on every path, errors included. The callback then runs on this thread, holding the
      // script lock when the engine is exclusive.
      BelvaBex.treeBuildFinished();
      if (this.finishedCallback != null)
        ExecutionLock.runExclusive(this.finishedCallback);
      BelvaBex.refreshUI();
    }
  }

  private static String extensionOf(File file) {
    String name = file.getName();
    int dot = name.lastIndexOf('.');
    // "a.tar.gz" gives "GZ", ".hidden" gives "HIDDEN", and a name without a dot gives "".
    return dot == -1 ? "" : name.substring(dot + 1).toUpperCase();
  }

  /**
   * Reads and queues the files of one folder that pass the extension filter, then its sub-folders
   * when recursion is on.
   */
  @SuppressWarnings("unchecked")
  private void scanFolder(File folder, File sourceDir) throws IOException, InterruptedException {
    File[] children = folder.listFiles();
    // listFiles returns null for unreadable paths and non-folders; these are skipped without
    // notice.
    if (children == null)
      return;
    ArrayList<File> files = new ArrayList<File>();
    ArrayList<File> subFolders = new ArrayList<File>();
    for (File child : children) {
      // Sub-folders are collected always but scanned only when recursion is on.
      if (child.isDirectory())
        subFolders.add(child);
      else if (child.isFile() && BelvaBex.acceptsFile(child.getName()))
        files.add(child);
    }
    StatusBar.getInstance().show("Scanning " + folder.getPath(), 0, true);

    final ArrayList<Object[]> records = new ArrayList<Object[]>();
    for (int start = 0; start < files.size(); start += BATCH_SIZE) {
      // Pause and stop take effect between batches, after the current ExifTool process has ended.
      waitWhilePaused();
      if (isStopRequested())
        return;
      // 450 files give batches 0-199, 200-399 and 400-449.
      List<File> batch = files.subList(start, Math.min(files.size(), start + BATCH_SIZE));
      HashMap<String, HashMap<String, String>> tags = readTags(batch);
      for (File file : batch) {
        // A file that ExifTool did not report gets an empty map and is still shown, with "-"
        // values.
        HashMap<String, String> fileTags = tags.get(file.getPath());
        records.add(new Object[]{file, fileTags != null ? fileTags : new HashMap<String, String>()});
      }
      this.processedCount += batch.size();
      StatusBar.getInstance().show("Processing: " + this.processedCount + " Files", 0, true);
    }

    // A folder without matching files gets no node here. It appears only as the parent of a
    // sub-folder that has some, through folderNode.
    if (!records.isEmpty()) {
      sortRecords(records);
      final ArrayList<ImageFile> images = new ArrayList<ImageFile>();
      for (Object[] record : records)
        images.add(toImageFile((File) record[0], (HashMap<String, String>) record[1]));
      final File dir = folder;
      final File source = sourceDir;
      // invokeLater runs in order, so a folder's images are queued before its sub-folders are
      // scanned.
      EventQueue.invokeLater(new Runnable() {
        public void run() {
          addImages(dir, source, images);
        }
      });
    }

    if (BelvaBex.recursive) {
      // Sub-folders are scanned depth first, in case-insensitive name order.
      Collections.sort(subFolders, new Comparator<File>() {
        public int compare(File a, File b) {
          return a.getName().compareToIgnoreCase(b.getName());
        }
      });
      for (File subFolder : subFolders) {
        if (isStopRequested())
          return;
        scanFolder(subFolder, sourceDir);
      }
    }
  }

  /**
   * Runs one ExifTool process for the batch and returns each file's tags by path. ExifTool
   * prints a "======== path" line before each file only when it reads more than one.
   */
  private static HashMap<String, HashMap<String, String>> readTags(List<File> files) throws IOException, InterruptedException {
    // -s2 makes ExifTool print "Name: value" lines with short tag names, which is the form parsed
    // below.
    String[] tagArgs = {"-s2", "-Orientation", "-FileType", "-PreviewImage", "-JpgFromRaw", "-ThumbnailImage", "-Picture", "-DateTimeOriginal"};
    String[] args = new String[tagArgs.length + files.size()];
    System.arraycopy(tagArgs, 0, args, 0, tagArgs.length);
    for (int i = 0; i < files.size(); i++)
      args[tagArgs.length + i] = files.get(i).getPath();

    HashMap<String, HashMap<String, String>> result = new HashMap<String, HashMap<String, String>>();
    HashMap<String, String> current = null;
    // A single file gets no separator line, so its map is created before reading.
    if (files.size() == 1) {
      current = new HashMap<String, String>();
      result.put(files.get(0).getPath(), current);
    }
    // Error output is discarded, so a full error pipe cannot block ExifTool while standard output
    // is read.
    Process process = new ProcessBuilder(BelvaBex.wrapCommand(args))
      .redirectError(ProcessBuilder.Redirect.DISCARD).start();
    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
    try {
      String line;
      while ((line = reader.readLine()) != null) {
        // The key is the path as ExifTool prints it. scanFolder looks files up with getPath, so a
        // path printed differently leaves that file with an empty map.
        if (line.startsWith(SEPARATOR)) {
          current = new HashMap<String, String>();
          result.put(line.substring(SEPARATOR.length()), current);
        } else if (current != null) {
          // Splits at the first ": " only. "DateTimeOriginal: 2020:01:02 03:04:05" gives the value
          // "2020:01:02 03:04:05".
          int colon = line.indexOf(": ");
          if (colon > 0)
            current.put(line.substring(0, colon), line.substring(colon + 2));
        }
      }
    } finally {
      reader.close();
    }
    // Called after the output has ended. The exit code is not checked.
    process.waitFor();
    return result;
  }

  /**
   * Orders by DateTimeOriginal (the file's date when it has none) with that option on, otherwise
   * by name.
   */
  @SuppressWarnings("unchecked")
  private static void sortRecords(ArrayList<Object[]> records) {
    final boolean byDate = AppPrefs.getInstance().isSortByDate();
    // The same layout as DateTimeOriginal, so dates from tags and from files compare as text in
    // time order, e.g. "2019:12:31 23:59:59" before "2020:01:01 00:00:00".
    final SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
    Collections.sort(records, new Comparator<Object[]>() {
      public int compare(Object[] a, Object[] b) {
        File fa = (File) a[0], fb = (File) b[0];
        if (byDate) {
          int c = dateOf(fa, (HashMap<String, String>) a[1]).compareTo(dateOf(fb, (HashMap<String, String>) b[1]));
          if (c != 0)
            return c;
        }
        // Names break ties, and decide the whole order when sorting by date is off.
        return fa.getName().compareToIgnoreCase(fb.getName());
      }

      private String dateOf(File file, HashMap<String, String> tags) {
        String date = tags.get("DateTimeOriginal");
        // A file whose time cannot be read has lastModified 0, so it sorts as the epoch.
        return date != null ? date : format.format(new Date(file.lastModified()));
      }
    });
  }

  private static ImageFile toImageFile(File file, HashMap<String, String> record) {
    String orientation = record.get("Orientation");
    String fileType = record.get("FileType");
    // Without a FileType tag, the upper-case extension is used, or "-" when there is none.
    if (fileType == null)
      fileType = extensionOf(file).length() > 0 ? extensionOf(file) : "-";
    String previewImage = record.get("PreviewImage");
    String jpgFromRaw = record.get("JpgFromRaw");
    String thumbnailImage = record.get("ThumbnailImage");
    String picture = record.get("Picture");
    // Missing tags are stored as "-", never null.
    return new ImageFile(file.getName(), file.getParent(),
      orientation == null ? "-" : orientation, fileType,
      previewImage == null ? "-" : previewImage,
      jpgFromRaw == null ? "-" : jpgFromRaw,
      thumbnailImage == null ? "-" : thumbnailImage,
      null,
      picture == null ? "-" : picture);
  }

  /**
   * Runs on the event thread. One source folder is the root itself; several are children of the
   * root, labelled with their paths.
   */
  private void resetTree(ArrayList<File> dirs) {
    // One source folder labels the root with its path. Several give "Source Folders", and none
    // gives "Empty".
    String label = dirs.size() == 1 ? dirs.get(0).getPath() : (dirs.isEmpty() ? "Empty" : "Source Folders");
    ImageTree.resetTree(label);
    // With one source folder its images go straight under the root. With several, folderNode adds
    // a child node per source folder.
    if (dirs.size() == 1)
      this.folderNodes.put(dirs.get(0), (DefaultMutableTreeNode) ImageTree.getTreeModel().getRoot());
  }

  /**
   * Runs on the event thread: finds or creates the folder's node, then appends the images.
   */
  private void addImages(File folder, File sourceDir, ArrayList<ImageFile> images) {
    DefaultTreeModel model = ImageTree.getTreeModel();
    DefaultMutableTreeNode parent = folderNode(model, folder, sourceDir);
    for (ImageFile image : images) {
      DefaultMutableTreeNode leaf = new DefaultMutableTreeNode(image);
      // Images are appended after every folder node of the parent.
      model.insertNodeInto(leaf, parent, parent.getChildCount());
      ThumbnailPanel.getInstance().addThumbnail(parent, leaf);
    }
    // Keeps the root expanded as nodes arrive.
    ImageTree.getInstance().expandRow(0);
  }

  /**
   * Folder nodes come before the image leaves of their parent, in the order they are created.
   */
  private DefaultMutableTreeNode folderNode(DefaultTreeModel model, File folder, File sourceDir) {
    // The parent walk stops at sourceDir, which must be an ancestor of folder or folder itself.
    DefaultMutableTreeNode node = this.folderNodes.get(folder);
    if (node != null)
      return node;
    DefaultMutableTreeNode parent;
    String label;
    if (folder.equals(sourceDir)) {
      parent = (DefaultMutableTreeNode) model.getRoot();
      label = folder.getPath();
    } else {
      parent = folderNode(model, folder.getParentFile(), sourceDir);
      label = folder.getName();
    }
    node = new DefaultMutableTreeNode(label);
    int index = 0;
    // The new folder goes after the existing folders and before the first image. Children [A, B,
    // img1] put it at index 2.
    while (index < parent.getChildCount()
      && !(((DefaultMutableTreeNode) parent.getChildAt(index)).getUserObject() instanceof ImageFile))
      index++;
    model.insertNodeInto(node, parent, index);
    ThumbnailPanel.getInstance().addThumbnail(parent, node);
    // Cached, so later batches and sub-folders of this folder find the same node.
    this.folderNodes.put(folder, node);
    return node;
  }
}
