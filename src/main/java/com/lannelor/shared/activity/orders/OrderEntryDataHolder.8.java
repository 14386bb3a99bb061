package com.lannelor.shared.activity.orders;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import com.lannelor.shared.R;
import com.lannelor.shared.activity.account.PendingAccountAdapter;
import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.persistent.IUserPersistentStorage;
import com.lannelor.shared.persistent.UserPersistentStorage;
import com.lannelor.shared.ui.component.OrderPreviewDrawable;
import com.lannelor.shared.ui.component.TwsSlider;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import control.Control;
import orders.AttachStopType;
import orders.OrderRulesType;
import orders.OrderStatus;
import orders.OrderTypeToken;
import orders.preview.OrderPreviewMessage;

import telemetry.TelemetryUtils;
import utils.FeaturesHelper;
import utils.S;

public class OrderEntryDataHolder extends BaseOrderEntryDataHolder implements IOrderEntryHolder, IManualOrderTimeAvailabilityProvider {
	/**
	 * Describes the current state of the simplified order entry view.
	 * @see {@link OrderEntryDataHolder#switchSimplifiedOrderEntryMode(SimplifiedModeState)}
	 * @see {@link OrderEntryDataHolder#showOrHideAdditionalInfoViewOtherParameters(SimplifiedModeState)}
	 */
	public enum SimplifiedModeState{
		/**
		 * The simplified order entry state is initializing or initialized
		 */
		INIT_STAGE,
		/**
		 * The simplified mode has been switched from outside of the order entry view
		 */
		SWITCH_OUTSIDE,
		/**
		 * The simplified mode has been switched from within the order entry view
		 */
		SWITCH_INTERNAL,
		/**
		 * Simplified mode state has been changed
		 */
		UPDATE;

		/**
		 * Used to check that the simplified mode has been switched
		 * @return {@code true} if state is {@link SimplifiedModeState#SWITCH_OUTSIDE} or {@link SimplifiedModeState#SWITCH_INTERNAL}
		 */
		public boolean isSwitch() {
			return this == SWITCH_OUTSIDE || this == SWITCH_INTERNAL;
		}
	}

	public final Runnable m_attachScrollerTask = new Runnable() {
		@Override
		public void run() {
			if (m_attachOrdersContainer != null) {
				m_scrollCtrl.requestChildOnScreen(m_attachOrdersContainer);
			}
		}
	};
	public final Runnable m_askBotScrollerTask = new Runnable() {
		@Override
		public void run() {
			if (m_askIBotButton != null) {
				m_scrollCtrl.requestChildOnScreen(m_askIBotButton);
			}
		}
	};
	public final Runnable m_ocaScrollerTask = new Runnable() {
		@Override
		public void run() {
			if (m_ocaContainer != null) {
				m_scrollCtrl.requestChildOnScreen(m_ocaContainer);
			}
		}
	};

	public final IOrderEditProvider m_provider;
	public final View m_placeHolder;
    public int m_buyBluePrimary;
	public int m_sellRedPrimary;
	public int m_buyBlue5;
    public int m_sellRed5;
	
	public final OrderParamItemQty m_quantity;
	public final OrderParamItemEstimateQty m_estimatedQuantity;

	public final OrderParamItemLimitPrice m_limitPrice;
    public final OrderParamItemPriceCap m_priceCap;

	public final OrderParamItemTrailingAmount m_trailing;
	public final OrderParamItemTrailingAmountUnit m_trailAmountUnit;
	public final OrderParamItemPrice m_stopPrice;
	public final OrderParamItemPrice m_triggerPrice;
	public final OrderParamItemPrice m_relOffset;
	public final OrderParamItemDisplaySize m_displaySize;

	public final AttachOrderSwitchController m_profitTakerSwitchCtrl;
	public final AttachOrderSwitchController m_stopLossSwitchCtrl;

	public final OrderParamItemPrice m_profitTakerLmtPrice;
	public final TifDropDown m_tifProfitTakerOrder;

