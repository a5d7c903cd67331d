package se.quamedex.firectrl.ui.screens;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import se.quamedex.firectrl.GUI;
import se.quamedex.firectrl.firework.FireworkIgnition;
import se.quamedex.firectrl.firework.FireworkInterface;
import se.quamedex.firectrl.firework.FireworkPod;
import se.quamedex.firectrl.firework.FireworkStorage;
import se.quamedex.firectrl.ui.HeaderPanel;
import se.quamedex.firectrl.ui.OnscreenKeyboard;
import se.quamedex.pyromgr.net.PMPacket;
import se.quamedex.pyromgr.net.PMPacketCloseFirework;
import se.quamedex.pyromgr.net.PMPacketGetFireworks;
import se.quamedex.pyromgr.net.PMPacketGetStock;
import se.quamedex.pyromgr.net.PMPacketLogin;
import se.quamedex.pyromgr.net.PMPacketOpenFirework;
import se.quamedex.pyromgr.net.PMProtocol;
import se.quamedex.util.ui.BaseTable;
import se.quamedex.util.ui.SpringLayoutHelper;
import se.quamedex.util.ui.StringConstants;

/**
 * The screen is its own button listener, its own document listener for the host and user fields,
 * and the HostnameVerifier handed to every HTTPS connection built by createConnection.
 */
public class FwkDownloadScreen extends AbstractScreen implements ActionListener, DocumentListener, HostnameVerifier {
	private JLabel mHostLabel;
	private JLabel mUserLabel;
	private JLabel mPassLabel;
	private JTextField mHostTF;
	private JTextField mUserTF;
	private JPasswordField mPassPF;
	private JButton mBtnOK;
	private JButton mBtnCancel;
	private JButton mBtnEditHost;
	private JButton mBtnEditUser;
	private JButton mBtnEditPass;
	private JRadioButton mRadioBtnLocal;
	private JRadioButton mRadioBtnOnline;
	private JButton mBtnDownload;
	private JButton mBtnCancelDL;
	private HeaderPanel mHeaderPanel;
	private FireworkStorage mFireworkStorage;
	private JPanel mLoginPanel;
	private JPanel mSelectionPanel;
	/**
	 * Created only in the Local branch of connectToServer; the Local branch of the download
	 * handler and handleTaskResult send packets through it.
	 */
	private FwkDownloadScreen.ServerConnector mConnector;
	private Thread mConnThread;
	/**
	 * Rows of the selection table; only entries whose panel type or format is 2 or 3 are appended,
	 * and the table model reads it under its own lock.
	 */
	private ArrayList<FwkDownloadScreen.PMGRFirework> mServerFireworks = new ArrayList<FwkDownloadScreen.PMGRFirework>(64);
	/**
	 * Built from the ticked rows when the selection panel's OK is pressed; set back to null by
	 * saveFireworksToStorage once the import is stored.
	 */
	private ArrayList<FwkDownloadScreen.PMGRFirework> mFwkDownloadQueue = null;
	/**
	 * Every listed script is recorded here by server id, including those not shown, so a script
	 * that appears again is neither duplicated nor enrolled later.
	 */
	private HashMap<Integer, FwkDownloadScreen.PMGRFirework> mServerFwkMap = new HashMap<Integer, FwkDownloadScreen.PMGRFirework>(64);
	/**
	 * Created lazily when the first cue with an effect arrives; both stock readers skip their work
	 * while it is null, so its presence decides whether stock is fetched.
	 */
	private HashMap<Integer, FwkDownloadScreen.PMGREffect> mEffectMap;
	/**
	 * Filled only by the socket path, in the same step that creates a new effect entry.
	 */
	private LinkedList<FwkDownloadScreen.PMGREffect> mEffectQueue;
	/**
	 * Pods by server key, created lazily by the first pod seen on either path and used to link
	 * ignitions to their pod.
	 */
	private HashMap<Integer, FwkDownloadScreen.PMGRPod> mPodMap;
	/**
	 * Pending replies keyed by packet sequence number; send registers an entry and
	 * handleTaskResult removes it when the result arrives.
	 */
	private HashMap<Integer, FwkDownloadScreen.DLTask> mTaskMap;
	/**
	 * Firework whose ignitions are being collected; the socket ignition handler appends to it, and
	 * handleTaskResult moves it along the queue.
	 */
	private PMGRFirework mDLFirework = null;
	private PMGRFwkTable mFwkTable = null;
	private JProgressBar mDownloadProgress = null;
	/**
	 * Cursor saved before a download starts; each end or failure path restores it and sets this
	 * back to null.
	 */
	private Cursor mStandardCursor = null;

	/**
	 * Sent as the User-Agent header of every request built by createConnection.
	 */
	private final String mUserAgent = "FireCtrl/0.9.7.121229-01 (Java/"+System.getProperty("java.runtime.version")+")";
	private String mServerAddress = null;
	private String mServerUser = null;
	private String mServerPass = null;
	/**
	 * Chooses the scheme for createConnection; it stays false outside sendLogin, so the script and
	 * stock requests go over plain http.
	 */
	private boolean mHTTPS = false;

	/**
	 * Both panels are built and placed by init before the screen is shown; storage is the
	 * destination of saveFireworksToStorage.
	 */
	protected FwkDownloadScreen(HeaderPanel headerPanel, FireworkStorage storage) {
		super(new SpringLayout());
		mHeaderPanel = headerPanel;
		mFireworkStorage = storage;
		init();
	}

	/**
	 * Dispatches on the event source. The three keyboard buttons open the onscreen keyboard from a
	 * new thread, so this handler returns at once, and the keyboard writes into the matching
	 * field.
	 */
	@Override
	public void actionPerformed(ActionEvent evt) {
		if (evt.getSource() == mBtnEditHost) {
			final ResourceBundle bundle = ResourceBundle.getBundle("FireCtrl", Locale.getDefault());
			final String title = bundle.getString("fctrlEnterPMGRHostName")+":";
			final JTextField targetTF = mHostTF;
			Thread thr = new Thread(new Runnable() {
				public void run() {
					GUI.getInstance().getDialog().showKeyboard(title, targetTF, OnscreenKeyboard.EDITHOSTADDRESS);
				}
			});
			thr.start();
		} else if (evt.getSource() == mBtnEditUser) {
			ResourceBundle bundle = ResourceBundle.getBundle("FireCtrl", Locale.getDefault());
			final String title = bundle.getString("fctrlEnterPMGRUserName")+":";
			final JTextField targetTF = mUserTF;
			Thread thr = new Thread(new Runnable() {
				public void run() {
					GUI.getInstance().getDialog().showKeyboard(title, targetTF, OnscreenKeyboard.EDITUSERNAME);
				}
			});
			thr.start();
		} else if (evt.getSource() == mBtnEditPass) {
			ResourceBundle bundle = ResourceBundle.getBundle("FireCtrl", Locale.getDefault());
			final String title = bundle.getString("fctrlEnterPMGRPassword")+":";
			final JPasswordField targetPF = mPassPF;
			Thread thr = new Thread(new Runnable() {
				public void run() {
					GUI.getInstance().getDialog().showKeyboard(title, targetPF, OnscreenKeyboard.EDITPASSWORD);
				}
			});
			thr.start();
		} else if (evt.getSource() == mBtnCancel || evt.getSource() == mBtnCancelDL) {
			mHeaderPanel.setMenuState(HeaderPanel.MSTATE_FWK_BROWSE);

			// Reset entry elements
			mHostTF.setText("");
			mUserTF.setText("");
			mPassPF.setText("");

			// Switch displayed panel
			mLoginPanel.setVisible(true);
			mSelectionPanel.setVisible(false);
		} else if (evt.getSource() == mBtnOK) {
			// The password is turned from its char array into a String because the login code on
			// both paths takes Strings.
			connectToServer(mHostTF.getText(), mUserTF.getText(), new String(mPassPF.getPassword()));
		} else if (evt.getSource() == mBtnDownload) {
			// The current cursor is stored so that whichever path ends the download can put it
			// back.
			mStandardCursor = GUI.getInstance().getCursor();
			GUI.getInstance().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

			// The queue keeps table order and holds only rows whose download flag was set through
			// the table's checkbox column.
			mFwkDownloadQueue = new ArrayList<FwkDownloadScreen.PMGRFirework>(mServerFireworks.size());

			int i;

			for (i=0; i<mServerFireworks.size(); i++) {
				if (mServerFireworks.get(i).download) {
					mFwkDownloadQueue.add(mServerFireworks.get(i));
				}
			}

			if (mFwkDownloadQueue.size() > 0) {
				mBtnDownload.setEnabled(false);
				// Local mode opens only the first queued firework here; handleTaskResult opens
				// each following one after the previous download task reports result 0.
				if (mRadioBtnLocal.isSelected()) {
					mDLFirework = mFwkDownloadQueue.get(0);
					mDLFirework.ignitions = new ArrayList<FwkDownloadScreen.PMGRIgnition>(512);
					try {
						// Passing this as owner makes send register a task, so the server's task
						// result for the open request reaches handleTaskResult.
						mConnector.send(new PMPacketOpenFirework(mDLFirework.key, true), this);
					} catch (IOException e) {
						GUI.getInstance().setCursor(mStandardCursor);
						mStandardCursor = null;
					}
				} else {

					// Online mode does its network work on a new thread, so the event dispatch
					// thread stays free; progress updates are posted back with invokeLater.
					Runnable task = new Runnable() {
						public void run() {
							final int queueSize = mFwkDownloadQueue.size();

							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									// One step more than the queue size leaves room for the stock
									// and save phase; with 3 queued fireworks the maximum is 4 and
									// the value reaches 3 after the last script.
									mDownloadProgress.setMaximum(queueSize+1);
								}
							});

							for (int i=0; i<queueSize; i++) {
								mDLFirework = mFwkDownloadQueue.get(i);
								mDLFirework.ignitions = new ArrayList<FwkDownloadScreen.PMGRIgnition>(512);
								getOnlineFirework(mDLFirework);
								// The flag is set even when getOnlineFirework returned early; such
								// a firework keeps an empty ignition list and
								// saveFireworksToStorage skips it.
								mDLFirework.downloaded = true;

								final int finali = i;
								SwingUtilities.invokeLater(new Runnable() {
									public void run() {
										mDownloadProgress.setValue(finali+1);
									}
								});
							}

							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									mDownloadProgress.setIndeterminate(true);
								}
							});

