/*
 * Draws the 800x48 header strip of the user interface: a row of 40x40 icon buttons and a title
 * label over a background image, and turns button presses into menu states. actionPerformed maps
 * each press either to a call on the screen currently shown or to setMenuState. setMenuState hides
 * every button, then repositions and shows the subset for the new state, tells the content panel
 * to switch view and finally records the state in mCurState. The constructor must run init before
 * the first setMenuState, because hiding and positioning dereference the buttons that init
 * creates. Public setters let other code enable or disable firework actions, and the write-type
 * actions are also gated on the write feature of the FireCtrl instance.
 */
package se.quamedex.firectrl.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Spring;
import javax.swing.SpringLayout;

import se.quamedex.firectrl.GUI;
import se.quamedex.firectrl.SystemLog;
import se.quamedex.firectrl.firework.FireCtrl;
import se.quamedex.firectrl.hal.HAL;
import se.quamedex.firectrl.ui.screens.ScreenInterface;
import se.quamedex.util.ui.SpringLayoutHelper;

/**
 * Panel placed at the top of the screen. It is its own ActionListener, so one handler dispatches
 * on the event source for every button.
 */
@SuppressWarnings("serial")
public class HeaderPanel extends JPanel implements ActionListener {
	
	/**
	 * Menu states are plain ints grouped by hundreds: 1 for the main menu, 1xx for firework
	 * screens, 2xx for settings, 3xx for system information and 99x for special modes. The same
	 * value is passed to the content panel to choose its screen.
	 */
	public static final int MSTATE_MAIN = 1;
	
	public static final int MSTATE_FWK_BROWSE = 100;
	public static final int MSTATE_FWK_ADD = 110;
	public static final int MSTATE_FWK_EDIT = 120;
	public static final int MSTATE_FWK_PODS = 130;
	public static final int MSTATE_FWK_SHOOT = 140;
	public static final int MSTATE_FWK_DOWNLOAD = 150;
	public static final int MSTATE_FWK_EXTMOUNT = 160;
	/**
	 * actionPerformed never selects this state, so it is entered only through a direct
	 * setMenuState call.
	 */
	public static final int MSTATE_FWK_INFO = 170;
	
	public static final int MSTATE_SETTINGS = 200;
	/**
	 * Reached by pressing the settings button five times within four seconds. setMenuState has no
	 * layout branch for it, so the buttons keep their previous positions and visibility while the
	 * state is still forwarded and stored.
	 */
	public static final int MSTATE_SETTINGS_SECRET = 201;
	public static final int MSTATE_SETTINGS_GENERAL = 210;
	public static final int MSTATE_SETTINGS_LOCALE = 220;
	public static final int MSTATE_SETTINGS_DISPLAY = 230;
	public static final int MSTATE_SETTINGS_SOUND = 240;
	public static final int MSTATE_SETTINGS_NETWORK = 250;
	public static final int MSTATE_SETTINGS_RADIO = 260;
	public static final int MSTATE_SYSINFO = 300;
	/**
	 * No branch in setMenuState matches this state or MSTATE_SYSINFO_BATT, so setting either one
	 * only forwards the value to the content panel and stores it.
	 */
	public static final int MSTATE_SYSINFO_TEMP = 310;
	public static final int MSTATE_SYSINFO_BATT = 330;
	public static final int MSTATE_SYSINFO_LOGS = 350;
	
	/**
	 * Special states: shutdown shows the shutdown button next to home, while serial programming
	 * shows home alone.
	 */
	public static final int MSTATE_SERIAL_PROGRAMMING = 998;
	public static final int MSTATE_SHUTDOWN = 999;
	
	/**
	 * Panel size in pixels. init pins the layout to these values, and paintComponent scales the
	 * background image to them.
	 */
	public static final int HEIGHT = 48;
	public static final int WIDTH = 800;
	
	/**
	 * Background image, loaded on the first paint and reused by later paints.
	 */
	private Image mBgImage;
	
	// Buttons which are used for various menu views.
	private JButton mBtnHome, mBtnFwkBrowse, mBtnFwkAdd, mBtnFwkDel, 
		mBtnFwkSaveAs, mBtnFwkEdit, mBtnFwkPods, mBtnFwkShoot, mBtnFwkDownload, mBtnFwkMountDrive,
		mBtnFwkPodsDiag, mBtnFwkPodsScan, mBtnFwkPodsTest;
	private JButton mBtnSettings, mBtnSettingsGeneral, mBtnSettingsLocale, mBtnSettingsDisplay, mBtnSettingsNetwork, mBtnSettingsSound, mBtnSettingsRadio;
	private JButton mBtnSysInfo, mBtnInfo, mBtnShutdown;
	
	// Undo and redo buttons, currently never shown.
	private JButton mBtnUndo, mBtnRedo;
	
	
	// The title label can be used to show the currently selected firework name or a menu caption.
	private JLabel mTitleLabel;
	
	// Press times (ms) of the system details and settings buttons, used to detect five presses within four seconds.
	private ArrayList<Long> mSysDetailPresses = new ArrayList<Long>(5);
	/**
	 * Each list holds the press times of the last four presses. The constructor seeds both lists
	 * with zeros, so early presses can never look recent.
	 */
	private ArrayList<Long> mSettingsPresses = new ArrayList<Long>(5);
	
	// The current state of the menu and header buttons determines which kind of menu will be displayed.
	private int mCurState = 0;
	
	// A private reference to the main gui instance.
	private GUI mGUI;
	/**
	 * Required collaborator: the constructor rejects null because several enabling checks query
	 * its write feature.
	 */
	private FireCtrl mFireCtrl;
	/**
	 * Hardware layer, queried only for whether LAN is enabled when the browse menu is shown.
	 */
	private HAL mHAL;
	
