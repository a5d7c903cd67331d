/*
 * A Swing screen for setting the display backlight through the serial interface and for launching
 * a touch-calibration program. The slider holds the level in 16..250, and the two light buttons
 * move it by one. Each slider change sends the level at once, and leaving the screen sends it
 * again with the extra flag. With no serial interface the level controls stay disabled and nothing
 * is sent.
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
import javax.swing.JSlider;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import se.quamedex.firectrl.GUI;
import se.quamedex.firectrl.io.SerialInterface;
import se.quamedex.util.ui.SpringLayoutHelper;

/**
 * The screen is its own listener for all three buttons and the slider, so each handler dispatches
 * on the event source.
 */
public class DisplaySettingsScreen extends AbstractScreen
implements ActionListener, ChangeListener
{
	private JButton mBtnLightDown;
	private JButton mBtnLightUp;
	private JButton mBtnCalibrate;
	private JSlider mLightSlider;
	/**
	 * This may be null, which puts the screen in a display-only state.
	 */
	private SerialInterface mSIO;

	protected DisplaySettingsScreen(SerialInterface sio)	
	{
		super(new SpringLayout());		
		mSIO = sio;
		// init reads mSIO, so the field must be assigned before this call.
		init();
	}
	
	public void actionPerformed(ActionEvent evt)
	{
		if (evt.getSource() == mBtnLightDown)
		{
			// The bound check keeps steps inside the slider range. setValue then fires
			// stateChanged, which sends the new level.
			if (mLightSlider.getValue() > mLightSlider.getMinimum())
				mLightSlider.setValue(mLightSlider.getValue()-1);
		}
		else if (evt.getSource() == mBtnLightUp)
		{
			if (mLightSlider.getValue() < mLightSlider.getMaximum())
				mLightSlider.setValue(mLightSlider.getValue()+1);
		}
		else if (evt.getSource() == mBtnCalibrate && !GUI.DEMOMODE)
		{
			// exec and waitFor block the event-dispatch thread until the calibration program
			// exits, so the UI cannot repaint meanwhile.
			try {
				Runtime
				.getRuntime()
				.exec(new String[] {"/usr/local/firectrl/bin/fidcalu"})
				.waitFor();
				
			} catch (Exception e) {
				// Launch and interrupt failures are rethrown unchecked out of the listener.
				throw new RuntimeException(e);
			}
		}
	}
	
	private void init()
	{
		final SpringLayout lout = (SpringLayout)getLayout();
	
		final ResourceBundle bundle = 
		ResourceBundle.getBundle("FireCtrl", Locale.getDefault());

		final Dimension btnSize = new Dimension(40, 40);
		final int gap = 16;
		
		final ClassLoader cl = getClass().getClassLoader();
		URL iconUrl = null; 

		JLabel lblBacklightLevel = new JLabel(bundle.getString("fctrlBacklightLevel"));
		lblBacklightLevel.setHorizontalAlignment(SwingConstants.CENTER);
		add(lblBacklightLevel);
		// Only Y is fixed here. X is centred over the slider near the end of init.
		lout.getConstraints(lblBacklightLevel).setY(Spring.constant(125));
			
		mBtnLightDown = new JButton("");
		iconUrl = cl.getResource("se/quamedex/firectrl/rsrc/lightbulb_delete.png");
		mBtnLightDown.setPreferredSize(btnSize);
		mBtnLightDown.addActionListener(this);
		if (iconUrl !=null) mBtnLightDown.setIcon(new ImageIcon(iconUrl));
		add(mBtnLightDown);
		SpringLayout.Constraints btndc = lout.getConstraints(mBtnLightDown);
		btndc.setX(Spring.constant(100));
		// The button sits 32 pixels below the label's bottom edge.
		btndc.setY(
			Spring.sum(
			lout.getConstraint(SpringLayout.SOUTH,lblBacklightLevel),
			Spring.constant(32)));
			
		mBtnLightUp = new JButton("");
		iconUrl = cl.getResource("se/quamedex/firectrl/rsrc/lightbulb_add.png");
		mBtnLightUp.setPreferredSize(btnSize);
		mBtnLightUp.addActionListener(this);
		if (iconUrl !=null) mBtnLightUp.setIcon(new ImageIcon(iconUrl));
		add(mBtnLightUp);
		
		mBtnCalibrate = new JButton(bundle.getString("fctrlCalibrateTouch"));
		mBtnCalibrate.addActionListener(this);
		add(mBtnCalibrate);
		
		int currentLevel;
				
		currentLevel = mSIO != null ? mSIO.getBacklightLevel() : 0;				

		// With no interface the level 0 is raised to 16, and a reported 255 would become 250.
		currentLevel = Math.max(16,currentLevel);
		currentLevel = Math.min(250, currentLevel);
		
		mLightSlider = new JSlider(16, 250, currentLevel);
		// The listener is added after construction, so the initial value is not sent back to the
		// device.
		if (mSIO != null)
			mLightSlider.addChangeListener(this);
		else
		{
			mLightSlider.setEnabled(false);
			mBtnLightDown.setEnabled(false);
			mBtnLightUp.setEnabled(false);
		}
		add(mLightSlider);
		SpringLayoutHelper.layoutHorizontally(
			lout, 
			new Component[] {
			mBtnLightDown, 
			mLightSlider,
			mBtnLightUp}, 3, true);
						
		// The up button is pinned at x=660, and the slider then stretches between the two buttons
		// with a gap of 16 on each side.
		lout.getConstraints(mBtnLightUp).setX(Spring.constant(660));
		
		lout.getConstraints(mLightSlider).setConstraint(SpringLayout.EAST, 
			Spring.constant(50,100,Integer.MAX_VALUE));
		lout.putConstraint(SpringLayout.WEST, mLightSlider, 
			gap, 
			SpringLayout.EAST, 
			mBtnLightDown);
		lout.putConstraint(SpringLayout.EAST, mLightSlider, 
			-gap, 
			SpringLayout.WEST, 
			mBtnLightUp);
				
		SpringLayout.Constraints con = lout.getConstraints(mBtnCalibrate);

		// The calibrate button is made 100 pixels wider than its preferred width.
		con.setWidth(Spring.sum(con.getWidth(),Spring.constant(100)));
		con.setY(Spring.constant(325));
		// The offset is (sliderWidth - buttonWidth)/2, read once through getValue, so it stays
		// fixed after init. For example, widths of 480 and 200 give an offset of 140.
		con.setX(Spring.sum(lout.getConstraints(mLightSlider).getX(),
			Spring.constant(Spring.sum(lout.getConstraints(
				mLightSlider).getWidth() ,
				Spring.minus(con.getWidth())).getValue()/2)));
				
		con = lout.getConstraints(lblBacklightLevel);
		con.setX(Spring.sum(lout.getConstraints(mLightSlider).getX(),
			Spring.constant(Spring.sum(lout.getConstraints(
				mLightSlider).getWidth() ,
				Spring.minus(con.getWidth())).getValue()/2)));
				
		// The screen's right edge is pinned to GUI.WIDTH, which gives the layout a definite width.
		lout.getConstraints(this).setConstraint(
			SpringLayout.EAST,
			Spring.constant(GUI.WIDTH));
	}

	/**
	 * Leaving the screen writes the current level once more and also stores it in the EEPROM;
	 * returning false never blocks the change.
	 */
	@Override
	public boolean resistsChange()
	{
		if (mSIO != null)
			mSIO.setBacklightLevel(mLightSlider.getValue(), true);
		return false;
	}

	public void stateChanged(final ChangeEvent ce)
	{
		// Every value change, including those from the step buttons, sends the level without the
		// flag used in resistsChange.
		if ((ce.getSource() == mLightSlider) && mSIO != null)
			mSIO.setBacklightLevel(mLightSlider.getValue());
	}
}
