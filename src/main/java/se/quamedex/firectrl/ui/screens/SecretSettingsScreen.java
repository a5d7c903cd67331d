/*
 * Settings screen with one centred button that flips the serial interface's CAN bus between its
 * two baud rates. The button's label always names the rate a press will switch to.
 */
package se.quamedex.firectrl.ui.screens;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.Spring;
import javax.swing.SpringLayout;

import se.quamedex.firectrl.GUI;
import se.quamedex.firectrl.io.SerialInterface;

public class SecretSettingsScreen extends AbstractScreen implements ActionListener {
	private SerialInterface mSIO;
	private JButton mBaudSwitchButton; 
	
	protected SecretSettingsScreen(SerialInterface sio) {
		super(new SpringLayout());
		mSIO = sio;
		init();
	}

	/**
	 * Reads the current rate and not a cached flag, so the label stays right even if the rate
	 * changed elsewhere. Example: at LOW_SPEED a press sets HIGH_SPEED and relabels the button to
	 * offer 9600.
	 */
	public void actionPerformed(ActionEvent event)
	{
		switch (mSIO.getCANBaudRate()) {
		case HIGH_SPEED:
			mSIO.setCANBaudRate(SerialInterface.CAN_BaudRate.LOW_SPEED);
			mBaudSwitchButton.setText("Switch To 57600 Baud");
			break;
		case LOW_SPEED:
			mSIO.setCANBaudRate(SerialInterface.CAN_BaudRate.HIGH_SPEED);
			mBaudSwitchButton.setText("Switch To 9600 Baud");
			break;
		}
	}
	
	
	private void init() {
		SpringLayout layout = (SpringLayout)getLayout();
		SpringLayout.Constraints constraints;
		
		// The serial interface starts the bus at the low speed, so the first press offers the high
		// one.
		mBaudSwitchButton = new JButton("Switch To 57600 Baud");
		add(mBaudSwitchButton);
		constraints = layout.getConstraints(mBaudSwitchButton);
		// Widens the button to 1.5 times its preferred width, for example 120 to 180 pixels,
		// before the width is used below to centre it.
		constraints.setWidth(Spring.constant(constraints.getWidth().getValue() * 3 / 2));
		// Places the button a third of the way down the free vertical space, not at its centre.
		constraints.setY(Spring.constant((GUI.HEIGHT - constraints.getHeight().getValue()) / 3));
		constraints.setX(Spring.constant((GUI.WIDTH - constraints.getWidth().getValue()) / 2));
		
		mBaudSwitchButton.addActionListener(this);
	}
}
