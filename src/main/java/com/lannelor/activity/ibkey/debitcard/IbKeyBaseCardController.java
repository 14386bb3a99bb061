/*
 * Holds the card and payment state shared by card flows and drives two PIN-protected operations:
 * pre-authorizing a payment and disabling or enabling a card. A PIN arrives in onRequestPinResult,
 * which shows progress, re-initializes the model with the subclass callback and calls the model.
 * The model reports back through onAuthorizeDebitCardResult or onDisableResult, which dismiss
 * progress and show a result alert or an error. The selected card, the payment, the disable flag
 * and a back stack id are saved and restored across recreation. The back stack id is recorded when
 * the disable/enable PIN arrives, so that back navigation from alert 12 can unwind the whole flow.
 */
package com.lannelor.activity.ibkey.debitcard;

import android.os.Bundle;

import com.lannelor.activity.ibkey.IbKeyAlertFragment;
import com.lannelor.activity.ibkey.IbKeyFragmentController;
import com.lannelor.activity.ibkey.IbKeyHostFragment;
import com.lannelor.handydsa.R;
import com.lannelor.ibkey.model.debitcard.CardItem;
import com.lannelor.ibkey.model.debitcard.DisableEnableCardAction;
import com.lannelor.ibkey.model.debitcard.IbKeyBaseCardModel;
import com.lannelor.ibkey.model.debitcard.Payment;
import com.lannelor.ibkey.model.debitcard.PreauthorizeAction;
import com.lannelor.shared.i18n.L;
import com.ib.utils.IProcessor;

/**
 * Base class for controllers that need to work with printed card numbers.
 */
public abstract class IbKeyBaseCardController<M extends IbKeyBaseCardModel, H extends IbKeyHostFragment> extends IbKeyFragmentController implements IbKeyBaseCardModel.IIbKeyBaseCardModelCallback {

    //The payment details for the current operation
    public Payment m_payment;

    //The currently selected card
    public CardItem m_selectedCard;

    //Whether the current disable card flow is enable or disable
    public boolean m_disable;

    //The back stack after which to reset when ending the disable card flow
    public int m_disableCardBackStackId = -1;

    /**
     * Restores the state written by onSaveInstanceStateInt under the same keys. When the back
     * stack key is absent, the field's initial -1 is passed as the default and kept.
     */
    public IbKeyBaseCardController(Bundle savedInstanceState, final IbKeyHostFragment hostFragment, int visibleAlertFragmentId, Bundle visibleAlertFragmentArgs) {
        super(savedInstanceState, hostFragment, visibleAlertFragmentId, visibleAlertFragmentArgs);

        if (savedInstanceState != null) {
            m_selectedCard = savedInstanceState.getParcelable("IbKeyBaseCardController.card");
            m_payment = savedInstanceState.getParcelable("IbKeyBaseCardController.payment");
            m_disable = savedInstanceState.getBoolean("IbKeyBaseCardController.disable");
            m_disableCardBackStackId = savedInstanceState.getInt("IbKeyBaseCardController.disableCardBackstackId", m_disableCardBackStackId);
        }
    }

    /**
     * The key strings here must match the ones read in the constructor, or the state is lost on
     * recreation.
     */
    @Override
    public void onSaveInstanceStateInt(Bundle outState) {
        super.onSaveInstanceStateInt(outState);

        outState.putParcelable("IbKeyBaseCardController.card", m_selectedCard);
        outState.putParcelable("IbKeyBaseCardController.payment", m_payment);
        outState.putBoolean("IbKeyBaseCardController.disable", m_disable);

        outState.putInt("IbKeyBaseCardController.disableCardBackstackId", m_disableCardBackStackId);
    }

    @Override
    public BackPressedResult onBackPressed() {
        BackPressedResult result = super.onBackPressed();

        //When navigating back after cancelling disable card then pop the backstack that was setup for it
        if (!result.m_handled && getVisibleAlertFragmentId() == 12) {
            if (m_disableCardBackStackId >= 0) {
                // Pops back to the entry recorded for the disable flow; the flag 1 is
                // FragmentManager.POP_BACK_STACK_INCLUSIVE, so that entry is removed as well. The
                // id is then cleared so a later back press cannot pop it again.
                getFragmentManager().popBackStack(m_disableCardBackStackId, 1);
                m_disableCardBackStackId = -1;
                result = BackPressedResult.HANDLED_AND_NOTBACK;
            } else {
                // With no recorded entry the press is still consumed, but it is reported as a
                // normal back.
                result = BackPressedResult.HANDLED_AND_BACK;
            }
        }

        return result;
    }

    @Override
    public IbKeyBasePinFragment createPinFragment(int pinRequestId, int pinTitle, int pinMessage, int pinPositiveText, int pinNegativeText) {
        // The pre-auth PIN screen shows the payment, so m_payment must be set before this request.
        // For example, amount "25.00" and currency "EUR" are shown as "25.00 EUR" next to the
        // merchant.
        if (pinRequestId == IbKeyBasePinFragment.PIN_PRE_AUTH) {
            final Payment payment = getPayment();
            return IbKeyCardPreAuthPinFragment.createFragment(pinTitle, pinMessage, payment.amountOrRange() + " " + payment.currency(), payment.merchant());
        }

        return super.createPinFragment(pinRequestId, pinTitle, pinMessage, pinPositiveText, pinNegativeText);
    }

    public CardItem getSelectedCard() {
        return m_selectedCard;
    }

