/*
 * Builds the image tree on a background thread from the catalog database. run collects the
 * grouping tags, the filters and the tags those filters and custom tags need, runs one SQL query
 * that returns a row per file and tag, gathers consecutive rows with the same FILE_ID into a tag
 * map, and hands each file to processRecord. processRecord fills in custom tag values, applies the
 * filters and, for each file kept, queues a NodeInserter so that addNode builds the tree on the
 * event thread. Between rows the build waits while the current task is paused and ends early on a
 * stop request.
 */
package belvabex;

import java.awt.EventQueue;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JOptionPane;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

final class TreeBuilder extends PausableThread {
  /**
   * Count of files sent to queueNode, shown in the status bar when the build ends without a stop.
   */
  private int processedCount = 0;
  /**
   * For each tree node, its child group nodes keyed by formatted label, so addNode finds an
   * existing group by hash lookup instead of scanning children; used only by addNode.
   */
  private HashMap<DefaultMutableTreeNode, HashMap<String, DefaultMutableTreeNode>> nodeCache;
  /**
   * Runs in finally after every build, whether stopped, failed or complete; may be null.
   */
  private Runnable finishedCallback;

  TreeBuilder(Runnable callback)
  {
    this.nodeCache = new HashMap();
    this.finishedCallback = callback;
  }

