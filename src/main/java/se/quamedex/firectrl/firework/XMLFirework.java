package se.quamedex.firectrl.firework;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.Calendar;

import org.xml.sax.Attributes;

import se.quamedex.firectrl.prefs.PrefsHandler;
import se.quamedex.util.xml.XMLHandler;

public class XMLFirework extends XMLHandler {

	private FireworkInterface mFirework = null;
	
	protected XMLFirework(FireworkInterface fw) {
	  mFirework = fw;	
	}
	
	protected FireworkInterface getFirework() {
		return mFirework;
	}
	
	/**
	 * Loads a firework script file and loads the firework object with the ignitions found there
	 * 
	 * @param file The script file to read
	 * @param fw The firework object to fill
	 * @return The loaded firework object
	 */
	
	public static FireworkInterface load(File file, FireworkInterface fw) {
		
		XMLFirework xmlfw = new XMLFirework(fw);  
		
		xmlfw.read(file, null);
		
		return xmlfw.getFirework();
		
	}
	
	/**
	 * Saves a Firectrl firework in XML format to disk
	 * 
	 * @param filename Filename as File
	 * @param obj The firework object to be stored in the file
	 * @return true upon success otherwise false
	 */
	public static boolean save(File filename, FireworkInterface obj) {
	
		FileChannel fch;
		FireworkIgnition fignition;
		String str;
		
		// The stream is closed on every way out, a failed write too.
		try (FileOutputStream oStream = new FileOutputStream(filename)) {
			fch = oStream.getChannel();
			
			Charset charset = null;
			
			try {
				charset = Charset.forName("UTF-8");
			} catch (Exception e) {
				return false;
			}
			
			/**
			 * Write the XML header
			 */
			if ( true ) {
			
				str = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\r\n";
				
				fch.write(charset.encode(str));
		
			}
			
			/**
			 * The CUELIST element, which is the Cue List identification
			 */
			if ( true ) {
			
				// MODIFIED is written in whole seconds; the storage scan multiplies it back by
				// 1000.
				str = "<CUELIST VERSION=\"1.0\" CUES=\""+
					obj.getNumIgnitions()+"\""+
					" NAME=\""+escape(obj.getName()) +"\""+
					" MODIFIED=\""+(Calendar.getInstance().getTimeInMillis()/1000)+"\""+
					" FPS=\""+obj.getFPS()+"\""+ 
					" MODE=\"";
				
				if ( obj.getMode() == FireworkInterface.MODE_AUTO )
					str += "AUTO";
				else if ( obj.getMode() == FireworkInterface.MODE_SEMI )
					str += "SEMI";
				else if ( obj.getMode() == FireworkInterface.MODE_SINGLE )
					str += "SINGLE";
				
				str += "\" TIMER=\"";
				if ( obj.getTimer() == FireworkInterface.TIMER_INTERNAL )
					str +="INTERNAL";
				else if ( obj.getTimer() == FireworkInterface.TIMER_SMPTE )
					str +="SMPTE";
				else if ( obj.getTimer() == FireworkInterface.TIMER_SMPTE_SYNC )
					str +="SMPTESYNC";

				// COALESCE is written only for the semi mode, the only mode whose parts are renumbered on
				// load.
				if ( obj.getMode() == FireworkInterface.MODE_SEMI ) {
					str += "\" COALESCE=\"";
					str += (obj.isAllowingCoalescing()) ? "true" : "false";
				}
				
				str += "\">\r\n";
				
				fch.write(charset.encode(str));

		    }
			
			/**
			 * The list of ignitions
			 */
			if ( true ) {
			
				for (int x = 0; x < obj.getNumIgnitions(); ++x ) {
					
					fignition = obj.getIgnitionAt(x);
					
					if ( fignition == null )
						continue;
					
					str = "<CUE IDX=\""+x+"\" ";
					str += "TIME=\""+fignition.getTime()+"\" ";
					str += "NOTE=\""+escape(fignition.getNote())+"\" "+
					"FM=\"";
					if ( fignition.getPod() != null )
						str += fignition.getPod().getChannel();
					
					str += "\" OUT=\"";
					if ( fignition.getPod() != null )
						str += fignition.getPodIdx();
					
					if ( fignition.isUsingDuration() )
						str += "\" DUR=\""+((int) (fignition.getDuration()*1000.0));

					if ( fignition.getPartIdx() != 0 )
						str += "\" PART=\""+fignition.getPartIdx();

					str += "\" MODE=\"";
					
					if ( fignition.getMode() == FireworkInterface.CUE_AUTO )
						str += "A";
					else if ( fignition.getMode() == FireworkInterface.CUE_PAUSE )
						str += "P";
					else if ( fignition.getMode() == FireworkInterface.CUE_DIRECT )
						str += "S";
					
					str += "\" />\r\n";
					
					fch.write(charset.encode(str));
					
				}
				
			}

			/**
			 * Close the Firework tag 
			 */
			if ( true ) {
				
				str = "</CUELIST>\r\n";
				fch.write(charset.encode(str));
										
			}
			
			/**
			 *  finally close everything.
			 */
			fch.close(); 
			oStream.close();

			return true;
			
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
	}
	
	public void endElement(String namespaceUri, String localName, String qName) {
		
		if ( localName.compareTo("CUELIST")==0 ) {
			
			boolean dirty = false;
			
			// In the semi mode each cue with mode 2 starts a new part; e.g. cue modes 1,2,1,2 give parts
			// 0,1,1,2. Any changed part index marks the firework dirty so it is resaved.
			if ( mFirework.getMode()==FireworkInterface.MODE_SEMI 
					&& mFirework.getNumIgnitions()-1 >= 0) {
				
				int idx = 0;
				int len = mFirework.getNumIgnitions();
				FireworkIgnition fi = mFirework.getIgnitionAt(0);
				fi.setPartIdx(idx);
				
				for (int i=1;i<len;++i) {
					fi = mFirework.getIgnitionAt(i);
					if ( fi.getMode() == FireworkInterface.CUE_PAUSE )
						idx++;
					if ( fi.getPartIdx() != idx ) {
						fi.setPartIdx(idx);
						dirty = true;
					}
				}
			}
			
			// Notified before dirty is set, so openFinished sees the loaded state as clean.
			mFirework.openFinished();
			
			if ( dirty ) mFirework.setDirty(dirty);
			
		}
	}
	
	public void startElement(String namespaceUri, String localName,
			String qName, Attributes atts) {

		if (localName.compareTo("CUE") == 0) {

			/**
			 * Get the attributes from the XML element
			 */
			
			String modestr = atts.getValue("MODE");
			String timestr = atts.getValue("TIME");
			String fmstr = atts.getValue("FM");
			String outstr = atts.getValue("OUT");
			String notestr = atts.getValue("NOTE");
			String durstr = atts.getValue("DUR");
			String partstr = atts.getValue("PART");
			
			/**
			 * 1. The local variables
			 */
			
			FireworkIgnition fi;
			int mode = 0;
			int out = -1;
			int fm;
			int part = 0;
			FireworkPod fp = null;
			
			/**
			 * 2. Initialize them..
			 */
			
			if ( modestr.compareToIgnoreCase("A")==0 )
				mode = FireworkInterface.CUE_AUTO;
			else if ( modestr.compareToIgnoreCase("P") == 0 )
				mode = FireworkInterface.CUE_PAUSE;
			else if ( modestr.compareToIgnoreCase("S") == 0 )
				mode = FireworkInterface.CUE_DIRECT;
			
			// A missing or bad FM or OUT leaves the cue without a pod; pods are created once per
			// channel and shared.
			try {
				
				fm = Integer.parseInt(fmstr);
				out = Integer.parseInt(outstr);
				
				fp = mFirework.getPod(fm);
				if ( fp == null ) {
					fp = new FireworkPod(fm);	
					mFirework.add(fp);
				}
			
			}
			catch(Exception e) {
			}
			
			if ( partstr != null)
				try {
					part = Integer.parseInt(partstr);
				}
				catch (Exception e){}
			
			// TIME is required; a missing or non-numeric value throws out of the parser.
			fi = new FireworkIgnition(mFirework, mode, part,
					Integer.parseInt(timestr), fp, out,
					"");

			
			if ( durstr != null ) {
				
				try {
					// DUR is stored in milliseconds and held here in seconds; 1500 becomes 1.5.
					fi.setDuration(Double.parseDouble(durstr)/1000.0);
					fi.setUsingDuration(true);
				} catch (Exception e) {
				}
			
			}
			
			if ( notestr != null )
				fi.setNote(unescape(notestr));

			mFirework.add(fi);

		} else if (localName.compareTo("CUELIST") == 0) {

			/**
			 * The name of the Firework
			 */

			String name = atts.getValue("NAME");
			if (name != null)
				mFirework.setName(unescape(name));
			
			/**
			 * Frames per second
			 */
			
			int fps = FireworkInterface.FPS_100;
			String temp = atts.getValue("FPS");
			
			if (temp != null) {
				switch (Integer.parseInt(temp)) {
				case FireworkInterface.FPS_25:
					fps = FireworkInterface.FPS_25;
					break;
				case FireworkInterface.FPS_30:
					fps = FireworkInterface.FPS_30;
					break;
				}
			}
			
			mFirework.setFPS(fps);
			
			/**
			 * Which timer and mode to use
			 */
			
			String timerStr = atts.getValue("TIMER");
			String modeStr = atts.getValue("MODE");
			
			// Missing or unknown values give the semi mode and internal timer; unlike the storage scan
			// these comparisons are case-sensitive.
			int mode = FireworkInterface.MODE_SEMI;
			int timer = FireworkInterface.TIMER_INTERNAL;
			
			if ( timerStr != null ) {
				
				if ( timerStr.compareTo("SMPTE") == 0)
					timer = FireworkInterface.TIMER_SMPTE;
				else if ( timerStr.compareTo("SMPTESYNC") == 0)
					timer = FireworkInterface.TIMER_SMPTE_SYNC;
				
			}
			
			if ( modeStr != null ) {
				
				if ( modeStr.compareTo("AUTO")==0) 
					mode = FireworkInterface.MODE_AUTO;
				else if ( modeStr.compareTo("SINGLE")==0) 
					mode = FireworkInterface.MODE_SINGLE;
				
			}
			
			mFirework.setMode(mode, timer);
			
			String allowCoalesceStr = atts.getValue("COALESCE");
			
			boolean allowCoalesce = false;
			
			if ( allowCoalesceStr != null ) {
			
				allowCoalesce = (allowCoalesceStr.compareTo("true") == 0);
				
			}
			else {
				
				allowCoalesce = PrefsHandler.getInstance().getAllowsCoalescedSequences();
				
			}

			mFirework.setAllowsCoalescing(allowCoalesce);
			
		}

		else
			super.startElement(namespaceUri, localName, qName, atts);
	}


}
