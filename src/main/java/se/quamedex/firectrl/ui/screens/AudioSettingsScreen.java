/*
 * Builds a settings screen for decoding SMPTE timecode from line-in audio: frame set, decoded
 * channel, filter, threshold and line-in level. Most controls write their choice straight into the
 * shared SMPTEDecoder singleton, while the line-in slider goes through the HAL and shows the level
 * text the HAL returns. While the screen is visible it is registered as a decoder listener, and a
 * repeating timer task asks the decoder to capture demo samples. Decoder callbacks repaint an
 * inner panel that plots raw, filtered and squared samples, the threshold band and the decoded
 * time. Hiding the screen stops the task and deregisters it, and leaving the screen saves
 * preferences.
 */
package se.quamedex.firectrl.ui.screens;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.ListCellRenderer;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import se.quamedex.firectrl.GUI;
import se.quamedex.firectrl.SSSTimer;
import se.quamedex.firectrl.hal.HAL;
import se.quamedex.firectrl.io.SMPTEDecoder;
import se.quamedex.firectrl.io.SMPTEListener;
import se.quamedex.firectrl.prefs.PrefsHandler;
import se.quamedex.firectrl.ui.KeyBoardButton;
import se.quamedex.util.ui.FrameTextField;
import se.quamedex.util.ui.SpringLayoutHelper;

public class AudioSettingsScreen extends AbstractScreen implements ActionListener, ChangeListener, SMPTEListener {
	private WaveTable mWaveTable;
	private JRadioButton mRBtnLeft, mRBtnRight, mRBtnFPS25, mRBtnFPS30;
	private JComboBox mFilterComboBox;
	private JLabel mThresholdLabel, mLineInLevelLabel;
	private JButton mBtnLineInLevelDec, mBtnLineInLevelInc;
	private JSlider mLineInLevelSlider;
	
	private HAL mHAL;
	/**
	 * Run by SSSTimer on each period; passes this screen as the receiver of the captured samples.
	 */
	private Runnable mSMPTESampleTask;
	/**
	 * Stays -1 until the decoder first calls setSMPTETime; it is cast to int when painted.
	 */
	private long mSMPTETime = -1;
	/**
	 * Localized label prefix, kept so level text from the HAL can be appended on every slider
	 * change.
	 */
	private String mLineInLevelLabelStr;
	
	protected AudioSettingsScreen(HAL aHAL){
		super(new SpringLayout());
		mHAL = aHAL;
		
		mSMPTESampleTask = new Runnable(){
			public void run() {
				SMPTEDecoder.getInstance().startCaptureDemoSamples(AudioSettingsScreen.this);
			}
		};
		
		// mHAL must be set before init, because init reads the initial line-in level from it.
		init();
	}
	
	// ActionListener //
	public void actionPerformed(ActionEvent e){
		Object src = e.getSource();
		SMPTEDecoder smpteDec = SMPTEDecoder.getInstance();
		
		// Both frame-set buttons share one branch and read the selection rather than the source,
		// since their ButtonGroup keeps exactly one selected.
		if((src == mRBtnFPS25)||
			(src == mRBtnFPS30)){
			// 0 = 25 fps frameset, 1 = 30 fps frameset
			smpteDec.setFrameSet(mRBtnFPS25.isSelected() ? 0 : 1);
		}else if((src == mRBtnLeft)||
			(src == mRBtnRight)){
			smpteDec.setDecodeLeftChannel(mRBtnLeft.isSelected());
		}else if(src == mFilterComboBox){
			int index = mFilterComboBox.getSelectedIndex();
			// The index lines up with the decoder's filters because init filled the combo in
			// decoder order, from 0 to count-1.
			smpteDec.setActiveFilter(index);
		}else if(src == mBtnLineInLevelDec){
			int level = mLineInLevelSlider.getValue();
			// Setting the slider fires stateChanged, which sends the new level to the HAL.
			mLineInLevelSlider.setValue(level-1);
			// Disables the button once the new value reaches the minimum: with min 1 and level 2,
			// the value becomes 1 and 2 > 2 is false.
			mBtnLineInLevelDec.setEnabled((level > (mLineInLevelSlider.getMinimum()+1)));
			if(!mBtnLineInLevelInc.isEnabled()){
				mBtnLineInLevelInc.setEnabled(true);
			}
		}else if(src == mBtnLineInLevelInc){
			int level = mLineInLevelSlider.getValue();
			mLineInLevelSlider.setValue(level+1);
			// Mirror of the decrement case: with max 30 and level 29, the value becomes 30 and 29
			// < 29 is false, so the button is disabled.
			mBtnLineInLevelInc.setEnabled((level < (mLineInLevelSlider.getMaximum()-1)));
			if(!mBtnLineInLevelDec.isEnabled()){
				mBtnLineInLevelDec.setEnabled(true);
			}
		}
	}
	
