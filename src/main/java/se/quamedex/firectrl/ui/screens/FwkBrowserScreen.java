package se.quamedex.firectrl.ui.screens;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import se.quamedex.firectrl.GUI;
import se.quamedex.firectrl.firework.BrowserTable;
import se.quamedex.firectrl.firework.FireCtrl;
import se.quamedex.firectrl.firework.FireworkInterface;
import se.quamedex.firectrl.firework.FireworkStorage;
import se.quamedex.firectrl.ui.HeaderPanel;
import se.quamedex.util.ui.StringConstants;

/**
 * Lists stored fireworks in a table, keeps the header buttons in step with the selection, and
 * hands the selected firework to FireCtrl.
 */
public class FwkBrowserScreen extends AbstractScreen implements ListSelectionListener
{
  private HeaderPanel mHeaderPanel = null;
  private ScreenFactory mScreenFactory = null;
  private FireCtrl mFireCtrl = null;
  private BrowserTable mTable = null;
  private FireworkStorage mFireworkStorage = null;

  /**
   * All collaborators must be set before init, because init builds the table from the storage.
   */
  protected FwkBrowserScreen(HeaderPanel headerPanel, ScreenFactory screenFactory, FireCtrl fireCtrl, FireworkStorage fwkStorage)
  {
    super(new SpringLayout());

    mHeaderPanel = headerPanel;
    mScreenFactory = screenFactory;
    mFireCtrl = fireCtrl;
    mFireworkStorage = fwkStorage;
    init();
  }

