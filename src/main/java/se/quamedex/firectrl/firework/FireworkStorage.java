package se.quamedex.firectrl.firework;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import se.quamedex.firectrl.GUI;
import se.quamedex.util.xml.XMLHandler;

public class FireworkStorage {
	
	private static final String SCRIPTDIR = GUI.getHomeDir() + "scripts";
	
	private ArrayList<FireworkInterface> mFireworks;
	private ArrayList<FireworkStorageListener> mListeners;
	private HashMap<String, FireworkInterface> mFwkHashMap;
	private HashMap<FireworkInterface, String> mFileHashMap;
	
	public FireworkStorage() {
		mFireworks = new ArrayList<FireworkInterface>(100);
		mListeners = new ArrayList<FireworkStorageListener>(5);
		mFwkHashMap = new HashMap<String, FireworkInterface>(512);
		mFileHashMap = new HashMap<FireworkInterface, String>(512);
		try {
			loadStoredFireworks();
		} catch (Exception e) {
			System.err.println("LoadStoredFireworks Exception: "
					+ e.getMessage());
			e.printStackTrace();
		}
		
	}
	
	public FireworkInterface add(String name, int mode, int timer, int fps) {
		
		FireworkInterface fw = new Firework(name, mode, timer, fps);
		
		// The list is kept sorted by name ignoring case: appending is the fast path when the name
		// sorts at or after the last entry, otherwise it is inserted before the first larger name.
		int size = mFireworks.size();
		// A null name is always appended, but a stored null name makes later compareToIgnoreCase
		// calls on it throw.
		if (name == null || size == 0
				|| mFireworks.get(size - 1).getName()
				.compareToIgnoreCase(name) <= 0)
			mFireworks.add(fw);
		else {
			for (int i = 0; i < size; i++)
				if (mFireworks.get(i).getName().compareToIgnoreCase(name) > 0) {
					mFireworks.add(i, fw);
					break;
				}
			
		}
		
		// Listeners receive the new count, not the insertion index, so a sorted insert in the
		// middle is reported as if at the end.
		for (int i = 0;i<mListeners.size();++i)
			mListeners.get(i).fireworkAdded(size(), fw);
				
		return fw;
	}
	
	public void addListener(FireworkStorageListener listener) {
		if (mListeners.contains(listener) == false)
			mListeners.add(listener);
	}
	
	/**
	 * Listeners are not told about the deletion here.
	 */
	public void del(FireworkInterface fw) {

		// File and map entries are cleaned up only when the firework was in the list; a firework
		// never saved has no file name and only leaves the list.
		if ( mFireworks.remove(fw) ) {
			
			String filename = mFileHashMap.get(fw);
			if ( filename != null ) {
				File file = new File(SCRIPTDIR, filename);
				try {
					file.delete();
				} catch (Exception e) {}
				mFileHashMap.remove(fw);
				mFwkHashMap.remove(filename);
			}
			
		}
		
	}
	
	public File getFileForFirework(FireworkInterface fw) {
		String filename = mFileHashMap.get(fw);
		File retval = null;
		if ( filename != null ) {
			retval = new File(SCRIPTDIR, filename);
		}
		return retval;
	}
	
	/**
	 * Lookup uses only the bare file name, so any File with that name matches regardless of its
	 * directory.
	 */
	public FireworkInterface getFireworkForFile(File file) {
		return mFwkHashMap.get(file.getName());
	}
	
	/**
	 * Negative indexes are not guarded and throw from the list.
	 */
	public FireworkInterface getAt(int idx) {
		return ( idx < mFireworks.size() )
				? mFireworks.get(idx) : null;
	}
	
	public String getFullPath(String filname) {
		return getFullPath(filname, false);
	}

