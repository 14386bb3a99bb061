/*
 * Tracks the option-chain legs a user has picked for a combo and keeps an estimated combo premium
 * in step with them. A click on a leg either adds it or removes it. Each change recomputes the
 * premium and then tells the dialog listener. Switching modes trims or clears the list.
 * createComboConidEx turns the current legs into one combo key with signed ratios. Two listeners
 * may be absent, so every callback is guarded by a null check.
 */
package combo;

import contract.ConidEx;
import contract.Right;

import control.Side;

import java.util.ArrayList;
import java.util.List;

import messages.InvalidDataException;

import utils.S;

public final class SelectedLegsModel {

	public interface IComboDialogListener {
		void onDialogHeightChanged(int newHeight);
		void onLegDataChanged(OptionChainSelectedLeg data);
		void onLegListChanged(int position);
	}

	public interface IDialogListener {
		void onSelectionChanged();
	}

	/**
	 * Holds OptionChainSelectedLeg objects in selection order; that order is the order legs appear
	 * in the combo key. legs() hands out this same list.
	 */
	public final List m_legs = new ArrayList<OptionChainSelectedLeg>();
	public IComboDialogListener m_comboDialogListener = null;
	public IDialogListener m_dialogListener = null;
	public String m_comboKey = null;
	/**
	 * Double.MAX_VALUE here means no estimate; the field stays 0.0 until the first recalculation.
	 */
	public double m_premium;

	public boolean isEmpty() {
		return m_legs.isEmpty();
	}

	/**
	 * User clicked on leg
	 * @param data
	 * @param right
	 * @param strikeTxt
	 * @param strategyBuilderMode
	 * @param isSell indicates the side
	 * @return false if the leg limit is reached, true otherwise
	 */
	public boolean onLegClick(OptionChainLegData data, Right right, String strikeTxt, boolean strategyBuilderMode, boolean isSell) {
		// A click acts as a toggle: a leg that is already selected is removed, otherwise it is
		// added.
		int selectedLegIndex = getLegIndex(data.legConidex());
		if (selectedLegIndex == -1) {
			// The limit is 6 legs in builder mode and 10 otherwise. With 6 legs in builder mode,
			// clicking a new leg returns false and changes nothing; removing a leg is never
			// limited.
			if (strategyBuilderMode && m_legs.size() >= 6) return false;
			if (!strategyBuilderMode && m_legs.size() >= 10) return false;
			OptionChainSelectedLeg selectedLeg = new OptionChainSelectedLeg(data, right, strikeTxt);
			data.selectedSide(isSell ? Side.SELL_SIDE : Side.BUY_SIDE);
			m_legs.add(selectedLeg);
			S.log("Option chain. Add option: " + data.toString(), true);
		} else {	// remove previously selected leg:
			data.selectedSide(null);
			m_legs.remove(selectedLegIndex);
			S.log("Option chain. Remove option: " + data.toString(), true);
		}
		updateComboPremium();
		notifyDialogListener();
		return true;
	}

	/**
	 * Linear search by conidex string; returns the first matching index, or -1 when nothing
	 * matches.
	 */
	public final int getLegIndex(String legConid) {
		int listSize = m_legs.size();
		for (int i=0; i<listSize; i++) {
			OptionChainSelectedLeg leg = (OptionChainSelectedLeg) m_legs.get(i);
			if (leg.legData().legConidex().equals(legConid)) return i;
		}
		return -1;
	}

	/**
	 * Toggles between simple mode and complex strategy builder
	 * @param isBuilderOpen  - new state of mode
	 */
	public void changeMode(boolean isBuilderOpen) {
		// Closing the builder clears the side mark on every leg before the list is emptied.
		if (!isBuilderOpen) {
			for (int i=0; i<m_legs.size(); i++) {
				OptionChainSelectedLeg leg = (OptionChainSelectedLeg) m_legs.get(i);
				leg.legData().selectedSide(null);
			}
		}
		if (isBuilderOpen) { // remove legs after 6th
			// Walks backwards from the end down to index 6, so each removal doesn't shift indexes
			// still to be visited; the first six legs stay.
			for (int i= m_legs.size()-1; i >=6; i--) {
				OptionChainSelectedLeg leg = (OptionChainSelectedLeg) m_legs.get(i);
				S.log("Option chain. Remove option " + leg.legData().toString() + " on strategy builder open", true);
				leg.legData().selectedSide(null);
				m_legs.remove(i);
			}
			updateComboPremium();
		} else {
			m_legs.clear();
			m_premium = Double.MAX_VALUE;
			S.log("Option chain. Remove all options on strategy builder close", true);
		}
		notifyDialogListener();
	}

