/*
 * Market data callback; dataRequestType decides whether MarketDataCommand parses quotes.
 */
package mktdata;

public interface IMarketDataProcessor {

   void onMarketData( MarketDataMessage msg );
   void fail( String error);

   int dataRequestType();

}
