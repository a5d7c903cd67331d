/*
 * Reads an update list file and returns the GET attribute of the VERSION element whose BASE fits
 * the running build version, or null if none fits. BASE is used as a regular expression, and the
 * first element whose pattern matches is taken. A later element whose BASE equals the version
 * exactly replaces that choice. Elements other than VERSION are passed to the base handler.
 */
package se.quamedex.firectrl.io;

import java.io.File;

import org.xml.sax.Attributes;

import se.quamedex.firectrl.BUILD;
import se.quamedex.util.xml.XMLHandler;

public class XMLUpdateParser extends XMLHandler {
	private String mAvailableUpdate = null;

	protected XMLUpdateParser() {
		super();
	}
	protected String getAvailableUpdate() {
		return mAvailableUpdate;
	}
	public static String parse(File file) {
		XMLUpdateParser handler = new XMLUpdateParser();
		handler.read(file, null);
		return handler.getAvailableUpdate();
	}
	public void endElement(String uri, String name, String qName) {
	}
	@Override
	public void startElement(String uri, String name, String qName, Attributes attrs) {
		if (name.compareTo("VERSION") == 0) {
			String strBase = attrs.getValue("BASE");
			String strUpdate = attrs.getValue("GET");
			if (mAvailableUpdate == null && BUILD.VERSION.matches(strBase)) {
				mAvailableUpdate = strUpdate;
			} else {
				if (BUILD.VERSION.compareTo(strBase) == 0) {
					mAvailableUpdate = strUpdate;
				}
			}
		} else {
			super.startElement(uri, name, qName, attrs);
		}
	}
}
