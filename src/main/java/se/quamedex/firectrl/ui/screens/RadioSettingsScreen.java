/*
 * Lets the user reflash the firmware of the radio transmitter or of the field module through the
 * SerialInterface, showing progress under the button that was pressed. A click moves the hidden
 * progress bar and label below that button, then a new thread asks for confirmation and calls
 * updateFirmware, which blocks in sendFirmwareUpdate with this screen as its ProgressListener.
 * progress and updateFirmware route every widget change back to the event thread with invokeLater.
 * After a failure the user may retry, and each time the screen is shown again the progress widgets
 * are hidden.
 */
package se.quamedex.firectrl.ui.screens;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import se.quamedex.firectrl.GUI;
import se.quamedex.firectrl.firework.FireworkPod;
import se.quamedex.firectrl.io.ProgressListener;
import se.quamedex.firectrl.io.SerialInterface;
import se.quamedex.util.ui.SpringLayoutHelper;

public class RadioSettingsScreen extends AbstractScreen implements ActionListener, ProgressListener {

	private JButton		mBtnUpdateMaster;
	private JButton		mBtnUpdateSlave;
	
	private JProgressBar mUpdateProgress;
	private JLabel		 mProgressLabel;
	
	private SerialInterface		mSIO;
	
	public RadioSettingsScreen(SerialInterface sio)
	{
		super(new SpringLayout());
		mSIO = sio;
		init();
	}
	
	public void actionPerformed(ActionEvent lEvent)
	{
		String			title, msg, failmsg;
		ResourceBundle	rb;
		boolean			radmaster;
		String[]		radhex;
		JButton			radupd;
		
		// The bundle uses the JVM default locale; the three strings are read here, before the
		// worker thread starts, and captured by it.
		rb = ResourceBundle.getBundle("FireCtrl");
		title = rb.getString("fctrlRadioUpdateTitle");
		failmsg = rb.getString("fctrlRadioUpdateFailMsg");
		
		// Every source but the master button selects the slave strings, firmware and position.
		radmaster = (lEvent.getSource() == mBtnUpdateMaster);
		if(radmaster)
			msg = rb.getString("fctrlRadioMasterUpdateMsg");
		else
			msg = rb.getString("fctrlRadioSlaveUpdateMsg");
		
		radhex = (radmaster ? FireworkPod.sRadioMasterFirmware : FireworkPod.sRadioSlaveFirmware);
		radupd = (radmaster ? mBtnUpdateMaster : mBtnUpdateSlave);
		
		// Do a cheap relayout
		SpringLayout l = (SpringLayout) getLayout();
		
		// Only the vertical anchors change: the bar goes 16 pixels below the pressed button and
		// the label 16 below the bar, so for the master button at y 125 both sit between the two
		// buttons.
		l.putConstraint(SpringLayout.NORTH, mUpdateProgress, 16, SpringLayout.SOUTH, radupd);
		l.putConstraint(SpringLayout.NORTH, mProgressLabel, 16, SpringLayout.SOUTH, mUpdateProgress);
		
		new Thread(
				new Runnable() {
					public void run() {
						// Only a CANCEL_OPTION result stops here; any other return value from the
						// dialog goes on to the update.
						if(GUI.getInstance().getDialog().showExclamation(title, msg, JOptionPane.OK_CANCEL_OPTION) == JOptionPane.CANCEL_OPTION) {
							return;
						}
						
						updateFirmware(title, msg, failmsg, radhex);
					}
				}
		).start();
	}
	
