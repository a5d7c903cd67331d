/*
 * Shows a remote-access checkbox and a password button, both centred horizontally, and writes
 * changes straight to the PrefsHandler given to the constructor. The button is enabled only while
 * the box is ticked, both at start-up and on every toggle. The password prompt runs on its own
 * thread, and resistsChange saves the preferences.
 */
package se.quamedex.firectrl.ui.screens;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.Spring;
import javax.swing.SpringLayout;

import se.quamedex.firectrl.GUI;
import se.quamedex.firectrl.prefs.PrefsHandler;

public class NetworkSettingsScreen extends AbstractScreen implements ActionListener {

	private JCheckBox	mChkAllowRemoteAccess;
	private JButton		mBtnChangePassword;
	
	private PrefsHandler mPrefsHandler;
	
	protected NetworkSettingsScreen(PrefsHandler ph)
	{
		super(new SpringLayout());
		mPrefsHandler = ph;
		init();
	}
	
	public void actionPerformed(ActionEvent lEvent)
	{
		if(lEvent.getSource() == mChkAllowRemoteAccess) {
			boolean lSelected = mChkAllowRemoteAccess.isSelected();
			mBtnChangePassword.setEnabled(lSelected);
			mPrefsHandler.setRemoteAccessLevel(lSelected ? PrefsHandler.REMOTE_ACCESS_FWKTRANSFER : PrefsHandler.REMOTE_ACCESS_NONE);
		}
		else if(lEvent.getSource() == mBtnChangePassword) {
			// The keyboard dialog is shown from a new thread, not from the event thread running
			// this handler.
			new Thread(
					new Runnable() {
						public void run() {
							String lMsg, lCaption;
							// This uses the JVM default locale rather than the locale held by
							// PrefsHandler.
							ResourceBundle lRB = ResourceBundle.getBundle("FireCtrl", Locale.getDefault());
							
							lMsg = lRB.getString("fctrlEnterNewRemoteAdminPassword");
							lCaption = "";
							
							String lNewPassword = GUI.getInstance().getDialog().showKeyboard(lMsg, lCaption);
							// A null or empty entry leaves the stored password unchanged.
							if(lNewPassword != null && lNewPassword.length() > 0) {
								mPrefsHandler.setWWWPassword(lNewPassword);
							}
						}
					}
			).start();

		}
	}
	
	private void init()
	{
		SpringLayout l = (SpringLayout) getLayout();
		ResourceBundle lRB = ResourceBundle.getBundle("FireCtrl", Locale.getDefault());
		
		// Allow Remote Access
		mChkAllowRemoteAccess = new JCheckBox(lRB.getString("fctrlAllowRemoteAccess"), mPrefsHandler.getAllowsRemoteAccess());
		mChkAllowRemoteAccess.addActionListener(this);

		// Change Password
		mBtnChangePassword = new JButton(lRB.getString("fctrlChangePassword"));
		mBtnChangePassword.setEnabled(mChkAllowRemoteAccess.isSelected());
		mBtnChangePassword.addActionListener(this);
		
		// Add components to layout
		add(mChkAllowRemoteAccess);
		add(mBtnChangePassword);
		
		// Position them
		SpringLayout.Constraints lConstraints = l.getConstraints(mChkAllowRemoteAccess);
		// Centred from the preferred width: if GUI.WIDTH were 800 and the checkbox 200 wide, x
		// would be 300.
		lConstraints.setX(Spring.constant((GUI.WIDTH - lConstraints.getWidth().getValue()) / 2));
		lConstraints.setY(Spring.constant(200));

		// The button's top edge follows the checkbox, 50 pixels below its bottom edge.
		l.putConstraint(SpringLayout.NORTH,
						mBtnChangePassword,
						50,
						SpringLayout.SOUTH,
						mChkAllowRemoteAccess);

		lConstraints = l.getConstraints(mBtnChangePassword);
		// Widened by 50 pixels first, so the centring on the next line uses the widened value.
		lConstraints.setWidth(Spring.constant(lConstraints.getWidth().getValue() + 50));
		lConstraints.setX(Spring.constant((GUI.WIDTH - lConstraints.getWidth().getValue()) / 2));
		
		// Fixed screen width
		lConstraints = l.getConstraints(this);
		// Pins the panel's east edge at GUI.WIDTH, giving it the full screen width whatever its
		// children need.
		lConstraints.setConstraint(SpringLayout.EAST, Spring.constant(GUI.WIDTH));
	}
	
	@Override
	public boolean resistsChange()
	{
		mPrefsHandler.save();
		return false;
	}
}
