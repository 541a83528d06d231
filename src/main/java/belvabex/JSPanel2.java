package belvabex;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * The Script Settings panel: the engine, its options and the init script. The settings are a
 * String[] {engine "rhino" or "graal", init script, options separated by commas}.
 */
public class JSPanel2 extends JPanel
{
    private final JComboBox<String> engineCombo = new JComboBox<String>(new String[]{"rhino", "graal"});
    private final JTextField optionsField = new JTextField(30);
    private final JTextArea scriptArea = new JTextArea();

    /**
     * Shows the settings from AppPrefs; null settings show Rhino with no options and no script.
     */
    public JSPanel2(Object settings)
    {
        super(new BorderLayout(0, 6));
        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        top.add(new JLabel("Engine:"));
        top.add(engineCombo);
        top.add(new JLabel("Options:"));
        optionsField.setToolTipText("Comma-separated. Rhino: -optLevel=9,-defaultLang=200. Graal: name=value");
        top.add(optionsField);
        add(top, BorderLayout.NORTH);
        scriptArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        scriptArea.setTabSize(4);
        JScrollPane scroll = new JScrollPane(scriptArea);
        scroll.setPreferredSize(new Dimension(700, 420));
        JPanel center = new JPanel(new BorderLayout(0, 2));
        center.add(new JLabel("Init script:"), BorderLayout.NORTH);
        center.add(scroll, BorderLayout.CENTER);
        add(center, BorderLayout.CENTER);
        // Anything but a String[], null included, keeps the defaults: rhino, the first combo item,
        // and empty fields. A String[] must hold at least three elements.
        if (settings instanceof String[])
        {
            String[] s = (String[]) settings;
            // Any engine name other than "graal" shows as rhino.
            engineCombo.setSelectedItem("graal".equals(s[0]) ? "graal" : "rhino");
            scriptArea.setText(s[1]);
            optionsField.setText(s[2]);
        }
    }

    public Object getSettings()
    {
        // Same order the constructor reads: {engine, script, options}. Only the options are
        // trimmed; the script is kept exactly as typed.
        return new String[]{(String) engineCombo.getSelectedItem(), scriptArea.getText(), optionsField.getText().trim()};
    }

    /**
     * Opens the Script Settings dialog over the main frame. "OK" applies the settings,
     * "Clear Map" empties the scripts' map and keeps the dialog open (MapDialogListener).
     */
    static void showDialog()
    {
        JSPanel2 panel = new JSPanel2(AppPrefs.getInstance().getScriptSettings());
        Object[] options = {"OK", "Cancel", "Clear Map"};
        // OK, options[0], is the initial choice. The pane sits in a plain JDialog, so a pressed
        // button only sets the pane's value. MapDialogListener has to react to that and close the
        // dialog.
        JOptionPane optionPane = new JOptionPane(panel, JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION, null, options, options[0]);
        JDialog dialog = new JDialog(BelvaBex.mainFrame, "Script Settings", true);
        dialog.setContentPane(optionPane);
        // Closing the window frame disposes the dialog without applying anything.
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        optionPane.addPropertyChangeListener(new MapDialogListener(dialog, optionPane, panel));
        dialog.pack();
        dialog.setLocationRelativeTo(BelvaBex.mainFrame);
        // The dialog is modal, so this call blocks until the dialog is closed.
        dialog.setVisible(true);
    }
}