	// PRIVATE METHODS //
	private void init(){
		SpringLayout myLayout = (SpringLayout)getLayout();
		// A key missing from this bundle makes getString throw MissingResourceException.
		ResourceBundle rb = ResourceBundle.getBundle("FireCtrl", Locale.getDefault());
		SMPTEDecoder smpteDec = SMPTEDecoder.getInstance();
		
		// SMPTE
		JLabel lblFrameset = new JLabel(rb.getString("fwkFrameset")+":");
		add(lblFrameset);
		// Frame set 0 means the 25 fps set; any other value selects the 30 button.
		boolean frameset25 = (smpteDec.getFrameSet() == 0);
		
		mRBtnFPS25 = new JRadioButton("25", frameset25);
		mRBtnFPS25.addActionListener(this);
		mRBtnFPS30 = new JRadioButton("30", !frameset25);
		mRBtnFPS30.addActionListener(this);
		ButtonGroup grp = new ButtonGroup();
		grp.add(mRBtnFPS25);
		grp.add(mRBtnFPS30);
		
		add(mRBtnFPS25);
		add(mRBtnFPS30);
		
		JLabel lblSMPTEChannel = new JLabel(rb.getString("fwkTimerSMPTEChannel")+":");
		add(lblSMPTEChannel);
		SpringLayout.Constraints channelLabelCons = myLayout.getConstraints(lblSMPTEChannel);
		// Fixed origin (50, 40) for the first row; later helper calls place the other row
		// components relative to it.
		channelLabelCons.setX(Spring.constant(50));
		channelLabelCons.setY(Spring.constant(40));
		
		boolean left = smpteDec.isDecodingLeftChannel();
		mRBtnLeft = new JRadioButton(rb.getString("left"), left);
		mRBtnLeft.addActionListener(this);
		mRBtnRight = new JRadioButton(rb.getString("right"), !left);
		mRBtnRight.addActionListener(this);
		grp = new ButtonGroup();
		grp.add(mRBtnLeft);
		grp.add(mRBtnRight);
		add(mRBtnLeft);
		add(mRBtnRight);
		
		mWaveTable = new WaveTable();
		add(mWaveTable);
				
		JLabel lblFilter = new JLabel(rb.getString("filter_noun")+":");
		add(lblFilter);
		
		mFilterComboBox = new JComboBox();
		int filterCount = smpteDec.getFilterCount();
		for(int i = 0; i < filterCount; i ++){
			mFilterComboBox.addItem(smpteDec.getFilterAt(i));
		}
		mFilterComboBox.setRenderer(new FilterComboRenderer(JLabel.LEFT));
		mFilterComboBox.addActionListener(this);
		add(mFilterComboBox);
		// A non-editable JComboBox changes its selection only if the decoder's active filter is
		// one of the added items.
		mFilterComboBox.setSelectedItem(smpteDec.getActiveFilter());
		
		SpringLayout.Constraints filterComboCons = myLayout.getConstraints(mFilterComboBox);
		filterComboCons.setHeight(Spring.constant(32));
		filterComboCons.setWidth(Spring.constant(175));
		
		JLabel lblThreshold = new JLabel(rb.getString("threshold")+":");
		add(lblThreshold);
		
		// The key code given to MyKeyAction decides whether the button lowers or raises the
		// threshold.
		KeyBoardButton btnDecThres = new KeyBoardButton(new MyKeyAction(KeyEvent.VK_MINUS, "-"));
		Dimension d = btnDecThres.getPreferredSize();
		btnDecThres.setPreferredSize(new Dimension(38, d.height));
		add(btnDecThres);
		
		mThresholdLabel = new JLabel(Integer.toString(smpteDec.getThreshold()));
		mThresholdLabel.setHorizontalAlignment(JLabel.CENTER);
		add(mThresholdLabel);
		
		KeyBoardButton btnIncThres = new KeyBoardButton(new MyKeyAction(KeyEvent.VK_PLUS, "+"));
		d = btnIncThres.getPreferredSize();
		btnIncThres.setPreferredSize(new Dimension(38, d.height));
		add(btnIncThres);

		// LINE IN LEVEL
		ClassLoader cLoader = getClass().getClassLoader();
		// Fallback slider range and value, used when the HAL returns no level info.
		int min = 1, max = 30, cur = 25;
		Dimension preferredSize = new Dimension(40, 40);
		
		mBtnLineInLevelInc = new JButton();
		URL url = cLoader.getResource("se/quamedex/firectrl/rsrc/sound_add.png");
		mBtnLineInLevelInc.setPreferredSize(preferredSize);
		mBtnLineInLevelInc.addActionListener(this);
		
		// A missing icon resource leaves the button without an icon instead of failing.
		if(url != null){
			mBtnLineInLevelInc.setIcon(new ImageIcon(url));
		}
		
		add(mBtnLineInLevelInc);
		
		mBtnLineInLevelDec = new JButton();
		url = cLoader.getResource("se/quamedex/firectrl/rsrc/sound_delete.png");
		mBtnLineInLevelDec.setPreferredSize(preferredSize);
		mBtnLineInLevelDec.addActionListener(this);
		
		if(url != null){
			mBtnLineInLevelDec.setIcon(new ImageIcon(url));
		}
		
		add(mBtnLineInLevelDec);
		
		mLineInLevelLabelStr = rb.getString("audioLineInLevel")+": ";
		mLineInLevelLabel = new JLabel(mLineInLevelLabelStr);
		add(mLineInLevelLabel);
		
		String levelInfo = mHAL.getLineInLevelInfo();
		
		// Expects at least five space-separated tokens: min, current, max, then two tokens shown
		// in the label. For example, "0 12 31 40 x" gives range 0..31, value 12 and label text
		// ending in "40 x".
		if(levelInfo != null){
			String[] parts = levelInfo.split(" ");
			min = Integer.parseInt(parts[0]);
			cur = Integer.parseInt(parts[1]);
			max = Integer.parseInt(parts[2]);
			mLineInLevelLabel.setText(mLineInLevelLabelStr+parts[3]+" "+parts[4]);
		}
		
		mLineInLevelSlider = new JSlider(min, max, cur);
		// The listener is added after construction, so the initial value is not sent back to the
		// HAL.
		mLineInLevelSlider.addChangeListener(this);
		add(mLineInLevelSlider);
		
		// LAYOUT
		Component[] ca = new Component[8];
		
		ca[0] = lblSMPTEChannel;
		ca[1] = lblFilter;
		SpringLayoutHelper.makeSameWidth(myLayout, ca, 2);
		
		ca[0] = mRBtnFPS25;
		ca[1] = mRBtnFPS30;
		ca[2] = mRBtnLeft;
		ca[3] = mRBtnRight;
		SpringLayoutHelper.makeSameWidth(myLayout, ca, 4);
		
		ca[0] = lblSMPTEChannel;
		ca[1] = mRBtnLeft;
		ca[2] = mRBtnRight;
		ca[3] = lblFrameset;
		ca[4] = mRBtnFPS25;
		ca[5] = mRBtnFPS30;
		
		// Bounding rectangle of the first row; its bottom edge positions the wave table.
		Rectangle r = SpringLayoutHelper.layoutHorizontally(myLayout, ca, 6, true);
		
		SpringLayout.Constraints frameSetLabelCons = myLayout.getConstraints(lblFrameset);
		// Moves the frame-set label 100 pixels right of where layoutHorizontally put it, and the
		// two fps buttons then follow its east edge.
		frameSetLabelCons.setX(Spring.sum(frameSetLabelCons.getX(), Spring.constant(100)));
		
		myLayout.putConstraint(SpringLayout.WEST, mRBtnFPS25, 
			(SpringLayoutHelper.HORZSPACESPRING), SpringLayout.EAST, lblFrameset);
		myLayout.putConstraint(SpringLayout.WEST, mRBtnFPS30, 
			(SpringLayoutHelper.HORZSPACESPRING), SpringLayout.EAST, mRBtnFPS25);
		
		myLayout.getConstraints(mRBtnRight);
		
		SpringLayout.Constraints tableCons = myLayout.getConstraints(mWaveTable);
		tableCons.setX(Spring.constant(50));
		// Table top = bottom of the first row plus three vertical spacings.
		tableCons.setY(Spring.sum(Spring.constant((int)r.getMaxY()), 
			SpringLayoutHelper.mulSpring(SpringLayoutHelper.VERTSPACESPRING, 3)));
		tableCons.setWidth(Spring.constant(700));
		tableCons.setHeight(Spring.constant(260));
		
		SpringLayout.Constraints threshLabelCons = myLayout.getConstraints(lblThreshold);
		threshLabelCons.setX(Spring.constant(50));
		threshLabelCons.setY(Spring.sum(myLayout.getConstraint(SpringLayout.SOUTH, mWaveTable), 
			SpringLayoutHelper.VERTSPACESPRING));
		
		SpringLayout.Constraints threshLabelValCons = myLayout.getConstraints(mThresholdLabel);
		threshLabelValCons.setWidth(Spring.constant(40));
		
		ca[0] = lblThreshold;
		ca[1] = btnDecThres;
		ca[2] = mThresholdLabel;
		ca[3] = btnIncThres;
		ca[4] = lblFilter;
		ca[5] = mFilterComboBox;
		
		SpringLayoutHelper.layoutHorizontally(myLayout, ca, 6, true);
		// Pins the filter combo at x = 575; the label is then placed to its left.
		filterComboCons.setConstraint(SpringLayout.WEST, Spring.constant(575));
		
		SpringLayout.Constraints filterLabelCons = myLayout.getConstraints(lblFilter);
		Spring negLabelSpring = SpringLayoutHelper.mulSpring(
			Spring.sum(SpringLayoutHelper.HORZSPACESPRING, filterLabelCons.getWidth()), -1);
		// West edge of the label = combo west minus (label width + spacing), so the label ends one
		// spacing before the combo.
		myLayout.putConstraint(SpringLayout.WEST, lblFilter, negLabelSpring, SpringLayout.WEST, mFilterComboBox);
		
		SpringLayout.Constraints lineInLevelDecBtnCons = myLayout.getConstraints(mBtnLineInLevelDec);
		lineInLevelDecBtnCons.setX(Spring.constant(100));
		lineInLevelDecBtnCons.setY(Spring.constant(430));
		
		SpringLayout.Constraints lineInLevelSliderCons = myLayout.getConstraints(mLineInLevelSlider);
		lineInLevelSliderCons.setConstraint(SpringLayout.EAST, Spring.constant(50, 100, Integer.MAX_VALUE));
		
		SpringLayout.Constraints lineInLevelLabelTxtCons = myLayout.getConstraints(mLineInLevelLabel);
		lineInLevelLabelTxtCons.setConstraint(SpringLayout.EAST, Spring.constant(50, 100, Integer.MAX_VALUE));
		
		mLineInLevelLabel.setHorizontalAlignment(JLabel.CENTER);
		
		ca[0] = mBtnLineInLevelDec;
		ca[1] = mLineInLevelSlider;
		ca[2] = mBtnLineInLevelInc;
		
		SpringLayoutHelper.layoutHorizontally(myLayout, ca, 3, true);
		SpringLayout.Constraints lineInLevelIncBtnCons = myLayout.getConstraints(mBtnLineInLevelInc);
		// Increment button pinned at x = 660; the slider is stretched between the two buttons with
		// 16-pixel gaps on each side.
		lineInLevelIncBtnCons.setX(Spring.constant(660));
		
		myLayout.putConstraint(SpringLayout.WEST, mLineInLevelSlider, 16, SpringLayout.EAST, mBtnLineInLevelDec);
		myLayout.putConstraint(SpringLayout.EAST, mLineInLevelSlider, -16, SpringLayout.WEST, mBtnLineInLevelInc);
		myLayout.putConstraint(SpringLayout.WEST, mLineInLevelLabel, 0, SpringLayout.WEST, mLineInLevelSlider);
		myLayout.putConstraint(SpringLayout.EAST, mLineInLevelLabel, 0, SpringLayout.EAST, mLineInLevelSlider);
		// The label spans exactly the slider's width and sits one vertical spacing below it.
		myLayout.putConstraint(SpringLayout.NORTH, mLineInLevelLabel, SpringLayoutHelper.VERTSPACESPRING, SpringLayout.SOUTH, mLineInLevelSlider);
		
		SpringLayout.Constraints cons = myLayout.getConstraints(this);
		// Fixes the screen's extent at GUI.WIDTH by 550.
		cons.setConstraint(SpringLayout.EAST, Spring.constant(GUI.WIDTH));
		cons.setConstraint(SpringLayout.SOUTH, Spring.constant(550));
	}
	
