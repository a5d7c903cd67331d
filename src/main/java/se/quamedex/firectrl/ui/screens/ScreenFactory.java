/*
 * Builds each screen of the user interface lazily and hands it out as a ScreenInterface. The
 * constructor only stores the shared header panel, fire controller, hardware layer, serial
 * interface and firework storage. Each getter passes on just the dependencies its screen needs. A
 * getter creates its screen on its first call and returns that same object on every later call.
 * FwkBrowserScreen also receives the factory itself, so it can fetch other screens through these
 * getters.
 */
package se.quamedex.firectrl.ui.screens;

import se.quamedex.firectrl.firework.FireCtrl;
import se.quamedex.firectrl.firework.FireworkStorage;
import se.quamedex.firectrl.hal.HAL;
import se.quamedex.firectrl.io.SerialInterface;
import se.quamedex.firectrl.prefs.PrefsHandler;
import se.quamedex.firectrl.ui.HeaderPanel;

public class ScreenFactory {
	/**
	 * One cached instance per screen type; each stays null until its getter runs the first time.
	 */
	private AudioSettingsScreen mAudioSettingsScreen;
	private DisplaySettingsScreen mDisplaySettingsScreen;
	private FwkAddScreen mFwkAddScreen;
	private FwkBrowserScreen mFwkBrowserScreen;
	private FwkDownloadScreen mFwkDownloadScreen;
	private FwkEditScreen mFwkEditScreen;
	private FwkExtMountScreen mFwkExtMountScreen;
	private FwkPodsScreen mFwkPodsScreen;
	private FwkShootScreen mFwkShootScreen;
	private MainScreen mMainScreen;
	private MainSettingsScreen mMainSettingsScreen;
	private MainSysInfoScreen mMainSysInfoScreen;
	private GeneralSettingsScreen mGeneralSettingsScreen;
	private SecretSettingsScreen mSecretSettingsScreen;
	private LocaleSettingsScreen mLocaleSettingsScreen;
	private NetworkSettingsScreen mNetworkSettingsScreen;
	private RadioSettingsScreen mRadioSettingsScreen;
	private SerialProgrammingScreen mSerialProgrammingScreen;
	private ShutdownScreen mShutdownScreen;
	private SysLogScreen mSysLogScreen;
	
	/**
	 * Shared collaborators captured at construction and handed unchanged to every screen built
	 * later.
	 */
	private HeaderPanel mHeaderPanel;
	private FireCtrl mFireCtrl;
	private HAL mHAL;
	private SerialInterface mSIO;
	private FireworkStorage mFireworkStorage;
	
	/**
	 * Does no work beyond storing references, so no screen exists until one of the getters is
	 * called.
	 */
	public ScreenFactory(HeaderPanel headerPanel, FireCtrl fireCtrl, HAL hal,
				SerialInterface sio, FireworkStorage fireworkStorage) {
		mFireCtrl = fireCtrl;
		mHeaderPanel = headerPanel;
		mHAL = hal;
		mSIO = sio;
		mFireworkStorage = fireworkStorage;
	}
	
	/**
	 * The unlocked null check skips the lock once the screen exists. The second check inside the
	 * lock stops two callers that both saw null from building two screens.
	 */
	public ScreenInterface getDisplaySettingsScreen() {
		if (mDisplaySettingsScreen == null) {
			synchronized(this) {
				if (mDisplaySettingsScreen == null) {
					mDisplaySettingsScreen = new DisplaySettingsScreen(mSIO);
				}
			}
		}
		return mDisplaySettingsScreen;
	}

	public ScreenInterface getFwkAddScreen() {
		if (mFwkAddScreen == null) {
			synchronized(this) {
				if (mFwkAddScreen == null) {
					mFwkAddScreen = new FwkAddScreen(mHeaderPanel, mFireCtrl, mFireworkStorage);
				}
			}
		}
		return mFwkAddScreen;
	}

	public ScreenInterface getFwkBrowserScreen() {
		if (mFwkBrowserScreen == null) {
			synchronized(this) {
				if (mFwkBrowserScreen == null) {
					// Passes this factory in, so the browser screen can reach the other screens
					// through the same cached instances.
					mFwkBrowserScreen = new FwkBrowserScreen(mHeaderPanel, this, mFireCtrl, mFireworkStorage);
				}
			}
		}
		return mFwkBrowserScreen;
	}

	public ScreenInterface getFwkDownloadScreen() {
		if (mFwkDownloadScreen == null) {
			synchronized(this) {
				if (mFwkDownloadScreen == null) {
					mFwkDownloadScreen = new FwkDownloadScreen(mHeaderPanel, mFireworkStorage);
				}
			}
		}
		return mFwkDownloadScreen;
	}

	public ScreenInterface getFwkEditScreen() {
		if (mFwkEditScreen == null) {
			synchronized(this) {
				if (mFwkEditScreen == null) {
					mFwkEditScreen = new FwkEditScreen(mHeaderPanel, mFireCtrl, mFireworkStorage);
				}
			}
		}
		return mFwkEditScreen;
	}