	public final OrderParamItemPrice m_stopLossStpPrice;
	public final OrderParamItemDropDown m_stopLossType;
	public final OrderParamItemPrice m_stopLossLmtPrice;
	public final TifDropDown m_tifStopLossOrder;
	public final OrderParamItemLmtPriceOffset m_limitPriceOffset;
    public Snackbar m_snackbar;
    public final CoordinatorLayout m_snackbarParent;

	/**
	 * Preview header. May be null.
	 */
	public final OrderPreviewExpandHeader m_previewOrderHeader;
	public OrderPreviewDrawable m_previewDrawable;
	public final PendingAccountAdapter m_pendingAccountAdapter;

	public final void resetLimitPriceAndOffsetIfNeeded(){
		if( isTrailingStopLimit() ){
			m_limitPrice.setValue(null);
			m_limitPriceOffset.setValue(null);
		}
	}

	public final void resetStopPriceIfNeeded(){
		if( isTrailingStop() ){
			m_stopPrice.setValue(null);
		}
	}

	public final void refreshEstimateAndValidateFracAndCashSetup(){
		// Posted so validation and the estimate run after the current field updates have settled.
		postRunnable(new Runnable() {
			@Override
			public void run() {
				m_quantity.validateFractionalAndCashSetup();
				m_quantity.refreshEstimate();
				if(m_estimatedQuantity != null){
					m_estimatedQuantity.validateFractionalAndCashSetup();
				}
				syncMarketDataUi();
			}
		});
	}

	public void setLimitPriceValue(double value){
		m_limitPrice.applyValue(Double.valueOf(value));
	}

	public void setStopPriceValue(Double value){
		m_stopPrice.applyValue(value);
	}

	public void setTriggerPriceValue(Double value){
		m_triggerPrice.applyValue(value);
	}

	public void setPriceCapValue(Double value){
		m_priceCap.applyValue(value);
	}

	/**
	 * True when any visible price field lacks a valid value, meaning the order type change needs a
	 * second rules request to fill defaults.
	 */
	private boolean secondaryRequestForOrderTypeChangeNeeded(){
		return (m_limitPrice.isVisible() && !m_limitPrice.hasValidValue())
				|| (m_stopPrice.isVisible() && !m_stopPrice.hasValidValue())
				|| (m_triggerPrice.isVisible() && !m_triggerPrice.hasValidValue())
				|| (m_trailing.isVisible() && !m_trailing.hasValidValue())
				|| (m_trailAmountUnit.isVisible() && !m_trailAmountUnit.hasValidValue())
				|| (m_relOffset.isVisible() && !m_relOffset.hasValidValue())
				|| (m_priceCap.isVisible() && !m_priceCap.hasValidValue());
	}
	
	public final void onProfitTakerSwitchChanged(Boolean value){
		if(value) {
			initProfitTakerRows();
		}
	}
	
	public final void onStopLossSwitchChanged(Boolean value){
		if( value ){
			initStopLossRows();
		}
	}
	
	public final void onStopLossTypeChanged(){
		// The check runs posted so that field visibility reflects the new stop loss type before it
		// is read.
		if( supportsSecondaryOrderRules() ) {
			postRunnable(new Runnable() {
				@Override
				public void run() {
					if(secondaryRequestForStopLossChangeNeeded()){
						m_provider.requestSecondaryRules(OrderRulesType.ATTACH_STOP_LOSS);
					}
				}
			});
		}
	}
	
	/**
	 * Only asks for rules when the user has not edited the profit taker limit price, so user input
	 * is never overwritten.
	 */
	public final boolean secondaryRequestForProfitTakerNeeded(){
		return !m_profitTakerLmtPrice.changedByUser() 
				&& m_profitTakerLmtPrice.isVisible()
				&& !m_profitTakerLmtPrice.hasValidValue();
	}
	
	/**
	 * Same rule as the profit taker check, applied to both stop loss prices; either one needing
	 * defaults is enough.
	 */
	public final boolean secondaryRequestForStopLossChangeNeeded(){
		return (!m_stopLossStpPrice.changedByUser() && m_stopLossStpPrice.isVisible() && !m_stopLossStpPrice.hasValidValue()) 
				|| (!m_stopLossLmtPrice.changedByUser() && m_stopLossLmtPrice.isVisible() && !m_stopLossLmtPrice.hasValidValue());
	}
	
