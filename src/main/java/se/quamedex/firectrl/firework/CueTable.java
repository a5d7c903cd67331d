package se.quamedex.firectrl.firework;

import java.awt.Color;
import java.awt.Component;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import se.quamedex.util.ui.BaseTable;
import se.quamedex.util.ui.FrameTextField;
import se.quamedex.util.ui.StringConstants;

public class CueTable extends BaseTable {

    private static final Color IGNCOLOR_FIRED = new Color(0, 255, 0);
    private static final Color IGNCOLOR_FIRED_FG = new Color(0, 0, 0);
    private static final Color IGNCOLOR_SKIPPED = new Color(255, 255, 0);
    private static final Color IGNCOLOR_SKIPPED_FG = new Color(0, 0, 0);
    private static final Color IGNCOLOR_PART_BG = new Color(95, 95, 115);
    private NumberFormat mDelayFormatter = NumberFormat.getNumberInstance();
    private NumberFormat mDurationFormatter = NumberFormat.getNumberInstance();
    private DefaultTableCellRenderer mLeftRenderer = new DefaultTableCellRenderer();
    private DefaultTableCellRenderer mCenterRenderer = new DefaultTableCellRenderer();
    private final TableCellRenderer mCellRenderers[] = new TableCellRenderer[7];
    private static final String EMPTY_STRING = "";
    private boolean mIsEditable = false;
    private int mStartRow = 0;
    private FireCtrl mFireCtrl;

    class CueRenderer extends DefaultTableCellRenderer {

        private final CueTable mParentTable;

        protected CueRenderer(CueTable aParent, int anAlignment) {
            super();
            setHorizontalAlignment(anAlignment);
            mParentTable  = aParent;
        }

        public Component getTableCellRendererComponent(final JTable table, Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {

            FireworkIgnition ignition = (FireworkIgnition) value;
            CueTable ignTable = (CueTable) table;
            Component c = super.getTableCellRendererComponent(table, getString(ignition,row), isSelected, hasFocus,row, column);

            if(ignition==null) {
                return c;
            }

            if(!ignTable.isTableEditable() && (ignition.isFired()||ignition.isSkipped())) {
                if(ignition.isFired()) {
                    c.setBackground(CueTable.IGNCOLOR_FIRED);
                    c.setForeground(CueTable.IGNCOLOR_FIRED_FG);
                } else {
                    c.setBackground(CueTable.IGNCOLOR_SKIPPED);
                    c.setForeground(CueTable.IGNCOLOR_SKIPPED_FG);
                }
            } else {
                if(!isSelected) {
                    // in edit mode every other part gets a shaded background
                    if(ignTable.isTableEditable() && ignition.getPartIdx() % 2 != 0) {
                        c.setBackground(CueTable.IGNCOLOR_PART_BG);
                    } else {
                        c.setBackground(table.getBackground());
                    }
                    c.setForeground(table.getForeground());
                } else {
                    c.setBackground(table.getSelectionBackground());
                    c.setForeground(table.getSelectionForeground());
                }
            }

            return c;
        }

        private String getString(final FireworkIgnition anIgnition, final int row) {
            return FireworkIgnition.sCueFormatter.format(row+mParentTable.getStartRow());
        }

    }

    class ModeRenderer extends IconRenderer {