	private void init()
	{
		SpringLayout l = (SpringLayout) getLayout();
		
		mBtnUpdateMaster = new JButton("Update Radio Transmitter");
		mBtnUpdateSlave = new JButton("Update Radio Field Module");
		
		mBtnUpdateMaster.addActionListener(this);
		mBtnUpdateSlave.addActionListener(this);
		
		add(mBtnUpdateMaster);
		add(mBtnUpdateSlave);
		
		// Radio updater
		Component lLayoutGroup[] = new Component[2];
		
		lLayoutGroup[0] = mBtnUpdateMaster;
		lLayoutGroup[1] = mBtnUpdateSlave;
		
		// Equal widths are set first; each button then gets 100 pixels more and is centred using
		// that new width.
		SpringLayoutHelper.makeSameWidth(l, lLayoutGroup, 2);
		
		SpringLayout.Constraints lConstraints = l.getConstraints(mBtnUpdateMaster);
		lConstraints.setWidth(Spring.constant(lConstraints.getWidth().getValue() + 100));
		lConstraints.setX(Spring.constant((GUI.WIDTH - l.getConstraints(mBtnUpdateMaster).getWidth().getValue()) / 2));
		lConstraints.setY(Spring.constant(125));
		
		lConstraints = l.getConstraints(mBtnUpdateSlave);
		lConstraints.setWidth(Spring.constant(lConstraints.getWidth().getValue() + 100));
		lConstraints.setX(Spring.constant((GUI.WIDTH - l.getConstraints(mBtnUpdateSlave).getWidth().getValue()) / 2));
		lConstraints.setY(Spring.constant(325));
		
		// Range 0 to 1000, so progress multiplies the fraction by 1000, for example 0.25 becomes
		// 250.
		mUpdateProgress = new JProgressBar(0, 1000);
		mUpdateProgress.setVisible(false);
		add(mUpdateProgress);
		
		// Bar and label get only a width and an x here; their y is set by actionPerformed once a
		// button is pressed.
		lConstraints = l.getConstraints(mUpdateProgress);
		lConstraints.setWidth(Spring.constant(600));
		lConstraints.setX(Spring.constant((GUI.WIDTH - l.getConstraints(mUpdateProgress).getWidth().getValue()) / 2));
		
		mProgressLabel = new JLabel("Updating firmware ...");
		mProgressLabel.setHorizontalAlignment(SwingConstants.CENTER);
		mProgressLabel.setVisible(false);
		add(mProgressLabel);
		
		lConstraints = l.getConstraints(mProgressLabel);
		lConstraints.setWidth(Spring.constant(600));
		lConstraints.setX(Spring.constant((GUI.WIDTH - l.getConstraints(mProgressLabel).getWidth().getValue()) / 2));
		
	}
	
	@Override
	public void setVisible(boolean v)
	{
		// Showing the screen hides the progress widgets, so a result left visible after a
		// successful update does not reappear; hiding the screen leaves them as they are.
		if(v) {
			mProgressLabel.setVisible(false);
			mUpdateProgress.setVisible(false);
		}
		super.setVisible(v);
	}
	
	/**
	 * Action 1 means connecting, 2 means writing firmware, and 3 means the wait while the
	 * equipment restarts. A negative fraction switches the bar to indeterminate mode. Called on
	 * the worker thread; the label and the bar change on the event thread.
	 */
	public void progress(Object source, int action, int steps, double fraction)
	{
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// The isIndeterminate check runs before the bar is updated below, so the action 2
				// text is set only by a call that arrives while an earlier negative fraction left
				// the bar indeterminate.
				if(action == 1)
					mProgressLabel.setText("Connecting to radio equipment ...");
				else if(action == 2 && mUpdateProgress.isIndeterminate())
					mProgressLabel.setText("Updating the embedded firmware ...");
				else if(action == 3) {
					// The fraction is compared here against 99.9, but the bar below scales it by
					// its maximum as if it were 0 to 1.
					if(fraction <= 99.9)
						mProgressLabel.setText("Waiting for the equipment to restart ...");
					else
						mProgressLabel.setText("Firmware successfully updated!");
				}
				
				if(fraction >= 0)
				{
					mUpdateProgress.setValue((int) (fraction * mUpdateProgress.getMaximum()));
					mUpdateProgress.setIndeterminate(false);
				} else
					mUpdateProgress.setIndeterminate(true);
			}
		});
	}
	
	/**
	 * Runs on the worker thread, which hands the changes of the buttons, the progress and the
	 * cursor to the event thread. Both buttons stay disabled and the cursor shows a wait cursor
	 * while the blocking send is in progress.
	 */
	private void updateFirmware(String title, String msg, String failmsg, String[] radhex)
	{
		// Taken before the wait cursor is set so it can be restored after the send returns.
		final Cursor orgcsr = GUI.getInstance().getCursor();
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				mBtnUpdateMaster.setEnabled(false);
				mBtnUpdateSlave.setEnabled(false);
				
				mProgressLabel.setVisible(true);
				mUpdateProgress.setVisible(true);
				
				GUI.getInstance().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			}
		});
		// Blocks this worker thread until the transfer ends, with this screen passed as the
		// progress listener.
		final boolean success = mSIO.sendFirmwareUpdate(radhex, this);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				GUI.getInstance().setCursor(orgcsr);
				
				mBtnUpdateMaster.setEnabled(true);
				mBtnUpdateSlave.setEnabled(true);
				
				// On success the label and bar stay visible with their final state until the
				// screen is shown again.
				if(success == false)
				{
					mProgressLabel.setVisible(false);
					mUpdateProgress.setVisible(false);
				}
			}
		});
		
		if(success == false)
		{
			// OK retries by calling this method again on the same thread, so each failed attempt
			// brings another prompt; any other answer ends the update.
			if(GUI.getInstance().getDialog().showExclamation(title, failmsg, JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION)
				updateFirmware(title, msg, failmsg, radhex);
		}
	}
}
