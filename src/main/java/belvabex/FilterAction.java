/*
 * Menu action that opens a modal Filters dialog seeded with the global active filters. The filter
 * panel sits inside a JOptionPane with OK, Reset and Cancel buttons. A property change listener on
 * the pane receives the dialog, the pane and the panel, and acts on the chosen button.
 */
package belvabex;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

public class FilterAction extends AbstractAction
{
	public FilterAction()
	{
			super("Filters...");
			putValue(MNEMONIC_KEY, KeyEvent.VK_F);
			// On Mac the shortcut is the platform menu key with F. Elsewhere it is Shift+Alt+F.
			if (BelvaBex.isMac())
			{
					putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
			}
			else
			{
					putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.SHIFT_MASK | InputEvent.ALT_MASK));
			}
			putValue(SMALL_ICON, ImageLoader.loadIcon(this, "filter.png", ""));
			putValue(SHORT_DESCRIPTION, "Filters");
	}

	@Override
	public void actionPerformed(ActionEvent ev)
	{
			MainFilterPanel p = new MainFilterPanel();
			p.setFilters(BelvaBex.activeFilters);
			Object[] options = { "OK", "Reset", "Cancel" };
			JOptionPane optionPane = new JOptionPane(p,
					JOptionPane.PLAIN_MESSAGE,
					JOptionPane.DEFAULT_OPTION,
					null,
					options,
					options[0]);
			final JDialog filterDlg = new JDialog(BelvaBex.mainFrame, "Filters", true);
			filterDlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			filterDlg.setContentPane(optionPane);
			optionPane.addPropertyChangeListener(new FilterDialogListener(filterDlg, optionPane, p));
			filterDlg.pack();
			filterDlg.setLocationRelativeTo(BelvaBex.mainFrame); // center dialog on parent
			// The dialog is modal, so this call blocks until the dialog is disposed.
			filterDlg.setVisible(true);
	}

}