        ImageIcon mIconA;
        ImageIcon mIconP;
        ImageIcon mIconS;
        protected ModeRenderer() {
            super(null);
            ClassLoader loader = this.getClass().getClassLoader();
            URL modeAURL = loader.getResource("se/quamedex/firectrl/rsrc/mode_a.png");
            mIconA = new ImageIcon(modeAURL);
            URL modePURL = loader.getResource("se/quamedex/firectrl/rsrc/mode_p.png");
            mIconP = new ImageIcon(modePURL);
            URL modeSURL = loader.getResource("se/quamedex/firectrl/rsrc/mode_s.png");
            mIconS = new ImageIcon(modeSURL);
        }
        public Component getTableCellRendererComponent(final JTable table, Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {

            FireworkIgnition ignition = (FireworkIgnition) value;
            CueTable ignTable = (CueTable) table;
            Component c = super.getTableCellRendererComponent(table, EMPTY_STRING, isSelected, hasFocus,row, column);

            if(ignition==null) {
                return c;
            }

            if(!ignTable.isTableEditable() && (ignition.isFired()||ignition.isSkipped())) {
                if(ignition.isFired()) {
                    c.setBackground(CueTable.IGNCOLOR_FIRED);
                } else {
                    c.setBackground(CueTable.IGNCOLOR_SKIPPED);
                }
            } else {
                if(!isSelected) {
                    c.setBackground(table.getBackground());
                } else {
                    c.setBackground(table.getSelectionBackground());
                }
            }

            // A = auto, S = direct (single), P = pause
            if(ignition.getMode()==FireworkInterface.CUE_AUTO) {
                this.setIcon(mIconA);
            } else if(ignition.getMode()==FireworkInterface.CUE_DIRECT) {
                this.setIcon(mIconS);
            } else if(ignition.getMode()==FireworkInterface.CUE_PAUSE) {
                this.setIcon(mIconP);
            }

            return c;
        }

    }

    class FMRenderer extends DefaultTableCellRenderer {

        protected FMRenderer(int anAlignment) {
            super();
            setHorizontalAlignment(anAlignment);
        }

        public Component getTableCellRendererComponent(final JTable table, Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {

            FireworkIgnition ignition = (FireworkIgnition) value;
            CueTable ignTable = (CueTable) table;
            Component c = super.getTableCellRendererComponent(table, getText(ignition), isSelected, hasFocus,row, column);

            if(ignition==null) {
                return c;
            }

            if(ignition.getPod()==null || (!ignition.isUsingDuration() && (ignition.getError()&FireworkIgnition.ERRADDRINUSE)!=0)) {
                c.setBackground(Color.red);
                return c;
            }

            if(!ignTable.isTableEditable() && (ignition.isFired()||ignition.isSkipped())) {
                if(ignition.isFired()) {
                    c.setBackground(CueTable.IGNCOLOR_FIRED);
                    c.setForeground(CueTable.IGNCOLOR_FIRED_FG);
                } else {
                    c.setBackground(CueTable.IGNCOLOR_SKIPPED);
                    c.setForeground(CueTable.IGNCOLOR_SKIPPED_FG);
                }
            } else {
                if(!isSelected) {
                    c.setBackground(table.getBackground());
                    c.setForeground(table.getForeground());
                } else {
                    c.setBackground(table.getSelectionBackground());
                    c.setForeground(table.getSelectionForeground());
                }
            }
            return c;
        }

        public String getText(final FireworkIgnition anIgnition) {
            if(anIgnition==null || anIgnition.getPod()==null) {
                return "none";
            }

            return anIgnition.getPod().toString() + anIgnition.getPod().getOutlet(anIgnition.getPodIdx());
        }
    }

    class NoteRenderer extends DefaultTableCellRenderer {

        protected NoteRenderer(int anAlignment) {
            super();
            setHorizontalAlignment(anAlignment);
        }

        public Component getTableCellRendererComponent(final JTable table, Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {

            FireworkIgnition ignition = (FireworkIgnition) value;
            CueTable ignTable = (CueTable) table;
            Component c = super.getTableCellRendererComponent(table, getText(ignition), isSelected, hasFocus,row, column);

            if(ignition==null) {
                return c;
            }

            if(!ignTable.isTableEditable() && (ignition.isFired()||ignition.isSkipped())) {
                if(ignition.isFired()) {
                    c.setBackground(CueTable.IGNCOLOR_FIRED);
                    c.setForeground(CueTable.IGNCOLOR_FIRED_FG);
                } else {
                    c.setBackground(CueTable.IGNCOLOR_SKIPPED);
                    c.setForeground(CueTable.IGNCOLOR_SKIPPED_FG);
                }
            } else {
                if(!isSelected) {
                    c.setBackground(table.getBackground());
                    c.setForeground(table.getForeground());
                } else {
                    c.setBackground(table.getSelectionBackground());
                    c.setForeground(table.getSelectionForeground());
                }
            }
            return c;
        }

        public String getText(final FireworkIgnition anIgnition) {
            if(anIgnition==null) {
                return EMPTY_STRING;
            }

            return anIgnition.getNote();
        }
    }

    class OutletRenderer extends DefaultTableCellRenderer {