  /**
   * Whatever happens, finally closes the statement, reports the result, and then calls
   * treeBuildFinished, the callback and refreshUI, in that order.
   */
  @SuppressWarnings("unchecked")
  public final void run()
  {
    StatusBar.getInstance().show("Running Query", 0, true);
    PreparedStatement statement = null;
    try {
      String lastDirectory = null;

      ArrayList<String> queryTags = new ArrayList<String>();
      // queryTags is a new list, so adding extra tags later leaves BelvaBex.groupTags unchanged.
      queryTags.addAll(BelvaBex.groupTags);
      ArrayList<ArrayList<Filter>> filters = null;
      if (BelvaBex.activeFilters != null)
        filters = (ArrayList<ArrayList<Filter>>)BelvaBex.activeFilters.clone();
      // filters stays null only when there are neither active filters nor tree filters, and
      // processRecord then keeps every file.
      if (BelvaBex.treeFilters.size() > 0) {
        if (filters == null) {
          filters = new ArrayList<ArrayList<Filter>>();
        }
        for (ArrayList<Filter> group : BelvaBex.treeFilters) {
          filters.add(group);
        }
      }

      // Tags that filters refer to but that are not grouping tags
      ArrayList<String> extraTags = new ArrayList<String>();
      if (filters != null) {
        for (ArrayList<Filter> group : filters) {
          for (Filter filter : group) {
            String[] tags = filter.getTags();
            for (int k = 0; k < tags.length; k++) {
              String tag = tags[k];

              // Each tag is added once, and never when a grouping tag already brings it into the
              // query.
              if ((!extraTags.contains(tag)) &&
                (!BelvaBex.groupTags.contains(tag))) {
                extraTags.add(tag);
              }
            }
          }
        }
      }

      // A custom tag's own filters can read other tags, which are pulled into the query only when
      // that custom tag is itself a grouping or extra tag. Because extraTags grows inside this
      // loop, a custom tag added here brings in its own dependencies only if it is visited later
      // in this order.
      if (!BelvaBex.customTags.isEmpty()) {
        ArrayList<String> customTagNames = new ArrayList<String>();
        customTagNames.addAll(BelvaBex.customTags.keySet());

        ArrayList<TagEntry> customEntries = BelvaBex.toTagEntries(customTagNames, true);
        for (TagEntry entry : customEntries) {
          String name = entry.label;
          ArrayList<CustomTagInfo> infoList = BelvaBex.customTags.get(name);
          for (CustomTagInfo info : infoList) {
            if (info.filters != null) {
              Iterator<ArrayList<Filter>> groups = info.filters.iterator();
              while (groups.hasNext()) {
                for (Filter filter : groups.next()) {
                  String[] tags = filter.getTags();
                  for (int k = 0; k < tags.length; k++) {
                    String tag = tags[k];
                    if ((extraTags.contains(name) ||
                      BelvaBex.groupTags.contains(name))
                      && !extraTags.contains(tag)
                      && !BelvaBex.groupTags.contains(tag)) {
                      extraTags.add(tag);
                    }
                  }
                }
              }
            }
          }
        }

      }

      StringBuilder sb = new StringBuilder();
      ArrayList<String> typeParams = new ArrayList<String>();
      // If any entry is *, no file-type clause is added. Otherwise, with types jpg and png, sb
      // becomes " AND FILE.FILETYPE IN (?,?) ", bound to JPG and PNG.
      if (BelvaBex.extensions.trim().length() > 0) {
        String[] types = ImageLoader.split(BelvaBex.extensions, ',');
        boolean allTypes = false;
        for (int i = 0; i < types.length; i++) {
          if (types[i].trim().equals("*")) {
            allTypes = true;
          }
        }
        // The single space keeps ORDER BY from running into the previous condition, since sb is
        // concatenated straight before it.
        if (allTypes) {
          sb.append(' ');
        } else {
          sb.append(" AND FILE.FILETYPE IN (");
          for (int i = 0; i < types.length; i++) {
            sb.append('?');
            typeParams.add(types[i].toUpperCase());
            if (i < types.length - 1) {
              sb.append(',');
            }
          }
          sb.append(") ");
        }
      }
      else {
        sb.append(' ');
      }

      // From here queryTags holds the grouping tags followed by the extra tags, the same order in
      // which processRecord builds tagValues, so names and values line up by index.
      queryTags.addAll(extraTags);

      query: {
        // With no connection the query is skipped, and the build ends normally with zero files
        // processed.
        Connection connection = BelvaBex.getConnection();
        if (connection != null) {
          int count = 1;
          StringBuilder tagList = new StringBuilder();
          // Excluded tags are removed only from the SQL parameter list, so queryTags still names
          // them and processRecord gives them "-" because no rows come back for them.
          ArrayList<String> tagsToQuery = (ArrayList<String>)queryTags.clone();
          for (Iterator excluded = BelvaBex.excludedTags.iterator(); excluded.hasNext(); ) {
            tagsToQuery.remove(excluded.next());
          }
          // With three tags this builds "?, ?, ?", then a leading ", " is added so it extends the
          // fixed IN list; with no tags the fixed list is left as it is.
          for (String tag : tagsToQuery) {
            tagList.append("?");
            if (count < tagsToQuery.size()) {
              tagList.append(", ");
            }
            count++;
          }
          if (tagList.length() > 0) {
            tagList.insert(0, ", ");
          }
          // The fixed tag names are always fetched because processRecord reads them for every
          // file. Ordering by date and then FILE_ID keeps all rows of one file next to each other,
          // which the grouping loop relies on.
          String sql = "SELECT FILE.FILE_ID, DIRECTORY, FILENAME, TAG_NAME, VALUE FROM DATA, FILE, TAG WHERE DATA.TAG_ID IN (SELECT TAG.TAG_ID FROM TAG WHERE TAG_NAME IN ('FileName', 'Directory', 'Orientation', 'FileType', 'PreviewImage', 'JpgFromRaw', 'ThumbnailImage', 'Picture'" + tagList + ")) AND FILE.FILE_ID = DATA.FILE_ID AND TAG.TAG_ID = DATA.TAG_ID" + sb.toString() + "ORDER BY FILE.DATETIME, FILE.FILE_ID";
          statement = connection.prepareStatement(sql);
          // Parameters are bound in the order their placeholders appear in the SQL: tag names
          // first, then file types.
          int paramIndex = 1;
          for (String tag : tagsToQuery) {
            statement.setString(paramIndex++, tag);
          }
          for (String type : typeParams) {
            statement.setString(paramIndex++, type);
          }
          ResultSet rs = statement.executeQuery();

          StatusBar.getInstance().show("Processing", 0, true);
          // -1 means no row has been read yet, and the first row takes its FILE_ID.
          int fileId = -1;
          HashMap<String, String> tagMap = new HashMap<String, String>();
          String fileName = null;
          String directory = null;

          ArrayList<TagEntry> tagEntries = BelvaBex.toTagEntries(queryTags, false);
          // Rows of one file arrive together; a new FILE_ID closes the previous file
          while (rs.next()) {
            // Blocks here while the current task is paused, so a pause takes effect between rows.
            BelvaBex.currentTask.waitWhilePaused();
            int rowFileId = rs.getInt("FILE_ID");
            if (fileId == -1) {
              fileId = rowFileId;
            }
            // When the id changes, tagMap holds every row of the previous file, and fileName and
            // directory still hold that file's values, so it is processed before this row is
            // added.
            if (rowFileId != fileId) {
              fileId = rowFileId;
              lastDirectory = processRecord(tagMap,
                directory, lastDirectory,
                filters, queryTags,
                fileName, tagEntries,
                extraTags);
              tagMap.clear();
            }
            fileName = rs.getString("FILENAME");
            directory = rs.getString("DIRECTORY");
            tagMap.put(rs.getString("TAG_NAME"), rs.getString("VALUE"));

            // Leaving the labelled block skips the final processRecord call but still reaches the
            // line that sets complete.
            if (isStopRequested()) {
              break query;
            }
          }

          // A file is processed only when the next one starts, so the last file is handled here;
          // directory stays null when the query returned no rows.
          if (directory != null) {
            processRecord(tagMap, directory,
              lastDirectory, filters,
              queryTags, fileName,
              tagEntries, extraTags);
          }
        }
      }
      // Set after a normal end and after a stop, but skipped when an exception is thrown.
      BelvaBex.currentTask.complete = true;
    } catch (Throwable error) {
      // The error dialog is Swing UI, so it is shown from the event thread.
      EventQueue.invokeLater(new ErrorReporter(this, error));
    } finally {
      // Closing the statement closes its result set too, however the build ended.
      try {
        if (statement != null)
          statement.close();
      } catch (SQLException e) {
      }
      // A stopped build only reports the stop. Otherwise, even after an error, the scripts' done
      // function is queued and the file count is shown.
      if (isStopRequested()) {
        StatusBar.getInstance().show("Process Stopped", 0, false);
      } else {
        EventQueue.invokeLater(new DoneNotifier());
        StatusBar.getInstance().show(new StringBuilder().append("Processed ").append(this.processedCount).append(" Files").toString(), 0, false);
      }
      BelvaBex.treeBuildFinished();
      // When the script engine is an ExclusiveMode, the callback runs while holding
      // ExecutionLock.lock, so it cannot overlap other code that holds the same lock.
      if (this.finishedCallback != null)
        if ((BelvaBex.scriptEngine instanceof ExclusiveMode))
          synchronized (ExecutionLock.lock) {
            this.finishedCallback.run();
          }
        else
          this.finishedCallback.run();
      BelvaBex.refreshUI();
    }
  }

