/*
 * Receives the outcomes of a combo reply from ComboCommand. Only fail must be implemented. The
 * four response hooks do nothing by default, so a subclass overrides only the stages it handles.
 */
package combo;

public abstract class ComboProcessor {
    /**
     * Receives the text and error code of a reply whose IS_OK tag is present and false. No other
     * hook runs for that reply.
     */
    public abstract void fail(String msg, int errorCode);

    public void onInitialResponse( String conidex, String months, String underlyingIds,
                                   String optExpirationType, String regularExpiry, String exchange,
                                   String optTimePeriods, String fopUnderlying) {}

    public void onStrikesResponse( String conidex, String months, String right, String callExpiries,
                                   String putExpiries, String strike, String secType, String tradingClass) {}

    public void onLegDetailsResponse( String conidex, String months, String strike,
                                   String right, LegContractsReply legContractsReply) {}

    public void onValidCombo(String conidex, String tradingClass, String comboDbid, String comboName,
                             String comboPremium, String comboMultiplier) {}
}
