package com.lannelor.activity.ibkey.debitcard;

import AlvoVik.PaymentType;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.transition.Slide;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.lannelor.activity.ibkey.IbKeyFragmentController.BackPressedResult;
import com.lannelor.activity.ibkey.IbKeyHostFragment;
import com.lannelor.activity.ibkey.depositcheck.IbKeyCheckActivity;
import com.lannelor.activity.ibkey.directdebit.IbKeyDdActivity;
import com.lannelor.handydsa.R;
import com.lannelor.ibkey.ValidationResult;
import com.lannelor.ibkey.model.IBKeyPlatformAccessor;
import com.lannelor.ibkey.model.debitcard.CardItem;
import com.lannelor.ibkey.model.debitcard.HowMuchCanISpendAction;
import com.lannelor.ibkey.model.debitcard.IbKeyCardModel;
import com.lannelor.ibkey.model.debitcard.Merchant;
import com.lannelor.ibkey.model.debitcard.Payment;
import com.lannelor.ibkey.model.debitcard.UpdateMerchantsAction;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;
import com.ib.ibkey.IValidationResult;
import com.ib.ibkey.model.IbKeyBaseTransactionModel;

import control.AllowedFeatures;

import java.text.SimpleDateFormat;
import java.util.Date;

import utils.TimeUtilities;

/**
 * Pre-Auth flow controller
 */
public class IbKeyCardPreAuthController extends IbKeyBaseCardController<IbKeyCardModel, IbKeyCardPreAuthHostFragment> implements IbKeyCardPreAuthCardFragment.OnIbKeyCardPreAuthCardFragmentListener, IbKeyCardPreAuthListFragment.OnIbKeyCardPreAuthListFragmentListener, IbKeyCardPreAuthSelectAmountFragment.OnIbKeyCardPreAuthSelectAmountFragmentListener, IbKeyCardModel.IIbKeyCardModelCallback {
    @Override
    public String transactionIdPrefix() { return IbKeyCardModel.TYPE; }

    @Override
    public IbKeyCardModel getValidModel() {
        return getMainModel().getCardModel(transactionId());
    }

    @Override
    public void bindToModel() {
        getModel().setCardPreAuthListener(this);
    }

    @Override
    public void unbindFromModel() {
        getModel().setCardPreAuthListener(null);
    }

    /**
     * The remaining time is the expiry minus the current time. If TimeUtilities.createPeriod turns
     * it into a period string, the "period" message is used; otherwise the absolute expiry is
     * formatted with a default SimpleDateFormat and the "date" message is used.
     */
    @Override
    public String getPreAuthSuccessMessage(long expirationEpochTime) {
        final long expirationPeriod = expirationEpochTime - System.currentTimeMillis();
        final String period = TimeUtilities.createPeriod(expirationPeriod);
        if (period != null) {
            return L.getString(R.string.IBKEY_DEBITCARD_PREAUTHORIZE_SUCCESS_PERIOD, period);
        } else {
            final SimpleDateFormat format = new SimpleDateFormat();
            final String expirationDate = format.format(new Date(expirationEpochTime));
            return L.getString(R.string.IBKEY_DEBITCARD_PREAUTHORIZE_SUCCESS_DATE, expirationDate);
        }
    }

    @Override
    public int getPreAuthSuccessTitle() {
        return R.string.IBKEY_DEBITCARD_PRE_AUTHORIZATION_RECEIVED;
    }

    /**
     * Keys for the saved-instance bundle written in onSaveInstanceStateInt and read back in the
     * constructor.
     */
    private static final String CARDS = "IbKeyCardPreAuthController.cards";
    private static final String HMCIS_BACKSTACK = "IbKeyCardPreAuthController.hmcisBackstackId";

    /**
     * Keys for the arguments bundle built by createBundle.
     */
    private static final String RPN = "IbKeyCardPreAuthController.rpn";
    private static final String CARD_PREAUTH_MODE = "IbKeyCardPreAuthController.preAuthMode";

