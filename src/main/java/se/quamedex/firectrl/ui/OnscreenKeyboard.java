/*
 * Provides a shared on-screen keyboard panel that edits one line of text and reports OK or Cancel
 * to registered listeners. Callers get the single instance from getInstance, register an
 * OnscreenKeyboardListener, then call an edit overload. That call sets the title and starting
 * text, remembers an optional target field and enables only the keys the edit type allows. Each
 * on-screen key fires a MyKeyAction, and typed physical keys arrive through keyTyped; both go to
 * handleKeyPress, which appends text, deletes, toggles case or, for the time types, shifts digits
 * through an HH:MM:SS:FF mask. The layout is built once in init, with fixed pixel positions across
 * an 800-pixel width.
 */
package se.quamedex.firectrl.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;

import se.quamedex.util.ui.NumberTextField;
import se.quamedex.util.ui.SpringLayoutHelper;

/**
 * Implements KeyListener so that keys typed while the panel itself has focus are handled like
 * on-screen key presses.
 */
public class OnscreenKeyboard
extends JPanel
implements KeyListener {

	/**
	 * Edit types passed to edit. They choose which keys updateButtonsFromType enables and, for the
	 * time range, how handleKeyPress treats digits; a type with no branch there, such as
	 * EDITSTRING, leaves every key enabled.
	 */
	public final static int EDITSTRING		= 1;
	public final static int EDITFLOAT		= 2;
	public final static int EDITHOSTADDRESS	= 3;
	/**
	 * EDITHOSTNAME has the same value as EDITPASSWORD, so both get the same key set: letters,
	 * digits and CAPS.
	 */
	public final static int EDITPASSWORD	= 4, EDITHOSTNAME = EDITPASSWORD;
	public final static int EDITINTEGER		= 5;
	public final static int EDITUSERNAME	= 6;
	
	/**
	 * Any type from EDITTIME to EDITTIME100 inclusive is treated as a time mask HH:MM:SS:FF.
	 * EDITTIME25 and EDITTIME30 also cap the last field below 25 or 30; the other values in the
	 * range accept 00 to 99 there.
	 */
	public final static int EDITTIME = 100;
	public final static int EDITTIME25 = 125;
	public final static int EDITTIME30 = 130;
	public final static int EDITTIME100 = 200;
	
	/**
	 * Placeholder value for the key maps in updateButtonsFromType, where only the keys are
	 * checked.
	 */
	private final static Integer ONE = new Integer(1);
	
	/**
	 * Created lazily by getInstance and shared by every caller, together with its listeners and
	 * current edit state.
	 */
	private static OnscreenKeyboard sInstance = null;
	
	/**
	 * Set by each edit call and read by handleKeyPress to choose between the time branch and the
	 * plain-text branch.
	 */
	private int mEditType = EDITSTRING;
	
	private JLabel mTitle = null;
	private JTextField mTextField = null;
	/**
	 * Normal background of the edit field, captured in init before any error colouring, so Escape
	 * and a valid time can restore it.
	 */
	private Color mTextFieldBGColor = null;
	private Color mTextFieldErrColor = Color.RED;
	
	private ArrayList<OnscreenKeyboardListener> mListeners
		= new ArrayList<OnscreenKeyboardListener>(3);

	/**
	 * Every key button in creation order; the CAPS toggle and updateButtonsFromType walk this list
	 * and pick buttons by key code.
	 */
	private ArrayList<KeyBoardButton> mAllButtons
		= new ArrayList<KeyBoardButton>(128);

	/**
	 * Both OK keys, the one in the A row and the one in the numpad; time validation enables or
	 * disables them together.
	 */
	private ArrayList<KeyBoardButton> mOKButtons
		= new ArrayList<KeyBoardButton>(2);

	private KeyBoardButton mBtnCAPS;

	/**
	 * True means appended text is upper case. The CAPS label shows the other case, the one a press
	 * switches to, so it starts as "abc" while this is true.
	 */
	private boolean mCAPSState = true;
	
	/**
	 * Receives the edited text on OK. It is null for a plain string edit, and callers then read
	 * the result through getString.
	 */
	private JTextField mTargetTF;

	/**
	 * Private so that getInstance is the only way to create the panel. Registering itself as key
	 * listener routes physical keys into handleKeyPress.
	 */
	private OnscreenKeyboard() {
		super(new SpringLayout());
		
		addKeyListener(this);
		
		setOpaque(true);
		// Light grey with alpha 192, so whatever lies behind the panel partly shows through.
		setBackground(new Color(200,200,200,192));
		
			// init has to run here because edit and handleKeyPress use mTitle, mTextField and the
			// button lists it fills.
			init();
		
	}

	
	/**
	 * Only keyTyped acts on physical keys; pressed and released events are ignored.
	 */
	@Override
	public void keyPressed(KeyEvent e) {
		
	}
	
	@Override
	public void keyReleased(KeyEvent e) {
		
	}
	
	@Override
	public void keyTyped(KeyEvent e) {
		// Physical key input is routed through the same handler as the on-screen buttons, with a
		// repeat count of 1. Key-typed events carry no key code, so it comes from the character.
		handleKeyPress(KeyEvent.getExtendedKeyCodeForChar(e.getKeyChar()), 1, String.valueOf(e.getKeyChar()));
	}
	
	/**
	 * Listeners are kept and notified in registration order. Adding an equal listener again has no
	 * effect, so each registered listener gets one callback per OK or Cancel.
	 */
	public void addKeyboardListener(OnscreenKeyboardListener l) {
		if (!mListeners.contains(l)) {
			mListeners.add(l);
		}
	}

	
	/**
	 * Starts an edit whose result is written back into targetTF when OK is pressed. A null title
	 * throws NullPointerException from trim, and a blank title throws IllegalArgumentException;
	 * both happen before any state changes.
	 */
	public void edit(String title, javax.swing.JTextField targetTF,
		int type) {

		if (title.trim().length() == 0) {
			throw new IllegalArgumentException(
				"Empty title passed to OnScreekKeyboard.edit()!");
		}
		
		mEditType = type;
	
		this.mTitle.setText(title);
		
		// A password field is read through getPassword and copied as a String into the edit field.
		if (targetTF instanceof JPasswordField) {
			JPasswordField passwordTF = (JPasswordField) targetTF; 
			String sPassw = new String(passwordTF.getPassword());
			mTextField.setText(sPassw);
		} else {
			mTextField.setText(targetTF.getText());
		}
		
		mTargetTF = targetTF;
	
		// This runs on every edit, so the key set matches the new type and the OK keys are enabled
		// again even if the previous time edit left them disabled.
		updateButtonsFromType(mEditType);
	
	}

	/**
	 * Plain string edit with every key enabled and no target field.
	 */
	public void edit(String title, String initialValue) {
		edit(title, initialValue, EDITSTRING);
	}
	
	/**
	 * Same title checks as the target-field overload, but it clears mTargetTF so that OK cannot
	 * write into a field from an earlier edit; read the result with getString.
	 */
	public void edit(String title, String initialValue, int editType) {
		if (title.trim().length() == 0) {
			throw new IllegalArgumentException(
				"Empty title passed to OnScreekKeyboard.edit()!");
		}
		
		mEditType = editType;
		
		this.mTitle.setText(title);
		mTextField.setText(initialValue);
		
		mTargetTF = null;
		
		updateButtonsFromType(mEditType);
	}
	
	
	/**
	 * Creates the panel on the first call and returns that same panel on every later call.
	 */
	public static OnscreenKeyboard getInstance() {
		if (sInstance == null) {
			sInstance = new OnscreenKeyboard();
		}
		
		return sInstance;
	}
	
	/**
	 * Returns the current edit text, including a partly typed or invalid time.
	 */
	public String getString() {
		
		return mTextField.getText();
		
	}
	


	/**
	 * Action behind each on-screen key. It carries a key code, a repeat count and a name, and
	 * actionPerformed forwards all three to handleKeyPress.
	 */
	public class MyKeyAction
	extends AbstractAction {
		
		private int mKeyCode = -1;
		private int mReps = 1;
		
		/**
		 * Without a name the action uses KeyEvent.getKeyText, which gives the character itself for
		 * letter and digit codes, so VK_Q gives "Q". handleKeyPress appends that name.
		 */
		private MyKeyAction(int keyCode) {
			this(keyCode, KeyEvent.getKeyText(keyCode));
		}
		
		private MyKeyAction(int keyCode, int reps) {
			this(keyCode, reps, KeyEvent.getKeyText(keyCode));
		}
		
		private MyKeyAction(int keyCode, String name) {
			this(keyCode, 1, name);
		}
		

		/**
		 * The name is stored as the action's NAME value, which actionPerformed reads back as the
		 * text to type.
		 */
		private MyKeyAction(int keyCode, int repCount, String name) {
			super(name);
				this.mKeyCode = keyCode;
				this.mReps = repCount;
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			handleKeyPress(mKeyCode, mReps, getValue(AbstractAction.NAME).toString());
		}

		/**
		 * Read by the CAPS toggle and by updateButtonsFromType, which pick buttons by code rather
		 * than by label.
		 */
		public int getKeyCode() {
			return this.mKeyCode;
		}
		
	}

	
	/**
	 * Central key handler. Enter and Escape notify listeners and CAPS toggles case. Backspace
	 * deletes a character or shifts the time mask right. Any other code except LEFT and RIGHT
	 * appends sKeyName or shifts a digit into the time mask. The "00" key is recognised by the
	 * length of its name.
	 */
	private void handleKeyPress(int keyCode, int repCount, String sKeyName) {

		if (keyCode == KeyEvent.VK_ENTER) {
			
			// Listeners hear of OK before the target field is updated, so a listener that reads
			// the target still sees its old text; getString already holds the new text.
			for (int i = 0; i < mListeners.size(); i++) {
				mListeners.get(i).keyboardOK();
			}
			
			if (mTargetTF != null) {
				mTargetTF.setText(mTextField.getText());
			}
			
		} else if (keyCode == KeyEvent.VK_ESCAPE) {
			
			// Restores the normal background so that a red invalid-time field does not carry into
			// the next edit; the target field is left unchanged.
			mTextField.setBackground(mTextFieldBGColor);
			
			for (int i = 0; i < mListeners.size(); i++) {
				mListeners.get(i).keyboardCancel();
			}
			
		} else if (keyCode == KeyEvent.VK_CAPS_LOCK) {
			// Example: starting from true, a press sets the state to false, relabels CAPS to "ABC"
			// and lowercases every letter label.
			mCAPSState = !mCAPSState;
			final String sCaps = mCAPSState ? "abc" : "ABC";
			mBtnCAPS.setText(sCaps);
			
			KeyBoardButton button = null;
			
			for (int i = mAllButtons.size() - 1; i >= 0; i--) {
				button = mAllButtons.get(i);
				// Only letter keys change case, using the contiguous VK_A..VK_Z range of key
				// codes. The text typed comes from mCAPSState in the last branch below, not from the label
				// shown.
				if (button.getKeyCode() >= KeyEvent.VK_A
					&& button.getKeyCode() <= KeyEvent.VK_Z) {
					if (mCAPSState) {
						button.setText(button.getText().toUpperCase());
					} else {
						button.setText(button.getText().toLowerCase());
					}
				}
			}
			
			button = null;

		} else if (keyCode == KeyEvent.VK_BACK_SPACE) {
			
			String sText = mTextField.getText();
			if (sText.length() > 0) {
				// In time mode, backspace removes the last digit by shifting every digit one place
				// right, and a zero enters at the left. The text must be exactly 11 characters,
				// HH:MM:SS:FF; any other length is left unchanged, and a non-digit at those places
				// makes parseInt throw.
				if (mEditType >= EDITTIME && mEditType <= EDITTIME100) {
					
					sText = mTextField.getText();

					if (sText.length() == 11) {
						
						String sHour = sText.substring(0,2);
						String sMinute = sText.substring(3,5);
						String sSecond = sText.substring(6,8);
						String sSecondFraction = sText.substring(9,11);
						
						int hour = Integer.parseInt(sHour);
						int minute = Integer.parseInt(sMinute);
						int second = Integer.parseInt(sSecond);
						int secondFraction = Integer.parseInt(sSecondFraction);
						// Example: 12:34:56:78 becomes 01:23:45:67. Each field takes the ones
						// digit of the field to its left as its new tens digit.
						secondFraction /= 10;
						secondFraction += (second % 10) * 10;
						second /= 10;
						second += (minute % 10) * 10;
						minute /= 10;
						minute += (hour % 10) * 10;
						hour /= 10;
						
						sHour = (hour < 10 ? "0" : "") + Integer.toString(hour);
						sMinute = (minute < 10 ? "0" : "") + Integer.toString(minute);
						sSecond = (second < 10 ? "0" : "") + Integer.toString(second);
						sSecondFraction = (secondFraction < 10 ? "0" : "") + Integer.toString(secondFraction);
						
						sText = sHour + ":" + sMinute + ":" + sSecond + ":" + sSecondFraction;
						mTextField.setText(sText);
						
						// Only minutes, seconds and, for EDITTIME25 and EDITTIME30, the fraction
						// are checked, so any hour from 00 to 99 passes. An invalid time disables
						// both OK keys and turns the field red until a later key makes it valid.
						boolean timeValid = true;
						if (minute >= 60) {
							timeValid = false;
						} else if (second >= 60) {
							timeValid = false;
						} else if (mEditType == EDITTIME30 && secondFraction >= 30) {
							timeValid = false;
						} else if (mEditType == EDITTIME25 && secondFraction >= 25) {
							timeValid = false;
						}
						
						for (int i = 0; i < mOKButtons.size(); i++) {
							mOKButtons.get(i).setEnabled(timeValid);
						}
						
						if (!timeValid) {
							mTextField.setBackground(mTextFieldErrColor);
						} else {
							mTextField.setBackground(mTextFieldBGColor);
						}
						
					}
					
				} else {
					// Outside time mode the last character is removed; the length check above
					// leaves an empty field as it is.
					mTextField.setText(sText.substring(0, sText.length() - 1));
				}
			}
			sText = null;
			
		} else if (keyCode != KeyEvent.VK_LEFT
					&& keyCode != KeyEvent.VK_RIGHT
					&& keyCode != KeyEvent.VK_BACK_SPACE) {

			String sKey = sKeyName;
			
			// Time mode never appends. Each digit enters at the right of the mask and pushes every
			// digit one place left, which drops the leading hour digit.
			if (mEditType >= EDITTIME && mEditType <= EDITTIME100) {
				
				String sText = null;
				int r = 0;
					
				// the "00" key shifts in two zeros
				int digitCount = 1;
				if (sKey.length() == 2) {
					digitCount = 2;
					sKey = "0";
				}
				
				while (r < digitCount) {
					
					sText = mTextField.getText();
	
					if (sText.length() == 11) {
						
						String sHour = sText.substring(0,2);
						String sMinute = sText.substring(3,5);
						String sSecond = sText.substring(6,8);
						String sSecondFraction = sText.substring(9,11);
						
						int hour = Integer.parseInt(sHour);
						int minute = Integer.parseInt(sMinute);
						int second = Integer.parseInt(sSecond);
						int secondFraction = Integer.parseInt(sSecondFraction);
						
						// Example: 01:23:45:67 with key 8 becomes 12:34:56:78. Multiplying by ten
						// and keeping the remainder of 100 moves the ones digit up and drops the
						// tens digit; the tens digit of the field to the right then fills the
						// freed place.
						hour *= 10;
						hour %= 100;
						hour += minute / 10;
						
						minute *= 10;
						minute %= 100;
						minute += second / 10;
						
						second *= 10;
						second %= 100;
						second += secondFraction / 10;
						
						secondFraction *= 10;
						secondFraction %= 100;
						// sKey must be a single digit here. The decimal key and the letters are
						// disabled in time mode by updateButtonsFromType.
						secondFraction += Integer.parseInt(sKey); 
						
						sHour = (hour < 10 ? "0" : "") + Integer.toString(hour);
						sMinute = (minute < 10 ? "0" : "") + Integer.toString(minute);
						sSecond = (second < 10 ? "0" : "") + Integer.toString(second);
						sSecondFraction = (secondFraction < 10 ? "0" : "") + Integer.toString(secondFraction);
						
						sText = sHour + ":" + sMinute + ":" + sSecond + ":" + sSecondFraction;
						mTextField.setText(sText);
						
						// Same validation as in the backspace branch. It runs after each shifted
						// digit, so after "00" the OK keys show the state after both zeros.
						boolean timeValid = true;
						if (minute >= 60) {
							timeValid = false;
						} else if (second >= 60) {
							timeValid = false;
						} else if (mEditType == EDITTIME30 && secondFraction >= 30) {
							timeValid = false;
						} else if (mEditType == EDITTIME25 && secondFraction >= 25) {
							timeValid = false;
						}
						
						for (int i = 0; i < mOKButtons.size(); i++) {
							mOKButtons.get(i).setEnabled(timeValid);
						}
						
						if (!timeValid) {
							mTextField.setBackground(mTextFieldErrColor);
						} else {
							mTextField.setBackground(mTextFieldBGColor);
						}
						
					}
					// This counts up even when the text is not 11 characters, so the loop ends
					// after digitCount passes.
					r++;
					
				}
					
			} else {
			
				// getKeyText for VK_SPACE gives a name rather than a blank, so the space key's
				// text is replaced here.
				if (keyCode == KeyEvent.VK_SPACE) {
					sKey = " "; 
				}
				
				// Lowercasing applies to every appended key, not only to letters; digits and
				// symbols such as @ are not changed by it.
				if (!mCAPSState) {
					sKey = sKey.toLowerCase();
				}
				
				String sText = mTextField.getText();
				mTextField.setText(sText + sKey);
			}
			
		}

	}
	
	/**
	 * Builds all keys once, at fixed pixel positions in an 800-pixel-wide panel: the title and
	 * edit field on top, two symbol columns at the left, four letter rows in the middle and a
	 * four-row numpad at the right. Each row is anchored by the X and Y of its first button, and
	 * SpringLayoutHelper.layoutHorizontally places the rest. The Rectangle it returns gives the
	 * bottom, and the next row starts GAP below it.
	 */
	private void init() {
		
		SpringLayout layout = (SpringLayout) getLayout();

		// Reused for every row, and its eleven slots fit the longest rows. Slots a later row does
		// not overwrite still hold earlier buttons, and the OK key constraints further down rely
		// on that.
		KeyBoardButton[] buttons = new KeyBoardButton[11];

		final Spring GAP = Spring.constant(6);

		mTitle = new JLabel("Print some guiding text here ...");
			mTitle.setHorizontalAlignment(SwingConstants.CENTER);
		add(mTitle);
			
		SpringLayout.Constraints cTitle = layout.getConstraints(mTitle);
			cTitle.setConstraint(SpringLayout.EAST,
				Spring.constant(800));
			cTitle.setX(Spring.constant(0));
			cTitle.setY(Spring.constant(8));

		mTextField = new JTextField(40);
			mTextField.setHorizontalAlignment(SwingConstants.CENTER);
		add(mTextField);

		layout.putConstraint(
			SpringLayout.NORTH, mTextField,
			16, SpringLayout.SOUTH, mTitle);
			
		SpringLayout.Constraints cTextField
			= layout.getConstraints(mTextField);
		
		// Centres the field using its preferred width at build time; a later change of columns or
		// font does not centre it again.
		cTextField.setX(Spring.constant( (800
											- cTextField.getWidth().getValue()) / 2));
			
		mTextFieldBGColor = mTextField.getBackground();
			
		// Top edge shared by the first symbol keys, the Q row and the first numpad row: 16 pixels
		// below the edit field.
		Spring TFSouth =
			Spring.sum(Spring.constant(16),
					cTextField.getConstraint(SpringLayout.SOUTH));

		buttons[0] = new KeyBoardButton(
			new MyKeyAction(KeyEvent.VK_BACK_SLASH, "\\"));
		buttons[1] = new KeyBoardButton(
			new MyKeyAction(KeyEvent.VK_LEFT_PARENTHESIS, "("));
		buttons[2] = new KeyBoardButton(
			new MyKeyAction(KeyEvent.VK_OPEN_BRACKET, "["));
		buttons[3] = new KeyBoardButton(
			new MyKeyAction(KeyEvent.VK_COLON, ":"));
		for (int i = 0; i < 4; i++) {
			add(buttons[i]);
			mAllButtons.add(buttons[i]);
			buttons[i].setHorizontalTextPosition(SwingConstants.CENTER);
			buttons[i].setPreferredSize(new Dimension(38, buttons[i].getPreferredSize().height));
			SpringLayout.Constraints c = layout.getConstraints(buttons[i]);
			// First symbol column, at x = 6. Each later button in the column sits GAP below the
			// one above it.
			c.setX(GAP);
			if (i > 0) {
				layout.putConstraint(
					SpringLayout.NORTH, buttons[i],
					GAP, SpringLayout.SOUTH, buttons[i-1]);
			} else {
				c.setY(TFSouth);
			}
		}


		buttons[0] = new KeyBoardButton(
			new MyKeyAction(KeyEvent.VK_SLASH, "/"));
		buttons[1] = new KeyBoardButton(
			new MyKeyAction(KeyEvent.VK_RIGHT_PARENTHESIS, ")"));
		buttons[2] = new KeyBoardButton(
			new MyKeyAction(KeyEvent.VK_CLOSE_BRACKET, "]"));
		buttons[3] = new KeyBoardButton(
			new MyKeyAction(KeyEvent.VK_SEMICOLON, ";"));
		for (int i = 0; i < 4; i++) {
			add(buttons[i]);
			mAllButtons.add(buttons[i]);
			buttons[i].setHorizontalTextPosition(SwingConstants.CENTER);
			buttons[i].setPreferredSize(new Dimension(38, buttons[i].getPreferredSize().height));
			SpringLayout.Constraints c = layout.getConstraints(buttons[i]);
			// Second column at 38 + 2*6 = 50, which is one key width plus a gap to the right of
			// the first column's start at 6.
			c.setX(Spring.constant(38+2*GAP.getValue()));
			if (i > 0) {
				layout.putConstraint(
					SpringLayout.NORTH, buttons[i],
					GAP, SpringLayout.SOUTH, buttons[i-1]);
			} else {
				c.setY(TFSouth);
			}
		}

		
		buttons[0] = new KeyBoardButton(
			new MyKeyAction(KeyEvent.VK_Q));
		buttons[1] = new KeyBoardButton(
			new MyKeyAction(KeyEvent.VK_W));
		buttons[2] = new KeyBoardButton(
			new MyKeyAction(KeyEvent.VK_E));
		buttons[3] = new KeyBoardButton(
			new MyKeyAction(KeyEvent.VK_R));
		buttons[4] = new KeyBoardButton(
			new MyKeyAction(KeyEvent.VK_T));
		buttons[5] = new KeyBoardButton(
			new MyKeyAction(KeyEvent.VK_Y));
		buttons[6] = new KeyBoardButton(
			new MyKeyAction(KeyEvent.VK_U));
		buttons[7] = new KeyBoardButton(
			new MyKeyAction(KeyEvent.VK_I));
		buttons[8] = new KeyBoardButton(
			new MyKeyAction(KeyEvent.VK_O));
		buttons[9] = new KeyBoardButton(
			new MyKeyAction(KeyEvent.VK_P));
		// Backspace is the eleventh key and ends the Q row.
		buttons[10] = new KeyBoardButton(
			new MyKeyAction(KeyEvent.VK_BACK_SPACE, "<X"));
			
		for (int i = 0; i < buttons.length; i++) {
			add(buttons[i]);
			mAllButtons.add(buttons[i]);
			buttons[i].setHorizontalTextPosition(SwingConstants.CENTER);
			buttons[i].setPreferredSize(new Dimension(38, buttons[i].getPreferredSize().height));
		}

		// With GAP 6 this is (153 - 96) / 2 = 28 in integer division, so each letter row starts at
		// 76 + 12 + 28 = 116.
		int centerOffs = (153 - 16*GAP.getValue()) / 2;
		
		SpringLayout.Constraints c = layout.getConstraints(buttons[0]);
		c.setX(Spring.constant(76 + 2*GAP.getValue() + centerOffs));
		c.setY(TFSouth);
		Rectangle rQ = SpringLayoutHelper.layoutHorizontally(layout, buttons, 11, true);
		
		
		buttons[0] = new KeyBoardButton(
			new MyKeyAction(KeyEvent.VK_A));
		buttons[1] = new KeyBoardButton(
			new MyKeyAction(KeyEvent.VK_S));
		buttons[2] = new KeyBoardButton(
			new MyKeyAction(KeyEvent.VK_D));
		buttons[3] = new KeyBoardButton(
			new MyKeyAction(KeyEvent.VK_F));
		buttons[4] = new KeyBoardButton(
			new MyKeyAction(KeyEvent.VK_G));
		buttons[5] = new KeyBoardButton(
			new MyKeyAction(KeyEvent.VK_H));
		buttons[6] = new KeyBoardButton(
			new MyKeyAction(KeyEvent.VK_J));
		buttons[7] = new KeyBoardButton(
			new MyKeyAction(KeyEvent.VK_K));
		buttons[8] = new KeyBoardButton(
			new MyKeyAction(KeyEvent.VK_L));
		buttons[9] = new KeyBoardButton(
			new MyKeyAction(KeyEvent.VK_AT, "@"));
		buttons[10] = new KeyBoardButton(
			new MyKeyAction(KeyEvent.VK_ENTER, "OK"));
			// Registered so that time validation can disable this OK key.
			mOKButtons.add(buttons[10]);
			
		for (int i = 0; i < buttons.length; i++) {
			add(buttons[i]);
			mAllButtons.add(buttons[i]);
			buttons[i].setHorizontalTextPosition(SwingConstants.CENTER);
			buttons[i].setPreferredSize(new Dimension(38, buttons[i].getPreferredSize().height));
		}

		c = layout.getConstraints(buttons[0]);
		c.setX(Spring.constant(76 + 2*GAP.getValue() + centerOffs));
		// Each lower row starts GAP below the maximum Y of the row above, as returned by
		// layoutHorizontally.
		c.setY(Spring.sum(GAP, Spring.constant((int)rQ.getMaxY())));
		Rectangle rA = SpringLayoutHelper.layoutHorizontally(layout, buttons, 11, true);
		// Kept so the A-row OK key can align its top with this row after the array is refilled.
		final KeyBoardButton btnA = buttons[0];

		
		buttons[0] = new KeyBoardButton(
			new MyKeyAction(KeyEvent.VK_Z));
		buttons[1] = new KeyBoardButton(
			new MyKeyAction(KeyEvent.VK_X));
		buttons[2] = new KeyBoardButton(
			new MyKeyAction(KeyEvent.VK_C));
		buttons[3] = new KeyBoardButton(
			new MyKeyAction(KeyEvent.VK_V));
		buttons[4] = new KeyBoardButton(
			new MyKeyAction(KeyEvent.VK_B));
		buttons[5] = new KeyBoardButton(
			new MyKeyAction(KeyEvent.VK_N));
		buttons[6] = new KeyBoardButton(
			new MyKeyAction(KeyEvent.VK_M));
		buttons[7] = new KeyBoardButton(
			new MyKeyAction(KeyEvent.VK_COMMA, ","));
		buttons[8] = new KeyBoardButton(
			new MyKeyAction(KeyEvent.VK_PERIOD, "."));
		buttons[9] = new KeyBoardButton(
			new MyKeyAction(KeyEvent.VK_ASTERISK, "*"));
			
		for (int i = 0; i < 10; i++) {
			add(buttons[i]);
			mAllButtons.add(buttons[i]);
			buttons[i].setHorizontalTextPosition(SwingConstants.CENTER);
			buttons[i].setPreferredSize(new Dimension(38, buttons[i].getPreferredSize().height));
		}

		c = layout.getConstraints(buttons[0]);
		c.setX(Spring.constant(76 + 2*GAP.getValue() + centerOffs));
		c.setY(Spring.sum(GAP, Spring.constant((int)rA.getMaxY())));
		Rectangle shift = SpringLayoutHelper.layoutHorizontally(layout, buttons, 10, true);

		
		// Escape and CAPS are two key widths plus one gap, 82 pixels wide. Space is 190 + 24 = 214
		// pixels wide.
		buttons[0] = new KeyBoardButton(
			new MyKeyAction(KeyEvent.VK_ESCAPE));
			buttons[0].setPreferredSize(new Dimension(
				76 + GAP.getValue(),
				buttons[0].getPreferredSize().height));
		buttons[1] = new KeyBoardButton(
			new MyKeyAction(KeyEvent.VK_SPACE));
			buttons[1].setPreferredSize(new Dimension(
				190 + 4*GAP.getValue(),
				buttons[1].getPreferredSize().height));
		buttons[2] = new KeyBoardButton(
			new MyKeyAction(KeyEvent.VK_CAPS_LOCK, "abc"));
			buttons[2].setPreferredSize(new Dimension(
				76 + GAP.getValue(),
				buttons[2].getPreferredSize().height));
				// Stored so the CAPS toggle can relabel this key.
				mBtnCAPS = buttons[2];
		buttons[3] = new KeyBoardButton(
			new MyKeyAction(KeyEvent.VK_UNDERSCORE, "_"));
			buttons[3].setPreferredSize(new Dimension(38,buttons[3].getPreferredSize().height));
		buttons[4] = new KeyBoardButton(
			new MyKeyAction(KeyEvent.VK_NUMBER_SIGN, "#"));
			buttons[4].setPreferredSize(new Dimension(38,buttons[4].getPreferredSize().height));
			
		for (int i = 0; i < 5; i++) {
			add(buttons[i]);
			mAllButtons.add(buttons[i]);
			buttons[i].setHorizontalTextPosition(SwingConstants.CENTER);
		}

		c = layout.getConstraints(buttons[0]);
		c.setX(Spring.constant(76 + 2*GAP.getValue() + centerOffs));
		c.setY(Spring.sum(GAP, Spring.constant((int)shift.getMaxY())));
		shift = SpringLayoutHelper.layoutHorizontally(layout, buttons, 5, true);
		
		// the OK key (still in buttons[10]) spans from the A row down to the Z row
		c = layout.getConstraints(buttons[10]);
		// This preferred south is overridden by the SOUTH constraint below, which stretches the
		// key down to the bottom of the Z row.
		c.setConstraint(SpringLayout.SOUTH, Spring.constant(20,50,Integer.MAX_VALUE));
		layout.putConstraint(SpringLayout.NORTH, buttons[10], 0, SpringLayout.NORTH, btnA);
		layout.putConstraint(SpringLayout.SOUTH, buttons[10], 0, SpringLayout.SOUTH, buttons[9]);

		// The Numberpad

		final int NUMKPOS = 647 - 4*GAP.getValue(); 
		
		// Numpad columns start at NUMKPOS, 647 - 24 = 623 pixels. The first numpad row lines up
		// with the Q row at TFSouth.
		buttons[0] = new KeyBoardButton(
			new MyKeyAction(KeyEvent.VK_7));
		buttons[1] = new KeyBoardButton(
			new MyKeyAction(KeyEvent.VK_8));
		buttons[2] = new KeyBoardButton(
			new MyKeyAction(KeyEvent.VK_9));
		buttons[3] = new KeyBoardButton(
			new MyKeyAction(KeyEvent.VK_MINUS, "-"));
		for (int i = 0; i < 4; i++) {
			add(buttons[i]);
			mAllButtons.add(buttons[i]);
			buttons[i].setHorizontalTextPosition(SwingConstants.CENTER);
			buttons[i].setPreferredSize(new Dimension(38, buttons[i].getPreferredSize().height));
		}

		c = layout.getConstraints(buttons[0]);
		c.setX(Spring.constant(NUMKPOS));
		c.setY(TFSouth);
		Rectangle r7 = SpringLayoutHelper.layoutHorizontally(layout, buttons, 4, true);
		
		
		buttons[0] = new KeyBoardButton(
			new MyKeyAction(KeyEvent.VK_4));
		buttons[1] = new KeyBoardButton(
			new MyKeyAction(KeyEvent.VK_5));
		buttons[2] = new KeyBoardButton(
			new MyKeyAction(KeyEvent.VK_6));
		buttons[3] = new KeyBoardButton(
			new MyKeyAction(KeyEvent.VK_PLUS, "+"));
		for (int i = 0; i < 4; i++) {
			add(buttons[i]);
			mAllButtons.add(buttons[i]);
			buttons[i].setHorizontalTextPosition(SwingConstants.CENTER);
			buttons[i].setPreferredSize(new Dimension(38, buttons[i].getPreferredSize().height));
		}

		c = layout.getConstraints(buttons[0]);
		c.setX(Spring.constant(NUMKPOS));
		c.setY(Spring.sum(GAP, Spring.constant((int)r7.getMaxY())));
		Rectangle r4 = SpringLayoutHelper.layoutHorizontally(layout, buttons, 4, true);
		
		
		buttons[0] = new KeyBoardButton(
			new MyKeyAction(KeyEvent.VK_1));
		buttons[1] = new KeyBoardButton(
			new MyKeyAction(KeyEvent.VK_2));
		buttons[2] = new KeyBoardButton(
			new MyKeyAction(KeyEvent.VK_3));
		// Second OK key, the fourth key of the 1-2-3 row; it shares VK_ENTER with the A-row OK
		// key.
		buttons[3] = new KeyBoardButton(
			new MyKeyAction(KeyEvent.VK_ENTER, "OK"));
			mOKButtons.add(buttons[3]);
			
		for (int i = 0; i < 4; i++) {
			add(buttons[i]);
			mAllButtons.add(buttons[i]);
			buttons[i].setHorizontalTextPosition(SwingConstants.CENTER);
			buttons[i].setPreferredSize(new Dimension(38, buttons[i].getPreferredSize().height));
		}

		c = layout.getConstraints(buttons[0]);
		c.setX(Spring.constant(NUMKPOS));
		c.setY(Spring.sum(GAP, Spring.constant((int)r4.getMaxY())));
		Rectangle r1 = SpringLayoutHelper.layoutHorizontally(layout, buttons, 4, true);
		// Kept so the numpad OK key can align its top with the 1 row.
		final KeyBoardButton btnOne = buttons[0];
		
		
		buttons[0] = new KeyBoardButton(
			new MyKeyAction(KeyEvent.VK_0));
		// Its two-character name makes handleKeyPress shift in two zeros in time mode; outside
		// time mode the name "00" is appended as it is.
		buttons[1] = new KeyBoardButton(
			new MyKeyAction(KeyEvent.VK_0, 2, "00"));
		// The label comes from NumberTextField.DECIMALCHAR. This key is enabled only for EDITFLOAT
		// and for types that enable every key.
		buttons[2] = new KeyBoardButton(
			new MyKeyAction(KeyEvent.VK_DECIMAL, NumberTextField.DECIMALCHAR));
		for (int i = 0; i < 3; i++) {
			add(buttons[i]);
			mAllButtons.add(buttons[i]);
			buttons[i].setHorizontalTextPosition(SwingConstants.CENTER);
			buttons[i].setPreferredSize(new Dimension(38, buttons[i].getPreferredSize().height));
		}

		c = layout.getConstraints(buttons[0]);
		c.setX(Spring.constant(NUMKPOS));
		c.setY(Spring.sum(GAP, Spring.constant((int)r1.getMaxY())));
		rA = SpringLayoutHelper.layoutHorizontally(layout, buttons, 3, true);
		
		// the numpad OK key (still in buttons[3]) spans the last two rows
		c = layout.getConstraints(buttons[3]);
		c.setConstraint(SpringLayout.SOUTH, Spring.constant(10,50,Integer.MAX_VALUE));
		layout.putConstraint(SpringLayout.NORTH, buttons[3], 0, SpringLayout.NORTH, btnOne);
		layout.putConstraint(SpringLayout.SOUTH, buttons[3], 0, SpringLayout.SOUTH, buttons[2]);

		// Numbers Done
		
		c = layout.getConstraints(this);
		// The panel is 800 wide, the width that every fixed X position above assumes. The
		// putConstraint that follows replaces this SOUTH value and puts the bottom 16 pixels below
		// the numpad OK key.
		c.setConstraint(SpringLayout.EAST, Spring.constant(800));
		c.setConstraint(SpringLayout.SOUTH, Spring.constant(50,150,Integer.MAX_VALUE));
		layout.putConstraint(SpringLayout.SOUTH, this,
			Spring.constant(16),
			SpringLayout.SOUTH, buttons[3]);
			
	}

	
	/**
	 * Enables exactly the keys allowed for the edit type: it builds a set of key codes and checks
	 * each button's code against it. A type with no branch, such as EDITSTRING, enables every key.
	 * Otherwise Enter, Backspace and Escape are added to every restricted set, so both OK keys
	 * stay available. Example: EDITINTEGER enables 0 to 9, the "00" key, which shares VK_0, and
	 * those three keys, and it leaves letters and the decimal key disabled.
	 */
	private void updateButtonsFromType(int type) {
		
		HashMap<Integer,Integer> hm = null;
		
		if (type == EDITFLOAT) {
			hm = new HashMap<Integer,Integer>(64);
			addNumericKeys(hm);
			hm.put(KeyEvent.VK_DECIMAL, ONE);
		} else if (type == EDITINTEGER) {
			hm = new HashMap<Integer,Integer>(64);
			addNumericKeys(hm);
		} else if (type >= EDITTIME && type <= EDITTIME100 ) {
			hm = new HashMap<Integer,Integer>(64);
			addNumericKeys(hm);
		} else if (type == EDITHOSTADDRESS) {
			hm = new HashMap<Integer,Integer>(64);
			addNumericKeys(hm);
			addAlphaKeys(hm);
			hm.put(KeyEvent.VK_PERIOD, ONE);
			hm.put(KeyEvent.VK_MINUS, ONE);
		} else if (type == EDITHOSTNAME) {
			hm = new HashMap<Integer,Integer>(64);
			addNumericKeys(hm);
			addAlphaKeys(hm);
		} else if (type == EDITUSERNAME) {
			hm = new HashMap<Integer,Integer>(64);
			addNumericKeys(hm);
			addAlphaKeys(hm);
			hm.put(KeyEvent.VK_PERIOD, ONE);
			hm.put(KeyEvent.VK_MINUS, ONE);
			hm.put(KeyEvent.VK_AT, ONE);
			hm.put(KeyEvent.VK_UNDERSCORE, ONE);
		}
		
		if (hm == null) {
			
			for (int i = mAllButtons.size() - 1; i >= 0; i--) {
				mAllButtons.get(i).setEnabled(true);
			}
			
		} else {
			hm.put(KeyEvent.VK_ENTER, ONE);
			hm.put(KeyEvent.VK_BACK_SPACE, ONE);
			hm.put(KeyEvent.VK_ESCAPE, ONE);
			KeyBoardButton button = null;
			
			for (int i = mAllButtons.size() - 1; i >= 0; i--) {
				button = mAllButtons.get(i);
				button.setEnabled(hm.containsKey(button.getKeyCode()));
			}
			
			button = null;
			hm.clear();
		}
		
		hm = null;
		repaint();
	}




	/**
	 * Adds A to Z and CAPS, so case can be toggled whenever letters are enabled.
	 */
	private void addAlphaKeys(HashMap<Integer,Integer> kb) {
		kb.put(KeyEvent.VK_A, ONE);
		kb.put(KeyEvent.VK_B, ONE);
		kb.put(KeyEvent.VK_C, ONE);
		kb.put(KeyEvent.VK_D, ONE);
		kb.put(KeyEvent.VK_E, ONE);
		kb.put(KeyEvent.VK_F, ONE);
		kb.put(KeyEvent.VK_G, ONE);
		kb.put(KeyEvent.VK_H, ONE);
		kb.put(KeyEvent.VK_I, ONE);
		kb.put(KeyEvent.VK_J, ONE);
		kb.put(KeyEvent.VK_K, ONE);
		kb.put(KeyEvent.VK_L, ONE);
		kb.put(KeyEvent.VK_M, ONE);
		kb.put(KeyEvent.VK_N, ONE);
		kb.put(KeyEvent.VK_O, ONE);
		kb.put(KeyEvent.VK_P, ONE);
		kb.put(KeyEvent.VK_Q, ONE);
		kb.put(KeyEvent.VK_R, ONE);
		kb.put(KeyEvent.VK_S, ONE);
		kb.put(KeyEvent.VK_T, ONE);
		kb.put(KeyEvent.VK_U, ONE);
		kb.put(KeyEvent.VK_V, ONE);
		kb.put(KeyEvent.VK_W, ONE);
		kb.put(KeyEvent.VK_X, ONE);
		kb.put(KeyEvent.VK_Y, ONE);
		kb.put(KeyEvent.VK_Z, ONE);
		kb.put(KeyEvent.VK_CAPS_LOCK, ONE);
	}

	/**
	 * Adds the digits 0 to 9. The "00" key is enabled along with them because its code is VK_0.
	 */
	private void addNumericKeys(HashMap<Integer, Integer> kb) {
		kb.put(KeyEvent.VK_0, ONE);
		kb.put(KeyEvent.VK_1, ONE);
		kb.put(KeyEvent.VK_2, ONE);
		kb.put(KeyEvent.VK_3, ONE);
		kb.put(KeyEvent.VK_4, ONE);
		kb.put(KeyEvent.VK_5, ONE);
		kb.put(KeyEvent.VK_6, ONE);
		kb.put(KeyEvent.VK_7, ONE);
		kb.put(KeyEvent.VK_8, ONE);
		kb.put(KeyEvent.VK_9, ONE);
	}

}