        protected OutletRenderer(int anAlignment) {
            super();
            setHorizontalAlignment(anAlignment);
        }

        public Component getTableCellRendererComponent(final JTable table, Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {

            FireworkIgnition ignition = (FireworkIgnition) value;
            CueTable ignTable = (CueTable) table;
            Component c = super.getTableCellRendererComponent(table, getText(ignition), isSelected, hasFocus,row, column);

            if(ignition==null) {
                return c;
            }

            if((ignition.getError()&FireworkIgnition.ERRADDRINUSE)!=0) {
                c.setBackground(Color.red);
                return c;
            }

            if(!ignTable.isTableEditable() && (ignition.isFired()||ignition.isSkipped())) {
                if(ignition.isFired()) {
                    c.setBackground(CueTable.IGNCOLOR_FIRED);
                    c.setForeground(CueTable.IGNCOLOR_FIRED_FG);
                } else {
                    c.setBackground(CueTable.IGNCOLOR_SKIPPED);
                    c.setForeground(CueTable.IGNCOLOR_SKIPPED_FG);
                }
            } else {
                if(!isSelected) {
                    c.setBackground(table.getBackground());
                    c.setForeground(table.getForeground());
                } else {
                    c.setBackground(table.getSelectionBackground());
                    c.setForeground(table.getSelectionForeground());
                }
            }
            return c;
        }

        public String getText(final FireworkIgnition anIgnition) {
            if(anIgnition==null || anIgnition.getPod()==null) {
                return EMPTY_STRING;
            }

            return anIgnition.getPod().getOutlet(anIgnition.getPodIdx());
        }
    }

    class TimeRenderer extends DefaultTableCellRenderer {

        protected TimeRenderer(int anAlignment) {
            super();
            setHorizontalAlignment(anAlignment);
        }

        public Component getTableCellRendererComponent(final JTable table, Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {

            FireworkIgnition ignition = (FireworkIgnition) value;
            CueTable ignTable = (CueTable) table;
            Component c = super.getTableCellRendererComponent(table, getString(ignition), isSelected, hasFocus,row, column);

            if(ignition==null) {
                return c;
            }

            if(!ignTable.isTableEditable() && (ignition.isFired()||ignition.isSkipped())) {
                if(ignition.isFired()) {
                    c.setBackground(CueTable.IGNCOLOR_FIRED);
                    c.setForeground(CueTable.IGNCOLOR_FIRED_FG);
                } else {
                    c.setBackground(CueTable.IGNCOLOR_SKIPPED);
                    c.setForeground(CueTable.IGNCOLOR_SKIPPED_FG);
                }
            } else {
                if(!isSelected) {
                    c.setBackground(table.getBackground());
                    c.setForeground(table.getForeground());
                } else {
                    c.setBackground(table.getSelectionBackground());
                    c.setForeground(table.getSelectionForeground());
                }
            }
            return c;
        }

        private String getString(final FireworkIgnition anIgnition) {
            if(anIgnition!=null && anIgnition.getMode()==FireworkInterface.CUE_AUTO) {
                return FrameTextField.toString((int) anIgnition.getTime(),anIgnition.getParent().getFPS());
            } else {
                return EMPTY_STRING;
            }
        }
    }

    class DelayRenderer extends DefaultTableCellRenderer {

        protected DelayRenderer(int anAlignment) {
            super();
            setHorizontalAlignment(anAlignment);
        }

        public Component getTableCellRendererComponent(final JTable table, Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {

            FireworkIgnition ignition = (FireworkIgnition) value;
            CueTable ignTable = (CueTable) table;
            Component c = super.getTableCellRendererComponent(table, getString(ignition), isSelected, hasFocus,row, column);

            if(ignition==null) {
                return c;
            }

            if(!ignTable.isTableEditable() && (ignition.isFired()||ignition.isSkipped())) {
                if(ignition.isFired()) {
                    c.setBackground(CueTable.IGNCOLOR_FIRED);
                    c.setForeground(CueTable.IGNCOLOR_FIRED_FG);
                } else {
                    c.setBackground(CueTable.IGNCOLOR_SKIPPED);
                    c.setForeground(CueTable.IGNCOLOR_SKIPPED_FG);
                }
            } else {
                if(!isSelected) {
                    c.setBackground(table.getBackground());
                    c.setForeground(table.getForeground());
                } else {
                    c.setBackground(table.getSelectionBackground());
                    c.setForeground(table.getSelectionForeground());
                }
            }
            return c;
        }

        private String getString(final FireworkIgnition anIgnition) {
            if(anIgnition!=null && anIgnition.getMode()==FireworkInterface.CUE_AUTO) {
                return mDelayFormatter.format(anIgnition.getDelay());
            } else {
                return EMPTY_STRING;
            }
        }
    }

