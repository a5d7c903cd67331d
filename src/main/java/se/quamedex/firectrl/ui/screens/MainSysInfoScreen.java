/*
 * Builds the system-information screen: a bordered panel of device, software and network details
 * beside two stacked live graphs, one for temperature and one for battery voltage. The screen is a
 * lazily created singleton. Its constructor lays out the panel and graphs, then registers with the
 * HAL as a temperature and voltage listener. Each change callback only repaints the matching
 * graph, which reads the current value and history log from the HAL itself. The LAN and WLAN
 * buttons come in enable/disable pairs sharing one spot, and actionPerformed calls the HAL and
 * swaps them. Both graphs share a base panel that computes the drawable area and draws time-axis
 * ticks, and they use the outer screen's one-decimal formatter.
 */
package se.quamedex.firectrl.ui.screens;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.Spring;
import javax.swing.SpringLayout;

import se.quamedex.firectrl.GUI;
import se.quamedex.firectrl.SSSTimer;
import se.quamedex.firectrl.firework.FireCtrl;
import se.quamedex.firectrl.hal.HAL;
import se.quamedex.firectrl.hal.TempChangeListener;
import se.quamedex.firectrl.hal.VoltageChangeListener;
import se.quamedex.firectrl.prefs.PrefsHandler;
import se.quamedex.util.ui.SpringLayoutHelper;
import se.quamedex.util.ui.StringConstants;

/**
 * Screen showing system information together with temperature and battery graphs.
 */
