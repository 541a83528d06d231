package belvabex;

import javax.swing.JComponent;

/**
 * Custom Swing component accessibility class
 */
public class ImageTree$LameAccessibleTree extends JComponent.AccessibleJComponent {
    final ImageTree owner;
    protected ImageTree$LameAccessibleTree(ImageTree owner) {
        owner.super();
        this.owner = owner;
    }
}
