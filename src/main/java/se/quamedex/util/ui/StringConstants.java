package se.quamedex.util.ui;

import java.util.Locale;
import java.util.ResourceBundle;

import se.quamedex.firectrl.prefs.LocaleChangeListener;
import se.quamedex.firectrl.prefs.PrefsHandler;

/**
 * Common localized texts, loaded from the FireCtrl resource bundle
 * with the default locale and reloaded when the locale changes.
 */
public class StringConstants
{
	/** Text for an Add button */
	public static String ADD;
	/** Text for a Cancel button */
	public static String CANCEL;
	/** Title of a deletion confirmation */
	public static String CONFIRMDELETION;
	/** Text for a Disable button */
	public static String DISABLE;
	/** Text for an Enable button */
	public static String ENABLE;
	/** Header for a modification time */
	public static String MODIFIED;
	/** Header or label for a name */
	public static String NAME;
	/** Text for a No button */
	public static String NO;
	/** Header or label for a note */
	public static String NOTE;
	/** Text for an OK button */
	public static String OK;
	/** Text for a Yes button */
	public static String YES;

	static
	{
		// Registered before loading: getInstance() may load the prefs, which set the default
		// locale. Classes that use these texts in their own locale listeners touch this class
		// before registering, so this listener runs before theirs.
		PrefsHandler.getInstance().addLocaleChangeListener(new LocaleChangeListener()
		{
			public void localeChanged(Locale locale)
			{
				// The fields are reassigned here. Texts already copied into components keep the
				// old locale until they are read from the fields again.
				load();
			}
		});
		// The first load uses the default locale as it stands after PrefsHandler.getInstance()
		// above.
		load();
	}

	/**
	 * Loads all texts from the FireCtrl bundle with the default locale.
	 */
	private static void load()
	{
		// A missing key throws MissingResourceException. From the static block, this fails class
		// initialization. From the listener, fields assigned before that key keep the new locale.
		ResourceBundle res = ResourceBundle.getBundle("FireCtrl", Locale.getDefault());
		OK = res.getString("OK");
		CANCEL = res.getString("CANCEL");
		YES = res.getString("YES");
		NO = res.getString("NO");
		ADD = res.getString("ADD");
		NAME = res.getString("NAME");
		NOTE = res.getString("NOTE");
		MODIFIED = res.getString("MODIFIED");
		ENABLE = res.getString("ENABLE");
		DISABLE = res.getString("DISABLE");
		CONFIRMDELETION = res.getString("CONFIRMDELETION");
	}
}
