/*
 * Shows the firework's pods as a paged grid of cells, adds or deletes pods by channel number, and
 * runs scan, test and diagnose passes over the serial interface. Button, combo and keypad events
 * arrive on the Swing thread through actionPerformed and MyKeyAction. doPodScan, doPodTest and
 * doPodDiag probe nothing themselves: they open a control strip above the grid and set
 * mCurrentOperation, and the Start button then runs the chosen pass on a background thread that
 * posts progress back through SwingUtilities. While the screen is visible, a poll thread probes
 * the pods in turn and repaints PodGrid, which draws the cells from mPodBaseIndex and a details
 * overlay for mShownPod. The selection set, the shown pod, the page base and the static started
 * and cancel flags are shared by the Swing thread, the pass threads and the poll thread.
 */
package se.quamedex.firectrl.ui.screens;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import se.quamedex.firectrl.GUI;
import se.quamedex.firectrl.firework.FireCtrl;
import se.quamedex.firectrl.firework.FireworkIgnition;
import se.quamedex.firectrl.firework.FireworkInterface;
import se.quamedex.firectrl.firework.FireworkPod;
import se.quamedex.firectrl.io.SMPTEDecoder;
import se.quamedex.firectrl.io.SerialInterface;
import se.quamedex.firectrl.prefs.PrefsHandler;
import se.quamedex.firectrl.ui.BatteryStatusPanel;
import se.quamedex.firectrl.ui.HeaderPanel;
import se.quamedex.firectrl.ui.KeyBoardButton;
import se.quamedex.util.ui.SpringLayoutHelper;
import se.quamedex.util.ui.StringConstants;

/**
 * Acts as the action listener for its own buttons, combos and check box, and as the document
 * listener for the channel text field, so every handler dispatches on the event source.
 */
public class FwkPodsScreen extends AbstractScreen implements ActionListener, DocumentListener {

    /**
     * Identify which pass the Start button will launch and which prompt Cancel restores. A scan,
     * test or diagnose is picked by the matching doPod method, and OP_NOOP holds until the first
     * of them runs.
     */
    private static final int OP_NOOP = 0;
    private static final int OP_SCAN = 1;
    private static final int OP_TEST = 2;
    private static final int OP_DIAG = 3;

    /**
     * One page of the grid holds 7 rows by 6 columns. Paging steps mPodBaseIndex by this amount,
     * and the Add handler rounds a pod's index down to a multiple of it.
     */
    private static final int PODSPERPAGE = 42;
    /**
     * Formats arm voltages with exactly two decimals, so 18500 divided by 1000 prints as 18.50 in
     * the preferences locale.
     */
    private NumberFormat mVoltageFormatter;
    /**
     * Formats link quality percentages and dBm values with exactly one decimal, for example 97.5.
     */
    private NumberFormat mCRCQFormatter;

    private JPanel mPodsPanel;
    private PodGrid mPodGrid;
    /**
     * The digit keys 0 to 9 of the on-screen keypad, indexed by digit. createAllPodsPanel lays
     * them out in two rows.
     */
    private KeyBoardButton[] mKbdButtons = new KeyBoardButton[10];
    private JTextField mPodChanTF;
    private JButton mBtnAddPod;

    /** Base index into fwk pods. Used for paging all pods. */
    private int mPodBaseIndex;

    private JLabel mProgressLabel;
    private JProgressBar mProgress;
    private JCheckBox mIgnoreNPChkBox;
    private JRadioButton mAllRadioBtn;
    private JRadioButton mSelectionRadioBtn;
    private JButton mBtnCancel;
    private JButton mBtnStart;
    private JButton mBtnPrevPage;
    private JButton mBtnNextPage;

    private JLabel mIterStartLabel;
    private JLabel mIterStopLabel;
    private JComboBox mIterStartCombo;
    private JComboBox mIterStopCombo;

    private ImageIcon mRadioIcon;
    private ImageIcon mRadioWarnIcon;
    private ImageIcon mCableIcon;
    private ImageIcon mDiagOKIcon;
    private ImageIcon mDiagERRIcon;
    private ImageIcon mOhmOKIcon;
    private ImageIcon mOhmHighIcon;
    private ImageIcon mOhmNCIcon;
    private ImageIcon mOhmNPIcon;
    private ImageIcon mVoltageIcon;
    private ImageIcon mVoltageLowIcon;
    private ImageIcon mVoltageVeryLowIcon;
    private ImageIcon mUnknownStatusIcon;

    /**
     * Pods the operator has picked in the grid. Most readers and writers lock on the set itself,
     * because the Swing thread, the pass threads and the poll thread all touch it. It is cleared
     * on paging, when the poll thread ends, and on a double-click, which reduces it to the shown
     * pod.
     */
    private HashSet<FireworkPod> mPodSelection = new HashSet<FireworkPod>(100);
    /**
     * Pod whose details overlay is drawn over the grid, or null when no overlay is shown. The poll
     * thread probes it again after each pod it probes, so the overlay stays current.
     */
    private FireworkPod mShownPod          = null;
    /**
     * True while a scan, test or diagnose strip is open. The overlay then drops its diagnose
     * section and shrinks its height.
     */
    private boolean     mLimitPodDetails = false;

    /**
     * Static, so they are shared by every instance of this screen. mIsStarted is true while a pass
     * thread runs. mCancelOperation is raised by Cancel and is read by the pass loops at the top
     * of each step, which reset both flags when they stop.
     */
    private static boolean mCancelOperation = false;
    private static boolean mIsStarted = false;
    /**
     * Set by doPodScan, doPodTest or doPodDiag, and read by the Start and Cancel branches of
     * actionPerformed.
     */
    private int mCurrentOperation = OP_NOOP;

    private HeaderPanel   mHeaderPanel;
    private FireCtrl      mFireCtrl;
    private SerialInterface mSIO;

    /**
     *    Class constructor.
     */
    public FwkPodsScreen(HeaderPanel headerPanel,
                         FireCtrl fireCtrl,
                         SerialInterface sio) {
        super(new SpringLayout());
        mHeaderPanel  = headerPanel;
        mFireCtrl   = fireCtrl;
        mSIO        = sio;

        // Both formatters use the locale from PrefsHandler rather than the JVM default, and turn
        // grouping off so large values carry no separators.
        mVoltageFormatter = NumberFormat.getNumberInstance(PrefsHandler.getInstance().getLocale());
        mVoltageFormatter.setGroupingUsed(false);
        mVoltageFormatter.setMinimumIntegerDigits(1);
        mVoltageFormatter.setMaximumFractionDigits(2);
        mVoltageFormatter.setMinimumFractionDigits(2);

        mCRCQFormatter = NumberFormat.getNumberInstance(PrefsHandler.getInstance().getLocale());
        mCRCQFormatter.setGroupingUsed(false);
        mCRCQFormatter.setMinimumIntegerDigits(1);
        mCRCQFormatter.setMaximumFractionDigits(1);
        mCRCQFormatter.setMinimumFractionDigits(1);

        // Starts on the first page before init() builds the components that read this index.
        mPodBaseIndex = 0;
        init();
    }

