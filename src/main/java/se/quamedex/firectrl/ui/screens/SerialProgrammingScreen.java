/*
 * Lets the user enter the unit's serial number and stores it through the hardware layer. A
 * document listener checks every edit and keeps the field to one to five digits. An invalid edit
 * is rolled back to the last accepted text, and OK is enabled only while the text is valid. The
 * keyboard button opens the on-screen keyboard on its own thread, and a valid OK sends the header
 * back to the main menu.
 */
package se.quamedex.firectrl.ui.screens;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import se.quamedex.firectrl.GUI;
import se.quamedex.firectrl.hal.HAL;
import se.quamedex.firectrl.ui.HeaderPanel;
import se.quamedex.firectrl.ui.OnscreenKeyboard;
import se.quamedex.util.ui.SpringLayoutHelper;
import se.quamedex.util.ui.StringConstants;

public class SerialProgrammingScreen extends AbstractScreen implements ActionListener, DocumentListener {
	private JButton mBtnOK;
	private JButton mBtnEditSerial;
	private JTextField mTFSerialNumber;
	/**
	 * Last text that passed validation, used to roll back an invalid edit; reset to empty whenever
	 * the screen is shown.
	 */
	private String mRestoreContents;
	
	private HeaderPanel mHeaderPanel;
	private HAL mHAL;
	
	
	protected SerialProgrammingScreen(HeaderPanel headerPanel, HAL hal) {
		super(new SpringLayout());
		mHeaderPanel = headerPanel;
		mHAL = hal;
		init();
	}
	