	public ScreenInterface getFwkExtMountScreen() {
		if (mFwkExtMountScreen == null) {
			synchronized(this) {
				if (mFwkExtMountScreen == null) {
					mFwkExtMountScreen = new FwkExtMountScreen(mHeaderPanel, mFireCtrl, mHAL, mFireworkStorage);
				}
			}
		}
		return mFwkExtMountScreen;
	}

	public ScreenInterface getFwkPodsScreen() {
		if (mFwkPodsScreen == null) {
			synchronized(this) {
				if (mFwkPodsScreen == null) {
					mFwkPodsScreen = new FwkPodsScreen(mHeaderPanel, mFireCtrl, mSIO);
				}
			}
		}
		return mFwkPodsScreen;
	}

	public ScreenInterface getFwkShootScreen() {
		if (mFwkShootScreen == null) {
			synchronized(this) {
				if (mFwkShootScreen == null) {
					// Unlike most firework screens, this one gets no header panel, only the fire
					// controller and the serial link.
					mFwkShootScreen = new FwkShootScreen(mFireCtrl, mSIO);
				}
			}
		}
		return mFwkShootScreen;
	}

	public ScreenInterface getMainScreen() {
		if (mMainScreen == null) {
			synchronized(this) {
				if (mMainScreen == null) {
					mMainScreen = new MainScreen(mHeaderPanel);
				}
			}
		}
		return mMainScreen;
	}

	public ScreenInterface getMainSettingsScreen() {
		if (mMainSettingsScreen == null) {
			synchronized(this) {
				if (mMainSettingsScreen == null) {
					mMainSettingsScreen = new MainSettingsScreen(mHeaderPanel);
				}
			}
		}
		return mMainSettingsScreen;
	}

	public ScreenInterface getNetworkSettingsScreen() {
		if (mNetworkSettingsScreen == null) {
			synchronized(this) {
				if (mNetworkSettingsScreen == null) {
					// Reads the PrefsHandler singleton at first use rather than holding it from
					// construction.
					mNetworkSettingsScreen = new NetworkSettingsScreen(PrefsHandler.getInstance());
				}
			}
		}
		return mNetworkSettingsScreen;
	}

	public ScreenInterface getGeneralSettingsScreen() {
		if (mGeneralSettingsScreen == null) {
			synchronized(this) {
				if (mGeneralSettingsScreen == null) {
					mGeneralSettingsScreen = new GeneralSettingsScreen(mHAL);
				}
			}
		}
		return mGeneralSettingsScreen;
	}

	public ScreenInterface getLocaleSettingsScreen() {
		if (mLocaleSettingsScreen == null) {
			synchronized(this) {
				if (mLocaleSettingsScreen == null) {
					mLocaleSettingsScreen = new LocaleSettingsScreen(mHAL);
				}
			}
		}
		return mLocaleSettingsScreen;
	}

	public ScreenInterface getAudioSettingsScreen() {
		if (mAudioSettingsScreen == null) {
			synchronized(this) {
				if (mAudioSettingsScreen == null) {
					mAudioSettingsScreen = new AudioSettingsScreen(mHAL);
				}
			}
		}
		return mAudioSettingsScreen;
	}

	public ScreenInterface getRadioSettingsScreen() {
		if (mRadioSettingsScreen == null) {
			synchronized(this) {
				if (mRadioSettingsScreen == null) {
					mRadioSettingsScreen = new RadioSettingsScreen(mSIO);
				}
			}
		}
		return mRadioSettingsScreen;
	}

	public ScreenInterface getSecretSettingsScreen() {
		if (mSecretSettingsScreen == null) {
			synchronized(this) {
				if (mSecretSettingsScreen == null) {
					mSecretSettingsScreen = new SecretSettingsScreen(mSIO);
				}
			}
		}
		return mSecretSettingsScreen;
	}

	public ScreenInterface getMainSysInfoScreen() {
		if (mMainSysInfoScreen == null) {
			synchronized(this) {
				if (mMainSysInfoScreen == null) {
					// Built with no arguments, because this screen takes none of the shared
					// collaborators.
					mMainSysInfoScreen = new MainSysInfoScreen();
				}
			}
		}
		return mMainSysInfoScreen;
	}

	public ScreenInterface getSysLogScreen() {
		if (mSysLogScreen == null) {
			synchronized(this) {
				if (mSysLogScreen == null) {
					mSysLogScreen = new SysLogScreen(mHeaderPanel);
				}
			}
		}
		return mSysLogScreen;
	}

	public ScreenInterface getSerialProgrammingScreen() {
		if (mSerialProgrammingScreen == null) {
			synchronized(this) {
				if (mSerialProgrammingScreen == null) {
					mSerialProgrammingScreen = new SerialProgrammingScreen(mHeaderPanel, mHAL);
				}
			}
		}
		return mSerialProgrammingScreen;
	}

	public ScreenInterface getShutdownScreen() {
		if (mShutdownScreen == null) {
			synchronized(this) {
				if (mShutdownScreen == null) {
					mShutdownScreen = new ShutdownScreen(mHeaderPanel, mHAL);
				}
			}
		}
		return mShutdownScreen;
	}
}
