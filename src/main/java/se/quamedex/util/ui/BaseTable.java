package se.quamedex.util.ui;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

/**
 * Base class for the program's tables. Subclasses describe their cells
 * through getCellType and getCellAlignment; cells of type 4
 * show a check box backed by get/setBooleanValue that a click toggles.
 */
@SuppressWarnings("serial")
public class BaseTable extends JTable
{
	/** Cell type for plain text */
	private static final int CELLTYPE_TEXT = 0;
	/** Cell type for a check box */
	private static final int CELLTYPE_CHECKBOX = 4;

	/** Scroll pane holding this table */
	private JScrollPane mScrollPane = null;
	/** Whether editable cells are to be shown as such; stored only, nothing reads it yet */
	private boolean mShowEditableCells = true;
	/** Timer for delayed refreshes */
	private Timer mRefreshTimer = new Timer(0, new ActionListener()
	{
		// javax.swing.Timer fires on the event thread, so refresh() always runs there.
		public void actionPerformed(ActionEvent e)
		{
			refresh();
		}
	});
	/** Renderer for text cells */
	private CellRenderer mTextRenderer = new CellRenderer(SwingConstants.LEFT);
	/** Renderer for check box cells */
	private CheckBoxRenderer mCheckBoxRenderer = new CheckBoxRenderer();

	/**
	 * Creates an empty table.
	 */
	public BaseTable()
	{
		super();
		// The timer fires once per restart instead of every delayMs.
		mRefreshTimer.setRepeats(false);
		// The header shows the model's current column names, not those the columns were created
		// with, so names that a model rebuilds on a locale change show on the next paint.
		final JTableHeader header = getTableHeader();
		// Keeps the look-and-feel header renderer and only replaces the value it is given.
		final TableCellRenderer headerRenderer = header.getDefaultRenderer();
		header.setDefaultRenderer(new TableCellRenderer()
		{
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
			{
				// Outside the column range (for example -1) the given value is passed through
				// unchanged.
				Object name = (table != null && column >= 0 && column < table.getColumnCount()) ? table.getColumnName(column) : value;
				return(headerRenderer.getTableCellRendererComponent(table, name, isSelected, hasFocus, row, column));
			}
		});
	}

	/**
	 * Tells the table that its data changed.
	 */
	public void refresh()
	{
		// An event with only the model as source marks all rows as changed.
		tableChanged(new TableModelEvent(getModel()));
	}

	/**
	 * Calls refresh() on the event thread after a delay; may be called from any thread.
	 * Calls within the delay are joined into one refresh.
	 * @param delayMs The delay in milliseconds
	 */
	public void refresh(int delayMs)
	{
		mRefreshTimer.setInitialDelay(delayMs);
		// restart drops a pending fire. Example: calls at 0 ms and 50 ms with a delay of 100 ms
		// give one refresh, at 150 ms.
		mRefreshTimer.restart();
	}

	/**
	 * Scrolls a row into view.
	 * @param row The row; out-of-range rows are clamped
	 */
	public void ensureVisible(int row)
	{
		ensureVisible(row, false);
	}

	/**
	 * Scrolls a row into view and optionally selects it.
	 * @param row The row; out-of-range rows are clamped
	 * @param select true to also select the row
	 */
	public void ensureVisible(int row, boolean select)
	{
		int count = getRowCount();
		if (count == 0)
		{
			// With no rows there is nothing to scroll to, and count - 1 would be -1.
			return;
		}
		// Example with 10 rows: 50 becomes 9 and -3 becomes 0.
		row = Math.max(0, Math.min(row, count - 1));
		Rectangle rect = getCellRect(row, 0, true);
		scrollRectToVisible(rect);
		if (select)
		{
			setRowSelectionInterval(row, row);
		}
	}

	/**
	 * @param pane The scroll pane holding this table
	 */
	public void setScrollPane(JScrollPane pane)
	{
		mScrollPane = pane;
	}

	/**
	 * @return The number of rows that fit in the scroll pane's view, 0 without a scroll pane
	 */
	public int getVisibleItemCount()
	{
		if (mScrollPane == null || getRowHeight() <= 0)
		{
			return(0);
		}
		// Partly visible rows do not count: a 250 px view with 20 px rows gives 12.
		return(mScrollPane.getViewport().getExtentSize().height / getRowHeight());
	}

