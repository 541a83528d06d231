package belvabex;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Context menu of a folder or the root node. Its items work on rootNode and everything under it.
 */
class RootPopup extends JPopupMenu {
	/** Section under which scripts register the commands of this menu. */
	static final String FOLDER_SECTION = "folder";

	final ImageTree tree;
	final DefaultMutableTreeNode rootNode;

	RootPopup(ImageTree tree, DefaultMutableTreeNode rootNode) {
		// Without a leaf file, this is the folder menu: charts included, and slide shows over the
		// whole node.
		this(tree, rootNode, null);
	}

	/**
	 * leafFile is set for an image leaf: its slide shows run through the leaf's folder starting
	 * at that image, and it has no charts.
	 */
	RootPopup(ImageTree tree, DefaultMutableTreeNode rootNode, ImageFile leafFile) {
		this.tree = tree;
		this.rootNode = rootNode;
		add(new CopyTreeAction(this, "Copy Tree..."));
		add(new ExportTreeAction(this, "Export..."));
		add(new FolderPlaylistAction(this, "Create Playlist..."));
		// Keywords are written into the files, so they need "Allow Actions that Change EXIF Data".
		if (AppPrefs.getInstance().isShowActions()) {
			addSeparator();
			// The mode numbers are 1 to add, 2 to remove and 0 to replace. The null buttons list
			// means the keywords apply to rootNode and everything under it.
			addItem("Add Keywords...").addActionListener(e -> ImageTree.updateKeywords(rootNode, 1, null));
			addItem("Remove Keywords...").addActionListener(e -> ImageTree.updateKeywords(rootNode, 2, null));
			addItem("Replace Keywords...").addActionListener(e -> ImageTree.updateKeywords(rootNode, 0, null));
		}
		addSeparator();
		DefaultMutableTreeNode showNode = rootNode;
		// For a leaf, the slide show runs over its parent folder, starting at leafFile. A leaf
		// without a parent falls back to the leaf node itself.
		if (leafFile != null && rootNode.getParent() != null)
			showNode = (DefaultMutableTreeNode) rootNode.getParent();
		// A final copy for the lambdas, since showNode is reassigned.
		final DefaultMutableTreeNode slideNode = showNode;
		addItem("Slide Show").addActionListener(e -> tree.startSlideShow(slideNode, leafFile, null, false));
		addItem("Slide Show from Desktop").addActionListener(e -> tree.startSlideShow(slideNode, leafFile, null, true));
		if (leafFile == null) {
			addSeparator();
			addItem("Bar Chart").addActionListener(e -> ImageTree.showFolderBarChart(rootNode));
			addItem("Pie Chart").addActionListener(e -> ImageTree.showPieChart(rootNode));
		}
		addCommandItems(FOLDER_SECTION);
	}

	/**
	 * One item per script command registered under section, in secondaryList's order (by name).
	 * The section is passed to the command as its option.
	 */
	private void addCommandItems(String section) {
		boolean first = true;
		// Entries are Object[]{name, section, ...}. The section is compared with equals, so case
		// matters here, unlike the equalsIgnoreCase in MultiImagePopup.
		for (Object entry : BelvaBex.secondaryList) {
			String key = (String) ((Object[]) entry)[0];
			if (!section.equals(((Object[]) entry)[1]))
				continue;
			// One separator, and only before the first matching command.
			if (first)
				addSeparator();
			first = false;
			// The key is both the item label and the command name.
			add(new FolderCommandAction(this, key, key, section));
		}
	}

	private JMenuItem addItem(String text) {
		return add(new JMenuItem(text));
	}
}
