/*
 * Draws a 32×32 status badge: the letters S, M, P, T and E as 5-pixel line glyphs, with a green
 * tick below them when HAL reports LAN enabled or a red cross otherwise. The constructor sets up
 * the panel and schedules an inner Runnable on the shared SSSTimer. That task only calls repaint,
 * so the mark follows the LAN state by polling HAL inside paintComponent on each paint, not
 * through any event.
 */
package se.quamedex.firectrl.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

import se.quamedex.firectrl.SSSTimer;
import se.quamedex.firectrl.hal.HAL;

public class SMPTEStatusPanel extends JPanel {

    /**
     * Height of panel
     */
    public static final int MYHEIGHT = 32;

    /**
     * Width of panel
     */
    public static final int MYWIDTH = 32;

    /**
     * The 3-pixel width is applied only to the LAN mark, after all the letters are drawn, so the
     * letters keep the default width.
     */
    private static final BasicStroke sStroke = new BasicStroke ( 3f );

    private static final Color sOKColor = Color.green.darker();

    private SMPTEStatusUpdateTask mStatusTask;

    public SMPTEStatusPanel() {
        super();
        init();
        mStatusTask = new SMPTEStatusUpdateTask ( this );
        // Repaints immediately and then every five seconds (SSSTimer counts in nanoseconds).
        SSSTimer.getInstance().schedule ( mStatusTask, 0, 5000000000L );
    }

    private void init() {
        setLayout ( null );
        setPreferredSize( new Dimension ( MYWIDTH, MYHEIGHT ) );
        // Not opaque: the status bar's background shows through, so a changed LAN state does not
        // leave the old mark behind.
        setOpaque( false );
    }

    @Override
    public void paintComponent ( Graphics g ) {
        // Only the strokes below change pixels; the letters use the shared status bar colour.
        g.setColor( StatusPanel.STATUSITEMCOLOR );

        // Each glyph is 5×5 with its top at y=5, filling rows 5–9; x offsets 2, 8, 14, 20, 26 step
        // by 6, leaving one blank column between glyphs.
        final int XOFF = 2;
        final int YOFF = 5;
        final int CWIDTH = 5;
        final int CHEIGHT = CWIDTH;

        // Draw an S
        g.drawLine( XOFF, YOFF, XOFF + CWIDTH - 1, YOFF );
        // The upper-left stem stops at row 7 (5+5−3), where the middle bar sits; the right stem
        // then runs from row 7 down to the bottom bar at row 9.
        g.drawLine( XOFF, YOFF, XOFF, YOFF + CHEIGHT - 3 );
        g.drawLine( XOFF, ( YOFF + CHEIGHT - 3 ), ( XOFF + CWIDTH - 1 ), ( YOFF + CHEIGHT - 3 ) );
        g.drawLine( ( XOFF + CWIDTH - 1 ), ( YOFF + CHEIGHT - 3 ), ( XOFF + CWIDTH - 1 ), YOFF + CHEIGHT - 1 );
        g.drawLine( XOFF, ( YOFF + CHEIGHT - 1 ), ( XOFF + CWIDTH - 1 ), ( YOFF + CHEIGHT - 1 ) );

        // Draw an M
        final int MXOFF = 8;
        g.drawLine( MXOFF, YOFF, MXOFF, YOFF + CHEIGHT - 1 );
        g.drawLine( MXOFF + CWIDTH - 1, YOFF, MXOFF + CWIDTH - 1, YOFF + CHEIGHT - 1 );
        // The centre stroke at x=10 spans rows 7 to 9, since 9 − 5/2 = 7 in integer division.
        g.drawLine( MXOFF + CWIDTH/2, ( YOFF + CHEIGHT - 1) - CHEIGHT/2, MXOFF + CWIDTH/2, YOFF + CHEIGHT - 1 );
        g.drawLine( MXOFF + 1, YOFF, MXOFF + 1, YOFF + CHEIGHT/2 );
        g.drawLine( MXOFF + CWIDTH - 2, YOFF, MXOFF + CWIDTH - 2, YOFF + CHEIGHT/2 );

        // Draw a P
        final int PXOFF = 14;
        g.drawLine( PXOFF, YOFF, PXOFF, YOFF + CHEIGHT - 1 );
        g.drawLine( PXOFF, YOFF, PXOFF + CWIDTH - 2, YOFF );
        g.drawLine( PXOFF, YOFF + CHEIGHT/2, PXOFF + CWIDTH - 2, YOFF + CHEIGHT/2 );
        // A zero-length line gives a single pixel at (18, 6), closing the bowl between the top bar
        // at row 5 and the middle bar at row 7.
        g.drawLine( PXOFF + CWIDTH - 1, YOFF + (CHEIGHT-3)/2, PXOFF + CWIDTH - 1, YOFF + (CHEIGHT-3)/2 );

        // Draw a T
        final int TXOFF = 20;
        g.drawLine( TXOFF, YOFF, TXOFF + CWIDTH - 1, YOFF );
        g.drawLine( TXOFF + CWIDTH/2, YOFF, TXOFF + CWIDTH/2, YOFF + CHEIGHT - 1 );

        // Draw an E
        final int EXOFF = 26;
        g.drawLine( EXOFF, YOFF, EXOFF, YOFF + CHEIGHT - 1 );
        g.drawLine( EXOFF, YOFF, EXOFF + CWIDTH - 1, YOFF );
        g.drawLine( EXOFF, ( YOFF + CHEIGHT/2) , ( EXOFF + CWIDTH - 1 ), YOFF + CHEIGHT/2 );
        g.drawLine( EXOFF, ( YOFF + CHEIGHT - 1), ( EXOFF + CWIDTH - 1 ), ( YOFF + CHEIGHT - 1) );

        // Do LAN enabled/disabled
        Graphics2D g2d = ( Graphics2D ) g;
        g2d.setStroke( sStroke );
        // The tick runs from (10,26) down to (14,30), then up to (21,23); the cross fills x 12–19,
        // y 23–30, below the letters.
        if( HAL.getInstance().isLANEnabled() ) {
            g2d.setColor( sOKColor );
            g2d.drawLine( 10, 26, 14, 30 );
            g2d.drawLine( 14, 30, 21, 23 );
        } else {
            g2d.setColor(Color.RED);
            g2d.drawLine( 12, 23, 19, 30 );
            g2d.drawLine( 12, 30, 19, 23 );
        }
    }

    protected class SMPTEStatusUpdateTask implements Runnable {

        private SMPTEStatusPanel mPanel;

        protected SMPTEStatusUpdateTask( SMPTEStatusPanel panel ) {
            mPanel = panel;
        }

        /**
         * repaint may be called from the timer's thread; Swing queues the actual painting onto the
         * event dispatch thread.
         */
        public void run() {
            mPanel.repaint();
        }

    }
}
