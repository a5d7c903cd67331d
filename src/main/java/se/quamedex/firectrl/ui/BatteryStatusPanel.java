package se.quamedex.firectrl.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.util.ResourceBundle;

import javax.swing.JPanel;

import se.quamedex.firectrl.GUI;
import se.quamedex.firectrl.SSSTimer;
import se.quamedex.firectrl.hal.HAL;
import se.quamedex.firectrl.hal.VoltageChangeListener;
import se.quamedex.firectrl.io.SerialInterface;

/** Represents the Battery status.
 * 
 * - if no voltage updates arrive while the battery is low,
 *   queries will be made to the SerialInterface
 */
@SuppressWarnings("serial")
public class BatteryStatusPanel
extends JPanel
implements VoltageChangeListener
{
	public static final int MYHEIGHT = 32;
	public static final int MYWIDTH = 25;	
	
	public static final String CONNCHRGRMSG;
	public static final String PICIOFAILMSG;

	/**
	 * Thresholds are ordered warn > critical > flash, all within min..max.
	 */
	private int					mMaxValue = 25000;
	private int					mMinValue = 21000;
	private int					mWarnLimit = 23000;
	private int					mCriticalLimit = 22500;
	private int					mFlashLimit = 22000;
	private int					mCurValue = 0;
	private long				mLastQuery = 0;
	private BattFlashTask		mBattFlashTask = null;
	private long				mBattLastAlert = 0L;	// Last battery alert
	private long				mFlashInterval = 500;	// milliseconds!
	private long				mFlashCount = 0;
	private SerialInterface		mSIO;
	
	static {
        // A missing bundle or key throws at class initialization.
        ResourceBundle res = ResourceBundle.getBundle("FireCtrl");

        CONNCHRGRMSG = res.getString("fctrlConnectCharger");
        PICIOFAILMSG = res.getString("fctrlPICIOFailure");
	}
	
	public BatteryStatusPanel(HAL theHAL, SerialInterface sio) {
		super();
		mSIO = sio;
		init();

		// Listen for UPS changes if any...
		theHAL.addVoltageChangeListener(this);
		
		// PENDING: Initial read!
	}
	
	private void init() {
		setLayout(null);
		
		setPreferredSize(new Dimension(MYWIDTH, MYHEIGHT));
	}
	
	/** Paint battery block
	 * 
	 * @param g
	 * @param x	x-offset in graphics context
	 * @param y	y-offset in graphics context
	 * @param w
	 * @param h
	 * @param minValue
	 * @param curValue
	 * @param maxValue
	 * @param warnLimit
	 * @param criticalLimit
	 * @param flashLimit
	 */
	public static void paintBattery(Graphics g,
			int x, int y, int w, int h, int minValue, int curValue, int maxValue,
			int warnLimit, int criticalLimit, int flashLimit) {
		
		g.setColor(StatusPanel.STATUSITEMCOLOR);
		
		// The bump
		g.fill3DRect(x + ((w-7) / 2), y, 7, 5, true);
		
		// The battery body
		g.fill3DRect(x, y+3, w, h-3, true);
		
		// The black square
		g.draw3DRect(x+3, y+5, w-6, h-8, false);
		
		// The power bar
		int level = Math.max(minValue, 
					Math.min(curValue, maxValue));
		if (curValue > 0) {
			int maxDiff = maxValue-minValue;
			double modPerc = (double)(level - minValue) / maxDiff;
	        if (modPerc > 1.0)
	        	modPerc = 1.0;

			if (level < flashLimit) {
				g.setColor(Color.RED);
			} else if (level < criticalLimit) {
				g.setColor(Color.ORANGE);
			} else if (level < warnLimit) {
				g.setColor(Color.YELLOW);
			} else {
				g.setColor(Color.GREEN);
			}

			double wPart = (1.0-modPerc)*(h-8);				
			int fillHeight = (int)(modPerc*(h-8));
			int fillY = (int)(y+6+wPart);
	        // A near-empty bar is kept 2 pixels high and grown upward so its bottom stays put.
	        if (fillHeight < 2) {
	        	fillY -= 2-fillHeight;
	        	fillHeight = 2;
	        }
			g.fillRect(x+4, fillY, w-7, fillHeight);
		}		
	}
	
	public void paintComponent(Graphics g) {
		
		g.setColor(StatusPanel.STATUSITEMCOLOR);
		
		// The bump
		g.fill3DRect(9, 0, 7, 5, true);
		
		// The battery body
		g.fill3DRect(0, 3, 25, 29, true);
		
		// The black square
		g.draw3DRect(3, 5, 19, 24, false);

		// The power bar
		int level = Math.max(mMinValue, 
					Math.min(mCurValue, mMaxValue));
		if (mCurValue > 0) {
			int maxDiff = mMaxValue-mMinValue;
			// Fraction of the range. For example, 23000 gives (23000 - 21000) / 4000 = 0.5, a bar
			// 11 pixels high starting at y = 17. Requires max > min.
			double modPerc = (double)(level - mMinValue) / maxDiff;
	        if (modPerc > 1.0)
	        	modPerc = 1.0;
	        int maxPaintHeight = 23;

	        // if flashing...this will erase.
			if (level < mFlashLimit) {
				// Below the flash limit, every other paint fills the square red and skips the bar.
				// The flash task's repaints alternate the two, and any other repaint also advances
				// the phase.
				if ((mFlashCount++ % 2) == 0) {
					g.setColor(Color.RED);
					g.fillRect(3, 5, 19, 24);
					return;
				}
			} else if (level < mCriticalLimit) {
				g.setColor(Color.RED);
			} else if (level < mWarnLimit) {
				g.setColor(Color.YELLOW);
			} else {
				g.setColor(Color.GREEN);
			}

			double wPart = (1.0-modPerc)*maxPaintHeight;	
			g.fillRect(4, (int)(6.0+wPart), 17, 
				(int)(modPerc*maxPaintHeight));

		}		
	}
		
	public void voltageChanged(long value) {
		// UPS
		
		mCurValue = (int)value;
		mLastQuery = SSSTimer.getCurrentNanos();
		
		// Only positive values below the flash limit start flashing. The null check keeps one task
		// running, and the task clears it when the value recovers.
		if (mCurValue > 0 && mCurValue < mFlashLimit) {
			if (mBattFlashTask == null) {
				mFlashCount = 0;
				mBattFlashTask = new BattFlashTask(mSIO);
				// The period is in nanoseconds: 1000000 × 500 is 500 ms.
				SSSTimer.getInstance().schedule(mBattFlashTask, 
						0, 
						1000000L * mFlashInterval,
						"Battery Flash"
						);
			}
		}				
		
		repaint();
	}
	
	protected class BattFlashTask
	implements Runnable {
		private SerialInterface	mySIO;
		
		protected BattFlashTask(SerialInterface sio) {
			mySIO = sio;
		}
		
		public void run() {
			long now = SSSTimer.getCurrentNanos();

			// Query each 5 seconds...
			if (now - mLastQuery > 5000000000L) {
				if (mySIO != null) {
					mCurValue = mySIO.getBatteryStatus();
				}
				mLastQuery = now;
			}

			if (mCurValue < mFlashLimit) {
				
				repaint();
				
				// Notify user about the situation once every 
				// 15 seconds max...
				if (mCurValue >= 0 &&
						now - mBattLastAlert > 15000000000L) {
					mBattLastAlert = now;
					GUI.getInstance().showAlertMessage(CONNCHRGRMSG);					
				} else if (mCurValue == -1 &&
						now - mBattLastAlert > 60000000000L) {
					mBattLastAlert = now;
					GUI.getInstance().showAlertMessage(PICIOFAILMSG);					
				}
				
			} else {
				
				// We're done :)
				SSSTimer.getInstance().stop(mBattFlashTask);
				mBattFlashTask = null;
				
			}
		}
		
	}
}
