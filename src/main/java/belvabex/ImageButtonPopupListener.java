package belvabex;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Listener object for the image button popup menu. Keeps track of whether
 * the menu is visible.
 */
final class ImageButtonPopupListener implements PopupMenuListener{
    
    @Override
    public final void popupMenuWillBecomeVisible(PopupMenuEvent evt) {
        // Both the visible and the hidden callbacks write the same static flag, so it shows
        // whether any image button popup is open.
        ImageButton.popupVisible = true;
    }

    @Override
    public final void popupMenuWillBecomeInvisible(PopupMenuEvent evt) {
        // Cancel and hide both clear the flag, since either may arrive when the menu closes.
        ImageButton.popupVisible = false;
    }

    @Override
    public final void popupMenuCanceled(PopupMenuEvent evt) {
        ImageButton.popupVisible = false;
    }
    
}
