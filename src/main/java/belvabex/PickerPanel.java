/*
 * Lays out a label, a text field for a comma-separated list, an "Advanced"/"Basic" link and a
 * hidden SelectionPanel in one GridBag column. The link's mouse listener calls the static helpers,
 * which toggle the selection panel and change the cursor. Each "sc" property change from the
 * selection panel rewrites the text field. getValue reads the field, so typed text and picks made
 * in the selection panel both end up there.
 */
package belvabex;

import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class PickerPanel extends JPanel implements PropertyChangeListener {

	protected JLabel jLabel1;
	protected JTextField jTextField1;
	protected SelectionPanel selectionPanel1;
	protected JLabel linkLabel;

	public PickerPanel(String name) {


		jLabel1 = new JLabel();
		jTextField1 = new JTextField();
		selectionPanel1 = new SelectionPanel();
		linkLabel = new JLabel();

		setLayout(new GridBagLayout());

		jLabel1.setText("Enter a comma-separated list of");
		GridBagConstraints c;
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(0, 0, 5, 0);
		add(jLabel1, c);

		jTextField1.setColumns(65);
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;
		c.weightx = 1.0;

		c.insets = new Insets(5, 0, 5, 0);
		add(jTextField1, c);

		
		// Grid row 3 puts the selection panel under the link (row 2), even though it is added
		// first. It takes all extra space when shown.
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 3;
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		c.weighty = 1.0;

		add(selectionPanel1, c);

		linkLabel.setText("<html><u>Advanced</u></html>");
		linkLabel.addMouseListener(new PickerMouseListener(this));
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 2;

		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 0, 5, 0);
		add(linkLabel, c);

		// Starts in the basic view; toggleAdvanced reveals the panel.
		selectionPanel1.setVisible(false);

		// The caller's name finishes the prompt, for example "Enter a comma-separated list of
		// tags".
		jLabel1.setText(jLabel1.getText() + " " + name);
		selectionPanel1.addPropertyChangeListener("sc", this);
		
		jTextField1.addMouseListener(new ContextMenuMouseListener());
	}

	/**
	 * The limit goes to the selection panel before the tags. The text field gets the tags string
	 * exactly as passed.
	 */
	public final void setValue(String tags, int sig) {
		selectionPanel1.setLimit(sig);
		selectionPanel1.setTags(tags);
		jTextField1.setText(tags);

	}

	public final void setOptions(List<String> opts) {
		selectionPanel1.setAvailableItems(opts);
	}

	public final String getValue() {
		return jTextField1.getText();
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		jTextField1.setText(selectionPanel1.getTagString());

	}

	// switches between the basic and the advanced view
	static void toggleAdvanced(PickerPanel panel) {
		String text = panel.selectionPanel1.isVisible() ? "<html><u>Advanced</u></html>"
				: "<html><u>Basic</u></html>";
		panel.selectionPanel1.setVisible(!panel.selectionPanel1.isVisible());
		panel.linkLabel.setText(text);
		SwingUtilities.getWindowAncestor(panel).pack();
	}

	static void showHandCursor(PickerPanel panel) {
		panel.linkLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}

	static void showDefaultCursor(PickerPanel panel) {
		panel.linkLabel.setCursor(Cursor.getDefaultCursor());
	}

}