	/**
	 * Always true, so the decoder treats this screen as an active listener.
	 */
	public boolean isActiveSMPTEListener(){
		return true;
	}
	
	public void samplesReady(){
		// Called after a capture produces samples; paintComponent reads them back from the
		// decoder.
		mWaveTable.repaint();
	}
	
	public void setSMPTETime(long time) {
		mSMPTETime = time;
		mWaveTable.repaint();
	}
	
	public void smpteErrorOccured(int level){
		// Ignore
	}
	
	public void smpteStatusChanged(boolean isReady, int frameSet){
		// Ignore
	}
	
	@Override
	public void setVisible(boolean aFlag){
		// Registration comes before scheduling and stopping comes before deregistration, so the
		// demo task runs only while this screen can receive its results.
		if(aFlag){
			// Register this instance as SMPTE listener.
			SMPTEDecoder.getInstance().addListener(this);
			
			// Schedule task that samples and decodes demo SMPTE-samples.
			SSSTimer.getInstance().schedule(mSMPTESampleTask, 500000000L, 1000000000L, "SMPTE Sample Task");
		}else{
			// Stop SMPTE demo task.
			SSSTimer.getInstance().stop(mSMPTESampleTask);
			
			// Deregister this instance as SMPTE listener.
			SMPTEDecoder.getInstance().removeListener(this);
		}
		// Called last, after listener and timer state match the new visibility.
		super.setVisible(aFlag);
	}
	
