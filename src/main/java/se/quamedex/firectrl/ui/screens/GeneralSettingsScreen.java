/*
 * Builds a settings screen with a read-only host-name field that is edited through an on-screen
 * keyboard, a checkbox for the coalesced-sequences preference, and a software update button with a
 * status label and a progress bar. init places every component with SpringLayout and centres the
 * lower widgets under the host-name field. actionPerformed dispatches on the event source.
 * Host-name edits and update checks run on new background threads, so their dialogs and waits stay
 * off the event thread, and most label and bar changes are posted back through
 * SwingUtilities.invokeLater. setVisible refreshes the update button when the screen is shown and
 * saves preferences when it goes from shown to hidden.
 */
package se.quamedex.firectrl.ui.screens;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;

import se.quamedex.firectrl.BUILD;
import se.quamedex.firectrl.GUI;
import se.quamedex.firectrl.hal.HAL;
import se.quamedex.firectrl.prefs.PrefsHandler;
import se.quamedex.firectrl.ui.OnscreenKeyboard;
import se.quamedex.util.net.BrowserControl;
import se.quamedex.util.ui.SpringLayoutHelper;

/**
 * 
 * FireCtrl General Settings UI screen
 */

public class GeneralSettingsScreen extends AbstractScreen implements ActionListener
{   
	private JButton mBtnUpdateSW;
	private JButton mBtnEditHostName;
    private JTextField mHostNameTF;
    /**
     * Status line for the update process; it is reset to a single space rather than emptied, so
     * the label keeps a text height in the layout.
     */
    private JLabel mUpdateProgressLabel;
    /**
     * Hidden except during a download, when its maximum is set to the download's content length in
     * bytes.
     */
    private JProgressBar mUpdateProgressBar;
    private JCheckBox mAllowCoalescedSequencesChkBox;
    
    private HAL mHAL;
	
	/**
	 * The layout must be a SpringLayout because init casts getLayout to it, and mHAL is set before
	 * init because init reads the host name from it.
	 */
	protected GeneralSettingsScreen(HAL hal) {
		super(new SpringLayout());
		mHAL = hal;
		init();
	}
	