	public final void onQuantityChanged(boolean userChanged) {
		if (userChanged) {
			setLastModifiedQuantityControl(m_quantity.getControlType());
		}
		// The display size may never exceed the order size in shares, so it is clamped down to the
		// new quantity.
		Double displaySize = m_displaySize.getValue();
		Double orderSize = getOrderSizeInShares();
		if(displaySize != null && OrderUtils.isValidDouble(displaySize)){
			if(displaySize > orderSize) {
				m_displaySize.setValue(orderSize);
			}
		}
		m_provider.onQuantityChanged(orderSize);
		m_quantity.checkCryptoSpecificFields();
        if(m_estimatedQuantity != null){
            m_estimatedQuantity.checkCryptoSpecificFields();
        }
		updateFractionsAd();
		
		if(m_estimatedQuantity != null) {
			// The estimate is not refreshed when the estimated field itself was last edited, so
			// the value the user typed is not recalculated underneath them.
			BaseTwsPlatform.invokeInUIThread(() -> {
				if (getLastModifiedQuantityControl() != ControlType.ESTIMATED)
					m_estimatedQuantity.refreshEstimate(m_quantity.getValue(), userChanged);
			});
		}
		showOrHideAdditionalInfoViewOtherParameters(SimplifiedModeState.UPDATE);
	}

	/**
	 * True when the inline editor of either quantity field has focus; the estimated field is
	 * checked only when present.
	 */
	public boolean qtyFieldsInEditing(){
		boolean result;
		View editor = m_quantity.inlineTextEditor();
		result = (editor != null && editor.hasFocus());

		if(!result){
			editor = m_estimatedQuantity != null ? m_estimatedQuantity.inlineTextEditor() : null;
			result = (editor != null && editor.hasFocus());
		}
		return result;
	}
	
	public void updateFractionsAd(){
		// The snackbar is created only once per holder; while m_snackbar is non-null no second ad
		// is shown, even after it is dismissed.
		if(m_snackbar == null & m_quantity.displayingDialog() == null
                && !m_provider.sharesAdShown() && canShowFractionsSharesAd()){
            Boolean cond = isTooExpensive();
            // A null answer from isTooExpensive means the message text cannot be chosen, so no ad
            // is shown at all.
            if (cond == null){
                return;
            }
			m_snackbar = Snackbar.make(m_snackbarParent, cond? R.string.TOO_EXPENSIVE: R.string.OPTIMIZE_CASH_QTY, 8000)
                .setAction(R.string.LEARN_MORE_AD, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        m_provider.showFracSharesHelp();
                    }});
			m_snackbar.addCallback(new Snackbar.Callback() {
				@Override
				public void onDismissed(Snackbar snackbar, int event) {
					// Only swipe, action and timeout count as the user having seen the ad;
					// dismissals for other reasons leave the flag unset so the ad can appear
					// again.
					switch (event){
						case DISMISS_EVENT_SWIPE:
						case DISMISS_EVENT_ACTION:
						case DISMISS_EVENT_TIMEOUT:
							m_provider.sharesAdShown(true);
							break;
					}
				};
			});
			m_snackbar.show();
			// The action view exists only after the snackbar is attached to the parent, so tagging
			// waits for the first child added and then removes the listener to run just once.
			m_snackbarParent.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
				@Override
				public void onChildViewAdded(View parent, View child) {
					m_snackbarParent.setOnHierarchyChangeListener(null);
					child = m_snackbarParent.findViewById(R.id.snackbar_action);
					if (child != null) {
						TelemetryUtils.setFeatureTag(child, "FRACTIONS_AD");
						IActivityAndContentViewProvider p = provider();
						if (p != null) {
							Activity activity = p.getActivity();
							if (activity != null) {
								Control.instance().getTelemetryManager().sendOpenEvent(activity,
										m_snackbar.getView(), "FRACTIONS_AD");
							}
						}
					}

				}