	/**
	 * Returns null when the file is missing unless ignoreNonExistantFiles is set.
	 */
	public String getFullPath(String filname, boolean ignoreNonExistantFiles) {
		StringBuilder sb = new StringBuilder(512);
		sb.append(SCRIPTDIR).append(File.separator).append(filname);

		/**
		 * If we ignore non existant file we return the filname even if it
		 * doesn't exist, otherwise we test for an existing file first..
		 */

		if (ignoreNonExistantFiles || (new File(sb.toString())).exists())
			return sb.toString();

		return null;
	}
	
	/**
	 * XML representation of the list of stored Fireworks
	 * 
	 * @return XML String
	 */
	
	public String getListAsXML() {
		
		StringBuilder sb = new StringBuilder(4096);
		
		try {
			
			sb.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\r\n<FIRECTRL>\r\n\t<FIREWORKS>\r\n");
			for (int i=0; i<mFireworks.size(); ++i) {
	
				FireworkInterface fw = mFireworks.get(i);
				String filename = mFileHashMap.get(fw);
			
				// A null name or file name is written as the text null inside the attribute.
				sb.append("\t\t<FIREWORK NAME=\"").append(fw.getName() != null ? XMLHandler.escape(fw.getName()) : null).append("\" CUES=\"").append(fw.getNumSavedIgnitions());
				sb.append("\" MODE=\"");
				if ( fw.getMode() == FireworkInterface.MODE_AUTO )
					sb.append("AUTO");
				else if ( fw.getMode() == FireworkInterface.MODE_SEMI )
					sb.append("SEMI");
				else if ( fw.getMode() == FireworkInterface.MODE_SINGLE )
					sb.append("SINGLE");
				else
					sb.append("unknown");
				
				sb.append("\" TIMER=\"");
				if ( fw.getTimer() == FireworkInterface.TIMER_INTERNAL )
					sb.append("INTERNAL");
				else if ( fw.getTimer() == FireworkInterface.TIMER_SMPTE )
					sb.append("SMPTE");
				else if ( fw.getTimer() == FireworkInterface.TIMER_SMPTE_SYNC )
					sb.append("SMPTESYNC");
				
				sb.append("\" FILE=\"").append(filename != null ? XMLHandler.escape(filename) : null).append("\"");
				sb.append(" />\r\n");
				
			} 
				
		} catch (Exception e) {}
		finally {
			sb.append("\t</FIREWORKS>\r\n</FIRECTRL>\r\n");
		}
		
		return sb.toString();
		
	}
	
	public void loadFirework(FireworkInterface fw) {
		
		// Already initialized fireworks are not reread, so unsaved in-memory changes are kept.
		if ( fw.isInitialized() ) return;
		
		String filename = mFileHashMap.get(fw);
		
		if ( filename != null ) {
			
			File file = new File(SCRIPTDIR, filename);

			// The saved cue count is passed to open, which sizes the ignition list before the parser
			// adds each cue.
			fw.open(fw.getNumSavedIgnitions());
			XMLFirework.load(file, fw);
			
			fw.setDirty(false);
		}
	}

