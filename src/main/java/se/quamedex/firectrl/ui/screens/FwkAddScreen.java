/*
 * Provides one form for creating a new firework, copying an existing one or editing an existing
 * one's name, mode, timer, frame rate and coalescing flag. The constructor builds the layout once.
 * Each radio button, button and the checkbox report to actionPerformed, which keeps the dependent
 * choices enabled or disabled and handles OK, Cancel and the keyboard button. prepareFromSource
 * must be called before the form is shown for a copy or an edit: it sets mSrcFirework and
 * mEditProperties, which OK reads to pick its path. Every OK path and Cancel clear the name, and
 * the edit, copy and Cancel paths also clear that state. The name field's document listener
 * enables OK only while the trimmed name is non-empty.
 */
package se.quamedex.firectrl.ui.screens;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import se.quamedex.firectrl.GUI;
import se.quamedex.firectrl.firework.FireCtrl;
import se.quamedex.firectrl.firework.FireworkInterface;
import se.quamedex.firectrl.firework.FireworkStorage;
import se.quamedex.firectrl.prefs.PrefsHandler;
import se.quamedex.firectrl.ui.HeaderPanel;
import se.quamedex.firectrl.ui.OnscreenKeyboard;
import se.quamedex.util.ui.SpringLayoutHelper;
import se.quamedex.util.ui.StringConstants;

/**
 * Registers itself as the listener for its own controls and for the name field's document, so
 * every user action arrives in actionPerformed or the three document callbacks.
 */
public class FwkAddScreen extends AbstractScreen implements ActionListener, DocumentListener
{
	private JRadioButton mModeAuto;
	private JRadioButton mModeSemi;
	private JRadioButton mModeSingle;
	private JRadioButton mTimerInternal;
	private JRadioButton mTimerSMPTE;
	private JRadioButton mTimerSMPTESync;
	private JRadioButton mFPS25;
	private JRadioButton mFPS30;
	private JRadioButton mFPS100;
	private JCheckBox mAllowCoalescedSequencesChkBox;
	
	private JTextField mNameTF;
	private JButton mBtnOK;
	private JButton mBtnCancel;
	private JButton mBtnEditName;

	/**
	 * Firework given to prepareFromSource; null when the form creates a new firework.
	 */
	private FireworkInterface mSrcFirework = null;
	/**
	 * True only when the source is edited in place; false for a new firework or a copy.
	 */
	private boolean mEditProperties = false;
	private JPanel mContents;

	/**
	 * The three collaborators are passed in once by the constructor, and OK uses all three.
	 */
	private FireCtrl mFireCtrl;
	private HeaderPanel mHeaderPanel;
	private FireworkStorage mFireworkStorage;

	public FwkAddScreen(HeaderPanel headerPanel, FireCtrl fireCtrl, FireworkStorage fireworkStorage)
	{
		// init casts getLayout() to SpringLayout and places the contents through it, so the
		// screen's layout must be a SpringLayout.
		super(new SpringLayout());
		mHeaderPanel = headerPanel;
		mFireCtrl = fireCtrl;
		mFireworkStorage = fireworkStorage;
		
		// Runs after the collaborators are stored.
		init();
	}
	
