package se.quamedex.firectrl.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPanel;

/**
 * A Panel-based component that indicates
 * the wireless Lan connection.
 */
public class WLANStatus extends JPanel implements MouseListener {
	/** Desired height */
	public static final int HEIGHT = 32;
	/** Desired width */
	public static final int WIDTH  = 32;
	
	// Stroke to use when drawing the signal arcs
	private BasicStroke mStroke = new BasicStroke(3.0F);
	
	// True if we have WLAN
	private boolean mHasWLAN = false;
	
	/**
	 * Constructor
	 *
	 */
	public WLANStatus() {
		init();
		// The listener methods below do nothing, so clicks have no effect.
		this.addMouseListener(this);
	}
	
	/**
	 * Inits the class
	 *
	 */
	private void init() {
		this.setLayout(null);
		this.setPreferredSize(new Dimension(WIDTH, HEIGHT));
	}
	
	/**
	 * Add specific rendering,
	 * overridden to draw a custom picture.
	 */
	@Override
	public void paintComponent(Graphics g) {
		g.setColor(StatusPanel.STATUSITEMCOLOR);
		Graphics2D g2d = (Graphics2D)g;
		g2d.setStroke(mStroke);
		g2d.setColor(StatusPanel.STATUSITEMCOLOR);
		// The three arcs are drawn each paint, nested from widest to narrowest, each spanning 90
		// degrees centred on straight up.
		g2d.drawArc(1, 3, 31, 32, 45, 90);
		g2d.drawArc(5, 9, 22, 25, 45, 90);
		g2d.drawArc(9, 14, 14, 19, 45, 90);
		
		g.setColor(Color.GREEN);
		// mHasWLAN is never set true here, so this branch draws only the red cross.
		if(mHasWLAN) {
			for(int i=0; i<5; i++) {
				// Five green bars 5 pixels wide at a 6-pixel pitch, covering x from 1 to 30 of the
				// 32-pixel width.
				g.fill3DRect(1+i*6, 24, 5, 8, true);
			}
		} else {
			g.setColor(Color.RED);
			g.drawLine(12, 23, 19, 30);
			g.drawLine(12, 30, 19, 23);
		}
	}	
	
	/** Dummy */
	public void mouseClicked(MouseEvent e) {}
	/** Dummy */
	public void mouseEntered(MouseEvent e) {}
	/** Dummy */
	public void mouseExited(MouseEvent e) {}
	/** Dummy */
	public void mousePressed(MouseEvent e) {}
	/** Dummy */
	public void mouseReleased(MouseEvent e) {}
}
