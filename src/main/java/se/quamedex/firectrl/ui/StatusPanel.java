package se.quamedex.firectrl.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;

import se.quamedex.firectrl.SSSTimer;
import se.quamedex.firectrl.firework.FireCtrl;
import se.quamedex.firectrl.hal.HAL;
import se.quamedex.firectrl.hal.TempChangeListener;
import se.quamedex.firectrl.io.SerialInterface;
import se.quamedex.firectrl.prefs.PrefsHandler;

/**
 * Panel for the bottom status area. Contains all kinds of statuses,
 * and a time display.
 */
public class StatusPanel extends JPanel implements TempChangeListener {
	/** Desired fixed height of the panel */
	public static final int HEIGHT = 40;
	/** Desired fixed width of the panel */
	public static final int WIDTH = 800;
	/** The default color used for status graphics. */
	public static final Color STATUSITEMCOLOR = new Color(175, 150, 255);
	
	/** Locale for dates in 12-hour state */
	private static final Locale LOC12H = new Locale("en");
	/** Locale for dates in 24-hour state */
	private static final Locale LOC24H = new Locale("sv");
	/** The DateFormat to use when displaying the time */ 
	private static DateFormat sDateFormat = null;
	/** Background image */
	private Image mBgImage = null;
	/** Reference to the battery status gui */
	private BatteryStatusPanel mBatteryStatus = null;
	/** Reference to the ethernet status gui */
	private EthNetStatusPanel mEthernetStatus = null;
	/** Reference to the WLAN status gui */
	private WLANStatus     mWLANStatus     = null;
	/** The SMPTEStatus gui */
	private SMPTEStatusPanel mSMPTEStatus  = null;
	/** The CRC status gui */
	private CRCStatusPanel   mCRCStatus    = null;
	/** Label showing the host name */
	private javax.swing.JLabel mNameLabel;
	/** Label showing the time */
	private javax.swing.JLabel mTimeLabel;
	/** Label showing the temperature */
	private javax.swing.JLabel mTempLabel;
	/** A task that is run by the timer regularly, updating the
	 * GUI with the current time. */
	private TimeUpdateTask mTimeUpdateTask = new TimeUpdateTask();
	/** A Date object, allocated once and reused to format the current
	 * time into the timeLabel */
	private Date mDate = new Date();
	/** UI updater for the temperature label */
	private LabelUpdateRunnable mTempUpdateRunnable;
	/** UI updater for the time label */
	private LabelUpdateRunnable mTimeUpdateRunnable;
	/** To check if the time format has changed. Holds the last seen clock mode */
	private int mCurrentClockMode = -1;
	/** Reference to the active FireCtrl instance */
	private FireCtrl mFireCtrl;
	/** Reference to the HAL object */
	private HAL mHAL;

	/**
	 * Constructs a StatusPanel.
	 * @param fireCtrl A reference to the FireCtrl instance
	 * @param si The Serial interface
	 * @param hal The HAL object
	 */
	public StatusPanel(FireCtrl fireCtrl, SerialInterface si, HAL hal) {
		mFireCtrl = fireCtrl;
		mHAL = hal;
		this.setSize(WIDTH, HEIGHT);
		init(si);
		// The period is one second in SSSTimer's nanoseconds; the first run is immediate, so
		// the time label is filled right away and the clock mode is read before any format is
		// needed.
		SSSTimer.getInstance().schedule(mTimeUpdateTask, 0L, 1000000000L);
		// Registered last, so a temperature callback only arrives once init has built
		// mTempUpdateRunnable; registering earlier could hit a null runnable.
		mHAL.addTempChangeListener(this);
	}
	