	public void stateChanged(ChangeEvent e){
		Object src = e.getSource();
		
		if(src == mLineInLevelSlider){
			int newVal = mLineInLevelSlider.getValue();
			
			// A null result leaves the label text unchanged; otherwise tokens 3 and 4 are shown,
			// as in init.
			String levelInfo = mHAL.setLineInLevel(newVal);
			
			if(levelInfo != null){
				String[] parts = levelInfo.split(" ");
				mLineInLevelLabel.setText(mLineInLevelLabelStr+parts[3]+" "+parts[4]);
			}
		}
	}
	
	@Override
	public boolean resistsChange(){
		// Saves preferences each time a change away from the screen is asked for; returning false
		// never blocks the change.
		PrefsHandler.getInstance().save();
		return false;
	}
	
	// INNER CLASSES //	
	private class MyKeyAction extends AbstractAction{
		/**
		 * Only the key code is kept; the name becomes the button text through AbstractAction.
		 */
		private int mKeyCode = -1;
		
		private MyKeyAction(int aKeyCode){
			this(aKeyCode, KeyEvent.getKeyText(aKeyCode));
		}
		
		private MyKeyAction(int aKeyCode, String aName){
			this(aKeyCode, 1, aName);
		}

		private MyKeyAction(int aKeyCode, int aModifiers, String aName){
			super(aName);
			
			mKeyCode = aKeyCode;
		}
		
