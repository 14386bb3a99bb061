/*
 * Callback for an account data request: the parsed reply, or failure details.
 */
package account;

public interface IAccountDataProcessor {
	
	void onAccountData( AccountDataReplyMessage msg );
	
	void fail( String details );

}
