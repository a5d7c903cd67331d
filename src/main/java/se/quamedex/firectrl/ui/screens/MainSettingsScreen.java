/*
 * Builds a menu of six icon buttons, each paired with a text label, set out in two columns of
 * three rows with SpringLayout, and turns a click on any of them into a change of the header
 * panel's menu state. The constructor installs the layout and calls init, which creates the
 * buttons and labels, registers this screen as every button's listener and pins the positions.
 * actionPerformed maps the clicked button to one of the HeaderPanel settings states, hides this
 * screen at once and defers the state change to the event queue.
 */
package se.quamedex.firectrl.ui.screens;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;

import se.quamedex.firectrl.prefs.PrefsHandler;
import se.quamedex.firectrl.ui.HeaderPanel;
import se.quamedex.util.ui.SpringLayoutHelper;

public class MainSettingsScreen extends AbstractScreen implements ActionListener {

	/**
	 * Compared by identity against the event source in actionPerformed; each is created once in
	 * init and never replaced.
	 */
	private JButton mBtnGeneral;
	private JButton mBtnLocale;
	private JButton mBtnDisplay;
	private JButton mBtnSound;
	private JButton mBtnNetwork;
	private JButton mBtnRadio;
	
	/**
	 * Only created, added and laid out in init; nothing reads them afterwards.
	 */
	private JLabel mLblGeneral;
	private JLabel mLblLocale;
	private JLabel mLblDisplay;
	private JLabel mLblSound;
	private JLabel mLblNetwork;
	private JLabel mLblRadio;
	
	private HeaderPanel mHeaderPanel;
	
	/**
	 * init must run after super installs the SpringLayout, because it casts getLayout() to that
	 * type.
	 */
	protected MainSettingsScreen(HeaderPanel hp)
	{
		super(new SpringLayout());
		mHeaderPanel = hp;
		init();
	}
	