		public void actionPerformed(ActionEvent e){
			if(mKeyCode == KeyEvent.VK_PLUS){
				try{
					SMPTEDecoder smpteDec = SMPTEDecoder.getInstance();
					int thres = smpteDec.getThreshold();
					
					// Pre-increment, then test: at MAX_THRESHOLD the candidate is MAX_THRESHOLD +
					// 1, so nothing changes.
					if((++thres) <= SMPTEDecoder.MAX_THRESHOLD){
						smpteDec.setThreshold(thres);
						mThresholdLabel.setText(Integer.toString(thres));
						mWaveTable.repaint();
					}
				}catch(Exception exc){
					// Any exception from the decoder is rethrown unchecked.
					throw new RuntimeException(exc);
				}
			}else if(mKeyCode == KeyEvent.VK_MINUS){
				try{
					SMPTEDecoder smpteDec = SMPTEDecoder.getInstance();
					int thres = smpteDec.getThreshold();
					
					// The lowest threshold reached is 1: from 1 the candidate 0 fails the test.
					if((--thres) > 0){
						smpteDec.setThreshold(thres);
						mThresholdLabel.setText(Integer.toString(thres));
						mWaveTable.repaint();
					}
				}catch(Exception exc){
					throw new RuntimeException(exc);
				}
			}
		}
	}
	