							// Stock is read after all scripts so that mEffectMap already holds
							// every effect the downloaded cues refer to, since getOnlineStock
							// updates only effects already in the map.
							getOnlineStock();
							saveFireworksToStorage(mFireworkStorage);
							GUI.getInstance().setCursor(mStandardCursor);
							mStandardCursor = null;
						}
					};
					Thread dlThread = new Thread(task, "Download Thread");
					dlThread.start();
				}
			} else {
				// Nothing was ticked, so only the cursor is restored; the button is normally
				// disabled in this state by setBooleanValue.
				GUI.getInstance().setCursor(mStandardCursor);
				mStandardCursor = null;
			}
		}
	}

	//
	// DocumentListener methods
	//
	@Override
	public void changedUpdate(DocumentEvent evt) {
		// Each of the three document callbacks re-evaluates the OK button, so typing, deleting and
		// attribute changes all keep it current.
		updateOKStatus();
	}

	@Override
	public void insertUpdate(DocumentEvent evt) {
		updateOKStatus();
	}

	@Override
	public void removeUpdate(DocumentEvent evt) {
		updateOKStatus();
	}

	/**
	 * OK is enabled only when both trimmed lengths are non-zero: the product is zero if either is
	 * zero, for example 5*0 = 0 disables it. The password may stay empty.
	 */
	private void updateOKStatus() {
		int hostLen = mHostTF.getText().trim().length();
		int userLen = mUserTF.getText().trim().length();
		mBtnOK.setEnabled(hostLen*userLen != 0);
	}

	/**
	 * Both panels are centred horizontally in an 800 by 600 area and placed a third of the way
	 * down, for example a 500 by 300 panel lands at x 150 and y 100; they share a position and
	 * only one is visible at a time.
	 */
	private void init() {
		SpringLayout layout = (SpringLayout) getLayout();
		SpringLayout.Constraints consts;

		mLoginPanel = createLoginPanel();
		add(mLoginPanel);
		consts = layout.getConstraints(mLoginPanel);
		consts.setX(Spring.constant((800-consts.getWidth().getValue())/2));
		consts.setY(Spring.constant((600-consts.getHeight().getValue())/3));

		mSelectionPanel = createSelectionPanel();
		mSelectionPanel.setVisible(false);
		add(mSelectionPanel);
		consts = layout.getConstraints(mSelectionPanel);
		consts.setX(Spring.constant((800-consts.getWidth().getValue())/2));
		consts.setY(Spring.constant((600-consts.getHeight().getValue())/3));

		// Setup the defaults
		mBtnOK.setEnabled(false);
	}


	/**
	 * Builds the mode selector, three label, field and keyboard-button rows, and OK and Cancel.
	 * Each row's top is set to the previous row's bottom plus the vertical spacing, using the
	 * rectangle returned by layoutHorizontally.
	 */
	private JPanel createLoginPanel() {
		SpringLayout layout = new SpringLayout();
		JPanel panel = new JPanel(layout);
		Component components[] = new Component[3];
		Rectangle rect;

		mRadioBtnLocal = new JRadioButton("Local", false);
		panel.add(mRadioBtnLocal);
		mRadioBtnOnline = new JRadioButton("Online", true);
		panel.add(mRadioBtnOnline);
		ButtonGroup btnGrpLR = new ButtonGroup();
		btnGrpLR.add(mRadioBtnLocal);
		btnGrpLR.add(mRadioBtnOnline);

		mHostLabel = new JLabel("Server:");
		mHostLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		panel.add(mHostLabel);

		mUserLabel = new JLabel("User:");
		mUserLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		panel.add(mUserLabel);

		mPassLabel = new JLabel("Pass:");
		mPassLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		panel.add(mPassLabel);

		components[0] = mRadioBtnLocal;
		components[1] = mRadioBtnOnline;
		SpringLayoutHelper.makeSameWidth(layout, components, 2);

		components[0] = mHostLabel;
		components[1] = mUserLabel;
		components[2] = mPassLabel;
		SpringLayoutHelper.makeSameWidth(layout, components, 3);

		mHostTF = new JTextField("");
		// Only the host and user fields carry this listener, so typing a password never changes
		// the OK state.
		mHostTF.getDocument().addDocumentListener(this);
		panel.add(mHostTF);
		mUserTF = new JTextField("");
		mUserTF.getDocument().addDocumentListener(this);
		panel.add(mUserTF);
		mPassPF = new JPasswordField("");
		// The password field gets the text field's height, so all three rows line up at the same
		// height.
		mPassPF.setPreferredSize(new Dimension(mPassPF.getPreferredSize().width, mUserTF.getPreferredSize().height));
		panel.add(mPassPF);

		components[0] = mHostTF;
		components[1] = mUserTF;
		components[2] = mPassPF;
		SpringLayoutHelper.makeSameWidth(layout, components, 3, 300);

		// The keyboard icon is loaded once and shared by all three edit buttons; if the resource
		// is missing, the buttons keep their empty text and no icon.
		URL imgURL = getClass().getClassLoader().getResource("se/quamedex/firectrl/rsrc/keyboard.png");
		ImageIcon icon = null;
		mBtnEditHost = new JButton("");
		mBtnEditHost.addActionListener(this);
		if (imgURL != null) { //image found
			icon = new ImageIcon(imgURL);
		}
		if (icon != null) { //image found
			mBtnEditHost.setIcon(icon);
		}
		panel.add(mBtnEditHost);
		mBtnEditUser = new JButton("");
		mBtnEditUser.addActionListener(this);
		if (icon != null) { //image found
			mBtnEditUser.setIcon(icon);
		}
		panel.add(mBtnEditUser);
		mBtnEditPass = new JButton("");
		mBtnEditPass.addActionListener(this);
		if (icon != null) { //image found
			mBtnEditPass.setIcon(icon);
		}
		panel.add(mBtnEditPass);

		components[0] = mBtnEditHost;
		components[1] = mBtnEditUser;
		components[2] = mBtnEditPass;
		SpringLayoutHelper.makeSameWidth(layout, components, 3, 40);

		// Online is laid out before Local in the top row, the reverse of the order used when
		// equalising their widths.
		components[0] = mRadioBtnOnline;
		components[1] = mRadioBtnLocal;

		rect = SpringLayoutHelper.layoutHorizontally(layout, components, 2, true);
		layout.getConstraints(mHostLabel).setY(Spring.sum(SpringLayoutHelper.VERTSPACESPRING, Spring.constant((int) rect.getMaxY())));

		components[0] = mHostLabel;
		components[1] = mHostTF;
		components[2] = mBtnEditHost;
		rect = SpringLayoutHelper.layoutHorizontally(layout, components, 3, true);
		layout.getConstraints(mUserLabel).setY(Spring.sum(SpringLayoutHelper.VERTSPACESPRING, Spring.constant((int) rect.getMaxY())));

		components[0] = mUserLabel;
		components[1] = mUserTF;
		components[2] = mBtnEditUser;
		rect = SpringLayoutHelper.layoutHorizontally(layout, components, 3, true);
		layout.getConstraints(mPassLabel).setY(Spring.sum(SpringLayoutHelper.VERTSPACESPRING, Spring.constant((int) rect.getMaxY())));

		components[0] = mPassLabel;
		components[1] = mPassPF;
		components[2] = mBtnEditPass;
		SpringLayoutHelper.layoutHorizontally(layout, components, 3, true);

		mBtnOK = new JButton(StringConstants.OK);
		mBtnOK.addActionListener(this);
		panel.add(mBtnOK);
		mBtnCancel = new JButton(StringConstants.CANCEL);
		mBtnCancel.addActionListener(this);
		panel.add(mBtnCancel);

		components[0] = mBtnOK;
		components[1] = mBtnCancel;
		SpringLayoutHelper.makeSameWidth(layout, components, 2, 100);

		// OK is right-aligned with the user field and placed under the password field; Cancel sits
		// to its left with the negative horizontal spacing.
		layout.putConstraint(SpringLayout.EAST, mBtnOK, 0, SpringLayout.EAST, mUserTF);
		layout.putConstraint(SpringLayout.NORTH, mBtnOK, SpringLayoutHelper.VERTSPACESPRING, SpringLayout.SOUTH, mPassPF);
		layout.putConstraint(SpringLayout.EAST, mBtnCancel, SpringLayoutHelper.HORZSPACESPRINGNEG, SpringLayout.WEST, mBtnOK);
		layout.putConstraint(SpringLayout.NORTH, mBtnCancel, 0, SpringLayout.NORTH, mBtnOK);

		// The panel's own size comes from OK's bottom and the host edit button's right edge plus
		// borders; init reads that size to centre the panel.
		layout.putConstraint(SpringLayout.SOUTH, panel, SpringLayoutHelper.VERTBORDERSPRING, SpringLayout.SOUTH, mBtnOK);
		layout.putConstraint(SpringLayout.EAST, panel, SpringLayoutHelper.HORZBORDERSPRING, SpringLayout.EAST, mBtnEditHost);

		return panel;
	}


	/**
	 * Holds the table in a scroll pane whose right and bottom edges are fixed at 750 and 400, the
	 * Download and Cancel buttons beneath it, and a progress bar filling the space to the left of
	 * Cancel.
	 */
	private JPanel createSelectionPanel() {
		SpringLayout layout = new SpringLayout();
		JPanel panel = new JPanel(layout);

		mFwkTable = new PMGRFwkTable();
		JScrollPane spane = new JScrollPane(mFwkTable);
		spane.setBorder(BorderFactory.createLoweredBevelBorder());
		panel.add(spane);

		SpringLayout.Constraints consts = layout.getConstraints(spane);
		consts.setConstraint(SpringLayout.EAST, Spring.constant(750));
		consts.setConstraint(SpringLayout.SOUTH, Spring.constant(400));

		mBtnDownload = new JButton(StringConstants.OK);
		// Stays disabled until a row is ticked; setBooleanValue enables it and disables it again
		// when the last tick is removed.
		mBtnDownload.setEnabled(false);
		mBtnDownload.addActionListener(this);
		panel.add(mBtnDownload);
		mBtnCancelDL = new JButton(StringConstants.CANCEL);
		mBtnCancelDL.addActionListener(this);
		panel.add(mBtnCancelDL);

		mDownloadProgress = new JProgressBar();
		panel.add(mDownloadProgress);

		Component components[] = new Component[2];
		components[0] = mBtnDownload;
		components[1] = mBtnCancelDL;

		SpringLayoutHelper.makeSameWidth(layout, components, 2, 100);

		layout.putConstraint(SpringLayout.EAST, mBtnDownload, 0, SpringLayout.EAST, spane);
		layout.putConstraint(SpringLayout.NORTH, mBtnDownload, SpringLayoutHelper.VERTSPACESPRING, SpringLayout.SOUTH, spane);
		layout.putConstraint(SpringLayout.EAST, mBtnCancelDL, SpringLayoutHelper.HORZSPACESPRINGNEG, SpringLayout.WEST, mBtnDownload);
		layout.putConstraint(SpringLayout.NORTH, mBtnCancelDL, 0, SpringLayout.NORTH, mBtnDownload);

		layout.putConstraint(SpringLayout.WEST, mDownloadProgress, 0, SpringLayout.WEST, spane);
		// The bar stretches from the scroll pane's left edge to 18 pixels short of the Cancel
		// button.
		layout.putConstraint(SpringLayout.EAST, mDownloadProgress, -18, SpringLayout.WEST, mBtnCancelDL);
		// Vertically center the progress bar against the buttons
		int progressY = (layout.getConstraints(mBtnCancelDL).getHeight().getValue()-
						 layout.getConstraints(mDownloadProgress).getHeight().getValue())/2;
		// The offset is half the height difference, for example a 30 pixel button and a 14 pixel
		// bar give 8 pixels.
		layout.putConstraint(SpringLayout.NORTH, mDownloadProgress, progressY, SpringLayout.NORTH, mBtnCancelDL);

		layout.putConstraint(SpringLayout.SOUTH, panel, SpringLayoutHelper.VERTBORDERSPRING, SpringLayout.SOUTH, mBtnDownload);
		layout.putConstraint(SpringLayout.EAST, panel, SpringLayoutHelper.HORZBORDERSPRING, SpringLayout.EAST, spane);

		return panel;
	}


	/**
	 * 
	 * @param host
	 * @param user
	 * @param pass
	 */
	private void connectToServer(final String host, final String user, final String pass) {
		// Local mode hands the credentials to a new ServerConnector on its own thread and returns;
		// the rest of the method is the web login and listing.
		if (mRadioBtnLocal.isSelected()) {
			mConnector = new FwkDownloadScreen.ServerConnector(host, user, pass);
			mConnThread = new Thread(mConnector);
			mConnThread.start();
			return;
		}
		// The address and credentials are stored before the thread hop, so sendLogin and
		// createConnection read them from the fields on the worker thread.
		mServerAddress = host;
		mServerUser = user;
		mServerPass = pass;
		// Web access is done off the event dispatch thread
		if (SwingUtilities.isEventDispatchThread()) {
			// On the event dispatch thread the method re-runs itself on a new thread with the same
			// arguments; that second call is not on the dispatch thread and continues past this
			// check.
			Runnable task = new Runnable() {
				public void run() {
					connectToServer(host, user, pass);
				}
			};
			Thread conThread = new Thread(task, "Web Connect Thread");
			conThread.start();
			return;
		}
		// A process-wide cookie handler is installed before the login, so cookies set by the login
		// response are sent with the later script and stock requests to the same host.
		CookieHandler.setDefault(new MyCookieHandler());

		Cursor oldCursor = GUI.getInstance().getCursor();
		GUI.getInstance().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		// sendLogin reports success only for a 302 response; the wait cursor covers the blocking
		// request.
		boolean loggedIn = sendLogin();
		GUI.getInstance().setCursor(oldCursor);

		if (!loggedIn) {
			ResourceBundle bundle = ResourceBundle.getBundle("FireCtrl", Locale.getDefault());
			String title = bundle.getString("fctrlPMGRConnFailTitle");
			String msg = bundle.getString("fctrlPMGRLoginFailure");

			int res = GUI.getInstance().getDialog().showExclamation(title, msg);
			// On a failed login, Cancel clears all fields and returns to browsing, while any other
			// answer keeps the host and clears only user and password for a retry.
			if (res == JOptionPane.CANCEL_OPTION) {
				mHeaderPanel.setMenuState(HeaderPanel.MSTATE_FWK_BROWSE);

				// Reset entry elements
				mHostTF.setText("");
				mUserTF.setText("");
				mPassPF.setText("");
			} else {
				mUserTF.setText("");
				mPassPF.setText("");
			}
		} else {
			// The selection panel is shown before the list is fetched, and rows appear as entries
			// are parsed.
			mLoginPanel.setVisible(false);
			mSelectionPanel.setVisible(true);

			String uri = "/scripts/json";

			InputStream is = null;
			InputStreamReader isr = null;

			JSONObject jdoc = null;
			JSONObject jObj = null;
			JSONArray jArr = null;
			PMGRFirework fwk;
			int i;

			try {
				// The connection is built with connect set to false and then connected here, so
				// the null returns of createConnection's connect step do not apply.
				HttpURLConnection conn = createConnection("GET", uri, false);
				conn.connect();

				try {
					// Reading the response code sends the request; its value is not checked.
					conn.getResponseCode();

					is = conn.getInputStream();
					// Waits in 100 ms steps, up to 50 of them or about 5 seconds, for data to
					// become available, and proceeds to parse either way; any failure up to the
					// parse returns and leaves the table empty.
					for (i=0; i < 50  &&  is.available() <= 0; i++) { // 5 sec timeout
						try { Thread.sleep(100); } catch (Exception e) {}
					}

					isr = new InputStreamReader(is, "UTF-8");
					jdoc = new JSONObject(new JSONTokener(isr));
				} catch (Exception e) {
					return;
				}

				// Expected shape is {"scripts":{"array":[...]}}, with each entry carrying id and
				// name plus optional paneltype, modified and note.
				jObj = jdoc.getJSONObject("scripts");
				jArr = jObj.getJSONArray("array");

				int num = jArr.length();
				int fKey, panelType;
				for (i=0; i<num; i++) {
					jObj = jArr.getJSONObject(i);
					fKey = jObj.getInt("id");

					boolean enroll = false;
					fwk = mServerFwkMap.get(fKey);
					// Only an id not yet in mServerFwkMap is enrolled, so a repeated id keeps its
					// first entry and adds no second row.
					if (fwk == null) {
						fwk = new PMGRFirework(fKey, jObj.getString("name"));
						mServerFwkMap.put(fKey, fwk);
						enroll = true;
					}

					// A missing paneltype becomes -1, so such scripts are recorded in the map but
					// never shown; only types 2 and 3 become rows.
					panelType = jObj.has("paneltype")? jObj.getInt("paneltype") : -1;
					if (enroll  &&  (panelType == 2 || panelType == 3)) {
						fwk.modified = jObj.optInt("modified", 0);
						fwk.note = jObj.optString("note");
						mServerFireworks.add(fwk);
						mFwkTable.refresh();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Shorthand for a GET that connects before returning.
	 */
	public HttpURLConnection createConnection(String uri) throws IOException {
		return createConnection("GET", uri, true);
	}

	/**
	 * Builds a URL from the scheme chosen by mHTTPS, the stored server address and the given path.
	 * It returns null for a malformed URL or for a connect that fails with one of the three caught
	 * network errors; other IOExceptions reach the caller. With connect set to false the
	 * connection comes back unopened, so a caller can still write a request body.
	 */
	public HttpURLConnection createConnection(String method, String uri, boolean connect) throws IOException {
		try {
			HttpURLConnection conn = null;
			URL url;

			String urlProtocol = mHTTPS? "https" : "http";

			url = new URL(urlProtocol, mServerAddress, uri);
			conn = (HttpURLConnection) url.openConnection();

			if (mHTTPS) {
				HttpsURLConnection https = (HttpsURLConnection) conn;
				// Every HTTPS connection uses this screen's verify method.
				https.setHostnameVerifier(this);
			}

			conn.setRequestMethod(method);
			// POST requests are sent as form data and enabled for output; other methods send no
			// body.
			if (method.compareTo("POST")==0) {
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				conn.setDoOutput(true);
			}

			conn.setRequestProperty("User-Agent", mUserAgent);

			if (!connect) {
				return conn;
			}

			try {
				conn.connect();
			} catch (ConnectException ex) {
				ex.getMessage();
				return null;
			} catch (UnknownHostException ex) {
				ex.getMessage();
				return null;
			} catch (NoRouteToHostException ex) {
				ex.getMessage();
				return null;
			}

			return conn;
		} catch (MalformedURLException e) {
			System.err.println("Malformed URL Exception: "+e.getMessage());
			e.printStackTrace();
			return null;
		}
	}

	
	/**
	 * Fetches one script, for example key 42 from "/scripts/42/json". Pods under each "pos" entry
	 * go into mPodMap, and cues with a positive pod key become ignitions appended to
	 * fwk.ignitions. Any exception ends the method and keeps whatever was appended so far.
	 */
	private void getOnlineFirework(PMGRFirework fwk) {
		String uri = "/scripts/"+Integer.toString(fwk.key)+"/json";
		InputStream is = null;
		InputStreamReader isr = null;

		JSONObject jdoc = null;
		JSONObject jScript = null;
		JSONObject jObj = null;
		JSONArray jArr = null;
		JSONArray jPArr = null;
		PMGRPod pod;
		PMGREffect effect;
		PMGRIgnition fIgn;
		int i, k, pKey, eKey, count;

		try {
			HttpURLConnection conn = createConnection("GET", uri, true);

			// A failed connect leaves the firework's ignition list empty, so the save step skips
			// it.
			if (conn == null) {
				return;
			}
			try {
				int rc = conn.getResponseCode();

				// Only 200 provides the body, and codes of 400 and above return at once.
				if (rc == 200) {
					is = conn.getInputStream();
				} else if (rc >= 400) {
					return;
				}
				isr = new InputStreamReader(is, "UTF-8");
				jdoc = new JSONObject(new JSONTokener(isr));
			} catch (Exception e) {
				return;
			}

			// The script object must contain a "pos" array, whose entries may each carry a "pods"
			// array.
			jScript = jdoc.getJSONObject("script");
			jArr = jScript.getJSONArray("pos");

			int num = jArr.length();
			for (k=0; k<num; k++) {
				jObj = jArr.getJSONObject(k);
				jPArr = jObj.optJSONArray("pods");
				if (jPArr != null) {
					if (mPodMap == null) {
						mPodMap = new HashMap<Integer, PMGRPod>(512);
					}
					count = jPArr.length();
					for (i=0; i<count; i++) {
						jObj = jPArr.getJSONObject(i);
						pKey = jObj.getInt("id");
						pod = mPodMap.get(pKey);
						// A pod key is stored the first time it is seen; later entries with the
						// same key do not change its addr or note.
						if (pod == null) {
							pod = new PMGRPod(pKey);
							pod.chan = jObj.optInt("addr");
							pod.note = jObj.optString("note");
							mPodMap.put(pKey, pod);
						}
					}
				}
			}
			
			jPArr = jScript.optJSONArray("cues");
			count = jPArr != null  ?  jPArr.length() : 0;

			// A script with no cues ends with numigns 0 and an empty list, which
			// saveFireworksToStorage skips.
			if (jPArr == null  || jPArr.length() == 0) {
				fwk.numigns = 0;
				return;
			}

			for (i=0; i<count; i++) {
				jObj = jPArr.getJSONObject(i);
				pKey = jObj.optInt("pd");

				// optInt gives 0 for a missing "pd", so cues without a pod key, or with zero or a
				// negative value, are dropped.
				if (pKey > 0) {
					fIgn = new PMGRIgnition(jObj.getInt("id"));
					
					// Is there a pod for this ignition already?
					fIgn.pod = mPodMap != null? mPodMap.get(pKey) : null;
					// The pod link is null when the cue names a pod key that no "pods" entry
					// listed.
					fIgn.podidx = jObj.optInt("px");
					
					fIgn.time = jObj.optInt("t", 0);
					// The note falls back from "n" to "note" and then to an empty string.
					fIgn.note = jObj.optString("n", jObj.optString("note", ""));
					fIgn.ignpf = jObj.optBoolean("ignpf", false);

					// Effects are shared by key across all downloaded fireworks; only the key is
					// known here, and the other effect fields come from the stock request.
					if (jObj.has("e")) {
						if (mEffectMap == null) {
							mEffectMap = new HashMap<Integer, PMGREffect>(512);
						}
						eKey = jObj.getInt("e");
						effect = mEffectMap.get(eKey);
						if (effect == null) {
							effect = new PMGREffect(eKey);
							mEffectMap.put(eKey, effect);
						}
						fIgn.effect = effect;
					}
					// Without an effect, or when the cue ignores prefire, the ignition time is
					// final now; otherwise intime stays -1 until saveFireworksToStorage subtracts
					// the effect's prefire.
					if (fIgn.effect == null  ||  fIgn.ignpf) {
						fIgn.intime = fIgn.time;
					}
					fwk.ignitions.add(fIgn);
				}
			}
			// The count covers only the cues kept above, which fwk.open receives during saving.
			fwk.numigns = fwk.ignitions.size();
		} catch (Exception e) {
			return;
		}
	}


	/**
	 * Reads {"stock":{"effects":[...]}} and updates only effects already in mEffectMap; unknown
	 * ids are skipped and errors end the method silently.
	 */
	private void getOnlineStock() {
		if (mEffectMap == null || mEffectMap.isEmpty()) {
			// No point in trying to read stock over the web unless there
			// is a list of effects already fetched.
			return;
		}

		String uri = "/stock/json";
		InputStream is = null;
		InputStreamReader isr = null;

		JSONObject jdoc = null;
		JSONObject jObj = null;
		JSONArray jArr = null;
		PMGREffect effect;
		int k, eKey;

		try {
			HttpURLConnection conn = createConnection("GET", uri, true);

			if (conn != null) {
				try {
					int rc = conn.getResponseCode();

					if (rc == 200) {
						is = conn.getInputStream();
					}
				} catch (Exception e) {
					return;
				}
			}
			try {
				isr = new InputStreamReader(is, "UTF-8");
				jdoc = new JSONObject(new JSONTokener(isr));
			} catch (Exception e) {
				return;
			}

			jObj = jdoc.getJSONObject("stock");
			jArr = jObj.getJSONArray("effects");

			int num = jArr.length();
			for (k=0; k<num; k++) {
				jObj = jArr.getJSONObject(k);
				eKey = jObj.getInt("id");
				effect = mEffectMap.get(eKey);
				if (effect != null) { // ignore if not in map
					// Missing duration and prefire become 0 here, replacing the -1 a new effect
					// starts with; with prefire 0, intime equals the cue time when saved.
					effect.duration = jObj.optInt("duration", 0);
					effect.prefire = jObj.optInt("prefire", 0);
					effect.name = jObj.optString("name");
					effect.note = jObj.optString("note");
					// Only a category of exactly 0x1000 marks the effect as a relay; saving gives
					// relay ignitions an explicit duration.
					effect.relay = jObj.optInt("category", 0) == 0x1000;
				}
			}
		} catch (Exception e) {
			return;
		}
	}


	/**
	 * Posts user, pass and a client version as form data to /login.php and returns true only for a
	 * 302 response. Any other code, or an IOException while writing or reading the response, gives
	 * false; other exceptions are rethrown unchecked.
	 */
	private boolean sendLogin() {
		BufferedWriter wr = null;

		try {
			HttpURLConnection conn = null;

			String uri = "/login.php";
			// The HTTPS flag is forced on only while the connection is built and restored before
			// any return, so later requests keep their own scheme.
			boolean tempHTTPS = mHTTPS;

			// The login is always sent over HTTPS
			mHTTPS = true;

			conn = createConnection("POST", uri, false);

			mHTTPS = tempHTTPS;

			if (conn == null) {
				return false;
			}
			
			conn.setDoOutput(true);

			// URLEncoder escapes spaces and symbols, for example "a b&c" becomes "a+b%26c", so the
			// values cannot break the form fields.
			String data = "user=" + URLEncoder.encode(mServerUser, "UTF-8");
			data += "&pass=" + URLEncoder.encode(mServerPass, "UTF-8");
			data += "&pmgr=" + URLEncoder.encode("0.9.7.121229-01", "UTF-8");

			// The encoded form is pure ASCII, so the default-charset byte count equals the UTF-8
			// length written below, which fixed-length streaming requires to match exactly.
			int clen = data.getBytes().length;
			conn.setFixedLengthStreamingMode(clen);

			try {
				// Create the form content
				wr = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
				wr.write(data);
				wr.flush();

				if (conn.getResponseCode() == 302) {
					return true;
				} else {
					return false;
				}
			} catch (IOException e) {
				if (wr != null) {
					wr.close();
				}
				return false;
			}
		} catch (Exception e) {
			// Failures outside the write, such as an unsupported encoding, are printed and
			// rethrown unchecked; the finally block still closes the writer.
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			if (wr != null) {
				try { wr.close(); } catch (Exception ex) { }
			}
		}
	}

	/**
	 * For each queued firework that has ignitions, creates a storage entry in semi mode with
	 * internal timer at 25 fps, opens it for numigns cues, adds its pods and ignitions, saves and
	 * closes it. It then restores the cursor, resets the form to the login panel and clears the
	 * shared collections so the next import starts empty.
	 */
	private void saveFireworksToStorage(FireworkStorage storage) {
		int i, j;
		FireworkInterface fwk;
		FireworkIgnition ign;
		FireworkPod pod;
		PMGRIgnition fwIgn;
		PMGRFirework fwFw;
		for (i=0; i<mFwkDownloadQueue.size(); i++) {
			fwFw = mFwkDownloadQueue.get(i);
			if (fwFw == null  ||  fwFw.ignitions == null  ||  fwFw.ignitions.size() == 0) {
				continue;
			}
			fwk = storage.add(fwFw.name, FireworkInterface.MODE_SEMI, FireworkInterface.TIMER_INTERNAL, FireworkInterface.FPS_25);
			// open must come before the pods and ignitions are added, and close follows
			// saveFirework.
			fwk.open(fwFw.numigns);
			for (j=0; j<fwFw.ignitions.size(); j++) {
				fwIgn = fwFw.ignitions.get(j);
				if (fwIgn == null) {
					continue;
				}

				// Apply the effect's prefire
				if (fwIgn.effect != null  &&  !fwIgn.ignpf  &&  fwIgn.effect.prefire >= 0) {
					// Example: a cue at time 5000 with an effect prefire of 1500 is stored with
					// intime 3500. An effect whose prefire is still -1 skips this, so intime keeps
					// -1 and the warning below is printed.
					fwIgn.intime = fwIgn.time - fwIgn.effect.prefire;
				}
				
				// Is there a pod matching this channel in the current firework? A cue whose pod is
				// unknown is kept without a pod.
				pod = fwIgn.pod != null? fwk.getPod(fwIgn.pod.chan) : null;
				// Pods are matched by channel rather than server key, so two server pods on the
				// same channel share one FireworkPod; a new one is added the first time a channel
				// is seen.
				if (pod == null  &&  fwIgn.pod != null) {
					pod = new FireworkPod(fwIgn.pod.chan);
					fwk.add(pod);
				}

				if (fwIgn.intime < 0) {
					System.out.println("bad intime!");
				}

				// An ignition is skipped when its pod already has one at the same output index and
				// time in part 1; ignitions without a pod are added every time.
				if (pod == null  ||  !pod.hasIgnitionAtTimeInPart(fwIgn.podidx, fwIgn.intime, 1)) {
					ign = new FireworkIgnition(fwk, FireworkInterface.CUE_AUTO, 1, fwIgn.intime, pod, fwIgn.podidx, fwIgn.note);

					if (fwIgn.effect != null  &&  fwIgn.effect.relay) {
						// Relay durations are milliseconds on the server and seconds here, for
						// example 2500 becomes 2.5.
						ign.setDuration(fwIgn.effect.duration/1000.0);
						ign.setUsingDuration(true);
					}

					fwk.add(ign);
				}
			}
			storage.saveFirework(fwk);
			fwk.close();
		}
		
		// The form reset matches the Cancel button, so the screen is ready for a new login.
		GUI.getInstance().setCursor(mStandardCursor);
		mStandardCursor = null;

		mHeaderPanel.setMenuState(HeaderPanel.MSTATE_FWK_BROWSE);

		// Reset entry elements
		mHostTF.setText("");
		mUserTF.setText("");
		mPassPF.setText("");

		// Switch displayed panel
		mSelectionPanel.setVisible(false);
		mLoginPanel.setVisible(true);
		
		// The queue is dropped and the maps emptied; clearing mServerFwkMap lets the next listing
		// enroll the same ids again.
		if (mFwkDownloadQueue != null) {
			mFwkDownloadQueue.clear();
			mFwkDownloadQueue = null;
		}
		if (mServerFireworks != null) {
			mServerFireworks.clear();
		}
		if (mServerFwkMap != null) {
			mServerFwkMap.clear();
		}
		if (mPodMap != null) {
			mPodMap.clear();
			mPodMap = null;
		}
		if (mEffectMap != null) {
			mEffectMap.clear();
			mEffectMap = null;
		}
		if (mEffectQueue != null) {
			mEffectQueue.clear();
			mEffectQueue = null;
		}
		if (mTaskMap != null) {
			mTaskMap.clear();
		}
	}


	/**
	 * Only passes visibility through to the base screen.
	 */
	@Override
	public void setVisible(boolean visib) {
		super.setVisible(visib);
	}


	/**
	 * Hostname checking is left to the JVM's default HostnameVerifier.
	 */
	@Override
	public boolean verify(String hostname, SSLSession session) {
		return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
	}


	/**
	 * PMGRFwkTable
	 */
	public class PMGRFwkTable extends BaseTable {

		/**
		 * Short date and time formats for the Modified column; mDate below is reused for each
		 * formatted value.
		 */
		private DateFormat mDateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
		private DateFormat mTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
		/**
		 * A single whole-table event, reused by refresh, makes the table re-read every row from
		 * mServerFireworks.
		 */
		private TableModelEvent mTableChangedEvent = null;
		private DefaultTableCellRenderer mLeftRenderer = new DefaultTableCellRenderer();
		private DefaultTableCellRenderer mCenterRenderer = new DefaultTableCellRenderer();
		private Date mDate = new Date();
		
		/**
		 * Rows are 32 pixels high, selection is one row at a time, the tick column is capped at 32
		 * pixels and the Modified column is fixed at 120.
		 */
		public PMGRFwkTable() {
			setModel(new Model());
			setRowHeight(32);

			setPreferredScrollableViewportSize(new Dimension(700, 375));
			setCellSelectionEnabled(false);
			setRowSelectionAllowed(true);
			setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

			mLeftRenderer.setHorizontalAlignment(SwingConstants.LEFT);
			mCenterRenderer.setHorizontalAlignment(SwingConstants.CENTER);

			TableColumnModel tcm = getColumnModel();

			TableColumn tc = null;
			tc = tcm.getColumn(0);
			tc.setMaxWidth(32);
			tc = tcm.getColumn(2);
			tc.setMaxWidth(120);
			tc.setMinWidth(120);

			mTableChangedEvent = new TableModelEvent(getModel());
		}


		/**
		 * Both storage callbacks schedule a refresh with a 200 argument and do not look at the
		 * firework passed in.
		 */
		public void fireworkAdded(int fwid, FireworkInterface fw) {
			refresh(200);
		}

		
		public void fireworkDeleted(FireworkInterface fw) {
			refresh(200);
		}

		
		/**
		 * The tick column reads the row's download flag, taking the row under the list's lock.
		 */
		public boolean getBooleanValue(int row, int column) {
			boolean val = false;
			PMGRFirework fw = null;
			synchronized(mServerFireworks) {
				fw = mServerFireworks.get(row);
			}
			if (fw != null) {
				val = fw.download;
			}
			return val;
		}
		
		
		/**
		 * Ticking enables Download at once; unticking scans every row and leaves Download enabled
		 * only if some other row is still ticked, for example unticking the only ticked row of
		 * three disables it.
		 */
		public void setBooleanValue(int row, int column, boolean value) {
			PMGRFirework fw = null;
			synchronized(mServerFireworks) {
				fw = mServerFireworks.get(row);
				if (fw != null) {
					fw.download = value;
					if (!value) {
						boolean none = true;
						int u;
						for (u=0; u<mServerFireworks.size(); u++) {
							if (mServerFireworks.get(u).download) {
								none = false;
								break;
							}
						}
						mBtnDownload.setEnabled(!none);
					} else {
						mBtnDownload.setEnabled(true);
					}
				}
			}
		}

		
		/**
		 * Column 0 is the only editable column for the table itself, while the model reports none
		 * editable.
		 */
		public boolean isCellEditable(int row, int column) {
			return column == 0;
		}

		
		/**
		 * Ignored, so edits never reach the model; the tick state lives in the download flag set
		 * by setBooleanValue.
		 */
		public void setValueAt(Object aValue, int row, int column) {
			// No editing here
		}
		
		/**
		 * Column 0, the tick column, is centred and the others keep the base alignment.
		 */
		@Override
		public int getCellAlignment(int r, int c) {
			return c > 0 ?  super.getCellAlignment(r, c) : SwingConstants.CENTER;
		}
		
		/**
		 * Columns 2 and 3 use the centred renderer and column 1 the left one; other columns fall
		 * back to the base renderer.
		 */
		@Override
		public TableCellRenderer getCellRenderer(int r, int c) {
			if (c > 1  &&  c < 4) {
				return mCenterRenderer;
			} else if (c == 1  ||  c == 4) {
				return mLeftRenderer;
			}
			return super.getCellRenderer(r, c);
		}

		/**
		 * Column 0 reports cell type 4 and the others keep the base type.
		 */
		@Override
		public int getCellType(int r, int c) {
			return c > 0 ?  super.getCellType(r, c) : 4;
		}


		public FireworkInterface getSelectedFirework() {
			int index = getSelectedRow();
			return (index >= 0? mFireworkStorage.getAt(index):null);
		}


		/**
		 * Fires the shared whole-table event; the list-filling code calls this after each appended
		 * row.
		 */
		@Override
		public void refresh() {
			tableChanged(mTableChangedEvent);
		}


		/**
		 * Four columns (tick, name, modified, note), with rows read straight from mServerFireworks
		 * under its lock.
		 */
		class Model extends DefaultTableModel {
			String[] COLUMNS;
			
			private Model() {
				COLUMNS = new String[4];
				updateColumnHeaders();
			}
			
			public int getColumnCount() {
				return COLUMNS.length;
			}

			public String getColumnName(int column) {
				return COLUMNS[column];
			}

			public int getRowCount() {
				synchronized (mServerFireworks) {
					return mServerFireworks.size();
				}
			}

			public Object getValueAt(int row, int column) {
				PMGRFirework firework = null;
				synchronized(mServerFireworks) {
					firework = mServerFireworks.get(row);
				}
				switch (column) {
					case 0: return ""; // Buttons
					case 1: return firework.name;
					case 2:
						// Seconds are widened to long before multiplying, since for example
						// 1,700,000,000 times 1000 would overflow an int.
						long ms = ((long) firework.modified)*1000;
						if (firework.modified == -1) {
							return "";
						} else {
							TimeZone tzone = TimeZone.getDefault();

							// The zone offset for that instant is subtracted, so with a +1 hour
							// zone 3,600,000 ms come off before formatting; a stored -1 shows an
							// empty cell.
							ms -= tzone.getOffset(ms);
							Calendar cNow = Calendar.getInstance();
							Calendar cThen = Calendar.getInstance();
							cThen.setTimeInMillis(ms);
							// Show only the time for fireworks modified today
							DateFormat df = cNow.get(Calendar.DAY_OF_MONTH) == cThen.get(Calendar.DAY_OF_MONTH) &&
							cNow.get(Calendar.MONTH) == cThen.get(Calendar.MONTH) &&
							cNow.get(Calendar.YEAR) == cThen.get(Calendar.YEAR) ? mTimeFormat : mDateFormat;
							mDate.setTime(ms);
							return df.format(mDate);
						}
					case 3: return firework.note; // Note
				}
				// Reached only for a column outside 0 to 3.
				return "ERR!";
			}

			
			public boolean isCellEditable(int row, int column) {
				return false; // No editing here
			}


			private void updateColumnHeaders() {
				COLUMNS[0] = " ";
				COLUMNS[1] = StringConstants.NAME;
				COLUMNS[2] = StringConstants.MODIFIED;
				COLUMNS[3] = StringConstants.NOTE;
			}
		}
	}

	
	/**
	 * ServerConnector
	 */
	private class ServerConnector implements PMProtocol, Runnable {
		/**
		 * Owns a non-blocking socket connection to port 1357 of the given host and runs on its own
		 * thread. The read loop takes a 20-byte header and its payload from each packet and passes
		 * both to parsePacket; send writes packets and records tasks whose results
		 * handleTaskResult consumes.
		 */
		private Selector mSelector = null;
		private SocketChannel mSockChan = null;
		private InetSocketAddress mServer = null;

		private String mUser;
		private String mPass;
		private boolean mIsActive;
		/**
		 * Cleared on end of stream or after the final save, which ends the read loop.
		 */
		private boolean mContinue = true;


		private ServerConnector(String host, String user, String pass) {
			try {
				mSelector = Selector.open();
			} catch (IOException ex) {
			}
			// The address is resolved when it is created; a name that fails to resolve surfaces as
			// UnresolvedAddressException from connect.
			mServer = new InetSocketAddress(host, 1357);
			mUser = user;
			mPass = pass;
		}

		
		/******************************************************************************************
		 * Communication
		 *****************************************************************************************/

		private boolean connectToServer() {
			// Closes any earlier channel, opens a new non-blocking one registered for connect and
			// read with this connector attached, and starts the connect. True means the connect
			// was started, not that it finished; failures show a dialog whose Cancel answer resets
			// the form and returns to browsing.
			boolean res = false;

			mIsActive = false;

			try {
				if (mSockChan != null) {
					mSockChan.close();
				}
				mSockChan = null;
				mSockChan = SocketChannel.open();
				mSockChan.configureBlocking(false);
				mSockChan.register(mSelector, SelectionKey.OP_CONNECT | SelectionKey.OP_READ, this);
				mSockChan.connect(mServer);
				res = true;
			} catch (UnresolvedAddressException e) {
				ResourceBundle bundle = ResourceBundle.getBundle("FireCtrl", Locale.getDefault());

				String title = bundle.getString("fctrlPMGRConnFailTitle");
				String msg = bundle.getString("fctrlHostnameNotResolved");

				int answer = GUI.getInstance().getDialog().showExclamation(title, msg);
				if (answer == JOptionPane.CANCEL_OPTION) {
					mHeaderPanel.setMenuState(HeaderPanel.MSTATE_FWK_BROWSE);

					// Reset entry elements
					mHostTF.setText("");
					mUserTF.setText("");
					mPassPF.setText("");
				}
			} catch (Exception e) {
				ResourceBundle bundle = ResourceBundle.getBundle("FireCtrl", Locale.getDefault());

				String title = bundle.getString("fctrlPMGRConnFailTitle");
				String msg = bundle.getString("fctrlPMGRConnFail");

				int answer = GUI.getInstance().getDialog().showExclamation(title, msg);
				if (answer == JOptionPane.CANCEL_OPTION) {
					mHeaderPanel.setMenuState(HeaderPanel.MSTATE_FWK_BROWSE);

					// Reset entry elements
					mHostTF.setText("");
					mUserTF.setText("");
					mPassPF.setText("");
				}
			}
			return res;
		}


		/**
		 * The read loop runs only if the first connect attempt was started.
		 */
		public void run() {
			if (!connectToServer()) {
				if (GUI.DEMOMODE) System.err.println("Connection failed. Terminating connector thread.");
				return;
			}
			runReadLoop();
		}


		private void runReadLoop() {
			SelectionKey key = null;
			Iterator<SelectionKey> selectedKeys;
			// Header layout as read below: packet type at offset 0, sequence number at 4, result
			// at 8, and the payload length at 12 repeated at 16.
			ByteBuffer head = ByteBuffer.allocateDirect(20);
			int size, rc;

			// Starts at 4096 bytes; growBuffer replaces it when a payload is larger, and the
			// larger buffer is then kept for later packets.
			ByteBuffer data = ByteBuffer.allocateDirect(4096);

			while (mContinue) {
				rc = 0;
				key = null;
				try {
					// select blocks until a key is ready and returns the number of ready keys.
					if ((rc = mSelector.select()) > 0) {
						selectedKeys = mSelector.selectedKeys().iterator();

						while (selectedKeys.hasNext()) {
							key = selectedKeys.next();
							// The key is removed from the selected set so the next select does not
							// report it again.
							selectedKeys.remove();

							// CONNECTABLE
							if (key.isConnectable()) {
								try {
									// Once the connect completes, the channel is registered for
									// reads only and the login is sent. A failed connect waits 2
									// seconds and starts a new one.
									if (mSockChan.finishConnect()) {
										mSockChan.register(mSelector, SelectionKey.OP_READ, this);
										sendLogin();
										mIsActive = true;
									}
								} catch (IOException e) {
									if (GUI.DEMOMODE) e.printStackTrace();
									mIsActive = false;
									// The connection could not be established; wait and retry
									try {
										Thread.sleep(2000);
									} catch (InterruptedException ie) {
									}
									connectToServer();
									continue;
								}
							}
							// READABLE
							if (key.isReadable()) {
								// Read through the head first to determine what type of packet this is
								head.clear();
								// Repeats until all 20 header bytes are in or the peer closes; a
								// non-blocking read may return 0, which just loops again.
								do {
									rc = mSockChan.read(head);
								} while (rc >= 0  &&  head.position() < head.limit());

								if (rc < 0) {
									if (GUI.DEMOMODE) System.err.println("Connection closed!");
									mContinue = false;
									break;
								}

								size = head.getInt(12);

								// The two length fields must agree; the exception ends this pass
								// through the outer catch, which waits and reconnects.
								if (size != head.getInt(16)) {
									if (GUI.DEMOMODE) System.err.println("Bad protocol!");
									throw new RuntimeException("Mismatch in protocol header. Length fields are different!");
								}

								//
								// Reach for data buffer and read data
								//
								if (size > 0) {
									data.clear();
									// Example for a 10000-byte payload: the limit starts at 4096,
									// growBuffer raises the capacity to 8192 and then to 10000,
									// and the loop stops when position reaches 10000.
									data.limit(Math.min(size, data.capacity()));
									do {
										if (!data.hasRemaining()) {
											data = growBuffer(data, size);
										}
										rc = mSockChan.read(data);
									} while  (rc >= 0  &&  data.position() < size);

									if (rc < 0) {
										if (GUI.DEMOMODE) System.err.println("Connection closed!");
										mContinue = false;
										break;
									}
									// Flipping makes the handlers read from the first payload byte
									// up to the received length.
									data.flip();
								}

								// An empty payload is passed as null.
								parsePacket(head, size > 0? data : null);
							}
						}
					}
				} catch (Exception e) {
					// Any exception marks the link inactive and, unless the loop is stopping,
					// waits 2 seconds and reconnects before selecting again.
					if (GUI.DEMOMODE) e.printStackTrace();
					mIsActive = false;
					if (mContinue) {
						try {
							Thread.sleep(2000);
						} catch (InterruptedException ie) {
						}
						connectToServer();
					}
				}
			}
		}


		/**
		 * Returns a larger buffer holding the bytes read so far, grown as payload data arrives.
		 */
		private ByteBuffer growBuffer(ByteBuffer buf, int size) {
			// The capacity doubles but never exceeds the payload size, computed in long so the
			// doubling cannot overflow: a 4096 buffer for a 10000 payload becomes 8192. The bytes
			// read so far are copied over, and the new limit is the full capacity.
			int cap = (int) Math.min(size, buf.capacity() * 2L);
			ByteBuffer grown = ByteBuffer.allocateDirect(cap);
			buf.flip();
			grown.put(buf);
			grown.limit(cap);
			return grown;
		}


		/******************************************************************************************
		 * Methods for parsing and handling incoming packets
		 *****************************************************************************************/

		private void handleFireworkIgnUpdate(ByteBuffer head, ByteBuffer data) {
			// The payload is a list of fields, each a 2-byte type, a 2-byte length and its value,
			// ended by type 0. Type 32767 comes twice: first the firework key, then the ignition
			// key. Unknown types are skipped by their length. The result is appended to
			// mDLFirework only if firework, ignition and pod keys all arrived.
			int fKey = -1, iKey = -1, eKey = 0, pKey = -1;
			short px = 0;
			int time = 0;
			short ignpf = 0;
			String note = "";

			Charset charset = null;
			try {
				// Java always provides UTF-8, so the wrap only turns a checked failure into an
				// unchecked one.
				charset = Charset.forName("UTF-8");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}

			short type = data.getShort();
			short len = data.getShort();

			int lim;

			while (type != 0) {
				switch (type) {
					case 32767: // firework key, then ignition key
						if (fKey == -1) {
							fKey = data.getInt();
						} else {
							iKey = data.getInt();
						}
						break;
					case 227: // ignition time
						time = data.getInt();
						break;
					case 224: // effect key
						eKey = data.getInt();
						break;
					case 226: // ignition type
						ignpf = data.getShort();
						break;
					case 225: // note
						lim = data.limit();
						// The limit is narrowed to the field's length so decode stops at the end
						// of the note, then put back for the fields that follow.
						data.limit(data.position() + len);
						note = charset.decode(data).toString();
						data.limit(lim);
						break;
					case 229: // pod key
						pKey = data.getInt();
						break;
					case 230: // pod output index
						px = data.getShort();
						break;
					default:
						data.position(data.position() + len);
				}
				type = data.getShort();
				len = data.getShort();
			}
			if (fKey == -1  ||  iKey == -1  ||  pKey == -1) {
				return;
			}

			PMGREffect effect = null;
			PMGRFirework fw = mDLFirework;
			// An effect key of 0 means no effect; new keys create the effect map and queue
			// together and are queued once.
			if (eKey != 0) {
				if (mEffectMap == null) {
					mEffectMap = new HashMap<Integer, PMGREffect>(256);
					mEffectQueue = new LinkedList<PMGREffect>();
				}
				effect = mEffectMap.get(eKey);
				if (effect == null) {
					effect = new PMGREffect(eKey);
					mEffectMap.put(eKey, effect);
					mEffectQueue.add(effect);
				}
			}

			if (fw != null) {
				PMGRIgnition ign = new PMGRIgnition(iKey);
				// A time of -1 is stored as 0, and ignpf counts as true only for the value 1.
				ign.time = time == -1? 0 : time;
				ign.effect = effect;
				ign.ignpf = ignpf == 1;
				ign.note = note;

				if (effect == null  ||  ign.ignpf) {
					ign.intime = ign.time;
				}

				// A pod key of 0 leaves the ignition without a pod; otherwise the pod must already
				// be known from a pod update.
				if (pKey != 0  &&  mPodMap != null) {
					ign.pod = mPodMap.get(pKey);
					ign.podidx = px;
				}
				if (mDLFirework.ignitions != null) {
					mDLFirework.ignitions.add(ign);
				}
			}
		}


		/**
		 * Uses the same type, length and value fields as the ignition update, with 32767 carrying
		 * firework then pod key. Unlike the web path, a repeated pod key overwrites base output,
		 * channel and note. If no second key arrives, the pod is stored under -1.
		 */
		private void handleFireworkPodUpdate(ByteBuffer head, ByteBuffer data) {
			int fKey = -1, pKey = -1;
			short baseout = 0;
			int chan = 0;
			String note = "";

			Charset charset = null;
			try {
				charset = Charset.forName("UTF-8");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}

			short type = data.getShort();
			short len = data.getShort();

			int lim;

			while (type != 0) {
				switch (type) {
					case 32767: // firework key, then pod key
						if (fKey == -1) {
							fKey = data.getInt();
						} else {
							pKey = data.getInt();
						}
						break;
					case 210: // base output
						baseout = data.getShort();
						break;
					case 209: // channel
						chan = data.getInt();
						break;
					case 211: // note
						lim = data.limit();
						data.limit(data.position() + len);
						note = charset.decode(data).toString();
						data.limit(lim);
						break;
					default:
						data.position(data.position() + len);
				}
				type = data.getShort();
				len = data.getShort();
			}
			if (fKey == -1) {
				return;
			}

			if (mPodMap == null) {
				mPodMap = new HashMap<Integer, PMGRPod>(64);
			}

			PMGRPod pod = mPodMap.get(pKey);

			if (pod == null) {
				pod = new PMGRPod(pKey);
				mPodMap.put(pKey, pod);
			}

			pod.baseout = baseout;
			pod.chan = chan;
			pod.note = note;
		}


		private void handleFireworkPosUpdate(ByteBuffer head, ByteBuffer data) {
		}


		private void handleFireworkRackUpdate(ByteBuffer head, ByteBuffer data) {
		}


		/**
		 * Reads a firework's fields in the same type, length and value scheme, with 32767 carrying
		 * only the firework key. Counters and times are applied only when they differ from their
		 * starting values, while note and ignpf are overwritten each time, note becoming null if
		 * absent.
		 */
		private void handleFireworkUpdate(ByteBuffer head, ByteBuffer data) {
			int fKey = -1;
			int format = -1;
			String name = null;
			String note = null;
			int created = -1;
			int modified = -1;
			int numigns = 0;
			int duration = 0;
			short type;
			short ignpf = 0;

			Charset charset = null;
			try {
				charset = Charset.forName("UTF-8");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}

			type = data.getShort();
			short len = data.getShort();

			int lim;

			while (type != 0) {
				switch (type) {
					case 32767: // firework key
						fKey = data.getInt();
						break;
					case 192: // format
						format = data.getInt();
						break;
					case 176: // name
						lim = data.limit();
						data.limit(data.position() + len);
						name = charset.decode(data).toString();
						data.limit(lim);
						break;
					case 177: // note
						lim = data.limit();
						data.limit(data.position() + len);
						note = charset.decode(data).toString();
						data.limit(lim);
						break;
					case 184: // created
						created = data.getInt();
						break;
					case 185: // modified
						modified = data.getInt();
						break;
					case 197: // number of ignitions
						numigns = data.getInt();
						break;
					case 198: // duration
						duration = data.getInt();
						break;
					case 196: // prefire usage
						ignpf = data.getShort();
						break;
					default:
						data.position(data.position() + len);
				}
				type = data.getShort();
				len = data.getShort();
			}

			// A firework has been changed or added on the server, find this firework in our local map
			// and update its settings and lengths
			PMGRFirework fw = mServerFwkMap.get(fKey);
			boolean enroll = false;

			if (fw == null) {
				// A new firework may have a null name if no name field came with it.
				fw = new PMGRFirework(fKey, name);
				mServerFwkMap.put(fKey, fw);
				enroll = true;
			}

			if (created != -1) {
				fw.created = created;
			}
			if (modified != -1) {
				fw.modified = modified;
			}
			if (duration != 0) {
				fw.duration = duration;
			}
			if (numigns != 0) {
				fw.numigns = numigns;
			}
			fw.note = note;
			fw.ignpf = ignpf == 1;

			// As with paneltype on the web path, only a newly seen firework with format 2 or 3
			// becomes a table row.
			if (enroll  &&  (format == 2 || format == 3)) {
				mServerFireworks.add(fw);
				mFwkTable.refresh();
			}
		}


		/**
		 * Updates the prefire and duration of an effect already in mEffectMap; nothing is done
		 * before any effect exists.
		 */
		private void handleStockUpdate(ByteBuffer head, ByteBuffer data) {
			int prefire = -1;
			int duration = -1;
			int ekey = -1;
			int useStockDef = 0;

			if (mEffectMap == null) {
				return;
			}

			short type = data.getShort();
			short len = data.getShort();
			while (type != 0) {
				switch (type) {
					case 249: // prefire
						prefire = data.getInt();
						break;
					case 250: // duration
						duration = data.getInt();
						break;
					case 32767: // effect key
						ekey = data.getInt();
						break;
					// The type is read as a signed short, so a type code above 32767 appears as
					// this negative label.
					case -8531: // use stock values
						useStockDef = data.getShort() == 1? 1 : 0;
						break;
					default:
						data.position(data.position() + len);
				}
				type = data.getShort();
				len = data.getShort();
			}

			PMGREffect effect = mEffectMap.get(ekey);

			if (effect == null) {
				return;
			}

			// When the packet asks for stock values, the received prefire and duration are not
			// applied.
			if (useStockDef == 0) {
				if (prefire != -1) {
					effect.prefire = prefire;
				}
				if (duration != -1) {
					effect.duration = duration;
				}
			}
		}


		private void handleTaskProgress(ByteBuffer head, ByteBuffer data) {
		}


		/**
		 * Looks up the task by the header's sequence number and acts on the header's result, where
		 * 0 means success; packets for unknown sequence numbers are ignored. The task is removed
		 * after handling.
		 */
		private void handleTaskResult(ByteBuffer head, ByteBuffer data) {
			int seq = head.getInt(4);
			int result = head.getInt(8);
			DLTask task = mTaskMap.get(seq);
			ResourceBundle bundle = null;
			int res;

			if (task == null) {
				return;
			}
			switch (task.getType()) {
				case 65536: // login
				case 65537:
					// A failed login shows the same dialog and field reset as a failed web login.
					if (result != 0) {
						bundle = ResourceBundle.getBundle("FireCtrl", Locale.getDefault());
						String title = bundle.getString("fctrlPMGRConnFailTitle");
						String msg = bundle.getString("fctrlPMGRLoginFailure");

						res = GUI.getInstance().getDialog().showExclamation(title, msg);
						if (res == JOptionPane.CANCEL_OPTION) {
							mHeaderPanel.setMenuState(HeaderPanel.MSTATE_FWK_BROWSE);

							// Reset entry elements
							mHostTF.setText("");
							mUserTF.setText("");
							mPassPF.setText("");
						} else {
							mUserTF.setText("");
							mPassPF.setText("");
						}
					}
					break;
				case 65568: // firework download
					try {
						// On success the current firework is closed and marked done, and the next
						// one is opened; after the last one stock is requested if any effect was
						// seen, otherwise the data is saved and the connection closed.
						if (result == 0) {
							send(new PMPacketCloseFirework(mDLFirework.key));
							mDLFirework.downloaded = true;
							mDLFirework = null;

							// Pick a firework not yet downloaded
							for (int i=0; i<mFwkDownloadQueue.size(); i++) {
								// The loop does not stop at the first match, so the last
								// undownloaded entry is picked; with A done and B and C pending, C
								// is opened next.
								if (!mFwkDownloadQueue.get(i).downloaded) {
									mDLFirework = mFwkDownloadQueue.get(i);
								}
							}

							if (mDLFirework != null) {
								try {
									mDLFirework.ignitions = new ArrayList<FwkDownloadScreen.PMGRIgnition>(512);
									mConnector.send(new PMPacketOpenFirework(mDLFirework.key, true), this);
								} catch (IOException e) {
									GUI.getInstance().setCursor(mStandardCursor);
									mStandardCursor = null;
								}
							} else if (mEffectMap != null) {
								mConnector.send(new PMPacketGetStock());
							} else {
								saveFireworksToStorage(mFireworkStorage);
								
								mContinue = false;
								mSockChan.close();
							}
						}
					} catch (IOException e) {
						GUI.getInstance().setCursor(mStandardCursor);
						mStandardCursor = null;
					}
					break;
				// The stock task's result ends the import: the data is saved, the loop is told to
				// stop and the channel closed.
				case 65539: // stock
					saveFireworksToStorage(mFireworkStorage);
					
					mContinue = false;
					try {
						mSockChan.close();
					} catch (Exception e) {
					}
					break;
			}
			mTaskMap.remove(seq);
		}


		/**
		 * The welcome packet switches to the selection panel and asks for the firework list, which
		 * arrives as firework update packets.
		 */
		private void handleServerWelcome(ByteBuffer head, ByteBuffer data) {
			try {
				mLoginPanel.setVisible(false);
				mSelectionPanel.setVisible(true);
				send(new PMPacketGetFireworks());
			} catch (IOException ex) {
			}
		}


		/**
		 * Dispatches an incoming packet to the handler for its type.
		 *
		 * @param head Buffer containing the packet header.
		 * @param data Buffer containing packet payload, or null if no packet payload.
		 */
		private void parsePacket(ByteBuffer head, ByteBuffer data) {
			// The packet type is the header's first int; unlisted types are ignored. A handler
			// exception is printed and rethrown, which the read loop's catch turns into a
			// reconnect.
			int packetType = head.getInt(0);

			try {
				switch (packetType) {
					case 131073:
						handleTaskResult(head, data);
						break;
					case 131074:
						handleServerWelcome(head, data);
						break;
					case 131075:
						handleTaskProgress(head, data);
						break;
					case 131076:
						handleStockUpdate(head, data);
						break;
					case 131080:
						handleFireworkUpdate(head, data);
						break;
					case 131084:
						handleFireworkPosUpdate(head, data);
						break;
					case 131085:
						handleFireworkPodUpdate(head, data);
						break;
					case 131086:
						handleFireworkIgnUpdate(head, data);
						break;
					case 131089:
						handleFireworkRackUpdate(head, data);
						break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
		}


		/******************************************************************************************
		 * Packet sending; returns the task registered for the packet, if any.
		 *****************************************************************************************/

		public FwkDownloadScreen.DLTask send(PMPacket pm) throws IOException {
			// Sends without an owner for the task.
			return send(pm, null);
		}


		/**
		 * Only packets with a non-zero task get a DLTask, keyed by the packet's sequence number
		 * and registered before writing so the reply always finds it.
		 */
		public FwkDownloadScreen.DLTask send(PMPacket pm, Object owner) throws IOException {
			// Synchronized so that packets are written one at a time
			synchronized (mSockChan) {
				FwkDownloadScreen.DLTask task = null;

				try {
					if (pm.getTask() != 0) {
						task = new DLTask(pm.getType(), owner);
						if (mTaskMap == null) {
							mTaskMap = new HashMap<Integer, FwkDownloadScreen.DLTask>(32);
						}
						mTaskMap.put(pm.getSeqNum(), task);
					}

					// A non-blocking write may take only part of the buffer; the loop waits 125 ms
					// after each partial write and continues until the whole packet is out.
					ByteBuffer bbuf = pm.getBuffer();
					do {
						mSockChan.write(bbuf);
						
						if (bbuf.position() < bbuf.limit()) {
							try {
								Thread.sleep(125);
							} catch (Exception e) {
							}
						} 
					} while (bbuf.position() < bbuf.limit());
				} catch (Exception e) {
					// The packet was not sent: no reply will come for its task
					if (task != null) {
						// A packet that was not sent will get no reply, so its task entry is
						// removed before the exception goes to the caller.
						mTaskMap.remove(pm.getSeqNum());
					}
					throw e;
				}
				return task;
			}
		}


		/**
		 * The login send is moved onto the event dispatch thread: called from elsewhere, it posts
		 * itself there and returns. The 256-byte buffer is handed to the login packet, and a
		 * failed send is ignored.
		 */
		private void sendLogin() {
			ByteBuffer buf = ByteBuffer.allocateDirect(256);
			if (!SwingUtilities.isEventDispatchThread()) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						FwkDownloadScreen.ServerConnector.this.sendLogin();
					}
				});
				return;
			}
			try {
				send(new PMPacketLogin(buf, mUser, mPass), this);
			} catch (IOException ex) {
			}
		}
	}


	/**
	 * MyCookieHandler
	 */
	class MyCookieHandler extends CookieHandler {
		/**
		 * Cookie header values stored per host name; each response that sets cookies replaces that
		 * host's whole list.
		 */
		private HashMap<String, List<String>> mCookies = new HashMap<String, List<String>>();


		protected MyCookieHandler() {
		}


		/**
		 * Returns a Cookie header with the host's stored values, or an empty map when none are
		 * stored; both the map and the list are unmodifiable.
		 */
		@Override
		public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException {
			// Map to hold the cookies and avoid a null response if no cookies were found
			Map<String, List<String>> returnHeaders = new HashMap<String, List<String>>();

			// retrieve the 'Cookie' header from the cookie map
			List<String> cookieHeaderValues = retrieveCookies(uri, requestHeaders);

			if (cookieHeaderValues != null) {
				returnHeaders.put("Cookie", cookieHeaderValues);
			}

			// return the headers unmodifiable so the handler stays in control of the cookie map
			return Collections.unmodifiableMap(returnHeaders);
		}


		@Override
		public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
			// Set-Cookie2 is preferred, and Set-Cookie is used only when it is absent.
			List<String> headerValues = responseHeaders.get("Set-Cookie2");

			if (headerValues == null) {
				headerValues = responseHeaders.get("Set-Cookie");
			}

			if (headerValues != null) {
				storeCookies(uri, headerValues);
			}
		}


		/**
		 * Keys on the host name alone, so cookies set over HTTPS during login are also sent on
		 * plain http requests to the same host.
		 */
		private String getKeyFromURI(URI uri) {
			// Cookies are kept per host
			return uri.getHost();
		}


		private List<String> retrieveCookies(URI uri, Map<String, List<String>> requestHeaders) {
			String key = getKeyFromURI(uri);
			List<String> cookies = mCookies.get(key);

			if (cookies == null) {
				return null;
			} else {
				return Collections.unmodifiableList(cookies);
			}
		}


		private void storeCookies(URI uri, List<String> cookies) {
			String key = getKeyFromURI(uri);
			// The values are copied into a new list, so later changes to the response header list
			// do not reach the store.
			mCookies.put(key, new ArrayList<String>(cookies));
		}
	}

	// ********************************************************
	// Private containers for downloaded firework data
	// ********************************************************

	/**
	 * PMGRPod
	 */
	private class PMGRPod {
		public int key;
		/**
		 * A channel of -1 marks a pod whose address was never received.
		 */
		public int chan = -1;
		public int baseout = 0;
		public String note = " ";

		private PMGRPod(int key) {
			this.key = key;
		}
	}


	/**
	 * PMGRIgnition
	 */
	private class PMGRIgnition {
		public int key;
		public PMGREffect effect = null;
		/**
		 * A time and intime of -1 mean no value yet; intime is filled at parse time or by the
		 * prefire step in saveFireworksToStorage.
		 */
		public int time = -1;
		public int intime = -1;
		public String note = " ";
		public boolean ignpf = false;

		// Reference linking to pod
		public PMGRPod pod = null;
		/**
		 * Output index on the pod, -1 until a cue provides one.
		 */
		public int podidx = -1;

		private PMGRIgnition(int key) {
			this.key = key;
		}
	}


	/**
	 * PMGRFirework
	 */
	private class PMGRFirework {
		public int key;
		public String name;
		public String note;
		public int created;
		public int modified;
		public int duration;
		/**
		 * Starts at -1 until the web parser or a firework update sets it; it is the count passed
		 * to fwk.open when saving.
		 */
		public int numigns;
		public boolean ignpf = false;
		public ArrayList<PMGRIgnition> ignitions;
		/**
		 * download is the table tick; downloaded marks a queued firework as fetched so the socket
		 * path can choose the next one.
		 */
		public boolean download = false;
		public boolean downloaded = false;


		private PMGRFirework(int key, String name) {
			this.key = key;
			this.name = name;
			note = " ";
			duration = 0;
			modified = 0;
			created = 0;
			numigns = -1;
		}
	}

	
	/**
	 * PMGREffect
	 */
	private class PMGREffect {
		public int key;
		public String name;
		public String note;
		/**
		 * Prefire and duration start at -1, meaning stock data has not arrived; saving applies
		 * prefire only when it is zero or more.
		 */
		public int prefire;
		public int duration;
		public boolean relay;

		private PMGREffect(int key) {
			this.key = key;
			note = " ";
			name = " ";
			prefire = -1;
			duration = -1;
			relay = false;
		}
	}


	/**
	 * Task awaiting a reply from the server
	 */
	private class DLTask {
		/**
		 * The owner object passed to send, with type holding the packet type that handleTaskResult
		 * switches on.
		 */
		private Object data;
		private int type;


		private DLTask(int type) {
			this(type, null);
		}

		private DLTask(int type, Object data) {
			this.data = data;
			this.type = type;
		}


		public int getType() {
			return type;
		}
	}
}
