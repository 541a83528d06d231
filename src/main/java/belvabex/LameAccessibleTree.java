package belvabex;

import javax.swing.JComponent;

/**
 * Custom Swing component accessibility class
 */
public class LameAccessibleTree extends JComponent.AccessibleJComponent {
    final ImageTree owner;
    protected LameAccessibleTree(ImageTree owner) {
        owner.super();
        this.owner = owner;
    }
}