	public void actionPerformed(ActionEvent lEvent)
	{
		// Zero stands for a source that matched none of the six buttons, in which case the block
		// below does nothing.
		int lMenuState = 0;
		HeaderPanel lHeaderPanel;
		
		if(lEvent.getSource() == mBtnGeneral) {
			lMenuState = HeaderPanel.MSTATE_SETTINGS_GENERAL;
		}
		else if(lEvent.getSource() == mBtnLocale) {
			lMenuState = HeaderPanel.MSTATE_SETTINGS_LOCALE;
		}
		else if(lEvent.getSource() == mBtnDisplay) {
			lMenuState = HeaderPanel.MSTATE_SETTINGS_DISPLAY;
		}
		else if(lEvent.getSource() == mBtnSound) {
			lMenuState = HeaderPanel.MSTATE_SETTINGS_SOUND;
		}
		else if(lEvent.getSource() == mBtnNetwork) {
			lMenuState = HeaderPanel.MSTATE_SETTINGS_NETWORK;
		}
		else if(lEvent.getSource() == mBtnRadio) {
			lMenuState = HeaderPanel.MSTATE_SETTINGS_RADIO;
		}

		if(lMenuState != 0) {
			// The state and the panel are copied into locals assigned once so the anonymous
			// Runnable can capture them.
			final int lState = lMenuState;
			lHeaderPanel = mHeaderPanel;
			// The screen hides while this event is handled, but the header panel changes state
			// only later, because invokeLater queues the Runnable behind the current event.
			setVisible(false);
			SwingUtilities.invokeLater(
					new Runnable() {
						public void run() {
							lHeaderPanel.setMenuState(lState);
						}
					}
			);
		}
	}
	private void init()
	{
		SpringLayout l = (SpringLayout) getLayout();
		// Labels use the locale stored in the preferences, not the JVM default; a missing key
		// makes getString throw MissingResourceException and the constructor fails.
		ResourceBundle lRB = ResourceBundle.getBundle("FireCtrl", PrefsHandler.getInstance().getLocale());
		ClassLoader lCL = getClass().getClassLoader();
		URL lRsrc;

		// One Dimension serves as the preferred size of all six buttons, 40 by 40 pixels.
		Dimension lSize = new Dimension(40, 40);
		
		// General
		mBtnGeneral = new JButton("");
		lRsrc = lCL.getResource("se/quamedex/firectrl/rsrc/fctrl32.gif");
		mBtnGeneral.setPreferredSize(lSize);
		mBtnGeneral.addActionListener(this);
		// When the image is not on the class path, getResource returns null and the button keeps
		// its empty text with no icon, still clickable.
		if(lRsrc != null) {
			mBtnGeneral.setIcon(new ImageIcon(lRsrc));
		}
		add(mBtnGeneral);
		
		mLblGeneral = new JLabel(lRB.getString("fctrlGeneral"));
		add(mLblGeneral);
		
		// Locale
		mBtnLocale = new JButton("");
		lRsrc = lCL.getResource("se/quamedex/firectrl/rsrc/settings-loc.gif");
		mBtnLocale.setPreferredSize(lSize);
		mBtnLocale.addActionListener(this);
		if(lRsrc != null) {
			mBtnLocale.setIcon(new ImageIcon(lRsrc));
		}
		add(mBtnLocale);
		
		mLblLocale = new JLabel(lRB.getString("fctrlLocale"));
		add(mLblLocale);
		
		// Display
		mBtnDisplay = new JButton("");
		lRsrc = lCL.getResource("se/quamedex/firectrl/rsrc/monitor.png");
		mBtnDisplay.setPreferredSize(lSize);
		mBtnDisplay.addActionListener(this);
		if(lRsrc != null) {
			mBtnDisplay.setIcon(new ImageIcon(lRsrc));
		}
		add(mBtnDisplay);
		
		mLblDisplay = new JLabel(lRB.getString("fctrlDisplay"));
		add(mLblDisplay);
		
		// Network
		mBtnNetwork = new JButton("");
		lRsrc = lCL.getResource("se/quamedex/firectrl/rsrc/network.png");
		mBtnNetwork.setPreferredSize(lSize);
		mBtnNetwork.addActionListener(this);
		if(lRsrc != null) {
			mBtnNetwork.setIcon(new ImageIcon(lRsrc));
		}
		add(mBtnNetwork);
		
		mLblNetwork = new JLabel(lRB.getString("fctrlNetwork"));
		add(mLblNetwork);
		
		// Sound
		mBtnSound = new JButton("");
		lRsrc = lCL.getResource("se/quamedex/firectrl/rsrc/sound.png");
		mBtnSound.setPreferredSize(lSize);
		mBtnSound.addActionListener(this);
		if(lRsrc != null) {
			mBtnSound.setIcon(new ImageIcon(lRsrc));
		}
		add(mBtnSound);
		
		mLblSound = new JLabel(lRB.getString("fctrlSound"));
		add(mLblSound);

		// Radio
		mBtnRadio = new JButton("");
		lRsrc = lCL.getResource("se/quamedex/firectrl/rsrc/radio.png");
		mBtnRadio.setPreferredSize(lSize);
		mBtnRadio.addActionListener(this);
		if(lRsrc != null) {
			mBtnRadio.setIcon(new ImageIcon(lRsrc));
		}
		add(mBtnRadio);
		
		mLblRadio = new JLabel(lRB.getString("fctrlRadio"));
		add(mLblRadio);
		
		// Layout
		SpringLayout.Constraints lConstraints = l.getConstraints(this);
		SpringLayout.Constraints lConstraints2;

		// Left column at x 100, right column at x 400, rows 100 pixels apart from y 125; for
		// example Network sits at (400, 125), level with General, and Radio at (400, 325). The
		// order of the add calls does not matter, since these constraints alone set the positions.
		lConstraints2 = l.getConstraints(mBtnGeneral);
		lConstraints2.setX(Spring.constant(100));
		lConstraints2.setY(Spring.constant(125));

		lConstraints2 = l.getConstraints(mBtnLocale);
		lConstraints2.setX(Spring.constant(100));
		lConstraints2.setY(Spring.constant(225));

		lConstraints2 = l.getConstraints(mBtnDisplay);
		lConstraints2.setX(Spring.constant(100));
		lConstraints2.setY(Spring.constant(325));

		lConstraints2 = l.getConstraints(mBtnNetwork);
		lConstraints2.setX(Spring.constant(400));
		lConstraints2.setY(Spring.constant(125));

		lConstraints2 = l.getConstraints(mBtnSound);
		lConstraints2.setX(Spring.constant(400));
		lConstraints2.setY(Spring.constant(225));

		lConstraints2 = l.getConstraints(mBtnRadio);
		lConstraints2.setX(Spring.constant(400));
		lConstraints2.setY(Spring.constant(325));

		// One two-element array is refilled with each button and its label before every call to
		// SpringLayoutHelper.layoutHorizontally; each button's x and y are already fixed above
		// when its pair is passed.
		Component[] lLayoutGroup = new Component[2];

		lLayoutGroup[0] = mBtnGeneral;
		lLayoutGroup[1] = mLblGeneral;
		SpringLayoutHelper.layoutHorizontally(l,
											  lLayoutGroup,
											  2,
											  true);

		lLayoutGroup[0] = mBtnLocale;
		lLayoutGroup[1] = mLblLocale;
		SpringLayoutHelper.layoutHorizontally(l,
											  lLayoutGroup,
											  2,
											  true);

		lLayoutGroup[0] = mBtnDisplay;
		lLayoutGroup[1] = mLblDisplay;
		SpringLayoutHelper.layoutHorizontally(l,
				  							  lLayoutGroup,
											  2,
											  true);

		lLayoutGroup[0] = mBtnNetwork;
		lLayoutGroup[1] = mLblNetwork;
		SpringLayoutHelper.layoutHorizontally(l,
											  lLayoutGroup,
											  2,
											  true);

		lLayoutGroup[0] = mBtnSound;
		lLayoutGroup[1] = mLblSound;
		SpringLayoutHelper.layoutHorizontally(l,
											  lLayoutGroup,
											  2,
											  true);

		lLayoutGroup[0] = mBtnRadio;
		lLayoutGroup[1] = mLblRadio;
		SpringLayoutHelper.layoutHorizontally(l,
											  lLayoutGroup,
											  2,
											  true);
	}
}