	/**
	 * Only the edit button, the update button and the checkbox register this listener, so
	 * comparing the source with those three covers every event received.
	 */
	public void actionPerformed(ActionEvent evt) {
        if(evt.getSource() == mBtnEditHostName) {
        	// The keyboard and confirmation dialogs return the user's answer and a five-second
        	// sleep follows, so the work runs on its own thread instead of the event thread.
        	new Thread(new Runnable() {
        		public void run()  {
                	ResourceBundle rb = ResourceBundle.getBundle("FireCtrl", Locale.getDefault());
                	String caption = rb.getString("fctrlEditHostNameMsg");
                	String newHostName = GUI.getInstance().getDialog().showKeyboard(caption, mHostNameTF.getText().trim(), OnscreenKeyboard.EDITHOSTNAME);
                	
                	// A null result from the keyboard leaves everything unchanged; otherwise the
                	// name is upper-cased and compared case-insensitively, so entering "myhost"
                	// while "MYHOST" is shown does nothing.
                	if(newHostName != null) {
	                	newHostName = newHostName.toUpperCase();
	                	if (newHostName.compareToIgnoreCase(mHostNameTF.getText().trim()) != 0) {
	                		String title = rb.getString("fctrlEditHostNameRestartXTitle");
	                		String msg = rb.getString("fctrlEditHostNameRestartXMsg");
	                		boolean restartXServer = false;
	                        Cursor currentCursor = GUI.getInstance().getCursor();
	                        
	                        // Yes requests an X server restart along with the rename; any other
	                        // answer still renames, just without the restart.
	                        int n = GUI.getInstance().getDialog().showExclamation(title, msg, JOptionPane.YES_NO_OPTION);
	                        
	                        if (n == JOptionPane.YES_OPTION) {
	                        	restartXServer = true;
	                        }
	                        
	                        GUI.getInstance().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	                        
	                        mHAL.setHostName(newHostName, restartXServer);
	                        try {
	                        	// Fixed five-second pause after setHostName before the field shows
	                        	// the new name; an interrupted sleep only shortens the wait.
	                        	Thread.sleep(5000L);
	                        } catch (Exception e) {}
	                		mHostNameTF.setText(newHostName);
	                		
	                		// Only reset cursor here if server wasn't told to restart - otherwise we won't care about it
	                        if(!restartXServer || GUI.DEMOMODE) {
	                        	GUI.getInstance().setCursor(currentCursor);
	                        }
	                	}
                	}
        		}
        	}).start();
        	
        } else if(evt.getSource() == mBtnUpdateSW) {
        		
        	// In demo mode the button opens a web page in the browser instead of contacting the
        	// update server.
        	if(GUI.DEMOMODE) {
        		BrowserControl.displayURL("http://www.firectrl-vendor.example/?p=d");
        	}
        	else {
        		new Thread(new Runnable() {
        			public void run() {
        				// Makes sure the update directory under the home directory exists before
        				// the download writes update.tar.gz into it.
        				File f = new File(GUI.getHomeDir()+File.separator+"update");
        				if(f != null && !f.exists()) {
        					f.mkdirs();
        				}
        				
                    	ResourceBundle res = ResourceBundle.getBundle("FireCtrl", Locale.getDefault());
                    	final String checkingServer = res.getString("fctrlUpdateCheckingServer");
                    	// The cursor is captured once so it can be restored both after the check
                    	// and after the download.
                    	final Cursor currentCursor = GUI.getInstance().getCursor();
                    	GUI.getInstance().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        				SwingUtilities.invokeLater(new Runnable() {
                    		public void run() {
                    			mUpdateProgressLabel.setText(checkingServer+"...");
                    		}
                    	});

        				// ex holds the failure, if any: an IOException from the check leaves
        				// updateVersion null, so a non-null version always means the check itself
        				// succeeded.
        				String updateVersion = null;
        				Exception ex = null;
        				try {
        					updateVersion = mHAL.checkForSoftwareUpdate();
        				} catch (IOException e) {
        					ex = e;
        				}
        				
        				// Clear text from progress label (shows 'Checking server...')
        				SwingUtilities.invokeLater(new Runnable() {
        					public void run() {
        						mUpdateProgressLabel.setText(" ");
        					}
        				});
        				GUI.getInstance().setCursor(currentCursor);
        				
        				// No updates available
        				if(ex == null && (updateVersion == null || updateVersion.compareTo(BUILD.VERSION) == 0)) {
        					// Reached when the check succeeded and returned either no version or a
        					// string exactly equal to BUILD.VERSION; any other string, whether
        					// older or newer, goes on to be offered for installation.
        					final String updateNotNecessary = res.getString("fctrlUpdateNotNecessary");
        					SwingUtilities.invokeLater(new Runnable() {
        						public void run() {
        							mUpdateProgressLabel.setText(updateNotNecessary);
        						}
        					});
        					return;
        				}
        				
        				// When the check failed, updateVersion is null, so this block is skipped
        				// and control goes straight to the error message below.
        				if(updateVersion != null) {
        					String title = res.getString("fctrlUpdateAvailable");
        					String msg = se.quamedex.util.ui.StringBuilder.build(res.getString("fctrlUpdateConfirmInstallation"), updateVersion);
        					
        		            int n = GUI.getInstance().getDialog().showExclamation(title, msg, JOptionPane.YES_NO_OPTION);
        		            
        		            // Only an explicit No aborts; any other return value from the dialog
        		            // proceeds to the download.
        		            if (n == JOptionPane.NO_OPTION) {
        		            	return;
        		            }
        		            
        		            InputStream in = null;
        		            FileOutputStream fos = null;
        		            
        		            // Download the update and launch installer
        		            GUI.getInstance().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        		            
        		            try {
        		            	// The remote path is built from the version string, e.g. version
        		            	// "2.1" gives "/downloads/firectrl/updates/2.1.tar.gz", fetched
        		            	// over HTTPS.
        		            	String updateFileName = "/downloads/firectrl/updates/"+updateVersion+".tar.gz";
        		            	
        		            	URL url = new URL("https", "updates.firectrl-vendor.example", updateFileName);
        		            	URLConnection urlConnection = url.openConnection();
        		            	in = urlConnection.getInputStream();
        		            	// The download always lands in the same local file,
        		            	// update/update.tar.gz, replacing any earlier one.
        		            	File updateFile = new File(GUI.getHomeDir()+File.separator+"update"+File.separator+"update.tar.gz");
        		            	fos = new FileOutputStream(updateFile);
        		            	
        		            	mUpdateProgressBar.setValue(0);
        		            	// getContentLength returns -1 when the size is unknown; the
        		            	// maximum is then clamped to 0 and the bar switches to
        		            	// indeterminate mode. With a length of 2048000 the bar runs from 0
        		            	// to 2048000.
        		            	mUpdateProgressBar.setMaximum(Math.max(urlConnection.getContentLength(), 0));
        		            	mUpdateProgressBar.setIndeterminate(urlConnection.getContentLength() < 0);
        		            	mUpdateProgressBar.setVisible(true);
        		            	
        		            	byte buffer[] = new byte[1024];
        		            	// read returns -1 at end of stream, so the loop below keeps
        		            	// copying until that value appears.
        		            	int len = in.read(buffer);
        		            	int byteCount = 0;
        		            	
        		            	final String downloading = res.getString("fctrlUpdateDownloading");
        		            	SwingUtilities.invokeLater(new Runnable() {
        		            		public void run() {
        		            			mUpdateProgressLabel.setText(downloading+"...");
        		            		}
        		            	});
        		            	
        		            	while(len >= 0) {
        		            		// Positive reads are counted and written; the running total is
        		            		// copied into a final local because the anonymous Runnable can
        		            		// only capture final values. After three full 1024-byte reads
        		            		// the bar shows 3072.
        		            		if(len > 0) {
        		            			byteCount += len;
        		            			final int byteCountValue = byteCount;
        		            			SwingUtilities.invokeLater(new Runnable() {
        		            				public void run() {
        		            					mUpdateProgressBar.setValue(byteCountValue);
        		            				}
        		            			});
        		            			
        		            			fos.write(buffer, 0, len);
        		            		}
        		            		else {
        		            			// A zero-byte read waits 50 ms before trying again.
        		            			try {
        		            				Thread.sleep(50L);
        		            			} catch (Exception exx) {}
        		            		}
        		            		
        		            		len = in.read(buffer);
        		            	}
        		            	
        		            	// Downloaded - launch updater
        		            	if(mHAL.runUpdateInstaller()) {
        		            		final String downloadCompleteMsg = res.getString("fctrlUpdateCompleteMsg");
        		            		SwingUtilities.invokeLater(new Runnable() {
        		            			public void run() {
        		            				mUpdateProgressLabel.setText(downloadCompleteMsg);
        		            			}
        		            		});
        		            	} else {
        		            		throw new IOException("update installer did not start");
        		            	}
        		            	
        		            }
        		            catch (Exception exx) {
        		            	// Every exception in the download and install steps lands here and
        		            	// is reported after the finally block.
        		            	ex = exx;
        		            }
        		            finally {
        		            	// Runs on success or failure: closes the output and then the input
        		            	// stream, each ignoring close errors, restores the cursor and
        		            	// hides the progress bar.
        		            	if(fos != null) {
        		            		try {
        		            			fos.close();
        		            		}
        		            		catch (Exception exx) {}
        		            	}
        		            	
        		            	if(in != null) {
        		            		try {
        		            			in.close();
        		            		}
        		            		catch (Exception exx) {}
        		            	}
        		            	
        		            	GUI.getInstance().setCursor(currentCursor);
        		            	SwingUtilities.invokeLater(new Runnable() {
        		            		public void run() {
        		            			mUpdateProgressBar.setVisible(false);
        		            		}
        		            	});
        		            }
        				}
        				if (ex != null) {
        					final String errorMessage;
        					// A known version means the failure happened during download or
        					// install; a null version means the server check itself failed.
        					if(updateVersion != null) {
        						errorMessage = res.getString("fctrlUpdateDownloadExMsg");
        					}
        					else {
        						errorMessage = res.getString("fctrlUpdateConnectExMsg");
        					}
        					SwingUtilities.invokeLater(new Runnable() {
        	            		public void run() {
        	            			mUpdateProgressLabel.setText(errorMessage);
        	            		}
        	            	});
        				}
        			}
        		}).start();
        	}
        } else if(evt.getSource() == mAllowCoalescedSequencesChkBox) {
        	// The preference is updated at once; PrefsHandler.save is called later, from
        	// setVisible, when the screen closes.
        	PrefsHandler.getInstance().setAllowsCoalescing(mAllowCoalescedSequencesChkBox.isSelected());
        }
	}
	
