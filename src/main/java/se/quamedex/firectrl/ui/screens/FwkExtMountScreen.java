package se.quamedex.firectrl.ui.screens;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import se.quamedex.firectrl.GUI;
import se.quamedex.firectrl.firework.FireCtrl;
import se.quamedex.firectrl.firework.Firework;
import se.quamedex.firectrl.firework.FireworkInterface;
import se.quamedex.firectrl.firework.FireworkStorage;
import se.quamedex.firectrl.firework.XMLFirework;
import se.quamedex.firectrl.hal.HAL;
import se.quamedex.firectrl.prefs.LocaleChangeListener;
import se.quamedex.firectrl.prefs.PrefsHandler;
import se.quamedex.firectrl.ui.HeaderPanel;
import se.quamedex.util.ui.BaseTable;
import se.quamedex.util.ui.SpringLayoutHelper;
import se.quamedex.util.ui.StringConstants;

/**
 * Fireworks - external disk mount screen
 */
public class FwkExtMountScreen
	extends AbstractScreen
	implements ActionListener, ListSelectionListener
{
	private DefaultTableCellRenderer mLeftRenderer = new DefaultTableCellRenderer();
	private DefaultTableCellRenderer mRightRenderer = new DefaultTableCellRenderer();

	private static Font sDriveFont = new Font("Sans", Font.PLAIN, 18);

	private HashMap<FireworkInterface, FireworkInterface> mMySelection = new HashMap<FireworkInterface, FireworkInterface>(128);
	private HashMap<ExtFile, ExtFile> mExtSelection = new HashMap<ExtFile, ExtFile>(512);
	private HashMap<FireworkInterface, FireworkInterface> mImportedFireworks = new HashMap<FireworkInterface, FireworkInterface>(128);
	private ArrayList<ExtFile> mExtFiles = new ArrayList<ExtFile>(512);

	private JPanel mContents;

	private JButton mBtnSelAllLocal;
	private JButton mBtnSelAllExt;
	private JButton mBtnDeselAllLocal;
	private JButton mBtnDeselAllExt;
	private JComboBox mComboBoxDrives;
	private JLabel mLblFireCtrlName;
	private JButton mBtnCopyFromExt;
	private JButton mBtnCopyToExt;
	private FwkTable mTableFireworks;
	private ExtTable mTableExtFiles;
	private String mCurrentMountPoint = null;

	private HeaderPanel mHeaderPanel;
	private HAL mHAL;
	private FireCtrl mFireCtrl;
	private FireworkStorage mFireworkStorage;

	public FwkExtMountScreen(HeaderPanel headerPanel
							,FireCtrl fctrl
							,HAL hal
							,FireworkStorage fs)
	{
		super(new SpringLayout());
		mHeaderPanel = headerPanel;
		mFireCtrl = fctrl;
		mHAL = hal;
		mFireworkStorage = fs;
		init();
	}

	/**
	 * Implementation of the {@link ActionListener} interface
	 * @param e ActionEvent - the action event
	 */
	public void actionPerformed(ActionEvent e)
	{
		Object src = e.getSource();

		// Button - select all (local)?
		if (src == mBtnSelAllLocal)
		{
			int num = mFireworkStorage.size();

			synchronized (mMySelection)
			{
				for (int x = 0; x < num; ++x)
				{
					FireworkInterface fwk = mFireworkStorage.getAt(x);
					mMySelection.put(fwk, fwk);
				}
				// Copying to the external disk needs both a selection and a mounted drive.
				mBtnCopyToExt.setEnabled(mMySelection.size() > 0 && mCurrentMountPoint != null);
			}

			mTableFireworks.refresh();
		}
		// Button - deselect all (local)?
		else if (src == mBtnDeselAllLocal)
		{
			synchronized (mMySelection)
			{
				mMySelection.clear();
			}
			mBtnCopyToExt.setEnabled(false);
			mTableFireworks.refresh();
		}
		// Button - select all (external)?
		else if (src == mBtnSelAllExt)
		{
			int num = mExtFiles.size();

			// The external selection is filled while holding the local selection's lock, not
			// mExtSelection's, so this block does not exclude writers that lock mExtSelection.
			synchronized (mMySelection)
			{
				for (int x = 0; x < num; ++x)
				{
					mExtSelection.put(mExtFiles.get(x), mExtFiles.get(x));
				}

				// Copying from the external disk also needs the controller's write feature, so a
				// non-empty selection alone does not enable the button.
				mBtnCopyFromExt.setEnabled(mExtSelection.size() > 0 && mFireCtrl.hasFeatureWriteEnabled());
			}

			mTableExtFiles.refresh();
		}
		// Button - deselect all (external)?
		else if (src == mBtnDeselAllExt)
		{
			// Clearing happens under mExtFiles, the lock the table uses when it reads the
			// selection.
			synchronized (mExtFiles)
			{
				mExtSelection.clear();
			}
			mBtnCopyFromExt.setEnabled(false);
			mTableExtFiles.refresh();
		}
		// Button - copy to external?
		else if (src == mBtnCopyToExt)
		{
			copyToExternal();
		}
		// Button - copy from external?
		else if (src == mBtnCopyFromExt)
		{
			copyFromExternal();
		}
		// Combobox - drives?
		else if (src == mComboBoxDrives)
		{
			String drive = (String)mComboBoxDrives.getSelectedItem();

			if (drive == null)
				return;

			// A drive entry may carry a tab-separated suffix; only the part before the first tab
			// is passed on. An index of 0 leaves the string whole, so an entry that starts with a
			// tab is passed unchanged.
			if (drive.indexOf('\t') > 0)
			{
				drive = drive.substring(0, drive.indexOf('\t'));
			}

			// Failure or success?
			if (!mountDrive(drive))
			{
				// The lambda needs effectively final copies, and the entry is captured now so the
				// one that failed to mount is the one removed later, if the combo still holds it.
				final String drive_ = drive;
				final Object selectedItem = mComboBoxDrives.getSelectedItem();
				// The failure dialog runs on a separate thread so the action handler returns at
				// once instead of waiting for the dialog.
				new Thread(()->
						{
							// Fetch location bundle
							ResourceBundle rsc = ResourceBundle.getBundle("FireCtrl", Locale.getDefault());

							// Display dialogbox
							String title = rsc.getString("fctrlExtDiskMountFailTitle");
							String msg = se.quamedex.util.ui.StringBuilder.build(rsc.getString("fctrlExtDiskMountFailMsg"), drive_);
							GUI.getInstance().getDialog().showExclamation(title, msg, JOptionPane.DEFAULT_OPTION);

							// Remove the invalid item, on the event thread
							SwingUtilities.invokeLater(()-> mComboBoxDrives.removeItem(selectedItem));
						}).start();
			}
		}
	}

	/**
	 * Initiate screen layout
	 */
	private void init()
	{
		mContents = initContents();
		SpringLayout layout = (SpringLayout)getLayout();

		this.add(mContents);

		SpringLayout.Constraints cns = layout.getConstraints(mContents);
		// Centres the panel on an 800-pixel-wide screen, e.g. a 700-wide panel gets x = 50.
		cns.setX(Spring.constant((800-cns.getWidth().getValue())/2));
		cns.setY(Spring.constant(50));
	}

	/**
	 * Compose the main content panel
	 * 
	 * @return The compleated JPanel
	 */
	private JPanel initContents()
	{
		// Fetch location bundle
		ResourceBundle rsc = ResourceBundle.getBundle("FireCtrl", Locale.getDefault());

		// Set spring layout 
		SpringLayout layout	= new SpringLayout();
		JPanel panel = new JPanel(layout);
		// The panel's east edge is fixed at 700, which sets its width; the external list is pinned
		// to this edge.
		layout.getConstraints(panel).setConstraint(SpringLayout.EAST, Spring.constant(700));

		/***********
		 * COL0 * Hostname and Mountpoint list
		 ***********/

		// Add host label
		mLblFireCtrlName = new JLabel(mFireCtrl.getHostName());
		mLblFireCtrlName.setFont(sDriveFont);
		panel.add(mLblFireCtrlName);

		// Add drive combobox
		mComboBoxDrives = new JComboBox();
		mComboBoxDrives.setEnabled(false);
		mComboBoxDrives.addActionListener(this);
		mComboBoxDrives.setRenderer(new DriveCBRenderer(SwingConstants.LEFT));
		mComboBoxDrives.setFont(sDriveFont);
		panel.add(mComboBoxDrives);

		// Create text alignment renderer objects
		mLeftRenderer.setHorizontalAlignment(SwingConstants.LEFT);
		mRightRenderer.setHorizontalAlignment(SwingConstants.RIGHT);

		// Add fireworks list
		mTableFireworks = new FwkTable();
		mTableFireworks.getSelectionModel().addListSelectionListener(this);
		JScrollPane sp = new JScrollPane(mTableFireworks);
		sp.setBorder(BorderFactory.createLoweredBevelBorder());
		mTableFireworks.setScrollPane(sp);
		panel.add(sp);

		// Set scrollpane size
		SpringLayout.Constraints cns = layout.getConstraints(sp);
		cns.setWidth(Spring.constant(300));
		cns.setConstraint(SpringLayout.SOUTH, Spring.constant(400));
		cns.setX(Spring.constant(0));

		// Align mount point selection and place the scroller beneath
		Rectangle r = SpringLayoutHelper.layoutHorizontally(layout, new Component[] { mLblFireCtrlName, mComboBoxDrives }, 2, true);
		// The local list starts one vertical gap below the host label and combo row.
		layout.getConstraints(sp).setY(Spring.sum(Spring.constant((int)r.getMaxY()), SpringLayoutHelper.VERTSPACESPRING));

		// Add buttons
		mBtnSelAllLocal = new JButton(rsc.getString("selectAll"));
		mBtnSelAllLocal.addActionListener(this);
		panel.add(mBtnSelAllLocal);

		mBtnDeselAllLocal = new JButton(rsc.getString("deselectAll"));
		mBtnDeselAllLocal.addActionListener(this);
		panel.add(mBtnDeselAllLocal);

		// Set buttonwidth to that used on other screens
		SpringLayoutHelper.makeSameWidth(layout,new Component[]{mBtnSelAllLocal,mBtnDeselAllLocal},2,144);

		// Place select and deselect buttons beneat the fireworks table
		layout.putConstraint(SpringLayout.EAST,mBtnDeselAllLocal,0,SpringLayout.EAST,sp);
		layout.putConstraint(SpringLayout.NORTH,mBtnDeselAllLocal,SpringLayoutHelper.VERTSPACESPRING,SpringLayout.SOUTH,sp);
		layout.putConstraint(SpringLayout.WEST,mBtnSelAllLocal,0,SpringLayout.WEST,sp);
		layout.putConstraint(SpringLayout.NORTH,mBtnSelAllLocal,SpringLayoutHelper.VERTSPACESPRING,SpringLayout.SOUTH,sp);

		/***********
		 * COL1 * Copy left and right
		 ***********/

		URL res;
		res = getClass().getClassLoader().getResource("se/quamedex/firectrl/rsrc/arrow_right.png");
		mBtnCopyToExt = new JButton("");
		mBtnCopyToExt.setPreferredSize(new Dimension(40, 40));
		mBtnCopyToExt.addActionListener(this);
		if (res != null)
		{
			mBtnCopyToExt.setIcon(new ImageIcon(res));
		}
		mBtnCopyToExt.setEnabled(false);
		panel.add(mBtnCopyToExt);

		res = getClass().getClassLoader().getResource("se/quamedex/firectrl/rsrc/arrow_left.png");
		mBtnCopyFromExt = new JButton("");
		mBtnCopyFromExt.setPreferredSize(new Dimension(40, 40));
		mBtnCopyFromExt.addActionListener(this);
		if (res != null)
		{
			mBtnCopyFromExt.setIcon(new ImageIcon(res));
		}
		mBtnCopyFromExt.setEnabled(false);
		panel.add(mBtnCopyFromExt);

		// Set button positions
		cns = layout.getConstraints(mBtnCopyToExt);
		// The copy buttons sit at x = 330, in the 300..400 gap between the two 300-wide lists,
		// whose tops align and whose bottoms are both at 400.
		cns.setX(Spring.constant(330));
		layout.getConstraints(mBtnCopyFromExt).setX(cns.getX());
		// One arrow is 100 pixels below the list top and the other 100 above the list bottom, so
		// they stay apart whatever the list height.
		layout.putConstraint(SpringLayout.NORTH, mBtnCopyToExt, 100, SpringLayout.NORTH, sp);
		layout.putConstraint(SpringLayout.SOUTH, mBtnCopyFromExt, -100, SpringLayout.SOUTH, sp);


		/***********
		 * COL2 * Eksternal file list
		 ***********/

		// Add external files list
		mTableExtFiles = new ExtTable();
		mTableExtFiles.getSelectionModel().addListSelectionListener(this);
		JScrollPane sp2 = new JScrollPane(mTableExtFiles);
		sp2.setBorder(BorderFactory.createLoweredBevelBorder());
		mTableExtFiles.setScrollPane(sp2);
		panel.add(sp2);

		// Set scrollpane size
		cns = layout.getConstraints(sp2);
		cns.setWidth(Spring.constant(300));
		cns.setConstraint(SpringLayout.SOUTH, Spring.constant(400));
		layout.putConstraint(SpringLayout.NORTH, sp2, 0, SpringLayout.NORTH, sp);
		layout.putConstraint(SpringLayout.EAST, sp2, 0, SpringLayout.EAST, panel);

		// Align mount point selection
		layout.putConstraint(SpringLayout.WEST, mComboBoxDrives, 0, SpringLayout.WEST, sp2);

		// Add buttons
		mBtnSelAllExt = new JButton(rsc.getString("selectAll"));
		mBtnSelAllExt.addActionListener(this);
		panel.add(mBtnSelAllExt);
		mBtnDeselAllExt = new JButton(rsc.getString("deselectAll"));
		mBtnDeselAllExt.addActionListener(this);
		panel.add(mBtnDeselAllExt);

		// Set buttonwidth to that used on other screens
		SpringLayoutHelper.makeSameWidth(layout,new Component[]{mBtnSelAllExt,mBtnDeselAllExt},2,144);

		// Place select and deselect buttons beneat the external files table
		layout.putConstraint(SpringLayout.EAST,mBtnDeselAllExt,0,SpringLayout.EAST,sp2);
		layout.putConstraint(SpringLayout.NORTH,mBtnDeselAllExt,SpringLayoutHelper.VERTSPACESPRING,SpringLayout.SOUTH,sp2);
		layout.putConstraint(SpringLayout.WEST,mBtnSelAllExt,0,SpringLayout.WEST,sp2);
		layout.putConstraint(SpringLayout.NORTH,mBtnSelAllExt,SpringLayoutHelper.VERTSPACESPRING,SpringLayout.SOUTH,sp2);

		// Enforce form vertical bottom size
		layout.putConstraint(SpringLayout.SOUTH, panel, 0, SpringLayout.SOUTH, mBtnSelAllLocal);
		return(panel);
	}

	/**
	 * Copies all selected fireworks from external disk to the fireworkstorage
	 */
	private void copyFromExternal()
	{
		Object res;
		Iterator<ExtFile> iter;
		// Only the iterator is taken under the lock; the loop below runs unlocked over the live
		// key set.
		synchronized (mExtSelection)
		{
			iter = mExtSelection.keySet().iterator();
		}

		while (iter.hasNext())
		{
			res = iter.next();
			if (res instanceof ExtFile)
			{
				ExtFile extfile = (ExtFile)res;

				try
				{
					// The imported flag makes each external file import at most once per mount,
					// even when it is selected again.
					if (!extfile.imported && extfile.file != null)
					{
						if (extfile.file.getName().endsWith(".xml"))
						{
							// Create a new firework to store the imported firework
							// A new storage entry is made from the header read at mount time, and
							// then filled from the same XML file.
							FireworkInterface newfwk = mFireworkStorage.add(extfile.fwk.getName(), extfile.fwk.getMode(), extfile.fwk.getTimer(), extfile.fwk.getFPS());

							newfwk.open(1024);
							XMLFirework.load(extfile.file, newfwk);
							mFireworkStorage.saveFirework(newfwk);
							newfwk.close();

							// Put object references to managing lists
							mImportedFireworks.put(newfwk, newfwk);

							// Flag as imported in order to prevent duplicates when
							// imported to internal disk
							extfile.imported = true;
						}
					}
				}
				catch (Exception e)
				{
					// Import errors are swallowed so one bad file does not stop the rest; they are
					// only printed in demo mode.
					if (GUI.DEMOMODE)
					{
						e.printStackTrace();
						System.out.println(e.getMessage());
					}
				}
			}
		}

		// Clear objects references to selection
		synchronized (mExtFiles)
		{
			mExtSelection.clear();
		}
		mBtnCopyFromExt.setEnabled(false);

		// Refresh tables
		mTableFireworks.refresh();
		mTableExtFiles.refresh();
	}

	/**
	 * Copies all selected fireworks from fireworkstorage to external disk
	 */
	private void copyToExternal()
	{
		Object res;

		Iterator<FireworkInterface> iter;
		synchronized (mMySelection)
		{
			iter = mMySelection.keySet().iterator();
		}

		while (iter.hasNext())
		{
			res = iter.next();
			// Fireworks imported from or already written to the current disk are skipped, which
			// stops the same firework being copied twice during one mount.
			if (res instanceof FireworkInterface && !mImportedFireworks.containsKey(res))
			{
				try
				{
					FireworkInterface fwk = (FireworkInterface)res;
					File oldFile = mFireworkStorage.getFileForFirework(fwk);
					if (oldFile != null)
					{
						if (oldFile.getName().endsWith(".xml"))
						{
							File newFile = new File(mCurrentMountPoint, oldFile.getName());

							// Get a filename not already taken
							if (newFile.exists())
							{
								// Store base filename
								String baseFName = oldFile.getName();

								// Get filename extension
								String fExt = ".xml";

								// Cut of filename extension
								baseFName = baseFName.substring(0, baseFName.length() - fExt.length());

								// Increment counter and get filename until unused filename is found
								int counter = 1;
								while (newFile.exists())
								{
									String newName = baseFName + Integer.toString(counter++) + fExt;
									newFile = new File(mCurrentMountPoint, newName);
								}
							}

							// Generate internal header fireworkobject from the real fireworkobject
							Firework fileFwk = new Firework(fwk.getName(), fwk.getMode(), fwk.getTimer(), fwk.getFPS());

							// Generate object reference
							ExtFile extfile = new ExtFile(fileFwk, newFile);
							// Marked as imported so this file cannot be imported back while the
							// drive stays mounted.
							extfile.imported = true;

							// Put object references to managing lists
							mImportedFireworks.put(fwk, fwk);

							// Create streams
							FileInputStream in = new FileInputStream(oldFile);
							FileOutputStream out = new FileOutputStream(newFile);

							// Get channels
							FileChannel inChannel = in.getChannel();
							FileChannel outChannel = out.getChannel();

							// Copy data
							inChannel.transferTo(0, oldFile.length(), outChannel);

							// Close the channels
							outChannel.close();
							inChannel.close();

							// Add new file to external files list, sorted by name
							if (mExtFiles.size() > 0
								&& mExtFiles.get(mExtFiles.size() - 1).fwk.getName().compareToIgnoreCase(fwk.getName()) > 0)
							{
								for (int x = 0; x < mExtFiles.size(); ++x)
								{
									if (mExtFiles.get(x).fwk.getName().compareToIgnoreCase(fwk.getName()) > 0)
									{
										mExtFiles.add(x, extfile);
										break;
									}
								}
							}
							else
							{
								mExtFiles.add(extfile);
							}
						}
					}
				}
				catch (Exception e)
				{ /* Eat the error and go for next file */
				}
			}
		}

		// Clear objects references to selection
		synchronized (mMySelection)
		{
			mMySelection.clear();
		}

		// Copy logdirectory from filesystem
		try
		{
			File syslogdir = new File(mCurrentMountPoint, "syslog");
			File logdir = new File(GUI.getHomeDir(), "logs");

			if (syslogdir.exists() && syslogdir.isDirectory() && logdir.exists() && logdir.isDirectory())
			{
				File[] logs = logdir.listFiles();
				for (int x = 0; x < logs.length; ++x)
				{
					try
					{
						File source = logs[x];
						File target = new File(mCurrentMountPoint + File.separator + "syslog", source.getName());

						if (!target.exists())
						{
							// Create streams
							FileInputStream in = new FileInputStream(source);
							FileOutputStream out = new FileOutputStream(target);

							// Get channels
							FileChannel inChannel = in.getChannel();
							FileChannel outChannel = out.getChannel();

							// Copy data
							inChannel.transferTo(0, source.length(), outChannel);

							// Close the channels
							outChannel.close();
							inChannel.close();
						}
					}
					catch (Exception e)
					{ /* Eat the error and go for next file */
					}
				}
			}
		}
		catch (Exception e)
		{
		}

		// Refresh tables
		mBtnCopyToExt.setEnabled(false);
		mTableExtFiles.refresh();
		mTableFireworks.refresh();
	}

	/**
	 * Resets the screen
	 */
	@Override
	public void doReset()
	{
	}

	/**
	 * Mounts the selected driveletter
	 */
	private boolean mountDrive(String mountpoint)
	{
		// Disable table
		mTableExtFiles.setEnabled(false);

		// Test empty?
		if (mountpoint == null || mountpoint.length() == 0)
			return(false);

		// Get drive
		String drive = mountpoint.trim();
		// A tab-separated suffix is cut off as in actionPerformed; trimming first means leading
		// whitespace cannot hide the tab.
		if (drive.indexOf('\t') > 0)
		{
			drive = drive.substring(0, drive.indexOf('\t'));
		}

		// Unmount existing drive
		if (mCurrentMountPoint != null)
		{
			mHAL.unmountPath(mCurrentMountPoint);
			mCurrentMountPoint = null;
		}

		// Clear old and reset 
		mExtFiles.clear();
		mExtSelection.clear();
		mImportedFireworks.clear();
		mBtnCopyFromExt.setEnabled(false);

		// Mount the new drive and get the mountpoint
		String newMountPoint = mHAL.mountExtDrive(drive);
		if (newMountPoint != null)
		{
			mCurrentMountPoint = newMountPoint;

			// Get files of mountpoint
			File[] files = (new File(mCurrentMountPoint)).listFiles();

			// Anything to show?
			if (files != null && files.length > 0)
			{
				synchronized (mExtFiles)
				{
					Object res = null;
					for (int x = 0; x < files.length; ++x)
					{
						try
						{
							// Skip hidden files and directories
							if (files[x].isHidden() || files[x].isDirectory())
								continue;

							// Only consider .xml files as fireworks
							if (!files[x].getName().endsWith(".xml"))
								continue;

							// Create fireworkobject
							Firework container = new Firework("", 0, 0, 0);
							container.open(4096);
							XMLFirework.load(files[x], container);

							// If no ignitions contained in file, skip it
							if (container.getNumIgnitions() > 0)
							{
								// Generate fireworkobject reference
								ExtFile extfile = new ExtFile(container, files[x]);

								// Add new file reference to external files list
								if (mExtFiles.size() > 0
									&& mExtFiles.get(mExtFiles.size() - 1).fwk.getName().compareToIgnoreCase(container.getName()) > 0)
								{
									for (int y = 0; y < mExtFiles.size(); y++)
									{
										res = mExtFiles.get(y);
										if (res instanceof ExtFile)
										{
											if (((ExtFile)res).fwk.getName().compareToIgnoreCase(container.getName()) > 0)
											{
												mExtFiles.add(y, extfile);
												break;
											}
										}
									}
								}
								else
								{
									mExtFiles.add(extfile);
								}
							}
							// Reached only when loading succeeds; if load throws, the container is
							// not closed here.
							container.close();
						}
						catch (Exception e)
						{
						}
					}
				}
			}

			// Enable table
			mTableExtFiles.setEnabled(true);

			// refresh tables
			mTableExtFiles.refresh();

			// Success !
			return(true);
		}
		return(false);
	}

	/**
	 * Sets the visibility of the screen
	 * 
	 * @param show True to display the screen
	 */
	@Override
	public void setVisible(boolean show)
	{
		if (show)
		{
			// Layout dropdown list
			List names = mHAL.getExtDrives();
			// The listener is detached while the combo is refilled and probed, so adding or
			// removing items does not start mounts from actionPerformed.
			mComboBoxDrives.removeActionListener(this);

			if (names != null && names.size() > 0)
			{
				// Remove old values and populate combobox with found values
				mComboBoxDrives.removeAllItems();
				for (int x = 0; x < names.size(); ++x)
				{
					mComboBoxDrives.addItem(names.get(x));
				}

				// Find first drive that mounts
				while (mComboBoxDrives.getItemCount() > 0 && !mountDrive((String)mComboBoxDrives.getItemAt(0)))
				{
					mComboBoxDrives.removeItemAt(0);
				}
			}

			// Enable or disable the drive combobox
			mComboBoxDrives.setEnabled(mComboBoxDrives.getItemCount() > 0);

			// Are there anything to show?
			if (mComboBoxDrives.getItemCount() == 0)
			{
				// Show the dialog from a separate thread after a short delay
				new Thread(new Runnable() {
					public void run()
					{
						ResourceBundle rsc = ResourceBundle.getBundle("FireCtrl", Locale.getDefault());
						String title = rsc.getString("fctrlExtDiskMountNoneFoundTitle");
						String msg = rsc.getString("fctrlExtDiskMountNoneFoundMsg");

						// Short delay before showing the dialog
						try
						{
							Thread.sleep(1000);
						}
						catch (Exception e)
						{
						}

						// display dialog
						GUI.getInstance().getDialog().showExclamation(title, msg, JOptionPane.DEFAULT_OPTION);

						// Return to the fireworks browser
						SwingUtilities.invokeLater(new Runnable() {
							public void run()
							{
								mHeaderPanel.setMenuState(HeaderPanel.MSTATE_FWK_BROWSE);
							}
						});
					}
				}).start();
			}
			else
			{
				// Reenable actionlistener on combobox
				mComboBoxDrives.addActionListener(this);
			}
		}

		// Show the screen
		super.setVisible(show);

		// Unmount drive and clear structures if screen disappears
		if (!show)
		{
			if (mCurrentMountPoint != null)
			{
				mHAL.unmountPath(mCurrentMountPoint);
				mCurrentMountPoint = null;
			}

			synchronized (mExtFiles)
			{
				mExtFiles.clear();
				mMySelection.clear();
				mExtSelection.clear();
				mImportedFireworks.clear();
				mBtnCopyFromExt.setEnabled(false);
				mBtnCopyToExt.setEnabled(false);
				mComboBoxDrives.removeAllItems();
				mComboBoxDrives.setEnabled(false);
			}
		}
	}

	/**
	 * Implementation of the {@link ListSelectionListener} interface
	 * 
	 * @param evt ListSelectionEvent - the list selection event
	 */
	public void valueChanged(ListSelectionEvent evt)
	{
		if (!evt.getValueIsAdjusting())
		{
		}
	}

	/**
	 * Simple object reference class to store references to files and fwk objects.
	 */
	class ExtFile
	{
		public FireworkInterface fwk;
		public File file;
		public boolean imported;

		private ExtFile(FireworkInterface fwk, File file)
		{
			this.fwk = fwk;
			this.file = file;
			imported = false;
		}
	}

	/**
	 * External files table model
	 */
	class ExtModel
		extends DefaultTableModel implements LocaleChangeListener
	{
		String[] COLUMNS = new String[2];

		/**
		 * Constructor
		 */
		private ExtModel()
		{
			updateColumnHeaders();
			PrefsHandler.getInstance().addLocaleChangeListener(this);
		}

		/**
		 * Implementation of the {@link LocaleChangeListener} interface
		 * 
		 * @param newLocale New locale
		 */
		public void localeChanged(Locale newLocale)
		{
			updateColumnHeaders();
		}

		/**
		 * Overriden to return number of columns {@link DefaultTableModel}
		 * 
		 * @return int - Number of table columns
		 */
		public int getColumnCount()
		{
			return(2);
		}

		/**
		 * Overriden to return proper columnname -
		 * {@link DefaultTableModel}
		 * 
		 * @param column int - column number
		 * 
		 * @return String - Name of column
		 */
		public String getColumnName(int column)
		{
			return(COLUMNS[column]);
		}

		/**
		 * overriden to return Number of table rows - {@link DefaultTableModel}
		 * 
		 * @return int - Number of table rows
		 */
		public int getRowCount()
		{
			synchronized(mExtFiles)
			{
				return(mExtFiles.size());
			}
		}

		/**
		 * Overriden to return proper value for column -
		 * {@link DefaultTableModel}
		 * 
		 * @param row int - row number
		 * @param column int - column number
		 * 
		 * @return Object - table data requested
		 */
		public Object getValueAt(int row, int column)
		{
			ExtFile extfile = null;
			synchronized (mExtFiles)
			{
				// The row is checked under the lock because the list can shrink between the row
				// count and this read.
				if (row >= getRowCount())
					return("");

				extfile = mExtFiles.get(row);
			}

			switch (column)
			{
				// Column -1 gives the row object itself rather than a display value.
				case -1:
				return(extfile);

				case 0:
				return("");

				case 1:
				return(extfile.fwk.getName());

				default:
				return("ERR!");
			}
		}

		/**
		 * Overriden to return cell editable - {@link DefaultTableModel}
		 * 
		 * @param row int - row number
		 * @param column int - column number
		 * 
		 * @return boolean - Flag marking editable cell
		 */
		public boolean isCellEditable(int row, int column)
		{
			return(false);
		}

		/**
		 * Update column header after localechange
		 */
		private void updateColumnHeaders()
		{
			COLUMNS[0] = " ";
			COLUMNS[1] = StringConstants.NAME;
		}
	}

	/**
	 * Table for showing external files
	 */
	class ExtTable
		extends BaseTable
	{
		private TableModelEvent mTableChangedEvent = null;

		/**
		 * Constructor
		 */
		private ExtTable()
		{
			super();
			setModel(new ExtModel());
			setRowHeight(32);
			setPreferredScrollableViewportSize(new Dimension(300, 300));
			setCellSelectionEnabled(false);
			setRowSelectionAllowed(false);

			// Initiate column properties
			TableColumnModel colmodel = getColumnModel();
			TableColumn column = colmodel.getColumn(0);
			column.setMaxWidth(32);
			column.setMinWidth(32);

			// Create instnace for table refresh table
			mTableChangedEvent = new TableModelEvent(getModel());
		}

		/**
		 * Implementation of the {@link BaseTable} interface
		 * 
		 * @param row int - row number
		 * @param column int - column number
		 * 
		 * @return int - table column cell alignment
		 */
		public int getCellAlignment(int row, int column)
		{
			return(column == 1 ? super.getCellAlignment(row, column) : SwingConstants.CENTER);
		}

		/**
		 * Implementation of the {@link BaseTable} interface
		 * 
		 * @param row int - row number
		 * @param column int - column number
		 * 
		 * @return TableCellRenderer - table cell renderer
		 */
		public TableCellRenderer getCellRenderer(int row, int column)
		{
			return(column == 1 ? mLeftRenderer : super.getCellRenderer(row, column));
		}

		/**
		 * Implementation of the {@link BaseTable} interface
		 * 
		 * @param row int - row number
		 * @param column int - column number
		 * 
		 * @return int - table column cell type
		 */
		public int getCellType(int row, int column)
		{
			// Column 0 uses cell type 4, the checkbox column whose value comes from
			// get/setBooleanValue.
			return(column > 0 ? super.getCellType(row, column) : 4);
		}

		/**
		 * Implementation of the {@link BaseTable} interface
		 * 
		 * @param row int - row number
		 * @param column int - column number
		 * 
		 * @return boolean - table cell editmode
		 */
		public boolean isCellEditable(int row, int column)
		{
			return(column == 0);
		}

		/**
		 * Implementation of the {@link BaseTable} interface
		 * 
		 * @param row int - row number
		 * @param column int - column number
		 * 
		 * @return boolean - Cell status
		 */
		public boolean getBooleanValue(int row, int column)
		{
			ExtFile extfile = null;
			synchronized (mExtFiles)
			{
				// The locks are always taken in the order mExtFiles then mExtSelection.
				synchronized (mExtSelection)
				{
					extfile = mExtFiles.get(row);
					if (extfile != null)
					{
						return(mExtSelection.get(extfile) != null);
					}

					return(false);
				}
			}
		}

		/**
		 * Implementation of the {@link BaseTable} interface
		 * 
		 * @param row int - row number
		 * @param column int - column number
		 * @param value boolean - new cell status
		 */
		public void setBooleanValue(int row, int column, boolean value)
		{
			ExtFile extfile = null;
			synchronized (mExtFiles)
			{
				synchronized (mExtSelection)
				{
					extfile = mExtFiles.get(row);
					if (extfile != null)
					{
						// Selecting an entry that is already selected, or any false value, removes
						// it, so a repeated true toggles it off.
						if (value && !mExtSelection.containsKey(extfile))
						{
							mExtSelection.put(extfile, extfile);
						}
						else
						{
							mExtSelection.remove(extfile);
						}
						mBtnCopyFromExt.setEnabled(mExtSelection.size() > 0 && mFireCtrl.hasFeatureWriteEnabled());
					}
				}
			}
		}

		/**
		 * Implementation of the {@link BaseTable} interface
		 */
		public void refresh()
		{
			tableChanged(mTableChangedEvent);
		}
	}

	/**
	 * Fireworks table model
	 */
	class FwkModel
		extends DefaultTableModel implements LocaleChangeListener
	{
		String[] COLUMNS = new String[2];

		/**
		 * Constructor
		 */
		private FwkModel()
		{
			updateColumnHeaders();
			PrefsHandler.getInstance().addLocaleChangeListener(this);
		}

		/**
		 * Implementation of the {@link LocaleChangeListener} interface
		 * 
		 * @param newLocale New locale
		 */
		public void localeChanged(Locale newLocale)
		{
			updateColumnHeaders();
		}

		/**
		 * Overriden to return number of columns {@link DefaultTableModel}
		 * 
		 * @return int - Number of table columns
		 */
		public int getColumnCount()
		{
			return(2);
		}

		/**
		 * Overriden to return proper columnname -
		 * {@link DefaultTableModel}
		 * 
		 * @param column int - column number
		 * 
		 * @return String - Name of column
		 */
		public String getColumnName(int column)
		{
			return(COLUMNS[column]);
		}

		/**
		 * overriden to return Number of table rows - {@link DefaultTableModel}
		 * 
		 * @return int - Number of table rows
		 */
		public int getRowCount()
		{
			return(mFireworkStorage.size());
		}

		/**
		 * Overriden to return proper value for column -
		 * {@link DefaultTableModel}
		 * 
		 * @param row int - row number
		 * @param column int - column number
		 * 
		 * @return Object - table data requested
		 */
		public Object getValueAt(int row, int column)
		{
			FireworkInterface fwk = mFireworkStorage.getAt(row);
			switch (column)
			{
				case -1:
				return(fwk);

				case 0:
				return("");

				case 1:
				return(fwk.getName());

				default:
				return("ERR!");
			}
		}

		/**
		 * Overriden to return cell editable - {@link DefaultTableModel}
		 * 
		 * @param row int - row number
		 * @param column int - column number
		 * 
		 * @return boolean - Flag marking editable cell
		 */
		public boolean isCellEditable(int row, int column)
		{
			return(false);
		}

		/**
		 * Update column header after localechange
		 */
		private void updateColumnHeaders()
		{
			COLUMNS[0] = " ";
			COLUMNS[1] = StringConstants.NAME;
		}
	}

	/**
	 * Table for showing fireworks
	 */
	class FwkTable
		extends BaseTable
	{
		private TableModelEvent mTableChangedEvent = null;

		/**
		 * Constructor
		 */
		private FwkTable()
		{
			super();
			setModel(new FwkModel());
			setRowHeight(32);
			setPreferredScrollableViewportSize(new Dimension(300, 300));
			setCellSelectionEnabled(false);
			setRowSelectionAllowed(false);

			// Initiate column properties
			TableColumnModel colmodel = getColumnModel();
			TableColumn column = colmodel.getColumn(0);
			column.setMaxWidth(32);
			column.setMinWidth(32);

			// Create instnace for table refresh table
			mTableChangedEvent = new TableModelEvent(getModel());
		}

		/**
		 * Implementation of the {@link BaseTable} interface
		 * 
		 * @param row int - row number
		 * @param column int - column number
		 * 
		 * @return int - table column cell alignment
		 */
		public int getCellAlignment(int row, int column)
		{
			return(column == 1 ? super.getCellAlignment(row, column) : SwingConstants.CENTER);
		}

		/**
		 * Implementation of the {@link BaseTable} interface
		 * 
		 * @param row int - row number
		 * @param column int - column number
		 * 
		 * @return TableCellRenderer - table cell renderer
		 */
		public TableCellRenderer getCellRenderer(int row, int column)
		{
			return(column == 1 ? mLeftRenderer : super.getCellRenderer(row, column));
		}

		/**
		 * Implementation of the {@link BaseTable} interface
		 * 
		 * @param row int - row number
		 * @param column int - column number
		 * 
		 * @return int - table column cell type
		 */
		public int getCellType(int row, int column)
		{
			return(column > 0 ? super.getCellType(row, column) : 4);
		}

		/**
		 * Implementation of the {@link BaseTable} interface
		 * 
		 * @param row int - row number
		 * @param column int - column number
		 * 
		 * @return boolean - table cell editmode
		 */
		public boolean isCellEditable(int row, int column)
		{
			return(column == 0);
		}

		/**
		 * Implementation of the {@link BaseTable} interface
		 * 
		 * @param row int - row number
		 * @param column int - column number
		 * 
		 * @return boolean - Cell status
		 */
		public boolean getBooleanValue(int row, int column)
		{
			FireworkInterface fwk = mFireworkStorage.getAt(row);
			if (fwk != null)
			{
				return(mMySelection.get(fwk) != null);
			}
			return(false);
		}

		/**
		 * Implementation of the {@link BaseTable} interface
		 * 
		 * @param row int - row number
		 * @param column int - column number
		 * @param value boolean - new cell status
		 */
		public void setBooleanValue(int row, int column, boolean value)
		{
			FireworkInterface fwk = mFireworkStorage.getAt(row);
			if (fwk != null)
			{
				synchronized (mMySelection)
				{
					// Same toggle rule as the external table: a true value on an entry that is
					// already selected removes it.
					if (value && !mMySelection.containsKey(fwk))
					{
						mMySelection.put(fwk, fwk);
					}
					else
					{
						mMySelection.remove(fwk);
					}
					mBtnCopyToExt.setEnabled(mMySelection.size() > 0 && mCurrentMountPoint != null);
				}
			}
		}

		/**
		 * Implementation of the {@link BaseTable} interface
		 */
		public void refresh()
		{
			tableChanged(mTableChangedEvent);
		}
	}

	/**
	 * Drivemountpoint combobox class
	 */
	protected class DriveCBRenderer
		extends DefaultListCellRenderer
	{
		/**
		 * Constructor
		 * 
		 * @param halign int - horizontal alignment of cell data
		 */
		protected DriveCBRenderer(int halign)
		{
			super();
			setText(" ");
			setHorizontalAlignment(halign);
		}

		/**
		 * Implementation of the {@link DefaultListCellRenderer} interface
		 * 
		 * @param list JList - reference to the JList
		 * @param value Object - the cellvalue
		 * @param index int - the cell index
		 * @param isSelected boolean - true if the cell has selection marking
		 * @param cellHasFocus boolean - true if the cell has the focus
		 * 
		 * @return Component - the cell renderer component
		 */
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			// The value is shown as given, including any tab-separated suffix.
			setText((String)value);
			setFont(sDriveFont);

			return(this);
		}
	}
}
