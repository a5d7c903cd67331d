/*
 * Shows the fireworks held in a FireworkStorage as a read-only, single-selection Swing table with
 * name, modified, cues, mode and timer columns. The inner Model reads every cell live from the
 * storage by row index, so the table holds no copy of the data. Adds and deletes reported by the
 * storage, and explicit refresh calls, fire a whole-table change event so the view re-reads the
 * storage. Locale changes from PrefsHandler rebuild the header, mode and timer strings.
 */
package se.quamedex.firectrl.firework;

import java.awt.Dimension;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import se.quamedex.firectrl.prefs.LocaleChangeListener;
import se.quamedex.firectrl.prefs.PrefsHandler;
import se.quamedex.util.ui.BaseTable;
import se.quamedex.util.ui.StringConstants;

public class BrowserTable extends BaseTable implements FireworkStorageListener
{
    /** Pseudo column that returns the stored firework object itself */
    private static final int STORED_FIREWORK_NO_COL = -1;
    /**
     * Model column indices, which must match the COLUMNS array positions filled in
     * updateColumnHeaders and the width setup in the constructor.
     */
    private static final int FIREWORK_NAME_COL = 0;
    private static final int FIREWORK_MODIFIED_COL = 1;
    private static final int FIREWORK_IGNITIONS_COL = 2;
    private static final int FIREWORK_MODE_COL = 3;
    private static final int FIREWORK_TIMER_COL = 4;

    private FireworkStorage mFireworkStorage;

    /** The formatters used to display the modified date/time of the firework */
    private DateFormat mDateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
    /**
     * Built once from the default locale when the table is created; a later locale change through
     * localeChanged does not rebuild them.
     */
    private DateFormat mTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

    /** The cached table changed event */
    private TableModelEvent mTableChangedEvent = null;

    /**
     * Column 0 uses the left renderer and every other column the centered one, as chosen in
     * getCellRenderer.
     */
    private DefaultTableCellRenderer mLeftRenderer = new DefaultTableCellRenderer();
    private DefaultTableCellRenderer mCenterRenderer = new DefaultTableCellRenderer();

    public BrowserTable(FireworkStorage p_fwkStorage)
    {
        mFireworkStorage = p_fwkStorage;

        setModel(new Model());

        setRowHeight( 32 );

        setPreferredScrollableViewportSize(new Dimension(600,400));
        setCellSelectionEnabled(false);
        setRowSelectionAllowed(true);
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // Registers for add and delete callbacks, which refresh the view because the model has no
        // rows of its own.
        mFireworkStorage.addListener(this);

        mLeftRenderer.setHorizontalAlignment(SwingConstants.LEFT);
        mCenterRenderer.setHorizontalAlignment(SwingConstants.CENTER);
        TableColumnModel tcm = getColumnModel();
        TableColumn tc = tcm.getColumn( 0 );
        tc = tcm.getColumn( 1 );
        // Modified column is fixed at 120 pixels; the cues, mode and timer columns below are
        // capped at 80.
        tc.setMaxWidth( 120 );
        tc.setMinWidth( 120 );
        for ( int i=2; i<5; i++ )
        {
            tc = tcm.getColumn( i );
            tc.setMaxWidth( 80 );
        }

        // Must come after setModel so the event's source is this model; the single-argument event
        // marks all rows as changed and is reused by every refresh call.
        mTableChangedEvent = new TableModelEvent(getModel());
    }

    /**
     * Table model over the shared storage; row count and cells are always read from the storage,
     * and no cell can be edited.
     */
    class Model extends DefaultTableModel implements LocaleChangeListener
    {
        /**
         * Index-aligned lookups: COLUMNS by column index, MODES by getMode() and TIMERS by
         * getTimer().
         */
        String[] COLUMNS = new String[5];
        String[] MODES = new String[4];
        String[] TIMERS = new String[4];

        /**
         * Strings are filled before the model is used, then kept current through the PrefsHandler
         * locale listener.
         */
        private Model()
        {
            updateColumnHeaders();
            PrefsHandler.getInstance().addLocaleChangeListener(this);
        }

        public void localeChanged(Locale p_newLocale)
        {
            updateColumnHeaders();
        }

        public int getColumnCount()
        {
            return 5;
        }

        public String getColumnName( int column )
        {
            return COLUMNS[column];
        }

