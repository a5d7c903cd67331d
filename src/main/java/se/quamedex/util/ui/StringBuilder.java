package se.quamedex.util.ui;

import java.text.MessageFormat;

/**
 * Builds messages from localized texts with MessageFormat placeholders {0}, {1} ...
 * (an apostrophe in such a text must be doubled).
 */
public class StringBuilder
{
	/**
	 * Inserts the arguments into the placeholders of a localized text.
	 * @param fmt The localized text, e.g. "Delete {0}?"
	 * @param args The arguments, in placeholder order
	 * @return The resulting text
	 */
	public static String build(String fmt, String... args)
	{
		// The cast makes each string its own argument, {0}, {1} and so on. Without it the compiler
		// warns that the array is of an inexact type.
		return(MessageFormat.format(fmt, (Object[]) args));
	}
}
