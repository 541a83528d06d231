/*
 * Form used by ScreenAction that lists each screen device supporting full-screen mode and the
 * display modes of one device, preselecting the choices stored in BelvaBex. The constructor builds
 * a two-row grid, fills both combos, seeds the screen and mode fields, and only then attaches the
 * combo listeners, so the selections it makes while filling never reach them. getScreen and
 * getMode return the fields, which the caller reads after the dialog closes.
 */
package belvabex;

import java.awt.DisplayMode;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 *
 * This panel lets the user choose a screen and mode.
 */
public class ScreenPanel extends JPanel
{
    GraphicsDevice screen;
    DisplayMode mode;
    private JLabel jLabel1;
    private JLabel jLabel2;
    JComboBox<DisplayMode> resCombo;
    JComboBox<GraphicsDevice> screenCombo;

    public ScreenPanel()
    {
        jLabel1 = new JLabel();
        screenCombo = new JComboBox<GraphicsDevice>();
        jLabel2 = new JLabel();
        resCombo = new JComboBox<DisplayMode>();
        setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        setLayout(new GridBagLayout());
        jLabel1.setText("Screen:");
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.EAST;

        gbc.insets = new Insets(5, 5, 5, 5);
        add(jLabel1, gbc);
        screenCombo.setToolTipText("");
        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.weightx = 1;
        gbc.insets = new Insets(5, 5, 5, 5);

        add(screenCombo, gbc);
        jLabel2.setText("Mode:");
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.gridwidth = 2;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(5, 5, 5, 5);

        add(jLabel2, gbc);
        resCombo.setToolTipText("");
        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.weightx = 1;
        gbc.insets = new Insets(5, 5, 5, 5);

        add(resCombo, gbc);

        GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] screens = env.getScreenDevices();

        for (int i = 0; i < screens.length; i++)
        {
            if (screens[i].isFullScreenSupported())
            {
                screenCombo.addItem(screens[i]);
            }
        }

        // With a stored screen, it becomes both the combo selection and the field; otherwise the
        // field falls back to the first device the environment reports, and the combo selection is
        // left as it is.
        if (BelvaBex.getScreen() != null)
        {
            screenCombo.setSelectedItem(BelvaBex.getScreen());
            screen = BelvaBex.getScreen();
        } else
        {
            screen = screens[0];
        }
        
        // Modes come from the same device the screen field was set from, either the stored one or
        // the first reported.
        populateModes( BelvaBex.getScreen()!=null?BelvaBex.getScreen():screens[0]);

        if (BelvaBex.getMode() != null)
        {
            resCombo.setSelectedItem(BelvaBex.getMode());
            mode = BelvaBex.getMode();
        } else
        {
            // With no stored mode the first listed mode is taken; if the device reported no modes,
            // getItemAt(0) yields null.
            mode = resCombo.getItemAt(0);
        }

        screenCombo.addActionListener(new ScreenComboListener(this));
        resCombo.addActionListener(new ResolutionComboListener(this));
    }

    /**
     *
     * @return GraphicsDevice
     */
    public final GraphicsDevice getScreen()
    {
        return screen;
    }

    /**
     *
     * @param screen GraphicsDevice
     */
    final void populateModes(GraphicsDevice screen)
    {
        // Appends each mode the device reports, in the device's order, after any items resCombo
        // already holds.
        DisplayMode[] modes = screen.getDisplayModes();

        for (int i = 0; i < modes.length; i++)
        {
            resCombo.addItem(modes[i]);
        }
    }

    /**
     *
     * @return DisplayMode
     */
    public final DisplayMode getMode()
    {
        return mode;
    }
}