    class DurationRenderer extends DefaultTableCellRenderer {

        protected DurationRenderer(int anAlignment) {
            super();
            setHorizontalAlignment(anAlignment);
        }

        public Component getTableCellRendererComponent(final JTable table, Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {

            FireworkIgnition ignition = (FireworkIgnition) value;
            CueTable ignTable = (CueTable) table;
            Component c = super.getTableCellRendererComponent(table, getString(ignition), isSelected, hasFocus,row, column);

            if(ignition==null) {
                return c;
            }

            if(!ignTable.isTableEditable() && (ignition.isFired()||ignition.isSkipped())) {
                if(ignition.isFired()) {
                    c.setBackground(CueTable.IGNCOLOR_FIRED);
                    c.setForeground(CueTable.IGNCOLOR_FIRED_FG);
                } else {
                    c.setBackground(CueTable.IGNCOLOR_SKIPPED);
                    c.setForeground(CueTable.IGNCOLOR_SKIPPED_FG);
                }
            } else {
                if(!isSelected) {
                    c.setBackground(table.getBackground());
                    c.setForeground(table.getForeground());
                } else {
                    c.setBackground(table.getSelectionBackground());
                    c.setForeground(table.getSelectionForeground());
                }
            }
            return c;
        }

        private String getString(final FireworkIgnition anIgnition) {
            if(anIgnition!=null && anIgnition.isUsingDuration() && anIgnition.getPod()!=null && anIgnition.getPodIdx()<4) {
                return mDurationFormatter.format(anIgnition.getDuration());
            } else {
                return EMPTY_STRING;
            }
        }
    }

    protected abstract class IgnitionRenderer extends CellRenderer {

        protected IgnitionRenderer(int anAlignment) {
            super(anAlignment);
        }

        public Component getIgnitionRenderer(final JTable table, final FireworkIgnition anIgnition, final boolean isSelected, final boolean hasFocus, final int row, final int column) {

            Component c = super.getTableCellRendererComponent(table, getText(anIgnition), isSelected, hasFocus,row, column);
            c.setForeground(table.getForeground());
            return c;
        }

        public abstract String getText(final FireworkIgnition anIgnition);
    }

    class Model extends DefaultTableModel {

        private String[] COLUMNS = new String[7];
        private final CueTable mParentTable;

        protected Model(final CueTable aCueTable) {
            ResourceBundle rb = ResourceBundle.getBundle("FireCtrl",Locale.getDefault());
            COLUMNS[0] = rb.getString("fwkCue");
            COLUMNS[1] = rb.getString("fwkMode");
            COLUMNS[2] = rb.getString("fwkDelay");
            COLUMNS[3] = rb.getString("fwkTime");
            COLUMNS[4] = rb.getString("fwkFM");
            COLUMNS[5] = rb.getString("fwkDuration");
            COLUMNS[6] = StringConstants.NOTE;

            mParentTable = aCueTable;
        }

        public int getColumnCount() {
            return 7;
        }

        public String getColumnName(final int aColumn) {
            return COLUMNS[aColumn];
        }

        public int getRowCount() {
            FireworkInterface fw = mFireCtrl.getFirework();
            int numRows = 0;
            if(fw!=null) {
                numRows = fw.getNumIgnitions();
                if(mParentTable!=null) numRows-=mParentTable.getStartRow();
                if(numRows<0) numRows = 0;
            }

            return numRows;
        }

        public Object getValueAt(final int aRow, final int aColumn) {
            FireworkInterface fw = mFireCtrl.getFirework();
            FireworkIgnition retIgn = null;
            if(fw!=null) {
                if(mParentTable!=null) retIgn = fw.getIgnitionAt(aRow+mParentTable.getStartRow());
            }
            return retIgn;
        }

