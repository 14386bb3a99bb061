/*
 * Fills an order-preview panel from a server preview response, the committed account data and the
 * order rules. The constructor looks up every child view once. Each updateOderPreviewData call
 * then chooses between server-driven JSON rows (shown through the nested adapter) and fixed
 * amount, commission and total fields, and between cash-account lines and a margin table. It also
 * rebuilds the allocation columns, the directed-exchange notice and a cross-currency disclosure
 * inflated lazily from a ViewStub, and forwards the response to the impact section and the
 * conditions controller. destroy releases the conditions controller when the panel is discarded.
 */
package com.lannelor.shared.activity.orders;

import account.Account;
import account.AllocationDataHolder;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.shared.R;
import com.lannelor.shared.app.AppCompatBaseDialog;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.component.LinkTextView;
import com.lannelor.shared.ui.component.PrivacyModeTextView;
import com.lannelor.shared.ui.table.AdjustableTextView;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.FAQUtils;
import com.connection.util.BaseUtils;

import contract.ContractDetails;

import control.AllowedFeatures;
import control.Record;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import orders.OrderRulesResponse;
import orders.preview.CashAccountData;
import orders.preview.OrderData;
import orders.preview.OrderPreviewCostsFlagsHolder;
import orders.preview.OrderPreviewMessage;

import org.json.JSONObject;

import utils.BaseUrlLogic;
import utils.S;

/**
 * Holds view references for one preview container and rewrites them in place on each update, so a
 * single instance can be refreshed many times.
 */
public class OrderPreviewWrapper
{
	public final View m_container;
	public final Record m_record;
	public final IOrderEditProvider m_oeProvider;

	/**
	 * Taken from the provider at construction and used later to start the cost-report download.
	 */
	public final BaseOrderEditFragment.EUCostsDownloadManagerMediator m_downloadManagerMediator;

	public final TextView m_headerTextView;
	public final LinearLayout m_cashPreviewContainer;
	public final LinearLayout m_cashPreviewLinesContainer;
	public final View m_marginPreviewContainer;

	/**
	 * Shown instead of the traditional panel whenever the response carries JSON order data.
	 */
	public final RecyclerView m_jsonOrderDataContainer;

	public final View m_traditionalOrderDataContainer;

	// Traditional Order preview
	public final TextView m_amount;
	public final TextView m_commissionLabel;
	public final TextView m_commission;
	public final TextView m_total;
	public final TextView m_orderClarification;

	// Margin Details preview
	public final View m_costAndChargesReportButton;
	public final View m_costAndChargesReportRow;
	public final TextView m_equityPostTrade;
	public final TextView m_initMarginPostTrade;
	public final TextView m_maintenancePostTrade;
	public final TextView m_positionPostTrade;

	public final TextView m_equityChange;
	public final TextView m_initMarginChange;
	public final TextView m_maintenanceChange;
	public final TextView m_positionChange;

	public final TextView m_equityCurrent;
	public final TextView m_initMarginCurrent;
	public final TextView m_maintenanceCurrent;
	public final TextView m_positionCurrent;

	public final View m_allocationContainer;
	public final ViewGroup m_allocIdsContainer;
	public final ViewGroup m_allocDesiredValuesContainer;
	public final ViewGroup m_allocActualValuesContainer;

	public final View m_directedExchangePanel;
	public final TextView m_directedExchangeText;

	public final OrderPreviewImpactSection m_orderPreviewImpactSection;
	public final OrderConditionsController m_orderConditionsController;

	/**
	 * Not final: it stays null until the disclosure stub is first inflated, and the inflated view
	 * is cached here.
	 */
	public View m_crossCurrencyContainer;
	public final TextView m_contractClarificationText;

