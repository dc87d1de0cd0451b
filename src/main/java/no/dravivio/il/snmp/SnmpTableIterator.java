package no.dravivio.il.snmp;

import java.util.Iterator;
import java.util.List;

/**
 * Reads the rows of an SNMP table step by step. {@link #next()} gives the next row as an
 * {@link SnmpTable} of one row.
 */
public interface SnmpTableIterator extends Iterator<Object> {

    /**
     * Reads up to n rows.
     *
     * @param n the number of rows
     * @return one single-row {@link SnmpTable} per row read
     */
    Object[] next_n(int n);

    /**
     * Reads up to n rows.
     *
     * @param n the number of rows
     * @return one single-row {@link SnmpTable} per row read
     */
    List<Object> nextN(int n);

    /**
     * Reads up to n rows into one table.
     *
     * @param n the number of rows
     * @return the rows read, with their index table; null if no row was left
     */
    SnmpTable next_n_table(int n);

    /**
     * Returns the number of rows of the table.
     *
     * @return the number of rows
     */
    int size();

    /**
     * Ends the iteration and releases what it holds.
     */
    void close();

    /**
     * Returns the number of rows best read in one request.
     *
     * @return the batch size, 0 when there is no preference
     */
    int getPreferredBatchSize();
}