  public boolean doDelete()
  {
    final FireworkInterface FWK = mTable.getSelectedFirework();
    if ( FWK != null )
    {
      // Nothing happens when no row is selected; true is returned either way.
      Thread confirm = new Thread(
        new Runnable()
          {
            public void run()
            {
              String msg = se.quamedex.util.ui.StringBuilder.build(ResourceBundle.getBundle("FireCtrl", Locale.getDefault()).
                                               getString("fctrlConfirmDeleteFwkFmt"), FWK.getName());
              // The confirmation dialog runs on its own thread so the selection handler returns at
              // once; the delete and refresh happen only when the dialog returns 0, and run on
              // the event dispatch thread.
              if ( GUI.getInstance().getDialog().
                   showExclamation(StringConstants.CONFIRMDELETION, msg, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION )
              {
                // delete it
                SwingUtilities.invokeLater(() -> {
                  mFireworkStorage.del(FWK);
                  mTable.refresh();
                });
              }
            }
          }
      );
      confirm.start();
    }
    return true;
  }

  public void doInfo()
  {
    FireworkInterface FWK = mTable.getSelectedFirework();
    if ( FWK != null )
    {
      FwkAddScreen addScreen = (FwkAddScreen) mScreenFactory.getFwkAddScreen();
      // false here versus true in doSaveAs is the only difference in how the add screen is
      // prepared for viewing versus saving as a copy.
      addScreen.prepareFromSource(FWK, false);

      // handle Edit Firework button (if it was selected) by updating the status line.
      ResourceBundle rb = ResourceBundle.getBundle("FireCtrl", Locale.getDefault());
      mHeaderPanel.setLabelText(rb.getString("fctrlEditFwkProps"));
      mHeaderPanel.setMenuState(HeaderPanel.MSTATE_FWK_INFO);
    }
  }

  public boolean doSaveAs()
  {
    FireworkInterface FWK = mTable.getSelectedFirework();
    if ( FWK != null )
    {
      FwkAddScreen addScreen = (FwkAddScreen) mScreenFactory.getFwkAddScreen();
      addScreen.prepareFromSource(FWK, true);

      // handle Save Firework As button (if it was selected) by updating the status line.
      ResourceBundle rb = ResourceBundle.getBundle("FireCtrl", Locale.getDefault());
      String msg = se.quamedex.util.ui.StringBuilder.build(rb.getString("fctrlSaveFwkAsMsgFmt"), FWK.getName());
      mHeaderPanel.setLabelText(msg);
      mHeaderPanel.setMenuState(HeaderPanel.MSTATE_FWK_ADD);
    }
    return true;
  }

  private void init()
  {
    SpringLayout layout = (SpringLayout)getLayout();
    mTable = new BrowserTable(mFireworkStorage);
    mTable.getSelectionModel().addListSelectionListener(this);

    JScrollPane theTablePane = new JScrollPane(mTable);
    theTablePane.setBorder(BorderFactory.createLoweredBevelBorder());
    mTable.setScrollPane(theTablePane);
    add(theTablePane);

    // The table pane is pinned at x=50, y=50 with its east edge at 750 and south edge at 450,
    // giving a fixed 700 by 400 area.
    SpringLayout.Constraints SC = layout.getConstraints(theTablePane);
    SC.setConstraint(SpringLayout.EAST, Spring.constant(750));
    SC.setConstraint(SpringLayout.SOUTH, Spring.constant(450));
    SC.setX(Spring.constant(50));
    SC.setY(Spring.constant(50));
  }

  public void setVisible(boolean flag)
  {
    // Buttons are recomputed on show because the selection may have changed or been deleted while
    // the screen was hidden; Shoot and Save As also need at least one saved ignition.
    if ( flag == true ) // if we are preparing to be seen
    {
      FireworkInterface FWK = mTable.getSelectedFirework();
      boolean fwkSelected = (FWK != null);
      mHeaderPanel.setDeleteEnabled(fwkSelected);
      mHeaderPanel.setEditFireworkEnabled(fwkSelected);
      mHeaderPanel.setTestFireworkEnabled(fwkSelected);
      mHeaderPanel.setFireworkInfoEnabled(fwkSelected);
      mHeaderPanel.setShootFireworkEnabled((FWK != null) && (FWK.getNumSavedIgnitions() > 0));
      mHeaderPanel.setSaveFireworkAsEnabled((FWK != null) && (FWK.getNumSavedIgnitions() > 0));
    }
    super.setVisible(flag);
  }

  public void valueChanged(ListSelectionEvent e)
  {
    // ignore intermediate selection events
    if ( !e.getValueIsAdjusting() )
    {
      int selectRow = mTable.getSelectedRow();
      final FireworkInterface FWK = mTable.getSelectedFirework();

      // update the status line
      boolean fwkSelected = (selectRow >= 0);
      mHeaderPanel.setDeleteEnabled(fwkSelected);
      mHeaderPanel.setEditFireworkEnabled(fwkSelected);
      mHeaderPanel.setTestFireworkEnabled(fwkSelected);
      mHeaderPanel.setFireworkInfoEnabled(fwkSelected);
      // fwkSelected comes from the row index, so FWK is assumed non-null whenever a row is
      // selected; otherwise this dereference throws.
      mHeaderPanel.setShootFireworkEnabled(fwkSelected && (FWK.getNumSavedIgnitions() > 0));
      mHeaderPanel.setSaveFireworkAsEnabled(fwkSelected && (FWK.getNumSavedIgnitions() > 0));

      // update the FireCtrl with the selected firework
      // if a firework is selected
      if ( (selectRow >= 0) && (FWK != null) )
      {
        final FireCtrl fctrl = mFireCtrl;
        final FireworkInterface CURFWK = fctrl.getFirework();

        // A scanned show holds no pods or cues until its file is read.
        mFireworkStorage.loadFirework(FWK);

        // if the current firework is not the same as the one we are
        // selecting, AND if the current firework is either in the process
        // of going off, OR to be fired by the SMPTE timer AND we are reading
        // SMPTE time, we must confirm if the user wants to abort a FWK in progress
        if ( (CURFWK != FWK) &&
             (   (fctrl.isFiring() && !fctrl.isPaused()) ||
                 ((CURFWK != null) && CURFWK.isUsingSMPTETimer() && fctrl.hasActiveSMPTESource())
             )
           )
        {
          ResourceBundle rb = ResourceBundle.getBundle("FireCtrl", Locale.getDefault());
          final String TITLE = rb.getString("fctrlAttentionTitle");
          final String MSG = rb.getString("fctrlConfirmSwitchFwkWhileFiring");
          Thread confirm = new Thread(
            new Runnable()
              {
                public void run()
                {
                  if ( GUI.getInstance().getDialog().
                       showExclamation(TITLE, MSG, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION )
                  {
                    // yes, switch firework
                    fctrl.setFirework(FWK);
                  }
                  else
                  {
                    // no, keep current and re-select it, on the event dispatch thread
                    SwingUtilities.invokeLater(() -> mTable.setSelectedFirework(CURFWK));
                  }
                }
              }
          );
          confirm.start();
        }
        else // otherwise, set the firework without asking
        {
          fctrl.setFirework(FWK);
        }
      }
    }
  }
}
