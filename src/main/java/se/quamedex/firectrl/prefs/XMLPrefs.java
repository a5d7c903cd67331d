/*
 * Reads and writes the preferences file as a small XML document, one empty element per setting
 * under a FCTRLPREFS root. Saving pulls each value from the PrefsHandler singleton and writes
 * UTF-8 text straight to a file channel. Loading runs the inherited read, and startElement maps
 * each recognised element's attributes back onto the singleton's setters. Element and attribute
 * names in save and startElement must match for a value to survive a round trip.
 */
package se.quamedex.firectrl.prefs;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.TimeZone;

import org.xml.sax.Attributes;

import se.quamedex.util.xml.XMLHandler;

public class XMLPrefs extends XMLHandler {

	public static boolean load( File file ) {		
		XMLPrefs prefs = new XMLPrefs();
		return prefs.read(file,null);
	}
	
	public static boolean save( File file ) {
		// The stream is closed on every way out, a failed write too.
		try (FileOutputStream fos = new FileOutputStream(file)) {
			FileChannel fc = fos.getChannel();

			Charset charset = null;
			try {
				charset = Charset.forName("UTF-8");
			} catch ( Exception e ) {
				// Returning here still closes the stream through the try-with-resources block, and
				// FileOutputStream has already truncated the file by this point.
				return false;
			}
			
			fc.write(charset.encode("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\r\n"));
			fc.write(charset.encode("<FCTRLPREFS VERSION=\"1.0\">\r\n"));

			String buf = "";
			
			PrefsHandler handler = PrefsHandler.getInstance();
			
			// Main
			buf = "\t<LOCALE LANG=\"" + handler.getLocale().getLanguage() + "\"";
			// COUNTRY is written only when non-empty; on load its absence yields a language-only
			// Locale, so a plain "en" locale comes back without a country.
			if( handler.getLocale().getCountry().length() > 0 ) {
				buf += " COUNTRY=\"" + handler.getLocale().getCountry() + "\"";
			}
			buf += " />\r\n";
			
			fc.write(charset.encode(buf));
			
			// Any unit other than Celsius is written as F, which matches load, where anything but
			// C reads as Fahrenheit.
			buf = "\t<TEMP UNIT=\"" + ((handler.getTempUnit() == PrefsHandler.TEMP_UNIT_CELCIUS) ? "C" : "F") + "\" />\r\n";
			fc.write(charset.encode(buf));

			// Any mode other than 12H is written as 24; load maps 24 to 24H and every other text
			// to 12H.
			buf = "\t<CLOCK MODE=\"" + ((handler.getClockMode() == PrefsHandler.CLOCK_MODE_12H) ? "12" : "24") + "\" />\r\n";
			fc.write(charset.encode(buf));
			
			// The zone ID and the credentials pass through the inherited escape before they are
			// placed inside quoted attributes.
			buf = "\t<TIMEZONE ID=\"" + escape(handler.getTimeZone().getID()) + "\" />\r\n";
			fc.write(charset.encode(buf));

			// String concatenation writes the boolean as true or false, the exact text
			// startElement compares against.
			buf = "\t<COALESCING VALUE=\"" + handler.getAllowsCoalescedSequences() + "\" />\r\n";
			fc.write(charset.encode(buf));

			buf = "\t<REMOTEACCESS VALUE=\"" + handler.getRemoteAccessLevel() + "\" />\r\n"; 
			fc.write(charset.encode(buf));
			
			buf = "\t<WWWAUTH USER=\"" + escape(handler.getWWWLogin()) + "\" PASS=\"" + escape(handler.getWWWPassword()) + "\" />\r\n";
			fc.write(charset.encode(buf));
			
			buf = "\t<SMPTE THRESHOLD=\"" + handler.getSMPTEThreshold() + 
					"\" FPS=\"" + handler.getSMPTEFPS() + 
					"\" LEFT=\"" + handler.getSMPTEDecodeLeftChannel() +
					"\" FILTER=\"" + handler.getSMPTEFilter() + "\" />\r\n";									
			fc.write(charset.encode(buf));
			
			// All done
			fc.write(charset.encode("</FCTRLPREFS>\r\n"));
			fc.close();
			fos.close();
		} catch( Exception e ) {
			// Any I/O failure is printed and reported as false.
			e.printStackTrace();
			return false;
		}
		return true;
	}