	/**
	 * The cash preview and allocation containers are dereferenced right away, so the container
	 * layout must contain them; the conditions panel is optional.
	 */
	public OrderPreviewWrapper(View container, Record record, IOrderEditProvider oeProvider)
	{
		this.m_oeProvider = oeProvider;
		this.m_record = record;
		this.m_container = container;

		this.m_headerTextView = container.findViewById(R.id.header_label);
		this.m_cashPreviewContainer = container.findViewById(R.id.cash_preview_container);
		this.m_cashPreviewLinesContainer = this.m_cashPreviewContainer.findViewById(R.id.container);
		this.m_marginPreviewContainer = container.findViewById(R.id.margin_container_panel_id);
		this.m_jsonOrderDataContainer = container.findViewById(R.id.jsonOrderDataPanel);
		this.m_costAndChargesReportRow = container.findViewById(R.id.view_costs_and_charges_report_row);
		this.m_costAndChargesReportButton = container.findViewById(R.id.view_costs_and_charges_report);
		this.m_traditionalOrderDataContainer = container.findViewById(R.id.traditionalOrderDataPanel);

		this.m_amount = container.findViewById(R.id.amount_value_id);
		this.m_commissionLabel = container.findViewById(R.id.commission_label_id);
		this.m_commission = container.findViewById(R.id.commission_value_id);
		this.m_total = container.findViewById(R.id.total_value_id);
		this.m_orderClarification = container.findViewById(R.id.orderClarificationTextView);
		this.m_equityPostTrade = container.findViewById(R.id.equity_post_trade_id);
		this.m_initMarginPostTrade = container.findViewById(R.id.init_margin_post_trade_id);
		this.m_maintenancePostTrade = container.findViewById(R.id.maintenance_post_trade_id);
		this.m_positionPostTrade = container.findViewById(R.id.position_post_trade_id);

		this.m_equityChange = container.findViewById(R.id.equity_change_id);
		this.m_initMarginChange = container.findViewById(R.id.init_margin_change_id);
		this.m_maintenanceChange = container.findViewById(R.id.maintenance_change_id);
		this.m_positionChange = container.findViewById(R.id.position_change_id);

		this.m_equityCurrent = container.findViewById(R.id.equity_current_id);
		this.m_initMarginCurrent = container.findViewById(R.id.init_margin_current_id);
		this.m_maintenanceCurrent = container.findViewById(R.id.maintenance_current_id);
		this.m_positionCurrent = container.findViewById(R.id.position_current_id);

		this.m_allocationContainer = container.findViewById(R.id.allocation_container);
		this.m_allocIdsContainer = container.findViewById(R.id.allocation_id_panel);
		this.m_allocDesiredValuesContainer = container.findViewById(R.id.allocation_desired_panel);
		this.m_allocActualValuesContainer = container.findViewById(R.id.allocation_actual_panel);

		this.m_directedExchangePanel = container.findViewById(R.id.directed_exchange_panel);
		this.m_directedExchangeText = container.findViewById(R.id.directed_exchange_text);

		m_orderPreviewImpactSection = new OrderPreviewImpactSection(container);

		this.m_allocationContainer.setVisibility(View.GONE);
		this.m_contractClarificationText = container.findViewById(R.id.contract_clarification_text);
		BaseUIUtil.visibleOrGone(this.m_contractClarificationText, false);

		// The download mediator is fetched once, so the cost-report click handlers use the
		// mediator the provider returned at construction time.
		this.m_downloadManagerMediator = this.m_oeProvider.downloadMediator();

		View conditionsPanel = container.findViewById(R.id.preview_oca_and_conditions);
		// The controller exists only when the conditions feature flag passes and the layout has
		// the conditions panel; otherwise it is null and later calls skip it.
		this.m_orderConditionsController = AllowedFeatures.s_allowOrderConditions.simulated(true) && conditionsPanel != null ? new OrderConditionsController(conditionsPanel, oeProvider, null, OrderConditionsController.DisplayMode.ORDER_PREVIEW) : null;
	}