	public String createComboConidEx() {
		// Ratios take the quantity and negate it for sell legs. For example, a sell leg with
		// quantity 2 gives a ratio of -2 and a buy leg with quantity 1 gives 1.
		ConidEx comboConidEx = new ConidEx(m_comboKey);
		List<ConidEx.ComboLeg> legs = comboConidEx.legs();
		for (int i=0; i<m_legs.size(); i++) {
			OptionChainSelectedLeg leg = (OptionChainSelectedLeg) m_legs.get(i);
			OptionChainLegData legData = leg.legData();
			ConidEx legConidEx = new ConidEx(legData.legConidex(), false);
			boolean isBuy = leg.isBuy();
			int ratio = leg.quantity();
			if (!isBuy) ratio = -ratio;
			legs.add(new ConidEx.ComboLeg(legConidEx, ratio));
		}
		return ConidEx.createComboConIdExchangeKey(comboConidEx);
	}

	/**
	 * @param leg
	 */
	public void onLegDataUpdated(OptionChainSelectedLeg leg) {
		// Notifies the combo listener before recomputing, so the listener still sees the old
		// m_premium; the selection listener is not notified.
		if (m_comboDialogListener != null) m_comboDialogListener.onLegDataChanged(leg);
		updateComboPremium();
	}

	/**
	 * @param removedPosition
	 */
	public void onLegListChanged(int removedPosition) {
		if (m_comboDialogListener != null) m_comboDialogListener.onLegListChanged(removedPosition);
	}

	/**
	 * Estimated combo premium: sum of all leg premiums / multiplier of the combo
	 */
	public final void updateComboPremium() {
		// Falls back to Double.MAX_VALUE when
		// a) there are no legs at all
		// b) no option leg has a valid multiplier
		// c) a leg premium can't be calculated
		if (m_legs.size() == 0) {
			m_premium = Double.MAX_VALUE;
			return;
		}
		// All leg premiums are summed, stock legs included. The divisor is the first multiplier
		// above Double.MIN_VALUE read from a non-stock leg. For example, premiums 150 and -50 with
		// multiplier 100 give 1.0.
		double premiumSum = 0.0;
		double multiplier = Double.MIN_VALUE; // fallback to mininal value
        for (Object m_leg : m_legs) {
            OptionChainSelectedLeg leg = (OptionChainSelectedLeg) m_leg;
            // try collect premium
            double legPremium;
            try {
                legPremium = leg.premium();
            } catch (NumberFormatException | InvalidDataException e) {
                S.err(e.getMessage());
                // One unreadable premium discards the whole estimate at once.
                m_premium = Double.MAX_VALUE;
                return;
            }
            premiumSum += legPremium;
            // skip leg if not needed
            if (multiplier > Double.MIN_VALUE || leg.legData().isStockLeg()) {
                continue;
            }
            // try find multiplier
            try {
                multiplier = leg.multiplier();
            } catch (NumberFormatException | InvalidDataException e) {
                // A failed multiplier read is only logged; the loop goes on and tries the next
                // non-stock leg.
                S.debug(e.getMessage());
            }
        }
		if (multiplier > Double.MIN_VALUE) { 
			m_premium = premiumSum / multiplier;
		} else {
			S.debug("Can't calculate Estimated combo premium. No valid multipliers");
			m_premium = Double.MAX_VALUE;
		}
	}

	/**
	 * @param dialogListener
	 */
	public void dialogListener(IDialogListener dialogListener) {
		m_dialogListener = dialogListener;
	}

	public final void notifyDialogListener() {
		if (m_dialogListener != null) m_dialogListener.onSelectionChanged();
	}

	public String comboKey() {
		return m_comboKey;
	}

	public void comboKey(String comboKey) {
		m_comboKey = comboKey;
	}

	public double comboPremium() {
		return m_premium;
	}

	public IComboDialogListener comboDialogListener() {
		return m_comboDialogListener;
	}

	public void comboDialogListener(IComboDialogListener comboDialogListener) {
		m_comboDialogListener = comboDialogListener;
	}

	public List legs() {
		return m_legs;
	}
}
