/*
 * Holds the application's preferences in one lazily created instance, loaded from a conf file
 * under the home directory on first access and written back by save only while a setter has marked
 * something changed. Loading goes through XMLPrefs, whose parser pushes each stored value back
 * through this class's own setters, so load ends by clearing the dirty flag those setters raise.
 * Setting a locale also resets the JVM default locale and passes the locale to every registered
 * LocaleChangeListener.
 */
package se.quamedex.firectrl.prefs;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import se.quamedex.firectrl.GUI;

public class PrefsHandler {

	private static PrefsHandler sInstance;
	
	public static final int TEMP_UNIT_CELCIUS		= 1;
	public static final int TEMP_UNIT_FAHRENHEIT	= 2;
	public static final int REMOTE_ACCESS_NONE	= 0;
	public static final int REMOTE_ACCESS_FWKTRANSFER = 1;
	public static final int CLOCK_MODE_12H			= 1;
	public static final int CLOCK_MODE_24H			= 2;
	
	public static final int PODPROBE_NEVER			= 0;
	public static final int PODPROBE_WHENARMED		= 1;
	public static final int PODPROBE_ALWAYS			= 2;
	

	// Private data
	private Locale mLocale = new Locale("en");
	private TimeZone mTimeZone = TimeZone.getDefault();
	private int mTempUnit = TEMP_UNIT_CELCIUS;
	private int mClockMode = CLOCK_MODE_24H;
	private boolean mAllowCoalescing = false;
	private int mRemoteAccessLevel = REMOTE_ACCESS_NONE;
	private String mWWWLogin;
	private String mWWWPassword;
	private int mSMPTEThreshold = 10;
	private int mSMPTEFPS = 0;
	private boolean mSMPTEDecodeLeftChannel = true;
	private String mSMPTEFilter = "";
	/**
	 * Listeners are called in registration order; addLocaleChangeListener refuses null and
	 * duplicates.
	 */
	private ArrayList<LocaleChangeListener> mListeners = new ArrayList<LocaleChangeListener>(10);
	/**
	 * Raised by setters; save writes the file only while this is set and then clears it.
	 */
	private boolean mIsDirty = false;
	
	private PrefsHandler() {
	}

	public static synchronized PrefsHandler getInstance() {
		if( sInstance == null ) {
			// The instance is stored before load runs because parsing calls getInstance again on
			// this thread; the lock is reentrant, so those calls return this half-loaded instance
			// instead of building another.
			sInstance = new PrefsHandler();
			sInstance.load();
		}
		
		return sInstance;
	}
	
	// Public interface
	public void addLocaleChangeListener( LocaleChangeListener listener ) {
		if( listener != null && !mListeners.contains(listener) ) {			
			mListeners.add(listener);
		}
	}
	
	/**
	 * @return the allow coalescing
	 */
	public boolean getAllowsCoalescedSequences() {
		return mAllowCoalescing;
	}

	/**
	 * @param allow the allow coalescing to set
	 */
	public void setAllowsCoalescing(boolean allow) {
		if( allow != mAllowCoalescing ) {
			mAllowCoalescing = allow;
			setDirty();
		}
	}

	/**
	 * @return whether any remote access is allowed
	 */
	public boolean getAllowsRemoteAccess() {
		// For example, level 1 (FWKTRANSFER) gives true; only level 0 gives false.
		return mRemoteAccessLevel != REMOTE_ACCESS_NONE;
	}
	
	/**
	 * @return the remote access level
	 */
	public int getRemoteAccessLevel() {
		return mRemoteAccessLevel;
	}
	
	/**
	 * @param level the remote access level
	 */
	public void setRemoteAccessLevel(int level) {
		if( level != mRemoteAccessLevel ) {
			mRemoteAccessLevel = level;
			setDirty();
		}
	}
	
	/**
	 * @return the locale
	 */
	public Locale getLocale() {
		return mLocale;
	}

	/**
	 * @param locale the locale to set
	 */
	public void setLocale(Locale locale) {
		// Only language and country are compared, so a locale that differs only in variant does
		// not mark the prefs dirty, though it is still stored and announced below.
		if( mLocale == null ||
			mLocale.getLanguage().compareTo(locale.getLanguage()) != 0 ||
			mLocale.getCountry().compareTo(locale.getCountry()) != 0 ) {
			setDirty();
		}
		
		mLocale = locale;
		// The JVM-wide default follows the preference, so code that formats with the default
		// locale picks it up too.
		Locale.setDefault(mLocale);

		// Listeners are notified on every call, even when the locale did not change.
		for( LocaleChangeListener listener : mListeners ) {
			listener.localeChanged(mLocale);
		}
	}