	public void loadStoredFireworks() {
		
		File scriptDir = new File(SCRIPTDIR);
		File []list = scriptDir.listFiles();
		File file = null;
		FileChannel channel = null;
		String xmlText;
		Charset charset;
		ByteBuffer bb;
		
		FireworkInterface fw;
		String nam;
		
		/**
		 * Value of the MODE or TIMER attribute as text
		 */
		String str;
		
		/**
		 * Index pos of the CUELIST start element tag
		 */
		int idx_start;
		
		/**
		 * Index pos of the closing '>' of the CUELIST start element tag
		 */
		int idx_stop;
		
		/**
		 * CUELIST start element tag
		 */
		String cuelist;
		
		/**
		 * Index pos of the current attribute within the CUELIST element
		 */
		int idx;
	
		/**
		 * Index pos of the closing quote of the current attribute's value
		 */
		int idx2;
		
		/**
		 * Value of the CUES attribute ( i.e. number of stored ignitions )
		 */
		int nCues;
		
		/**
		 * Value of the TIMER attribute ( i.e. internal timer or SMPTE timer or SMPTESYNC )
		 */
		int timer;
		
		/**
		 * Value of the MODE attribute ( i.e. autofire mode, semiauto mode or manual single shot mode ) 
		 */
		int mode;
		
		/**
		 * Value of the FPS attribute ( i.e. frames per second, which is applicable for SMPTE timer and SMPTESYNC )
		 */
		int fps;

		/**
		 * Value of the MODIFIED attribute ( i.e. timestamp in seconds when the file was last saved in Firectrl )
		 */
		long modified;
		
		/**
		 * Having this boolean set to true allows coalesing of sequencies that are adjacent to eachother
		 */
		boolean allowCoalescing;
		
		try {
			charset = Charset.forName("UTF-8");
		} catch (Exception e) {
			return;
		}
		
		bb = ByteBuffer.allocateDirect(1024);
		
		if (list != null && list.length > 0)
			for (int i = 0; i < list.length; ++i) {
				file = list[i];
				if (file != null && file.isDirectory() == false
						&& mFwkHashMap.get(file.getName()) == null) {
					try {
						channel = (new FileInputStream(file)).getChannel();
						bb.clear();

						// Only the start of the file is read, it must contain the CUELIST tag
						while (channel.read(bb) >= 0 && bb.position() < bb.limit()) {
						}

						bb.flip();

						xmlText = charset.decode(bb)
						.toString();

						channel.close();

						// Files without a complete CUELIST start tag are passed over silently; a
						// malformed number in CUES, FPS or MODIFIED reaches the catch below, which
						// passes over that file only.
						if ((idx_start = xmlText.indexOf("<CUELIST ")) == -1)
							continue;

						if ((idx_stop = xmlText.indexOf(">", idx_start)) == -1 )
							continue;

						cuelist = xmlText.substring(idx_start, idx_stop + 1);

						if ((idx = cuelist.indexOf(" CUES=\"")) != -1
								&& (idx2 = cuelist.indexOf("\"", idx + 7)) != -1) {
							nCues = Integer.parseInt(cuelist.substring(idx + 7, idx2));
						} else continue;
						
						if ( (idx = cuelist.indexOf(" NAME=\"")) != -1
							&& ( idx2 = cuelist.indexOf("\"", idx + 7)) != -1) {
							nam = XMLHandler.unescape(cuelist.substring(idx + 7, idx2));
						} else continue;

						if ( (idx = cuelist.indexOf(" FPS=\"")) != -1
								&& (idx2 = cuelist.indexOf("\"", idx + 6)) != -1) {
								fps = Integer.parseInt(cuelist.substring(idx + 6, idx2));
						} else continue;
						
						if ( (idx = cuelist.indexOf(" MODE=\"")) != -1
								&& (idx2 = cuelist.indexOf("\"", idx + 7)) != -1) {
								str = cuelist.substring(idx + 7, idx2);
								mode = 0;
								if ( str.compareToIgnoreCase("AUTO") == 0 )
									mode = FireworkInterface.MODE_AUTO;
								else if (str.compareToIgnoreCase("SEMI") == 0) 
									mode = FireworkInterface.MODE_SEMI;
								else if (str.compareToIgnoreCase("SINGLE") == 0) 
									mode = FireworkInterface.MODE_SINGLE;
						}	else continue;
						
						if ((idx = cuelist.indexOf(" TIMER=\"")) != -1
								&& (idx2 = cuelist.indexOf("\"", idx + 8)) != -1) {
								str = cuelist.substring(idx + 8, idx2);
								timer = 0;
								if (str.compareToIgnoreCase("INTERNAL") == 0) 
									timer = FireworkInterface.TIMER_INTERNAL;
								else if (str.compareToIgnoreCase("SMPTE") == 0) 
									timer = FireworkInterface.TIMER_SMPTE;
								else if (str.compareToIgnoreCase("SMPTESYNC") == 0) 
									timer = FireworkInterface.TIMER_SMPTE_SYNC;
						}	else continue;
						
						if ((idx = cuelist.indexOf(" MODIFIED=\"")) != -1
								&& (idx2 = cuelist.indexOf("\"", idx + 11)) != -1) {
							modified = Long.parseLong(cuelist.substring(idx+11, idx2));
						}	else continue;
						
						allowCoalescing = false;
						// COALESCE is optional, unlike the other attributes; when it is missing
						// the flag stays false here, whereas the full parser falls back to the
						// preferences.
						if ( (idx = cuelist.indexOf(" COALESCE=\"")) > 0) {
							idx2 = cuelist.indexOf("\"", idx+11);
							if (idx2 > 0)
								allowCoalescing = (cuelist.substring(idx+11, idx2).compareTo("true")==0);
						}	 
						
						fw = add(nam, mode, timer, fps);
						// MODIFIED is written in seconds, while setModified takes milliseconds;
						// 1700000000 becomes 1700000000000.
						fw.setModified(modified*1000);
						
						fw.setNumSavedIgnitions(nCues);
						fw.setFileSize(file.length());
						fw.setAllowsCoalescing(allowCoalescing);
						
						mFwkHashMap.put(file.getName(), fw);
						mFileHashMap.put(fw, file.getName());
												
					} catch (Exception e) {
						System.err.println("Load Firework Exception: "+e.getMessage());
						e.printStackTrace();
						// The scan goes on with the next file.
						continue;
					}
			}
		}
	}

