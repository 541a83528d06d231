package belvabex;

import javax.swing.JComponent;

/**
 * Custom Swing component accessibility class
 */
public class LameAccessibleTree extends JComponent.AccessibleJComponent {
    protected LameAccessibleTree(ImageTree owner) {
        // AccessibleJComponent is an inner class of JComponent, so it needs an enclosing instance.
        // owner.super() binds it to owner.
        owner.super();
    }
}