	private class WaveTable extends JPanel{
		/**
		 * Reused on every paint to hold the panel's size.
		 */
		private Rectangle mClipBounds = new Rectangle();
		private Color mFilteredSamplesColor, mRawSamplesColor, mSquareTrainColor, mTimeColor, mThresholdColor;
		
		public WaveTable(){
			mFilteredSamplesColor = Color.DARK_GRAY;
			mRawSamplesColor = Color.GRAY;
			mSquareTrainColor = Color.BLACK;
			mTimeColor = Color.YELLOW;
			mThresholdColor = Color.WHITE;
			setBorder(BorderFactory.createLoweredBevelBorder());
			Font f = getFont();
			// Large bold font, used only for the time text.
			f = f.deriveFont(Font.BOLD, 72f);
			setFont(f);
		}
		
		@Override
		public void paintComponent(Graphics g){
			SMPTEDecoder smpteDec = SMPTEDecoder.getInstance();
			short[] rSamples = smpteDec.getSamplesRaw();
			short[] fSamples = smpteDec.getSamplesFiltered();
			short[] sSamples = smpteDec.getSamplesSquared();
			int thres = smpteDec.getThreshold();
			
			// Fills position and size; only width and height are used below.
			getBounds(mClipBounds);
			
			// Spreads one frame across the panel width: a frame of 1920 samples over a width of
			// 700 gives about 2.74 samples per pixel, so pixel index 100 reads sample 274.
			double samplesPerPixel = (double)smpteDec.getFrameSize() / (double)mClipBounds.width;
			int xPos, yPos;
			
			yPos = mClipBounds.height/2;
			
			// Draw raw samples.
			g.setColor(mRawSamplesColor);
			
			// Sample index runs from width-1 down to 0 while x runs left to right, so the frame is
			// drawn reversed. Each sample is a vertical bar from the centre line, unscaled, with
			// positive values going down.
			for(int i = mClipBounds.width-1, xPos2 = 0; i >= 0; i--, xPos2++){
				int rSample = (rSamples[(int)(i*samplesPerPixel)]);
				g.drawLine(xPos2, yPos, xPos2, yPos+rSample);
			}
			
			// Draw filtered samples.
			g.setColor(mFilteredSamplesColor);
			
			for(int i = mClipBounds.width-1, xPos2 = 0; i >= 0; i--, xPos2++){
				int fSample = (fSamples[(int)(i*samplesPerPixel)]);
				g.drawLine(xPos2, yPos, xPos2, yPos+fSample);
			}
			
			// Draw two threshold lines.
			g.setColor(mThresholdColor);
			// The threshold band is drawn at plus and minus thres pixels around the centre line,
			// on the same unscaled axis as the samples.
			g.drawLine(0, yPos+thres, mClipBounds.width-1, yPos+thres);
			g.drawLine(0, yPos-thres, mClipBounds.width-1, yPos-thres);
			
			g.setColor(mSquareTrainColor);
			// The square train is drawn as a connected polyline, starting at the left edge on the
			// centre line.
			int oldX = 0, oldY = yPos;
			
			// Draw train of square-samples.
			for(int i = mClipBounds.width-1, xPos2 = 0; i >= 0; i--, xPos2++){
				int sSample = (sSamples[(int)(i*samplesPerPixel)]);
				g.drawLine(oldX, oldY, xPos2, yPos+sSample);
				oldX = xPos2;
				oldY = yPos+sSample;
			}
			
			// Draw clock-time.
			xPos = 120;
			yPos = 150;
			g.setColor(mTimeColor);
			// The time is truncated to int and formatted with 25 or 30 fps, following the radio
			// button, not the decoder's frame set.
			g.drawString(FrameTextField.toString((int)mSMPTETime, 
				mRBtnFPS25.isSelected() ? 25 : 30), xPos, yPos);
		}
	}
	
	/**
	 * A single label is reused for every cell; only its text changes.
	 */
	protected class FilterComboRenderer extends JLabel implements ListCellRenderer{
		protected FilterComboRenderer(int aAlignment){
			super();
			
			setText(" ");
			setHorizontalAlignment(aAlignment);
		}
		
		public Component getListCellRendererComponent(JList aList, Object aValue, int aIndex, boolean isSelected, boolean aCellHasFocus){
			// A null value throws NullPointerException here.
			setText(aValue.toString());
			
			return this;
		}
	}
}
