/*
 * Paints a spinner of twelve fading spokes around the component's centre, driven by a Swing Timer
 * that fires every 80 ms while started. Each tick advances step and repaints. paintComponent
 * rotates once per spoke and sets each spoke's alpha by how far it trails step. It draws nothing
 * while the timer is stopped, so the repaint in stop clears the spinner.
 */
package swingtask;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * Small spinner: twelve spokes, one of them highlighted, stepping round while running.
 */
public class BusyIndicator extends JComponent implements ActionListener {

    private static final int SPOKES = 12;
    private final Timer timer = new Timer(80, this);
    private int step;

    public final void start() {
        if (!timer.isRunning())
            timer.start();
    }

    public final void stop() {
        timer.stop();
        repaint();
    }

    public final boolean isRunning() {
        return timer.isRunning();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        step = (step + 1) % SPOKES;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        if (!isRunning())
            return;
        // Draws on a copy so the translation, rotations and hints don't leak into the caller's
        // Graphics.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int size = Math.min(getWidth(), getHeight());
        g2.translate(getWidth() / 2, getHeight() / 2);
        Color base = UIManager.getColor("Label.foreground");
        if (base == null)
            base = Color.DARK_GRAY;
        for (int i = 0; i < SPOKES; i++) {
            // the newest spoke is opaque, the ones behind it fade out
            int age = (step - i + SPOKES) % SPOKES;
            g2.setColor(new Color(base.getRed(), base.getGreen(), base.getBlue(), 255 - age * 255 / SPOKES));
            // Each spoke reaches from a sixth to half of the smaller side out from the centre, so
            // it fits inside the component, and is 3 pixels thick.
            g2.fillRoundRect(size / 6, -1, size / 3, 3, 2, 2);
            g2.rotate(2 * Math.PI / SPOKES);
        }
        g2.dispose();
    }
}