	/**
	 * @param show Whether editable cells are to be shown as such
	 */
	public void setShowEditableCells(boolean show)
	{
		mShowEditableCells = show;
	}

	/**
	 * @param row The row
	 * @param column The column
	 * @return The cell's type: 0 (text) unless overridden, 4 for a check box
	 */
	public int getCellType(int row, int column)
	{
		return(CELLTYPE_TEXT);
	}

	/**
	 * @param row The row
	 * @param column The column
	 * @return The cell's horizontal alignment, a SwingConstants value; LEFT unless overridden
	 */
	public int getCellAlignment(int row, int column)
	{
		return(SwingConstants.LEFT);
	}

	/**
	 * @param row The row
	 * @param column The column
	 * @return The state of a check box cell; by default the model's value is Boolean.TRUE
	 */
	public boolean getBooleanValue(int row, int column)
	{
		// null or any non-Boolean value reads as unchecked.
		return(Boolean.TRUE.equals(getValueAt(row, column)));
	}

	/**
	 * Sets the state of a check box cell; by default into the model.
	 * @param row The row
	 * @param column The column
	 * @param value The new state
	 */
	public void setBooleanValue(int row, int column, boolean value)
	{
		setValueAt(Boolean.valueOf(value), row, column);
	}

	/**
	 * @return A check box renderer for check box cells, else a text renderer with the cell's alignment
	 */
	@Override
	public TableCellRenderer getCellRenderer(int row, int column)
	{
		if (getCellType(row, column) == CELLTYPE_CHECKBOX)
		{
			// One renderer instance serves every cell, so the alignment is set again on each call.
			mCheckBoxRenderer.setHorizontalAlignment(getCellAlignment(row, column));
			return(mCheckBoxRenderer);
		}
		mTextRenderer.setHorizontalAlignment(getCellAlignment(row, column));
		return(mTextRenderer);
	}

	/**
	 * A click on an editable check box cell toggles it and refreshes the table instead of
	 * starting an editor; check box cells never open an editor.
	 */
	@Override
	public boolean editCellAt(int row, int column, EventObject e)
	{
		// Negative indexes are filtered out before getCellType sees them.
		if (row >= 0 && column >= 0 && getCellType(row, column) == CELLTYPE_CHECKBOX)
		{
			// Only a mouse event toggles the cell. A key-started edit, or a non-editable cell,
			// changes nothing.
			if (e instanceof MouseEvent && isCellEditable(row, column))
			{
				setBooleanValue(row, column, !getBooleanValue(row, column));
				refresh();
			}
			// false tells JTable that no editor is open, so the value changes only through
			// setBooleanValue.
			return(false);
		}
		return(super.editCellAt(row, column, e));
	}

	/**
	 * Text renderer with a fixed horizontal alignment.
	 */
	protected static class CellRenderer extends DefaultTableCellRenderer
	{
		/**
		 * @param alignment A SwingConstants horizontal alignment
		 */
		protected CellRenderer(int alignment)
		{
			super();
			setHorizontalAlignment(alignment);
		}
	}

	/**
	 * Renderer showing an icon, centred, with the selection colours.
	 */
	protected static class IconRenderer extends JLabel implements TableCellRenderer
	{
		/**
		 * @param icon The icon, or null
		 */
		protected IconRenderer(Icon icon)
		{
			super(icon, SwingConstants.CENTER);
			setOpaque(true);
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			// The value is ignored; the cell always shows the icon given at construction.
			setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
			setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
			return(this);
		}
	}

	/**
	 * Renderer showing a check cell's state from getBooleanValue.
	 */
	private static class CheckBoxRenderer extends JCheckBox implements TableCellRenderer
	{
		private CheckBoxRenderer()
		{
			super();
			// Opaque, so the background set for each cell is painted.
			setOpaque(true);
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			// The cast holds because getCellRenderer is the only place this private renderer is
			// handed out.
			setSelected(((BaseTable) table).getBooleanValue(row, column));
			setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
			setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
			return(this);
		}
	}
}
