/*
 * Substance FontSet that reports one font for every role. Each getter wraps the constructor's font
 * in a new FontUIResource. Controls, menus, messages, small text and both kinds of title therefore
 * share the same face and size, and each call returns a fresh wrapper.
 */
package belvabex;

import java.awt.Font;

import javax.swing.plaf.FontUIResource;

import org.pushingpixels.substance.api.fonts.FontSet;

final class UniformFontSet implements FontSet
{
    private Font font;

    public UniformFontSet(Font font) {
        this.font = font;
    }

    private FontUIResource createFont() {
        return new FontUIResource(font);
    }

    public final FontUIResource getControlFont() {
        return createFont();
    }

    public final FontUIResource getMenuFont() {
        return createFont();
    }

    public final FontUIResource getMessageFont() {
        return createFont();
    }

    public final FontUIResource getSmallFont() {
        return createFont();
    }

    public final FontUIResource getTitleFont() {
        return createFont();
    }

    public final FontUIResource getWindowTitleFont() {
        return createFont();
    }
}