    public void setSelectedCard(CardItem selectedCard) {
        m_selectedCard = selectedCard;
    }

    public Payment getPayment() {
        return m_payment;
    }

    public void setPayment(Payment payment) {
        m_payment = payment;
    }

    @Override
    public void onPositiveButtonClicked(final int alertFragmentId) {
        switch (alertFragmentId) {
            // Both result alerts, 11 for pre-auth and 12 for disable/enable, are closed by
            // triggering the activity's back press instead of being handled by the base class.
            case 11:
            case 12:
                getHostFragment().requireActivity().onBackPressed();
                break;
            default:
                super.onPositiveButtonClicked(alertFragmentId);
        }
    }

    public void requestDisableCardPin(boolean disable) {
        // Stored so the PIN result, which carries only the PIN, knows whether to disable or
        // enable; it is also saved across recreation.
        m_disable = disable;

        //Show the disable/enable card pin entry dialog
        requestPin(
            IbKeyBasePinFragment.PIN_DISABLE_CARD,
            true,
            disable ? R.string.IBKEY_DEBITCARD_PLEASE_ENTER_PIN_DISABLE : R.string.IBKEY_DEBITCARD_PLEASE_ENTER_PIN_ENABLE,
            disable ? R.string.IBKEY_DEBITCARD_DISABLE_CARD : R.string.IBKEY_DEBITCARD_ENABLE_CARD,
            true,
            null);
    }

    @Override
    public void onRequestPinResult(int requestId, int backstackId, String pin) {
        switch (requestId) {
            case IbKeyBasePinFragment.PIN_DISABLE_CARD:
                // A false result means a progress indicator already exists, so a second quick
                // submit is logged and dropped instead of sending a duplicate request.
                if (showProgress()) {
                    //Retrieve the model to ensure that it is initialized and primed with its processor if it was recreated
                    m_disableCardBackStackId = backstackId;
                    reInitModelIfNeeded();

                    ((IbKeyBaseCardModel) getModel()).disableCard(m_selectedCard.getPrn(), pin, m_disable);
                } else {
                    LOG.warning("IbKeyBaseCardController.onRequestPinResult() for Disable Card ignored - progressFragment exist. fast clicks?");
                }
                break;
            case IbKeyBasePinFragment.PIN_PRE_AUTH:
                // Same guard against a duplicate submit as in the disable case.
                if (showProgress()) {
                    //Retrieve the model to ensure that it is initialized and primed with its processor if it was recreated
                    reInitModelIfNeeded();

                    ((IbKeyBaseCardModel) getModel()).authorizePayment(getSelectedCard().getPrn(), getPayment(), pin);
                } else {
                    LOG.warning("IbKeyBaseCardController.onRequestPinResult() for PreAuth. ignored - progressFragment exist. fast clicks?");
                }
                break;
            default:
                LOG.err("Unexpected PIN request id = " + requestId + " arrived.");
        }
    }

    public void reInitModelIfNeeded() {
        // The processor hooks the subclass callback from getModelCallback into the model, so
        // results reach this controller; the model that comes back replaces the current one.
        setModel((IbKeyBaseCardModel) reInitModelIfNeeded((IbKeyBaseCardModel) getModel(), new IProcessor<IbKeyBaseCardModel, Boolean>() {
            @Override
            public Boolean process(IbKeyBaseCardModel ibKeyBaseCardModel) {
                ibKeyBaseCardModel.setCardPreAuthListener(getModelCallback());
                return true;
            }
        }));
    }

    @Override
    public M getModel() { return (M) super.getModel(); }

    public abstract IbKeyBaseCardModel.IIbKeyBaseCardModelCallback getModelCallback();

    public abstract int getPreAuthSuccessTitle();

    public abstract String getPreAuthSuccessMessage(long expirationDate);

    @Override
    public void onAuthorizeDebitCardResult(PreauthorizeAction.PreAuthorizeResult result) {
        // A null result is ignored, and the progress indicator stays up.
        if (result == null) {
            return;
        }

        dismissProgress();
        if (result.isError()) {
            // Both branches use alert id 11, so a positive click on either one goes back through
            // onPositiveButtonClicked.
            handleError(result.error(), 11, true);
        } else {
            navigateToAlertFragment(
                    11,
                    true,
                    L.getString(getPreAuthSuccessTitle()),
                    getPreAuthSuccessMessage(result.getExpiration()),
                    IbKeyAlertFragment.successImage(getHostFragment().requireContext()),
                    R.string.DONE,
                    0);
        }
    }

    @Override
    public void onDisableResult(DisableEnableCardAction.DisableEnableCardResult result) {
        // As with pre-auth, a null result leaves progress showing.
        if (result == null) {
            return;
        }

        dismissProgress();

        if (result.isError()) {
            // An id recorded at PIN entry takes precedence; the one returned by handleError is
            // used only when none was recorded.
            int backstackId = handleError(result.error(), 12, true);
            if (m_disableCardBackStackId < 0) {
                m_disableCardBackStackId = backstackId;
            }
        } else {
            //Update the disabled state of the selected card
            getSelectedCard().setDisabled(result.getDisabled());

            //Let the subclass know that we are done
            onCardDisabled(m_disableCardBackStackId);

            // Cleared after the subclass has used it, so a later back press does not unwind a
            // finished flow.
            m_disableCardBackStackId = -1;
        }
    }

    /**
     * Empty hook that subclasses override; it receives the recorded back stack id, or -1 if none
     * was recorded.
     */
    public void onCardDisabled(int backstackId) {
    }
}
