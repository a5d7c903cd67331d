package se.quamedex.util.xml;

import java.io.File;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX base of the program's XML readers. Subclasses compare localName, so the parser is namespace
 * aware.
 */
public class XMLHandler extends DefaultHandler
{
	public XMLHandler()
	{
		super();
	}

	/**
	 * Parses the file on the calling thread with this object as handler.
	 * 
	 * @param arg not used
	 * @return false when the file could not be read or a handler failed
	 */
	public boolean read(File file, Object arg)
	{
		try
		{
			// A new factory and parser are made on every call; none is reused between reads.
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Without namespace awareness, localName can arrive empty, and the subclasses' name
			// checks would never match.
			factory.setNamespaceAware(true);
			factory.newSAXParser().parse(file, this);
			return(true);
		}
		catch (Exception e)
		{
			// Every failure gives false: unreadable files, bad XML and exceptions from the
			// handlers. Handler state set before the failure is left as it is.
			return(false);
		}
	}

	/**
	 * These are empty defaults. They declare no SAXException, so overrides cannot throw it.
	 */
	public void startElement(String uri, String localName, String qName, Attributes attributes)
	{
	}

	public void endElement(String uri, String localName, String qName)
	{
	}

	/**
	 * Escapes text for an attribute value; null gives "".
	 */
	public static String escape(String s)
	{
		if (s == null) return("");

		// The 16 spare characters give room for a few entities before the builder has to grow.
		StringBuilder sb = new StringBuilder(s.length() + 16);

		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);

			// All five predefined entities are escaped, so the result is valid inside either kind
			// of quote.
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}

		return(sb.toString());
	}

	/**
	 * Reverses escape(), numeric character references included; an unknown entity is kept as it
	 * stands.
	 */
	public static String unescape(String s)
	{
		// A null input returns null, unlike escape(). Text without '&' is returned as the same
		// object.
		if (s == null || s.indexOf('&') < 0) return(s);

		StringBuilder sb = new StringBuilder(s.length());
		int i = 0;

		while (i < s.length())
		{
			char c = s.charAt(i);
			// The entity ends at the first ';' after the '&'. If there is no ';', the '&' is kept
			// literally.
			int end = (c == '&') ? s.indexOf(';', i) : -1;

			if (end < 0)
			{
				sb.append(c);
				i++;
				continue;
			}

			String entity = s.substring(i + 1, end);
			String text = null;

			if (entity.equals("amp")) text = "&";
			else if (entity.equals("lt")) text = "<";
			else if (entity.equals("gt")) text = ">";
			else if (entity.equals("quot")) text = "\"";
			else if (entity.equals("apos")) text = "'";
			else if (entity.startsWith("#"))
			{
				try
				{
					// A bad number throws NumberFormatException, and a code point out of range
					// throws IllegalArgumentException from toChars. Both leave text null.
					int cp = (entity.startsWith("#x") || entity.startsWith("#X")) ? Integer.parseInt(entity.substring(2), 16) : Integer.parseInt(entity.substring(1));
					text = new String(Character.toChars(cp));
				}
				catch (IllegalArgumentException e)
				{
				}
			}

			// On no match, only the '&' is copied and the scan resumes after it. For example,
			// "&x&amp;" becomes "&x&".
			if (text == null)
			{
				sb.append(c);
				i++;
			}
			else
			{
				sb.append(text);
				i = end + 1;
			}
		}

		return(sb.toString());
	}
}
