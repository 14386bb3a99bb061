/*
 * A row list built on utils.ArrayList, with a getter that casts entries to BaseTableRow.
 */
package amc.table;

import utils.ArrayList;

public class ArTableRow extends ArrayList {
    public ArTableRow(int sz) { super(sz); }
    public ArTableRow() { this(0); }

    public BaseTableRow gett(int i) { return (BaseTableRow)elementAt(i); }
}