	/**
	 * Creates the buttons and layout, enters the main menu and seeds the press-time lists. Because
	 * mCurState starts at 0, which no MSTATE constant uses, the first setMenuState(MSTATE_MAIN) is
	 * never skipped as a no-op.
	 */
	protected HeaderPanel(GUI gui, FireCtrl firectrl, HAL hal) {
		
		if (firectrl == null) {
			throw new NullPointerException();
		}
		mGUI = gui;
		mFireCtrl = firectrl;
		mHAL = hal;
		
		this.setSize(WIDTH, HEIGHT);
		// init must come before setMenuState, which hides and positions the buttons created here.
		init();
		
		// mGUI is already set at this point, so this call also asks the content panel to show the
		// main screen if the static content panel exists yet.
		setMenuState(MSTATE_MAIN);
		// Fill stored button press queues.
		mSysDetailPresses.add(0L);
		mSysDetailPresses.add(0L);
		mSysDetailPresses.add(0L);
		mSysDetailPresses.add(0L);
		mSettingsPresses.add(0L);
		mSettingsPresses.add(0L);
		mSettingsPresses.add(0L);
		mSettingsPresses.add(0L);
	}
	
	/**
	 * Dispatches a button press. Navigation buttons change the menu state, and action buttons call
	 * the matching method on the screen currently shown. A source matched by no branch, such as
	 * the undo or redo button, does nothing.
	 */
	@Override
	public void actionPerformed(ActionEvent event) {
		
		Object source = event.getSource();
		// This is checked on every press, so while a screen resists change it blocks both
		// navigation and its own action buttons.
		ScreenInterface si = GUI.getContentPanel().getCurrentScreen();
		
		// If the currently displayed subpanel so wishes, don't allow navigation away from it.
		if (si.resistsChange()) {
			return;
		}
		
		if (source == mBtnHome) {
			setMenuState(MSTATE_MAIN);
		} else if (source == mBtnFwkAdd) {
			// The title is set before the state change, so the label already has its text when
			// setMenuState makes it visible.
			setLabelText(ResourceBundle.getBundle("FireCtrl", Locale.getDefault()).getString("fctrlAddFirework"));
			setMenuState(MSTATE_FWK_ADD);
		} else if (source == mBtnFwkBrowse) {
			setMenuState(MSTATE_FWK_BROWSE);
		} else if (source == mBtnFwkDel) {
			// Delete, save-as, info and the pod buttons leave the menu state alone; the current
			// screen handles them.
			si.doDelete();
		} else if (source == mBtnFwkEdit) {
			// The edit, pods and shoot states show the name of the current firework from FireCtrl
			// as the title.
			setLabelText(mFireCtrl.getFirework().getName());
			setMenuState(MSTATE_FWK_EDIT);
		} else if (source == mBtnFwkPods) {
			setLabelText(mFireCtrl.getFirework().getName());
			setMenuState(MSTATE_FWK_PODS);
		} else if (source == mBtnFwkSaveAs) {
			si.doSaveAs();
		} else if (source == mBtnFwkShoot) {
			setLabelText(mFireCtrl.getFirework().getName());
			setMenuState(MSTATE_FWK_SHOOT);
		} else if (source == mBtnFwkDownload) {
			setLabelText(ResourceBundle.getBundle("FireCtrl", Locale.getDefault()).getString("fctrlDownloadFirework"));
			setMenuState(MSTATE_FWK_DOWNLOAD);
		} else if (source == mBtnFwkMountDrive) {
			setLabelText(ResourceBundle.getBundle("FireCtrl", Locale.getDefault()).getString("fctrlCopyExternalFirework"));
			setMenuState(MSTATE_FWK_EXTMOUNT);
		} else if (source == mBtnInfo) {
			si.doInfo();
		} else if (source == mBtnFwkPodsDiag) {
			si.doPodDiag();
		} else if (source == mBtnFwkPodsScan) {
			si.doPodScan();
		} else if (source == mBtnFwkPodsTest) {
			si.doPodTest();
		} else if (source == mBtnSettings) {
			
			// Taking the oldest of the four stored times gives the press from four presses back.
			// If it lies within 4000 ms of now, five presses fell inside four seconds. Example:
			// presses at 1000, 1800, 2500, 3300 and 4200 ms leave 1000 as the oldest at the fifth
			// press; 4200 - 1000 = 3200 < 4000, so the hidden state is chosen. With the seeded
			// zeros, currentTime - 0 stays far above 4000 until four real presses are stored.
			long previousTime = mSettingsPresses.remove(0);
			long currentTime = System.currentTimeMillis();
			mSettingsPresses.add(currentTime);
			
			// The list is updated before this test, so a fast sixth press compares against the
			// second press, and so on. Pressing on keeps picking the hidden state while that rate
			// holds.
			if (currentTime - previousTime < 4000) {
				setMenuState(MSTATE_SETTINGS_SECRET);
			} else {
				setMenuState(MSTATE_SETTINGS);
			}
		} else if (source == mBtnSettingsDisplay) {
			setMenuState(MSTATE_SETTINGS_DISPLAY);
		} else if (source == mBtnSettingsLocale) {
			setMenuState(MSTATE_SETTINGS_LOCALE);
		} else if (source == mBtnSettingsNetwork) {
			setMenuState(MSTATE_SETTINGS_NETWORK);
		} else if (source == mBtnSettingsGeneral) {
			setMenuState(MSTATE_SETTINGS_GENERAL);
		} else if (source == mBtnSettingsSound) {
			setMenuState(MSTATE_SETTINGS_SOUND);
		} else if (source == mBtnSettingsNetwork) {
			setMenuState(MSTATE_SETTINGS_NETWORK);
		} else if (source == mBtnSettingsRadio) {
			setMenuState(MSTATE_SETTINGS_RADIO);
		} else if (source == mBtnSysInfo) {
			
			// Same five-presses-in-four-seconds rule as the settings button, with its own time
			// list, choosing the log view instead of the overview.
			long previousTime = mSysDetailPresses.remove(0);
			long currentTime = System.currentTimeMillis();
			mSysDetailPresses.add(currentTime);
			
			if (currentTime - previousTime < 4000) {
				setMenuState(MSTATE_SYSINFO_LOGS);
			} else {
				setMenuState(MSTATE_SYSINFO);
			}
		} else if (source == mBtnShutdown) {
			setMenuState(MSTATE_SHUTDOWN);
		}
	}
	