	/**
	 * Initializes the GUI
	 * 
	 * @param si
	 */
	private void init(SerialInterface si) { 
		// Create and set up the content pane.
        SpringLayout layout = new SpringLayout();
        this.setLayout(layout);
        
        //Lay out the panel.
        SpringLayout.Constraints panelCons = layout.getConstraints(this);
        
        int hgap = 6;
        
        // Set the width spring of this component
        panelCons.setConstraint(SpringLayout.EAST, Spring.constant(WIDTH));
        
        // Set the height spring of this component
        panelCons.setConstraint(SpringLayout.SOUTH, Spring.constant(HEIGHT));

        mNameLabel = new JLabel(mHAL.getHostName());
        mTimeLabel   = new JLabel("00:00:00");
        mTempLabel   = new JLabel("-- C");
        
        mTempUpdateRunnable = new LabelUpdateRunnable(mTempLabel);
        mTimeUpdateRunnable = new LabelUpdateRunnable(mTimeLabel);
        
        this.add(mNameLabel);
        this.add(mTimeLabel);
        this.add(mTempLabel);
        
        mBatteryStatus = new BatteryStatusPanel(mHAL, si);
        this.add(mBatteryStatus);
        mEthernetStatus = new EthNetStatusPanel(mFireCtrl, mHAL);
        this.add(mEthernetStatus);
        mWLANStatus = new WLANStatus();
        this.add(mWLANStatus);
        mSMPTEStatus = new SMPTEStatusPanel();
        this.add(mSMPTEStatus);
        mCRCStatus = new CRCStatusPanel(si);
        this.add(mCRCStatus);

        SpringLayout.Constraints cons = null;

        // Layout the label constraints having one spring to handle each axis
        // These are assigned explicitly against the parent rather than with the
        // other components since we are providing an exact size
        cons = layout.getConstraints(mNameLabel);
        // Only the name label is anchored at the west; it can overlap the right-hand chain if the
        // host name is long.
        cons.setX(Spring.constant(12));

        // Center it vertically in the panel
        int nPrefHeight = (HEIGHT - mNameLabel.getPreferredSize().height) / 2; 
        layout.putConstraint(SpringLayout.NORTH, mNameLabel,
                             Spring.constant(nPrefHeight),
                             SpringLayout.NORTH, this);
        
        // Next, the time label and its constraints
        cons = layout.getConstraints(mTimeLabel);
        // Components are chained right to left from the panel's east edge, each 6 pixels left of
        // the previous one, so reordering these blocks changes the on-screen order.
        layout.putConstraint(SpringLayout.EAST, mTimeLabel, Spring.constant(-hgap),
                             SpringLayout.EAST, this);
        
        nPrefHeight = (HEIGHT - mTimeLabel.getPreferredSize().height) / 2;
        layout.putConstraint(SpringLayout.NORTH, mTimeLabel, Spring.constant(nPrefHeight),
                             SpringLayout.NORTH, this);
        
        // Next, the battery status and its constraints
        cons = layout.getConstraints(mBatteryStatus);
        layout.putConstraint(SpringLayout.EAST, mBatteryStatus, Spring.constant(-hgap),
                             SpringLayout.WEST, mTimeLabel);
        
        nPrefHeight = (HEIGHT - mBatteryStatus.getPreferredSize().height) / 2;
        layout.putConstraint(SpringLayout.NORTH, mBatteryStatus, Spring.constant(nPrefHeight),
                             SpringLayout.NORTH, this);

        // Next, the ethernet status and its constraints
        cons = layout.getConstraints(mEthernetStatus);
        layout.putConstraint(SpringLayout.EAST, mEthernetStatus, Spring.constant(-hgap),
                             SpringLayout.WEST, mBatteryStatus);
        
        nPrefHeight = (HEIGHT - mEthernetStatus.getPreferredSize().height) / 2;
        layout.putConstraint(SpringLayout.NORTH, mEthernetStatus, Spring.constant(nPrefHeight),
                             SpringLayout.NORTH, this);

        // Next, the WLAN status and its constraints
        cons = layout.getConstraints(mWLANStatus);
        layout.putConstraint(SpringLayout.EAST, mWLANStatus, Spring.constant(-hgap),
                             SpringLayout.WEST, mEthernetStatus);
        
        nPrefHeight = (HEIGHT - mWLANStatus.getPreferredSize().height) / 2;
        layout.putConstraint(SpringLayout.NORTH, mWLANStatus, Spring.constant(nPrefHeight),
                             SpringLayout.NORTH, this);

        // Next, the temperature label and its constraints
        cons = layout.getConstraints(mTempLabel);
        layout.putConstraint(SpringLayout.EAST, mTempLabel, Spring.constant(-hgap),
                             SpringLayout.WEST, mWLANStatus);
        
        nPrefHeight = (HEIGHT - mTempLabel.getPreferredSize().height) / 2;
        layout.putConstraint(SpringLayout.NORTH, mTempLabel, Spring.constant(nPrefHeight),
                             SpringLayout.NORTH, this);
        
        // Next, the SMPTE status and its constraints
        cons = layout.getConstraints(mSMPTEStatus);
        layout.putConstraint(SpringLayout.EAST, mSMPTEStatus, Spring.constant(-hgap),
                             SpringLayout.WEST, mTempLabel);
        
        nPrefHeight = (HEIGHT - mSMPTEStatus.getPreferredSize().height) / 2;
        layout.putConstraint(SpringLayout.NORTH, mSMPTEStatus, Spring.constant(nPrefHeight),
                             SpringLayout.NORTH, this);

        // Next, the CRC status and its constraints
        cons = layout.getConstraints(mCRCStatus);
        layout.putConstraint(SpringLayout.EAST, mCRCStatus, Spring.constant(-hgap),
                             SpringLayout.WEST, mSMPTEStatus);
        
        nPrefHeight = (HEIGHT - mCRCStatus.getPreferredSize().height) / 2;
        layout.putConstraint(SpringLayout.NORTH, mCRCStatus, Spring.constant(nPrefHeight),
                             SpringLayout.NORTH, this);
	}
	