	/**
	 * Dispatches on the event source. Auto enables all timers and leaves 100 fps enabled only with
	 * the internal timer. Semi and single force the internal timer. Semi enables every rate and
	 * the coalescing box, while single disables them. Auto and single both disable coalescing.
	 */
	public void actionPerformed(ActionEvent e)
	{
		Object source = e.getSource();
		
		if (source == mModeAuto)
		{
			mTimerInternal.setEnabled(true);
			mTimerSMPTE.setEnabled(true);
			mTimerSMPTESync.setEnabled(true);

			mFPS25.setEnabled(true);
			mFPS30.setEnabled(true);
			// Follows the same rule as the timer branches below, where 100 fps requires the
			// internal timer.
			mFPS100.setEnabled(mTimerInternal.isSelected());

			mAllowCoalescedSequencesChkBox.setEnabled(false);
		}
		else if (source == mModeSemi)
		{
			mTimerInternal.setEnabled(false);
			// A disabled button can still be selected in code, and its ButtonGroup then deselects
			// the SMPTE buttons.
			mTimerInternal.setSelected(true);
			mTimerSMPTE.setEnabled(false);
			mTimerSMPTESync.setEnabled(false);

			mFPS25.setEnabled(true);
			mFPS30.setEnabled(true);
			mFPS100.setEnabled(true);

			mAllowCoalescedSequencesChkBox.setEnabled(true);
		}
		else if (source == mModeSingle)
		{
			mTimerInternal.setEnabled(false);
			mTimerInternal.setSelected(true);
			mTimerSMPTE.setEnabled(false);
			mTimerSMPTESync.setEnabled(false);
			
			mFPS25.setEnabled(false);
			mFPS30.setEnabled(false);
			mFPS100.setEnabled(false);

			mAllowCoalescedSequencesChkBox.setEnabled(false);
		}
		else if (source == mTimerInternal)
		{		
			mFPS25.setEnabled(true);
			mFPS30.setEnabled(true);
			mFPS100.setEnabled(true);
		}
		else if(source == mTimerSMPTE || source == mTimerSMPTESync)
		{
			// 100 fps is only available with the internal timer
			mFPS25.setEnabled(true);
			mFPS30.setEnabled(true);
			mFPS100.setEnabled(false);
			// If 100 was selected, the selection falls back to 25, so the form never keeps a rate
			// that is now disabled.
			if (mFPS100.isSelected()) {
				mFPS25.setSelected(true);
			}
		}
		else if (source == mBtnEditName)
		{
			// TITLE and srcTF are final so the anonymous Runnable can capture them. The dialog
			// call runs on a new thread, which lets this event handler return at once.
			ResourceBundle rb = ResourceBundle.getBundle("FireCtrl", Locale.getDefault());		
			final String TITLE = rb.getString("fwkEnterNameFor")+":";

			final JTextField srcTF = mNameTF;
	        new Thread(
	                new Runnable() {
	                    public void run() {
	                    	GUI.getInstance().getDialog().showKeyboard(TITLE, srcTF, OnscreenKeyboard.EDITSTRING);
	                    }
	                }
	            ).start();
		}
		else if (source == mBtnCancel)
		{
			// Dropping the source and the edit flag means the next OK creates a new firework
			// unless prepareFromSource runs again.
			mSrcFirework = null;
			mEditProperties = false;
			mNameTF.setText("");

			mHeaderPanel.setMenuState(HeaderPanel.MSTATE_FWK_BROWSE);
		}
		else if (source == mBtnOK)
		{
			int mode, timer = FireworkInterface.TIMER_INTERNAL, fps;
			
			// In each chain, the final else takes the last option whenever the earlier buttons are
			// not selected. For example, neither Auto nor Semi selected gives MODE_SINGLE.
			if (mModeAuto.isSelected())				mode = FireworkInterface.MODE_AUTO;
			else if (mModeSemi.isSelected())		mode = FireworkInterface.MODE_SEMI;
			else									mode = FireworkInterface.MODE_SINGLE;
			
			if (mTimerInternal.isSelected())		timer = FireworkInterface.TIMER_INTERNAL;
			else if (mTimerSMPTE.isSelected())		timer = FireworkInterface.TIMER_SMPTE;
			else									timer = FireworkInterface.TIMER_SMPTE_SYNC;

			if (mFPS25.isSelected())				fps = FireworkInterface.FPS_25;
			else if (mFPS30.isSelected())			fps = FireworkInterface.FPS_30;
			else									fps = FireworkInterface.FPS_100;
			
			FireworkInterface firework = null;

			// Copy and new both create a stored firework here. Only editing changes mSrcFirework
			// in place. The copy branch below relies on this firework being non-null.
			if (!mEditProperties)
			{
				firework = mFireworkStorage.add(
						mNameTF.getText().trim(), mode, timer, fps);
				// The coalescing flag is set before open() on the stored firework.
				firework.setAllowsCoalescing(mAllowCoalescedSequencesChkBox.isSelected());
				
				firework.open();
			}
						
			if (mEditProperties)
			{
				// In edit mode, a null source skips all changes but still returns to browsing.
				if (mSrcFirework != null)
				{
					boolean changed = false;				
					
					// Any one difference in mode, timer, fps, coalescing or name marks the
					// firework as changed. With no change, nothing is loaded or saved.
					if (mSrcFirework.getMode() != mode
							|| mSrcFirework.getTimer() != timer
							|| mSrcFirework.getFPS() != fps)
						changed = true;
					if (mSrcFirework.isAllowingCoalescing() != mAllowCoalescedSequencesChkBox.isSelected())
						changed = true;
					// The name is compared untrimmed, so added whitespace counts as a change. The
					// new-firework path above stores the trimmed name.
					if (mSrcFirework.getName().compareTo(mNameTF.getText()) != 0)
						changed = true;
					
					if (changed)
					{
						// The firework is loaded if it is closed so its ignitions can be read and
						// rewritten. It is closed again below, which leaves it in the open
						// state it had before.
						boolean wasOpen = mSrcFirework.isOpen();
						if (!wasOpen)
							mFireworkStorage.loadFirework(mSrcFirework);
						
						// Convert existing ignitions to match the new firework mode
						if (mSrcFirework.getNumIgnitions() > 0
								&& mSrcFirework.getMode() != mode)
						{
							// This test reads the old mode, so it must run before setMode below.
							// Every cue becomes CUE_AUTO for auto or CUE_PAUSE for single, while a
							// change to semi leaves the cues as they are.
							if (mode == FireworkInterface.MODE_AUTO)
							{
								for (int i = 0; i < mSrcFirework.getNumIgnitions(); i++)
									mSrcFirework.setIgnitionMode(i, FireworkInterface.CUE_AUTO);
							}
							else if (mode == FireworkInterface.MODE_SINGLE)
							{
								for (int i = 0; i < mSrcFirework.getNumIgnitions(); i++)
									mSrcFirework.setIgnitionMode(i, FireworkInterface.CUE_PAUSE);
							}
						}
						
						mSrcFirework.setMode(mode, timer);
						mSrcFirework.setFPS(fps);
						mSrcFirework.setAllowsCoalescing(mAllowCoalescedSequencesChkBox.isSelected());
						mSrcFirework.setName(mNameTF.getText());
						
						// Marked dirty before saveFirework writes it.
						mSrcFirework.setDirty(true);
						mFireworkStorage.saveFirework(mSrcFirework);
						
						if (!wasOpen)
							mSrcFirework.close();

						// The edited object is set on FireCtrl again only when it is the one
						// FireCtrl currently holds; otherwise FireCtrl is not touched.
						if (mFireCtrl.getFirework() == mSrcFirework)
							mFireCtrl.setFirework(mSrcFirework);
					}
				}
				
				// After an edit, the header label is cleared and the screen returns to the browse
				// state.
				mHeaderPanel.setLabelText("");
				mHeaderPanel.setMenuState(HeaderPanel.MSTATE_FWK_BROWSE);
				
				mSrcFirework = null;
				mEditProperties = false;
			}
			else if (mSrcFirework != null)
			{
				if (firework != null)
				{
					// For a copy, the freshly added firework is filled from the source, saved and
					// closed. It does not become FireCtrl's firework, and the screen returns to
					// browsing.
					firework.initFrom(mFireworkStorage, mSrcFirework);
					mFireworkStorage.saveFirework(firework);
					firework.close();
				}
				mHeaderPanel.setLabelText("");
				mHeaderPanel.setMenuState(HeaderPanel.MSTATE_FWK_BROWSE);

				mSrcFirework = null;
				mEditProperties = false;
			}
			else if (firework != null)
			{
				// For a new firework, it becomes FireCtrl's current firework, its name goes into
				// the header, and the menu moves on to the pods state.
				firework.openFinished();
				mFireCtrl.setFirework(firework);
	    		mHeaderPanel.setEditFireworkEnabled(true);
				mHeaderPanel.setLabelText(firework.getName());
				mHeaderPanel.setMenuState(HeaderPanel.MSTATE_FWK_PODS);
			}
			
			// Clearing the field fires removeUpdate, which disables OK again through
			// validateOKBtn.
			mNameTF.setText("");
		}
	}
	