    /**
     * Loaded from the model on first creation or copied from saved state. The array itself never
     * changes, but onCardDisabled updates the disabled flag of its items in place so the list
     * stays in sync.
     */
    public final CardItem[] m_debitCards;
    public IbKeyCardPreAuthListFragment m_listFragment; //null if not shown
    public IbKeyCardPreAuthCardFragment m_cardFragment;
    public IbKeyCardPreAuthSelectAmountFragment m_selectAmountFragment; //null if not shown
    /**
     * Headless fragment kept under the tag "bitmap" with retained instance. It is handed to both
     * the list and card fragments so they share one bitmap holder.
     */
    public BitmapFragment m_bitmapFragment;
    public final IbKeyCardPreAuthMode m_cardPreAuthMode;

    public int m_hmcisBackStackId = -1;

    /**
     * The PRN is stored only when non-null, so the constructor's null default applies otherwise.
     * The mode is stored as its ordinal, so the order of the enum constants is part of the bundle
     * format.
     */
    public static Bundle createBundle(String selectedPrn, IbKeyCardPreAuthMode preAuthMode) {
        Bundle args = new Bundle();
        if (selectedPrn != null)
            args.putString(RPN, selectedPrn);
        args.putInt(CARD_PREAUTH_MODE, preAuthMode.ordinal());

        return args;
    }

    public IbKeyCardPreAuthController(Bundle savedInstance, IbKeyHostFragment controller, int containerViewId, Bundle args) {
        super(savedInstance, controller, containerViewId, args);

        LOG.debug("IbKeyCardPreAuthController<>");

        //bitmap fragment
        final FragmentManager fragmentManager = getFragmentManager();
        // On recreation the retained bitmap fragment is found by tag and reused. A new one is
        // created only when it is absent, which keeps a single instance.
        m_bitmapFragment = (BitmapFragment) fragmentManager.findFragmentByTag("bitmap");
        if (m_bitmapFragment == null) {
            m_bitmapFragment = new BitmapFragment();
            m_bitmapFragment.setRetainInstance(true);
            fragmentManager.beginTransaction().add(m_bitmapFragment, "bitmap").commit();
        }

        // A missing mode falls back to FULL_MODE. A stored ordinal must be within the range of
        // values().
        int ordinalCardPreAuthMode = args.getInt(CARD_PREAUTH_MODE, IbKeyCardPreAuthMode.FULL_MODE.ordinal());
        m_cardPreAuthMode = IbKeyCardPreAuthMode.values()[ordinalCardPreAuthMode];

        // A fresh start loads the cards and adds the first fragment. After recreation the fragment
        // manager has already restored the fragments, so only their references and listeners are
        // reconnected.
        if (savedInstance == null) {
            m_debitCards = getModel().getDebitCards();
            addCardOrListFragment(args.getString(RPN, null), m_cardPreAuthMode);

            this.getTwsToolbar().getTitleView().setVisibility(View.VISIBLE);
        } else {
            //restore instance state
            final Parcelable[] parcelablecards = savedInstance.getParcelableArray(CARDS);
            // getParcelableArray returns a Parcelable[], which cannot be cast to CardItem[], so
            // the items are copied into an array made by CardItem.CREATOR.
            m_debitCards = CardItem.CREATOR.newArray(parcelablecards.length);
            System.arraycopy(parcelablecards, 0, m_debitCards, 0, parcelablecards.length);

            m_hmcisBackStackId = savedInstance.getInt(HMCIS_BACKSTACK, -1);

            //fragments
            m_listFragment = (IbKeyCardPreAuthListFragment) fragmentManager.findFragmentByTag("list");
            // Restored fragments have no listener or shared data set, so each one found by tag is
            // re-wired. A null result means that fragment was not on screen.
            if (m_listFragment != null) {
                initListFragment();
            }

            m_cardFragment = (IbKeyCardPreAuthCardFragment) fragmentManager.findFragmentByTag("card");
            if (m_cardFragment != null) {
                initCardPreAuthFragment(m_cardFragment);
            }

            m_selectAmountFragment = (IbKeyCardPreAuthSelectAmountFragment) fragmentManager.findFragmentByTag("select_amount");
            if (m_selectAmountFragment != null) {
                m_selectAmountFragment.setOnIbKeyCardPreAuthSelectAmountFragmentListener(this);
            }
        }
    }