public class MainSysInfoScreen extends AbstractScreen
	implements ActionListener, TempChangeListener, VoltageChangeListener
{
	/**
	 * The single instance handed out by getInstance; null until the first call.
	 */
	private static MainSysInfoScreen sInstance = null;
	
	/**
	 * Shared with both graph panels. The constructor fixes it to exactly one fraction digit, so
	 * 12345 mV prints as "12.3" and 2150 hundredths of a degree as "21.5".
	 */
	private NumberFormat mDecimalFormatter = NumberFormat.getNumberInstance();
	/**
	 * Within each pair the enable and disable buttons share one position, and only one of the two
	 * is visible at a time.
	 */
	private JButton mBtnEnableLAN, mBtnDisableLAN, mBtnEnableWLAN, mBtnDisableWLAN;
	
	private BattGraphPanel mBattGraph;
	private TempGraphPanel mTempGraph;
	/**
	 * Value labels kept as fields so actionPerformed can refresh them after an interface is
	 * switched; the other value labels are locals of createInfoPanel.
	 */
	private JLabel mLANIP;
	private JLabel mLANMAC;
	private JLabel mWLANIP;
	private JLabel mWLANMAC;
	private JLabel mWLANAP;
	
	/**
	 * Protected constructor.
	 */
	protected MainSysInfoScreen()
	{
		// init runs before the HAL listener registration below, so tempChanged and voltageChanged
		// never find mTempGraph or mBattGraph unset.
		super(new SpringLayout());
		init();
		
		mDecimalFormatter.setMaximumFractionDigits(1);
		mDecimalFormatter.setMinimumFractionDigits(1);
		
		HAL.getInstance().addTempChangeListener(this);
		HAL.getInstance().addVoltageChangeListener(this);
	}	
		
	/**
	 * For the LAN pair and the WLAN disable button, the clicked button is disabled first. A wait
	 * cursor is shown on the GUI while the HAL switches the interface. The address labels are then
	 * re-read, and the clicked button is hidden in favour of its enabled twin. The first argument
	 * of setEthEnabled selects the interface (false with the LAN labels, true with the WLAN
	 * labels) and the second gives the new state.
	 */
	public void actionPerformed(ActionEvent e)
	{
		if(e.getSource() == mBtnDisableLAN)
		{
			mBtnDisableLAN.setEnabled(false);
			Cursor oldc = GUI.getInstance().getCursor();
			GUI.getInstance().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			HAL.getInstance().setEthEnabled(false, false);
			GUI.getInstance().setCursor(oldc);
			mLANMAC.setText(HAL.getInstance().getLANMAC());
			mLANIP.setText(HAL.getInstance().getLANIP());
			
			mBtnDisableLAN.setVisible(false);
			mBtnEnableLAN.setVisible(true);
			mBtnEnableLAN.setEnabled(true);
		}
		else if(e.getSource() == mBtnDisableWLAN)
		{
			mBtnDisableWLAN.setEnabled(false);
			Cursor oldc = GUI.getInstance().getCursor();
			GUI.getInstance().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			HAL.getInstance().setEthEnabled(true, false);
			GUI.getInstance().setCursor(oldc);
			mWLANMAC.setText(HAL.getInstance().getWLANMAC());
			mWLANIP.setText(HAL.getInstance().getWLANIP());
			ResourceBundle rb = ResourceBundle.getBundle("FireCtrl", PrefsHandler.getInstance().getLocale());
			// The access-point label is not re-read from the HAL; it is reset to the localized
			// not-associated text.
			mWLANAP.setText(rb.getString("fctrlNetWLANNotAssociated"));

			mBtnDisableWLAN.setVisible(false);
			mBtnEnableWLAN.setVisible(true);
			mBtnEnableWLAN.setEnabled(true);
		}
		else if(e.getSource() == mBtnEnableLAN)
		{
			mBtnEnableLAN.setEnabled(false);
			Cursor oldc = GUI.getInstance().getCursor();
			GUI.getInstance().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			HAL.getInstance().setEthEnabled(false, true);
			GUI.getInstance().setCursor(oldc);
			mLANMAC.setText(HAL.getInstance().getLANMAC());
			mLANIP.setText(HAL.getInstance().getLANIP());

			mBtnEnableLAN.setVisible(false);
			mBtnDisableLAN.setVisible(true);
			mBtnDisableLAN.setEnabled(true);
		}
		else if(e.getSource() == mBtnEnableWLAN)
		{
			// Only asks the HAL to refresh its nearby access-point list; no label or button
			// changes here.
			HAL.getInstance().updateNearbyAPList();
		}		
	}
		
	/**
	 * Returns the shared screen, constructing it on the first call only. Construction builds every
	 * component and registers the HAL listeners.
	 */
	public static ScreenInterface getInstance()
	{
		if(sInstance == null)
		{
			sInstance = new MainSysInfoScreen();
		}
		
		return sInstance;
	}
	
	/**
	 * Each row is a right-aligned caption followed by a value label. A row's caption Y is the
	 * bottom of the previous row's rectangle plus VERTSPACESPRING, so rows must be built in
	 * display order. At the end the panel's own east and south edges are set, giving it the size
	 * init reads.
	 */
	private JPanel createInfoPanel()
	{
		SpringLayout theLayout = new SpringLayout();
		JPanel thePanel = new JPanel(theLayout);
		// Scratch array reused for every helper call. Only the first 10, 2 or 4 entries are passed
		// each time, and later writes overwrite earlier ones, so the count argument decides which
		// components take part.
		Component cmps[] = new Component[11];
		
		JLabel fctrl = new JLabel("FireControl");
		thePanel.add(fctrl);
		SpringLayout.Constraints cons = theLayout.getConstraints(fctrl);
		cons.setX(SpringLayoutHelper.HORZBORDERSPRING);
		cons.setY(SpringLayoutHelper.VERTBORDERSPRING);
		
		ResourceBundle rb = ResourceBundle.getBundle("FireCtrl", PrefsHandler.getInstance().getLocale());
		// Split at its last dot: "0.9.2.9453-01" gives the software version "0.9.2" and the build
		// "9453-01".
		String vers = "0.9.2.9453-01";
		int bsep = vers.lastIndexOf(".");
		String build = vers.substring(bsep + 1);
		vers = vers.substring(0, bsep);
		JLabel psl = new JLabel(rb.getString("fctrlSerialNo") + ":");
		psl.setHorizontalAlignment(SwingConstants.RIGHT);
		JLabel swl = new JLabel(rb.getString("fctrlSoftware") + ":");
		swl.setHorizontalAlignment(SwingConstants.RIGHT);
		JLabel sbl = new JLabel(rb.getString("fctrlBuild") + ":");
		sbl.setHorizontalAlignment(SwingConstants.RIGHT);
		JLabel osl = new JLabel(rb.getString("fctrlOS") + ":");
		osl.setHorizontalAlignment(SwingConstants.RIGHT);
		JLabel krl = new JLabel(rb.getString("fctrlKernel") + ":");
		krl.setHorizontalAlignment(SwingConstants.RIGHT);
		JLabel lipl = new JLabel(rb.getString("fctrlIPAddr") + ":");
		lipl.setHorizontalAlignment(SwingConstants.RIGHT);
		JLabel lmacl = new JLabel(rb.getString("fctrlMAC") + ":");
		lmacl.setHorizontalAlignment(SwingConstants.RIGHT);
		JLabel wipl = new JLabel(rb.getString("fctrlIPAddr") + ":");
		wipl.setHorizontalAlignment(SwingConstants.RIGHT);
		JLabel wmacl = new JLabel(rb.getString("fctrlMAC") + ":");
		wmacl.setHorizontalAlignment(SwingConstants.RIGHT);
		JLabel wapl = new JLabel(rb.getString("fctrlNetWLANAP") + ":");
		wapl.setHorizontalAlignment(SwingConstants.RIGHT);

		cmps[0] = psl;
		cmps[1] = swl;
		cmps[2] = sbl;
		cmps[3] = osl;
		cmps[4] = krl;
		cmps[5] = lipl;
		cmps[6] = lmacl;
		cmps[7] = wipl;
		cmps[8] = wmacl;
		cmps[9] = wapl;
		
		// The ten captions go to makeSameWidth together; the ten value labels get the same call
		// once they replace the captions in the array.
		SpringLayoutHelper.makeSameWidth(theLayout, cmps, 10);

		String N = SpringLayout.NORTH;
		String E = SpringLayout.EAST;
		String S = SpringLayout.SOUTH;
		
		JLabel swv = new JLabel(vers);
		JLabel sbv = new JLabel(build);
		String kernel = HAL.getInstance().getKernelRelease();
		// The default OS label is kept unless the kernel release has a dot at index 3, a dash at
		// index 6, and a number below 19 at indexes 4-5; for example "2.6.18-1" meets all three
		// and gets the other label. Once index 3 is a dot, the release needs at least seven
		// characters or charAt throws, and a non-numeric pair makes parseInt throw.
		String os = "Fedora Core 6";
		if(kernel.charAt(3) == '.' && kernel.charAt(6) == '-'
			&& Integer.parseInt(kernel.substring(4,6)) < 19)
		{
			os = "Fedora Core 5";
		}
		JLabel osv = new JLabel(os);
		JLabel krv = new JLabel(kernel);
		mLANIP = new JLabel(HAL.getInstance().getLANIP());
		mLANMAC = new JLabel(HAL.getInstance().getLANMAC());
		mWLANIP = new JLabel(" ");
		mWLANMAC = new JLabel("aa:bb:cc:dd:ee:f0");
		mWLANAP = new JLabel(rb.getString("fctrlNetWLANNotAssociated"));
		
		// A negative serial number is shown as 0. The value is left-padded with zeros to five
		// digits, so 42 becomes "00042", while 123456 stays unchanged.
		int serialNumber = HAL.getInstance().getSerialNumber();
		if(serialNumber < 0) 
		{
			serialNumber = 0;
		}
		String serno = Integer.toString(serialNumber);
		while(serno.length() < 5)
		{
			serno = "0" + serno;
		}
		JLabel psv = new JLabel(serno);
		// Every value label gets a plain variant of the label font, while the captions keep the
		// default style.
		Font font = swv.getFont().deriveFont(Font.PLAIN);
		psv.setFont(font);
		swv.setFont(font);
		sbv.setFont(font);
		osv.setFont(font);
		krv.setFont(font);
		mLANIP.setFont(font);
		mLANMAC.setFont(font);
		mWLANIP.setFont(font);
		mWLANMAC.setFont(font);
		mWLANAP.setFont(font);
		
		cmps[0] = psv;
		cmps[1] = swv;
		cmps[2] = sbv;
		cmps[3] = osv;
		cmps[4] = krv;
		cmps[5] = mLANIP;
		cmps[6] = mLANMAC;
		cmps[7] = mWLANIP;
		cmps[8] = mWLANMAC;
		cmps[9] = mWLANAP;

		SpringLayoutHelper.makeSameWidth(theLayout, cmps, 10);
		
		cmps[0] = psl;
		cmps[1] = psv;
		thePanel.add(psl);
		thePanel.add(psv);
		cons = theLayout.getConstraints(psl);
		// Captions are indented by twice the border spring, while the title and the LAN and WLAN
		// headings sit at one border spring.
		cons.setX(SpringLayoutHelper.mulSpring(SpringLayoutHelper.HORZBORDERSPRING, 2));
		theLayout.putConstraint(N, psl, SpringLayoutHelper.VERTSPACESPRING, S, fctrl);

		// Lays out the caption/value pair and returns their bounding rectangle. Its max Y
		// positions the next row, so this call has to follow setting the caption's Y.
		Rectangle rect = SpringLayoutHelper.layoutHorizontally(theLayout, cmps, 2, true);
		cmps[0] = swl;
		cmps[1] = swv;
		thePanel.add(swl);
		thePanel.add(swv);
		cons = theLayout.getConstraints(swl);
		cons.setX(SpringLayoutHelper.mulSpring(SpringLayoutHelper.HORZBORDERSPRING, 2));
		cons.setY(Spring.sum(Spring.constant((int)rect.getMaxY()),
			SpringLayoutHelper.VERTSPACESPRING));
			
		rect = SpringLayoutHelper.layoutHorizontally(theLayout, cmps, 2, true);
		cmps[0] = sbl;
		cmps[1] = sbv;
		thePanel.add(sbl);
		thePanel.add(sbv);
		cons = theLayout.getConstraints(sbl);
		cons.setX(SpringLayoutHelper.mulSpring(SpringLayoutHelper.HORZBORDERSPRING, 2));
		cons.setY(Spring.sum(Spring.constant((int)rect.getMaxY()),
			SpringLayoutHelper.VERTSPACESPRING));

		rect = SpringLayoutHelper.layoutHorizontally(theLayout, cmps, 2, true);
		cmps[0] = osl;
		cmps[1] = osv;
		thePanel.add(osl);
		thePanel.add(osv);
		cons = theLayout.getConstraints(osl);
		cons.setX(SpringLayoutHelper.mulSpring(SpringLayoutHelper.HORZBORDERSPRING, 2));
		cons.setY(Spring.sum(Spring.constant((int)rect.getMaxY()),
			SpringLayoutHelper.VERTSPACESPRING));

		rect = SpringLayoutHelper.layoutHorizontally(theLayout, cmps, 2, true);
		cmps[0] = krl;
		cmps[1] = krv;
		thePanel.add(krl);
		thePanel.add(krv);
		cons = theLayout.getConstraints(krl);
		cons.setX(SpringLayoutHelper.mulSpring(SpringLayoutHelper.HORZBORDERSPRING, 2));
		cons.setY(Spring.sum(Spring.constant((int)rect.getMaxY()),
			SpringLayoutHelper.VERTSPACESPRING));

		rect = SpringLayoutHelper.layoutHorizontally(theLayout, cmps, 2, true);

		mBtnDisableLAN = new JButton(StringConstants.DISABLE);
		mBtnDisableWLAN = new JButton(StringConstants.DISABLE);
		mBtnEnableLAN = new JButton(StringConstants.ENABLE);
		mBtnEnableWLAN = new JButton(StringConstants.ENABLE);
		mBtnDisableLAN.addActionListener(this);
		mBtnEnableLAN.addActionListener(this);
		mBtnDisableWLAN.addActionListener(this);
		mBtnEnableWLAN.addActionListener(this);
		
		thePanel.add(mBtnDisableLAN);
		thePanel.add(mBtnDisableWLAN);
		thePanel.add(mBtnEnableLAN);
		thePanel.add(mBtnEnableWLAN);
		
		cmps[0] = mBtnDisableLAN;
		cmps[1] = mBtnDisableWLAN;
		cmps[2] = mBtnEnableLAN;
		cmps[3] = mBtnEnableWLAN;
		SpringLayoutHelper.makeSameWidth(theLayout, cmps, 4);
		SpringLayoutHelper.makeSameWidth(theLayout, cmps, 4,
			mBtnDisableLAN.getPreferredSize().width + 50);

		JLabel lan = new JLabel(rb.getString("fctrlLAN"));
		thePanel.add(lan);
		cons = theLayout.getConstraints(lan);
		cons.setX(SpringLayoutHelper.HORZBORDERSPRING);
		// Section headings get a doubled vertical gap from the row above.
		cons.setY(Spring.sum(Spring.constant((int)rect.getMaxY()),
			SpringLayoutHelper.mulSpring(SpringLayoutHelper.VERTSPACESPRING, 2)));

		cmps[0] = lmacl;
		cmps[1] = mLANMAC;
		thePanel.add(lmacl);
		thePanel.add(mLANMAC);
		cons = theLayout.getConstraints(lmacl);
		cons.setX(SpringLayoutHelper.mulSpring(SpringLayoutHelper.HORZBORDERSPRING, 2));
		theLayout.putConstraint(N, lmacl, SpringLayoutHelper.VERTSPACESPRING, S, lan);
		
		rect = SpringLayoutHelper.layoutHorizontally(theLayout, cmps, 2, true);
		cmps[0] = lipl;
		cmps[1] = mLANIP;
		thePanel.add(lipl);
		thePanel.add(mLANIP);
		cons = theLayout.getConstraints(lipl);
		cons.setX(SpringLayoutHelper.mulSpring(SpringLayoutHelper.HORZBORDERSPRING, 2));
		cons.setY(Spring.sum(Spring.constant((int)rect.getMaxY()),
			SpringLayoutHelper.VERTSPACESPRING));

		rect = SpringLayoutHelper.layoutHorizontally(theLayout, cmps, 2, true);
		
		// Each disable button sits one space below its IP row, right-aligned with the IP value.
		// Its enable twin is pinned to the same north and east edges, so visibility alone decides
		// which one shows. The LAN pair starts from the HAL's current LAN state.
		theLayout.putConstraint(N, mBtnDisableLAN, SpringLayoutHelper.VERTSPACESPRING, S, lipl);
		theLayout.putConstraint(E, mBtnDisableLAN, 0, E, mLANIP);
		theLayout.putConstraint(N, mBtnEnableLAN, 0, N, mBtnDisableLAN);
		theLayout.putConstraint(E, mBtnEnableLAN, 0, E, mBtnDisableLAN);
		if(HAL.getInstance().isLANEnabled())
			mBtnEnableLAN.setVisible(false);
		else
			mBtnDisableLAN.setVisible(false);
		
		JLabel wlan = new JLabel(rb.getString("fctrlWLAN"));
		thePanel.add(wlan);
		cons = theLayout.getConstraints(wlan);
		cons.setX(SpringLayoutHelper.HORZBORDERSPRING);
		// Both LAN buttons share one position, so the WLAN heading lands in the same place
		// whichever of them is visible.
		theLayout.putConstraint(N, wlan,
			SpringLayoutHelper.mulSpring(SpringLayoutHelper.VERTSPACESPRING, 2), S, mBtnEnableLAN);

		cmps[0] = wmacl;
		cmps[1] = mWLANMAC;
		thePanel.add(wmacl);
		thePanel.add(mWLANMAC);
		cons = theLayout.getConstraints(wmacl);
		cons.setX(SpringLayoutHelper.mulSpring(SpringLayoutHelper.HORZBORDERSPRING, 2));
		theLayout.putConstraint(N, wmacl, SpringLayoutHelper.VERTSPACESPRING, S, wlan);

		rect = SpringLayoutHelper.layoutHorizontally(theLayout, cmps, 2, true);
		cmps[0] = wapl;
		cmps[1] = mWLANAP;
		thePanel.add(wapl);
		thePanel.add(mWLANAP);
		cons = theLayout.getConstraints(wapl);
		cons.setX(SpringLayoutHelper.mulSpring(SpringLayoutHelper.HORZBORDERSPRING, 2));
		cons.setY(Spring.sum(Spring.constant((int)rect.getMaxY()),
			SpringLayoutHelper.VERTSPACESPRING));

		rect = SpringLayoutHelper.layoutHorizontally(theLayout, cmps, 2, true);
		cmps[0] = wipl;
		cmps[1] = mWLANIP;
		thePanel.add(wipl);
		thePanel.add(mWLANIP);
		cons = theLayout.getConstraints(wipl);
		cons.setX(SpringLayoutHelper.mulSpring(SpringLayoutHelper.HORZBORDERSPRING, 2));
		cons.setY(Spring.sum(Spring.constant((int)rect.getMaxY()),
			SpringLayoutHelper.VERTSPACESPRING));
		
		rect = SpringLayoutHelper.layoutHorizontally(theLayout, cmps, 2, true);

		theLayout.putConstraint(N, mBtnDisableWLAN, SpringLayoutHelper.VERTSPACESPRING, S, wipl);
		theLayout.putConstraint(E, mBtnDisableWLAN, 0, E, mWLANIP);
		theLayout.putConstraint(N, mBtnEnableWLAN, 0, N, mBtnDisableWLAN);
		theLayout.putConstraint(E, mBtnEnableWLAN, 0, E, mBtnDisableWLAN);
		// WLAN starts with the disable button hidden, and below both WLAN buttons are disabled, so
		// the visible enable button cannot be clicked.
		mBtnDisableWLAN.setVisible(false);
		
		// The width is the last row's right edge plus a border, and the height reaches below the
		// WLAN buttons plus a border.
		cons = theLayout.getConstraints(thePanel);
		cons.setConstraint(E,
			Spring.sum(Spring.constant((int)rect.getMaxX()), SpringLayoutHelper.HORZBORDERSPRING));
		cons.setConstraint(S, Spring.sum(theLayout.getConstraint(S, mBtnEnableWLAN),
			SpringLayoutHelper.VERTBORDERSPRING));
			
		mBtnEnableWLAN.setEnabled(false);
		mBtnDisableWLAN.setEnabled(false);
		
		thePanel.setBorder(BorderFactory.createRaisedBevelBorder());
		return thePanel;
	}
	
	/**
	 * Places the info panel at (25, 25) and stacks the two graphs to its right. Each graph is
	 * (ipheight - 6) / 2 tall. The temperature graph's top is at 25 and the battery graph's bottom
	 * is tied to the panel's bottom. So a 400 px panel yields two 197 px graphs with a 6 px gap
	 * between them.
	 */
	private void init()
	{
		SpringLayout theLayout = (SpringLayout)getLayout();
		JPanel ipanel = createInfoPanel();
		add(ipanel);
		SpringLayout.Constraints cons = theLayout.getConstraints(ipanel);
		cons.setX(Spring.constant(25));
		cons.setY(Spring.constant(25));
		
		// Read once here; the graph heights become constants and do not follow later changes to
		// the panel.
		int ipheight = cons.getHeight().getValue();

		mTempGraph = new TempGraphPanel();
		add(mTempGraph);
		cons = theLayout.getConstraints(mTempGraph);
		cons.setConstraint(SpringLayout.EAST, Spring.constant(50, 100, Integer.MAX_VALUE));
		cons.setHeight(Spring.constant((ipheight - 6) / 2));
		cons.setY(Spring.constant(25));
		theLayout.putConstraint(SpringLayout.WEST, mTempGraph, SpringLayoutHelper.HORZSPACESPRING,
			SpringLayout.EAST, ipanel);
		// Keeps the temperature graph 25 px inside the screen's right edge, matching the 25 px
		// left margin; the battery graph copies this edge below.
		theLayout.putConstraint(SpringLayout.EAST, mTempGraph, Spring.constant(-25),
			SpringLayout.EAST, this);
		
		mBattGraph = new BattGraphPanel();
		add(mBattGraph);
		cons = theLayout.getConstraints(mBattGraph);
		cons.setConstraint(SpringLayout.EAST, Spring.constant(50, 100, Integer.MAX_VALUE));
		cons.setHeight(Spring.constant((ipheight - 6) / 2));

		theLayout.putConstraint(SpringLayout.WEST, mBattGraph, SpringLayoutHelper.HORZSPACESPRING,
			SpringLayout.EAST, ipanel);
		theLayout.putConstraint(SpringLayout.EAST, mBattGraph, 0,
			SpringLayout.EAST, mTempGraph);
		theLayout.putConstraint(SpringLayout.SOUTH, mBattGraph, 0,
			SpringLayout.SOUTH, ipanel);
	}
	
	/**
	 * The argument is unused, because the graph reads the current value and log from the HAL when
	 * it paints. The repaint is skipped while the screen is hidden.
	 */
	public void tempChanged(long temp)
	{
		if(isVisible()) mTempGraph.repaint();
	}
	
	/**
	 * Same as tempChanged, for the battery graph; millivolts is unused.
	 */
	public void voltageChanged(long millivolts)
	{
		if(isVisible()) mBattGraph.repaint();
	}
	
	/**
	 * Subclasses call paintComponent here first to get the area inside the border, then shrink
	 * mPaintRect for axis labels and call drawTimeAxis. The fields are reused on every paint
	 * rather than reallocated.
	 */
	class GraphPanel extends JPanel
	{
		/**
		 * Reset from the bounds and insets on every paint, so subclasses can shrink it without the
		 * reductions adding up across repaints.
		 */
		protected Rectangle mPaintRect = new Rectangle();
		protected Insets mInsets = new Insets(0, 0, 0, 0);
		protected Font mCurValFont;
		protected Font mAxisLblFont;
		/**
		 * Height of a time label, measured by the subclasses from "12:34" in the axis font;
		 * drawTimeAxis writes labels into this strip under the plot.
		 */
		protected int mXAxisHeight = 0;
		protected Date mLblDate = new Date();
		/**
		 * Backing coordinates for the tick polygon; drawTimeAxis rewrites the polygon's points for
		 * every tick.
		 */
		private int mTickXCoords[] = new int[3];
		private int mTickYCoords[] = new int[3];
		private Polygon mTickPolygon;
		/**
		 * Last four plotted y values, a ring buffer for the running average in the subclasses'
		 * plot loops.
		 */
		protected int mYHistory[] = new int[4];
		
		protected GraphPanel()
		{
			super(null);
			mTickPolygon = new Polygon(mTickXCoords, mTickYCoords, 3);
			gpinit();
		}
		
		private void gpinit()
		{
			setBorder(BorderFactory.createLoweredBevelBorder());
		}
		
		/**
		 * Draws one label and one tick per step, from "from" up to but excluding "to". A time t
		 * maps to x = right edge - (to - t) / mspp, so "to" would land on the right edge. At 9000
		 * ms per pixel, a tick 90 s before "to" sits 10 px left of that edge. Labels are centred
		 * on x in the strip below the plot. Ticks are triangles with the apex 4 px above the plot
		 * bottom and the base 2 px below it, straddling the x-axis line.
		 */
		protected void drawTimeAxis(Graphics2D g2d, long from, long to, double mspp, long steps)
		{
			String label = "";
			TimeZone tz = PrefsHandler.getInstance().getTimeZone();
			DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT,
				PrefsHandler.getInstance().getLocale());
			FontMetrics fm = g2d.getFontMetrics(mAxisLblFont);
			Color oldc = g2d.getColor();
			Color myfg = FireCtrl.getInstance().isFullyArmed() ? Color.YELLOW : Color.RED;
			for(long t = from; t < to; t += steps)
			{
				g2d.setColor(myfg);
				// DateFormat uses the JVM default zone, so adding the preferred zone's offset and
				// subtracting the default zone's offset makes the label show the preferred zone's
				// local time.
				mLblDate.setTime(t + tz.getOffset(t) - TimeZone.getDefault().getOffset(t));
				label = df.format(mLblDate);
				// Only the text before the first space is kept, dropping any suffix the locale's
				// short format appends.
				int spcidx = label.indexOf(" ");
				if(spcidx >= 0)
				{
					label = label.substring(0, spcidx);
				}

				int x = (int)(mPaintRect.x + mPaintRect.width - (to - t) / mspp);
				Rectangle2D rect = fm.getStringBounds(label, g2d);
				g2d.drawString(label,
					x - (int)(rect.getWidth() / 2.0),
					mPaintRect.y + mPaintRect.height + mXAxisHeight - 2);
						
				g2d.setColor(Color.DARK_GRAY);
				mTickPolygon.xpoints[0] = x;
				mTickPolygon.xpoints[1] = x - 3;
				mTickPolygon.xpoints[2] = x + 3;
				mTickPolygon.ypoints[0] = mPaintRect.y + mPaintRect.height - 4;
				mTickPolygon.ypoints[1] = mTickPolygon.ypoints[0] + 6;
				mTickPolygon.ypoints[2] = mTickPolygon.ypoints[1];
				g2d.fill(mTickPolygon);
			}
			g2d.setColor(oldc);
		}
		
		/**
		 * The fonts are derived once, on the first paint: 12 pt bold for the axes and 48 pt bold
		 * for the current value. Testing only mCurValFont is enough because both fonts are set
		 * together.
		 */
		public void paintComponent(Graphics g)
		{
			getBounds(mPaintRect);
			getInsets(mInsets);
			mPaintRect.setBounds(mInsets.left, mInsets.top,
				mPaintRect.width - mInsets.left - mInsets.right,
				mPaintRect.height - mInsets.top - mInsets.bottom);
			if(mCurValFont == null)
			{
				mAxisLblFont = getFont().deriveFont(Font.BOLD, 12.0f);
				mCurValFont = getFont().deriveFont(Font.BOLD, 48.0f);
			}
		}
	}

	class BattGraphPanel extends GraphPanel
	{
		protected BattGraphPanel()
		{
			super();
			bginit();
		}
		
		private void bginit()
		{
		}

		/**
		 * With fewer than two log entries only the current value is drawn. Otherwise the method
		 * finds the value range and oldest timestamp, pads the range by 0.5 V, and draws a grid
		 * line per whole volt. It then narrows the plot for the label column and draws the time
		 * axis, the axes and the smoothed history line. The current value goes top-right last.
		 */
		public void paintComponent(Graphics g)
		{
			super.paintComponent(g);
			Graphics2D g2d = (Graphics2D)g;
			Color fg = g2d.getColor();
			// Foreground is yellow while FireCtrl reports fully armed, red otherwise; drawTimeAxis
			// picks its colour the same way.
			Color fgcolor = FireCtrl.getInstance().isFullyArmed() ? Color.YELLOW : Color.RED;
			g2d.setColor(fgcolor);
			HAL hal = HAL.getInstance();
			long voltage = hal.getCurrentVoltage();
			List<HAL.Value> tlog = hal.getVoltageLog();
			String vstr = mDecimalFormatter.format(voltage / 1000.0) + "V";
			
			if(tlog.size() > 1)
			{
				long minval = Long.MAX_VALUE;
				long maxval = Long.MIN_VALUE;
				long now = System.currentTimeMillis();
				long nowns = SSSTimer.getCurrentNanos();
				long nownsinms = nowns / 1000000L;
				// Starts at Long.MAX_VALUE so the scan finds the smallest timestamp in the log.
				long mintime = minval;
				for(int i = tlog.size() - 1; i >= 0; --i)
				{
					HAL.Value value = tlog.get(i);
					
					if(value.what > maxval)
					{
						maxval = value.what;
					}
					if(value.what < minval)
					{
						minval = value.what;
					}
					
					if(value.when < mintime)
					{
						mintime = value.when;
					}
				}
				// Example: readings from 11800 to 12300 mV give the range 11300..12800 and a
				// valrange of 1501. minval is clamped at 0 so the scale never goes negative.
				maxval += 500L;	// Add 0.5 V
				minval -= 500L;	// Sub 0.5 V
				if(minval < 0L)
				{
					minval = 0L;
				}
				// Log timestamps are on the SSSTimer clock in milliseconds, so ages are measured
				// against nownsinms; now is used only to turn them into wall-clock time. The +1
				// keeps duration, and therefore mspp, above zero.
				double duration = (double)(nownsinms - mintime + 1L);
				long valrange = maxval - minval + 1L;
				int w = 0;
				int lastx = -1;
				int lasty = -1;
				String label = "";
				
				g2d.setFont(mAxisLblFont);
				FontMetrics fm = g2d.getFontMetrics(mAxisLblFont);
				Rectangle2D rect = fm.getStringBounds("12:34", g);
				// The time-label strip is removed from the bottom of the plot before the grid is
				// placed.
				mXAxisHeight = (int)rect.getHeight();
				mPaintRect.setBounds(mPaintRect.x, mPaintRect.y,
					mPaintRect.width, mPaintRect.height - mXAxisHeight);
				
				// yval starts at maxval - 1, is rounded down to a whole volt, and then steps down
				// one volt per pass. With 11300..12800 it gives 12000, labelled "12" at 1 -
				// 700/1501 ≈ 0.53 of the height; then 11000 ends the loop. A volt within 100 mV
				// above minval gets no line.
				for(int i = 0, yval = (int)(maxval - 1L); yval > minval; ++i)
				{
					yval -= yval % 1000;	// Find next full integer
					if(yval > minval + 100)
					{
						label = Integer.toString(yval / 1000);
						double part = 1.0 - (double)(yval - minval) / (double)valrange;
						int y = (int)(mPaintRect.y + mPaintRect.height * part);
						
						g2d.setColor(Color.LIGHT_GRAY);
						g2d.drawLine(mPaintRect.x + 2, y,
							mPaintRect.x + mPaintRect.width - 5, y);

						g2d.setColor(fgcolor);
						g2d.drawString(label, mPaintRect.x + 2, y - 1);
						
						rect = fm.getStringBounds(label, g);
						
						w = Math.max(w, (int)rect.getWidth());
					}
					yval -= 1000;	// step down to the next lower volt
				}
				// w is the widest label plus 5 px. The plot moves right by w and loses 5 px more
				// on the right. The labels were drawn at the old left edge, so they end up in this
				// margin.
				w += 5;
				mPaintRect.setBounds(mPaintRect.x + w, mPaintRect.y,
					mPaintRect.width - w - 5, mPaintRect.height);
				// Computed after narrowing, so the oldest point maps to the plot's left edge; 45
				// minutes over 300 px gives 9000 ms per pixel.
				double mspp = duration / mPaintRect.width;	// Milliseconds per pixel
				
				DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT,
					PrefsHandler.getInstance().getLocale());

				// nownsinms-mintime is number of milliseconds from now to the oldest data point

				g2d.setColor(fgcolor);
				Calendar cal = Calendar.getInstance();
				cal.setTimeZone(PrefsHandler.getInstance().getTimeZone());
				// Wall-clock time of the oldest point in the preferred zone; the first tick is
				// rounded up from here.
				cal.setTimeInMillis(now - (nownsinms-mintime+1L));
				
				// Tick spacing follows the span: 30 minutes above 90 minutes, 10 above 10, and 1
				// above 1. The start is rounded up to a full minute, then to the step. For
				// example, 14:07:20 in a 45-minute span moves 40 s to 14:08:00, then 2 minutes to
				// 14:10, giving ticks at 14:10, 14:20 and onward before now.
				if(duration > 90 * 60000.0)		// 90 min
				{
					if(cal.get(Calendar.SECOND) != 0)
					{
						cal.add(Calendar.SECOND, 60 - cal.get(Calendar.SECOND));	// Round to next full minute
					}
					if(cal.get(Calendar.MINUTE) % 30 != 0)
					{
						cal.add(Calendar.MINUTE, 30 - cal.get(Calendar.MINUTE) % 30);
					}
					drawTimeAxis(g2d, cal.getTimeInMillis(), now, mspp, 30*60000L);		// 30*60000L
				}
				else if(duration > 10.0 * 60000.0)	// 10 min
				{
					if(cal.get(Calendar.SECOND) != 0)
					{
						cal.add(Calendar.SECOND, 60 - cal.get(Calendar.SECOND));	// Round to next full minute
					}
					if(cal.get(Calendar.MINUTE) % 10 != 0)
					{
						cal.add(Calendar.MINUTE, 10 - cal.get(Calendar.MINUTE) % 10);
					}
					drawTimeAxis(g2d, cal.getTimeInMillis(), now, mspp, 10*60000L);		// 10*60000L
				}
				else if(duration > 1.0 * 60000.0)	// 1 min
				{
					if(cal.get(Calendar.SECOND) != 0)
					{
						cal.add(Calendar.SECOND, 60 - cal.get(Calendar.SECOND));	// Round to next full minute
					}
					drawTimeAxis(g2d, cal.getTimeInMillis(), now, mspp, 60*1000L);		// 1*60000L
				}
				else
				{
					// Spans of a minute or less get no ticks, only the start time with seconds
					// (medium format) at the left under the plot.
					df = DateFormat.getTimeInstance(DateFormat.MEDIUM,
						PrefsHandler.getInstance().getLocale());
					mLblDate.setTime(now - (nownsinms-mintime+1L));
					label = df.format(mLblDate);
					int spcidx = label.indexOf(" ");
					if(spcidx >= 0)
					{
						label = label.substring(0, spcidx);
					}
					
					g2d.drawString(label, mPaintRect.x,
						mPaintRect.y + mPaintRect.height + mXAxisHeight - 2);
				}
	
				// The axes are inset 5 px, and the x axis sits 5 px above the plot bottom.
				g2d.setColor(Color.BLACK);
				g2d.drawLine(mPaintRect.x, mPaintRect.y + 5,
					mPaintRect.x, mPaintRect.y + mPaintRect.height - 5);
				g2d.drawLine(mPaintRect.x,
					mPaintRect.y + mPaintRect.height - 5,
					mPaintRect.x + mPaintRect.width,
					mPaintRect.y + mPaintRect.height - 5);
	
				g2d.setColor(fgcolor);
				// yacc is the sum of the four y values in mYHistory. The first point fills all
				// four slots, so yacc starts at 4y. Each later point replaces the oldest slot and
				// is drawn at yacc / 4, so history 100,100,100,100 plus a new 104 draws at 101.
				// The last point is drawn unsmoothed so the line ends at the latest reading, and x
				// is never smoothed.
				int yacc = 0;
				int yidx = 0;
				int MAXI = tlog.size() - 1;
				for(int i = 0; i <= MAXI; ++i)
				{
					HAL.Value value = tlog.get(i);
					double part = 1.0 - (double)(value.what - minval) / (double)valrange;
					int y = (int)(mPaintRect.y + mPaintRect.height * part);
					int x = (int)(mPaintRect.x + mPaintRect.width - (nownsinms-value.when) / mspp);
					// For the first point lastx and lasty are set to the point itself, so its
					// segment has zero length.
					if(lastx < 0)
					{
						lastx = x;
						lasty = y;
						mYHistory[3] = mYHistory[2] = mYHistory[1] = mYHistory[0] = y;
						yacc = y << 2;
						yidx = 0;
					}
					if(i < MAXI)
					{
						yacc += (y - mYHistory[yidx]);
						mYHistory[yidx] = y;
						y = yacc >> 2;
						yidx = (yidx + 1) & 3;
					}
					g.drawLine(lastx, lasty, x, y);
					lastx = x;
					lasty = y;
				}
			}
			g2d.setFont(mCurValFont);
			g2d.setColor(fgcolor);
			FontMetrics fm = g2d.getFontMetrics(mCurValFont);
			Rectangle2D rect = fm.getStringBounds(vstr, g);
			// Right-aligned at the top of the plot area; with fewer than two entries that area is
			// still the full inner rectangle.
			g2d.drawString(vstr, (int)(mPaintRect.x + mPaintRect.width - rect.getWidth()),
				(int)(mPaintRect.y + rect.getHeight()));
			
			g2d.setColor(fg);
		}
	}
	
	class TempGraphPanel extends GraphPanel
	{
		protected TempGraphPanel()
		{
			super();
			tginit();
		}
		
		private void tginit()
		{
		}

		/**
		 * Values are hundredths of a degree Celsius, converted to Fahrenheit when the preference
		 * asks. Unlike the battery graph, the range is padded by 2 degrees and the span starts at
		 * the first entry's timestamp. Grid lines are one per degree but skipped when crowded, and
		 * the current value sits near the bottom-right.
		 */
		public void paintComponent(Graphics g)
		{
			super.paintComponent(g);
			Graphics2D g2d = (Graphics2D)g;
			Color fg = g2d.getColor();
			Color fgcolor = FireCtrl.getInstance().isFullyArmed() ? Color.YELLOW : Color.RED;
			g2d.setColor(fgcolor);
			HAL hal = HAL.getInstance();
			double temp = hal.getCurrentTemp();
			List<HAL.Value> tlog = hal.getTempLog();
			PrefsHandler ph = PrefsHandler.getInstance();
			boolean celcius = ph.getTempUnit() == PrefsHandler.TEMP_UNIT_CELCIUS;
			
			if(!celcius)
			{
				// Fahrenheit in hundredths is 9C/5 + 3200, so 2150 (21.50 °C) becomes 7070 and
				// prints as "70.7F".
				temp = (long)((9.0 * temp) / 5.0 + 3200.0);	// F
			}
			String tstr = mDecimalFormatter.format(temp / 100.0) + (celcius ? "C" : "F");
			
			if(tlog.size() > 1)
			{
				long minval = Long.MAX_VALUE;
				long maxval = Long.MIN_VALUE;
				long now = System.currentTimeMillis();
				long nowns = SSSTimer.getCurrentNanos();
				long nownsinms = nowns / 1000000L;
				// The oldest time is taken from the first entry rather than scanned, so the log's
				// order decides the span.
				long mintime = tlog.get(0).when;
				for(int i = tlog.size() - 1; i >= 0; --i)
				{
					HAL.Value value = tlog.get(i);
					
					if(value.what > maxval)
					{
						maxval = value.what;
					}
					if(value.what < minval)
					{
						minval = value.what;
					}
				}
				// Converted after the scan; the formula is increasing, so the extremes stay
				// extremes.
				if(!celcius)
				{
					maxval = (long)((9.0 * maxval) / 5.0 + 3200.0);	// F
					minval = (long)((9.0 * minval) / 5.0 + 3200.0);	// F
				}
				maxval += 200L;		// 2 Add degrees
				minval -= 200L;		// 2 Sub degrees
				if(minval < 0L) minval = 0L;
				double duration = (double)(nownsinms - mintime + 1L);
				int w = 0;
				int lastx = -1;
				int lasty = -1;
				String label = "";
				
				g2d.setFont(mAxisLblFont);
				FontMetrics fm = g2d.getFontMetrics(mAxisLblFont);
				Rectangle2D rect = fm.getStringBounds("12:34", g);
				mXAxisHeight = (int)rect.getHeight();
				int minrowheight = mXAxisHeight;
				mPaintRect.setBounds(mPaintRect.x, mPaintRect.y,
					mPaintRect.width, mPaintRect.height - mXAxisHeight);
				// yval is rounded down to a whole degree and drawn. The decrement then lets the
				// next pass round to the degree below, so maxval 2550 gives 2500, 2400 and so on.
				// The loop runs while yval exceeds minval by more than 99.
				for(int i = 0, yval = (int)(maxval - 1L); yval > minval + 99L; ++i, --yval)
				{
					yval -= yval % 100;	// Find next full degree
					label = Integer.toString(yval / 100);
					double part = 1.0 - (double)(yval - minval) / (double)(maxval - minval);
					int y = (int)(mPaintRect.y + mPaintRect.height * part);
					
					// y grows downward. A line closer than one label height to the last drawn line
					// is skipped so labels do not overlap. The plot loop still resets lasty,
					// because lastx remains -1.
					if(lasty > 0 && y - lasty < minrowheight)
					{
						continue;
					}
					lasty = y;
					
					g2d.setColor(Color.LIGHT_GRAY);
					g2d.drawLine(mPaintRect.x + 2, y,
						mPaintRect.x + mPaintRect.width - 5, y);

					if(yval % 5 == 0)
					{
						g2d.setColor(fgcolor);
						g2d.drawString(label, mPaintRect.x + 2, y - 1);
					}
					
					rect = fm.getStringBounds(label, g);
					
					w = Math.max(w, (int)rect.getWidth());
				}
				w += 5;
				mPaintRect.setBounds(mPaintRect.x + w, mPaintRect.y,
					mPaintRect.width - w - 5, mPaintRect.height);
				double mspp = duration / mPaintRect.width;	// Milliseconds per pixel
				
				DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT,
					PrefsHandler.getInstance().getLocale());

				// nownsinms-mintime is number of milliseconds from now to the oldest data point

				g2d.setColor(fgcolor);
				Calendar cal = Calendar.getInstance();
				cal.setTimeZone(PrefsHandler.getInstance().getTimeZone());
				cal.setTimeInMillis(now - (nownsinms-mintime+1L));
				
				if(duration > 90 * 60000.0)		// 90 min
				{
					if(cal.get(Calendar.SECOND) != 0)
					{
						cal.add(Calendar.SECOND, 60 - cal.get(Calendar.SECOND));	// Round to next full minute
					}
					if(cal.get(Calendar.MINUTE) % 30 != 0)
					{
						cal.add(Calendar.MINUTE, 30 - cal.get(Calendar.MINUTE) % 30);
					}
					drawTimeAxis(g2d, cal.getTimeInMillis(), now, mspp, 30*60000L);		// 30*60000L
				}
				else if(duration > 10.0 * 60000.0)	// 10 min
				{
					if(cal.get(Calendar.SECOND) != 0)
					{
						cal.add(Calendar.SECOND, 60 - cal.get(Calendar.SECOND));	// Round to next full minute
					}
					if(cal.get(Calendar.MINUTE) % 10 != 0)
					{
						cal.add(Calendar.MINUTE, 10 - cal.get(Calendar.MINUTE) % 10);
					}
					drawTimeAxis(g2d, cal.getTimeInMillis(), now, mspp, 10*60000L);		// 10*60000L
				}
				else if(duration > 1.0 * 60000.0)	// 1 min
				{
					if(cal.get(Calendar.SECOND) != 0)
					{
						cal.add(Calendar.SECOND, 60 - cal.get(Calendar.SECOND));	// Round to next full minute
					}
					drawTimeAxis(g2d, cal.getTimeInMillis(), now, mspp, 60*1000L);		// 1*60000L
				}
				else
				{
					df = DateFormat.getTimeInstance(DateFormat.MEDIUM,
						PrefsHandler.getInstance().getLocale());
					mLblDate.setTime(now - (nownsinms-mintime+1L));
					label = df.format(mLblDate);
					int spcidx = label.indexOf(" ");
					if(spcidx >= 0)
					{
						label = label.substring(0, spcidx);
					}
					
					g2d.drawString(label, mPaintRect.x,
						mPaintRect.y + mPaintRect.height + mXAxisHeight - 2);
				}
	
				g2d.setColor(Color.BLACK);
				g2d.drawLine(mPaintRect.x, mPaintRect.y + 5,
					mPaintRect.x, mPaintRect.y + mPaintRect.height - 5);
				g2d.drawLine(mPaintRect.x,
					mPaintRect.y + mPaintRect.height - 5,
					mPaintRect.x + mPaintRect.width,
					mPaintRect.y + mPaintRect.height - 5);
	
				g2d.setColor(fgcolor);
				int yacc = 0;	// Running average
				int yidx = 0;
				int MAXI = tlog.size() - 1;
				for(int i = 0; i <= MAXI; ++i)
				{
					HAL.Value value = tlog.get(i);
					if(!celcius)
					{
						temp = (long)((9.0 * value.what) / 5.0 + 3200.0);	// F
					}
					else
					{
						temp = value.what;
					}
					// Each logged value is converted to the chosen unit before scaling, matching
					// minval and maxval.
					double part = 1.0 - (temp - minval) / (double)(maxval - minval);
					int y = (int)(mPaintRect.y + mPaintRect.height * part);
					int x = (int)(mPaintRect.x + mPaintRect.width - (nownsinms-value.when) / mspp);
					if(lastx < 0)
					{
						lastx = x;
						lasty = y;
						mYHistory[3] = mYHistory[2] = mYHistory[1] = mYHistory[0] = y;
						yacc = y << 2;
						yidx = 0;
					}
					if(i < MAXI)
					{
						yacc += (y - mYHistory[yidx]);
						mYHistory[yidx] = y;
						y = yacc >> 2;	// (yacc / 4)
						yidx = (yidx + 1) & 3;
					}
					g.drawLine(lastx, lasty, x, y);
					lastx = x;
					lasty = y;
				}
			}
			g2d.setFont(mCurValFont);
			g2d.setColor(fgcolor);
			FontMetrics fm = g2d.getFontMetrics(mCurValFont);
			Rectangle2D rect = fm.getStringBounds(tstr, g);
			// Right-aligned, with its baseline 15 px above the bottom of the plot area.
			g2d.drawString(tstr, (int)(mPaintRect.x + mPaintRect.width - rect.getWidth()),
				mPaintRect.y + mPaintRect.height - 15);
			
			g2d.setColor(fg);
		}
	}
}
