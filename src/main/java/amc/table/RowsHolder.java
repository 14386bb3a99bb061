/*
 * Holds a row list made by a replaceable static factory. Each holder creates its list once, at
 * construction, from whichever creator is installed at that moment.
 */
package amc.table;

public class RowsHolder extends AbstractRowsHolder {

    public interface IRowsArrayCreator {
        ArTableRow  mkRowsArray();
    }

    public static final IRowsArrayCreator DEF_CREATOR = new IRowsArrayCreator() {
        @Override
        public ArTableRow mkRowsArray() {
            return new ArTableRow();
        }
    };

    public static IRowsArrayCreator         s_creator = DEF_CREATOR;

    public static void initCreator(IRowsArrayCreator rowsCreator) {
        // Passing null restores the default creator, which makes an empty ArTableRow.
        s_creator = rowsCreator != null ? rowsCreator  : DEF_CREATOR;
    }

    public final ArTableRow m_rows = s_creator.mkRowsArray();

    @Override
    public ArTableRow rows() { return m_rows; }
}
