/*
 * Callback the preferences singleton calls with the new locale each time one is set.
 */
package se.quamedex.firectrl.prefs;

import java.util.Locale;

public interface LocaleChangeListener {
	public void localeChanged( Locale locale );
}