				@Override
				public void onChildViewRemoved(View parent, View child) {

				}
			});
		}
	}
	
	public void updateCashQtyAd(){
	    m_quantity.highlightDropdown(!m_provider.cashQuantityAdShown() && canShowCashQtyAd());
    }
	
	public void cashQuantityAdShown(){
		m_provider.cashQuantityAdShown(true);
	}
	
	public final boolean canShowCashQtyAd(){
        return  !isCrypto() && SharedFactory.getClient().newIntroManager().canBeShown("CASH_QTY_BLINK")
                && m_quantity.isCashQuantityModeAllowed() && !isCashQuantityMode() && isNewOrder();
    }
	
	public final boolean canShowFractionsSharesAd(){
        return FeaturesHelper.instance().fractionsAdAllowed()
                && SharedFactory.getClient().newIntroManager().canBeShown("FRAC_SHARES")
                && m_provider.selectedAccount() != null && m_provider.selectedAccount().isAccount()
                && !m_quantity.supportsFractionalSizeIgnoreCurrentMode()
                &&  (isCashQuantityMode() || isTooExpensive() == Boolean.TRUE) && isNewOrder();
    }
	
	public final Boolean isTooExpensive(){
        // In cash-quantity mode the share count is derived from the cash amount, so "too
        // expensive" means less than one whole share fits, e.g. 50 of cash at a price of 80 gives
        // 0.625 shares and returns true. Returns null when no share count can be derived yet.
        if (isCashQuantityMode()){
            Double qty = getOrderSizeInShares();
            if (qty == null){
                return null;
            }
            return qty<1;
        } else {
            // Outside cash mode the order is too expensive when available funds are below the cost
            // of 100 units at the current price, e.g. funds 5000 and price 60 gives 5000 < 6000,
            // so true. Returns null when funds or price are unknown, and callers treat null as "no
            // decision".
            Double avaliableFunds = OrderUtils.parseBuyingPower(m_provider.buyingPowerAvailableFunds());
            if (avaliableFunds !=null){
                Double price = calculatePriceForAmount();
                if (!S.isNull(price)) {
                    return avaliableFunds < price * 100;
                }
            }
        }
        return null;
    }
	
	public void tryToScrollToAttachSection(){

		AttachOrderType type = getAttachOrderType(m_profitTakerSwitchCtrl, m_stopLossSwitchCtrl);
		View v = scroll();
		if( type == AttachOrderType.PROFIT_TAKER){
			v = m_profitTakerLmtPrice.getEditor();
		} else if( type == AttachOrderType.STOP_LOSS || type == AttachOrderType.BRACKET){
			// For stop loss and bracket orders the scroll target is the limit price editor of a
			// stop limit, otherwise the stop price editor.
			OrderParamItemPrice aux = ((AttachStopType)m_stopLossType.getValue()) == AttachStopType.STOP_LIMIT ? m_stopLossLmtPrice : m_stopLossStpPrice;
			v = aux.getEditor();
		}
		if( null != v ){
			// The 200 ms delay lets layout finish before the section is brought on screen.
			v.postDelayed(m_attachScrollerTask, 200);
		}
	}

	/**
	 * Scrolls to IBot button
	 */
	public void tryToScrollToIBotSection() {
		View v = scroll();
		if( null != v ) {
			v.postDelayed(m_askBotScrollerTask, 200);
		}
	}

	public void tryToScrollToOrderConditionsSection() {
		View v = scroll();
		if( null != v ) {
			// In simplified mode the conditions section is hidden, so the full view is switched on
			// before scrolling.
			if (isSimplifiedOrderEntryView()) {
				switchSimplifiedOrderEntryMode(SimplifiedModeState.SWITCH_INTERNAL);
			}
			v.postDelayed(m_orderConditionsScrollerTask, 200);
		}
	}

	public void tryToScrollToOneCancelsAnotherSection() {
		View v = scroll();
		if( null != v ) {
			if (isSimplifiedOrderEntryView()) {
				switchSimplifiedOrderEntryMode(SimplifiedModeState.SWITCH_INTERNAL);
			}
			v.postDelayed(m_ocaScrollerTask, 200);
		}
	}
	
	public String verify(){
		StringBuilder error = verifyFields();
		
		String verifyResult = m_quantity.verify();
		if( null != verifyResult ){
			BaseUIUtil.addSeparatorIfNeeded(error, "\n");
			error.append(verifyResult);
		}
		
		if( isTrailingStopLimit() ){
			// Double.MAX_VALUE stands for "no value" here, so a null limit price or null offset
			// both unbox to it and are treated as missing.
			double limit = S.safeUnbox(m_limitPrice.getValue(), Double.MAX_VALUE);
            boolean limitHasValue = limit != Double.MAX_VALUE;
            
            double limitOffset = S.safeUnbox(m_limitPriceOffset.getValue(), Double.MAX_VALUE);
            boolean limitRelHasValue = limitOffset != Double.MAX_VALUE;
            
            // A trailing stop limit order needs either a limit price or a limit offset; both
            // missing adds an error.
            if( !limitHasValue && !limitRelHasValue){
            	BaseUIUtil.addSeparatorIfNeeded(error, "\n\n");
            	error.append(L.getString(R.string.YOU_MUST_SPECIFY_LIMIT_PICE_OR_OFFSET));
            }

		}
		return error.toString();
	}
	
	@Override
	public CharSequence getFieldName(AOrderParamItem field, CharSequence fieldName) {
		if( field == m_trailAmountUnit) {
			return L.getString(R.string.TRAILING_UNIT);
		} else if( field == m_tifProfitTakerOrder ){
			return L.getString(R.string.PROFIT_TAKER) + " " + fieldName;
		} else if( field == m_tifStopLossOrder ){
			return L.getString(R.string.STOP_LOSS) + " " + fieldName;
		}
		return super.getFieldName(field, fieldName);
	}

	@Override
	public void destroy(){
		// Every parameter item closes its dialog first so none outlives the holder.
		for(AOrderParamItem aux : this){
			aux.dismissDialog();
		}
		if( null != m_previewOrderHeader ) {
			m_previewOrderHeader.destroy();
		}
        if( null != m_pendingAccountAdapter ) {
			m_pendingAccountAdapter.destroy();
		}
        OrderConditionsController orderConditions = orderConditionsController();
        if(orderConditions != null) {
            orderConditions.destroy();
        }
	}
	
	public static boolean markMidPriceIntroShownIfNeeded(OrderTypeToken orderType){
		IUserPersistentStorage storage = UserPersistentStorage.instance();
		// The mid-price help is marked as shown the first time a MIDPRICE order is seen; returns
		// true only on that first call.
		if( BaseUtils.equals(orderType, OrderTypeToken.MIDPRICE) && storage != null && !storage.isMidPriceHelpShown() ){
			storage.isMidPriceHelpShown(true);
			return true;
		}
		return false;
	}
	
	public void onOrderPreviewData(OrderPreviewMessage.OrderPreviewMessageResponse data, OrderAccountRelatedData accounts){
		if( null!=m_previewOrderHeader ){
			m_previewOrderHeader.updateOderPreviewData(data, accounts, lastOrderRules());
			provider().setPricePanelVisibility(!m_previewOrderHeader.expanded());
		}
	}

	public void setTransmitSliderText(TwsSlider slider){
		boolean isBuy = 'B' == provider().side();

		int sliderBackTextRes = 0;
		int sliderForegroundRes = 0;
		int accessibilityTextRes = 0;

		// Default pre-check flow
		boolean useSecurityPrecheck = forcePreview();
		// With forced preview the first slide previews the order; once in processing or with the
		// preview expanded it saves an OCA order or submits others.
		if(useSecurityPrecheck){
			sliderBackTextRes = !(provider().isOrderProcessState() || previewOderExpanded()) ? R.string.PREVIEW_ORDER : isOCAOrder() ? R.string.SAVE_ORDER : R.string.SUBMIT_ORDER;
		} else {
			sliderBackTextRes = isBuy ? R.string.SLIDE_TO_SUBMIT_BUY : R.string.SLIDE_TO_SUBMIT_SELL;
		}

		slider.backgroundText(L.getString(sliderBackTextRes));

		// Foreground Text
		if(useSecurityPrecheck){
			sliderForegroundRes = sliderBackTextRes;
		} else {
			sliderForegroundRes = isOCAOrder() ? R.string.SAVE_ORDER : isBuy ? R.string.TRANSMIT_BUY : R.string.TRANSMIT_SELL;
		}
		slider.progressText(L.getString(sliderForegroundRes));

		// Accessibility String
		accessibilityTextRes = sliderForegroundRes;
		slider.accessibilityText(L.getString(accessibilityTextRes));

		setTransmitSliderBackground(slider);
	}

	public void setModifySliderText(TwsSlider slider){
		boolean useSecurityPrecheck = forcePreview();

		// Slider background
		int backTextId = !useSecurityPrecheck ? getSubmitOrModifyText(false)
				: !(provider().isOrderProcessState() || previewOderExpanded()) ? R.string.PREVIEW_ORDER
				: getSubmitOrModifyText(false);

		slider.backgroundText(L.getString(backTextId));

		// Foreground Text
		int frontTextId = !useSecurityPrecheck ? getSubmitOrModifyText(true)
				: !(provider().isOrderProcessState() || previewOderExpanded()) ? R.string.PREVIEW_ORDER
				: getSubmitOrModifyText(true);

		String sliderText = L.getString(frontTextId);
		slider.accessibilityText(sliderText);
		slider.progressText(sliderText);
	}

	public final int getSubmitOrModifyText(boolean forProgress){
		// A pre-submitted inactive order that the user has not changed is offered for submission
		// instead of modification.
		boolean isTriggered = OrderStatus.isPreSubmitted(orderStatus())
								&& isInactive();
		return !isChangedByUser() && isTriggered
                ?  forProgress ? R.string.SUBMIT_ORDER : R.string.SLIDE_TO_SUBMIT_
				: forProgress ? R.string.UPDATE_ORDER : R.string.SLIDE_TO_MODIFY_ORDER_SHORT;
	}

	public void setPreviewButtonUI(FloatingActionButton m_btnSubmit){
		if (m_previewOrderHeader == null){
			return;
		}
		// m_previewDrawable is used only when a preview header exists.
		m_previewDrawable.setExpanded(previewOderExpanded());
		m_btnSubmit.setImageDrawable(m_previewDrawable);
		m_btnSubmit.invalidate();
		setPreviewBackground();
	}

	public final void setPreviewBackground(){
		if (m_previewOrderHeader == null) {
			return;
		}

		boolean isBuy = 'B' == provider().side();
        int bgColor = isBuy ? m_buyBlue5 : m_sellRed5;
        m_previewOrderHeader.bgColor(bgColor);
		int fgColor = isBuy ? m_buyBluePrimary : m_sellRedPrimary;
		m_previewOrderHeader.fgColor(fgColor);
	}
	
	public final void collapsePreview(){
		if( (null!=m_previewOrderHeader) && m_previewOrderHeader.expanded() ){
			expandPreview(false);
		}
	}
	
	public void expandPreview(boolean expand){
		if( null == m_previewOrderHeader ) return;
		// Expanding first confirms pending input and verifies it; any validation message blocks
		// the expand and is shown instead.
		if(expand){
			confirmUserInput();
			String validationMessage = verify();
			if(BaseUtils.isNotNull(validationMessage)){
				m_provider.setMessageState(validationMessage);
				return;
			}
		}
		provider().setPricePanelVisibility(!expand);
		m_previewOrderHeader.expand(expand);
		m_provider.checkButtons();
		if( expand ){
            // Scrolls down after a delay so the expanded preview has been laid out.
            m_placeHolder.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollDown();
                }
            }, 200);
        }
	}
}