	/**
	 * A nextState of 0 means stay on this screen; only a valid OK sets a menu state.
	 */
	public void actionPerformed(ActionEvent event)
	{
		int nextState = 0;
		Object source = event.getSource();
		
		if (source == mBtnOK) {
			boolean valid = false;
			String contents = mTFSerialNumber.getText();
			int length = contents.length();
			int serialNumber = 0;
			
			if (length > 0) {
				valid = true;
			}
			// Converts the text by digits: subtracting '0' gives 0 to 9 for a digit and anything
			// else is rejected. For example "0421" yields 421. The five-digit limit set by
			// validateSerial keeps the value far below int overflow.
			for (int i=0; i<length; ++i) {
				int val = contents.charAt(i);
				val -= '0';
				if (val < 0 || val > 9) {
					valid = false;
					break;
				}
				serialNumber *= 10;
				serialNumber += val;
			}
			if (valid) {
				mHAL.setSerialNumber(serialNumber);
				nextState = HeaderPanel.MSTATE_MAIN;
			}
		}
		else if (source == mBtnEditSerial) {
			// Hands a final copy of the field to the keyboard thread, which edits it as an
			// integer.
			final JTextField dest = mTFSerialNumber;

			// Show the on-screen keyboard from a separate thread
			new Thread(new Runnable() {
				public void run() {
					GUI.getInstance().getDialog()
							.showKeyboard("Enter serial number", dest,
									OnscreenKeyboard.EDITINTEGER);
				}
			}).start();
		}
		
		// Hides this screen first, then defers the menu switch to the event queue so it runs after
		// this handler returns.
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

	/**
	 * All three document callbacks run the same check, so typing, deleting and the keyboard's
	 * edits are treated alike.
	 */
	public void changedUpdate(DocumentEvent arg0) {
		validateSerial();
	}

	public void insertUpdate(DocumentEvent arg0) {
		validateSerial();
	}

	public void removeUpdate(DocumentEvent arg0) {
		validateSerial();
	}
	
	/**
	 * Accepts 1 to 5 digits and records them as the new restore point. For example, typing "12a"
	 * fails, so "12" is put back.
	 */
	private void validateSerial() {
		boolean valid = false;
		String contents = mTFSerialNumber.getText();
		int length = contents.length();

		if (length > 0 && length < 6) {
			valid = true;
			for (int i=length-1; i>=0; --i) {
				if (contents.charAt(i) < '0' || contents.charAt(i) > '9') {
					valid = false;
					break;
				}
			}
			if (valid) {
				mRestoreContents = contents;
			}
		}
		
		if (!valid) {
			if (length > 0) {
				final JTextField field = mTFSerialNumber;
				final String rc = mRestoreContents;

				// The rollback is deferred because Swing does not allow a document to be changed
				// from inside its own listener callback.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						field.setText(rc);
					}
				});
			}
			else {
				// An empty field is not rolled back; it clears the restore point and leaves OK
				// disabled.
				mRestoreContents = "";
			}
		}
		mBtnOK.setEnabled(valid);
	}
	
	private void init() {
		SpringLayout layout = (SpringLayout)getLayout();
		ClassLoader loader = getClass().getClassLoader();
		SpringLayout.Constraints constraints;
		SpringLayout.Constraints fieldConstraints;
		
		JLabel line1 = new JLabel("Please enter your FireCtrl's serial number");
		JLabel line2 = new JLabel("as specified on the silver label at the back.");
		add(line1);
		add(line2);
		// Six columns size the field for the large bold font; the digit limit itself comes from
		// validateSerial.
		mTFSerialNumber = new JTextField(6);
		mTFSerialNumber.setHorizontalAlignment(JTextField.CENTER);
		mTFSerialNumber.setFont(mTFSerialNumber.getFont().deriveFont(Font.BOLD, 72));
		mTFSerialNumber.getDocument().addDocumentListener(this);
		add(mTFSerialNumber);
		mBtnEditSerial = new JButton("");
		mBtnEditSerial.addActionListener(this);
		URL url = loader
				.getResource("se/quamedex/firectrl/rsrc/keyboard.png");
		// A missing keyboard image leaves the button blank but still usable.
		ImageIcon icon = url != null ? new ImageIcon(url) : null;
		if (icon != null) {
			mBtnEditSerial.setIcon(icon);
		}
		add(mBtnEditSerial);
		mBtnOK = new JButton(StringConstants.OK);
		mBtnOK.addActionListener(this);
		// Starts disabled because the field starts empty; validateSerial turns it on.
		mBtnOK.setEnabled(false);
		add(mBtnOK);

		constraints = layout.getConstraints(this);

		constraints = layout.getConstraints(line1);
		// Centres the label horizontally from its preferred width: (screen width − label width) /
		// 2.
		constraints.setX(Spring.constant((GUI.WIDTH - constraints.getWidth().getValue()) / 2));
		constraints.setY(Spring.constant(100));
		constraints = layout.getConstraints(line2);
		constraints.setX(Spring.constant((GUI.WIDTH - constraints.getWidth().getValue()) / 2));
		layout.putConstraint(SpringLayout.NORTH, line2, SpringLayoutHelper.VERTSPACESPRING, SpringLayout.SOUTH, line1);
		
		fieldConstraints = layout.getConstraints(mTFSerialNumber);
		fieldConstraints.setX(Spring.constant((GUI.WIDTH - fieldConstraints.getWidth().getValue()) / 2));
		fieldConstraints.setY(Spring.constant(180));
		constraints = layout.getConstraints(mBtnEditSerial);
		constraints.setWidth(Spring.constant(50));
		// Center the edit button vertically next to the text field
		constraints.setY(Spring.sum(fieldConstraints.getY(), Spring.constant((fieldConstraints.getHeight().getValue() - constraints.getHeight().getValue()) / 2)));
		// Puts the keyboard button three horizontal spacing units to the right of the text field.
		layout.putConstraint(SpringLayout.WEST, mBtnEditSerial, SpringLayoutHelper.mulSpring(SpringLayoutHelper.HORZSPACESPRING, 3), SpringLayout.EAST, mTFSerialNumber);
		
		constraints = layout.getConstraints(mBtnOK);
		constraints.setWidth(Spring.constant(150));
		constraints.setX(Spring.constant((GUI.WIDTH - constraints.getWidth().getValue()) / 2));
		constraints.setY(Spring.constant(380));
	}
	
	/**
	 * Each time the screen is shown, any earlier entry is discarded. Clearing a non-empty field
	 * fires the listener, which disables OK.
	 */
	public void setVisible(boolean yes) {
		super.setVisible(yes);
		if (yes) {
			mRestoreContents = "";
			mTFSerialNumber.setText(mRestoreContents);
		}
	}
}