	// Utility method to hide all header buttons.
	private void hideAllButtons() {
		
		// Firework buttons
		mBtnFwkBrowse.setVisible(false);
		// Every state branch in setMenuState starts with this hiding, so a button shows only when
		// that branch turns it on again. The home button is never hidden.
		mBtnFwkAdd.setVisible(false);
		mBtnFwkDel.setVisible(false);
		mBtnFwkEdit.setVisible(false);
		mBtnFwkPods.setVisible(false);
		mBtnFwkShoot.setVisible(false);
		mBtnFwkSaveAs.setVisible(false);
		mBtnFwkDownload.setVisible(false);
		mBtnFwkMountDrive.setVisible(false);
		
		// Pod submenu buttons
		mBtnFwkPodsDiag.setVisible(false);
		mBtnFwkPodsScan.setVisible(false);
		mBtnFwkPodsTest.setVisible(false);
		
		// System information buttons.
		mBtnSysInfo.setVisible(false);
		
		// Settings buttons
		mBtnSettings.setVisible(false);
		mBtnSettingsGeneral.setVisible(false);
		mBtnSettingsLocale.setVisible(false);
		mBtnSettingsDisplay.setVisible(false);
		mBtnSettingsNetwork.setVisible(false);
		mBtnSettingsSound.setVisible(false);
		mBtnSettingsRadio.setVisible(false);
		
		// Undo/Redo buttons, usually not used.
		mBtnUndo.setVisible(false);
		mBtnRedo.setVisible(false);
		
		// Various unconditionally & infrequently used buttons
		mBtnInfo.setVisible(false);
		mBtnShutdown.setVisible(false);
		
		// Titlelabel hidden by default
		mTitleLabel.setVisible(false);
	}
	