	public void saveAllFireworks() {
		
		FireworkInterface obj;
		int len = size();
		
		for (int i = 0; i < len; ++i) {
			obj = getAt(i);
			if (obj != null && obj.isDirty() == true)
				saveFirework(obj);
		}
	
	}
	
	/**
	 * Saves a specific firework
	 * 
	 * @param fw
	 *            A reference to the Firework that should be saved to disk
	 */
	
	public void saveFirework(FireworkInterface fw) {
		
		// Only open and dirty fireworks are written, so an unloaded firework is never saved over
		// its file.
		if (fw.isDirty() == false || fw.isOpen() == false)
			return;

		String filname = mFileHashMap.get(fw);

		File file = null;

		/**
		 * In case this Firework has no associated file, i.e. it's new or
		 * has never been written to disk we create a filename based on the
		 * current time in milliseconds and then append .xml.
		 */

		if (filname == null) {

			// New files are named by current milliseconds; on a clash the value is bumped by one
			// until free, e.g. 1000.xml taken gives 1001.xml.
			long now = Calendar.getInstance().getTimeInMillis();

			filname = Long.toString(now) + ".xml";
			file = new File(SCRIPTDIR, filname);

			/**
			 * Step the timestamp until we find a filename that isn't
			 * taken yet.
			 */

			while (file.exists()) {

				try {
					Thread.sleep(20);
				} catch (Exception e) {
				}

				filname = Long.toString(++now) + ".xml";
				file = new File(SCRIPTDIR, filname);
			}

			mFileHashMap.put(fw, filname);
			mFwkHashMap.put(filname, fw);

		} else
			file = new File(SCRIPTDIR, filname);

		/*
		 * In case the SCRIPTDIR doesn't exist we create it.
		 */

		File dir = new File(SCRIPTDIR);
		if (dir.exists() == false)
			dir.mkdirs();

		// The result of save is ignored, so the firework is marked clean even when writing failed.
		XMLFirework.save(file, fw);

		fw.setNumSavedIgnitions(fw.getNumIgnitions());
		fw.setDirty(false);
		fw.setFileSize(file.length());
		
	}
	
	public void unloadFirework(FireworkInterface fw) {
		if ( fw != null ) fw.close();
	}
	
	public int size() {
		return mFireworks.size();
	}
	
}