	/**
	 * @return the clockMode
	 */
	public int getClockMode() {
		return mClockMode;
	}

	/**
	 * @param clockMode the clockMode to set
	 */
	public void setClockMode(int clockMode) {
		// The dirty flag is raised only on a real change, but the value is stored either way.
		if( mClockMode != clockMode ) {
			setDirty();
		}
		
		mClockMode = clockMode;
	}

	/**
	 * @return the tempUnit
	 */
	public int getTempUnit() {
		return mTempUnit;
	}

	/**
	 * @param tempUnit the tempUnit to set
	 */
	public void setTempUnit(int tempUnit) {		
		if( mTempUnit != tempUnit ) {
			setDirty();
		}
		
		mTempUnit = tempUnit;
	}

	/**
	 * @return the timeZone
	 */
	public TimeZone getTimeZone() {
		return mTimeZone;
	}

	/**
	 * @param timeZone the timeZone to set
	 */
	public void setTimeZone(TimeZone timeZone) {
		// Zones are compared by ID only.
		if( mTimeZone == null || mTimeZone.getID().compareTo(timeZone.getID()) != 0 ) {
			setDirty();
		}
		
		mTimeZone = timeZone;
	}
	
	public String getWWWLogin() {
		return mWWWLogin;
	}
	
	public void setWWWLogin(String lgn) {
		// A null login is stored as an empty string; this setter and the password setter mark
		// dirty even when the value is unchanged.
		mWWWLogin = (lgn != null) ? lgn : "";
		setDirty();
	}

	public String getWWWPassword() {
		return mWWWPassword;
	}
	
	public void setWWWPassword(String pwd) {
		mWWWPassword = (pwd != null) ? pwd : "";
		setDirty();
	}
	
	public int getShootCompilePodProbeMode() {
		// Ignores stored state and always reports PODPROBE_ALWAYS.
		return PODPROBE_ALWAYS;
	}
	
	public int getSMPTEThreshold() {
		return mSMPTEThreshold;
	}
	
	public void setSMPTEThreshold( int value ) {
		// The SMPTE setters mark dirty without comparing the old and new values.
		mSMPTEThreshold = value;
		setDirty();
	}
	
	public int getSMPTEFPS() {
		return mSMPTEFPS;
	}
	
	public void setSMPTEFPS( int value ) {
		mSMPTEFPS = value;
		setDirty();
	}
	
	public boolean getSMPTEDecodeLeftChannel() {
		return mSMPTEDecodeLeftChannel;
	}
	
	public void setSMPTEDecodeLeftChannel( boolean value ) {
		mSMPTEDecodeLeftChannel = value;
		setDirty();
	}
	
	public String getSMPTEFilter() {
		return mSMPTEFilter;
	}

	public void setSMPTEFilter( String value ) {
		mSMPTEFilter = value;
		setDirty();
	}
	
	// Private interface
	private void load() {
		// Load XML version
		File conf = new File(GUI.getHomeDir() + File.separator + "conf", "firectrl.conf");
		// Set some default values
		setWWWLogin("Aladdin");
		// These default credentials hold until a WWWAUTH in the file replaces them.
		setWWWPassword("open sesame");
		// A missing file leaves the defaults in place.
		if( conf.exists() ) {
			// Values found in the file overwrite the defaults through the setters of the instance
			// getInstance has already stored.
			XMLPrefs.load(conf);
		}
		// Every setter call above raised the dirty flag; clearing it here means a just-loaded,
		// untouched config is not rewritten by save.
		setDirty(false);
	}
	
	public void save() {
		if( isDirty() ) {
			// The conf directory is created on the first save if it does not exist yet.
			File path = new File(GUI.getHomeDir() + File.separator + "conf");
			if( !path.exists() ) {
				path.mkdirs();
			}
			File conf = new File(path, "firectrl.conf");
			XMLPrefs.save(conf);
			setDirty(false);
		}
	}
	
	private boolean isDirty() {
		return mIsDirty;
	}
	
	private void setDirty() {
		setDirty(true);
	}
	
	private void setDirty( boolean value ) {
		mIsDirty = value;
	}
}
