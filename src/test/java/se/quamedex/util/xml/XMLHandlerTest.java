/*
 * Checks XMLHandler.escape on the five predefined XML entities, that unescape undoes it, and that
 * null escapes to an empty string.
 */
package se.quamedex.util.xml;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class XMLHandlerTest
{
	@Test
	public void escapeAndUnescapeAreInverse()
	{
		String text = "Tom's <\"big\"> & loud";
		String escaped = XMLHandler.escape(text);

		assertEquals("Tom&apos;s &lt;&quot;big&quot;&gt; &amp; loud", escaped);
		assertEquals(text, XMLHandler.unescape(escaped));
		assertEquals("", XMLHandler.escape(null));
	}

	@Test
	public void unescapeReadsNumericReferencesAndKeepsUnknownEntities()
	{
		// A decimal and a hex character reference are decoded, while &nbsp; and a bare "x;" stay
		// as written.
		assertEquals("\u00e5A & &nbsp; x;", XMLHandler.unescape("&#229;&#x41; &amp; &nbsp; x;"));
	}
}