    @Override
    public void onSaveInstanceStateInt(Bundle outState) {
        super.onSaveInstanceStateInt(outState);

        // Saving the cards means recreation does not need to ask the model again.
        outState.putParcelableArray(CARDS, m_debitCards);

        outState.putInt(HMCIS_BACKSTACK, m_hmcisBackStackId);
    }

    /**
     * Handles back press while alert 11 (select amount) or alert 13 (how much can I spend) is shown.
     */

    @Override
    public BackPressedResult onBackPressed() {
        // The base class gets the first chance. Only an unhandled press is routed by the visible
        // alert id: 11 pops the "select_amount" entry, returning to the card fragment. For 13, the
        // recorded PIN screen entry is popped when one exists; otherwise normal back navigation
        // proceeds.
        BackPressedResult result = super.onBackPressed();

        if (!result.m_handled) {
            switch (getVisibleAlertFragmentId()) {
                case 11:
                    getFragmentManager().popBackStack("select_amount", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    result = BackPressedResult.HANDLED_AND_NOTBACK;
                    break;
                case 13:
                    if (m_hmcisBackStackId >= 0) {
                        getFragmentManager().popBackStack(m_hmcisBackStackId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        m_hmcisBackStackId = -1;
                        result = BackPressedResult.HANDLED_AND_NOTBACK;
                    } else {
                        result = BackPressedResult.HANDLED_AND_BACK;
                    }
                    break;
            }
        }

        return result;
    }

    @Override
    public void onPositiveButtonClicked(int id) {
        switch (id) {
            // The positive button of alert 13 acts as a back press through the activity, which
            // ends up in onBackPressed above and pops the PIN screen.
            case 13:
                FragmentActivity activity = getHostFragment().requireActivity();
                activity.onBackPressed();
                break;
            default:
                super.onPositiveButtonClicked(id);
        }
    }

    /**
     * Requires m_listFragment to be set already; it is used both for newly created and for
     * restored list fragments.
     */
    public final void initListFragment() {
        m_listFragment.setCards(m_debitCards);
        m_listFragment.setBitmapFragment(m_bitmapFragment);
        m_listFragment.setOnIbKeyCardPreAuthListListener(this);
    }

    public final void createListFragment(boolean hasDirectDebit, boolean isDepositEnabled, boolean isHistoryEnabled, int selectedItemsView) {
        m_listFragment = IbKeyCardPreAuthListFragment.createFragment(hasDirectDebit, isDepositEnabled, isHistoryEnabled, selectedItemsView);
        initListFragment();
    }

    /**
     * The statement is the PRN label plus the selected card's masked PRN, so a card must be
     * selected before this runs.
     */
    public final void createSelectAmountFragment() {
        String statement = L.getString(R.string.PRN) + ": " + getSelectedCard().getMaskedPrn();
        m_selectAmountFragment = IbKeyCardPreAuthSelectAmountFragment.createFragment(statement);
        m_selectAmountFragment.setOnIbKeyCardPreAuthSelectAmountFragmentListener(this);
    }

    public final void navigateSelectAmountFragment() {
        createSelectAmountFragment();
        // Added to the back stack under the name "select_amount", which onBackPressed pops by that
        // name.
        replaceFragment(m_selectAmountFragment, "select_amount", true, "select_amount");
    }

    /**
     * A card whose PRN matches selectedPrn is chosen directly. Otherwise a single card is
     * auto-selected only when direct debit, check deposit and history are all disabled. Example:
     * with a null PRN, one card and all three flags false, the card fragment opens; with two
     * cards, the list opens.
     */
    public final void addCardOrListFragment(String selectedPrn, IbKeyCardPreAuthMode preAuthMode) {
        CardItem selected = null;
        if (selectedPrn != null) {
            for (CardItem item : m_debitCards) {
                if (selectedPrn.equals(item.getPrn())) {
                    selected = item;
                    break;
                }
            }
        }

        if (selected == null) {
            boolean isHistoryEnabled;
            boolean isDirectDebitEnabled;
            boolean isCardPreAuthCheckDepositEnabled;

            final IBKeyPlatformAccessor accessor = new IBKeyPlatformAccessor(SharedFactory.getTwsApp().instance());
            isDirectDebitEnabled = AllowedFeatures.allowIbKeyDirectDebit(IbKeyBaseTransactionModel.moreLogs(), accessor) && preAuthMode.hasDirectDebit();
            isCardPreAuthCheckDepositEnabled = AllowedFeatures.allowIbKeyDepositCheck(IbKeyBaseTransactionModel.moreLogs(), accessor) && preAuthMode.hasCheckDeposit();
            // History is gated by the deposit check permission together with the mode's history
            // flag.
            isHistoryEnabled = AllowedFeatures.allowIbKeyDepositCheck(IbKeyBaseTransactionModel.moreLogs(), accessor) && preAuthMode.hasCheckHistory();

            if (!(isCardPreAuthCheckDepositEnabled || isDirectDebitEnabled || isHistoryEnabled) && m_debitCards.length == 1) {
                selected = m_debitCards[0];
            }
        }

        // The card fragment is added without a back stack entry, so it is the root of the flow.
        if (selected != null) {
            setSelectedCard(selected);

            m_cardFragment = IbKeyCardPreAuthCardFragment.createFragment();
            initCardPreAuthFragment(m_cardFragment);

            getFragmentManager().beginTransaction().add(getContainerViewId(), m_cardFragment, "card").commit();
        } else {
            //card item list
            boolean isDirectDebitEnabled;
            boolean isCardPreAuthCheckDepositEnabled;
            boolean isCardPreAuthCheckHistoryEnabled;

            final IBKeyPlatformAccessor accessor = new IBKeyPlatformAccessor(SharedFactory.getTwsApp().instance());
            isDirectDebitEnabled = AllowedFeatures.allowIbKeyDirectDebit(IbKeyBaseTransactionModel.moreLogs(), accessor) && preAuthMode.hasDirectDebit();
            isCardPreAuthCheckDepositEnabled = AllowedFeatures.allowIbKeyDepositCheck(IbKeyBaseTransactionModel.moreLogs(), accessor) && preAuthMode.hasCheckDeposit();
            isCardPreAuthCheckHistoryEnabled = AllowedFeatures.allowIbKeyDepositCheck(IbKeyBaseTransactionModel.moreLogs(), accessor) && preAuthMode.hasCheckHistory();

            // The banking title is shown when direct debit or check deposit is enabled; history
            // alone keeps the "debit cards" title.
            int selectedItemsView = isDirectDebitEnabled || isCardPreAuthCheckDepositEnabled ? R.string.IBKEY_DEBITCARD_BANKING_TITLE : R.string.DEBIT_CARDS;
            createListFragment(isDirectDebitEnabled, isCardPreAuthCheckDepositEnabled, isCardPreAuthCheckHistoryEnabled, selectedItemsView);

            // The list is added without a back stack entry, so it is the root when shown.
            getFragmentManager().beginTransaction().add(getContainerViewId(), m_listFragment, "list").commit();
        }
    }

    /**
     * setCard reads the current selected card, so setSelectedCard must run before this.
     */
    public final void initCardPreAuthFragment(IbKeyCardPreAuthCardFragment fragment) {
        fragment.setOnIbKeyCardPreAuthCardFragmentListener(this);
        fragment.setBitmapFragment(m_bitmapFragment);
        fragment.setCard(getSelectedCard());
    }

    @Override
    public void onCardSelected(CardItem card, final View cardImage) {
        setSelectedCard(card);

        // The tapped image's transition name is given to the new card fragment and used as the
        // shared element name, so the move transition animates the image from the list into the
        // card screen.
        final String cardImageName = ViewCompat.getTransitionName(cardImage);
        m_cardFragment = IbKeyCardPreAuthCardFragment.createFragment(cardImageName);
        initCardPreAuthFragment(m_cardFragment);

        Transition transition = TransitionInflater.from(getHostFragment().requireContext()).inflateTransition(android.R.transition.move);
        m_cardFragment.setSharedElementEnterTransition(transition);
        m_cardFragment.setEnterTransition(new Slide());

        // replace plus addToBackStack(null) lets back return to the list.
        getFragmentManager().beginTransaction()
                .addSharedElement(cardImage, ViewCompat.getTransitionName(cardImage))
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                .replace(getContainerViewId(), m_cardFragment, "card")
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onTransactionListSelected(int which) {
        // Passes the mode's showInfo flag on to the direct debit screen.
        IbKeyDdActivity.startDirectDebitActivity(getHostFragment(), which, m_cardPreAuthMode.m_showInfo);
    }

    @Override
    public void onDepositCheckClicked() {
        IbKeyCheckActivity.startDepositCheckActivity(getHostFragment(), m_cardPreAuthMode.m_showInfo);
    }

    @Override
    public void onPreAuthClicked() {
        // The select-amount fragment is shown before merchants are requested. The reply arrives in
        // onUpdateMerchants, which fills the merchants only if that fragment still exists.
        navigateSelectAmountFragment();

        reInitModelIfNeeded();
        getModel().updateMerchants();
    }

    @Override
    public void onDisableCardClicked(boolean enable) {
        // Acts only on two combinations. If the card is active and enable is true, a confirmation
        // alert is shown when no alert is already up; its positive button reaches onClick, which
        // requests the PIN with true. If the card is disabled and enable is false, the PIN is
        // requested directly with false. Any other combination does nothing.
        final boolean disable = getSelectedCard().getDisabled();
        if (!disable && enable) {
            if (!isAlertShown()) {
                showAlert(L.getString(R.string.IBKEY_DEBITCARD_DISABLE_CARD_),
                        L.getString(R.string.IBKEY_DEBITCARD_DISABLING_CARD_WILL_DENY),
                        L.getString(R.string.IBKEY_DEBITCARD_DISABLE_CARD),
                        L.getString(R.string.CANCEL));
            }
        } else if (disable && !enable) {
            requestDisableCardPin(false);
        }
    }

    @Override
    public void onHowMuchCanISpendClicked() {
        // Request id 5 routes the entered PIN to case 5 of onRequestPinResult.
        requestPin(5, true, R.string.IBKEY_DEBITCARD_HMCIS, R.string.SUBMIT, true, null);
    }

    @Override
    public void onRequestPinResult(int id, int popStack, String pin) {
        switch (id) {
            case 5:
                // showProgress returns false when a progress is already shown, so repeated submits
                // are dropped. popStack is kept so the PIN screen can be popped when the result
                // arrives.
                if (showProgress()) {
                    m_hmcisBackStackId = popStack;

                    //init
                    reInitModelIfNeeded();
                    getModel().getHowMuchCanISpendAmount(getSelectedCard().getPrn(), pin);
                } else {
                    LOG.warning("IbKeyCardPreAuthController.onRequestPinResult() for HowMuchCanISpend (Balance) ignored - progressFragment exist. fast clicks?");
                }
                break;
            default:
                super.onRequestPinResult(id, popStack, pin);
        }
    }

    @Override
    public void onSelected(Merchant selected, int amount, String currency) {
        final IbKeyCardModel model = getModel();
        // The validity is always shown on the amount fragment. Only SUCCEED builds an online
        // payment and requests the authorization PIN under id 1, which the base class handles.
        IValidationResult amountResult = model.validator().validateAmount(amount);
        m_selectAmountFragment.setAmountValidity(amountResult);
        if (amountResult == ValidationResult.SUCCEED) {
            setPayment(new Payment(PaymentType.ONLINE));

            // No merchant selected leaves the payment's merchant null.
            getPayment().merchant(selected != null ? selected.getName() : null);
            getPayment().amountOrRange(Integer.toString(amount));
            getPayment().currency(currency);

            requestPin(1, true, 0, R.string.IBKEY_DEBITCARD_PRE_AUTHORIZATION_AMOUNT, R.string.IBKEY_DEBITCARD_AUTHORIZE, true, null);
        }
    }

    /**
     * Restores the card fragment's buttons from the selected card, whose disabled state has not
     * changed.
     */
    public final void onDisableCardCancelled() {
        //reset card buttons
        m_cardFragment.setCard(getSelectedCard());
    }

    @Override
    public void onClick(int id, DialogInterface dialog, int which) {
        // Switches on the pressed button, not on the dialog id.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                requestDisableCardPin(true);

                break;

            case DialogInterface.BUTTON_NEGATIVE:
                onDisableCardCancelled();
                break;
            default:
                LOG.err("non supported: " + which);
        }
    }

    /**
     * Cancelling the confirmation restores the card buttons.
     */
    @Override
    public void onCancel(int id, DialogInterface dialog) {
        onDisableCardCancelled();
    }

    @Override
    public void onDismiss(int id, DialogInterface dialog) {
        // Dismissal also restores the card buttons from the current card state.
        onDisableCardCancelled();
    }

    @Override
    public void onCardDisabled(int popStack) {
        // The selected card's disabled flag is copied onto the m_debitCards entry with the same
        // PRN, so the list shows the new state.
        super.onCardDisabled(popStack);

        String selectedPrn = getSelectedCard().getPrn();
        CardItem notified = null;
        for (CardItem item : m_debitCards) {
            if (item.getPrn().equals(selectedPrn)) {
                notified = item;
                item.setDisabled(getSelectedCard().getDisabled());
                break;
            }
        }
        // If no entry matches, notified stays null and is still passed to the list fragment.
        if (notified == null) {
            LOG.warning("Disable/Enable debit card result arrived from server, but related card not found locally (prn: " + selectedPrn);
        }

        //update list
        if (m_listFragment != null) {
            m_listFragment.notifyCardItemChange(notified);
        }

        //update card disable button
        m_cardFragment.setCard(getSelectedCard());

        //backstack
        if (popStack >= 0) {
            getFragmentManager().popBackStack(popStack, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    public void onHowMuchCanISpendResult(HowMuchCanISpendAction.HowMuchCanISpendResult action) {
        // A null result is ignored and the progress stays up.
        if (action == null)
            return;
        dismissProgress();

        if (action.isError()) {
            // handleError shows alert 13. If no PIN screen id was recorded, the id it returns is
            // kept so a later back press or positive button pops it.
            int hmcisSpfId = handleError(action.error(), 13, true);
            if (m_hmcisBackStackId < 0) {
                m_hmcisBackStackId = hmcisSpfId;
            }
        } else {
            // On success the PIN screen is popped and the id reset before the card fragment shows
            // the amount.
            if (m_hmcisBackStackId >= 0) {
                getFragmentManager().popBackStack(m_hmcisBackStackId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                m_hmcisBackStackId = -1;
            }

            m_cardFragment.onHowMuchCanISpendResult(action);
        }
    }

    @Override
    public void onUpdateMerchants(UpdateMerchantsAction.UpdateMerchantsActionResult action) {
        // A null result is ignored.
        if (action == null)
            return;

        if (m_selectAmountFragment != null) {
            m_selectAmountFragment.setMerchants(getModel().getMerchants());
        }
    }

    @Override
    public IbKeyCardModel.IIbKeyCardModelCallback getModelCallback() {
        return this;
    }

    /**
     * Pre-Auth mode; its showInfo flag is passed on to the direct debit and deposit check screens
     */
    public enum IbKeyCardPreAuthMode {
        /**
         * Both modes enable check deposit, history and direct debit. They differ only in showInfo,
         * which is false for FULL_MODE and true for LEAF_MODE.
         */
        FULL_MODE(true, true, true, false),
        LEAF_MODE(true, true, true, true);

        @SuppressWarnings("FieldCanBeLocal")
        final boolean m_hasCheckDeposit;
        @SuppressWarnings("FieldCanBeLocal")
        final boolean m_hasCheckHistory;
        @SuppressWarnings("FieldCanBeLocal")
        final boolean m_hasDirectDebit;
        private final boolean m_showInfo;

        IbKeyCardPreAuthMode(boolean hasCheckDeposit, boolean hasCheckHistory, boolean hasDirectDebit, boolean showInfo) {
            m_hasCheckDeposit = hasCheckDeposit;
            m_hasCheckHistory = hasCheckHistory;
            m_hasDirectDebit = hasDirectDebit;
            m_showInfo = showInfo;
        }

        public boolean hasCheckDeposit() {
            return m_hasCheckDeposit;
        }

        public boolean hasCheckHistory() {
            return m_hasCheckHistory;
        }

        public boolean hasDirectDebit() {
            return m_hasDirectDebit;
        }

    }
}
