/*
 * Shows one direct-debit request for the user to authorize or deny: amount, bank, info, date and
 * description fields, with deny and authorize buttons. The request's aggregated requests go to the
 * inherited list. setRequest may be called before or after the view exists. The view stays hidden
 * while no request is set, and initUI is run from whichever of onCreateViewGuarded or setRequest
 * happens when both are ready. Button clicks pass the request id to the listener, and the activity
 * title depends on whether aggregated requests exist.
 */
package com.lannelor.activity.ibkey.directdebit;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.handydsa.R;
import com.lannelor.ibkey.model.directdebit.IbKeyDdRequest;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.BaseUIUtil;

import utils.DateFormatHelper;

public class IbKeyDdAuthFragment
		extends IbKeyDdRequestsFragment<IbKeyDdAuthFragment.OnIbKeyDirectDebitAuthFragmentListener, IbKeyDdRequest> {
	/**
	 * Argument key for the account id shown as plain text in the header.
	 */
	private static final String ACCOUNT_ID = "accountId";

	private RecyclerView m_requestRV;
	private TextView m_amountTV;
	private TextView m_bankTV;
	private TextView m_infoTV;
	private TextView m_dateTV;
	private TextView m_descTV;
	private View m_denyBtn;
	private View m_authBtn;
	private View m_requestsSeparator;
	private View m_requestsTitle;
	private View m_updatingPB;

	/**
	 * Current request; null keeps the whole view hidden.
	 */
	private IbKeyDdRequest m_request;

	@Override
	public int getTitleTextResId() {
		// Uses the _P title when the request has any aggregated requests, otherwise the _S title.
		return (m_request != null) && (m_request.getAggregatedRequests().length > 0)
				? R.string.IBKEY_DIRECTDEBIT_AUTH_TITLE_P : R.string.IBKEY_DIRECTDEBIT_AUTH_TITLE_S;
	}

	//==================================================================================================

	public static IbKeyDdAuthFragment createFragment(String accountId) {
		IbKeyDdAuthFragment frag = new IbKeyDdAuthFragment();
		Bundle args = new Bundle();
		args.putString(ACCOUNT_ID, accountId);
		frag.setArguments(args);
		return frag;
	}

	//==================================================================================================

	@Override
	public void onCreateGuarded(Bundle savedInstanceState) {
		super.onCreateGuarded(savedInstanceState);
	}

	@Override
	public View onCreateViewGuarded(LayoutInflater inflater,
	                                ViewGroup parent,
	                                Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.ibkey_directdebit_auth_fragment, parent,
				false);

		m_requestsSeparator = view.findViewById(R.id.requestsSeparator);
		m_requestsTitle = view.findViewById(R.id.requestsTitleTextView);
		m_requestRV = view.findViewById(R.id.requestRecyclerView);
		m_updatingPB = view.findViewById(R.id.updatingProgressBar);

		m_amountTV = view.findViewById(R.id.amountTextView);
		m_bankTV = view.findViewById(R.id.bankTextView);
		m_dateTV = view.findViewById(R.id.dateTextView);
		m_infoTV = view.findViewById(R.id.infoTextView);
		m_descTV = view.findViewById(R.id.descriptionTextView);

		String accountId = getArguments().getString(ACCOUNT_ID);
		TextView accountTV = view.findViewById(R.id.accountTextView);
		accountTV.setText(accountId);

		View helpBtn = view.findViewById(R.id.helpButton);
		helpBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getListener() != null) getListener().onHelpClicked();
			}
		});
		m_denyBtn = view.findViewById(R.id.denyButton);
		m_denyBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignores clicks when there is no listener or no request.
				if ((getListener() == null) || (m_request == null)) return;
				getListener().onDenyClicked(m_request.getId());
			}
		});
		m_authBtn = view.findViewById(R.id.authorizeButton);
		m_authBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ((getListener() == null) || (m_request == null)) return;
				getListener().onAuthorizeClicked(m_request.getId());
			}
		});

		// A request set before the view existed is rendered here; otherwise the view stays hidden
		// until setRequest.
		if (m_request != null) initUI();
		else view.setVisibility(View.GONE);

		return view;
	}

	@Override
	public void setDataItems(IbKeyDdRequest[] requests, int... ids) {
		// Blocked so that the list is filled only through setRequest, which calls
		// super.setDataItems directly.
		throw new UnsupportedOperationException(
				"IbKeyDdAllRequestsFragment does not support setDataItems(IbKeyDdRequest[]).");
	}

	/**
	 * Requires m_request and every view field to be set. The three colours are read from the theme
	 * of m_infoTV's context.
	 */
	private void initUI() {
		int amountColor = 
		BaseUIUtil.getColorFromTheme(m_infoTV.getContext(), R.attr.negative);
		int paymentColor =
		BaseUIUtil.getColorFromTheme(m_infoTV.getContext(), R.attr.positive);
		int secondaryColor =
		BaseUIUtil.getColorFromTheme(m_infoTV.getContext(), R.attr.secondary_text);

		m_amountTV.setText(m_request.getAmount(paymentColor, secondaryColor));
		m_bankTV.setText(m_request.getContent(secondaryColor));

		m_infoTV.setText(m_request.getInfo(amountColor, secondaryColor));
		m_dateTV.setText(m_request.getDateTime());

		// While updating, the description, both buttons and the aggregated-requests header are
		// hidden, and only the progress bar is shown.
		if (m_request.isUpdating()) {
			m_descTV.setVisibility(View.GONE);
			m_denyBtn.setVisibility(View.GONE);
			m_authBtn.setVisibility(View.GONE);
			// The separator is null-checked because the layout may lack it; the other views are
			// assumed present.
			if (m_requestsSeparator != null) m_requestsSeparator.setVisibility(View.GONE);
			m_requestsTitle.setVisibility(View.GONE);
			m_updatingPB.setVisibility(View.VISIBLE);
		} else {
			m_descTV.setVisibility(View.VISIBLE);
			if (m_request.isAuthorizable()) {
				m_descTV.setText(R.string.IBKEY_DIRECTDEBIT_UPDATE_REQUIRED_DESC);
			} else {
				// The deadline and the bold tags are format arguments, and the result is parsed as
				// HTML so the tags take effect.
				Spanned descSpanned = Html.fromHtml(L.getString(
						R.string.IBKEY_DIRECTDEBIT_UPDATE_POSSIBLE_DESC2,
						DateFormatHelper.dateTimeShortFormat(m_request.getDeadline()),
						"<b>",
						"</b>"));
				m_descTV.setText(descSpanned);
			}
			// Each button shows only if the request allows that action.
			BaseUIUtil.visibleOrGone(m_denyBtn, m_request.isDeniable());
			BaseUIUtil.visibleOrGone(m_authBtn, m_request.isAuthorizable());
			m_updatingPB.setVisibility(View.GONE);

			// The aggregated-requests header shows only when there is something in the list below
			// it.
			if (m_request.getAggregatedRequests().length > 0) {
				if (m_requestsSeparator != null) m_requestsSeparator.setVisibility(View.VISIBLE);
				m_requestsTitle.setVisibility(View.VISIBLE);
			} else {
				if (m_requestsSeparator != null) m_requestsSeparator.setVisibility(View.GONE);
				m_requestsTitle.setVisibility(View.GONE);
			}
		}
	}

	public void setRequest(IbKeyDdRequest request) {
		m_request = request;

		View view = getView();

		if (request == null) {
			if (view != null) view.setVisibility(View.GONE);
		} else {
			if (m_request.isUpdating()) {
				// While the request is updating, the list is emptied rather than showing its
				// aggregated requests.
				super.setDataItems(new IbKeyDdRequest[0]);
			} else {
				super.setDataItems(m_request.getAggregatedRequests());
			}

			// Without a view, rendering waits for onCreateViewGuarded, which checks m_request.
			if (view != null) {
				view.setVisibility(View.VISIBLE);
				initUI();
			}
		}

		Activity activity = getActivity();
		// The title is refreshed even when the request becomes null; with null, getTitleTextResId
		// gives the _S title.
		if (activity != null) activity.setTitle(getTitleTextResId());
	}

	//=====================================================================================
	@Override
	public RecyclerView getRecyclerView() { return m_requestRV; }

	/**
	 * Aggregated request rows are display-only here.
	 */
	@Override
	public boolean isItemClickable() { return false; }

	//=====================================================================================
	public interface OnIbKeyDirectDebitAuthFragmentListener extends OnIbKeyDirectDebitRequestsFragmentListener
	{
		void onHelpClicked();
		/**
		 * Receives m_request's id at the time of the click.
		 */
		void onDenyClicked(long id);
		void onAuthorizeClicked(long id);
	}
}