	/**
	 * Every part of the response is nullable and decides which sections show; with a null response
	 * the traditional and margin panels show empty strings and allocations are hidden.
	 */
	public void updateOderPreviewData(OrderPreviewMessage.OrderPreviewMessageResponse orderPreview, OrderAccountRelatedData committedOarData, OrderRulesResponse orderRules)
	{
		OrderData jsonOrderData = orderPreview != null ? orderPreview.jsonOrderData() : null;
		boolean hasJsonOrderData = jsonOrderData != null;

		CashAccountData cashAccData = orderPreview != null ? orderPreview.cashAccountData() : null;
		boolean hasCashAccount = cashAccData != null;

		JSONObject euCostReport = orderPreview != null ? orderPreview.euCostReport() : null;
		boolean hasEuCostReport = euCostReport != null;

		// Visibility pairs are exclusive; for example, a response with both JSON data and cash
		// data shows JSON rows and cash lines, and hides the traditional and margin panels.
		BaseUIUtil.visibleOrGone(this.m_traditionalOrderDataContainer, !hasJsonOrderData);
		BaseUIUtil.visibleOrGone(this.m_jsonOrderDataContainer, hasJsonOrderData);
		BaseUIUtil.visibleOrGone(this.m_cashPreviewContainer, hasCashAccount);
		BaseUIUtil.visibleOrGone(this.m_marginPreviewContainer, !hasCashAccount);
		// The report row appears when a report is already attached or the rules allow requesting
		// one; if both hold, the request path below takes precedence.
		boolean canRequestIbkrEuCostReport = orderRules != null && orderRules.orderPresets() != null
				&& orderRules.orderPresets().isIbkrEuCostReportEligible();
		BaseUIUtil.visibleOrGone(this.m_costAndChargesReportRow, hasEuCostReport || canRequestIbkrEuCostReport);
		if (canRequestIbkrEuCostReport)
		{
			// Clicking asks the provider for a new preview that includes the cost report, rather
			// than downloading anything now.
			this.m_costAndChargesReportButton.setOnClickListener(v -> this.m_oeProvider.requestOrderPreviewWithIbkrEuCostReport());
		}
		else if (hasEuCostReport)
		{
			this.m_costAndChargesReportButton.setOnClickListener(v -> {
				// The attached report is prepared for publishing, and the callback then receives
				// the cloud id and base URL for the download link.
				OrderUtils.prepareLynxCostReportJsonToPublish(m_record.secType(), euCostReport, ICostReportCallback.CostReportType.GET, new ICostReportCallback()
				{
					@Override
					public void readyToPublish(JSONObject json, String cloudId, String baseUrl)
					{
						StringBuilder urlSb = new StringBuilder(baseUrl);
						try
						{
							// The cloud id is URL-encoded as the q parameter; if encoding throws,
							// the error is logged and the download uses the base URL without it.
							BaseUrlLogic.appendParam(urlSb, "q", URLEncoder.encode(cloudId, StandardCharsets.UTF_8.name()));
						}
						catch (Exception e)
						{
							S.err(e);
						}
						// View.post queues the download on the UI thread of the container.
						m_container.post(() -> m_downloadManagerMediator.startDownload(urlSb.toString(), OrderUtils.obfuscateJsonFoLogIfNeeded(BaseUtils.notNull(json))));
					}

					@Override
					public void fail(String title)
					{
						// A failure is recorded in the provider's stats holder when one exists,
						// then the title is shown as a long toast on the UI thread.
						OrderPreviewCostsFlagsHolder statsHolder = m_oeProvider.costsReportStatsHolder();
						if (statsHolder != null)
							statsHolder.onViewFailed();

						m_container.post(() -> Toast.makeText(m_container.getContext(), title, Toast.LENGTH_LONG).show());
					}
				});

			});
		}

		if (hasJsonOrderData)
		{
			// The server header is used when present, otherwise the generic preview title.
			String preview = jsonOrderData.getHeader();
			if (preview != null)
				this.m_headerTextView.setText(preview);
			else
				this.m_headerTextView.setText(R.string.PREVIEW);

			// A fresh adapter replaces the previous one on each update; isSwap is false here, so
			// tooltip dialogs skip the background-hiding call.
			this.m_jsonOrderDataContainer.setAdapter(new OrderDataAdapter(this.m_jsonOrderDataContainer.getContext(), jsonOrderData, false));
			this.m_jsonOrderDataContainer.addItemDecoration(new DividerItemDecoration(this.m_jsonOrderDataContainer.getContext(), DividerItemDecoration.VERTICAL));

			if (jsonOrderData.getOrderClarification() != null)
			{
				this.m_orderClarification.setVisibility(View.VISIBLE);
				// The clarification is HTML and is rendered through Html.fromHtml.
				this.m_orderClarification.setText(Html.fromHtml(jsonOrderData.getOrderClarification()));
			}
			else
				this.m_orderClarification.setVisibility(View.GONE);
		}
		else
		{
			this.m_headerTextView.setText(R.string.PREVIEW);

			// The amount list is positional: index 0 amount, 1 commission, 2 total; for example
			// ["100","1.5"] leaves the total empty.
			List<String> commissionList = orderPreview != null ? orderPreview.amount() : null;
			String amount = getListValueAtIndex(commissionList, 0);
			this.m_amount.setText(amount);

			String commission = getListValueAtIndex(commissionList, 1);
			ContractDetails contractDetails = this.m_record.contractDetails();
			// The label says fees only when the contract details report zero commission; missing
			// details fall back to the commission-and-fees label.
			this.m_commissionLabel.setText((contractDetails != null && contractDetails.zeroCommission())
					? R.string.FEES_ESTIMATED
					: R.string.COMMISSION_AND_FEES_ESTIMATED);
			this.m_commission.setText(commission);

			String total = getListValueAtIndex(commissionList, 2);
			this.m_total.setText(total);
			this.m_orderClarification.setVisibility(View.GONE);
		}

		if (hasCashAccount)
		{
			buildCashAccountOrderPreview(cashAccData);
		}
		else
		{
			// Each of these lists is positional: current value, change, then post-trade value.
			List<String> equityList = orderPreview == null ? null : orderPreview.equity();
			String equityCurrent = getListValueAtIndex(equityList, 0);
			String equityChange = getListValueAtIndex(equityList, 1);
			String equityPostTrade = getListValueAtIndex(equityList, 2);

			this.m_equityCurrent.setText(equityCurrent);
			this.m_equityChange.setText(equityChange);
			this.m_equityPostTrade.setText(equityPostTrade);

			List<String> marginList = orderPreview == null ? null : orderPreview.margin();
			String marginCurrent = getListValueAtIndex(marginList, 0);
			String marginChange = getListValueAtIndex(marginList, 1);
			String marginPostTrade = getListValueAtIndex(marginList, 2);

			this.m_initMarginCurrent.setText(marginCurrent);
			this.m_initMarginChange.setText(marginChange);
			this.m_initMarginPostTrade.setText(marginPostTrade);

			List<String> maintenanceList = orderPreview == null ? null : orderPreview.maintenance();
			String maintenanceCurrent = getListValueAtIndex(maintenanceList, 0);
			String maintenanceChange = getListValueAtIndex(maintenanceList, 1);
			String maintenancePostTrade = getListValueAtIndex(maintenanceList, 2);

			this.m_maintenanceCurrent.setText(maintenanceCurrent);
			this.m_maintenanceChange.setText(maintenanceChange);
			this.m_maintenancePostTrade.setText(maintenancePostTrade);

			List<String> positionList = orderPreview == null ? null : orderPreview.position();
			String positionCurrent = getListValueAtIndex(positionList, 0);
			String positionChange = getListValueAtIndex(positionList, 1);
			String positionPostTrade = getListValueAtIndex(positionList, 2);
			this.m_positionCurrent.setText(positionCurrent);
			this.m_positionChange.setText(positionChange);
			this.m_positionPostTrade.setText(positionPostTrade);
		}

		// The allocation section appears only when the ID list passes the S.isNull check.
		List<String> alocIdsList = orderPreview != null ? orderPreview.allocationId() : null;
		if (S.isNull(alocIdsList))
		{
			this.m_allocationContainer.setVisibility(View.GONE);
		}
		else
		{
			this.m_allocationContainer.setVisibility(View.VISIBLE);
			// All three columns are cleared first so repeated updates do not stack rows from
			// earlier previews.
			this.m_allocIdsContainer.removeAllViews();
			this.m_allocDesiredValuesContainer.removeAllViews();
			this.m_allocActualValuesContainer.removeAllViews();
			LayoutInflater inflater = LayoutInflater.from(this.m_allocationContainer.getContext());
			for (String allocId: alocIdsList)
			{
				View allocIdView = inflater.inflate(R.layout.order_entry_preview_value_first_column_text, null);
				TextView accountNameTV = allocIdView.findViewById(R.id.text);
				this.m_allocIdsContainer.addView(allocIdView);
				// An ID with no matching account is logged and shown raw, so the row is still
				// filled.
				Account account = AllocationDataHolder.findAccountByAllocId(allocId);
				if (account != null)
				{
					accountNameTV.setText(account.displayName());
					// Privacy-mode views are adjusted per account so their masking follows that
					// account.
					if (accountNameTV instanceof PrivacyModeTextView)
						PrivacyModeTextView.adjustPrivacyModeForAccount(((PrivacyModeTextView) accountNameTV), account);
				}
				else
				{
					S.err("OrderPreviewExpandHeader.updateOderPreviewData: failed to find allocation by ID=" + allocId);
					accountNameTV.setText(allocId);
				}
			}

			// The response is non-null here because the ID list came from it; desired and actual
			// values line up with the IDs by index across the three columns.
			for (String desiredPosition: orderPreview.allocationDesired())
			{
				View allocDesiredView = inflater.inflate(R.layout.order_entry_preview_value_text, null);
				TextView textView = allocDesiredView.findViewById(R.id.text);
				this.m_allocDesiredValuesContainer.addView(allocDesiredView);
				textView.setText(desiredPosition);
			}

			for (String actualPosition: orderPreview.allocationActual())
			{
				View allocActualView = inflater.inflate(R.layout.order_entry_preview_value_text, null);
				TextView textView = allocActualView.findViewById(R.id.text);
				this.m_allocActualValuesContainer.addView(allocActualView);
				textView.setText(actualPosition);
			}
		}

		String clarificationText = orderPreview != null ? orderPreview.contractClarificationText() : null;
		// The clarification shows only when it is non-null and is rendered from HTML as spannable
		// text.
		BaseUIUtil.visibleOrGone(BaseUtils.isNotNull(clarificationText), this.m_contractClarificationText);
		if (BaseUtils.isNotNull(clarificationText))
			this.m_contractClarificationText.setText(Html.fromHtml(clarificationText), TextView.BufferType.SPANNABLE);

		// The impact section always receives the response, including a null one, so it can reset
		// itself.
		this.m_orderPreviewImpactSection.applyData(orderPreview);

		// The directed exchange comes from the record, not the preview, and its wording also
		// depends on the record's overnight trading flag.
		String directedExchange = this.m_record.directedExchange();
		if (BaseUtils.isNotNull(directedExchange))
		{
			this.m_directedExchangePanel.setVisibility(View.VISIBLE);
			String directedExchangeString = BaseUIUtil.getDirectedExchangeForDetailedWarning(directedExchange, this.m_record.usOvernightTrading());
			this.m_directedExchangeText.setText(L.getString(R.string.ORDER_WILL_BE_DIRECTLY_ROUTED, directedExchangeString));
		}
		else
			this.m_directedExchangePanel.setVisibility(View.GONE);

		// The disclosure depends on committed account data, independent of the preview response.
		showCrossCurrencyDisclaimerIfNeeded(committedOarData);

		if (this.m_orderConditionsController != null)
		{
			// Rules are applied before the conditions payload from the response.
			this.m_orderConditionsController.updateFromOrderRules(orderRules);
			this.m_orderConditionsController.updateConditions(orderPreview != null ? orderPreview.jsonPayload() : null);
		}
	}

