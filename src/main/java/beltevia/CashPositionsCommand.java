/*
 * Receives the continuing stream of cash position messages for CashPositionsDataManager's single
 * subscription. Each message is parsed into balances keyed by currency name and passed to the
 * manager, which merges them and notifies the listeners held here. A failure unregisters the
 * subscription and fails those listeners.
 */
package beltevia;

import com.connection.util.BaseUtils;

import command.BaseOkFailCommand;
import command.IContinuousCommand;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import messages.FixParsingHelper;
import messages.MessageProxy;
import messages.tags.FixTags;

import utils.ArrayList;
import utils.S;

public class CashPositionsCommand extends BaseOkFailCommand implements IContinuousCommand {

	public List<CashPositionsDataManager.CashPositionsCallback> m_listeners;
	public CashPositionsDataManager m_dataManager;

	public CashPositionsCommand(CashPositionsDataManager dataManager) {
		m_listeners = new CopyOnWriteArrayList<CashPositionsDataManager.CashPositionsCallback>();
		m_dataManager = dataManager;
	}

	@Override
	public void ok(MessageProxy m) {
		if (!m_dataManager.isCommandActive()) {
			S.warning("Ignoring Cash Positions message as the command has been removed from AvailableCurrenciesDataManager.");
			return;
		}
		// A message carrying a request id counts as a full snapshot that replaces the cache; one
		// without an id is an incremental update.
		boolean fullRefresh = BaseUtils.isNotNull(FixTags.REQUEST_ID.fromStream(m.idMap()));

		Map receivedPositions = new HashMap<String, CurrencyBalance>();
		// Reuses the symbol-tag delimiters to split the message into one group per balance; groups
		// that give no balance are skipped.
		Iterator iterator = FixParsingHelper.splitByMarkersToList(AvailableCurrenciesDataManager.DELIMITERS, m.message(), false).iterator();
		while (iterator.hasNext()) {
			ArrayList m_tokens = (ArrayList) iterator.next();
			CurrencyBalance balance = CurrencyBalance.create(m_tokens);
			if (balance != null) {
				// If two balances share a currency name, the later one wins.
				receivedPositions.put(balance.currencyName(), balance);
			}
		}
		m_dataManager.processResponse(receivedPositions, fullRefresh, this);
	}

	@Override
	public void fail(String err) {
		// The failed command is unregistered first, so that a later subscriber sends a new request
		// instead of waiting on this one.
		m_dataManager.cleanUpCommand();
		m_dataManager.processError(err, m_listeners);
		// Cleared so the failed listeners are not called again by this command.
		m_listeners.clear();
	}

	public void addListener(CashPositionsDataManager.CashPositionsCallback callback) {
		m_listeners.add(callback);
	}

	public List<CashPositionsDataManager.CashPositionsCallback> listeners() {
		return m_listeners;
	}
}
