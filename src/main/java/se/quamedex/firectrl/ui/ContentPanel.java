package se.quamedex.firectrl.ui;

import java.awt.Dimension;

import javax.swing.JPanel;

import se.quamedex.firectrl.GUI;
import se.quamedex.firectrl.firework.FireCtrl;
import se.quamedex.firectrl.firework.FireworkStorage;
import se.quamedex.firectrl.hal.HAL;
import se.quamedex.firectrl.io.SerialInterface;
import se.quamedex.firectrl.ui.screens.ScreenFactory;
import se.quamedex.firectrl.ui.screens.ScreenInterface;

/**
 * The whole 800x600 view: the header on top, the content area with the current screen, and the
 * status bar at the bottom. It owns the one ScreenFactory and switches screens by menu state.
 */
public class ContentPanel extends JPanel
{
	private HeaderPanel mHeaderPanel;
	private ScreenFactory mScreenFactory;
	private ContentArea mContentArea;
	private StatusPanel mStatusPanel;

	/**
	 * The header's first setMenuState runs before GUI holds this panel, so the first screen is
	 * shown here: the serial-number screen while the EEPROM holds no valid serial number, else the
	 * main screen.
	 */
	public ContentPanel(GUI gui, FireCtrl fc, SerialInterface sio, HAL hal, FireworkStorage storage)
	{
		// No layout manager: the three children are placed by setBounds below.
		super(null);

		mHeaderPanel = new HeaderPanel(gui, fc, hal);
		mScreenFactory = new ScreenFactory(mHeaderPanel, fc, hal, sio, storage);

		ScreenInterface first;

		// -1 means the EEPROM holds no valid serial number.
		if (hal.getSerialNumber() == -1)
		{
			// The header state is set before the screen so that the header matches the screen
			// shown first.
			mHeaderPanel.setMenuState(HeaderPanel.MSTATE_SERIAL_PROGRAMMING);
			first = mScreenFactory.getSerialProgrammingScreen();
		}
		else
		{
			first = mScreenFactory.getMainScreen();
		}

		mContentArea = new ContentArea(first);
		mStatusPanel = new StatusPanel(fc, sio, hal);

		// The content area gets what the header and status bar leave, so changing either HEIGHT
		// resizes it.
		int areaHeight = GUI.HEIGHT - HeaderPanel.HEIGHT - StatusPanel.HEIGHT;

		mHeaderPanel.setBounds(0, 0, GUI.WIDTH, HeaderPanel.HEIGHT);
		mContentArea.setBounds(0, HeaderPanel.HEIGHT, GUI.WIDTH, areaHeight);
		// The status bar is pinned to the bottom edge, directly below the content area.
		mStatusPanel.setBounds(0, GUI.HEIGHT - StatusPanel.HEIGHT, GUI.WIDTH, StatusPanel.HEIGHT);

		add(mHeaderPanel);
		add(mContentArea);
		add(mStatusPanel);
		setPreferredSize(new Dimension(GUI.WIDTH, GUI.HEIGHT));
	}

	public ScreenInterface getCurrentScreen()
	{
		return(mContentArea.getScreen());
	}

	/**
	 * Shows the screen of a HeaderPanel.MSTATE_* state; states without a screen, and the screen
	 * already shown, leave the view as it is.
	 */
	public void updateViewFromMenuState(int state)
	{
		ScreenInterface screen = null;

		switch (state)
		{
			case HeaderPanel.MSTATE_MAIN: screen = mScreenFactory.getMainScreen(); break;
			case HeaderPanel.MSTATE_FWK_BROWSE: screen = mScreenFactory.getFwkBrowserScreen(); break;
			// Adding and showing info share one screen.
			case HeaderPanel.MSTATE_FWK_ADD:
			case HeaderPanel.MSTATE_FWK_INFO: screen = mScreenFactory.getFwkAddScreen(); break;
			case HeaderPanel.MSTATE_FWK_EDIT: screen = mScreenFactory.getFwkEditScreen(); break;
			case HeaderPanel.MSTATE_FWK_PODS: screen = mScreenFactory.getFwkPodsScreen(); break;
			case HeaderPanel.MSTATE_FWK_SHOOT: screen = mScreenFactory.getFwkShootScreen(); break;
			case HeaderPanel.MSTATE_FWK_DOWNLOAD: screen = mScreenFactory.getFwkDownloadScreen(); break;
			case HeaderPanel.MSTATE_FWK_EXTMOUNT: screen = mScreenFactory.getFwkExtMountScreen(); break;
			case HeaderPanel.MSTATE_SETTINGS: screen = mScreenFactory.getMainSettingsScreen(); break;
			case HeaderPanel.MSTATE_SETTINGS_SECRET: screen = mScreenFactory.getSecretSettingsScreen(); break;
			case HeaderPanel.MSTATE_SETTINGS_GENERAL: screen = mScreenFactory.getGeneralSettingsScreen(); break;
			case HeaderPanel.MSTATE_SETTINGS_LOCALE: screen = mScreenFactory.getLocaleSettingsScreen(); break;
			case HeaderPanel.MSTATE_SETTINGS_DISPLAY: screen = mScreenFactory.getDisplaySettingsScreen(); break;
			case HeaderPanel.MSTATE_SETTINGS_SOUND: screen = mScreenFactory.getAudioSettingsScreen(); break;
			case HeaderPanel.MSTATE_SETTINGS_NETWORK: screen = mScreenFactory.getNetworkSettingsScreen(); break;
			case HeaderPanel.MSTATE_SETTINGS_RADIO: screen = mScreenFactory.getRadioSettingsScreen(); break;
			case HeaderPanel.MSTATE_SYSINFO: screen = mScreenFactory.getMainSysInfoScreen(); break;
			case HeaderPanel.MSTATE_SYSINFO_LOGS: screen = mScreenFactory.getSysLogScreen(); break;
			case HeaderPanel.MSTATE_SERIAL_PROGRAMMING: screen = mScreenFactory.getSerialProgrammingScreen(); break;
			case HeaderPanel.MSTATE_SHUTDOWN: screen = mScreenFactory.getShutdownScreen(); break;
		}

		// Unlisted states leave screen null. Reselecting the current screen is skipped, so it is
		// not rebuilt.
		if (screen != null && screen != mContentArea.getScreen())
		{
			mContentArea.switchScreen(screen);
			// The area's child has changed, so it must be laid out and painted again.
			mContentArea.revalidate();
			mContentArea.repaint();
		}
	}
}
