/*
 * Exposes a record's position context, security type and exchange-qualified contract identifier.
 */
package control;

import contract.ConidEx;

public interface IRecordLocator {
	String getPositionContext();
	String getSecType();
	ConidEx getConidExch();
}