        public int getRowCount()
        {
            return mFireworkStorage.size();
        }
        public Object getValueAt( int row, int column )
        {
            // Fetched before the switch, so every column, the pseudo column included, first looks
            // up the firework at this row.
            FireworkInterface fwk = mFireworkStorage.getAt(row);

            Object result = null;

            switch(column)
            {
                // Not a visible column; setSelectedFirework passes -1 to get the stored object
                // back.
                case STORED_FIREWORK_NO_COL:
                    result = fwk;
                    break;

                case FIREWORK_NAME_COL:
                    result = fwk.getName();
                    break;
                case FIREWORK_MODIFIED_COL:
                {
                    long time = fwk.getModified();
                    Calendar today;
                    Calendar cal = null;
                    today = Calendar.getInstance();
                    cal = Calendar.getInstance();
                    cal.setTimeInMillis( time );
                    DateFormat formatter = mDateFormat;
                    // Day, month and year must all match today to show only the time; for example,
                    // an item modified on the 15th of last month, viewed on the 15th, shows the
                    // date because the month differs.
                    if ( today.get( Calendar.DATE ) == cal.get( Calendar.DATE ) &&
                         today.get( Calendar.MONTH ) == cal.get( Calendar.MONTH ) &&
                         today.get( Calendar.YEAR ) == cal.get( Calendar.YEAR ) )
                    {
                        formatter = mTimeFormat;
                    }
                    result = formatter.format( cal.getTime() );
                    break;
                }
                case FIREWORK_IGNITIONS_COL:
                    result = fwk.getNumSavedIgnitions();
                    break;
                case FIREWORK_MODE_COL:
                    // A mode of 0 maps to an empty string, so it shows as a blank cell.
                    result = MODES[fwk.getMode()];
                    break;
                case FIREWORK_TIMER_COL:
                    result = TIMERS[fwk.getTimer()];
                    break;
                default:
                    result = "ERR!";
                    break;
            }

            return result;
        }
        public boolean isCellEditable( int row, int col )
        {
            return false;
        }

        /** Update the column headers and other state dependent string with
            the default locale */
        private void updateColumnHeaders()
        {
            // Columns 0 and 1 come from StringConstants; the other headers and all mode and timer
            // names come from the FireCtrl bundle, where an absent key makes getString throw
            // MissingResourceException.
            ResourceBundle bundle = ResourceBundle.getBundle("FireCtrl",Locale.getDefault());
            COLUMNS[0] = StringConstants.NAME;
            COLUMNS[1] = StringConstants.MODIFIED;
            COLUMNS[2] = bundle.getString("fwkCues");
            COLUMNS[3] = bundle.getString("fwkMode");
            COLUMNS[4] = bundle.getString("fwkTimer");
            MODES[0] = "";
            MODES[1] = bundle.getString("fwkModeAuto");
            MODES[2] = bundle.getString("fwkModeSemi");
            MODES[3] = bundle.getString("fwkModeSingle");
            TIMERS[0] = "";
            TIMERS[1] = bundle.getString("fwkTimerInternal");
            TIMERS[2] = bundle.getString("fwkTimerSMPTE");
            TIMERS[3] = bundle.getString("fwkTimerSMPTESyncShort");

        }
    }

    public void fireworkAdded( int fireworkNo, FireworkInterface fwk )
    {
        // Passes 200 to the refresh overload; deletions below do the same.
        refresh(200);
    }

    public void fireworkDeleted( FireworkInterface fwk )
    {
        refresh(200);
    }

    public TableCellRenderer getCellRenderer( int row, int col )
    {
        return ( col > 0 ? mCenterRenderer : mLeftRenderer );
    }

    /** Get the selected stored firework */
    public FireworkInterface getSelectedFirework()
    {
        int sel = getSelectedRow();
        // A row index of -1 means nothing is selected, giving null.
        return ( sel >= 0 ? mFireworkStorage.getAt(sel) : null );
    }

    /** Set the selected firework */
    public void setSelectedFirework( FireworkInterface p_fwk )
    {
        TableModel model = getModel();
        int row = -1;
        FireworkInterface fwk;
        // Walks rows from 0 through the pseudo column, stopping at the first null value or the
        // first entry identical to the argument; identity, not equality, is compared.
        while ( (fwk=(FireworkInterface)model.getValueAt(++row,STORED_FIREWORK_NO_COL))
                 != null )
        {
            if ( fwk == p_fwk )
            {
                ensureVisible(row,true);
                break;
            }
        }
    }
    
    /** Refresh the data displayed in this table */
    public void refresh()
    {
        // Reuses the cached all-rows event so every cell is re-read from the storage.
        tableChanged( mTableChangedEvent );
    }

}
