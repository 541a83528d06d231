/*
 * Edits the list of source folders and the recursive flag, starting from the saved preferences
 * each time a panel is built. showDialog builds a new panel and shows it in an option dialog. On
 * Build Tree it hands the panel to ImageFolderBuildTask. The Add and Remove buttons reach addLib
 * and removeLib through listener objects that hold this panel. The list model stores absolute path
 * strings, which getFolders turns into File objects.
 */
package belvabex;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Edits the list of source folders and the recursive flag. The folders start from AppPrefs;
 * ImageFolderBuildTask saves them back when the tree is built.
 */
public class ImageFolderBrowserPanel extends JPanel {

    /**
     * Entries are path strings; addLib adds a path only if the same exact string is not already
     * listed.
     */
    private DefaultListModel<String> folderModel = new DefaultListModel<String>();
    private JList<String> folderList = new JList<String>(folderModel);
    private JCheckBox recursiveBox;

    public ImageFolderBrowserPanel() {
        super(new BorderLayout(5, 5));
        AppPrefs prefs = AppPrefs.getInstance();
        for (String folder : prefs.getFolders())
            folderModel.addElement(folder);

        JScrollPane scroll = new JScrollPane(folderList);
        scroll.setPreferredSize(new Dimension(450, 200));
        add(scroll, BorderLayout.CENTER);

        JPanel controls = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JButton addButton = new JButton("Add...");
        addButton.addActionListener(new ImageFolderAddListener(this));
        controls.add(addButton);
        JButton removeButton = new JButton("Remove");
        removeButton.addActionListener(new ImageFolderRemoveListener(this));
        controls.add(removeButton);
        // The box starts at the saved recursive setting; its state is read only through
        // isRecursive.
        recursiveBox = new JCheckBox("Recursive", prefs.isRecursive());
        controls.add(recursiveBox);
        add(controls, BorderLayout.SOUTH);
    }

    /**
     * Shows the panel in a dialog on the main frame. Build Tree starts ImageFolderBuildTask, which
     * saves the folders and builds the tree from them.
     */
    public static void showDialog() {
        ImageFolderBrowserPanel panel = new ImageFolderBrowserPanel();
        String[] options = {"Build Tree", "Cancel"};
        int choice = JOptionPane.showOptionDialog(BelvaBex.mainFrame, panel, "Source Folders",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
        // showOptionDialog returns the index of the pressed option: 0 is Build Tree, 1 is Cancel,
        // and closing the dialog gives -1, so only Build Tree starts the task.
        if (choice == 0)
            new ImageFolderBuildTask(new JFrame[]{BelvaBex.mainFrame}, panel).start();
    }

    /**
     * Asks for one or more folders and appends those not yet listed.
     */
    final void addLib() {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setMultiSelectionEnabled(true);
        chooser.setDialogTitle("Add Source Folder");
        chooser.setApproveButtonText("Add");
        // Opens the chooser in the last listed folder; with an empty list it keeps the chooser's
        // default directory.
        if (!folderModel.isEmpty())
            chooser.setCurrentDirectory(new File(folderModel.lastElement()));
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
            return;
        for (File folder : chooser.getSelectedFiles()) {
            String path = folder.getAbsolutePath();
            // Skips selections that are not existing folders and paths already listed, so adding a
            // folder twice leaves one entry.
            if (folder.isDirectory() && !folderModel.contains(path))
                folderModel.addElement(path);
        }
    }

    /**
     * Removes the selected folders from the list.
     */
    final void removeLib() {
        // The selected values are taken as a list before removing, so removals do not shift the
        // selection while the loop runs.
        List<String> selected = folderList.getSelectedValuesList();
        for (String folder : selected)
            folderModel.removeElement(folder);
    }

    final boolean isRecursive() {
        return recursiveBox.isSelected();
    }

    final ArrayList<File> getFolders() {
        ArrayList<File> folders = new ArrayList<File>();
        // Keeps the list's order, top to bottom.
        for (int i = 0; i < folderModel.size(); i++)
            folders.add(new File(folderModel.get(i)));
        return folders;
    }
}
