/*
 * Part of the stand-in show and update server (see ShowServer): the folder of update archives,
 * named <version>.tar.gz, and the update description offering the newest of them.
 */
package showserver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds update archives and describes the newest.
 */
final class UpdateFolder
{
	/** An archive name: numbers joined by '.' or '-', then ".tar.gz". */
	private static final Pattern ARCHIVE = Pattern.compile("(\\d+(?:[.-]\\d+)*)\\.tar\\.gz");

	private final File mDir;

	/**
	 * Creates the view of a folder.
	 */
	UpdateFolder(File dir)
	{
		mDir = dir;
	}

	/**
	 * Returns the version of the newest archive, or null if there is none.
	 */
	String newest()
	{
		String newest = null;
		String[] names = mDir.list();
		for (String name : names != null ? names : new String[0])
		{
			Matcher m = ARCHIVE.matcher(name);
			if (m.matches() && new File(mDir, name).isFile() && (newest == null || compare(m.group(1), newest) > 0))
			{
				newest = m.group(1);
			}
		}
		return newest;
	}

	/**
	 * Returns the archive file of a request name, or null if there is no such archive.
	 */
	File archive(String name)
	{
		File file = new File(mDir, name);
		return ARCHIVE.matcher(name).matches() && file.isFile() ? file : null;
	}

	/**
	 * Returns the update description: the newest archive, offered to every older version.
	 */
	String describe()
	{
		String newest = newest();
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<UPDATES>\n");
		if (newest != null)
		{
			xml.append("\t<VERSION BASE=\"").append(escape(olderThan(newest)))
					.append("\" GET=\"").append(escape(newest)).append("\"/>\n");
		}
		return xml.append("</UPDATES>\n").toString();
	}

	/**
	 * Compares two versions numerically part by part; with equal parts, the longer is newer.
	 */
	static int compare(String a, String b)
	{
		String[] pa = a.split("[.-]");
		String[] pb = b.split("[.-]");
		for (int i = 0; i < Math.min(pa.length, pb.length); i++)
		{
			String x = strip(pa[i]);
			String y = strip(pb[i]);
			int c = x.length() != y.length() ? x.length() - y.length() : x.compareTo(y);
			if (c != 0)
			{
				return c;
			}
		}
		return pa.length - pb.length;
	}

	/**
	 * Returns a regular expression matching every version older than the given one, in the
	 * order of compare(); versions are numbers joined by '.' or '-'.
	 */
	static String olderThan(String version)
	{
		String[] parts = version.split("[.-]");
		List<String> older = new ArrayList<>();
		List<String> equal = new ArrayList<>();
		for (int i = 0; i < parts.length; i++)
		{
			String head = equal.isEmpty() ? "" : String.join("[.-]", equal) + "[.-]";
			String smaller = smallerNumber(strip(parts[i]));
			if (smaller != null)
			{
				older.add(head + smaller + "(?:[.-].*)?");
			}
			if (i > 0)
			{
				older.add(String.join("[.-]", equal));
			}
			String n = strip(parts[i]);
			equal.add(n.isEmpty() ? "0+" : "0*" + n);
		}
		return older.isEmpty() ? "(?!)" : "(?:" + String.join("|", older) + ")";
	}

	/**
	 * Returns a regular expression matching the numbers below n (given without leading zeros),
	 * or null if there are none.
	 */
	private static String smallerNumber(String n)
	{
		List<String> alts = new ArrayList<>();
		if (n.length() > 1)
		{
			alts.add("\\d{1," + (n.length() - 1) + "}");
		}
		for (int i = 0; i < n.length(); i++)
		{
			int d = n.charAt(i) - '0';
			int rest = n.length() - i - 1;
			if (d > 0)
			{
				alts.add(n.substring(0, i) + (d == 1 ? "0" : "[0-" + (d - 1) + "]") + (rest > 0 ? "\\d{" + rest + "}" : ""));
			}
		}
		return alts.isEmpty() ? null : "0*(?:" + String.join("|", alts) + ")";
	}

	private static String strip(String n)
	{
		return n.replaceFirst("^0+", "");
	}

	private static String escape(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
