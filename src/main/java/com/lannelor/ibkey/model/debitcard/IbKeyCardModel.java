/*
 * Holds the debit-card transaction state: the stored cards and the cached merchant list, plus
 * refreshing that list. getMerchants builds the list once from the key's local merchants and keeps
 * it until updateMerchants reports a change. updateMerchants starts the transaction and runs an
 * UpdateMerchantsAction, whose callback stores the result in m_updateMerchantsResult.
 * notifyUpdateMerchantsResult hands that result to the pre-auth listener. If no listener is set
 * yet, the result waits until setCardPreAuthListener registers one.
 */
package com.lannelor.ibkey.model.debitcard;

import AlvoVik.DebitCard;
import AlvoVik.DebitCardMerchant;
import AlvoVik.IBKey;
import AlvoVik.IPlatformAccessor;

import com.connection.util.BaseLog;
import com.ib.ibkey.model.IbKeyBaseTransactionModel;
import com.ib.ibkey.model.IbKeyMainModel;

import java.util.ArrayList;

public class IbKeyCardModel extends IbKeyBaseCardModel {
	public static String TYPE = IbKeyBaseTransactionModel.registerType("CRD");

	public interface IIbKeyCardModelCallback extends IIbKeyBaseCardModelCallback {
		void onUpdateMerchants(UpdateMerchantsAction.UpdateMerchantsActionResult actionResult);
	}

	public static boolean s_debugSimulateMultipleDebitCards = false;

	/*
	 * Debit Card preAuth Info
	 */
	public ArrayList m_merchants;           // of Merchant

	public UpdateMerchantsAction.UpdateMerchantsActionResult m_updateMerchantsResult;

	public IbKeyCardModel(IbKeyMainModel model, String transId) {
		super(model,transId);
	}

	/**
	 * Narrows the base listener type to the card callback; a listener not implementing
	 * IIbKeyCardModelCallback makes the cast throw ClassCastException.
	 */
	@Override
	public void setCardPreAuthListener(IIbKeyBaseCardModelCallback cardPreAuthListener) {
		setCardPreAuthListener((IIbKeyCardModelCallback) cardPreAuthListener);
	}

	public void setCardPreAuthListener(IIbKeyCardModelCallback cardPreAuthListener) {
		super.setCardPreAuthListener(cardPreAuthListener);
		// Registering a listener flushes any merchant-update result that arrived while no listener
		// was set.
		if (cardPreAuthListener != null) {
			notifyUpdateMerchantsResult();
		}
	}

	public CardItem[] getDebitCards() {
		return getDebitCards(platformAccessor());
	}

	public static CardItem[] getDebitCards(IPlatformAccessor platformAccessor) {
		CardItem[] result;
		ArrayList dc = IBKey.getStoredDebitCards(BaseLog.extLogEnabled(), platformAccessor);
		if (dc != null) {
			// Debug path, only when exactly one card is stored: it becomes 30 entries, the real
			// card plus copies whose PRN gets "@1" … "@29" and keeps the same disabled flag.
			if (dc.size() == 1 && s_debugSimulateMultipleDebitCards) {
				CardItem firstCard = new CardItem((DebitCard)dc.get(0));

				int numCards = 30;
				result = new CardItem[numCards];
				result[0] = firstCard;

				for (int i = 1; i < numCards; ++i) {
					result[i] = new CardItem(firstCard.getPrn() + "@" + i, firstCard.getDisabled());
				}

			}
			else {
				int len = dc.size();
				result = new CardItem[len];
				for (int i = 0; i < len; ++i) {
					result[i] = new CardItem((DebitCard)dc.get(i));
				}
			}
		}
		else {
			// A null stored list yields an empty array, so callers never get null.
			result = new CardItem[0];
		}
		return result;
	}

	// ===================================================================== //

	public ArrayList getMerchants() {
		// Built once and cached; updateMerchants nulls the field when the list changed, which
		// forces a rebuild on the next call.
		if (m_merchants == null) {
			ArrayList localMerchants = ibKey().getDCMerchantsLocal(BaseLog.extLogEnabled(), platformAccessor());
			if (localMerchants != null) {
				m_merchants = new ArrayList(localMerchants.size());
				// we need to preserve the order - first translated merchants, followed by the others
				// iterate the array twice - first for adding translated displayNames, afterwards for the others
				for (int i = 0; i < localMerchants.size(); i++ ) {
					DebitCardMerchant merchant = (DebitCardMerchant)localMerchants.get(i);
					if (merchant.translateName) {
						m_merchants.add(new Merchant(merchant));
					}
				}
				// Second pass keeps the relative order within each group, e.g. [A, B(translated),
				// C] becomes [B, A, C].
				for (int j = 0; j < localMerchants.size(); j++ ) {
					DebitCardMerchant merchant = (DebitCardMerchant)localMerchants.get(j);
					if (!merchant.translateName) {
						m_merchants.add(new Merchant(merchant));
					}
				}
			}
			else {
				// No local merchants gives an empty list rather than null, so the cache is still
				// considered built.
				m_merchants = new ArrayList(0);
			}
		}
		return m_merchants;
	}

	public final void notifyUpdateMerchantsResult() {
		IIbKeyCardModelCallback preAuthListener = (IIbKeyCardModelCallback)getCardPreAuthListener();
		// With a listener set, the pending result is delivered and cleared, so each result is
		// delivered only once; the listener may receive null when nothing is pending.
		if (preAuthListener != null) {
			preAuthListener.onUpdateMerchants(m_updateMerchantsResult);
			m_updateMerchantsResult = null;
		}
		else if (m_updateMerchantsResult != null) {
			LOG.log("notifyUpdateMerchantsResult notification is skipped due to missing listener" + transactionId(),true);
		}
	}

	//====================== public actions ==========================//

	public void updateMerchants() {
		// Starts the transaction before the asynchronous action is launched.
		start();
		new UpdateMerchantsAction(ibKey(), logPrefix(), new UpdateMerchantsAction.IUpdateMerchantsCallback() {
			@Override
			public void notifyUpdateMerchantsResult(UpdateMerchantsAction.UpdateMerchantsActionResult actionResult) {
				m_updateMerchantsResult  = actionResult;
				// A failed update builds a result with m_changed false, so the cached merchants
				// survive errors.
				if (m_updateMerchantsResult.isChanged()) {
					m_merchants = null;
				}
				IbKeyCardModel.this.notifyUpdateMerchantsResult();
			}
		}).start();
	}

	//====================== IbKeyBaseCardModel Overrides ==========================//

	@Override
	public String logPrefix() {
		// Log prefix is the type code registered at class load.
		return TYPE;
	}
}