	/**
	 * Disclosure is needed only when the available-cash flag is TRUE; null data or a null flag
	 * means false. The stub is inflated on first need only, because a ViewStub can inflate once,
	 * and the cached container is reused on later calls.
	 */
	public final void showCrossCurrencyDisclaimerIfNeeded(OrderAccountRelatedData committedOarData)
	{
		Boolean availableCashEstimated = committedOarData != null ? committedOarData.getAvailableCashEstimated() : Boolean.FALSE;
		boolean needToDisclose = S.safeUnbox(availableCashEstimated, false);
		if (needToDisclose && this.m_crossCurrencyContainer == null)
		{
			ViewStub disclosureTextViewStub = this.m_container.findViewById(R.id.preview_cross_currency_disclosure_stub);
			disclosureTextViewStub.setLayoutResource(R.layout.impact_order_entry_preview_cross_curency_panel);
			disclosureTextViewStub.inflate();
			this.m_crossCurrencyContainer = this.m_container.findViewById(R.id.cross_currency_disclosure_container);
			LinkTextView disclosureTextView = m_crossCurrencyContainer.findViewById(R.id.disclosure_text);
			disclosureTextView.setText(BaseUIUtil.convertToStyledText(L.getString(R.string.IMPACT_ORDER_PREVIEW_DISCLOSURE_WITH_LINK)), TextView.BufferType.SPANNABLE);
			disclosureTextView.linkClickCallback(new Runnable()
			{

				@Override
				public void run()
				{
					FAQUtils.openFaq("disclosure_auto_curr_conv", R.string.DISCLOSURE);
				}
			}, true);
		}
		// When the impact section is visible the disclosure's top margin is set to zero so it sits
		// directly below it; the margin stays zero on later calls.
		if (needToDisclose && this.m_container.findViewById(R.id.preview_impact_section).getVisibility() == View.VISIBLE)
		{
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) this.m_crossCurrencyContainer.getLayoutParams();
			params.topMargin = 0;
		}
		BaseUIUtil.visibleOrGone(this.m_crossCurrencyContainer, needToDisclose);
	}

	/**
	 * Returns an empty string when the list is null or too short; for example index 2 of a
	 * two-element list gives "".
	 */
	private static String getListValueAtIndex(List<String> list, int index)
	{
		return list != null && list.size() > index ? list.get(index) : "";
	}

	/**
	 * Rebuilds the cash lines from scratch: each line gets a label plus one cell per value, and
	 * lines styled "header" get a larger bold label with no separator.
	 */
	public final void buildCashAccountOrderPreview(CashAccountData cashAccData)
	{
		if (this.m_cashPreviewLinesContainer != null)
		{
			this.m_cashPreviewLinesContainer.removeAllViews();

			LayoutInflater inflater = LayoutInflater.from(this.m_cashPreviewLinesContainer.getContext());

			for (CashAccountData.CashAccountDataLine cashAccLine: cashAccData.lines())
			{
				// Inflating with the parent but without attaching applies the container's layout
				// params before the explicit addView.
				View lineView = inflater.inflate(R.layout.order_entry_preview_cash_line, this.m_cashPreviewLinesContainer, false);
				this.m_cashPreviewLinesContainer.addView(lineView);

				TextView labelView = lineView.findViewById(R.id.label);
				labelView.setText(cashAccLine.label());

				LinearLayout cellsContainer = lineView.findViewById(R.id.container);

				for (String cellValueStr: cashAccLine.values())
				{
					// The cast requires the cell layout's root to be an AdjustableTextView.
					TextView cellValueView = (AdjustableTextView)inflater.inflate(R.layout.order_entry_preview_cash_cell, cellsContainer, false);
					cellValueView.setText(cellValueStr);
					cellsContainer.addView(cellValueView);
				}

				if (BaseUtils.equals(cashAccLine.style(), "header"))
				{
					int headerSizeInPx = L.getDimensionPixels(R.dimen.order_preview_header_size);
					// setTextSize(float) expects scaled units, so pixels are divided by density;
					// for example 48 px at density 3 gives 16.
					labelView.setTextSize(headerSizeInPx/BaseUIUtil.density());
					labelView.setTypeface(null, Typeface.BOLD);
					lineView.findViewById(R.id.separator).setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Only the conditions controller needs releasing; the other views belong to the container.
	 */
	public void destroy()
	{
		if (this.m_orderConditionsController != null)
			this.m_orderConditionsController.destroy();
	}

	public TextView amount()
	{
		return this.m_amount;
	}

	/**
	 * Shows one row per OrderData row with label, value and an optional tooltip icon; the
	 * impact-build flag is read once per adapter and picks the row layout.
	 */
	public static class OrderDataAdapter extends RecyclerView.Adapter<OrderDataAdapter.ViewHolder>
	{
		public final OrderData m_data;
		public final LayoutInflater m_layoutInflater;
		public final boolean m_isSwap;
		public final boolean m_impactBuild = AllowedFeatures.impactBuild();

		public OrderDataAdapter(Context context, OrderData data, boolean isSwap)
		{
			this.m_layoutInflater = LayoutInflater.from(context);
			this.m_data = data;
			this.m_isSwap = isSwap;
		}

		@Override
		public int getItemCount()
		{
			// Assumes getRows() is non-null; the count follows that list directly.
			return this.m_data.getRows().size();
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			return new ViewHolder(this.m_layoutInflater, parent, this.m_impactBuild);
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position)
		{
			OrderData.OrderDataRow row = this.m_data.getRows().get(position);
			holder.m_labelTV.setText(row.getLabel());
			holder.m_valueTV.setText(row.getValue());
			initTooltipIcon(holder, row.getTooltipText());
		}

		/**
		 * Rows are recycled, so the icon is hidden explicitly when there is no tooltip text;
		 * otherwise a holder would keep a previous row's icon.
		 */
		public final void initTooltipIcon(final ViewHolder holder, final String tooltipText)
		{
			if (BaseUtils.isNotNull(tooltipText))
			{
				if (holder.m_tooltipIcon != null)
				{
					BaseUIUtil.visibleOrGone(holder.m_tooltipIcon, true);
					holder.m_tooltipIcon.setOnClickListener(view -> {
						// The dialog shows the tooltip text with a DONE button; swap adapters also
						// apply the background-hiding call before showing it.
						AppCompatBaseDialog dialog = BaseUIUtil.createOKCancelDialog(holder.m_tooltipIcon.getContext(),
								tooltipText, R.string.DONE, 0, null, null);
						if (this.m_isSwap)
							BaseUIUtil.setVDRComplianceBackgroundHiding(dialog);
						dialog.show();
					});
				}
			}
			else
			{
				BaseUIUtil.visibleOrGone(holder.m_tooltipIcon, false);
			}
		}

		public static class ViewHolder extends RecyclerView.ViewHolder
		{
			public final TextView m_labelTV;
			public final TextView m_valueTV;
			public final ImageView m_tooltipIcon;

			public ViewHolder(LayoutInflater inflater, ViewGroup parent, boolean impactBuild)
			{
				// Both row layouts must supply the label and value ids; the tooltip icon may be
				// absent, which initTooltipIcon checks before setting a listener.
				super(inflater.inflate(impactBuild ? R.layout.impact_order_entry_preview_order_row : R.layout.order_entry_preview_order_row, parent, false));
				this.m_labelTV = itemView.findViewById(R.id.labelTextView);
				this.m_valueTV = itemView.findViewById(R.id.valueTextView);
				this.m_tooltipIcon = itemView.findViewById(R.id.tooltip_icon);
			}
		}
	}
}
