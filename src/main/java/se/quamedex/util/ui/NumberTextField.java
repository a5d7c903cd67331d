package se.quamedex.util.ui;

import java.text.DecimalFormatSymbols;

import javax.swing.JTextField;

/**
 * Text field for numbers.
 */
@SuppressWarnings("serial")
public class NumberTextField extends JTextField
{
	/** The default locale's decimal separator, as read when the class is loaded */
	public static final String DECIMALCHAR = String.valueOf(DecimalFormatSymbols.getInstance().getDecimalSeparator());
}
