package se.quamedex.firectrl.prefs;

import static org.junit.Assert.assertEquals;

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
		TestHome.use();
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
			prefs.setLocale(before);
		}
	}
}