	// Initialize buttons and layout.
	private void init() {
		
		// SpringLayout lets each button take an absolute x per state. setMenuState later changes
		// only the x springs, while the y springs set here stay.
		SpringLayout sLay = new SpringLayout();
		this.setLayout(sLay);
		
		// The menu uses 40*40 buttons.
		Dimension buttonD = new Dimension(40, 40);
		// Only the home button and the title label go to the layout helper; every other button
		// gets its x from setMenuState.
		Component[] hlayComps = new Component[2];
		// Icons are looked up as classpath resources. A missing resource gives null, and the
		// button then stays a blank 40x40 button instead of failing.
		ClassLoader cl = this.getClass().getClassLoader();
		URL res = null;
		
		// MAIN BUTTON
		mBtnHome = new JButton("");
		res = cl.getResource("se/quamedex/firectrl/rsrc/home.gif");
		mBtnHome.setPreferredSize(buttonD);
		mBtnHome.addActionListener(this);
		if (res != null)
			mBtnHome.setIcon(new ImageIcon(res));
		add(mBtnHome);
		
		// FIREWORK BUTTONS
		mBtnFwkBrowse = new JButton("");
		res = cl.getResource("se/quamedex/firectrl/rsrc/fwkbrowse.gif");
		mBtnFwkBrowse.setPreferredSize(buttonD);
		mBtnFwkBrowse.addActionListener(this);
		if (res != null)
			mBtnFwkBrowse.setIcon(new ImageIcon(res));
		// Every button other than home starts hidden, and setMenuState decides which ones show.
		mBtnFwkBrowse.setVisible(false);
		add(mBtnFwkBrowse);
		
		// SETTINGS BUTTONS
		mBtnSettings = new JButton("");
		res = cl.getResource("se/quamedex/firectrl/rsrc/settings.gif");
		mBtnSettings.setPreferredSize(buttonD);
		mBtnSettings.addActionListener(this);
		if (res != null)
			mBtnSettings.setIcon(new ImageIcon(res));
		mBtnSettings.setVisible(false);
		add(mBtnSettings);
		
		// System Information buttons
		mBtnSysInfo = new JButton("");
		res = cl.getResource("se/quamedex/firectrl/rsrc/sysinfo.gif");
		mBtnSysInfo.setPreferredSize(buttonD);
		mBtnSysInfo.addActionListener(this);
		mBtnSysInfo.setVisible(false);
		if (res != null)
			mBtnSysInfo.setIcon(new ImageIcon(res));
		add(mBtnSysInfo);
		
		// FIREWORK BUTTONS INITIALIZED, But positions and visibility set when menu state is changed.
		mBtnFwkAdd = new JButton("");
		res = cl.getResource("se/quamedex/firectrl/rsrc/add.gif");
		mBtnFwkAdd.setPreferredSize(buttonD);
		mBtnFwkAdd.addActionListener(this);
		mBtnFwkAdd.setVisible(false);
		if (res != null)
			mBtnFwkAdd.setIcon(new ImageIcon(res));
		add(mBtnFwkAdd);
		
		mBtnFwkDel = new JButton("");
		res = cl.getResource("se/quamedex/firectrl/rsrc/trash.gif");
		mBtnFwkDel.setPreferredSize(buttonD);
		mBtnFwkDel.addActionListener(this);
		mBtnFwkDel.setVisible(false);
		if (res != null)
			mBtnFwkDel.setIcon(new ImageIcon(res));
		add(mBtnFwkDel);
		
		
		mBtnFwkEdit = new JButton("");
		res = cl.getResource("se/quamedex/firectrl/rsrc/fwk-edit.gif");
		mBtnFwkEdit.setPreferredSize(buttonD);
		mBtnFwkEdit.addActionListener(this);
		mBtnFwkEdit.setVisible(false);
		if (res != null)
			mBtnFwkEdit.setIcon(new ImageIcon(res));
		add(mBtnFwkEdit);
		
		mBtnFwkDownload = new JButton("");
		res = cl.getResource("se/quamedex/firectrl/rsrc/srvr_conn.png");
		mBtnFwkDownload.setPreferredSize(buttonD);
		mBtnFwkDownload.addActionListener(this);
		mBtnFwkDownload.setVisible(false);
		if (res != null)
			mBtnFwkDownload.setIcon(new ImageIcon(res));
		add(mBtnFwkDownload);
		
		
		mBtnFwkMountDrive = new JButton("");
		res = cl.getResource("se/quamedex/firectrl/rsrc/drive.png");
		mBtnFwkMountDrive.setPreferredSize(buttonD);
		mBtnFwkMountDrive.addActionListener(this);
		mBtnFwkMountDrive.setVisible(false);
		if (res != null)
			mBtnFwkMountDrive.setIcon(new ImageIcon(res));
		add(mBtnFwkMountDrive);
		
		mBtnFwkPods = new JButton("");
		res = cl.getResource("se/quamedex/firectrl/rsrc/fwk-test.gif");
		mBtnFwkPods.setPreferredSize(buttonD);
		mBtnFwkPods.addActionListener(this);
		mBtnFwkPods.setVisible(false);
		if (res != null)
			mBtnFwkPods.setIcon(new ImageIcon(res));
		add(mBtnFwkPods);
		
		// Pod testing submenu buttons
		mBtnFwkPodsDiag = new JButton("");
		res = cl.getResource("se/quamedex/firectrl/rsrc/doctor.png");
		mBtnFwkPodsDiag.setPreferredSize(buttonD);
		mBtnFwkPodsDiag.addActionListener(this);
		mBtnFwkPodsDiag.setVisible(false);
		if (res != null)
			mBtnFwkPodsDiag.setIcon(new ImageIcon(res));
		add(mBtnFwkPodsDiag);
		
		mBtnFwkPodsScan = new JButton("");
		res = cl.getResource("se/quamedex/firectrl/rsrc/refresh.gif");
		mBtnFwkPodsScan.setPreferredSize(buttonD);
		mBtnFwkPodsScan.addActionListener(this);
		mBtnFwkPodsScan.setVisible(false);
		if (res != null)
			mBtnFwkPodsScan.setIcon(new ImageIcon(res));
		add(mBtnFwkPodsScan);
		
		mBtnFwkPodsTest = new JButton("");
		res = cl.getResource("se/quamedex/firectrl/rsrc/fwk-test.gif");
		mBtnFwkPodsTest.setPreferredSize(buttonD);
		mBtnFwkPodsTest.addActionListener(this);
		mBtnFwkPodsTest.setVisible(false);
		if (res != null)
			mBtnFwkPodsTest.setIcon(new ImageIcon(res));
		add(mBtnFwkPodsTest);
		
		
		mBtnFwkShoot = new JButton("");
		res = cl.getResource("se/quamedex/firectrl/rsrc/fwk-shoot.gif");
		mBtnFwkShoot.setPreferredSize(buttonD);
		mBtnFwkShoot.addActionListener(this);
		mBtnFwkShoot.setVisible(false);
		if (res != null)
			mBtnFwkShoot.setIcon(new ImageIcon(res));
		add(mBtnFwkShoot);
		
		mBtnFwkSaveAs = new JButton("");
		res = cl.getResource("se/quamedex/firectrl/rsrc/saveas.png");
		mBtnFwkSaveAs.setPreferredSize(buttonD);
		mBtnFwkSaveAs.addActionListener(this);
		mBtnFwkSaveAs.setVisible(false);
		if (res != null)
			mBtnFwkSaveAs.setIcon(new ImageIcon(res));
		add(mBtnFwkSaveAs);
		
		// SETTINGS BUTTONS INITIALIZED, But positions and visibility set when menu state is changed.
		mBtnSettingsGeneral = new JButton("");
		res = cl.getResource("se/quamedex/firectrl/rsrc/fctrl32.gif");
		mBtnSettingsGeneral.setPreferredSize(buttonD);
		mBtnSettingsGeneral.addActionListener(this);
		mBtnSettingsGeneral.setVisible(false);
		if (res != null)
			mBtnSettingsGeneral.setIcon(new ImageIcon(res));
		add(mBtnSettingsGeneral);
		
		mBtnSettingsLocale = new JButton("");
		res = cl.getResource("se/quamedex/firectrl/rsrc/settings-loc.gif");
		mBtnSettingsLocale.setPreferredSize(buttonD);
		mBtnSettingsLocale.addActionListener(this);
		mBtnSettingsLocale.setVisible(false);
		if (res != null)
			mBtnSettingsLocale.setIcon(new ImageIcon(res));
		add(mBtnSettingsLocale);
		
		mBtnSettingsDisplay = new JButton("");
		res = cl.getResource("se/quamedex/firectrl/rsrc/monitor.png");
		mBtnSettingsDisplay.setPreferredSize(buttonD);
		mBtnSettingsDisplay.addActionListener(this);
		mBtnSettingsDisplay.setVisible(false);
		if (res != null)
			mBtnSettingsDisplay.setIcon(new ImageIcon(res));
		add(mBtnSettingsDisplay);
		
		mBtnSettingsNetwork = new JButton("");
		res = cl.getResource("se/quamedex/firectrl/rsrc/network.png");
		mBtnSettingsNetwork.setPreferredSize(buttonD);
		mBtnSettingsNetwork.addActionListener(this);
		mBtnSettingsNetwork.setVisible(false);
		if (res != null)
			mBtnSettingsNetwork.setIcon(new ImageIcon(res));
		add(mBtnSettingsNetwork);
		
		mBtnSettingsSound = new JButton("");
		res = cl.getResource("se/quamedex/firectrl/rsrc/sound.png");
		mBtnSettingsSound.setPreferredSize(buttonD);
		mBtnSettingsSound.addActionListener(this);
		mBtnSettingsSound.setVisible(false);
		if (res != null)
			mBtnSettingsSound.setIcon(new ImageIcon(res));
		add(mBtnSettingsSound);
		
		mBtnSettingsRadio = new JButton("");
		res = cl.getResource("se/quamedex/firectrl/rsrc/radio.png");
		mBtnSettingsRadio.setPreferredSize(buttonD);
		mBtnSettingsRadio.addActionListener(this);
		mBtnSettingsRadio.setVisible(false);
		if (res != null)
			mBtnSettingsRadio.setIcon(new ImageIcon(res));
		add(mBtnSettingsRadio);
		
		// UNDO/REDO BUTTONS
		mBtnUndo = new JButton("");
		res = cl.getResource("se/quamedex/firectrl/rsrc/undo.gif");
		mBtnUndo.setPreferredSize(buttonD);
		mBtnUndo.addActionListener(this);
		mBtnUndo.setVisible(false);
		if (res != null)
			mBtnUndo.setIcon(new ImageIcon(res));
		add(mBtnUndo);
		
		mBtnRedo = new JButton("");
		res = cl.getResource("se/quamedex/firectrl/rsrc/redo.gif");
		mBtnRedo.setPreferredSize(buttonD);
		mBtnRedo.addActionListener(this);
		mBtnRedo.setVisible(false);
		if (res != null)
			mBtnRedo.setIcon(new ImageIcon(res));
		add(mBtnRedo);
		
		mBtnInfo = new JButton("");
		res = cl.getResource("se/quamedex/firectrl/rsrc/info.gif");
		mBtnInfo.setPreferredSize(buttonD);
		mBtnInfo.addActionListener(this);
		mBtnInfo.setVisible(false);
		if (res != null)
			mBtnInfo.setIcon(new ImageIcon(res));
		// The info button starts disabled. setMenuState shows it but never enables it; only
		// setFireworkInfoEnabled does.
		mBtnInfo.setEnabled(false);
		add(mBtnInfo);
		
		res = cl.getResource("se/quamedex/firectrl/rsrc/stop2.png");
		mBtnShutdown = new JButton("");
		mBtnShutdown.setPreferredSize(buttonD);
		mBtnShutdown.addActionListener(this);
		mBtnShutdown.setVisible(false);
		if (res != null)
			mBtnShutdown.setIcon(new ImageIcon(res));
		add(mBtnShutdown);
		
		mTitleLabel = new JLabel(" ");
		mTitleLabel.setName("HeaderPanelTitle");
		mTitleLabel.setVisible(false);
		add(mTitleLabel);
		
		// LAYOUT
		SpringLayout.Constraints parentCons = sLay.getConstraints(this);
		SpringLayout.Constraints cons;
		// Fixing the container's east and south edges makes SpringLayout report the panel's size
		// as 800x48.
		parentCons.setConstraint(SpringLayout.EAST, Spring.constant(WIDTH));
		parentCons.setConstraint(SpringLayout.SOUTH, Spring.constant(HEIGHT));
		// y = 4 centres the 40-pixel buttons in the 48-pixel header: (48 - 40) / 2 = 4.
		Spring yPos = Spring.constant(4);
		
		cons = sLay.getConstraints(mBtnHome);
		// Home sits at x = 8, and later positions follow from this: 8 + 40 + 8 = 56 for the first
		// button after home, then 104 and 152 in steps of 48.
		cons.setX(Spring.constant(8));
		cons.setY(yPos);
		
		sLay.getConstraints(mBtnFwkBrowse).setY(yPos);
		sLay.getConstraints(mBtnFwkAdd).setY(yPos);
		sLay.getConstraints(mBtnFwkDel).setY(yPos);
		sLay.getConstraints(mBtnFwkSaveAs).setY(yPos);
		sLay.getConstraints(mBtnFwkEdit).setY(yPos);
		sLay.getConstraints(mBtnFwkPods).setY(yPos);
		sLay.getConstraints(mBtnFwkShoot).setY(yPos);
		sLay.getConstraints(mBtnFwkDownload).setY(yPos);
		sLay.getConstraints(mBtnFwkMountDrive).setY(yPos);
		
		sLay.getConstraints(mBtnFwkPodsDiag).setY(yPos);
		sLay.getConstraints(mBtnFwkPodsScan).setY(yPos);
		sLay.getConstraints(mBtnFwkPodsTest).setY(yPos);
		
		sLay.getConstraints(mBtnSettings).setY(yPos);
		sLay.getConstraints(mBtnSettingsGeneral).setY(yPos);
		sLay.getConstraints(mBtnSettingsLocale).setY(yPos);
		sLay.getConstraints(mBtnSettingsDisplay).setY(yPos);
		sLay.getConstraints(mBtnSettingsSound).setY(yPos);
		sLay.getConstraints(mBtnSettingsNetwork).setY(yPos);
		sLay.getConstraints(mBtnSettingsRadio).setY(yPos);
		
		sLay.getConstraints(mBtnSysInfo).setY(yPos);
		
		sLay.getConstraints(mBtnInfo).setY(yPos);
		sLay.getConstraints(mBtnUndo).setY(yPos);
		sLay.getConstraints(mBtnRedo).setY(yPos);
		sLay.getConstraints(mBtnShutdown).setY(yPos);
		
		hlayComps[0] = mBtnHome;
		hlayComps[1] = mTitleLabel;
		// setMenuState overwrites the label's x in the states that show it; the helper sees only
		// these two components.
		SpringLayoutHelper.layoutHorizontally(sLay, hlayComps, 2, true);
	}
	
