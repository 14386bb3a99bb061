/*
 * Supplies the row list that a BaseRowTableModel reads and changes.
 */
package amc.table;

public abstract class AbstractRowsHolder  {
    public abstract ArTableRow rows();
}
