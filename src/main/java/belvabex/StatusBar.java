/*
 * Single shared status line with a busy spinner and a text label that clears itself after a
 * timeout. show may be called from any thread and routes the update onto the Swing event thread,
 * where showNow applies it. The one-shot timer later calls actionPerformed to stop the spinner and
 * blank the label.
 */
package belvabex;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

import swingtask.BusyIndicator;

/**
 * StatusBar
 */
public class StatusBar extends JPanel implements ActionListener
{
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static StatusBar instance = new StatusBar();
    private Timer timer;
    private JLabel label;
    private BusyIndicator indicator;

    /**
     * Constructor.
     */
    private StatusBar()
    {
        setLayout( new FlowLayout( FlowLayout.LEFT, 2, 0));
        
        indicator = new BusyIndicator();
        indicator.setPreferredSize(new Dimension( 24, 24));
        add( indicator);
        
        label = new JLabel();
        add( label);
        setPreferredSize(new Dimension(100, 21));

        // Fixed 3000 ms delay, firing once per start because repeats are turned off.
        timer = new Timer(3000, this);
        timer.setRepeats(false);

        setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
    }

    /**
     * Change the status text.
     *
     * @param text
     *            String
     */
    public final void show(final String text, final int millis, final boolean busy)
    {
        // Off the event thread the update is queued with invokeLater, so Swing components are only
        // changed on the event thread.
        if( EventQueue.isDispatchThread())
        {
            showNow( text, millis, busy);
        }
        else
        {
            EventQueue.invokeLater( new StatusBarUpdater( this, text, millis, busy));
        }
    }

    /**
     * Called by the runnable on EDT.
     * 
     * @param text
     * @param millis
     * @param busy
     */
    final void showNow( final String text, final int millis, final boolean busy) {
        // Stopping any pending timeout first keeps an earlier message's timer from clearing this
        // new text.
        if (timer.isRunning())
        {
            timer.stop();
        }

        if (busy)
        {
            indicator.setVisible( true);

            revalidate();
            indicator.start();
        } else
        {
            indicator.setVisible(false);
            revalidate();
            indicator.stop();
             

        }
        
        label.setText( text);
        
        // millis only switches the timeout on or off: any positive value, e.g. 500, clears the
        // text after the fixed 3000 ms, while zero or less leaves it until the next call.
        if (millis > 0)
        {
            if (timer.isRunning())
            {
                timer.restart();
            } else
            {
                timer.start();
            }
        }
    }

    /**
     * Returns the shared status bar.
     *
     * @return StatusBar
     */
    public static synchronized StatusBar getInstance()
    {
        return instance;
    }

    @Override
    public void actionPerformed( ActionEvent ae)
    {
        if (indicator.isRunning())
        {
            indicator.stop();
            indicator.setVisible(false);

            revalidate();
        }
        label.setText( "");
    }
}
