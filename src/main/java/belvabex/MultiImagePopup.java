package belvabex;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * The selection menu of the thumbnail panel. Every item works on the selected buttons.
 */
class MultiImagePopup extends JPopupMenu {

	/** Section under which scripts register the commands of this menu. */
	static final String IMAGE_SECTION = "image";

	MultiImagePopup(final List<ImageButton> buttons, final DefaultMutableTreeNode folder) {
		addPopupMenuListener(new ImageButtonMenuListener());
		add(new ShowImageAction(this, "Slide Show", buttons));
		add(new SingleFileAction(this, "Copy to Folder...", buttons));
		add(new PlaylistAction(this, "Create Playlist...", buttons));
		add(new AboutAction(this, "Properties...", buttons));
		// These write into the files, so they need "Allow Actions that Change EXIF Data".
		if (AppPrefs.getInstance().isShowActions()) {
			addSeparator();
			// The mode numbers are 1 to add, 2 to remove and 0 to replace, as in KeywordItem.
			add(new KeywordItem("Add Keywords...", folder, 1, buttons));
			add(new KeywordItem("Remove Keywords...", folder, 2, buttons));
			add(new KeywordItem("Replace Keywords...", folder, 0, buttons));
		}
		addSeparator();
		add(new DeleteAction(this, "Delete...", buttons));
		ArrayList<String> keys = new ArrayList<String>();
		// Script commands whose value[1] names the image section, ignoring case. String.valueOf
		// turns a null section into "null" instead of throwing.
		for (Map.Entry<String, Object[]> entry : BelvaBex.commands.entrySet()) {
			if (IMAGE_SECTION.equalsIgnoreCase(String.valueOf(entry.getValue()[1])))
				keys.add(entry.getKey());
		}
		// The separator and the script items appear only when at least one command matches.
		if (!keys.isEmpty()) {
			// Sorted so script items are listed by name, whatever order the map iterates in.
			Collections.sort(keys);
			addSeparator();
			for (String key : keys)
				add(new ImageTaskAction(this, key, buttons, key, IMAGE_SECTION));
		}
	}

	/**
	 * Adds, removes (mode 2) or replaces (mode 0) the keywords of the selected files.
	 */
	private static final class KeywordItem extends AbstractAction {
		private final DefaultMutableTreeNode folder;
		private final int mode;
		private final List<ImageButton> buttons;

		KeywordItem(String name, DefaultMutableTreeNode folder, int mode, List<ImageButton> buttons) {
			super(name);
			this.folder = folder;
			this.mode = mode;
			this.buttons = buttons;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			ImageTree.updateKeywords(folder, mode, buttons);
		}
	}
}
