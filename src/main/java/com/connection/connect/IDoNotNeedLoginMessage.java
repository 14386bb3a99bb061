/*
 * Marker interface with no methods; only the type itself carries meaning.
 */
package com.connection.connect;

public interface IDoNotNeedLoginMessage {
}
