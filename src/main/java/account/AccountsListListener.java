package account;

/**
 * The defaultImplementation of <code>IAccountListListener</code> and <code>IAccountUpdateListener</code>.
 * It allows to override only those listeners that are needed.
 */
public abstract class AccountsListListener implements IAccountUpdateListener, IAccountListListener {
    public AccountsListListener() {
    }

    /**
     * Do nothing by default.
     */
    @Override
    public void accountSelected(final Account account) {
    }

    /**
     * Do nothing by default.
     */
    @Override
    public void accountUpdated(final Account account) {
    }
}
