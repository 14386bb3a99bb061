/*
 * A marker interface that declares no methods.
 */
package control;

public interface IMarketDataAvailabilityListener {

}
