/*
 * Receiver for OptionChainComboIdentifierCommand: either a failure text or the built
 * ComboIdentifier.
 */
package chain;

public interface IOptionChainComboIdentifierProcessor {
    public void fail(String txt);
    public void onComboIdentifier(ComboIdentifier comboIdentifier);
}