	/**
	 * All three document callbacks recompute OK's state, so typing, deleting and attribute changes
	 * are all handled alike.
	 */
	public void changedUpdate(DocumentEvent e)
	{
		validateOKBtn();
	}
	
	public void insertUpdate(DocumentEvent e)
	{
		validateOKBtn();
	}
	
	public void removeUpdate(DocumentEvent e)
	{
		validateOKBtn();
	}

	/**
	 * Adds the built panel and fixes its position once, using the panel's width as it is at
	 * construction.
	 */
	private void init()
	{
		mContents = initContents();
		
		SpringLayout layout = (SpringLayout) getLayout();
		
		add(mContents);
		
		SpringLayout.Constraints constraints = layout.getConstraints(mContents);
		// Centres horizontally with integer division: a 600-pixel-wide panel on an 800-pixel width
		// gets x = (800 - 600) / 2 = 100.
		constraints.setX(Spring.constant((GUI.WIDTH - constraints.getWidth().getValue()) / 2));
		constraints.setY(Spring.constant(125));
	}
	
	/**
	 * Creates every control and wires it to this listener, then positions each one with
	 * SpringLayout rows starting at (8, 8).
	 */
	private JPanel initContents()
	{
		ResourceBundle rb = ResourceBundle.getBundle("FireCtrl", Locale.getDefault());

		SpringLayout layout = new SpringLayout();
		JPanel contents = new JPanel(layout);
		
		mModeAuto = new JRadioButton(rb.getString("fwkModeAuto"), false);
		mModeAuto.addActionListener(this);
		contents.add(mModeAuto);

		mModeSemi = new JRadioButton(rb.getString("fwkModeSemi"), false);
		mModeSemi.addActionListener(this);
		contents.add(mModeSemi);

		// Single starts selected but disabled, so the user can never click it. Only
		// prepareFromSource selects it, and the Semi click at the end moves the initial selection
		// to Semi.
		mModeSingle = new JRadioButton(rb.getString("fwkModeSingle"), true);
		mModeSingle.addActionListener(this);
		mModeSingle.setEnabled(false);
		contents.add(mModeSingle);
		
		ButtonGroup modeBG = new ButtonGroup();
		modeBG.add(mModeAuto);
		modeBG.add(mModeSemi);
		modeBG.add(mModeSingle);
		
		mTimerInternal = new JRadioButton(rb.getString("fwkTimerInternal"), true);
		mTimerInternal.addActionListener(this);
		contents.add(mTimerInternal);

		mTimerSMPTE = new JRadioButton(rb.getString("fwkTimerSMPTE"), false);
		mTimerSMPTE.addActionListener(this);
		contents.add(mTimerSMPTE);

		mTimerSMPTESync = new JRadioButton(rb.getString("fwkTimerSMPTESync"), false);
		mTimerSMPTESync.addActionListener(this);
		contents.add(mTimerSMPTESync);

		ButtonGroup timerBG = new ButtonGroup();
		timerBG.add(mTimerInternal);
		timerBG.add(mTimerSMPTE);
		timerBG.add(mTimerSMPTESync);
		
		mFPS25 = new JRadioButton("25", true);
		mFPS25.addActionListener(this);
		// The rate buttons start disabled; the closing Semi click enables all three.
		mFPS25.setEnabled(false);
		contents.add(mFPS25);

		mFPS30 = new JRadioButton("30", false);
		mFPS30.addActionListener(this);
		mFPS30.setEnabled(false);
		contents.add(mFPS30);

		mFPS100 = new JRadioButton("100", false);
		mFPS100.addActionListener(this);
		mFPS100.setEnabled(false);
		contents.add(mFPS100);

		ButtonGroup fpsBG = new ButtonGroup();
		fpsBG.add(mFPS25);
		fpsBG.add(mFPS30);
		fpsBG.add(mFPS100);
		
		Component[] allButtons = new Component[] {mModeAuto, mModeSemi, mModeSingle, mTimerInternal, mTimerSMPTE, mTimerSMPTESync,
				mFPS25, mFPS30, mFPS100};
		
		SpringLayoutHelper.makeSameWidth(layout, allButtons, allButtons.length);

		mNameTF = new JTextField(20);
		mNameTF.getDocument().addDocumentListener(this);
		contents.add(mNameTF);
		
		// This east spring is replaced later by the explicit width set on the field's constraints.
		layout.getConstraints(mNameTF).setConstraint(
				SpringLayout.EAST, Spring.constant(50, 100, Integer.MAX_VALUE));

		mBtnOK = new JButton(StringConstants.OK);
		mBtnOK.addActionListener(this);
		// OK starts disabled because the name field starts empty; only validateOKBtn enables it.
		mBtnOK.setEnabled(false);
		contents.add(mBtnOK);

		mBtnCancel = new JButton(StringConstants.CANCEL);
		mBtnCancel.addActionListener(this);
		contents.add(mBtnCancel);
		
		mBtnEditName = new JButton("");
		mBtnEditName.addActionListener(this);
		
		// If the icon resource is missing, the keyboard button keeps its empty text and shows no
		// icon.
		URL url = getClass().getClassLoader().getResource("se/quamedex/firectrl/rsrc/keyboard.png");
		ImageIcon icon = null;
		if (url != null)
			icon = new ImageIcon(url);
		
		if (icon != null)
			mBtnEditName.setIcon(icon);
		contents.add(mBtnEditName);
		
		allButtons = new Component[] {mBtnOK, mBtnCancel, mBtnEditName};
		SpringLayoutHelper.makeSameWidth(layout, allButtons, allButtons.length);
		// The width passed here is read from OK's constraints after the first call, plus 28.
		SpringLayoutHelper.makeSameWidth(layout, allButtons, allButtons.length,
				layout.getConstraints(mBtnOK).getWidth().getValue() + 28);

		JLabel nameLbl = new JLabel(StringConstants.NAME+":");
		nameLbl.setHorizontalAlignment(SwingConstants.RIGHT);
		contents.add(nameLbl);
		
		JLabel modeLbl = new JLabel(rb.getString("fwkMode")+":");
		modeLbl.setHorizontalAlignment(SwingConstants.RIGHT);
		contents.add(modeLbl);
		JLabel timerLbl = new JLabel(rb.getString("fwkTimer")+":");
		timerLbl.setHorizontalAlignment(SwingConstants.RIGHT);
		contents.add(timerLbl);
		JLabel fpsLbl = new JLabel(rb.getString("fwkFPS")+":");
		fpsLbl.setHorizontalAlignment(SwingConstants.RIGHT);
		contents.add(fpsLbl);
		
		allButtons = new Component[] {nameLbl, modeLbl, timerLbl, fpsLbl};
		SpringLayoutHelper.makeSameWidth(layout, allButtons, allButtons.length);
		
		SpringLayout.Constraints constraints = layout.getConstraints(nameLbl);
		// Each later row starts 16 pixels below the bottom of the bounds returned for the row
		// above.
		constraints.setX(Spring.constant(8));
		constraints.setY(Spring.constant(8));
		
		Component []comps = new Component[] {nameLbl, mNameTF, mBtnEditName};
		Rectangle bounds = SpringLayoutHelper.layoutHorizontally(layout, comps, 3, true);
		
		constraints = layout.getConstraints(modeLbl);
		constraints.setX(Spring.constant(8));
		// Example: if the name row's bounds end at y = 40, the mode label is placed at y = 56.
		constraints.setY(Spring.sum(Spring.constant(16),
				Spring.constant((int)bounds.getMaxY())));
		
		comps = new Component[] {modeLbl, mModeAuto, mModeSemi, mModeSingle};
		bounds = SpringLayoutHelper.layoutHorizontally(layout, comps, 4, true);
		
		constraints = layout.getConstraints(timerLbl);
		constraints.setX(Spring.constant(8));
		constraints.setY(Spring.sum(Spring.constant(16),
				Spring.constant((int)bounds.getMaxY())));
		
		comps = new Component[] {timerLbl, mTimerInternal, mTimerSMPTE, mTimerSMPTESync};
		bounds = SpringLayoutHelper.layoutHorizontally(layout, comps, 4, true);
		
		constraints = layout.getConstraints(fpsLbl);
		constraints.setX(Spring.constant(8));
		constraints.setY(Spring.sum(Spring.constant(16),
				Spring.constant((int)bounds.getMaxY())));
		
		comps = new Component[] {fpsLbl, mFPS25, mFPS30, mFPS100};
		bounds = SpringLayoutHelper.layoutHorizontally(layout, comps, 4, true);

		// The initial state comes from the preferences, and doReset restores it from there.
		mAllowCoalescedSequencesChkBox = new JCheckBox(rb.getString("fctrlAllowCoalescedSequences"),
				PrefsHandler.getInstance().getAllowsCoalescedSequences());
		mAllowCoalescedSequencesChkBox.addActionListener(this);
		contents.add(mAllowCoalescedSequencesChkBox);
		
		// The checkbox sits 24 pixels below the fps row and is left-aligned with the 25 button.
		layout.getConstraints(mAllowCoalescedSequencesChkBox).setY(
				Spring.sum(Spring.constant(24),
						Spring.constant((int)bounds.getMaxY())));
		layout.putConstraint(SpringLayout.WEST, mAllowCoalescedSequencesChkBox,
				0, SpringLayout.WEST, mFPS25);
		
		// Cancel sits 24 pixels below the checkbox and 8 pixels in from the panel's right edge. OK
		// sits 8 pixels left of Cancel, with their bottoms aligned.
		layout.getConstraints(mBtnCancel).setY(
				Spring.sum(Spring.constant(24), layout.getConstraint(SpringLayout.SOUTH, mAllowCoalescedSequencesChkBox)));
		layout.putConstraint(SpringLayout.EAST, mBtnCancel,
				-8, SpringLayout.EAST, contents);
		layout.putConstraint(SpringLayout.EAST, mBtnOK,
				-8, SpringLayout.WEST, mBtnCancel);
		layout.putConstraint(SpringLayout.SOUTH, mBtnOK,
				0, SpringLayout.SOUTH, mBtnCancel);
		
		// The panel's own east and south edges come from the Single button and Cancel, each plus
		// 8. This gives the panel the size that init uses to centre it.
		layout.putConstraint(SpringLayout.EAST, contents,
				8, SpringLayout.EAST, mModeSingle);
		layout.putConstraint(SpringLayout.SOUTH, contents,
				8, SpringLayout.SOUTH, mBtnCancel);
		
		// The keyboard button shares Cancel's west edge, so the name field width computed below
		// follows the button column.
		layout.putConstraint(SpringLayout.WEST, mBtnEditName,
				0, SpringLayout.WEST, mBtnCancel);
		
		SpringLayout.Constraints tfConstraints = layout.getConstraints(mNameTF);
		SpringLayout.Constraints btnConstraints = layout.getConstraints(mBtnEditName); 
		// Name field width = editButton.x - field.x - 8. The field ends 8 pixels left of the
		// keyboard button, and that button is aligned to Cancel's west edge above.
		tfConstraints.setWidth(Spring.sum(
				Spring.sum(btnConstraints.getX(), Spring.minus(tfConstraints.getX())),
				Spring.constant(-8)));
		
		// Runs last because the Semi handler touches controls created above. It applies Semi's
		// rules as the starting state: internal timer, all rates enabled and coalescing enabled.
		mModeSemi.doClick();
		
		return contents;
	}
	
