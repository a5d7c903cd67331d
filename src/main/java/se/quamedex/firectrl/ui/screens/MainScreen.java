/*
 * Shows a menu of four icon buttons, each paired with a caption label in its own row at a fixed
 * position: fireworks browsing, settings, system details and shutdown. A click hides this screen
 * and then, through SwingUtilities.invokeLater, passes the matching menu state to the shared
 * HeaderPanel, which acts on the selection.
 */
package se.quamedex.firectrl.ui.screens;

import java.awt.Component;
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

import se.quamedex.firectrl.ui.HeaderPanel;
import se.quamedex.util.ui.SpringLayoutHelper;

/**
 * FireCtrl Main UI screen
 */

public class MainScreen extends AbstractScreen implements ActionListener
{
	private JButton mBtnFwkBrowse;
	private JButton mBtnSettings;
	private JButton mBtnSysInfo;
	private JButton mBtnShutdown;
	
	private JLabel mLblFwkBrowse;
	private JLabel mLblSettings;
	private JLabel mLblSysInfo;
	private JLabel mLblShutdown;
	
	/**
	 * Supplied by the constructor and used only in actionPerformed to hand over the chosen menu
	 * state.
	 */
	private HeaderPanel mHeaderPanel;

	/**
	 * Create the SpringLayout-based UI
	 */
	public MainScreen(HeaderPanel headerPanel)
	{
		super(new SpringLayout());
		mHeaderPanel = headerPanel; 
		init();
	}
    
    /**
     * Maps the clicked button to a HeaderPanel menu-state constant, with 0 meaning no button
     * matched.
     */
    public void actionPerformed(ActionEvent evt) {
        Object source = evt.getSource();
        
        // Menu states handed to the header panel
        int menuState = 0;
        if(source == mBtnFwkBrowse) {
            menuState = HeaderPanel.MSTATE_FWK_BROWSE;
        } else if(source == mBtnSettings) {
            menuState = HeaderPanel.MSTATE_SETTINGS;
        } else if(source == mBtnSysInfo) {
            menuState = HeaderPanel.MSTATE_SYSINFO;
        } else if(source == mBtnShutdown) {
        	menuState = HeaderPanel.MSTATE_SHUTDOWN;
        }
        
        if(menuState != 0) { // is 0 if an unknown button was pressed - which isn't possible anyway
        	final int state = menuState;
        	final HeaderPanel header = mHeaderPanel;
        	// The screen is hidden first, and the header's state change is posted to run after the
        	// current event has been handled.
        	setVisible(false);
        	SwingUtilities.invokeLater(new Runnable() {
	        	public void run() {
		        	header.setMenuState(state);
	        	}
        	});
        }
    }
    
	
	private void init()
	{
		SpringLayout l = (SpringLayout)getLayout();
		ClassLoader cl = getClass().getClassLoader();
		
		// BUTTONS AND LABELS
		Dimension btnPS = new Dimension(40, 40);
		// One two-slot array is reused for all four rows and refilled before each layout call.
		Component[] c = new Component[2];
		
		ResourceBundle res = ResourceBundle.getBundle("FireCtrl", Locale.getDefault());
		
		mBtnFwkBrowse = new JButton("");
		URL url = cl.getResource("se/quamedex/firectrl/rsrc/fwkbrowse.gif");
		
		mBtnFwkBrowse.setPreferredSize(btnPS);
		mBtnFwkBrowse.addActionListener(this);
		
		// When an icon resource is missing the button stays blank, since its text is empty.
		if(url != null) {
			mBtnFwkBrowse.setIcon(new ImageIcon(url));
		}
		
		add(mBtnFwkBrowse);
		
		mLblFwkBrowse = new JLabel(res.getString("fctrlBrowseFireworks"));
		add(mLblFwkBrowse);
		
		mBtnSettings = new JButton("");
		url = cl.getResource("se/quamedex/firectrl/rsrc/settings.gif");
		
		mBtnSettings.setPreferredSize(btnPS);
		mBtnSettings.addActionListener(this);
		
		if(url != null) {
			mBtnSettings.setIcon(new ImageIcon(url));
		}
		add(mBtnSettings);
		
		mLblSettings = new JLabel(res.getString("fctrlSettings"));
		add(mLblSettings);
		
		mBtnSysInfo = new JButton("");
		url = cl.getResource("se/quamedex/firectrl/rsrc/sysinfo.gif");
		
		mBtnSysInfo.setPreferredSize(btnPS);
		mBtnSysInfo.addActionListener(this);
		
		if(url != null) {
			mBtnSysInfo.setIcon(new ImageIcon(url));
		}
		add(mBtnSysInfo);
		
		mLblSysInfo = new JLabel(res.getString("fctrlSystemDetails"));
		add(mLblSysInfo);
		
		mBtnShutdown = new JButton("");
		url = cl.getResource("se/quamedex/firectrl/rsrc/stop2.png");
		
		mBtnShutdown.setPreferredSize(btnPS);
		mBtnShutdown.addActionListener(this);
		
		if(url != null) {
			mBtnShutdown.setIcon(new ImageIcon(url));
		}
		add(mBtnShutdown);
		
		mLblShutdown = new JLabel(res.getString("fctrlShutdown"));
		add(mLblShutdown);
		
		// CONSTRAINTS
	    l.getConstraints(this);
		
		SpringLayout.Constraints cFwkBrwse = l.getConstraints(mBtnFwkBrowse);
		// All four buttons share x 100; the first three rows are 100 pixels apart (y 75, 175,
		// 275), and shutdown sits lower at y 400, a 125-pixel gap.
		cFwkBrwse.setX(Spring.constant(100));
		cFwkBrwse.setY(Spring.constant(75));
		
		SpringLayout.Constraints cSettings = l.getConstraints(mBtnSettings);
		cSettings.setX(Spring.constant(100));
		cSettings.setY(Spring.constant(175));
		
		SpringLayout.Constraints cSys = l.getConstraints(mBtnSysInfo);
		cSys.setX(Spring.constant(100));
		cSys.setY(Spring.constant(275));
		
		SpringLayout.Constraints cShutdown = l.getConstraints(mBtnShutdown);
		cShutdown.setX(Spring.constant(100));
		cShutdown.setY(Spring.constant(400));
		
		c[0] = mBtnFwkBrowse;
		c[1] = mLblFwkBrowse;
		// Places each button and its label side by side in a row starting from the button's
		// position.
		SpringLayoutHelper.layoutHorizontally(l, c, 2, true);
		
		c[0] = mBtnSettings;
		c[1] = mLblSettings;
		SpringLayoutHelper.layoutHorizontally(l, c, 2, true);
		
		c[0] = mBtnSysInfo;
		c[1] = mLblSysInfo;
		SpringLayoutHelper.layoutHorizontally(l, c, 2, true);
		
		c[0] = mBtnShutdown;
		c[1] = mLblShutdown;
		SpringLayoutHelper.layoutHorizontally(l, c, 2, true);
	}
}