  protected static void showError(Throwable error)
  {
    // A null message becomes empty so that indexOf can run on it.
    String message = error.getMessage() != null ?
      error.getMessage() : "";
    // Two SQL messages get their own dialogs and no stack trace; any other error is printed to the
    // console and shown with its message.
    if ((error instanceof SQLException)) {
      if (message.indexOf("not found") != -1) {
        JOptionPane.showMessageDialog(BelvaBex.mainFrame,
          "Catalog empty. Please import files into the catalog.");
        return;
      }
      if (message.indexOf("Unsupported database file") != -1) {
        JOptionPane.showMessageDialog(BelvaBex.mainFrame,
          "Catalog created with older version of Belvabex. Please rebuild the image catalog.",
          "Catalog Error", JOptionPane.ERROR_MESSAGE);
        return;
      }
    }

    error.printStackTrace();
    JOptionPane.showMessageDialog(BelvaBex.mainFrame, new StringBuilder().append(
      "Error building tree. See console for more details (CTRL+SHIFT+C).\n")
      .append(message).toString());
  }

  @SuppressWarnings("unchecked")
protected final void addNode(ImageFile imageFile)
  {
    // Walks down from the root one level per grouping value, reusing or creating group nodes, then
    // appends the file as a leaf.
    DefaultTreeModel model = ImageTree.getTreeModel();
    DefaultMutableTreeNode parent = (DefaultMutableTreeNode)model.getRoot();
    DefaultMutableTreeNode root = parent;
    boolean rootChanged = false;
    ArrayList<String> tags = imageFile.tags;
    // The grouping values are removed from the ImageFile once read, so the object stored in the
    // leaf no longer carries them.
    imageFile.tags = null;
    int i = 0;
    for (String label : tags) {
      // tagFormats is read by position, so the i-th grouping value gets the i-th format; a null
      // entry leaves the value unchanged.
      if (BelvaBex.tagFormats.get(i) != null) {
        label = BelvaBex.applyFormat(BelvaBex.tagFormats.get(i), label);
      }
      i++;
      if (this.nodeCache.get(parent) == null) {
        this.nodeCache.put(parent,
          new HashMap<String, DefaultMutableTreeNode>());
      }
      // The lookup uses the formatted label, so two raw values that format the same share one
      // node.
      DefaultMutableTreeNode child = this.nodeCache.get(parent).get(label);
      if (child == null) {
        child = new DefaultMutableTreeNode(label);

        this.nodeCache.get(parent).put(label,
          child);
        // The new child goes at the first index k where ImageLoader.compare(label, existing) is
        // positive, or after the last child if there is none. With three children where only the
        // third compares lower, it lands at index 2; if none does, at index 3.
        int childCount = parent.getChildCount();
        if (childCount != 0) {
          for (int k = 0; k < childCount; k++) {
            String existing = (String)
              ((DefaultMutableTreeNode)
              model.getChild(parent, k)).getUserObject();
            if (ImageLoader.compare(label, existing) > 0) {
              model.insertNodeInto(
                child,
                parent, k);
              // Each tree insertion is also sent to the thumbnail panel with the same parent and
              // child.
              ThumbnailPanel.getInstance().addThumbnail(parent,
                child);

              // Changes directly under the root are recorded so that row 0 is expanded once, after
              // the walk.
              if (parent == root) {
                rootChanged = true;
              }
              break;
            }

            if (k == childCount - 1) {
              model.insertNodeInto(child,
                parent,
                k + 1);
              ThumbnailPanel.getInstance().addThumbnail(parent,
                child);

              if (parent == root) {
                rootChanged = true;
              }
            }
          }
        }
        else {
          model.insertNodeInto(
            child,
            parent, 0);
          ThumbnailPanel.getInstance().addThumbnail(parent,
            child);

          if (parent == root) {
            rootChanged = true;
          }
        }
      }
      parent = child;
    }

    // The leaf always goes after the existing children, so files keep the order in which they were
    // queued, which is the query's date order.
    DefaultMutableTreeNode leaf = new DefaultMutableTreeNode(imageFile);
    model.insertNodeInto(leaf,
      parent,
      parent.getChildCount());
    ThumbnailPanel.getInstance().addThumbnail(parent,
      leaf);

    if (parent == root) {
      rootChanged = true;
    }
    if (rootChanged)
      ImageTree.getInstance().expandRow(0);
  }

