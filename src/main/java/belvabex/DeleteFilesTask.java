package belvabex;

import java.awt.Desktop;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Deletes the files of the action's buttons: to the system trash where Desktop supports it, for
 * good when destroy is set or no trash exists. Each deleted file leaves the panel and the tree.
 */
final class DeleteFilesTask extends BackgroundTask {

	private final DeleteAction action;
	private final boolean destroy;
	private final ArrayList<ImageButton> deleted = new ArrayList<ImageButton>();
	private final ArrayList<String> failures = new ArrayList<String>();

	DeleteFilesTask(DeleteAction action, JFrame frame, boolean destroy) {
		super(true, frame);
		this.action = action;
		this.destroy = destroy;
	}

	@Override
	protected Object doInBackground() throws Exception {
		// With destroy set, no Desktop is fetched, so trash stays false and files are deleted for
		// good.
		Desktop desktop = !destroy && Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
		boolean trash = desktop != null && desktop.isSupported(Desktop.Action.MOVE_TO_TRASH);
		for (Object o : action.buttons) {
			ImageButton button = (ImageButton) o;
			File file = new File(button.data.folder, button.data.fileName);
			setMessage("Deleting: " + file.getAbsolutePath());
			// Both calls report failure by returning false. Such a file goes into failures and the
			// loop goes on.
			if (trash ? desktop.moveToTrash(file) : file.delete())
				deleted.add(button);
			else
				failures.add(file.getAbsolutePath());
			// Advanced for failures too, so progress reaches the end of the list.
			advance();
		}
		return null;
	}

	@Override
	protected void done(Object result) {
		removeDeleted();
		if (!failures.isEmpty()) {
			JOptionPane.showMessageDialog(BelvaBex.mainFrame, "Unable to delete:\n" + String.join("\n", failures),
					"Delete", JOptionPane.ERROR_MESSAGE);
		}
	}

	@Override
	protected void failed(Throwable e) {
		// Files deleted before the error still leave the panel and the tree.
		removeDeleted();
		super.failed(e);
	}

	/**
	 * Takes the deleted files off the panel and out of the tree.
	 */
	private void removeDeleted() {
		for (ImageButton button : deleted) {
			ThumbnailPanel.getInstance().removeButton(button);
			synchronized (BelvaBex.imageCache) {
				// The cache is keyed by the same path, built from folder and fileName.
				BelvaBex.imageCache.remove(new File(button.data.folder, button.data.fileName).getPath());
			}
			DefaultMutableTreeNode node = ImageTree.findNode(button.data);
			// A node without a parent is the root or already removed, and removeNodeFromParent
			// throws on it.
			if (node != null && node.getParent() != null)
				ImageTree.getTreeModel().removeNodeFromParent(node);
		}
	}
}