        public void setValueAt(final Object aValue, final int aRow, final int aColumn) {
        }
    }

    public CueTable(FireCtrl aFireCtrl, boolean isEditable) {
        super();

        mIsEditable = isEditable;
        mFireCtrl = aFireCtrl;

        mCellRenderers[0] = new CueRenderer(this,SwingConstants.CENTER);
        mCellRenderers[1] = new ModeRenderer();
        mCellRenderers[2] = new DelayRenderer(SwingConstants.CENTER);
        mCellRenderers[3] = new TimeRenderer(SwingConstants.CENTER);
        mCellRenderers[4] = new FMRenderer(SwingConstants.CENTER);
        mCellRenderers[5] = new DurationRenderer(SwingConstants.CENTER);
        mCellRenderers[6] = new NoteRenderer(SwingConstants.LEFT);

        setModel(new Model(this));

        setRowHeight(32);

        mDelayFormatter.setMaximumFractionDigits(2);
        mDelayFormatter.setMinimumFractionDigits(2);
        mDurationFormatter.setMaximumFractionDigits(2);
        mDurationFormatter.setMinimumFractionDigits(2);
        setCellSelectionEnabled(false);
        if(mIsEditable) {
            setRowSelectionAllowed(true);
            setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        } else {
            setRowSelectionAllowed(false);
        }
        setShowEditableCells(false);
        mLeftRenderer.setHorizontalAlignment(SwingConstants.LEFT);
        mCenterRenderer.setHorizontalAlignment(SwingConstants.CENTER);
        TableColumn column = null;
        TableColumnModel colModel = getColumnModel();
        column = colModel.getColumn(0);
        column.setMinWidth(70);
        column.setMaxWidth(column.getMinWidth());
        column = colModel.getColumn(1);
        column.setMinWidth(60);
        column.setMaxWidth(60);
        column = colModel.getColumn(2);
        column.setMinWidth(75);
        column.setMaxWidth(column.getMinWidth());
        column = colModel.getColumn(3);
        column.setMinWidth(125);
        column.setMaxWidth(column.getMinWidth());
        column = colModel.getColumn(4);
        column.setMinWidth(70);
        column.setMaxWidth(70);
        column = colModel.getColumn(5);
        column.setMinWidth(70);
        column.setMaxWidth(70);
    }

    public TableCellEditor getCellEditor(int row, int col) {
        col = convertColumnIndexToModel(col);
        return super.getCellEditor(row, col);
    }

    public TableCellRenderer getCellRenderer(int row, int col) {
        col = convertColumnIndexToModel(col);
        if(mCellRenderers[col]!=null) {
            return mCellRenderers[col];
        } else if(col<6) {
            return mCenterRenderer;
        } else {
            return mLeftRenderer;
        }
    }

    public FireworkIgnition getSelectedIgnition() {
        FireworkIgnition anIgnition = null;

        FireworkInterface someFW = mFireCtrl.getFirework();
        if(someFW!=null) {
            int selectedRow = getSelectedRow();
            if(selectedRow>=0) {
                anIgnition = someFW.getIgnitionAt(selectedRow+mStartRow);
            }
        }
        return anIgnition;
    }

    public TableColumn getDelayColumn() {
        TableColumn column = null;
        try {
            column = getColumnModel().getColumn(convertColumnIndexToView(2));
        } catch( Exception aException ) {
        }
        return column;
    }

    public TableColumn getModeColumn() {
        TableColumn column = null;
        try {
            column = getColumnModel().getColumn(convertColumnIndexToView(1));
        } catch( Exception aException ) {
        }
        return column;
    }

    public TableColumn getTimeColumn() {
        TableColumn column = null;
        try {
            column = getColumnModel().getColumn(convertColumnIndexToView(3));
        } catch( Exception aException ) {
        }
        return column;
    }

    public boolean isCellEditable(int row, int col) {
        return false;
    }

    protected boolean isConfigurable() {
        return true;
    }

    public boolean isTableEditable() {
        return mIsEditable;
    }

    public int getStartRow() {
        return mStartRow;
    }

    public void startAtRow(int row) {
        mStartRow = row;
        refresh();
    }

}
