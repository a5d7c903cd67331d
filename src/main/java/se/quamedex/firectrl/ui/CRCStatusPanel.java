/*
 * Shows a count of CRC failures reported by the serial interface, under a "CRC" caption drawn with
 * lines. The first failure schedules a task that repaints the panel once a second. The background
 * is therefore red for 15 seconds after the latest failure, orange until 30 seconds, and then not
 * filled. Nothing is painted while the count is zero.
 */
package se.quamedex.firectrl.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPanel;

import se.quamedex.firectrl.SSSTimer;
import se.quamedex.firectrl.io.SerialInterface;
import se.quamedex.firectrl.io.SerialInterfaceListener;

@SuppressWarnings("serial")
public class CRCStatusPanel
extends JPanel
implements MouseListener,
	SerialInterfaceListener {

	public static final int MYWIDTH = 32;
	public static final int MYHEIGHT = 32;

	private CRCStatusUpdateTask mStatusTask = null;	
	long mCRCFailCount = 0L;
	/**
	 * Timestamp of the latest failure, in SSSTimer nanoseconds; it is compared against the current
	 * time when painting.
	 */
	long mLastCRCFailTime = 0L;

	public CRCStatusPanel(SerialInterface sio) {
		super();
		sio.addSerialInterfaceListener(this);
		init();
		addMouseListener(this);
		// The task is created once here and scheduled only when the first failure arrives.
		mStatusTask = new CRCStatusUpdateTask(this);
		}
	
	private void init() {
		setLayout(null);
		
		setPreferredSize(new Dimension(MYWIDTH, MYHEIGHT));		
	}
	
	public void paintComponent(Graphics g)
	{
		// The count is copied once, so the zero test and the drawn number use the same value.
		long count = mCRCFailCount;
		if (count > 0) {
			long now = SSSTimer.getCurrentNanos();
			long delta = now - mLastCRCFailTime;
			Color textColor = StatusPanel.STATUSITEMCOLOR;
			
			// Example: a failure 20 s ago gives an orange fill with black text. At 40 s there is
			// no fill, and the text keeps the status colour.
			if (delta < 30000000000L) {
	        
				if (delta > 15000000000L) {
					g.setColor(Color.ORANGE);
					textColor = Color.BLACK;
				} else {
					g.setColor(Color.RED);
				}

				g.fillRect(0, 0, MYWIDTH, MYHEIGHT);
			}
			
			paintCRCTitle(g, textColor);
			
			g.setColor(textColor);								
			String msg = Long.toString(count);
			// Centers the number; for example, a text width of 14 gives x = (32 - 14) / 2 = 9. The
			// baseline at y = 30 keeps it near the bottom of the 32-pixel panel.
			int x = (MYWIDTH 
					- g.getFontMetrics()
						.stringWidth(msg))
					/ 2;
			g.drawString(msg, x, 30);
		}
	}
	
	private void paintCRCTitle(Graphics g, Color c) {

        // C
		g.setColor(c);
        // Each letter is drawn pixel by pixel in rows 5 to 9 of the panel.
        g.drawLine(8, 5, 11, 5);
        g.drawLine(7, 6, 7, 8);
        g.drawLine(8, 9, 11, 9);
        // R
        g.drawLine(13, 5, 13, 9);
        g.drawLine(13, 5, 17, 5);
        g.drawLine(13, 7, 17, 7);
        g.drawLine(18, 6, 18, 6);
        g.drawLine(18, 8, 18, 9);
        // C
        g.drawLine(21, 5, 24, 5);
        g.drawLine(20, 6, 20, 8);
        g.drawLine(21, 9, 24, 9);
    }
	
	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
	 */
	public void mouseClicked(MouseEvent event) {
		// NA!		
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
	 */
	public void mouseEntered(MouseEvent event) {
		// NA!		
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
	 */
	public void mouseExited(MouseEvent event) {
		// NA!		
	}

	public void mousePressed(MouseEvent event) {
		// NA!		
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
	 */
	public void mouseReleased(MouseEvent event) {
		// NA!		
	}

	/* (non-Javadoc)
	 * @see se.quamedex.firectrl.io.SerialInterfaceListener#sioCRCFailure(int)
	 * 
	 * Start a background task that will update the UI to match
	 * the current situation.
	 */
	public void sioCRCFailure(int address) {
		// The task is scheduled only when the count goes from 0 to 1, with a period of
		// 1,000,000,000 ns (one second). It keeps repainting, so the colour changes over time even
		// without new failures.
		if (mCRCFailCount == 0) {
			SSSTimer.getInstance()
			    .schedule(mStatusTask, 0, 1000000000L);
		}
		
		++mCRCFailCount;
		mLastCRCFailTime = SSSTimer.getCurrentNanos();
	}
	
	protected class CRCStatusUpdateTask
	implements Runnable {
		
		private CRCStatusPanel	mPanel;
		
		protected CRCStatusUpdateTask(CRCStatusPanel panel) {
			mPanel = panel;
		}
		
		public void run() {
			mPanel.repaint();
		}
		
	}
}