    public void endElement (String namespaceURI,String localName,String qName) {
    	if( localName.compareTo("FCTRLPREFS") == 0 ) {    		
    	}
    }

    @Override
    public void startElement (String namespaceURI,String localName,String qName,Attributes attrs) {
    	// Each recognised element calls a setter on the singleton, which raises its dirty flag;
    	// PrefsHandler.load clears that flag afterwards.
    	if( localName.compareTo("LOCALE") == 0 ) {
    		String language = attrs.getValue("LANG");
    		String country = attrs.getValue("COUNTRY");
    		
    		Locale locale = (country != null) ? new Locale(language,country) : new Locale(language);
    		PrefsHandler.getInstance().setLocale(locale);
    	} else if( localName.compareTo("TEMP") == 0 ) {
    		String unit = attrs.getValue("UNIT");
    		if( unit != null ) {
    			PrefsHandler.getInstance().setTempUnit((unit.compareTo("C") == 0) ? PrefsHandler.TEMP_UNIT_CELCIUS : PrefsHandler.TEMP_UNIT_FAHRENHEIT);
    		}
    	} else if( localName.compareTo("CLOCK") == 0 ) {
    		String mode = attrs.getValue("MODE");
    		if( mode != null ) {
    			PrefsHandler.getInstance().setClockMode((mode.compareTo("24") == 0) ? PrefsHandler.CLOCK_MODE_24H : PrefsHandler.CLOCK_MODE_12H);
    		}
    	} else if( localName.compareTo("TIMEZONE") == 0 ) {
    		String tzId = attrs.getValue("ID");
    		if( tzId != null ) {
    			try {
    				// An unknown ID gives GMT from TimeZone.getTimeZone rather than an exception.
    				TimeZone tz = TimeZone.getTimeZone(tzId);
    				PrefsHandler.getInstance().setTimeZone(tz);
    			} catch ( Exception e ) { }	
    		}
    	} else if( localName.compareTo("COALESCING") == 0 ) {
    		String value = attrs.getValue("VALUE");
    		if( value == null ) {
    			// A missing VALUE counts as false, and so does any text other than exactly true.
    			value = "false";
    		}
    		PrefsHandler.getInstance().setAllowsCoalescing( value.compareTo("true") == 0 );
    	} else if( localName.compareTo("REMOTEACCESS") == 0 ) {
    		String value = attrs.getValue("VALUE");
    		if( value == null ) {
    			// A missing VALUE means level 0, REMOTE_ACCESS_NONE; non-numeric text makes
    			// parseInt throw NumberFormatException.
    			value = "0";
    		}
    		PrefsHandler.getInstance().setRemoteAccessLevel( Integer.parseInt(value) );
    	} else if( localName.compareTo("WWWAUTH") == 0 ) {
    		String user = attrs.getValue("USER");
    		String pass = attrs.getValue("PASS");
    		// Credentials are replaced only when both attributes are present; otherwise the
    		// defaults set in PrefsHandler.load stay.
    		if( user != null && pass != null ) {
        		PrefsHandler.getInstance().setWWWLogin(user);
        		PrefsHandler.getInstance().setWWWPassword(pass);
    		}
    	} else if( localName.compareTo("SMPTE") == 0 ) {
    		String threshold = attrs.getValue("THRESHOLD");
    		String fps = attrs.getValue("FPS");
    		String filter = attrs.getValue("FILTER");
    		String left = attrs.getValue("LEFT");
    		// The presence of THRESHOLD alone decides whether the four SMPTE values are applied.
    		if( threshold != null ) {
    			PrefsHandler.getInstance().setSMPTEThreshold(Integer.parseInt(threshold));
    			PrefsHandler.getInstance().setSMPTEFPS(Integer.parseInt(fps));
    			PrefsHandler.getInstance().setSMPTEDecodeLeftChannel(left.compareTo("true") == 0);
    			PrefsHandler.getInstance().setSMPTEFilter(filter);
    		}
    	} else if( localName.compareTo("FCTRLPREFS") != 0 ) {
    		super.startElement(namespaceURI, localName, qName, attrs);
    	}
    }
}
