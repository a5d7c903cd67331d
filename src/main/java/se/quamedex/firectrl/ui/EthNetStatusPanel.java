package se.quamedex.firectrl.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

import se.quamedex.firectrl.SSSTimer;
import se.quamedex.firectrl.firework.FireCtrl;
import se.quamedex.firectrl.hal.HAL;

/**
 * Status bar icon for the Ethernet (LAN) interface: a small network drawing and, below it,
 * a green tick or a red cross depending on whether the HAL reports the LAN as enabled.
 */
@SuppressWarnings("serial")
public class EthNetStatusPanel extends JPanel
{
	/** Height of panel */
	public static final int MYHEIGHT = 32;
	/** Width of panel */
	public static final int MYWIDTH = 32;

	/** Stroke for the tick and the cross */
	private static final BasicStroke sStroke = new BasicStroke(3f);
	/** Colour of the tick */
	private static final Color sOKColor = Color.green.darker();

	/** The HAL to ask about the LAN */
	private HAL mHAL;
	/** LAN state from the last query; read when painting */
	private volatile boolean mLANEnabled = false;

	/**
	 * Creates the panel and starts querying the LAN state every five seconds, the first time at once.
	 * @param fireCtrl The FireCtrl instance (not used)
	 * @param hal The HAL to ask about the LAN
	 */
	public EthNetStatusPanel(FireCtrl fireCtrl, HAL hal)
	{
		super();
		mHAL = hal;
		init();
		// The query runs ifconfig, so it runs on the timer thread and never in paintComponent.
		SSSTimer.getInstance().schedule(new EthNetStatusUpdateTask(), 0, 5000000000L, "EthNet Status");
	}

	private void init()
	{
		// No layout: nothing is added and all drawing is done by paintComponent.
		setLayout(null);
		// Not opaque: only the strokes are drawn, so the status bar's background shows through
		// and a changed state does not leave the old mark behind.
		setOpaque(false);
		setPreferredSize(new Dimension(MYWIDTH, MYHEIGHT));
	}

	@Override
	public void paintComponent(Graphics g)
	{
		// All coordinates stay inside the 32x32 panel: the network drawing uses y 2..20, and the
		// tick or cross uses y 23..30.
		g.setColor(StatusPanel.STATUSITEMCOLOR);

		// A computer at the top, linked to two computers below it
		g.fillRect(11, 2, 10, 6);
		g.drawLine(15, 8, 15, 11);
		g.drawLine(5, 11, 26, 11);
		g.drawLine(5, 11, 5, 14);
		g.drawLine(26, 11, 26, 14);
		g.fillRect(1, 14, 10, 6);
		g.fillRect(21, 14, 10, 6);

		// LAN enabled/disabled
		Graphics2D g2d = (Graphics2D) g;
		g2d.setStroke(sStroke);
		if (mLANEnabled)
		{
			g2d.setColor(sOKColor);
			g2d.drawLine(10, 26, 14, 30);
			g2d.drawLine(14, 30, 21, 23);
		}
		else
		{
			g2d.setColor(Color.RED);
			g2d.drawLine(12, 23, 19, 30);
			g2d.drawLine(12, 30, 19, 23);
		}
	}

	/**
	 * Queries the LAN state from the HAL and repaints.
	 */
	protected class EthNetStatusUpdateTask implements Runnable
	{
		public void run()
		{
			mHAL.getLANInfo();
			// Written on the timer thread and read by paintComponent on the event thread, hence
			// volatile.
			mLANEnabled = mHAL.isLANEnabled();
			// repaint may be called from any thread; it queues the paint on the event thread.
			repaint();
		}
	}
}
