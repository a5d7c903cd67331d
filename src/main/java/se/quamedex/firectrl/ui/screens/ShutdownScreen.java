/*
 * Offers three icon buttons with labels: shut down, restart and cancel. Every button first dumps
 * the system log, tagged with the unit's serial number and the build version. Shutdown and restart
 * hand off to the hardware layer and show a wait cursor without leaving this screen. Cancel hides
 * the screen and returns the header to the main menu.
 */
package se.quamedex.firectrl.ui.screens;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;

import se.quamedex.firectrl.BUILD;
import se.quamedex.firectrl.GUI;
import se.quamedex.firectrl.SystemLog;
import se.quamedex.firectrl.hal.HAL;
import se.quamedex.firectrl.ui.HeaderPanel;
import se.quamedex.util.ui.SpringLayoutHelper;
import se.quamedex.util.ui.StringConstants;

public class ShutdownScreen extends AbstractScreen implements ActionListener {
	private JButton mBtnShutdown;
	private JButton mBtnRestart;
	private JButton mBtnCancel;
	private JLabel mLblShutdown;
	private JLabel mLblRestart;
	private JLabel mLblCancel;
	
	private HeaderPanel mHeaderPanel;
	private HAL mHAL;
	
	protected ShutdownScreen(HeaderPanel headerPanel, HAL hal) {
		super(new SpringLayout());
		mHeaderPanel = headerPanel;
		mHAL = hal;
		init();
	}
	
	/**
	 * nextState stays 0 for shutdown and restart, so only cancel runs the hide-and-navigate block.
	 */
	public void actionPerformed(ActionEvent event) {
		Object source = event.getSource();
		
		int nextState = 0;
		
		if (source == mBtnShutdown) {
			SystemLog.dump(String.valueOf(mHAL.getSerialNumber()), BUILD.VERSION);
			mHAL.shutdown();
			// The wait cursor is set after the hardware call, so the screen stays showing while
			// the system goes down.
			GUI.getInstance().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}
		else if (source == mBtnRestart) {
			SystemLog.dump(String.valueOf(mHAL.getSerialNumber()), BUILD.VERSION);
			mHAL.restart();
			GUI.getInstance().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}
		else if (source == mBtnCancel) {
			SystemLog.dump(String.valueOf(mHAL.getSerialNumber()), BUILD.VERSION);
			nextState = HeaderPanel.MSTATE_MAIN;
		}
		
		if (nextState != 0) {
			final int state = nextState;
			final HeaderPanel header = mHeaderPanel;
			setVisible(false);

			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					header.setMenuState(state);
				}
			});
		}
	}
	
	private void init() {
		SpringLayout layout = (SpringLayout)getLayout();
		// Shutdown and restart labels come from the FireCtrl bundle for the default locale, while
		// the cancel label comes from StringConstants.
		ResourceBundle bundle = ResourceBundle.getBundle("FireCtrl", Locale.getDefault());
		ClassLoader loader = getClass().getClassLoader();
		SpringLayout.Constraints constraints;
		URL url;
		// One 40×40 size object is shared as the preferred size of all three buttons.
		Dimension dim = new Dimension(40, 40);
		// A two-slot array reused for each button-and-label row, refilled before each layout call.
		Component[] horizontal = new Component[2];
		
		mBtnShutdown = new JButton("");
		url = loader.getResource("se/quamedex/firectrl/rsrc/stop2.png");
		mBtnShutdown.setPreferredSize(dim);
		mBtnShutdown.addActionListener(this);
		if (url != null) {
			mBtnShutdown.setIcon(new ImageIcon(url));
		}
		add(mBtnShutdown);
		mLblShutdown = new JLabel(bundle.getString("fctrlShutdown"));
		add(mLblShutdown);
		
		mBtnRestart = new JButton("");
		url = loader.getResource("se/quamedex/firectrl/rsrc/restart.png");
		mBtnRestart.setPreferredSize(dim);
		mBtnRestart.addActionListener(this);
		if (url != null) {
			mBtnRestart.setIcon(new ImageIcon(url));
		}
		add(mBtnRestart);
		mLblRestart = new JLabel(bundle.getString("fctrlRestart"));
		add(mLblRestart);
		
		mBtnCancel = new JButton("");
		url = loader.getResource("se/quamedex/firectrl/rsrc/cancel.gif");
		mBtnCancel.setPreferredSize(dim);
		mBtnCancel.addActionListener(this);
		if (url != null) {
			mBtnCancel.setIcon(new ImageIcon(url));
		}
		add(mBtnCancel);
		mLblCancel = new JLabel(StringConstants.CANCEL);
		add(mLblCancel);

		constraints = layout.getConstraints(this);
		constraints = layout.getConstraints(mBtnShutdown);
		// Buttons share x = 100 and sit 100 pixels apart vertically, at y 125, 225 and 325.
		constraints.setX(Spring.constant(100));
		constraints.setY(Spring.constant(125));
		constraints = layout.getConstraints(mBtnRestart);
		constraints.setX(Spring.constant(100));
		constraints.setY(Spring.constant(225));
		constraints = layout.getConstraints(mBtnCancel);
		constraints.setX(Spring.constant(100));
		constraints.setY(Spring.constant(325));
	
		horizontal[0] = mBtnShutdown;
		horizontal[1] = mLblShutdown;
		// Lays out each button and its label as one row through the helper; the rows' vertical
		// places come from the button positions above.
		SpringLayoutHelper.layoutHorizontally(layout, horizontal, 2, true);
		horizontal[0] = mBtnRestart; 
		horizontal[1] = mLblRestart;
		SpringLayoutHelper.layoutHorizontally(layout, horizontal, 2, true);
		horizontal[0] = mBtnCancel; 
		horizontal[1] = mLblCancel;
		SpringLayoutHelper.layoutHorizontally(layout, horizontal, 2, true);
	}
	
}
