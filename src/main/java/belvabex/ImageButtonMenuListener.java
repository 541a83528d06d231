package belvabex;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Listener object for the image button menu. Keeps track of whether
 * the menu is visible.
 */
final class ImageButtonMenuListener implements PopupMenuListener{

    @Override
    public final void popupMenuWillBecomeVisible(PopupMenuEvent pme) {
        // Shares the static flag with ImageButtonPopupListener.
        ImageButton.popupVisible = true;
    }

    @Override
    public final void popupMenuWillBecomeInvisible(PopupMenuEvent pme) {
        ImageButton.popupVisible = false;
    }

    @Override
    public final void popupMenuCanceled(PopupMenuEvent pme) {
        // Cleared on cancel as well as on hide, so the flag cannot stay set.
        ImageButton.popupVisible = false;
    }

}