    /**
     *    Handler for action events. Catches the button clicks.
     */
    public void actionPerformed(ActionEvent event) {
        // Adds a pod for the typed channel, then moves the field on to the next channel and pages
        // to where the new pod sits. A non-numeric field makes parseInt throw, and the catch below
        // rethrows that as a RuntimeException.
        if(event.getSource() == mBtnAddPod) {
            String tmp = mPodChanTF.getText();
            try {
                int fmNum = Integer.parseInt(tmp);
                FireworkPod somePod = new FireworkPod(fmNum);
                mFireCtrl.getFirework().add(somePod);
                mPodGrid.repaint();
                // Disabled until the field changes, because the pod now exists.
                // handlePodChanTFUpdate re-enables it only for a free three-digit channel.
                mBtnAddPod.setEnabled(false);
                // The next channel wraps at 1000 and is zero-padded to three digits. For example 5
                // becomes "006", 41 becomes "042" and 999 becomes "000".
                fmNum = (fmNum + 1) % 1000;
                String tmpStr = "";
                if(fmNum < 10) tmpStr = "00"; else
                if(fmNum < 100) tmpStr = "0";
                tmpStr += Integer.toString(fmNum);
                mPodChanTF.setText(tmpStr);

                FireworkInterface fwk =
                    mFireCtrl.getFirework();
                int sz = fwk.getNumPods();
                FireworkPod aPod;
                // Finds the new pod by identity, because the firework may keep pods in an order
                // other than insertion. Its index rounded down to a page boundary becomes the
                // base: index 50 gives base 42.
                for(int i = 0; i < sz; i++) {
                    aPod = fwk.getPodAt(i);
                    if(somePod == aPod) {
                        mPodBaseIndex = i - (i % PODSPERPAGE);
                        break;
                    }
                }
                // Prev is enabled on any page after the first. Next is enabled when pods remain
                // past this page; with 50 pods and base 42, 50 > 84 is false, so Next is disabled.
                mBtnPrevPage.setEnabled(mPodBaseIndex > 0);
                mBtnNextPage.setEnabled(sz > mPodBaseIndex + PODSPERPAGE);
                // Enable fwk edit
                mHeaderPanel.setEditFireworkEnabled(true);
            } catch(Exception x) {
                throw new RuntimeException(x);
            }
        } else
        if(event.getSource() == mBtnCancel) {
            // With no pass running, Cancel closes the control strip. It anchors the grid back at
            // the panel top, hides every strip component and restores the full overlay.
            if(!mIsStarted) {
                SpringLayout layout = (SpringLayout)mPodsPanel.getLayout();
                layout.putConstraint(SpringLayout.NORTH,
                                     mPodGrid,
                                     0,
                                     SpringLayout.NORTH,
                                     mPodsPanel);
                mProgressLabel.setVisible(false);
                mProgress.setVisible(false);
                mIterStartLabel.setVisible(false);
                mIterStartCombo.setVisible(false);
                mIterStopLabel.setVisible(false);
                mIterStopCombo.setVisible(false);
                mIgnoreNPChkBox.setVisible(false);
                mAllRadioBtn.setVisible(false);
                mSelectionRadioBtn.setVisible(false);
                mBtnCancel.setVisible(false);
                mBtnStart.setVisible(false);
                mLimitPodDetails = false;
                mPodsPanel.revalidate();
            } else {
                // With a pass running, Cancel only raises the flag. The worker loop sees it on its
                // next step, stops, and clears both static flags itself.
                mCancelOperation = true;

                //
                // Reset status label
                //
                String msg   = null;
                String btn   = "";

                // Puts back the "press Start" prompt for the current operation, with the localized
                // Start label inserted by the project's StringBuilder.build helper. With OP_NOOP,
                // msg stays null.
                ResourceBundle bundle = ResourceBundle.getBundle("FireCtrl");
                btn = bundle.getString("Start");
                if(mCurrentOperation == OP_SCAN) {
                    msg = bundle.getString("fctrlPressStartToScan");
                } else if(mCurrentOperation == OP_TEST) {
                    msg = bundle.getString("fctrlPressStartToTest");
                } else if(mCurrentOperation == OP_DIAG) {
                    msg = bundle.getString("fctrlPressStartToDiagnose");
                }
                msg   = se.quamedex.util.ui.StringBuilder.build(msg, btn);
                mProgressLabel.setText(msg);
            }
        } else
        if(event.getSource() == mBtnStart) {
            // Starts the pass picked by the last doPod call. Start stays disabled until the pass
            // thread reports back through invokeLater.
            mProgress.setValue(0);
            mProgress.setVisible(true);
            mBtnStart.setEnabled(false);

            ResourceBundle bundle = ResourceBundle.getBundle("FireCtrl");

            if(mCurrentOperation == OP_SCAN) {
                // The range combos are locked so the operator cannot change them while channels
                // are being scanned.
                mIterStartCombo.setEnabled(false);
                mIterStopCombo.setEnabled(false);
                mProgressLabel.setText(bundle.getString("fctrlProgressScan")+"...");
                mIsStarted = true;
                // The combo values are read on the Swing thread before the worker starts, so the
                // worker never touches the combos. Each value is a three-digit string such as
                // "300" or "399".
                final String START = (String)mIterStartCombo.getSelectedItem();
                final String STOP  = (String)mIterStopCombo.getSelectedItem();
                // The scan runs off the Swing thread because each channel waits on a serial
                // acknowledge. The completion block is posted back with invokeLater.
                new Thread(new Runnable() {
                    public void run() {
                        final boolean COMPLETED = runPodScan(Integer.parseInt(START), Integer.parseInt(STOP));
                        final SpringLayout LAYOUT = (SpringLayout)mPodsPanel.getLayout();
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                mBtnStart.setEnabled(true);
                                mIsStarted = false;
                                // A completed scan closes the strip the same way Cancel does while
                                // idle, and also resets the range to 000 through 999.
                                if(COMPLETED) {
                                    LAYOUT.putConstraint(SpringLayout.NORTH,
                                                         mPodGrid,
                                                         0,
                                                         SpringLayout.NORTH,
                                                         mPodsPanel);
                                    mProgressLabel.setVisible(false);
                                    mProgress.setVisible(false);
                                    mBtnCancel.setVisible(false);
                                    mBtnStart.setVisible(false);
                                    mIterStartLabel.setVisible(false);
                                    mIterStartCombo.setVisible(false);
                                    mIterStartCombo.setEnabled(true);
                                    mIterStartCombo.setSelectedIndex(0);
                                    mIterStopLabel.setVisible(false);
                                    mIterStopCombo.setVisible(false);
                                    mIterStopCombo.setEnabled(true);
                                    mIterStopCombo.setSelectedIndex(9);
                                    mLimitPodDetails = false;
                                    mPodsPanel.revalidate();
                                } else {
                                    mIterStartCombo.setEnabled(true);
                                    mIterStopCombo.setEnabled(true);
                                    mProgress.setVisible(false);
                                }
                            }
                        });
                    }
                }).start();
            } else
            if(mCurrentOperation == OP_TEST) {
                // The test pass measures each pod through runPodTest on a worker. On completion it
                // closes the strip, including the Ignore "Not Programmed" box and the
                // All/Selection radios that doPodTest showed.
                mProgressLabel.setText(bundle.getString("fctrlProgressTest")+"...");
                mIsStarted = true;
                new Thread(new Runnable() {
                    public void run() {
                         final boolean COMPLETED = runPodTest();
                         final SpringLayout LAYOUT = (SpringLayout)mPodsPanel.getLayout();
                         SwingUtilities.invokeLater(new Runnable() {
                             public void run() {
                                mBtnStart.setEnabled(true);
                                mIsStarted = false;
                                if(COMPLETED) {
                                    LAYOUT.putConstraint(SpringLayout.NORTH,
                                                         mPodGrid,
                                                         0,
                                                         SpringLayout.NORTH,
                                                         mPodsPanel);
                                    mProgressLabel.setVisible(false);
                                    mProgress.setVisible(false);
                                    mBtnCancel.setVisible(false);
                                    mBtnStart.setVisible(false);
                                    mIgnoreNPChkBox.setVisible(false);
                                    mAllRadioBtn.setVisible(false);
                                    mSelectionRadioBtn.setVisible(false);
                                    mLimitPodDetails = false;
                                    mPodsPanel.revalidate();
                                } else {
                                    mProgress.setVisible(false);
                                }
                             }
                         });
                    }
                }).start();
            } else
            if(mCurrentOperation == OP_DIAG) {
                // Diagnose needs both the master arm and full arm. If either is missing, the
                // warning is shown from a separate thread and the handler returns at once, putting
                // Start back as it was before the click.
                if(!mFireCtrl.isMasterArmed() || !mFireCtrl.isFullyArmed()) {
                    new Thread( new Runnable() {
                        public void run() {
                            ResourceBundle bundle = ResourceBundle.getBundle("FireCtrl", Locale.getDefault());
                            String msg = bundle.getString("fctrlArmReqdForDiagnose");
                            String titl = bundle.getString("fctrlArmRequiredTitle");
                            GUI.getInstance().getDialog().showExclamation(titl, msg, JOptionPane.OK_CANCEL_OPTION);
                        }
                    }).start();
                    mBtnStart.setEnabled(true);
                    mProgress.setVisible(false);
                    mIsStarted = false;
                    return;
                }
                mProgressLabel.setText(bundle.getString("fctrlProgressDiagnose")+"...");
                mIsStarted = true;
                // The diagnose worker first shows a warning and only then decides whether to run
                // the pass.
                new Thread(new Runnable() {
                    public void run() {
                          // First check if we will didn't brake anything
                         ResourceBundle bundle = ResourceBundle.getBundle("FireCtrl", Locale.getDefault());
                         String msg = bundle.getString("fctrlDiagWarnAboutConnectedSquibs");
                         String titl = bundle.getString("fctrlAttentionTitle");
                         // When the dialog result equals JOptionPane.OK_CANCEL_OPTION, COMPLETED
                         // is set to true and runPodDiagnose is not called. Any other result runs
                         // the diagnose, and COMPLETED is its return value.
                         final boolean COMPLETED = GUI.getInstance().getDialog().showExclamation(titl, msg, JOptionPane.OK_CANCEL_OPTION)
                                                    == JOptionPane.OK_CANCEL_OPTION ? true : runPodDiagnose();
                         final SpringLayout LAYOUT = (SpringLayout)mPodsPanel.getLayout();
                         SwingUtilities.invokeLater(new Runnable() {
                             public void run() {
                                mBtnStart.setEnabled(true);
                                mIsStarted = false;
                                // As after a test, completion closes the strip. The Ignore "Not
                                // Programmed" box is left alone here, because doPodDiag hides it.
                                if(COMPLETED) {
                                    LAYOUT.putConstraint(SpringLayout.NORTH,
                                                         mPodGrid,
                                                         0,
                                                         SpringLayout.NORTH,
                                                         mPodsPanel);
                                    mProgressLabel.setVisible(false);
                                    mProgress.setVisible(false);
                                    mBtnCancel.setVisible(false);
                                    mBtnStart.setVisible(false);
                                    mAllRadioBtn.setVisible(false);
                                    mSelectionRadioBtn.setVisible(false);
                                    mLimitPodDetails = false;
                                    mPodsPanel.revalidate();
                                } else {
                                    mProgress.setVisible(false);
                                }
                             }
                         });
                    }
                }).start();
            }
        } else
        if(event.getSource() == mIterStartCombo) {
            // Rebuilds the stop list so it never ends below the chosen start hundred. Start "300"
            // gives stops 399 through 999, while start "000" gives 099 through 999, because the
            // 099 entry is added before the loop begins at 1.
            int iStart = Integer.parseInt((String)mIterStartCombo.getSelectedItem()) / 100;
            String tmpOld = (String)mIterStopCombo.getSelectedItem();
            int iOld = Integer.parseInt(tmpOld) / 100;
            mIterStopCombo.removeAllItems();
            if(iStart == 0) {
                mIterStopCombo.addItem("099");
                iStart++;
            }
            for(int i = iStart; i < 10; i++) {
                mIterStopCombo.addItem(Integer.toString(100 * i + 99));
            }
            // Keeps the old stop when it is still valid. For example, old "599" stays with start
            // "300", but old "199" falls back to the last entry, "999".
            if(iOld >= iStart) {
                mIterStopCombo.setSelectedItem(tmpOld);
            } else {
                mIterStopCombo.setSelectedIndex(mIterStopCombo.getItemCount()-1);
            }
        } else
        if(event.getSource() == mBtnPrevPage) {
            // Goes back one page and clamps at the first page. Selection and overlay are cleared,
            // because the cells they refer to are no longer shown.
            mPodBaseIndex -= PODSPERPAGE;
            if(mPodBaseIndex <= 0) {
                mPodBaseIndex = 0;
                mBtnPrevPage.setEnabled(false);
            }
            mBtnNextPage.setEnabled(true);
            synchronized(mPodSelection) {
                mPodSelection.clear();
            }
            mShownPod = null;
            mPodGrid.repaint();
        } else
        if(event.getSource() == mBtnNextPage) {
            // Goes forward one page. With 90 pods, base 42 leaves Next enabled (90 > 84), and base
            // 84 disables it (90 <= 126).
            mPodBaseIndex += PODSPERPAGE;
            mBtnPrevPage.setEnabled(true);
            // Next is disabled when no pods remain past this page.
            if(mFireCtrl.getFirework().getNumPods() <= (mPodBaseIndex + PODSPERPAGE)) {
                mBtnNextPage.setEnabled(false);
            }
            synchronized(mPodSelection) {
                mPodSelection.clear();
            }
            mShownPod = null;
            mPodGrid.repaint();
        }
    }

    /**
    *  Executes the delete button handling.
    *  @return true if deletion done, false otherwise.
    */
    public boolean doDelete() {
        // Returns true as soon as there is a selection to delete; the confirmation and the removal
        // happen later on a separate thread. With an empty selection nothing is shown and the
        // result is false.
        final HashSet<FireworkPod> PODSEL = mPodSelection;
        if(!PODSEL.isEmpty()) {
            new Thread(new Runnable() {
                public void run() {
                    ResourceBundle bundle = ResourceBundle.getBundle("FireCtrl", Locale.getDefault());
                    FireworkInterface fwk = mFireCtrl.getFirework();

                    // Construct confirm question
                    String fmt    = null;
                    String arg    = null;
                    synchronized(PODSEL) {
                        // The first element only names the pod when exactly one is selected. For
                        // several pods the message carries the count instead.
                        FireworkPod currentFM = (FireworkPod)PODSEL.toArray()[0];
                        if(PODSEL.size() == 1)  {
                            fmt = bundle.getString("fctrlConfirmDeletePodFmt");
                            arg = FireworkPod.sFMFormatter.format(currentFM.getChannel());
                        } else
                        {
                            fmt = bundle.getString("fctrlConfirmDeletePodMultiFmt");
                            arg = Integer.toString(PODSEL.size());
                        }
                    }
                    String msg = se.quamedex.util.ui.StringBuilder.build(fmt, arg);

                    // JOptionPane.OK_OPTION has the same value, 0, as YES_OPTION, so a Yes answer
                    // to this yes/no question passes the test.
                    if(GUI.getInstance().getDialog().showExclamation(StringConstants.CONFIRMDELETION, msg, JOptionPane.YES_NO_OPTION) ==
                        JOptionPane.OK_OPTION)    {
                        synchronized(PODSEL) {
                            // Each selected pod is removed from the firework and then cleared. The
                            // firework is marked dirty when clear() reports a positive count.
                            for(FireworkPod currentFM : PODSEL) {
                                fwk.del(currentFM);
                                if(currentFM.clear() > 0) {
                                    fwk.setDirty(true);
                                }
                            }
                            PODSEL.clear();
                        }
                        // Steps the page back until it no longer starts past the pod count. For
                        // example, base 84 with 80 pods left goes back to base 42.
                        while(mFireCtrl.getFirework().getNumPods() < mPodBaseIndex) {
                            mPodBaseIndex -= PODSPERPAGE;
                        }
                        mBtnPrevPage.setEnabled(mPodBaseIndex > 0);
                        if(mFireCtrl.getFirework().getNumPods() <= (mPodBaseIndex + PODSPERPAGE)) {
                            mBtnNextPage.setEnabled(false);
                        }
                        // Editing the firework is allowed only while at least one pod remains. The
                        // Add button is re-enabled, because the typed channel may now be free.
                        mHeaderPanel.setEditFireworkEnabled(mFireCtrl.getFirework().getNumPods() > 0);
                        mPodGrid.repaint();
                        mBtnAddPod.setEnabled(true);
                    }
                }
            }).start();
            return true;
        }
        return false;
    }

    public void doPodDiag() {
        // Ignored while a pass runs. Otherwise it opens the diagnose strip: the grid is anchored 8
        // px below the Cancel button to make room for the strip.
        if(mIsStarted) return;
        mLimitPodDetails = true;
        //
        // Reset layout and label
        //
        SpringLayout layout = (SpringLayout)mPodsPanel.getLayout();
        layout.putConstraint(SpringLayout.NORTH,
                             mPodGrid,
                             8,
                             SpringLayout.SOUTH,
                             mBtnCancel);
        String msg   = null;
        String btn   = null;

        ResourceBundle bundle = ResourceBundle.getBundle("FireCtrl");
        btn = bundle.getString("Start");
        msg = bundle.getString("fctrlPressStartToDiagnose");
        msg   = se.quamedex.util.ui.StringBuilder.build(msg, btn);
        mProgressLabel.setText(msg);
        mProgressLabel.setVisible(true);
        mBtnCancel.setVisible(true);
        mBtnStart.setVisible(true);
        mAllRadioBtn.setVisible(true);
        mSelectionRadioBtn.setVisible(true);
        mIgnoreNPChkBox.setVisible(false);
        // With a selection, the Selection radio is preselected. With none, the run covers all pods
        // and both radios are disabled; mousePressed re-enables them once something is selected.
        boolean hasSelection = false;
        synchronized(mPodSelection) {
            hasSelection = !mPodSelection.isEmpty();
        }
        if(hasSelection) {
            mSelectionRadioBtn.setSelected(true);
        } else {
            mAllRadioBtn.setSelected(true);
            mAllRadioBtn.setEnabled(false);
            mSelectionRadioBtn.setEnabled(false);
        }

        // Hide the iteration stuff
        mIterStartLabel.setVisible(false);
        mIterStartCombo.setVisible(false);
        mIterStopLabel.setVisible(false);
        mIterStopCombo.setVisible(false);
        // Start is enabled only when no pass runs. The early return above already covers that
        // case, so this check always passes here.
        if(!mIsStarted) mBtnStart.setEnabled(true);

        mCurrentOperation  = OP_DIAG;
    }

    /**
    * Performs a diagnose of pods.
    * @return true if diagnose performed, false where aborted.
    */
    private boolean runPodDiagnose() {
        // Runs on the pass thread. The pods to diagnose are copied under the selection lock, so
        // later clicks in the grid do not change the list mid-run.
        final FireworkInterface FWK = mFireCtrl.getFirework();
        int MAX = 0;
        ArrayList<FireworkPod> LIST;
        synchronized(mPodSelection) {
            // All pods are diagnosed when nothing is selected or the All radio is chosen;
            // otherwise only the selected pods are, in the set's iteration order.
            if(mPodSelection.isEmpty() || !mSelectionRadioBtn.isSelected()) {
                MAX  = FWK.getNumPods();
                LIST = new ArrayList<FireworkPod>(MAX);
                FireworkPod somePod;
                for(int i = 0; i < FWK.getNumPods(); i++) {
                    somePod = FWK.getPodAt(i);
                    LIST.add(somePod);
                }
            } else {
                MAX  = mPodSelection.size();
                LIST = new ArrayList<FireworkPod>(mPodSelection);
            }
        }
        final int                   FINAL_MAX = MAX;

        final JProgressBar          PROGRESS  = mProgress;
        final JButton               CANCELBTN = mBtnCancel;
        // Progress runs from 0 to the pod count and is advanced to i+1 after each pod, so it
        // reaches the maximum on the last one.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                PROGRESS.setMinimum(0);
                PROGRESS.setValue(0);
                PROGRESS.setMaximum(FINAL_MAX);
            }
        });

        // Now do a long operation
        for(int i  = 0; i < MAX; i++) {
            // A cancel request or a missing serial interface ends the run. Both static flags are
            // reset here, because the Cancel branch only raises the flag.
            if(mCancelOperation || (mSIO == null)) {
                mIsStarted = false;
                mCancelOperation = false;
                return false;
            } else
            if(!mFireCtrl.isMasterArmed()) {
                try {
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            CANCELBTN.doClick();
                        }
                    });
                } catch(Exception x) {
                }
                mIsStarted = false;
                mCancelOperation = false;
                return false;
            }
            final FireworkPod POD = LIST.get(i);
            // The diagnose command is sent only to pods that acknowledge. An acknowledge result of
            // -1 skips the pod, but progress still advances.
            if(mSIO.getFMAck(POD.getChannel(), SerialInterface.MAX_TMO_ACK, POD) != -1) {
                mSIO.getFMDiagnose(POD.getChannel(), POD);
            }
            final int VALUE = i+1;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    PROGRESS.setValue(VALUE);
                }
            });
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                mPodGrid.repaint();
            }
        });
        return true;
    }

    /**
     * Ignored while a pass runs. Otherwise it opens the scan strip with the From/To range combos,
     * and hides the radios and the check box, which a scan does not use.
     */
    public void doPodScan() {
        if(mIsStarted) return;
        mLimitPodDetails = true;
        //
        // Reset layout and label
        //
        SpringLayout layout = (SpringLayout)mPodsPanel.getLayout();
        layout.putConstraint(SpringLayout.NORTH,
                             mPodGrid,
                             8,
                             SpringLayout.SOUTH,
                             mBtnCancel);
        String msg   = null;
        String btn   = null;

        ResourceBundle bundle = ResourceBundle.getBundle("FireCtrl");
        btn = bundle.getString("Start");
        msg = bundle.getString("fctrlPressStartToScan");
        msg   = se.quamedex.util.ui.StringBuilder.build(msg, btn);
        mProgressLabel.setText(msg);
        mProgressLabel.setVisible(true);
        mIterStartLabel.setVisible(true);
        mIterStartCombo.setVisible(true);
        mIterStopLabel.setVisible(true);
        mIterStopCombo.setVisible(true);
        mBtnCancel.setVisible(true);
        mBtnStart.setVisible(true);
        mSelectionRadioBtn.setVisible(false);
        mAllRadioBtn.setVisible(false);
        mIgnoreNPChkBox.setVisible(false);
        if(!mIsStarted) mBtnStart.setEnabled(true);

        mCurrentOperation  = OP_SCAN;
    }

    /**
    * Scans the FM channels from MIN to MAX and adds newly found pods.
    * @return true if scan completed, false if scan was aborted.
    */
    private boolean runPodScan(final int MIN,
                               final int MAX) {
        // Scans the channels MIN to MAX inclusive, so the default range 000 to 999 covers 1000
        // channels. Progress uses the channel numbers themselves as its range.
        FireworkPod newPod    = null;
        final FireworkInterface FWK = mFireCtrl.getFirework();

        final JProgressBar PROGRESS = mProgress;

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                PROGRESS.setMinimum(MIN);
                PROGRESS.setValue(MIN);
                PROGRESS.setMaximum(MAX);
            }
        });

        // Now do a long operation
        for(int i  = MIN; i <= MAX; i++) {
            // Both stop cases hide the progress bar themselves and return false, so the Start
            // handler keeps the strip open for a retry.
            if(mCancelOperation) {
                mIsStarted = false;
                mCancelOperation = false;
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        PROGRESS.setVisible(false);
                    }
                });
                return false;
            } else
            if(mSIO == null) {
                mIsStarted = false;
                mCancelOperation = false;
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        PROGRESS.setVisible(false);
                    }
                });
                return false;
            }
            // getPod is looked up by channel number, unlike getPodAt, which takes a list index. A
            // null result means no pod with this channel exists yet.
            final FireworkPod POD = FWK.getPod(i);
            final int ACK = mSIO.getFMAck(i, SerialInterface.MAX_TMO_ACK, POD);
            final int VALUE = i;
            // Next keeps its current state unless a pod is added here, in which case it is
            // recomputed from the new pod count, so pods found beyond the current page enable
            // paging.
            boolean ENABLED = mBtnNextPage.isEnabled();
            // A channel that acknowledges (result >= 0) and has no pod gets a new pod. It is
            // acknowledged again so the pod object records the reply, and its info is read before
            // it is added to the firework.
            if(ACK >= 0 && POD == null) {
                newPod = new FireworkPod(i);
                mSIO.getFMAck(i, SerialInterface.MAX_TMO_ACK, newPod);
                mSIO.getFMInfo(i, newPod);
                FWK.add(newPod);
                ENABLED = FWK.getNumPods() > (mPodBaseIndex + PODSPERPAGE);
            }
            final JButton NEXTBUTTON = mBtnNextPage;
            final boolean ENABLED1 = ENABLED;
            // The Next state is captured into a final local so the Swing-thread task uses the
            // value computed for this channel.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    PROGRESS.setValue(VALUE);
                    NEXTBUTTON.setEnabled(ENABLED1);
                }
            });
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                mPodGrid.repaint();
            }
        });
        return true;
    }

    /**
     * Ignored while a pass runs. Otherwise it opens the test strip, which adds the Ignore "Not
     * Programmed" box to the All/Selection choice that doPodDiag offers.
     */
    public void doPodTest() {
        if(mIsStarted) return;
        mLimitPodDetails = true;
        //
        // Reset layout and label
        //
        SpringLayout layout = (SpringLayout)mPodsPanel.getLayout();
        layout.putConstraint(SpringLayout.NORTH,
                             mPodGrid,
                             8,
                             SpringLayout.SOUTH,
                             mBtnCancel);
        String msg   = null;
        String btn   = null;

        ResourceBundle bundle = ResourceBundle.getBundle("FireCtrl");
        btn = bundle.getString("Start");
        msg = bundle.getString("fctrlPressStartToTest");
        msg   = se.quamedex.util.ui.StringBuilder.build(msg, btn);
        mProgressLabel.setText(msg);
        mProgressLabel.setVisible(true);
        mBtnCancel.setVisible(true);
        mBtnStart.setVisible(true);
        mIgnoreNPChkBox.setVisible(true);
        mAllRadioBtn.setVisible(true);
        mSelectionRadioBtn.setVisible(true);
        boolean hasSelection = false;
        synchronized(mPodSelection) {
            hasSelection = !mPodSelection.isEmpty();
        }
        if(hasSelection) {
            mSelectionRadioBtn.setSelected(true);
        } else {
            mAllRadioBtn.setSelected(true);
            mAllRadioBtn.setEnabled(false);
            mSelectionRadioBtn.setEnabled(false);
        }

        // Hide the iteration stuff
        mIterStartLabel.setVisible(false);
        mIterStartCombo.setVisible(false);
        mIterStopLabel.setVisible(false);
        mIterStopCombo.setVisible(false);
        if(!mIsStarted) mBtnStart.setEnabled(true);

        mCurrentOperation  = OP_TEST;
    }

    /**
    * Performs tests of pods.
    * @return true if tests completed, false if aborted.
    */
    private boolean runPodTest() {
        // Picks its pod list the same way runPodDiagnose does, copying it under the selection
        // lock.
        final FireworkInterface FWK = mFireCtrl.getFirework();
        int MAX = 0;
        ArrayList<FireworkPod> LIST;
        synchronized(mPodSelection) {
            if(mPodSelection.isEmpty() || !mSelectionRadioBtn.isSelected()) {
                MAX  = FWK.getNumPods();
                LIST = new ArrayList<FireworkPod>(MAX);
                FireworkPod somePod;
                for(int i = 0; i < FWK.getNumPods(); i++) {
                    somePod = FWK.getPodAt(i);
                    LIST.add(somePod);
                }
            } else {
                MAX  = mPodSelection.size();
                LIST = new ArrayList<FireworkPod>(mPodSelection);
            }
        }

        final int                   FINAL_MAX = MAX;

        final JProgressBar          PROGRESS  = mProgress;
        // Waits until the progress range is set on the Swing thread before measuring. An
        // interrupted wait is ignored and the pass continues.
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    PROGRESS.setMinimum(0);
                    PROGRESS.setValue(0);
                    PROGRESS.setMaximum(FINAL_MAX);
                }
            });
        } catch(Exception x) {
        }
        for(int i  = 0; i < MAX; i++) {
            // Unlike the scan, a stopped test leaves the progress bar for the Start handler's
            // abort branch to hide.
            if(mCancelOperation || (mSIO == null)) {
                mIsStarted = false;
                mCancelOperation = false;
                return false;
            }
            final FireworkPod POD = LIST.get(i);
            final int FM = POD.getChannel();
            // A negative measurement result resets the pod's outlet statuses and resistances, so
            // the grid and the overlay stop showing stale values for it.
            int meassure = mSIO.getChanMeassure(FM, POD);
            if(meassure < 0) {
                POD.resetOutletStatus();
                POD.resetOutputResistance();
            }

            final int VALUE = i+1;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    PROGRESS.setValue(VALUE);
                }
            });
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                mPodGrid.repaint();
            }
        });
        return true;
    }

    /**
     * Any edit of the channel field, including attribute changes, re-checks whether Add applies.
     */
    public void changedUpdate(DocumentEvent e) {
        handlePodChanTFUpdate();
    }

    public void insertUpdate(DocumentEvent e) {
        handlePodChanTFUpdate();
    }

    public void removeUpdate(DocumentEvent e) {
        handlePodChanTFUpdate();
    }

    /**
     * Add is enabled only for a trimmed three-character number that no existing pod uses. Text of
     * any other length disables it; three characters that fail to parse leave its state as it was.
     */
    private void handlePodChanTFUpdate() {
        String tmp = mPodChanTF.getText();
        tmp = tmp.trim();
        if(tmp.length() == 3) {
            try {
                int fmNum = Integer.parseInt(tmp);
                FireworkPod somePod = mFireCtrl.getFirework().getPod(fmNum);
                mBtnAddPod.setEnabled(somePod == null);
            } catch(Exception x) {
            }
        } else {
            mBtnAddPod.setEnabled(false);
        }
    }

    /**
    * Initialize the pods screen.
    */
    private void init() {
        // Places the pods panel 8 px from the left, top and bottom of the screen, at a fixed width
        // of 28*28 = 784 px.
        SpringLayout mainLayout = (SpringLayout)getLayout();

        // Initialize the all pods panel.
        mPodsPanel = createAllPodsPanel();
        add(mPodsPanel);
        SpringLayout.Constraints cons = mainLayout.getConstraints(mPodsPanel);
        cons.setWidth(Spring.constant(28 * 28));
        cons.setX(Spring.constant(8));
        cons.setConstraint(SpringLayout.SOUTH,
                           Spring.constant(50,
                                           100,
                                           Integer.MAX_VALUE));
        mainLayout.putConstraint(SpringLayout.NORTH, mPodsPanel,  8, SpringLayout.NORTH,  this);
        mainLayout.putConstraint(SpringLayout.SOUTH, mPodsPanel,  -8, SpringLayout.SOUTH,  this);
    }

    /**
    * Creates panel to show all pods in a fastlook.
    */
    private JPanel createAllPodsPanel() {
        // Builds the panel that stacks the prompt label, progress bar and control strip above the
        // pod grid, with the keypad, channel field, Add button and paging arrows below it.
        SpringLayout panelLayout = new SpringLayout();
        final JPanel PANEL  = new JPanel(panelLayout);

        mProgressLabel = new JLabel(" ");
        mProgressLabel.setHorizontalAlignment(JLabel.CENTER);
        mProgressLabel.setVisible(false);
        PANEL.add(mProgressLabel);
        SpringLayout.Constraints cons = panelLayout.getConstraints(mProgressLabel);
        // A stretchable EAST spring is set first, then both sides are pinned 8 px inside the
        // panel, so the label spans the panel width.
        cons.setConstraint(SpringLayout.EAST,
                           Spring.constant(50,
                                           100,
                                           Integer.MAX_VALUE));
        panelLayout.putConstraint(SpringLayout.WEST, mProgressLabel, 8, SpringLayout.WEST, PANEL);
        panelLayout.putConstraint(SpringLayout.EAST, mProgressLabel, -8, SpringLayout.EAST, PANEL);

        // The initial 0 to 999 range is replaced by each pass before use.
        mProgress = new JProgressBar(0, 999);
        mProgress.setVisible(false);
        PANEL.add(mProgress);
        cons = panelLayout.getConstraints(mProgress);
        cons.setConstraint(SpringLayout.EAST,
                           Spring.constant(50,
                                           100,
                                           Integer.MAX_VALUE));
        panelLayout.putConstraint(SpringLayout.NORTH, mProgress, 8, SpringLayout.SOUTH, mProgressLabel);
        panelLayout.putConstraint(SpringLayout.WEST, mProgress, 8, SpringLayout.WEST, PANEL);
        panelLayout.putConstraint(SpringLayout.EAST, mProgress, -8, SpringLayout.EAST, PANEL);

        ResourceBundle bundle = ResourceBundle.getBundle("FireCtrl", Locale.getDefault());
        mIterStartLabel = new JLabel(bundle.getString("fctrlFrom")+":");
        mIterStopLabel  = new JLabel(bundle.getString("fctrlTo")+":");
        mIterStartLabel.setVisible(false);
        mIterStopLabel.setVisible(false);
        PANEL.add(mIterStartLabel);
        PANEL.add(mIterStopLabel);
        // Start choices are the hundreds 000 to 900, and stop choices end each hundred at 099 to
        // 999. The start combo's listener rebuilds the stop list when the start changes.
        mIterStartCombo = new JComboBox();
        mIterStartCombo.addItem("000");
        mIterStartCombo.addItem("100");
        mIterStartCombo.addItem("200");
        mIterStartCombo.addItem("300");
        mIterStartCombo.addItem("400");
        mIterStartCombo.addItem("500");
        mIterStartCombo.addItem("600");
        mIterStartCombo.addItem("700");
        mIterStartCombo.addItem("800");
        mIterStartCombo.addItem("900");
        // Both combos render their entries centered through a shared label; see IterComboRenderer.
        mIterStartCombo.setRenderer(new IterComboRenderer(SwingConstants.CENTER));
        mIterStartCombo.addActionListener(this);
        mIterStartCombo.setMaximumRowCount(10);
        mIterStartCombo.setVisible(false);
        PANEL.add(mIterStartCombo);
        mIterStopCombo = new JComboBox();
        mIterStopCombo.addItem("099");
        mIterStopCombo.addItem("199");
        mIterStopCombo.addItem("299");
        mIterStopCombo.addItem("399");
        mIterStopCombo.addItem("499");
        mIterStopCombo.addItem("599");
        mIterStopCombo.addItem("699");
        mIterStopCombo.addItem("799");
        mIterStopCombo.addItem("899");
        mIterStopCombo.addItem("999");
        mIterStopCombo.setRenderer(new IterComboRenderer(SwingConstants.CENTER));
        mIterStopCombo.addActionListener(this);
        mIterStopCombo.setMaximumRowCount(10);
        mIterStopCombo.setVisible(false);
        PANEL.add(mIterStopCombo);
        mIterStartCombo.setPreferredSize(new Dimension(70,32));
        mIterStartCombo.setSelectedIndex(0);
        mIterStopCombo.setPreferredSize(new Dimension(70,32));
        // Defaults to the full range, 000 through 999. The Start handler restores these indices
        // after a completed scan.
        mIterStopCombo.setSelectedIndex(9);

        mBtnCancel          = new JButton(StringConstants.CANCEL);
        mBtnCancel.addActionListener(this);
        mBtnCancel.setVisible(false);
        PANEL.add(mBtnCancel);

        mBtnStart         = new JButton(bundle.getString("Start"));
        mBtnStart.addActionListener(this);
        mBtnStart.setVisible(false);
        PANEL.add(mBtnStart);

        // Read by PodGrid on each paint. When checked, pods lose the warning colour and the cell
        // icon tied to outlet status bit 4.
        mIgnoreNPChkBox = new JCheckBox("Ignore \"Not Programmed\"", false);
        mIgnoreNPChkBox.addActionListener(this);
        mIgnoreNPChkBox.setVisible(false);
        PANEL.add(mIgnoreNPChkBox);

        mAllRadioBtn = new JRadioButton("All", true);
        mAllRadioBtn.setVisible(false);
        PANEL.add(mAllRadioBtn);
        mSelectionRadioBtn = new JRadioButton("Selection", false);
        mSelectionRadioBtn.setVisible(false);
        PANEL.add(mSelectionRadioBtn);
        // Grouped so that exactly one of All and Selection is selected.
        ButtonGroup tmpGrp = new ButtonGroup();
        tmpGrp.add(mAllRadioBtn);
        tmpGrp.add(mSelectionRadioBtn);

        mBtnAddPod         = new JButton(StringConstants.ADD);
        mBtnAddPod.addActionListener(this);
        PANEL.add(mBtnAddPod);

        // compArr is reused for every layout call below, and each call is given how many leading
        // entries to use, so stale entries past that count are ignored.
        Component[] compArr = new Component[9];
        compArr[0] = mBtnCancel;
        compArr[1] = mBtnStart;
        compArr[2] = mBtnAddPod;

        // Cancel, Start and Add are sized together by SpringLayoutHelper.makeSameWidth, then again
        // with a limit of Start's measured width plus 20.
        SpringLayoutHelper.makeSameWidth(panelLayout, compArr, 3);
        int maxWidth = panelLayout.getConstraints(mBtnStart).getWidth().getValue() + 20;
        SpringLayoutHelper.makeSameWidth(panelLayout, compArr, 3, maxWidth);
        compArr[0] = mAllRadioBtn;
        compArr[1] = mSelectionRadioBtn;
        SpringLayoutHelper.makeSameWidth(panelLayout, compArr, 2);

        panelLayout.putConstraint(SpringLayout.NORTH,
                                  mIterStartLabel,
                                  8,
                                  SpringLayout.SOUTH,
                                  mProgress);
        compArr[0] = mIterStartLabel;
        compArr[1] = mIterStartCombo;
        compArr[2] = mIterStopLabel;
        compArr[3] = mIterStopCombo;

        compArr[4] = mBtnCancel;
        compArr[5] = mBtnStart;
        compArr[6] = mIgnoreNPChkBox;
        compArr[7] = mAllRadioBtn;
        compArr[8] = mSelectionRadioBtn;
        // Lays out the range labels and combos, the buttons, the check box and the radios in one
        // row; the explicit constraints below then move Start, Cancel and the radios to their
        // final places.
        SpringLayoutHelper.layoutHorizontally(panelLayout, compArr, 9, true);

        panelLayout.putConstraint(SpringLayout.NORTH,
                                  mBtnStart,
                                  8,
                                  SpringLayout.SOUTH,
                                  mProgress);
        // Start's left edge is its own width plus 8 px in from the panel's right edge, so it sits
        // flush right with an 8 px margin. Cancel sits 8 px to its left.
        panelLayout.putConstraint(SpringLayout.WEST,
                                  mBtnStart,
                                  -8  - panelLayout.getConstraints(mBtnStart).getWidth().getValue(),
                                  SpringLayout.EAST,
                                  PANEL);
        panelLayout.putConstraint(SpringLayout.NORTH, mBtnCancel, 0, SpringLayout.NORTH, mBtnStart);
        panelLayout.putConstraint(SpringLayout.WEST, mBtnCancel, -8-panelLayout.getConstraints(mBtnCancel).getWidth().getValue(), SpringLayout.WEST, mBtnStart);
        panelLayout.putConstraint(SpringLayout.WEST, mAllRadioBtn, 8, SpringLayout.WEST, PANEL);
        panelLayout.putConstraint(SpringLayout.WEST, mSelectionRadioBtn, 8, SpringLayout.EAST, mAllRadioBtn);
        panelLayout.putConstraint(SpringLayout.WEST, mIgnoreNPChkBox, 32, SpringLayout.EAST, mSelectionRadioBtn);

        // The grid fills the panel from its top edge. The doPod methods re-anchor its top below
        // the strip, and Cancel or a completed pass moves it back.
        mPodGrid = new PodGrid();
        PANEL.add(mPodGrid);
        SpringLayout.Constraints gridCons = panelLayout.getConstraints(mPodGrid);

        gridCons.setConstraint(SpringLayout.EAST,
                               Spring.constant(50,
                                               100,
                                               Integer.MAX_VALUE));
        gridCons.setConstraint(SpringLayout.SOUTH,
                               Spring.constant(50,
                                               100,
                                               Integer.MAX_VALUE));
        panelLayout.putConstraint(SpringLayout.NORTH, mPodGrid, 0, SpringLayout.NORTH, PANEL);
        panelLayout.putConstraint(SpringLayout.WEST, mPodGrid, 0, SpringLayout.WEST, PANEL);
        panelLayout.putConstraint(SpringLayout.EAST, mPodGrid, 0, SpringLayout.EAST, PANEL);

        // Add the keyboard
        for(int i = 0; i < 10; i++) {
            // Each digit key gets a MyKeyAction for VK_0 plus its digit, and a fixed width of 38
            // px.
            mKbdButtons[i] = new KeyBoardButton(new MyKeyAction(KeyEvent.VK_0+i));
            mKbdButtons[i].setPreferredSize(new Dimension(38, mKbdButtons[i].getPreferredSize().height));
            PANEL.add(mKbdButtons[i]);
        }
        panelLayout.getConstraints(mKbdButtons[1]);
        // The bottom keypad row, 1 to 5, sits on the panel's bottom edge; the upper row, 6 to 9
        // and 0, sits 8 px above it.
        panelLayout.putConstraint(SpringLayout.SOUTH, mKbdButtons[1], 0, SpringLayout.SOUTH, PANEL);
        for(int i = 1; i < 6; i++) {
            compArr[i-1] = mKbdButtons[i];
        }
        SpringLayoutHelper.layoutHorizontally(panelLayout, compArr, 5, true);

        panelLayout.getConstraints(mKbdButtons[6]);
        panelLayout.putConstraint(SpringLayout.SOUTH, mKbdButtons[6], -8, SpringLayout.NORTH, mKbdButtons[1]);
        for(int i = 6; i < 10; i++) {
            compArr[i-6] = mKbdButtons[i];
        }
        compArr[4] = mKbdButtons[0];
        SpringLayoutHelper.layoutHorizontally(panelLayout, compArr, 5, true);
        // compArr[0] now holds the 6 key, so the grid ends 8 px above the upper keypad row.
        panelLayout.putConstraint(SpringLayout.SOUTH, mPodGrid, -8, SpringLayout.NORTH, compArr[0]);
        mPodChanTF = new JTextField("");
        mPodChanTF.setBorder(BorderFactory.createLoweredBevelBorder());
        mPodChanTF.setHorizontalAlignment(JTextField.CENTER);
        // Every edit of the field calls back into this screen's DocumentListener methods.
        mPodChanTF.getDocument().addDocumentListener(this);
        PANEL.add(mPodChanTF);
        mPodChanTF.setPreferredSize(new Dimension(84, mPodChanTF.getPreferredSize().height));

        // The channel field joins the upper keypad row, 16 px right of the 0 key.
        compArr[5] = mPodChanTF;
        SpringLayoutHelper.layoutHorizontally(panelLayout, compArr, 6, true);

        panelLayout.putConstraint(SpringLayout.WEST, mPodChanTF, 16,  SpringLayout.EAST, compArr[4]);
        // Minus and plus step the channel down and up. They sit under the channel field and are
        // aligned with the bottom keypad row.
        KeyBoardButton minBtn = new KeyBoardButton(new MyKeyAction(KeyEvent.VK_MINUS, "-"));
        minBtn.setPreferredSize(new Dimension(38, minBtn.getPreferredSize().height));
        PANEL.add(minBtn);
        KeyBoardButton plusBtn = new KeyBoardButton(new MyKeyAction(KeyEvent.VK_PLUS, "+"));
        plusBtn.setPreferredSize(new Dimension(38, plusBtn.getPreferredSize().height));
        PANEL.add(plusBtn);
        panelLayout.putConstraint(SpringLayout.SOUTH, minBtn, 0, SpringLayout.SOUTH, mKbdButtons[1]);
        panelLayout.putConstraint(SpringLayout.SOUTH, plusBtn, 0, SpringLayout.SOUTH, minBtn);
        panelLayout.putConstraint(SpringLayout.WEST, minBtn, 0, SpringLayout.WEST, mPodChanTF);
        panelLayout.putConstraint(SpringLayout.WEST, plusBtn, 8, SpringLayout.EAST, minBtn);
        cons = panelLayout.getConstraints(mBtnAddPod);
        panelLayout.putConstraint(SpringLayout.WEST, mBtnAddPod, 18, SpringLayout.EAST, mPodChanTF);

        Dimension arrowSz = new Dimension(40,40);
        URL resource;
        ClassLoader cl = getClass().getClassLoader();
        String tmp;

        tmp = "se/quamedex/firectrl/rsrc/arrow_left.png";
        // The arrow icons are optional: a missing resource leaves a blank 40 x 40 button.
        mBtnPrevPage = new JButton("");
        resource = cl.getResource(tmp);
        mBtnPrevPage.setPreferredSize(arrowSz);
        mBtnPrevPage.addActionListener(this);
        if(resource != null) {
            mBtnPrevPage.setIcon(new ImageIcon(resource));
        }
        PANEL.add(mBtnPrevPage);

        tmp = "se/quamedex/firectrl/rsrc/arrow_right.png";
        mBtnNextPage = new JButton("");
        resource = cl.getResource(tmp);
        mBtnNextPage.setPreferredSize(arrowSz);
        mBtnNextPage.addActionListener(this);
        if(resource != null) {
            mBtnNextPage.setIcon(new ImageIcon(resource));
        }
        PANEL.add(mBtnNextPage);

        cons = panelLayout.getConstraints(mBtnAddPod);
        panelLayout.putConstraint(SpringLayout.WEST, mBtnAddPod, 18, SpringLayout.EAST, mPodChanTF);
        // Lifts the button by half the difference between 76 and its preferred height. A 30 px
        // button is placed (76 - 30) / 2 = 23 px above the panel bottom. The Next arrow uses the
        // same rule, and Prev sits 100 px to its left.
        panelLayout.putConstraint(SpringLayout.SOUTH, mBtnAddPod,  -1 * ((76 - mBtnAddPod.getPreferredSize().height) /2),
                                    SpringLayout.SOUTH,  PANEL);
        panelLayout.putConstraint(SpringLayout.EAST, mBtnNextPage, 0, SpringLayout.EAST,  PANEL);
        panelLayout.putConstraint(SpringLayout.SOUTH, mBtnNextPage,  -1 * ((76 - mBtnNextPage.getPreferredSize().height) /2), SpringLayout.SOUTH,  PANEL);

        panelLayout.putConstraint(SpringLayout.EAST, mBtnPrevPage, -100,  SpringLayout.WEST,  mBtnNextPage);
        panelLayout.putConstraint(SpringLayout.NORTH, mBtnPrevPage, 0 ,  SpringLayout.NORTH,  mBtnNextPage);
        return PANEL;
    }


    /**
     * Refreshes one pod over the serial link. It is called by the poll thread for each pod and for
     * the shown pod, and ends by clearing the being-probed flag that the poll thread sets.
     */
    private void probePod(FireworkPod thePod, SerialInterface sio) {
        if(thePod == null) {
            return;
        }
        boolean wasAvailable = thePod.isAvailable();
        sio.getFMAck(thePod.getChannel(),
                       SerialInterface.MAX_TMO_ACK,
                       thePod);
        // Up to 10 more acknowledges are sent while the pod still reports missing after the first
        // one.
        for(int i = 0; i < 10; i++) {
            if(!thePod.isMissing()) break;
            sio.getFMAck(thePod.getChannel(),
                           SerialInterface.MAX_TMO_ACK,
                           thePod);
        }
        if(thePod.isAvailable()) {
            // Product info is only requested when the pod has just become available, with up to 3
            // attempts until getFMInfo returns a positive value.
            if(!wasAvailable) {
                for(int i = 0; i < 3; i++) {
                    if(sio.getFMInfo(thePod.getChannel(),
                                       thePod) > 0) break;
                }
            }
            // The arm voltage is read only while firing control is armed, with up to 5 retries
            // while the pod is missing.
            if(mFireCtrl.isArmed()) {
                sio.getFMArmV(thePod.getChannel(), thePod);
                for(int i = 0; i < 5; i++) {
                    if(!thePod.isMissing()) break;
                    sio.getFMArmV(thePod.getChannel(), thePod);
                }
            }
            sio.getFMAck(thePod.getChannel(),
                           SerialInterface.MAX_TMO_ACK,
                           thePod);
            // Radio pods receive 5 extra acknowledges on each probe, regardless of their replies.
            if(thePod.isRadioPod()) {
                for(int i =0; i < 5; i++) {
                    sio.getFMAck(thePod.getChannel(),
                                   SerialInterface.MAX_TMO_ACK,
                                   thePod);
                }
            }
            for(int i = 0; i < 10; i++) {
                if(!thePod.isMissing()) break;
                sio.getFMAck(thePod.getChannel(),
                               SerialInterface.MAX_TMO_ACK,
                               thePod);
            }
        }
        // A pod still missing after all retries is reset, so it does not keep values from before
        // it went missing.
        if(thePod.isMissing()) {
            thePod.reset();
        }
        thePod.setIsBeingProbed(false);
    }

    /**
     * On show, this fills the channel field, loads the status icons once, sets the header buttons
     * and the paging state, closes any open strip, and starts the poll thread. Hiding only passes
     * through to super; the poll thread notices on its own and stops.
     */
    public void setVisible(boolean state) {
        if(state) {
            FireworkInterface fwk = mFireCtrl.getFirework();
            String name = mPodChanTF.getText();
            int iName = -1;
            // The field keeps its channel when a pod with that number exists. Otherwise it falls
            // back to the first pod's channel, or to "000" for an empty firework.
            try {
                 iName = Integer.parseInt(name);
            } catch(Exception x) {
            }
            String tmp = "000";
            if(iName >= 0 && fwk.getPod(iName) != null) {
                tmp = FireworkPod.sFMFormatter.format(iName);
            } else
            if(fwk.getNumPods() > 0) {
                FireworkPod somePod = fwk.getPodAt(0);
                tmp = FireworkPod.sFMFormatter.format(somePod.getChannel());
            }
            mPodChanTF.setText(tmp);
            // The icons are loaded on the first show only, and PodGrid uses them in its cells and
            // overlay.
            if(mRadioIcon == null) {
                URL resource;
                ClassLoader cl = getClass().getClassLoader();
                String tmpPath = null;

                tmpPath = "se/quamedex/firectrl/rsrc/transmit.png";
                resource = cl.getResource(tmpPath);
                mRadioIcon = new ImageIcon(resource);

                tmpPath = "se/quamedex/firectrl/rsrc/transmit_error.png";
                resource = cl.getResource(tmpPath);
                mRadioWarnIcon = new ImageIcon(resource);

                tmpPath = "se/quamedex/firectrl/rsrc/cable.png";
                resource = cl.getResource(tmpPath);
                mCableIcon = new ImageIcon(resource);

                tmpPath = "se/quamedex/firectrl/rsrc/diag_err.png";
                resource = cl.getResource(tmpPath);
                mDiagERRIcon = new ImageIcon(resource);

                tmpPath = "se/quamedex/firectrl/rsrc/diag_ok.png";
                resource = cl.getResource(tmpPath);
                mDiagOKIcon = new ImageIcon(resource);

                tmpPath = "se/quamedex/firectrl/rsrc/ohm_ok.png";
                resource = cl.getResource(tmpPath);
                mOhmOKIcon = new ImageIcon(resource);

                tmpPath = "se/quamedex/firectrl/rsrc/ohm_warn.png";
                resource = cl.getResource(tmpPath);
                mOhmHighIcon = new ImageIcon(resource);

                tmpPath = "se/quamedex/firectrl/rsrc/ohm_notprog.png";
                resource = cl.getResource(tmpPath);
                mOhmNPIcon = new ImageIcon(resource);

                tmpPath = "se/quamedex/firectrl/rsrc/ohm_err.png";
                resource = cl.getResource(tmpPath);
                mOhmNCIcon = new ImageIcon(resource);

                tmpPath = "se/quamedex/firectrl/rsrc/voltage.png";
                resource = cl.getResource(tmpPath);
                mVoltageIcon = new ImageIcon(resource);

                tmpPath = "se/quamedex/firectrl/rsrc/voltage_low.png";
                resource = cl.getResource(tmpPath);
                mVoltageLowIcon = new ImageIcon(resource);

                tmpPath = "se/quamedex/firectrl/rsrc/voltage_too_low.png";
                resource = cl.getResource(tmpPath);
                mVoltageVeryLowIcon = new ImageIcon(resource);

                tmpPath = "se/quamedex/firectrl/rsrc/unknown.png";
                resource = cl.getResource(tmpPath);
                mUnknownStatusIcon = new ImageIcon(resource);
            }

            mHeaderPanel.setDeleteEnabled(false);
            mHeaderPanel.setShootFireworkEnabled(mFireCtrl.getFirework().getNumIgnitions() > 0);
            mHeaderPanel.setEditFireworkEnabled(mFireCtrl.getFirework().getNumPods() > 0);
            int numPods = mFireCtrl.getFirework().getNumPods();
            // If deletions left the page past the end, the view returns to the first page.
            if(numPods < mPodBaseIndex) {
                mPodBaseIndex = 0;
            }
            mBtnPrevPage.setEnabled(mPodBaseIndex > 0);
            mBtnNextPage.setEnabled(numPods > mPodBaseIndex + PODSPERPAGE);

            // An open control strip is closed by clicking Cancel. A pass still running gets a
            // cancel request instead.
            if(mBtnCancel.isVisible()) mBtnCancel.doClick(); // Make sure no user opers in progress

            Thread thr = new Thread(new Runnable() {
                public void run() {
                    // Poll the fire modules for status updates while the screen is visible.
                    FireworkInterface fwk = mFireCtrl.getFirework();
                    // The firework's SMPTE listener is detached while polling, and re-attached at
                    // the end only if it was attached before.
                    boolean wasListener = SMPTEDecoder.getInstance().hasListener(mFireCtrl);
                    SMPTEDecoder.getInstance().removeListener(mFireCtrl);
                    try {
                        // Waits 2 seconds before the first probe. An interrupt only shortens the
                        // wait.
                        Thread.sleep(2000);
                    } catch(Exception x) {
                    }
                    long lastUpdated = System.currentTimeMillis();
                    // Keeps looping over the pods until the screen is hidden, checking visibility
                    // after each pod and after each full pass.
                    while(true) {
                        if(mSIO == null) {
                        } else {
                            FireworkPod currentFM = null;
                            for(int i = 0; i < fwk.getNumPods(); i++) {
                                currentFM = fwk.getPodAt(i);
                                if(currentFM != null) {
                                    currentFM.setIsBeingProbed(true);
                                    final long NOW = System.currentTimeMillis();
                                    // Repaints are requested at most once every 100 ms, however
                                    // many pods are probed in that time.
                                    if(NOW - 100L > lastUpdated) {
                                        lastUpdated = NOW;
                                        try {
                                            SwingUtilities.invokeLater(new Runnable() {
                                                public void run() {
                                                    mPodGrid.repaint();
                                                }
                                            });
                                        } catch(Exception x) {
                                        }
                                    }
                                    probePod(currentFM, mSIO);
                                    // The shown pod is probed again after every pod, so the
                                    // overlay refreshes more often than the grid cells.
                                    if(mShownPod != null) {
                                        probePod(mShownPod, mSIO);
                                    }
                                }
                                if(!isVisible()) break;
                            }
                        }
                        if(!isVisible()) break;
                    }
                    // Leaving the screen drops the selection, so a later show starts with nothing
                    // selected.
                    synchronized(mPodSelection) {
                        mPodSelection.clear();
                    }
                    if(wasListener) SMPTEDecoder.getInstance().addListener(mFireCtrl);
                }
            }, "FM Status Poll Thread");
            // NORM_PRIORITY is 5, so the poll thread runs at priority 7.
            thr.setPriority(Thread.NORM_PRIORITY + 2);
            thr.start();
        }
        super.setVisible(state);
    }

    /**
    *  Returns true if mode switch is not allowed.
    */
    public boolean resistsChange() {
        // True while a pass thread is running; the caller is then told the screen should not be
        // left.
        return this.mIsStarted;
    }

    /**
     * Draws the page of pod cells plus the optional details overlay, and turns presses into
     * selection changes or opening the overlay. It shares the outer screen's page base, selection
     * and shown pod.
     */
    protected class PodGrid extends JComponent implements MouseListener {
        /**
         * Recomputed on each paint. mousePressed uses the values of the last paint to map a click
         * to a cell, so painting must happen before clicks can hit a pod.
         */
        private int mNumColumns = 6;
        private int mNumRows    = 3;
        private float mCellSpacing = 20.0f;
        private int           mLastPressX = 0;
        private int           mLastPressY = 0;
        /**
         * Position, time and pod of the previous press, used to detect a double press and a press
         * after a long pause.
         */
        private long          mLastPressTime = 0;
        private FireworkPod   mLastPressPod = null;
        private Font          mBoldFont = null;
        private Font          mBoldItalicFont = null;
        private Font          mPodFont = null;
        private int           mBoldFontHeight = 0;
        private int           mPodFontHeight = 0;
        /**
         * Fill colours for unselected and selected cells.
         */
        private Color BRIGHTER_DARK_GRAY = Color.DARK_GRAY.brighter();
        private Color DARKER_DARK_GRAY = Color.DARK_GRAY.darker();


        protected PodGrid() {
            super();
            init();
        }

        private void init() {
            this.addMouseListener(this);
        }

        public void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D)graphics;
            // Always 7 rows; the number of columns (3 to 6) depends on the
            // number of pods, so a page holds at most 42 pods.
            final int PODCOUNT = Math.min(Math.max(mFireCtrl.getFirework().getNumPods(), 7*3), 7*6);
            mCellSpacing = 4.0f;
            mNumRows    = 7;
            // PODCOUNT uses the total pod count, not the pods on this page. For example, 10 pods
            // give PODCOUNT 21 and 3 columns, 30 pods give 5 columns, and 200 pods give PODCOUNT
            // 42 and 6 columns.
            if(PODCOUNT <= 7*3) {
                mNumColumns = 3;
            } else
            if(PODCOUNT <= 7*4) {
                mNumColumns = 4;
            } else
            if(PODCOUNT <= 7*5) {
                mNumColumns = 5;
            } else {
                mNumColumns = 6;
            }
            // The fonts and their maximum character heights are derived once, from the first
            // Graphics this component paints with.
            if(mPodFont == null) {
                mPodFont      = graphics.getFont();
                mPodFontHeight  = (int)mPodFont.getMaxCharBounds(g.getFontRenderContext()).getHeight();
                mBoldFont       = graphics.getFont().deriveFont(Font.BOLD);
                mBoldFontHeight = (int)mBoldFont.getMaxCharBounds(g.getFontRenderContext()).getHeight();
                mBoldItalicFont = mBoldFont.deriveFont(Font.ITALIC);
            }
            // Cells are filled column by column until the pods run out.
            for(int c = 0; c < mNumColumns; c++) {
                for(int r = 0; r < mNumRows; r++) {
                    // paintCell returns false when no pod exists at the cell's index; setting r to
                    // mNumRows ends that column. The outer loop still visits later columns, whose
                    // indices are higher.
                    if(!paintCell(g, r, c)) {
                        r = mNumRows;
                    }
                }

            }
            // The overlay covers the grid with white at alpha 0x80, about half opacity, then draws
            // the shown pod's details on top.
            if(mShownPod != null) {
                g.setColor(new Color(0xFF,0xFF,0xFF,0x80)); // Add some white translucency
                g.fillRect(0,0,getWidth(), getHeight());
                paintPodInfo(g, mShownPod);
            }
        }

        /**
         * Paints one cell and returns false, drawing nothing, when no pod maps to it.
         */
        private boolean paintCell(Graphics2D g,
                                  int row,
                                  int col) {
            int width = getWidth();
            int height = getHeight();
            // Cell size shares the space left after the spacing gaps. For example, a 600 px width
            // with 3 columns and 4 px spacing gives (600 - 8) / 3 = 197.3 px per column.
            float cW = (width - (mNumColumns-1) * mCellSpacing) / (float)mNumColumns;
            float cH = (height - (mNumRows-1) * mCellSpacing) / (float)mNumRows;
            final int cH_FINAL = (int)Math.floor(cH);
            final int x1 = (int)((cW + mCellSpacing) * col);
            final int y1 = (int)((cH + mCellSpacing) * row);

            // Cells are numbered column by column from the page base. With base 42, column 2 and
            // row 3 show pod 42 + 2*7 + 3 = 59.
            final FireworkPod aPod =
                mFireCtrl.getFirework().getPodAt(mPodBaseIndex
                                                 +(col * mNumRows) // offset to column
                                                 +row); // offset to row
            if(aPod != null) {
                // Selected pods get a darker fill. The selection lock is held only for the check.
                synchronized(mPodSelection) {
                    if(!mPodSelection.contains(aPod)) {
                        g.setColor(BRIGHTER_DARK_GRAY);
                    } else {
                        g.setColor(DARKER_DARK_GRAY);
                    }
                }
                g.fill3DRect(x1, y1, (int)Math.floor(cW), (int)Math.floor(cH), true);

                // The bottom bar is red for an error and orange for a warning; the warning check
                // ignores "not programmed" when the check box is ticked. With no outlet status and
                // no diagnose status of 1, no bar is drawn; otherwise it is green.
                boolean drawStatusBar = true;
                boolean drawGreenBar = false;
                boolean hasError = false;
                if(aPod.hasError()) {
                    g.setColor(Color.RED);
                    drawGreenBar = false;
                    hasError = true;
                } else
                if(aPod.hasWarning(mIgnoreNPChkBox.isSelected() ? false : true)) {
                    g.setColor(Color.ORANGE);
                } else
                if(aPod.getOutletStatus() == 0 && aPod.getDiagnoseStatus() != 1) {
                    drawStatusBar = false;
                } else {
                    g.setColor(Color.GREEN);
                    drawGreenBar = true;
                }
                // The bar is 18 px high and sits 19 px above the cell bottom, inset 1 px on each
                // side.
                if(drawStatusBar) g.fill3DRect(x1+1,y1+cH_FINAL-19, (int)Math.floor(cW-2), 18, true);

                // A positive arm voltage picks one of three icons. Below 10000 gives the very-low
                // icon, below 18000 the low icon, and anything else the normal icon.
                int armVoltage = aPod.getArmVoltage();
                if(armVoltage > 0) {
                    if(armVoltage < 10000) {
                        g.drawImage(mVoltageVeryLowIcon.getImage(), x1+2, (int)(y1 + cH - 18), null);
                        g.setColor(Color.RED);
                    } else if(armVoltage < 18000) {
                        g.drawImage(mVoltageLowIcon.getImage(), x1+2, (int)(y1 + cH - 18), null);
                        if(!hasError) {
                            g.setColor(Color.ORANGE);
                        }
                    } else {
                        g.drawImage(mVoltageIcon.getImage(), x1+2, (int)(y1 + cH - 18), null);
                    }
                } else {
                    // Without an arm voltage, the battery level is drawn as a gauge instead. It is
                    // also stored in armVoltage, so the volt label below shows the battery level.
                    armVoltage = aPod.getBatteryLevel();
                    if(armVoltage > 0) {
                        BatteryStatusPanel.paintBattery(g,x1+3, (int)(y1+cH - 19), 14, 16, 10000, armVoltage, 24000, 19000, 15000, 12000);
                    }
                }

                // The text height is taken from the font in use before mPodFont is set.
                int fontHeightMax = (int)g.getFont().getMaxCharBounds(g.getFontRenderContext()).getHeight();
                g.setColor(Color.WHITE);
                g.setFont(mPodFont);
                g.drawString(aPod.toString(), x1+20,y1+fontHeightMax);
                // The cable icon is the default. Pods never seen get the unknown icon, and radio
                // pods get a radio icon.
                Image statusIcon = mCableIcon.getImage();
                if(aPod.getHasBeenSeen()) {
                    int crcq = aPod.getCRCQuality();
                    if(crcq > 0) {
                        // Shows link quality as 100 minus the CRC value divided by 10. A CRC value
                        // of 25 prints 97.5%, right-aligned 4 px from the cell edge; a value of 0
                        // prints nothing.
                        String tmp = mCRCQFormatter.format(100.0 - (((double)crcq)/10.0)) + "%";
                        g.drawString(tmp,
                                     x1+cW-g.getFontMetrics().stringWidth(tmp)-4,
                                     y1+fontHeightMax);
                    }

                    if(aPod.isRadioPod()) {
                        // The plain radio icon is used while the CRC value is below 5, and the
                        // warning icon from 5 up.
                        statusIcon = aPod.getCRCQuality() < 5 ? mRadioIcon.getImage() : mRadioWarnIcon.getImage();
                        Color savedColor = g.getColor();
                        // The two level bars fill the cell width minus 90 px. They gain 40 px when
                        // no percentage is printed.
                        int space = (int)(cW-45-45) ;
                        int dBRX = 256 - aPod.getRadioRXLevel();
                        int dBTX = 256 - aPod.getRadioTXLevel();
                        if(crcq == 0) {
                            space +=40;
                        }
                        g.setColor(Color.GRAY);
                        g.fill3DRect(x1 +45, y1+3, space, 6, true);
                        g.setColor(Color.green);
                        // Each level is shown as 256 minus the reading. Below 76 or above 224 it
                        // is red, below 96 or above 192 yellow, and otherwise green. The bar is
                        // that fraction of 256 of the width, so 150 fills about 59 percent.
                        if(dBRX < 256-180 || dBRX > 256-32) {
                            g.setColor(Color.red);
                        } else if(dBRX < 256-160 || dBRX > 256-64) {
                            g.setColor(Color.yellow);
                        }
                        g.fill3DRect(x1+45, y1+3, (space * dBRX) / 256, 6, true);
                        g.setColor(Color.GRAY);
                        g.fill3DRect(x1+45, y1+11, space, 6, true);
                        g.setColor(Color.green);
                        if(dBTX < 256-180 || dBTX > 256-32) {
                            g.setColor(Color.red);
                        } else if(dBTX < 256-160 || dBTX > 256-64) {
                            g.setColor(Color.yellow);
                        }
                        g.fill3DRect(x1+45, y1+11, (space * dBTX) / 256, 6, true);
                        g.setColor(savedColor);
                    }
                } else {
                    statusIcon = mUnknownStatusIcon.getImage();
                }
                g.drawImage(statusIcon, x1+2, y1+2, null);
                if(armVoltage > 0) {
                    // The value is divided by 1000 and printed with a V suffix, so 18500 prints
                    // 18.50V. The text is black on a green bar and keeps the white set above
                    // otherwise.
                    String tmp = mVoltageFormatter.format(armVoltage / 1000.0) +'V';
                    if(drawGreenBar) {
                        g.setColor(Color.BLACK);
                    }
                    g.drawString(tmp,
                                 x1+20,
                                 y1+cH-7);
                }
                final int ICONHOFS = 18;
                // Status icons are placed right to left from the cell's bottom-right corner, each
                // 18 px further left than the last.
                int hOfs = (int)(x1+cW-ICONHOFS);
                int diagStatus = aPod.getDiagnoseStatus();
                if(diagStatus == -1)  {
                    g.drawImage(mDiagERRIcon.getImage(), hOfs, (int)(y1+cH - ICONHOFS), null);
                    hOfs -= ICONHOFS;
                } else
                if(diagStatus == 1)   {
                    g.drawImage(mDiagOKIcon.getImage(), hOfs, (int)(y1+cH -ICONHOFS), null);
                    hOfs -= ICONHOFS;
                }

                // Outlet icons are drawn only for a nonzero outlet status. Status bit 2 adds the
                // ohm error icon, a maximum resistance above 12 adds the ohm warning icon, and bit
                // 4 adds the not-programmed icon unless that is ignored. The OK icon is drawn only
                // when none of these applies.
                int outletStatus = aPod.getOutletStatus();
                if(outletStatus != 0) {
                    boolean drawOhmOK = true;
                    if((outletStatus & 2) != 0) {
                        g.drawImage(mOhmNCIcon.getImage(), hOfs, (int)(y1+cH -ICONHOFS), null);
                        hOfs -= ICONHOFS;
                        drawOhmOK = false;
                    }
                    if(aPod.getMaxOutputResistance() > 12) {
                        g.drawImage(mOhmHighIcon.getImage(), hOfs, (int)(y1+cH-ICONHOFS), null);
                        hOfs -= ICONHOFS;
                        drawOhmOK = false;
                    }
                    if(!mIgnoreNPChkBox.isSelected()) {
                        if((outletStatus & 4) != 0) {
                            g.drawImage(mOhmNPIcon.getImage(), hOfs, (int)(y1+cH-ICONHOFS), null);
                            hOfs -= ICONHOFS;
                            drawOhmOK = false;
                        }
                    }
                    if(drawOhmOK) {
                        g.drawImage(mOhmOKIcon.getImage(), hOfs, (int)(y1+cH -ICONHOFS), null);
                        hOfs -= ICONHOFS;
                    }
                }
                return true;
            }
            return false;
        }

        /**
         * Draws the details panel for one pod, centred on the grid: a title line, transfer counts
         * and link quality, radio levels for radio pods, 16 outlet rows, and, unless a strip is
         * open, the diagnose results.
         */
        private void paintPodInfo(Graphics2D g, FireworkPod thePod) {
            final int LINEH = 18;
            final int COLUMNW = 250;
            final int COLUMNW2 = 20;
            // The height is 8 rows of 18 px plus 175, or plus 210 for radio pods: 319 or 354 px.
            // With a strip open it shrinks by 72 px plus one and a half bold lines.
            int HEIGHT = (LINEH * 8) + (thePod.isRadioPod() ? 175 + 35 : 175);
            if(mLimitPodDetails) {
                HEIGHT -= ((LINEH * 4) + (mBoldFontHeight * 3 / 2));
            }
            // WIDTH is 250 + 20 + 20 + 250 = 540 px, which fits two outlet columns side by side.
            int WIDTH  = COLUMNW+COLUMNW2+20+COLUMNW;
            int x0 = (getWidth() - WIDTH)/2;
            int y0 = (getHeight() - HEIGHT)/2;
            int colMargin = x0 + 10;
            int rowMargin = y0;

            g.setColor(Color.DARK_GRAY);
            g.fill3DRect(x0,y0, WIDTH, HEIGHT, true);
            g.fill3DRect(x0+1, y0 +1, WIDTH-2, mBoldFontHeight * 5 / 4, true);

            g.setColor(Color.WHITE);
            g.setFont(mBoldItalicFont);
            rowMargin += mBoldFontHeight;
            g.drawString("Field Module " + thePod.getChannel(), x0 + 10, rowMargin);
            // Product type, serial number and firmware are shown right-aligned in the title bar
            // only after the pod has sent its info.
            if(thePod.getHasReceivedInfo()) {
                String info = thePod.getProductType() + " S/N: " +thePod.getSerialNumber() + " F/W: "
                            +thePod.getFirmwareVersion();
                int width = g.getFontMetrics().stringWidth(info);
                g.drawString(info, x0 + WIDTH - width - 5, rowMargin);
            }
            g.setColor(Color.WHITE);
            g.setFont(mBoldFont);
            rowMargin += mBoldFontHeight * 3 / 2;
            g.drawString("Signal Quality:" , x0 + 10, rowMargin);

            // Each counter column starts one "Transmits:" label width, a 20 px gap and eight
            // digits further right, and labels end at the same offset within their column.
            int numSize = g.getFontMetrics().stringWidth("99999999");
            int strSize = g.getFontMetrics().stringWidth("Transmits:");
            g.setFont(mPodFont);
            String str = "Transmits:";
            int textL = colMargin + (COLUMNW2 + strSize);
            rowMargin += mPodFontHeight;
            g.drawString(str,
                         textL - strSize,
                         rowMargin);
            // The transmit total adds the CRC failures, the timeouts and the CRC successes.
            g.drawString(Integer.toString(thePod.getCRCFailCount() + thePod.getTMOFailCount() + thePod.getCRCSuccessCount()),
                         textL + 5,
                         rowMargin);

            // All value columns are spaced by the width of "Transmits:"
            textL += numSize;
            str = "Timeouts:";
            int labelSize = g.getFontMetrics().stringWidth(str);
            textL += COLUMNW2 + strSize;
            // Remembers where the "Timeouts:" label starts, so the radio level bars below line up
            // under it.
            final int barL = textL - labelSize;
            g.drawString(str,
                         textL - labelSize,
                         rowMargin);
            g.drawString(Integer.toString(thePod.getTMOFailCount()),
                         textL + 5,
                         rowMargin);

            textL += numSize;
            str = "CRC Errors:";
            labelSize = g.getFontMetrics().stringWidth(str);
            textL += COLUMNW2 + strSize;
            g.drawString(str,
                         textL - labelSize,
                         rowMargin);
            g.drawString(Integer.toString(thePod.getCRCFailCount()),
                         textL + 5,
                         rowMargin);
            // The same quality figure as in the cell, printed 10 px from the panel's right edge.
            str = mCRCQFormatter.format(100.0 - (((double)(thePod.getCRCQuality())/10.0))) + "%";
            g.drawString(str,
                         x0+WIDTH-g.getFontMetrics().stringWidth(str)-10,
                         rowMargin);

            if(thePod.isRadioPod()) {
                rowMargin += mBoldFontHeight * 3 / 2;
                textL = x0 + 10 + (COLUMNW2 + strSize);
                // A level is shown as minus half its reading in dBm, so 140 prints -70.0 dBm. The
                // bar uses 256 minus the reading with the same colour bands as the grid cells.
                double dBRX = thePod.getRadioRXLevel();
                // The bar runs from barL to 10 px before the panel's right edge.
                int space = WIDTH - (barL - x0 + 10);
                dBRX *= -1.0 / 2.0; // Convert to dB
                str = mCRCQFormatter.format(dBRX) + " dBm";
                g.drawString(str, textL+5, rowMargin);
                // Scale for legible values
                dBRX = 256 - thePod.getRadioRXLevel();
                g.setColor(Color.GRAY);
                g.fill3DRect(barL,
                             rowMargin - mPodFontHeight * 3 / 4 + (mPodFontHeight - 8) / 2
                             ,space,8,true);
                g.setColor(Color.green);
                if(dBRX < 256-180 || dBRX > 256-32) {
                    g.setColor(Color.red);
                } else if(dBRX < 256-160 || dBRX > 256-64) {
                    g.setColor(Color.yellow);
                }
                g.fill3DRect(barL,
                             rowMargin - mPodFontHeight * 3 / 4+ (mPodFontHeight - 8) / 2,
                             (int)((dBRX * space) / 256),
                             8,
                             true);
                rowMargin += mBoldFontHeight;
                g.setColor(Color.WHITE);
                dBRX = thePod.getRadioTXLevel();
                dBRX *= -1.0 / 2.0;
                str = mCRCQFormatter.format(dBRX) + " dBm";
                g.drawString(str, textL + 5, rowMargin);
                dBRX = 256 - thePod.getRadioTXLevel();
                g.setColor(Color.GRAY);
                g.fill3DRect(barL,
                             rowMargin - mPodFontHeight * 3 / 4 + (mPodFontHeight - 8) / 2,
                             space,
                             8,
                             true);
                g.setColor(Color.green);
                if(dBRX < 256-180 || dBRX > 256-32) {
                    g.setColor(Color.red);
                } else if(dBRX < 256-160 || dBRX > 256-64) {
                    g.setColor(Color.yellow);
                }
                g.fill3DRect(barL,
                             rowMargin - mPodFontHeight * 3 / 4 + (mPodFontHeight - 8) / 2,
                             (int)((dBRX * space) / 256),
                             8,
                             true);
            }

            rowMargin += mBoldFontHeight;
            g.setFont(mBoldFont);
            g.setColor(Color.WHITE);
            g.drawString("Outlet Status:"
                         , x0 + 10 , rowMargin);
            rowMargin += mBoldFontHeight/2;
            int colShift  = 0;

            // Outlets 0 to 7 fill the left column and 8 to 15 the right. After outlet 7 the row
            // position steps back 8 lines, so both columns start on the same row.
            for(int i = 0; i < 16;  i++) {
                int stat = thePod.getOutletStatus(i);
                boolean ok = false;
                colShift = i < 8 ? x0 + 10 : x0 + 10 + COLUMNW+COLUMNW2;

                // The row is red when status bits 0x22 are set, orange for bits 0x14, green only
                // when the status is exactly 1, and dark gray otherwise.
                if((stat & 0x22) != 0) {
                    g.setColor(Color.RED);
                } else
                if((stat & 0x14) != 0) {
                    g.setColor(Color.ORANGE);
                } else
                if(stat == 1) {
                    g.setColor(Color.GREEN);
                    ok = true;
                } else
                {
                    g.setColor(Color.DARK_GRAY);
                }
                g.fill3DRect(colShift+COLUMNW2, rowMargin, COLUMNW-COLUMNW2, LINEH, true);
                g.setColor(Color.WHITE);
                g.setFont(mBoldFont);
                str = thePod.getOutlet(i);
                g.drawString(str, colShift + (COLUMNW2 - g.getFontMetrics().stringWidth(str))/2,
                             rowMargin + LINEH -(LINEH-mBoldFontHeight)/2-mBoldFontHeight/4);
                Image icon = null;
                // Bit 2 and bit 0x20 both give the ohm error icon and bit 0x10 the warning icon.
                // The not-programmed, OK and unknown icons need the status to equal exactly 4, 1
                // or 0.
                if((stat & 2) != 0) {
                    icon = mOhmNCIcon.getImage();
                } else if((stat & 0x20) != 0) {
                    icon = mOhmNCIcon.getImage();
                } else if((stat & 0x10) != 0) {
                    icon = mOhmHighIcon.getImage();
                } else if(stat == 4) {
                    icon = mOhmNPIcon.getImage();
                } else if(stat == 1) {
                    icon = mOhmOKIcon.getImage();
                } else if(stat == 0) {
                    icon = mUnknownStatusIcon.getImage();
                }

                if(icon != null) {
                    g.drawImage(icon, colShift+COLUMNW2 +2, rowMargin+1,  null);
                    icon = null;
                }
                g.setFont(mPodFont);
                if(ok) g.setColor(Color.BLACK);
                // The resistance is printed only for a nonzero status without bit 8, and only when
                // the reading is not negative. It is right-aligned to 45 px inside the row.
                if((stat & 8) == 0
                    && stat != 0
                    && (thePod.getOutputResistance(i) >= 0))
                {
                    str = thePod.getOutputResistance(i) + "\u03a9";
                    textL = g.getFontMetrics().stringWidth(str);
                    g.drawString(str, colShift+COLUMNW2+45-textL,
                                 rowMargin + LINEH -(LINEH-mPodFontHeight)/2-mPodFontHeight/4);
                }
                FireworkIgnition tmpIgn = thePod.getIgnitionAt(i);
                if(tmpIgn != null) {
                    // The assigned cue and note follow the resistance and are cut to 25
                    // characters, so they fit in the 230 px row.
                    str = tmpIgn.getCueStr() + " " +tmpIgn.getNote();
                    if(str.length() > 25) str = str.substring(0, 25);
                    textL = g.getFontMetrics().stringWidth(str);
                    g.drawString(str, colShift+COLUMNW2+45+5,
                                 rowMargin + LINEH -(LINEH-mPodFontHeight)/2-mPodFontHeight/4);
                }
                rowMargin += LINEH;
                if(i == 7) {
                    rowMargin -= 8*LINEH;
                }
            }
            // With a strip open, the overlay ends after the outlets, which matches the smaller
            // height computed above.
            if(mLimitPodDetails) return;
            rowMargin += mBoldFontHeight;
            g.setFont(mBoldFont);
            g.setColor(Color.WHITE);
            g.drawString("Diagnose Result:" , x0 + 10, rowMargin);
            rowMargin += mBoldFontHeight/2;
            boolean ok = false;
            // Each flag is read as a failure: true paints the row red with the error icon, false
            // paints it green, and all rows stay gray until a diagnose status is set.
            boolean res[] = {
                thePod.hasNoVToSquibAtDisarm(),
                thePod.hasNoFireVAtDisarm(),
                thePod.hasResistanceMeasurementFailure(),
                thePod.hasTooLongVRise(),
                thePod.hasNoVToSquibAtArm(),
                thePod.hasVToAllAtFire(),
                thePod.hasNoVToSquibAtFireOnArm()
            };

            String[] txt = {
                "Disarmed voltage level",
                "Fire while disarmed",
                "Ohm test",
                "Arming voltage rise time",
                "Arm voltage to squib",
                "Fire voltage to squib",
                "Fire voltage on arm"
            };

            for(int i = 0; i < res.length; i++) {
                // (7 + 1) / 2 = 4, so results 1 to 4 fill the left column and 5 to 7 the right.
                // The row position steps back 4 lines after the fourth.
                colShift = i < ((res.length + 1)/2) ? x0 + 10 : x0 + 10 + COLUMNW+COLUMNW2;
                ok = false;
                if(thePod.getDiagnoseStatus() != 0) {
                    if(!res[i]) {
                        g.setColor(Color.GREEN);
                        ok = true;
                    } else
                    {
                        g.setColor(Color.RED);
                    }
                } else {
                    g.setColor(Color.DARK_GRAY);
                }
                g.fill3DRect(colShift+COLUMNW2, rowMargin, COLUMNW-COLUMNW2, LINEH, true);
                g.setColor(Color.WHITE);
                g.setFont(mBoldFont);
                str = Integer.toString(i+1);
                g.drawString(str,
                             colShift + (COLUMNW2 - g.getFontMetrics().stringWidth(str))/2,
                             rowMargin + LINEH - (LINEH-mBoldFontHeight)/2-mBoldFontHeight/4);
                Image icon = null;
                if(thePod.getDiagnoseStatus() != 0) {
                    if(!res[i]) {
                        icon = mDiagOKIcon.getImage();
                    } else {
                        icon = mDiagERRIcon.getImage();
                    }
                } else {
                    icon = mUnknownStatusIcon.getImage();
                }
                if(icon != null) {
                    g.drawImage(icon, colShift+COLUMNW2 +2, rowMargin+1,  null);
                    icon = null;
                }
                g.setFont(mPodFont);
                if(ok) g.setColor(Color.BLACK);
                str = txt[i];
                if(str.length() > 25) str = str.substring(0, 25);
                textL = g.getFontMetrics().stringWidth(str);
                g.drawString(str, colShift+COLUMNW2+45+5,
                             rowMargin + LINEH -(LINEH-mPodFontHeight)/2-mPodFontHeight/4);
                rowMargin += LINEH;
                if(i == (((res.length + 1)/2)-1)) {
                    rowMargin -= ((res.length + 1)/2)*LINEH;
                }
            }
            g.setColor(Color.WHITE);
            // The overall diagnose text is centred in the right column's last free row.
            if(thePod.getDiagnoseStatus() != 0) {
                str = thePod.getDiagnoseResult();
                g.setFont(mBoldItalicFont);
                g.drawString(str, x0+WIDTH-COLUMNW-10+(COLUMNW-g.getFontMetrics().stringWidth(str))/2,
                            rowMargin + LINEH -(LINEH-mBoldFontHeight)/2-mBoldFontHeight/4);
            }
        }

        public void	mouseClicked(MouseEvent event) {
        }

        public void	mouseEntered(MouseEvent event) {
        }

        public void	mouseExited(MouseEvent event) {
        }

        /**
         * While the overlay is shown, any press closes it and enables Delete. Otherwise the press
         * picks a cell, puts its channel into the field and updates the selection.
         */
        public void	mousePressed(MouseEvent event) {
            if(mShownPod != null) {
                synchronized(mPodSelection) {
                   mHeaderPanel.setDeleteEnabled(true);
                }
                mShownPod = null;
                mLastPressX = 0;
                mLastPressY = 0;
                repaint();
            } else {
                int x = event.getX();
                int y = event.getY();

                int deltaX = Math.abs(x - mLastPressX);
                int deltaY = Math.abs(y - mLastPressY);
                long timeNow = System.currentTimeMillis();
                // Distance and time from the previous press decide between a double press, a press
                // after a long pause, and a plain press.
                int deltaR = (int)Math.sqrt(deltaX*deltaX + deltaY*deltaY);
                long deltaT = timeNow - mLastPressTime;
                boolean dblClk = false;
                boolean longPress = false;
                int width = getWidth();
                int height = getHeight();
                float cW = (width - (mNumColumns-1) * mCellSpacing) / (float)mNumColumns;
                float cH = (height - (mNumRows-1) * mCellSpacing) / (float)mNumRows;
                int r1 = 0;
                int c1 = 0;
                // Maps the press to a cell with the last painted sizes. With 100.7 px per column
                // including spacing, x = 250 gives column 2. A press in a gap counts for the cell
                // to its left or above.
                c1 = (int)(x / (cW + mCellSpacing) );
                r1 = (int)(y / (cH + mCellSpacing)  );
                final int INDEX = (c1 * mNumRows) + r1;
                final FireworkPod aPod =
                    mFireCtrl.getFirework().getPodAt(mPodBaseIndex +INDEX);
                // A double press needs under 500 ms, under 50 px and the same non-null pod as the
                // last press. More than 3000 ms since the previous press counts as a long press.
                if(deltaT < 500 && deltaR < 50
                   && aPod != null
                   && aPod == mLastPressPod)
                {
                    dblClk = true;
                } else
                if(deltaT > 3000) {
                    longPress = true;
                }
                mLastPressX = x;
                mLastPressY = y;
                mLastPressTime = timeNow;
                mLastPressPod = aPod;
                if(aPod != null) {
                    synchronized(mPodSelection) {
                        // The channel is left-padded with zeros to three digits, so 7 becomes
                        // "007" and 42 becomes "042"; this fires the field's document listener.
                        String newFMChannel = Integer.toString(aPod.getChannel());
                        if(newFMChannel.length() < 3) {
                            newFMChannel = (("000").substring(0, 3-newFMChannel.length()))+newFMChannel;
                        }
                         mPodChanTF.setText(newFMChannel);
                        // A double press opens the overlay and makes that pod the only selection.
                        if(dblClk) {
                            mShownPod = aPod;
                            mPodSelection.clear();
                            mPodSelection.add(mShownPod);
                        } else {
                            // A plain press toggles the pod. A long press on an unselected pod
                            // replaces the selection with it instead of adding to it.
                            if(mPodSelection.contains(aPod)) {
                                mPodSelection.remove(aPod);
                            } else {
                                if(longPress) {
                                    mPodSelection.clear();
                                }
                                mPodSelection.add(aPod);
                            }
                            // The radios and the Delete button follow whether anything is
                            // selected, and an empty selection falls back to All.
                            mAllRadioBtn.setEnabled(!mPodSelection.isEmpty());
                            mSelectionRadioBtn.setEnabled(mAllRadioBtn.isEnabled());
                            mHeaderPanel.setDeleteEnabled(mAllRadioBtn.isEnabled());
                            if(!mAllRadioBtn.isEnabled()) mAllRadioBtn.setSelected(true);
                        }
                    }
                    repaint();
                }
            }
        }

        public void	mouseReleased(MouseEvent event) {
        }
    }

    /**
     * Reuses one label for every combo entry and shows the value's string. The selection and focus
     * arguments are ignored, so every row draws alike.
     */
    protected class IterComboRenderer extends JLabel implements ListCellRenderer {

        protected IterComboRenderer(int alignment) {
            super();
            setText(" ");
            setHorizontalAlignment(alignment);
        }

        public Component getListCellRendererComponent(JList list,
                                                      Object value,
                                                      int index,
                                                      boolean isSelected,
                                                      boolean cellHasFocus)
        {
            setText((String)value);
            return this;
        }

    }

    /**
     * Keypad action that edits the channel field. Digits shift in from the right and the plus and
     * minus keys step the channel with wrap-around.
     */
    private class MyKeyAction extends AbstractAction {

        private int mKeyCode = -1;

        /**
         * The label defaults to the key's text from KeyEvent.getKeyText.
         */
        private MyKeyAction(int keyCode) {
            this(keyCode, KeyEvent.getKeyText(keyCode));
        }

        private MyKeyAction(int keyCode, String text) {
            this(keyCode, 1, text);
        }

        private MyKeyAction(int keyCode, int flags, String text) {
            super(text);
            mKeyCode = keyCode;
        }

        public void actionPerformed(ActionEvent event) {
            String tmp = mPodChanTF.getText();
            // With three characters already typed, the oldest digit drops off, so "123" plus 4
            // becomes "234"; shorter text is simply extended.
            if((mKeyCode >= KeyEvent.VK_0) && (mKeyCode <= KeyEvent.VK_9)) {
                if(tmp.length() == 3) {
                    tmp = tmp.substring(1) + KeyEvent.getKeyText(mKeyCode);
                } else {
                    tmp += KeyEvent.getKeyText(mKeyCode);
                }
            } else
            if(mKeyCode == KeyEvent.VK_PLUS) {
                // Plus wraps 999 to 0 and minus wraps 0 to 999. Both format the result with
                // FireworkPod.sFMFormatter, and text that is not a number makes parseInt throw,
                // rethrown as a RuntimeException.
                try {
                    int num = Integer.parseInt(tmp);
                    num++;
                    tmp = FireworkPod.sFMFormatter.format(num % 1000);
                } catch(Exception x) {
                    throw new RuntimeException(x);
                }
            } else
            if(mKeyCode == KeyEvent.VK_MINUS) {
                try {
                    int num = Integer.parseInt(tmp);
                    num--;
                    if(num < 0) num += 1000;
                    tmp = FireworkPod.sFMFormatter.format(num);
                } catch(Exception x) {
                    throw new RuntimeException(x);
                }
            } else {
                System.out.println("Unknown key event!");
            }
            // Writing the field fires the document listener, so Add is re-checked after each key.
            mPodChanTF.setText(tmp);
        }
    }
}