	/**
	 * Paints the default background first, then draws the header image over the whole panel,
	 * scaled to 800x48. The child buttons are painted after this method returns, so they appear on
	 * top of the image.
	 */
	@Override
	public void paintComponent(Graphics g) {
		
		super.paintComponent(g);
		Graphics2D g2D = (Graphics2D) g;
		
		if (mBgImage == null) {
			// Loaded on the first paint only; the null check keeps later paints from reloading it.
			mBgImage = new ImageIcon(this.getClass().getClassLoader().getResource("se/quamedex/firectrl/rsrc/fctrl-hdr.gif")).getImage();
		}
		
		g2D.drawImage(mBgImage, 0, 0, WIDTH, HEIGHT, null);
	}
	
	/**
	 * Passing true enables delete only if FireCtrl also reports the write feature, while passing
	 * false always disables it. The edit and save-as setters follow the same rule.
	 */
	public void setDeleteEnabled(boolean what) {
		mBtnFwkDel.setEnabled(what && mFireCtrl.hasFeatureWriteEnabled());
	}
	
	public void setEditFireworkEnabled(boolean what) {
		mBtnFwkEdit.setEnabled(what && mFireCtrl.hasFeatureWriteEnabled());
	}
	
	
	/**
	 * The text shows only in states whose branch makes the label visible.
	 */
	public void setLabelText(String what) {
		mTitleLabel.setText(what);
	}
	
