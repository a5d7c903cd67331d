/*
 * Holds the caller's thread until the user answers an alert or finishes an on-screen keyboard
 * entry. A full-screen, semi-transparent panel holds two children: an inner Alert panel (a title,
 * ten wrapped message rows and OK/Cancel/Yes/No buttons) and the shared OnscreenKeyboard. A caller
 * that is not on the event thread fills in the content, shows the panel, then checks isVisible()
 * every 500 ms. Button presses and keyboard OK/Cancel run on the event thread; they record mReply
 * or mCanceled and hide the panel, which ends the wait. The public show methods are synchronized,
 * so callers of one dialog are served one at a time.
 */
package se.quamedex.firectrl.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;

import se.quamedex.util.ui.SpringLayoutHelper;
import se.quamedex.util.ui.StringConstants;

/** Base-class for dialogs.
 *  At the moment we only have alerts...
 * 
 *  Logic:
 *  - create
 *  - setVisible(); give size, position & title
 *  - loop in isVisible()
 */
@SuppressWarnings("serial")
public class BaseDialog
extends JPanel
implements ActionListener, MouseListener, OnscreenKeyboardListener
{

	private JLabel		mTitleLbl;
	/**
	 * Ten reusable message rows. repackForNewContent fills them from the top and hides the rest,
	 * so a message never shows more than ten lines.
	 */
	private ArrayList<JLabel> mMsgLabels =
								new ArrayList<JLabel>(10);
	/**
	 * These buttons and mTitleLbl are created by the Alert constructor, so they stay null until
	 * init() has run.
	 */
	private JButton		mBtnOK, mBtnCancel, mBtnYes, mBtnNo;
	private Alert		mAlert = null;
	/**
	 * Read by showExclamation after the panel hides: -1 means no reply, 0 is OK/Yes, 1 is No and 2
	 * is Cancel.
	 */
	private int			mReply = -1;	// No reply yet
	/**
	 * Set only by keyboardCancel and cleared by the showKeyboard method that reads it, so one
	 * cancel does not carry over into the next edit.
	 */
	private boolean		mCanceled = false;

	public BaseDialog() {
		super(new SpringLayout());
		
		setOpaque(true);
		setBackground(new Color(200, 200, 200, 128));	// Semi-transparent
		addMouseListener(this);
		
		for (int i=0; i<10; i++) {
			mMsgLabels.add(new JLabel(" "));
		}
		
		// The labels must exist before init(), because the Alert constructor adds each of them to
		// its layout.
		init();
	}

	public void actionPerformed(ActionEvent event) {
		Object src = event.getSource();
		
		// Replies: 0 = OK/Yes, 1 = No, 2 = Cancel
		if (src == mBtnOK) {
			mReply = 0;
		} else if (src == mBtnCancel) {
	        mReply = 2;
	    } else if (src == mBtnYes) {
	        mReply = 0;
	    } else if (src == mBtnNo) {
	        mReply = 1;
	    } else {
	        throw new IllegalArgumentException(
	        		"Unknown event source in BaseDialog.actionPerformed()!");
	    }
	    
	    // Hiding the panel is what ends the isVisible() wait in showExclamation.
	    setVisible(false);
	}
	
	/// Show/hide relevant buttons
	private void enableOptions(int opts) {
		// Yes/No and OK/Cancel are anchored to the same bottom-right spots, so only one pair, or
		// OK alone, may be visible at once. These option codes are not the reply codes.
		switch (opts) {
		case -1 :	// OK
			mBtnYes.setVisible(false);
			mBtnNo.setVisible(false);
			mBtnOK.setVisible(true);
			mBtnCancel.setVisible(false);
			break;
		case 2 :	// OK + Cancel
			mBtnYes.setVisible(false);
			mBtnNo.setVisible(false);
			mBtnOK.setVisible(true);
			mBtnCancel.setVisible(true);
			break;
		case 0 :	// Yes + No
			mBtnYes.setVisible(true);
			mBtnNo.setVisible(true);
			mBtnOK.setVisible(false);
			mBtnCancel.setVisible(false);
			break;
		default:
			throw new IllegalArgumentException(
				"Unknown options in BaseDialog.enableOptions("+opts+")");
		}		
	}
	
	private void init() {
		SpringLayout l= (SpringLayout)getLayout();
		SpringLayout.Constraints c = l.getConstraints(this);
		
		// We stay inside the screen (800x600)
		c.setConstraint(SpringLayout.EAST, Spring.constant(800));
		c.setConstraint(SpringLayout.SOUTH, Spring.constant(600));

		// Alert is an inner class whose constructor assigns the buttons and mTitleLbl;
		// enableOptions and repackForNewContent rely on it having run.
		mAlert = new Alert(this);
		add(mAlert);
		c = l.getConstraints(mAlert);
		c.setX(Spring.constant(250));
		c.setY(Spring.constant(200));
		
		// Registered as a listener so that the keyboard's OK and Cancel close this panel. The
		// keyboard starts hidden and only showKeyboard makes it visible.
		OnscreenKeyboard kb = OnscreenKeyboard.getInstance();
		kb.addKeyboardListener(this);
		kb.setVisible(false);
		add(kb);
		c = l.getConstraints(kb);
		c.setX(Spring.constant(0));
		c.setY(Spring.constant(200));
	}
	
	public void	keyEvent(int code, int event) {
		// Not used!
	}

	/* (non-Javadoc)
	 * @see se.quamedex.firectrl.ui.OnscreenKeyboardListener#keyboardCancel()
	 */
	public void keyboardCancel() {
		mCanceled = true;
		
		OnscreenKeyboard.getInstance().setVisible(false);
		setVisible(false);
	}

	/* (non-Javadoc)
	 * @see se.quamedex.firectrl.ui.OnscreenKeyboardListener#keyboardOK()
	 */
	public void keyboardOK() {
		OnscreenKeyboard.getInstance().setVisible(false);
		setVisible(false);
	}

	public void mouseClicked(MouseEvent event) {
		// Only allow clicks on the alert panel, we must stay on top!
		if (event.getY() <= 500)
			return;
		
		// Eat the click if outside alert panel!
		event.consume();
	}

	public void mouseEntered(MouseEvent event) {
		// Don't care!
	}

	public void mouseExited(MouseEvent event) {
		// Don't care!
	}

	public void mousePressed(MouseEvent event) {
		// Don't care!
	}

	public void mouseReleased(MouseEvent event) {
		// Don't care!
	}
	
	/*
	 * Resize and reposition the dialog for the new content (title+msg)
	 */
	private void repackForNewContent(String title, String msg) {
		
		// Set text and resize the labels
		mTitleLbl.setText(title);
		
		JLabel lbl;
		// Each newline starts a new row. i counts input lines and x counts the extra rows made by
		// wrapping, so row i+x is the next free label.
		String[] parts = msg.split("\\n");
		int i = 0, x = 0;
		for (int len = 0; i < parts.length && i+x<10; i++) {
			lbl = mMsgLabels.get(i+x);
			String part = parts[i].trim();
			len = part.length();
			
			if (len == 0) {
				lbl.setText(" ");
			} else if (len < 70) {
				lbl.setText(part);
			} else {
				// Example: a 150-character line with a space at index 65 puts 65 characters on row
				// 0. The trimmed rest of about 84 characters is then cut again at its last space
				// at or before 70, and the tail goes to row 2. A line with no space is cut hard at
				// 70.
				while (len > 70) {
					int p = part.lastIndexOf(" ", 70);
					if (p == -1)
						p = 70;
					
					// Split
					if ((i+(++x)) == 10)
						break;
					lbl.setText(part.substring(0, p));
					lbl.setVisible(true);
					lbl = mMsgLabels.get(i+x);
					part = part.substring(p).trim();
					len = part.length();
				}
				lbl.setText(part);
			}
			
			lbl.setVisible(true);
		}
		// Hide the remaining, unused labels
		for (; i+x<10; i++) {
			mMsgLabels.get(i+x).setVisible(false);
		}
		
		// Repack the dialog & labels
		mAlert.repack();

		// This is nic for the base-panel as well,
		// resize and re-center the dialog.
		SpringLayout l = (SpringLayout)getLayout();
		SpringLayout.Constraints c = l.getConstraints(mAlert);
		// Centers the alert horizontally in 800 pixels; for example, a width of 300 gives x = 250.
		c.setX(Spring.constant((800 - c.getWidth().getValue()) / 2));
		
		revalidate();
	}
	
	/** Show alert; OK + Cancel
	 * 
	 * @param message
	 */
	public synchronized int showExclamation(String title, String message) {
		return showExclamation(title, message, 2);
	}

	/** Show alert
	 * 
	 * @param message
	 */
	public synchronized int showExclamation(final String title, 
			final String message,
			final int opts) {
		
		// Reset so that a reply from an earlier call is never returned.
		mReply = -1;
		
		// Waiting on the event thread would stop the button events that hide the panel from ever
		// running.
		if (SwingUtilities.isEventDispatchThread())
			throw new UnsupportedOperationException("showExclamation should NOT be called from the event thread!");

		
		try {
			
			// invokeAndWait returns only after the panel is visible on the event thread. Without
			// it, the wait loop could see isVisible() still false and return at once.
			javax.swing.SwingUtilities.invokeAndWait(
					new Runnable() {
						public void run() {
							enableOptions(opts);
							repackForNewContent(title, message);
							setVisible(true);
						}
					}
			);

			while (isVisible()) {
				try {
					Thread.sleep(500);
				}
				catch (Exception e) {}
			}

		}
		catch (Exception e) {}
		

		return mReply;
	}

	/** Show keyboard; String edit.
	 * 
	 * @param title
	 * @param txt
	 * @param editType
	 */
	public synchronized boolean showKeyboard(final String title, 
				JTextField txt, int editType) {
		
		if (SwingUtilities.isEventDispatchThread())
			throw new UnsupportedOperationException("showKeyboard should NOT be called from the event thread!");

		// Only the keyboard shows on the panel while editing; the alert is restored once the panel
		// hides.
		mAlert.setVisible(false);
		OnscreenKeyboard.getInstance().edit(title, txt, editType);
		OnscreenKeyboard.getInstance().setVisible(true);
		setVisible(true);
		while (isVisible()) {
			try {
				Thread.sleep(500);
			} 
			catch (Exception e) {}
		}
		mAlert.setVisible(true);

		// Returns true for OK and false only when keyboardCancel ran during this edit.
		boolean rval = true;
		
		if (mCanceled) {
			rval = false;
			mCanceled = false;
		}
		
		return rval;
	}
	
	/** Show keyboard; String edit.
	 * 
	 * @param title
	 * @param text
	 */
	public synchronized String showKeyboard(String title, String text) {
		return showKeyboard(title, text, OnscreenKeyboard.EDITSTRING);
	}
	
	/** Show keyboard; String edit.
	 * 
	 * @param title
	 * @param text
	 * @param editType
	 */
	public synchronized String showKeyboard(
			final String title, final String text,
			int editType) {
		
		if (SwingUtilities.isEventDispatchThread())
			throw new UnsupportedOperationException("showKeyboard should NOT be called from the event thread!");

		mAlert.setVisible(false);
		OnscreenKeyboard.getInstance().edit(title, text, editType);
		OnscreenKeyboard.getInstance().setVisible(true);
		setVisible(true);
		while (isVisible()) {
			try {
				Thread.sleep(500);
			} 
			catch (Exception e) {}
		}
		// The text is read in every case, but it is replaced by null when the edit was canceled.
		String rc = OnscreenKeyboard.getInstance().getString();
		if (mCanceled) {
			rc = null;
			mCanceled = false;
		}
		mAlert.setVisible(true);

		return rc;
	}
	
	/** Show message; OK only
	 * 
	 * @param message
	 */
	public synchronized int showMessage(String title, String message) {
		// Option code -1 shows OK alone, so the result is 0 or -1.
		return showExclamation(title, message, -1);
	}

	/* Private, non beans, class */
	class Alert extends JPanel
	{
		
		/**
		 * As an inner class, it fills the outer dialog's button and label fields, and the dialog
		 * handles the button actions.
		 */
		private Alert(BaseDialog parent) {
			super(new SpringLayout());
			
			SpringLayout l = (SpringLayout)getLayout();
				
			setOpaque(true);
			setBackground(new Color(255, 255, 25, 240));
			
			mBtnOK = new JButton(StringConstants.OK);
			mBtnOK.addActionListener(parent);
			add(mBtnOK);
			mBtnCancel = new JButton(StringConstants.CANCEL);
			mBtnCancel.addActionListener(parent);
			add(mBtnCancel);
			mBtnNo = new JButton(StringConstants.NO);
			mBtnNo.addActionListener(parent);
			add(mBtnNo);
			mBtnYes = new JButton(StringConstants.YES);
			mBtnYes.addActionListener(parent);
			add(mBtnYes);

			SpringLayoutHelper.makeSameWidth(l, 
					new Component[] { mBtnYes, mBtnNo, mBtnOK, mBtnCancel}, 4);
			
			// The buttons are placed from right to left, 8 pixels from the bottom: Cancel at the
			// right edge with OK to its left, and No at the right edge with Yes to its left.
			l.putConstraint(SpringLayout.EAST, mBtnCancel, -8, 
					SpringLayout.EAST, this);
			l.putConstraint(SpringLayout.SOUTH, mBtnCancel, -8, 
					SpringLayout.SOUTH, this);
			l.putConstraint(SpringLayout.EAST, mBtnOK, -8, 
					SpringLayout.WEST, mBtnCancel);
			l.putConstraint(SpringLayout.SOUTH, mBtnOK, -8, 
					SpringLayout.SOUTH, this);
			l.putConstraint(SpringLayout.EAST, mBtnNo, -8, 
					SpringLayout.EAST, this);
			l.putConstraint(SpringLayout.SOUTH, mBtnNo, -8, 
					SpringLayout.SOUTH, this);
			l.putConstraint(SpringLayout.EAST, mBtnYes, -8, 
					SpringLayout.WEST, mBtnNo);
			l.putConstraint(SpringLayout.SOUTH, mBtnYes, -8, 
					SpringLayout.SOUTH, this);
			
			mTitleLbl = new JLabel("Does this really work as expected???");
			add(mTitleLbl);
			l.putConstraint(SpringLayout.WEST, mTitleLbl, 8, SpringLayout.WEST, this);
			l.putConstraint(SpringLayout.NORTH, mTitleLbl, 8, SpringLayout.NORTH, this);
	
			// The rows form a chain: the first row sits 8 pixels below the title and each later
			// row sits 2 pixels below the one above.
			JLabel lastLbl = mTitleLbl;
			JLabel lbl = mMsgLabels.get(0);
			add(lbl);
			l.putConstraint(SpringLayout.WEST, lbl, 8, SpringLayout.WEST, this);
			l.putConstraint(SpringLayout.NORTH, lbl, 8, SpringLayout.SOUTH, lastLbl);
			lastLbl = lbl;
			for (int i=1; i<10; i++) {
				lbl = mMsgLabels.get(i);
				add(lbl);
				l.putConstraint(SpringLayout.WEST, lbl, 8, SpringLayout.WEST, this);
				l.putConstraint(SpringLayout.NORTH, lbl, 2, SpringLayout.SOUTH, lastLbl);
				lastLbl = lbl;
			}
		
			l.getConstraints(this).setConstraint(SpringLayout.SOUTH, Spring.constant(200));									

			// The alert's right edge follows the title label, which repack widens to the longest
			// text.
			l.putConstraint(SpringLayout.EAST, this, 8, SpringLayout.EAST, mTitleLbl);
		}
		
		protected void repack() {
			SpringLayout l = (SpringLayout)getLayout();
			SpringLayout.Constraints c = l.getConstraints(this);
			c.setConstraint(SpringLayout.SOUTH, Spring.constant(200));
						
			FontMetrics fm;
			int maxX = 0;
			JLabel lbl = null;
			
			// Find the longest label
			JLabel[] labels = new JLabel[11];			
			fm = mTitleLbl.getFontMetrics(mTitleLbl.getFont());
			// The width starts from the title's text, so a short message never makes the alert
			// narrower than its title.
			maxX = fm.stringWidth(mTitleLbl.getText());
			for (int i=0; i<10; i++) {
				labels[i] = mMsgLabels.get(i);
				fm = labels[i].getFontMetrics(labels[i].getFont());
				// lbl ends as the last visible row, which sets the alert's height below.
				if (labels[i].isVisible()) {
					lbl = labels[i];
					maxX = Math.max(maxX, 
							fm.stringWidth(labels[i].getText()));
				}
			}
			// The title is the eleventh entry, so it is sized to the same width as the message
			// rows.
			labels[10] = mTitleLbl;
			
			// All labels need same length as the longest!
			SpringLayoutHelper.makeSameWidth(l, labels, 11, maxX);
			
			// The width of the alert window
			l.putConstraint(SpringLayout.EAST, this, 8, SpringLayout.EAST, mTitleLbl);

			// Height of the alert window
			l.putConstraint(SpringLayout.SOUTH, this, 50, SpringLayout.SOUTH, lbl);
			
			revalidate();
		}
	}
}
