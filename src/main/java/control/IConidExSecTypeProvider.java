/*
 * Supplies a ConidEx and a SecType to callers from any implementing object.
 */
package control;

import contract.ConidEx;
import contract.SecType;

public interface IConidExSecTypeProvider {
    ConidEx conidExchObj();

    SecType secTypeObj();
}