	// General method that sets the current menu state, see the MSTATE_* constants.
	// This method will ensure that relevant buttons are made visible and hidden as appropriate. 
	public void setMenuState(int state) {
		
		// No need to do anything if we are already in the desired state.
		if (state == mCurState) {
			// Returning here also skips the content panel update, so selecting the current state
			// again does not reload its screen.
			return;
		}
		
		// This is the layout installed in init. Each branch below moves buttons only by replacing
		// their x spring.
		SpringLayout sLay = (SpringLayout) this.getLayout();
		
		
		// MAIN MENU: Fwk browse, system info etc.
		if (state == MSTATE_MAIN) {
			
			hideAllButtons();
			
			// Put fwk browse in the middle of the screen, 432, place setting 80 pixels to the right, sys info 80 pixels to the right of that, shutdown at the right hand side.
			sLay.getConstraints(mBtnFwkBrowse).setX(Spring.constant(432));
			// Main layout spaces the buttons 80 pixels apart (512 - 432 = 80) and puts shutdown at
			// 752, so its right edge at 792 is 8 pixels inside the 800-pixel width.
			sLay.getConstraints(mBtnSettings).setX(Spring.constant(512));
			sLay.getConstraints(mBtnSysInfo).setX(Spring.constant(592));
			sLay.getConstraints(mBtnShutdown).setX(Spring.constant(752));
			
			mBtnFwkBrowse.setVisible(true);
			mBtnSysInfo.setVisible(true);
			mBtnSettings.setVisible(true);
			mBtnShutdown.setVisible(true);
		}
		// FIREWORK BROWSE: Fwk add, del, test, shoot etc
		else if (state == MSTATE_FWK_BROWSE) {
			
			hideAllButtons();
			
			// Put fwk browse submenu buttons to the right on this menu screen.
			sLay.getConstraints(mBtnFwkBrowse).setX(Spring.constant(56));
			// The browse row is packed from the right, starting with delete at 752. Buttons within
			// a group are 48 pixels apart (680 - 632), and groups are separated by 72-pixel gaps,
			// e.g. 752 - 680 and 536 - 464.
			sLay.getConstraints(mBtnFwkDel).setX(Spring.constant(752));
			sLay.getConstraints(mBtnFwkShoot).setX(Spring.constant(680));
			sLay.getConstraints(mBtnFwkPods).setX(Spring.constant(632));
			sLay.getConstraints(mBtnFwkEdit).setX(Spring.constant(584));
			sLay.getConstraints(mBtnInfo).setX(Spring.constant(536));
			sLay.getConstraints(mBtnFwkSaveAs).setX(Spring.constant(464));
			sLay.getConstraints(mBtnFwkAdd).setX(Spring.constant(416));
			sLay.getConstraints(mBtnFwkDownload).setX(Spring.constant(344));
			sLay.getConstraints(mBtnFwkMountDrive).setX(Spring.constant(296));
			
			mBtnFwkBrowse.setVisible(true);
			// Add is enabled only with the write feature, and download also needs LAN enabled in
			// the HAL. The other buttons keep whatever enabled state the setters last gave them.
			mBtnFwkAdd.setEnabled(mFireCtrl.hasFeatureWriteEnabled());
			mBtnFwkAdd.setVisible(true);
			mBtnFwkSaveAs.setVisible(true);
			mBtnInfo.setVisible(true);
			mBtnFwkEdit.setVisible(true);
			mBtnFwkPods.setVisible(true);
			mBtnFwkShoot.setVisible(true);
			mBtnFwkDownload.setEnabled(mHAL.isLANEnabled() && mFireCtrl.hasFeatureWriteEnabled());
			mBtnFwkDownload.setVisible(true);
			mBtnFwkMountDrive.setVisible(true);
			mBtnFwkDel.setVisible(true);
		}
		// ADD FIREWORK
		else if (state == MSTATE_FWK_ADD) {
			
			hideAllButtons();
			
			// Put fwk browse submenu buttons to the right on this menu screen.
			sLay.getConstraints(mBtnFwkBrowse).setX(Spring.constant(56));
			// Sub-screens use a left-aligned breadcrumb: browse at 56, the chosen action at 104
			// and the title at 152.
			sLay.getConstraints(mBtnFwkAdd).setX(Spring.constant(104));
			sLay.getConstraints(mTitleLabel).setX(Spring.constant(152));
			
			mBtnFwkBrowse.setVisible(true);
			mBtnFwkAdd.setVisible(true);
			
			mTitleLabel.setVisible(true);
		}
		// General firework info screen
		else if (state == MSTATE_FWK_INFO) {
			
			hideAllButtons();
			
			// Put fwk browse submenu buttons to the right on this menu screen.
			sLay.getConstraints(mBtnFwkBrowse).setX(Spring.constant(56));
			sLay.getConstraints(mBtnInfo).setX(Spring.constant(104));
			sLay.getConstraints(mTitleLabel).setX(Spring.constant(152));
			
			mBtnFwkBrowse.setVisible(true);
			mBtnInfo.setVisible(true);
			
			mTitleLabel.setVisible(true);
		}
		// FIREWORK EDIT
		else if (state == MSTATE_FWK_EDIT) {
			
			hideAllButtons();
			
			// Put fwk browse submenu buttons to the right on this menu screen.
			sLay.getConstraints(mBtnFwkBrowse).setX(Spring.constant(56));
			sLay.getConstraints(mBtnFwkEdit).setX(Spring.constant(104));
			sLay.getConstraints(mTitleLabel).setX(Spring.constant(152));
			// Pods and shoot stay visible at 496 and 544 in the edit state, so the user can switch
			// to them without going back to browse.
			sLay.getConstraints(mBtnFwkPods).setX(Spring.constant(496));
			sLay.getConstraints(mBtnFwkShoot).setX(Spring.constant(544));
			sLay.getConstraints(mBtnFwkDel).setX(Spring.constant(752));
			
			mBtnFwkBrowse.setVisible(true);
			mBtnFwkEdit.setVisible(true);
			mTitleLabel.setVisible(true);
			mBtnFwkPods.setVisible(true);
			mBtnFwkShoot.setVisible(true);
			mBtnFwkDel.setVisible(true);
		}
		
		// FIREWORK PODS (scan,test,diag)
		else if (state == MSTATE_FWK_PODS) {
			
			hideAllButtons();
			
			// Put fwk browse submenu buttons to the right on this menu screen.
			sLay.getConstraints(mBtnFwkBrowse).setX(Spring.constant(56));
			sLay.getConstraints(mBtnFwkPods).setX(Spring.constant(104));
			sLay.getConstraints(mTitleLabel).setX(Spring.constant(152));
			sLay.getConstraints(mBtnFwkEdit).setX(Spring.constant(496));
			sLay.getConstraints(mBtnFwkShoot).setX(Spring.constant(544));
			// Scan, test and diag fill 608 to 704 in 48-pixel steps, leaving delete at 752.
			sLay.getConstraints(mBtnFwkPodsScan).setX(Spring.constant(608));
			sLay.getConstraints(mBtnFwkPodsTest).setX(Spring.constant(656));
			sLay.getConstraints(mBtnFwkPodsDiag).setX(Spring.constant(704));
			sLay.getConstraints(mBtnFwkDel).setX(Spring.constant(752));
			
			mBtnFwkBrowse.setVisible(true);
			mBtnFwkPods.setVisible(true);
			// Pods is enabled explicitly here, overriding any earlier
			// setTestFireworkEnabled(false).
			mBtnFwkPods.setEnabled(true);
			mTitleLabel.setVisible(true);
			mBtnFwkPodsDiag.setVisible(true);
			mBtnFwkPodsScan.setVisible(true);
			mBtnFwkPodsTest.setVisible(true);
			mBtnFwkDel.setVisible(true);
			mBtnFwkEdit.setVisible(true);
			mBtnFwkShoot.setVisible(true);
		}
		// FIREWORK SHOOT
		else if (state == MSTATE_FWK_SHOOT) {
			
			hideAllButtons();
			
			// Put fwk browse submenu buttons to the right on this menu screen.
			sLay.getConstraints(mBtnFwkBrowse).setX(Spring.constant(56));
			sLay.getConstraints(mBtnFwkShoot).setX(Spring.constant(104));
			sLay.getConstraints(mTitleLabel).setX(Spring.constant(152));
			
			mBtnFwkBrowse.setVisible(true);
			mBtnFwkShoot.setVisible(true);
			
			mTitleLabel.setVisible(true);
			
		}
		// FIREWORK DOWNLOAD
		else if (state == MSTATE_FWK_DOWNLOAD) {
			
			hideAllButtons();
			
			// Put fwk browse submenu buttons to the right on this menu screen.
			sLay.getConstraints(mBtnFwkBrowse).setX(Spring.constant(56));
			sLay.getConstraints(mBtnFwkDownload).setX(Spring.constant(104));
			sLay.getConstraints(mTitleLabel).setX(Spring.constant(152));
			
			mBtnFwkBrowse.setVisible(true);
			// Download is enabled unconditionally in this state, unlike the browse state, where
			// LAN and the write feature must both hold.
			mBtnFwkDownload.setEnabled(true);
			mBtnFwkDownload.setVisible(true);
			mTitleLabel.setVisible(true);
			
		}
		// FIREWORK EXTERNAL MOUNT (add fwks from external locations)
		else if (state == MSTATE_FWK_EXTMOUNT) {
			
			hideAllButtons();
			
			// Put fwk browse submenu buttons to the right on this menu screen.
			sLay.getConstraints(mBtnFwkBrowse).setX(Spring.constant(56));
			sLay.getConstraints(mBtnFwkMountDrive).setX(Spring.constant(104));
			sLay.getConstraints(mTitleLabel).setX(Spring.constant(152));
			
			mBtnFwkBrowse.setVisible(true);
			mBtnFwkMountDrive.setVisible(true);
			
			mTitleLabel.setVisible(true);
		}
		// SETTINGS OVERVIEW SCREEN
		else if (state == MSTATE_SETTINGS) {
			
			hideAllButtons();
			
			// Put the settings submenu buttons to the right on this menu screen.
			sLay.getConstraints(mBtnSettings).setX(Spring.constant(56));
			// The six settings buttons sit 64 pixels apart, from 432 to 752.
			sLay.getConstraints(mBtnSettingsGeneral).setX(Spring.constant(432));
			sLay.getConstraints(mBtnSettingsLocale).setX(Spring.constant(496));
			sLay.getConstraints(mBtnSettingsDisplay).setX(Spring.constant(560));
			sLay.getConstraints(mBtnSettingsNetwork).setX(Spring.constant(624));
			sLay.getConstraints(mBtnSettingsSound).setX(Spring.constant(688));
			sLay.getConstraints(mBtnSettingsRadio).setX(Spring.constant(752));
			
			mBtnSettings.setVisible(true);
			mBtnSettingsGeneral.setVisible(true);
			mBtnSettingsLocale.setVisible(true);
			mBtnSettingsDisplay.setVisible(true);
			mBtnSettingsNetwork.setVisible(true);
			mBtnSettingsSound.setVisible(true);
			mBtnSettingsRadio.setVisible(true);
		}
		// SETTINGS GENERAL
		else if (state == MSTATE_SETTINGS_GENERAL) {
			
			hideAllButtons();
			
			// Put the settings button and the selected subsetting button at the left.
			sLay.getConstraints(mBtnSettings).setX(Spring.constant(56));
			// Each settings sub-state shows the settings button at 56 and the selected sub-button
			// at 104, with the rest hidden.
			sLay.getConstraints(mBtnSettingsGeneral).setX(Spring.constant(104));
			
			mBtnSettings.setVisible(true);
			mBtnSettingsGeneral.setVisible(true);
		}
		// LOCALE SETTINGS
		else if (state == MSTATE_SETTINGS_LOCALE) {
			
			hideAllButtons();
			
			// Put the settings button and the selected subsetting button at the left.
			sLay.getConstraints(mBtnSettings).setX(Spring.constant(56));
			sLay.getConstraints(mBtnSettingsLocale).setX(Spring.constant(104));
			
			mBtnSettings.setVisible(true);
			mBtnSettingsLocale.setVisible(true);
		}
		// NETWORK SETTINGS
		else if (state == MSTATE_SETTINGS_NETWORK) {
			
			hideAllButtons();
			
			// Put the settings button and the selected subsetting button at the left.
			sLay.getConstraints(mBtnSettings).setX(Spring.constant(56));
			sLay.getConstraints(mBtnSettingsNetwork).setX(Spring.constant(104));
			
			mBtnSettings.setVisible(true);
			mBtnSettingsNetwork.setVisible(true);
		}
		// DISPLAY SETTINGS
		else if (state == MSTATE_SETTINGS_DISPLAY) {
			
			hideAllButtons();
			
			// Put the settings button and the selected subsetting button at the left.
			sLay.getConstraints(mBtnSettings).setX(Spring.constant(56));
			sLay.getConstraints(mBtnSettingsDisplay).setX(Spring.constant(104));
			
			mBtnSettings.setVisible(true);
			mBtnSettingsDisplay.setVisible(true);
		}
		// SOUND SETTINGS
		else if (state == MSTATE_SETTINGS_SOUND) {
			
			hideAllButtons();
			
			// Put the settings button and the selected subsetting button at the left.
			sLay.getConstraints(mBtnSettings).setX(Spring.constant(56));
			sLay.getConstraints(mBtnSettingsSound).setX(Spring.constant(104));
			
			mBtnSettings.setVisible(true);
			mBtnSettingsSound.setVisible(true);
		}
		// NETWORK SETTINGS
		else if (state == MSTATE_SETTINGS_NETWORK) {
			
			hideAllButtons();
			
			// Put the settings button and the selected subsetting button at the left.
			sLay.getConstraints(mBtnSettings).setX(Spring.constant(56));
			sLay.getConstraints(mBtnSettingsNetwork).setX(Spring.constant(104));
			
			mBtnSettings.setVisible(true);
			mBtnSettingsNetwork.setVisible(true);
		}
		// RADIO SETTINGS
		else if (state == MSTATE_SETTINGS_RADIO) {
			
			hideAllButtons();
			
			// Put the settings button and the selected subsetting button at the left.
			sLay.getConstraints(mBtnSettings).setX(Spring.constant(56));
			sLay.getConstraints(mBtnSettingsRadio).setX(Spring.constant(104));
			
			mBtnSettings.setVisible(true);
			mBtnSettingsRadio.setVisible(true);
		}
		// SYSTEM INFORMATION OVERVIEW
		else if (state == MSTATE_SYSINFO) {
			
			hideAllButtons();
			
			// Put the system information button at the left.
			sLay.getConstraints(mBtnSysInfo).setX(Spring.constant(56));
			
			mBtnSysInfo.setVisible(true);
		}
		// SYSTEM LOG INFORMATION OVERVIEW
		else if (state == MSTATE_SYSINFO_LOGS) {
			
			hideAllButtons();
			
			// Put the system information button at the left.
			sLay.getConstraints(mBtnSysInfo).setX(Spring.constant(56));
			
			// The header looks the same as in the overview; only the value passed to the content
			// panel differs.
			mBtnSysInfo.setVisible(true);
		}
		// SHUTDOWN CONFIRMATION
		else if (state == MSTATE_SHUTDOWN) {
			
			hideAllButtons();
			sLay.getConstraints(mBtnShutdown).setX(Spring.constant(56));
			mBtnShutdown.setVisible(true);
		} 
		else if (state == MSTATE_SERIAL_PROGRAMMING) {
			
			hideAllButtons();
		}
		
		
		// Switch main panel to display the relevant screen for the stated menu state.
		try {
			// Skipped while mGUI or the content panel is null; the state is still stored below.
			if (mGUI != null && GUI.getContentPanel() != null) {
				// Every state change that reaches the content panel is logged with its state
				// number.
				SystemLog.log(SystemLog.EVT_SCREENCHANGE, state);
				GUI.getContentPanel().updateViewFromMenuState(state);
			}
		}
		// No matter what happens, the new menu state is still stored.
		catch (Exception exc) {
			// A failure while switching screens is logged, and printed in demo mode, but not
			// rethrown. The buttons and the stored state therefore change even if the screen does
			// not.
			SystemLog.log(SystemLog.EVT_EXCEPTION, 0, 0, exc.getMessage());
			if (GUI.DEMOMODE) {
				System.out.println("Caught exception when attempting to update view from menu state: " + exc.getMessage());
				exc.printStackTrace();
			}
		}
		
		// Finally store the new menu state
		mCurState = state;
	}

	public void setSaveFireworkAsEnabled(boolean what) {
		mBtnFwkSaveAs.setEnabled(what && mFireCtrl.hasFeatureWriteEnabled());
	}
	
	/**
	 * Unlike the save, edit and delete setters, the shoot and pods setters ignore the write
	 * feature.
	 */
	public void setShootFireworkEnabled(boolean what) {
		mBtnFwkShoot.setEnabled(what);
	}
	
	public void setTestFireworkEnabled(boolean what) {
		mBtnFwkPods.setEnabled(what);
	}
	
	/**
	 * This is the only place that can enable the info button, which init leaves disabled.
	 */
	public void setFireworkInfoEnabled(boolean what) {
		mBtnInfo.setEnabled(what);
	}
	
}