  /**
   * Turns one file's tag map into an ImageFile and queues it if it passes the filters; it returns
   * this file's directory, which run passes back as lastDirectory.
   */
  private String processRecord(HashMap<String, String> record, String directory, String lastDirectory, ArrayList<ArrayList<Filter>> filterArgs, ArrayList<String> tagNames, String fileName, ArrayList<TagEntry> matchingTags, ArrayList<String> extraTags) {
    // A missing orientation and missing preview fields become "-", but FileType is passed as it is
    // and may be null.
    String orientation = record.get("Orientation");
    if (orientation == null) {
      orientation = "-";
    }
    String fileType = record.get("FileType");
    String previewImage = record.get("PreviewImage");
    String jpgFromRaw = record.get("JpgFromRaw");
    String thumbnailImage = record.get("ThumbnailImage");
    String picture = record.get("Picture");

    ArrayList baseTags = new ArrayList();
    // One value per grouping tag, in group order, with "-" for any tag the file lacks.
    for (int i = 0; i < BelvaBex.groupTags.size(); i++) {
      String tag = record.get(BelvaBex.groupTags.get(i));
      if (tag == null) {
        baseTags.add("-");
      } else {
        baseTags.add(tag);
      }
    }

    // tagValues ends up as group values followed by extra values, aligned with tagNames.
    ArrayList extraValues = new ArrayList();
    for (int i = 0; i < extraTags.size(); i++) {
      String extraValue = record.get(extraTags.get(i));
      if (extraValue == null) {
        extraValues.add("-");
      } else {
        extraValues.add(extraValue);
      }
    }

    ArrayList tagValues = new ArrayList();
    tagValues.addAll(baseTags);
    tagValues.addAll(extraValues);

    int baseIndex = 0;
    int j = 0;
    
    // For each custom tag, the first CustomTagInfo whose filters match this file supplies its
    // value, and the break skips the rest. A value starting with = is evaluated as an expression
    // over the current names and values; any other value is used as written.
    for (TagEntry tagEntry : matchingTags) {
    	ArrayList<CustomTagInfo> infoList = BelvaBex.customTags.get(tagEntry.label);
    	
    	for (CustomTagInfo info : infoList) {
    		if ((info.filters != null) && (ExifPane.toBoolean(
    		        BelvaBex.evaluateFilters(info.filters, tagNames, tagValues)))) {
    			String value;
    			if (info.value.startsWith("="))
    				value = BelvaBex.evaluateExpression(tagNames.toArray(BelvaBex.emptyStringArray), (String[])tagValues.toArray(BelvaBex.emptyStringArray), info.value.substring(1)).toString();
    			else {
    				value = info.value;
    			}
    			// Writing the value into baseTags as well makes the tree group by the computed
    			// value instead of the stored one.
    			if (BelvaBex.groupTags.contains(tagEntry.label)) {
    				// For a label that occurs more than once, baseIndex is the start passed to
    				// ImageLoader.indexOf and moves one past each slot it fills, so a later entry
    				// with the same label starts its search after that slot.
    				if (ImageLoader.countOf(BelvaBex.groupTags, tagEntry.label) > 1) {
    					baseIndex = ImageLoader.indexOf(BelvaBex.groupTags, tagEntry.label, baseIndex);
    					baseTags.set(baseIndex++, value);
    				} else {
    					baseTags.set(BelvaBex.groupTags.indexOf(tagEntry.label), value);
    				}
    			}
    			// tagValues is updated the same way, so filters and later expressions see the
    			// computed value.
    			if (ImageLoader.countOf(tagNames, tagEntry.label) > 1) {
    				j = ImageLoader.indexOf(tagNames, tagEntry.label, j);
    				tagValues.set(j++, value);
    			} else {
    				tagValues.set(tagNames.indexOf(tagEntry.label), value);
    			}
    			break;
    		}
    	}
    }

    if (!directory.equals(lastDirectory)) {
      lastDirectory = directory;
    }

    // With no filters every file is kept. Otherwise the file is kept only when evaluateFilters
    // returns true for these names and values, including custom values set above.
    if (filterArgs != null) {
      if (ExifPane.toBoolean(BelvaBex.evaluateFilters(filterArgs, tagNames, 
        tagValues))) {
        ImageFile imageFile = new ImageFile(fileName, directory, 
          orientation, fileType, 
          previewImage == null ? "-" : previewImage, 
          jpgFromRaw == null ? "-" : jpgFromRaw, 
          thumbnailImage == null ? "-" : thumbnailImage, 
          baseTags, 
          picture == null ? "-" : picture);

        // A file is counted only when kept, so the final status counts files added to the tree,
        // not rows read.
        this.processedCount += 1;
        queueNode(imageFile);
      }
    }
    else {
      ImageFile imageFile = new ImageFile(fileName, directory, 
        orientation, fileType, 
        previewImage == null ? "-" : previewImage, 
        jpgFromRaw == null ? "-" : jpgFromRaw, 
        thumbnailImage == null ? "-" : thumbnailImage, 
        baseTags, 
        picture == null ? "-" : picture);

      this.processedCount += 1;
      queueNode(imageFile);
    }

    return lastDirectory;
  }

  /**
   * invokeLater runs queued inserts in order on the event thread, so leaves arrive in processing
   * order.
   */
  private void queueNode(ImageFile imageFile) {
    EventQueue.invokeLater(new NodeInserter(this, imageFile));
  }
}
