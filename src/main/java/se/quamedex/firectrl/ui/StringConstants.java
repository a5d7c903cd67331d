package se.quamedex.firectrl.ui;

import java.util.ResourceBundle;

/**
 * Class holding String constants, loaded from the
 * FireCtrlStrings resource bundle.
 */
public class StringConstants {
	/** Text for a Cancel button */
	public static final String CANCEL ;
	/** Text for a OK button */
	public static final String OK ;
	/** Text for the menu "quit" item, for example */
	public static final String QUIT;
	
	static {
		// Loaded once at class initialisation; a missing bundle or key fails the whole class, not
		// just one constant.
		ResourceBundle myResources = ResourceBundle.getBundle("FireCtrlStrings");
		CANCEL  = myResources.getString("Cancel");
		OK   = myResources.getString("OK");
		QUIT = myResources.getString("Quit");
	} // static init
}