	/**
	 * Overridden to draw the background image
	 */
	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2d = (Graphics2D) g;
		if (mBgImage == null) {
			// Loaded lazily on first paint and kept; drawn stretched to the fixed panel size
			// regardless of the image's own size.
			mBgImage = new ImageIcon(getClass().getClassLoader().getResource("se/quamedex/firectrl/rsrc/fctrl-ftr.gif")).getImage();
		}
		g2d.drawImage(mBgImage, 0, 0, WIDTH, HEIGHT, null);
	}
	
	/**
	 * Called when the host name has changed; updates the name label on the UI thread.
	 */
	public void hostNameChanged() {
		final String hostName = mHAL.getHostName();
		SwingUtilities.invokeLater(new Runnable(){
			public void run() {
				// Hidden labels keep their old text; the name is read once here, on the calling
				// thread.
				if(mNameLabel.isVisible()) {
					mNameLabel.setText(hostName);
				}
			}
		});
	}
	
	/**
	 * Called as a callback when we got a temperature update
	 */
	public void tempChanged(long temp) {
		String tempFormat = " C";
		// Rounds hundredths to whole units, half up: 2349 gives 23, 2350 gives 24, -2351 gives -24.
		long tempVal = Math.round(temp / 100.0);
		// Unit 2 means Fahrenheit; any other value leaves Celsius. Conversion uses the hundredths,
		// so 2349 (74.28 F) gives 74.
		if(PrefsHandler.getInstance().getTempUnit() == PrefsHandler.TEMP_UNIT_FAHRENHEIT) {
			// Convert to Fahrenheit: * 9/5 + 32
			tempVal = Math.round(9.0*temp/500.0 + 32.0);
			tempFormat = " F";
		}
		// Shared runnable; a second update before the event thread runs overwrites the first, so
		// only the latest value is shown.
		mTempUpdateRunnable.text = Integer.toString((int)tempVal) + tempFormat;
		SwingUtilities.invokeLater(mTempUpdateRunnable);
	}

	protected class LabelUpdateRunnable implements Runnable {
		private JLabel mLabel;
		public String text;
		
		public LabelUpdateRunnable(JLabel label) {
			mLabel = label;
		}
		
		public void run() {
			// Hidden labels are skipped, so their text is only refreshed by the next update after
			// they become visible.
			if(mLabel != null) {
				if(mLabel.isVisible()) {
					mLabel.setText(text);
				}
			}
		}
	};

	
	/**
	 * A task designed to be scheduled regularly, updating the time shown in the time label. 
	 * Also handles the clock mode.
	 */
	protected class TimeUpdateTask implements Runnable {
		public void run() {
			int clockMode = PrefsHandler.getInstance().getClockMode();
			// Starts at -1 so the first run always builds sDateFormat; format() below would
			// otherwise see null.
			if (mCurrentClockMode != clockMode) {
				// clock mode has changed, so update DateFormat for time display
				sDateFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM, (clockMode == PrefsHandler.CLOCK_MODE_12H? LOC12H: LOC24H));
				mCurrentClockMode = clockMode;
			}
			
			Calendar cal = Calendar.getInstance();
			long dateTime = cal.getTimeInMillis();
			
			// Shift the time by the difference between the preferred time zone and the default one
			TimeZone timeZone = PrefsHandler.getInstance().getTimeZone();
			// Offsets are taken at the current instant, so daylight saving in either zone is
			// included. Example: preferred zone at +2h and default at +1h gives 3600000 ms added.
			long timeZoneDiffMillis = timeZone.getOffset(dateTime) - TimeZone.getDefault().getOffset(dateTime);
			// The Date is shifted rather than the formatter's zone changed, so the default-zone
			// formatter prints wall time of the preferred zone.
			dateTime = dateTime + timeZoneDiffMillis;
			
			// Reused each tick; this is only valid while the task never runs concurrently with
			// itself.
			mDate.setTime(dateTime); // reuse the single allocated Date object
			// text is written on the timer thread and read on the event thread with no
			// synchronization, so a slow event queue may show a newer text than the one queued.
			mTimeUpdateRunnable.text = sDateFormat.format(mDate);
			SwingUtilities.invokeLater(mTimeUpdateRunnable);
		}
	}
}
