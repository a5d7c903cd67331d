package se.quamedex.firectrl.prefs;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;

import se.quamedex.firectrl.TestHome;

public class PrefsHandlerTest
{
	@BeforeClass
	public static void setHomeDir() throws Exception
	{
		File conf = new File(TestHome.use(), "conf");
		conf.mkdirs();
		// The stored password that the first test expects getInstance to report.
		Files.write(new File(conf, "firectrl.conf").toPath(),
				"<FCTRLPREFS><WWWAUTH USER=\"admin\" PASS=\"stored\" /></FCTRLPREFS>".getBytes("UTF-8"));
	}

	/**
	 * The remote-access password stored in the file is the one in use, and any password is saved
	 * so that it reads back.
	 */
	@Test
	public void remoteAccessPasswordIsStoredAndReadBack() throws Exception
	{
		PrefsHandler prefs = PrefsHandler.getInstance();
		assertEquals("stored", prefs.getWWWPassword());

		File conf = new File(TestHome.use(), "saved.conf");
		// Holds &, quotes and <, which only read back if saving escapes them for XML.
		prefs.setWWWPassword("Tom & \"Jerry\" <3");
		XMLPrefs.save(conf);
		// Cleared, so the value seen afterwards must come from load.
		prefs.setWWWPassword("");
		XMLPrefs.load(conf);
		assertEquals("Tom & \"Jerry\" <3", prefs.getWWWPassword());
	}

	/**
	 * The listeners rebuild their texts from the default locale, so they are told after it is set.
	 */
	@Test
	public void setLocaleNotifiesListenersAfterSettingTheDefault()
	{
		PrefsHandler prefs = PrefsHandler.getInstance();
		Locale before = prefs.getLocale();
		final ArrayList<Locale> seen = new ArrayList<Locale>();

		prefs.addLocaleChangeListener(new LocaleChangeListener()
		{
			public void localeChanged(Locale locale)
			{
				seen.add(locale);
				// Records the default locale as it is while the listener runs.
				seen.add(Locale.getDefault());
			}
		});

		try
		{
			prefs.setLocale(new Locale("sv"));
			assertEquals(2, seen.size());
			assertEquals("sv", seen.get(0).getLanguage());
			assertEquals("sv", seen.get(1).getLanguage());
		}
		finally
		{
			// Puts the locale back for the tests that follow.
			prefs.setLocale(before);
		}
	}
}