	/**
	 * Only the name and coalescing flag are reset; mode, timer and rate keep their last values.
	 */
	@Override
	public void doReset()
	{
		mNameTF.setText("");
		mAllowCoalescedSequencesChkBox.setSelected(
				PrefsHandler.getInstance().getAllowsCoalescedSequences());
	}
	
	/**
	 * isCopy false means the source will be edited in place on OK.
	 */
	public void prepareFromSource(FireworkInterface src, boolean isCopy)
	{
		mSrcFirework = src;
		mEditProperties = !isCopy;
		
		// A null source leaves the form as it is. Mode is clicked before fps and timer so that the
		// mode's enable rules apply before their values are restored. The fps is selected rather
		// than clicked, as its button may be disabled by the mode or the form's earlier timer; the
		// timer click that follows applies the timer's fps rule.
		if (mSrcFirework != null)
		{
			// The coalescing box takes the source's value. A mode click below can change whether
			// the box is enabled.
			mAllowCoalescedSequencesChkBox.setSelected(mSrcFirework.isAllowingCoalescing());
			mAllowCoalescedSequencesChkBox.setEnabled(false);
			
			if (mSrcFirework.getMode() == FireworkInterface.MODE_SINGLE)
			{
				// The single button is disabled, so a click would be ignored: it is selected and its
				// rules applied directly.
				mModeSingle.setSelected(true);
				actionPerformed(new ActionEvent(mModeSingle, ActionEvent.ACTION_PERFORMED, null));
			}
			else if (mSrcFirework.getMode() == FireworkInterface.MODE_AUTO)		
				mModeAuto.doClick();
			else if (mSrcFirework.getMode() == FireworkInterface.MODE_SEMI)			
				mModeSemi.doClick();
			
			if (mSrcFirework.getFPS() == FireworkInterface.FPS_25)
				mFPS25.setSelected(true);
			else if (mSrcFirework.getFPS() == FireworkInterface.FPS_30)
				mFPS30.setSelected(true);
			else if (mSrcFirework.getFPS() == FireworkInterface.FPS_100)
				mFPS100.setSelected(true);

			if (mSrcFirework.getTimer() == FireworkInterface.TIMER_INTERNAL)
				mTimerInternal.doClick();
			else if (mSrcFirework.getTimer() == FireworkInterface.TIMER_SMPTE)
				mTimerSMPTE.doClick();
			else if (mSrcFirework.getTimer() == FireworkInterface.TIMER_SMPTE_SYNC)
				mTimerSMPTESync.doClick();
			
			ResourceBundle rb = ResourceBundle.getBundle("FireCtrl", Locale.getDefault());
			
			// An edit shows the name unchanged. A copy appends a space and the localized copy word
			// in parentheses, so the field is non-empty and OK becomes enabled.
			if (mEditProperties)
				mNameTF.setText(mSrcFirework.getName());
			else
				mNameTF.setText(mSrcFirework.getName()+" ("+rb.getString("COPY")+")");
		}
	}
	
	/**
	 * Always returns false after clearing the name and coalescing flag. The source and edit flag
	 * are left for Cancel or OK to clear.
	 */
	@Override
	public boolean resistsChange()
	{
		doReset();
		return false;
	}

	/**
	 * Enables OK only for a name with non-whitespace content: "  " trims to "" and disables it.
	 */
	private void validateOKBtn()
	{
		String tfString = mNameTF.getText().trim();
		mBtnOK.setEnabled(tfString.length() > 0);
	}
}