	@Override
	public void setVisible(boolean visible) {
		// Read before the super call so a hide can tell whether the screen was actually showing;
		// save then runs only on a shown-to-hidden change, not on repeated hides.
		boolean alreadyVisible = isVisible();
		super.setVisible(visible);
		
		if(visible) {
			// The update button is enabled when LAN or WLAN is on, or always in demo mode; the
			// button and label are only touched when this is called on the event thread.
			boolean networkingEnabled = GUI.DEMOMODE || (mHAL.isLANEnabled() || mHAL.isWLANEnabled()); 
			if(SwingUtilities.isEventDispatchThread()) {
				mBtnUpdateSW.setEnabled(networkingEnabled);
				mUpdateProgressLabel.setText(" ");
			}
		}
		else {
			if(alreadyVisible) {
				// screen has closed
				PrefsHandler.getInstance().save();
			}
			
			// The status text is cleared on every hide, so a later visit starts without an old
			// message.
			mUpdateProgressLabel.setText(" ");
		}
	}
	
	/**
	 * Builds the layout: the host-name row sits at a fixed position, and the checkbox, update
	 * button, status label and progress bar stack below it, each centred on the host-name field.
	 */
	private void init() {
		SpringLayout l = (SpringLayout)getLayout();
		ResourceBundle res = ResourceBundle.getBundle("FireCtrl", Locale.getDefault());
		
		JLabel label = new JLabel(res.getString("fctrlHostname")+":");
		add(label);
	    SpringLayout.Constraints cLbl = l.getConstraints(label);
		cLbl.setX(Spring.constant(100));
		cLbl.setY(Spring.constant(125));
		
		String hostName = mHAL.getHostName();
		
		mHostNameTF = new JTextField(20);
		mHostNameTF.setEditable(false);
		mHostNameTF.setHorizontalAlignment(JTextField.CENTER);
		// A null or empty host name from the HAL is shown as "unknown".
		mHostNameTF.setText((hostName != null && hostName.length() > 0)? hostName:"unknown");
		add(mHostNameTF);
		
		mBtnEditHostName = new JButton("");
		mBtnEditHostName.addActionListener(this);
		
		ClassLoader classLoader = getClass().getClassLoader();
		URL keyboardUrl = classLoader.getResource("se/quamedex/firectrl/rsrc/keyboard.png");
		// Without the keyboard icon resource the button stays blank, since its text is empty.
		ImageIcon keyboardIcon = (keyboardUrl != null)? new ImageIcon(keyboardUrl):null;
		if (keyboardIcon != null) {
			mBtnEditHostName.setIcon(keyboardIcon);
		}
		add(mBtnEditHostName);
		
		SpringLayout.Constraints cEdBtn = l.getConstraints(mBtnEditHostName);
		
		// Keeps the edit button at least 100 pixels wide.
		if(cEdBtn.getWidth().getValue() < 100) {
			cEdBtn.setWidth(Spring.constant(100));
		}
		
		Component[] c = new Component[3];
		c[0] = label;
		c[1] = mHostNameTF;
		c[2] = mBtnEditHostName;
		
		SpringLayoutHelper.layoutHorizontally(l, c, 3, true);
		
		mAllowCoalescedSequencesChkBox = new JCheckBox(res.getString("fctrlAllowCoalescedSequences"), PrefsHandler.getInstance().getAllowsCoalescedSequences());
		mAllowCoalescedSequencesChkBox.addActionListener(this);
		add(mAllowCoalescedSequencesChkBox);
		
		SpringLayout.Constraints cChk = l.getConstraints(mAllowCoalescedSequencesChkBox);
		// Centring: x = field x + (field width − component width) / 2, evaluated once to a
		// constant. For a field at x 250 that is 300 wide and a checkbox 200 wide, x = 250 + 50 =
		// 300.
		Spring x = Spring.sum(l.getConstraints(mHostNameTF).getX(),
				Spring.constant(Spring.sum(l.getConstraints(mHostNameTF).getWidth(), 
				Spring.minus(cChk.getWidth())).getValue()/2));
		cChk.setX(x);
		// The checkbox sits 80 pixels below the edit button.
		l.putConstraint(SpringLayout.NORTH, mAllowCoalescedSequencesChkBox, 80, SpringLayout.SOUTH, mBtnEditHostName);
		
		mBtnUpdateSW = new JButton(res.getString("fctrlUpdateSoftwareNow"));
		mBtnUpdateSW.addActionListener(this);
		add(mBtnUpdateSW);
		
		SpringLayout.Constraints cUpdBtn = l.getConstraints(mBtnUpdateSW);
		// The update button gets 100 pixels more than its previous width.
		cUpdBtn.setWidth(Spring.sum(cUpdBtn.getWidth(), Spring.constant(100)));
		x = Spring.sum(l.getConstraints(mHostNameTF).getX(),
				Spring.constant(Spring.sum(l.getConstraints(mHostNameTF).getWidth(), 
				Spring.minus(cUpdBtn.getWidth())).getValue()/2));
		cUpdBtn.setX(x);
		
		l.putConstraint(SpringLayout.NORTH, mBtnUpdateSW, 80, SpringLayout.SOUTH, mAllowCoalescedSequencesChkBox);
		
		mUpdateProgressLabel = new JLabel(" ");
		mUpdateProgressLabel.setHorizontalAlignment(JTextField.CENTER);
		add(mUpdateProgressLabel);
		
		SpringLayout.Constraints cUpdLbl = l.getConstraints(mUpdateProgressLabel);
		// The label is wider than the field, so the centring offset is negative: for a field 300
		// wide, (300 − 700) / 2 = −200, and the label extends 200 pixels past the field's left
		// edge.
		cUpdLbl.setWidth(Spring.constant(700));
		
		x = Spring.sum(l.getConstraints(mHostNameTF).getX(),
				Spring.constant(Spring.sum(l.getConstraints(mHostNameTF).getWidth(), 
				Spring.minus(cUpdLbl.getWidth())).getValue()/2));
		cUpdLbl.setX(x);
		l.putConstraint(SpringLayout.NORTH, mUpdateProgressLabel, 32, SpringLayout.SOUTH, mBtnUpdateSW);
		
		mUpdateProgressBar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
		add(mUpdateProgressBar);
		
		SpringLayout.Constraints cUpdBar = l.getConstraints(mUpdateProgressBar);
		cUpdBar.setWidth(Spring.constant(400));
		
		x = Spring.sum(l.getConstraints(mHostNameTF).getX(),
				Spring.constant(Spring.sum(l.getConstraints(mHostNameTF).getWidth(), 
				Spring.minus(cUpdBar.getWidth())).getValue()/2));
		cUpdBar.setX(x);
		// The bar is hidden here and shown only while a download is running.
		l.putConstraint(SpringLayout.NORTH, mUpdateProgressBar, SpringLayoutHelper.VERTSPACESPRING, SpringLayout.SOUTH, mUpdateProgressLabel);
		mUpdateProgressBar.setVisible(false);
		
	    SpringLayout.Constraints cScreen = l.getConstraints(this);
	    // The screen's right edge is pinned to GUI.WIDTH.
	    cScreen.setConstraint(SpringLayout.EAST, Spring.constant(GUI.WIDTH));
	}
	
}
