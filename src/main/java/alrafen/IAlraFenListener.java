/*
 * Callback contract for reporting failures and row changes.
 */
package alrafen;

public interface IAlraFenListener
{
    abstract void onFail(String msg);

    abstract void rowsChanged(int[] indexArray, boolean has_bid, boolean has_ask, int i, boolean hasParent);

}
