package no.dravivio.il.snmp;

import java.util.ArrayList;
import java.util.List;

/**
 * A table read from a network element: rows of values under named columns, with an optional
 * index table that holds the instance index of each row.
 */
public class SnmpTable {

    private final List<String> columnNames = new ArrayList<String>();
    private final List<List<Object>> rows = new ArrayList<List<Object>>();
    private SnmpTable indexTable = null;

    /** Creates a table without columns or rows. */
    public SnmpTable() {
    }

    /**
     * Creates a table with the given columns and no rows.
     *
     * @param columnNames the names of the columns
     */
    public SnmpTable(String[] columnNames) {
        for (int i = 0; i < columnNames.length; i++) {
            addColumn(columnNames[i]);
        }
    }

    /** Returns the number of rows. */
    public int getRowCount() {
        return rows.size();
    }

    /** Returns the number of columns. */
    public int getColumnCount() {
        return columnNames.size();
    }

    /**
     * Adds empty rows until the table has at least the given number of rows.
     *
     * @param rowCount the number of rows
     */
    public void growTo(int rowCount) {
        while (rows.size() < rowCount) {
            rows.add(new ArrayList<Object>());
        }
    }

    /**
     * Adds a column at the end.
     *
     * @param name the name of the column
     */
    public void addColumn(String name) {
        columnNames.add(name);
    }

    /**
     * Returns the name of a column.
     *
     * @param column the column number
     * @return the name
     */
    public String getColumnName(int column) {
        return columnNames.get(column);
    }

    /**
     * Returns the number of the named column.
     *
     * @param name the name of the column
     * @return the column number, or -1 if there is no such column
     */
    public int getColumnIndex(String name) {
        return columnNames.indexOf(name);
    }

    /**
     * Sets a value; the table grows to hold the row.
     *
     * @param row the row number
     * @param column the column number (an existing column)
     * @param value the value
     */
    public void setValueAt(int row, int column, Object value) {
        if (column < 0 || column >= columnNames.size()) {
            throw new IndexOutOfBoundsException("No column " + column + " in a table of "
                    + columnNames.size() + " columns");
        }
        growTo(row + 1);
        List<Object> values = rows.get(row);
        while (values.size() <= column) {
            values.add(null);
        }
        values.set(column, value);
    }

    /**
     * Sets a value in the named column; the column is added if the table does not have it, and
     * the table grows to hold the row.
     *
     * @param row the row number
     * @param columnName the name of the column
     * @param value the value
     */
    public void setValueAt(int row, String columnName, Object value) {
        int column = getColumnIndex(columnName);
        if (column < 0) {
            addColumn(columnName);
            column = columnNames.size() - 1;
        }
        setValueAt(row, column, value);
    }

    /**
     * Returns a value.
     *
     * @param row the row number
     * @param column the column number
     * @return the value, or null if none was set
     */
    public Object getValueAt(int row, int column) {
        if (column < 0 || column >= columnNames.size()) {
            throw new IndexOutOfBoundsException("No column " + column + " in a table of "
                    + columnNames.size() + " columns");
        }
        List<Object> values = rows.get(row);
        return column < values.size() ? values.get(column) : null;
    }

    /** Returns the index table, or null. */
    public SnmpTable getIndexTable() {
        return indexTable;
    }

    /** Sets the index table: one row per row of this table, holding its instance index. */
    public void setIndexTable(SnmpTable indexTable) {
        this.indexTable = indexTable;
    }

    /**
     * Returns the table as text: a header line with the column names, then one line per row,
     * each led by the row's index when there is an index table.
     */
    public String toString() {
        boolean withIndex = indexTable != null && indexTable.getColumnCount() > 0;
        StringBuffer buf = new StringBuffer();
        if (withIndex) {
            buf.append(indexTable.getColumnName(0)).append(" | ");
        }
        for (int c = 0; c < columnNames.size(); c++) {
            buf.append(c > 0 ? " | " : "").append(columnNames.get(c));
        }
        for (int r = 0; r < rows.size(); r++) {
            buf.append("\n");
            if (withIndex) {
                Object index = r < indexTable.getRowCount() ? indexTable.getValueAt(r, 0) : null;
                buf.append(index).append(" | ");
            }
            for (int c = 0; c < columnNames.size(); c++) {
                buf.append(c > 0 ? " | " : "").append(getValueAt(r, c));
            }
        }
        return buf.toString();
    }
}
