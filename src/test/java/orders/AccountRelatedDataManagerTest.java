package orders;

import static org.junit.Assert.assertNotNull;

import com.lannelor.activity.launcher.AppStart;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import control.Control;

/**
 * The account's funds asked in a currency other than the account's (EUR) carry the cash available in it, also after a
 * margin cushion row's listener (no currency) joins the account's subscription, logged in to the stand-in trading
 * server.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountRelatedDataManagerTest {

	@Test
	public void fundsKeepTheirCurrencyWhenAnotherListenerJoins() throws Exception {
		AppStart.runLoggedIn(3_600_000, AccountRelatedDataManagerTest::keepsTheFundsCurrency);
	}

	private static void keepsTheFundsCurrency() throws Exception {
		String account = Control.instance().account().accountOrAllocId();
		List<AccountRelatedData> funds = new CopyOnWriteArrayList<>();
		AccountRelatedDataManager.INSTANCE.addListener(account, "EUR", new AccountRelatedDataListener(Set.of("AvailableFunds"), "EUR", processor(funds)));
		AppStart.waitUntil(() -> !funds.isEmpty(), "funds");
		assertNotNull(funds.get(0).getAvailableCashBalance());
		funds.clear();
		AccountRelatedDataManager.INSTANCE.addListener(account, null, new AccountRelatedDataListener(Set.of("Cushion"), null, processor(new ArrayList<>())));
		AppStart.waitUntil(() -> !funds.isEmpty(), "funds after the new listener");
		assertNotNull(funds.get(0).getAvailableCashBalance());
	}

	private static IAccountRelatedDataProcessor processor(List<AccountRelatedData> into) {
		return new IAccountRelatedDataProcessor() {
			@Override
			public void onAccountRelatedData(AccountRelatedData data) {
				into.add(data);
			}

			@Override
			public void fail(String reason) {
			}
		};
	}
}
