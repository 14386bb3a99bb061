/*
 * Adapts allocation items to a RecyclerView that shows only child (account) rows;
 * getAllocationList flattens grouped items into their children. The operation mode decides what a
 * row tap does: in SELECT_ACCOUNT the item becomes the superclass selection, while in
 * SET_DEFAULT_ACCOUNT it goes to notifyChildClickListener and the selection is left alone. The
 * default account and the mode are shared state read by every ChildViewHolder.update call.
 * Changing either through its setter re-notifies each row, so the check mark, star icons and
 * selected state are redrawn.
 */
package com.lannelor.shared.account.oe2;

import account.Account;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.shared.R;
import com.lannelor.shared.account.AccountOperationMode;
import com.lannelor.shared.account.BaseAllocationListAdapter;
import com.lannelor.shared.account.ExpandableAllocationBaseItem;
import com.lannelor.shared.account.ExpandableAllocationChildItem;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.component.PrivacyDisplayMode;
import com.lannelor.shared.ui.component.PrivacyModeTextView;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import utils.S;

public class Oe2AllocationListAdapter extends BaseAllocationListAdapter
{
	/**
	 * Compared with each row's account through BaseUtils.equals to mark the default row; assign it
	 * through defaultAccount(Account) so rows are redrawn.
	 */
	public Account m_defaultAccount;

	/**
	 * Assigning this field directly skips the row refresh that accountOperationMode(mode)
	 * performs.
	 */
	public AccountOperationMode m_accountOperationMode = AccountOperationMode.SELECT_ACCOUNT;

	public Oe2AllocationListAdapter(List allocationItems, Account selectedUserAccount, Account defaultAccount, Runnable adapterChangedListener,
									List allocationExpandedItems, boolean isTradeOperationAllowed)
	{
		super(allocationItems, selectedUserAccount, adapterChangedListener, allocationExpandedItems, isTradeOperationAllowed);

		m_defaultAccount = defaultAccount;
	}

	/**
	 * Null is ignored; otherwise the account is mapped to its child item and sent through
	 * setSelectedItem, so in SET_DEFAULT_ACCOUNT mode this notifies the listener instead of
	 * selecting.
	 */
	public void selectedAccount(Account account)
	{
		if (account != null)
			setSelectedItem(getChild(account));
	}

	public void defaultAccount(Account account)
	{
		m_defaultAccount = account;
		updateListItems();
	}

	public void accountOperationMode(AccountOperationMode mode)
	{
		m_accountOperationMode = mode;
		updateListItems();
	}

	public void updateListItems()
	{
		// Notifies each position separately; with 3 items this calls notifyItemChanged(0), (1) and
		// (2).
		IntStream.range(0, getItemCount()).forEach(this::notifyItemChanged);
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
	{
		// viewType is read as an ordinal of ExpandableAllocationItemType, so an out-of-range value
		// fails in values()[...]. Only CHILD rows can be created, and any other type throws.
		if (ExpandableAllocationBaseItem.ExpandableAllocationItemType.values()[viewType] == ExpandableAllocationBaseItem.ExpandableAllocationItemType.CHILD)
		{
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.impact_account_list_item, parent, false);
			// When privacy mode is not respected, the primary account text is forced to the NORMAL
			// display mode.
			if (!respectPrivacyMode())
			{
				TextView textView = (TextView) view.findViewById(R.id.accountTextPrimary1);
				if (textView instanceof PrivacyModeTextView)
					((PrivacyModeTextView) textView).initPrivacyDisplayMode(PrivacyDisplayMode.NORMAL);
			}
			return new ChildViewHolder(view);
		}
		else
			throw new IllegalArgumentException("Unknown view type: " + viewType);
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
	{
		// The cast assumes every position holds a child item, which matches the flattened list and
		// the CHILD-only view type. A row is checked when its item equals the current selection.
		ExpandableAllocationChildItem child = (ExpandableAllocationChildItem) findItem(position);

		((ChildViewHolder) holder).update(child, child.equals(selectedItem()));
	}

	@Override
	public void setSelectedItem(ExpandableAllocationChildItem selectedItem)
	{
		// In SET_DEFAULT_ACCOUNT mode a tap reports the item instead of changing the selection, so
		// the check mark stays where it was.
		if (m_accountOperationMode == AccountOperationMode.SET_DEFAULT_ACCOUNT)
			notifyChildClickListener(selectedItem);
		else
			super.setSelectedItem(selectedItem);
	}

	public class ChildViewHolder extends RecyclerView.ViewHolder
	{
		public final View m_convertView;

		public final PrivacyModeTextView m_accountTextPrimary;
		public final PrivacyModeTextView m_accountTextSecondary;
		public final ImageView           m_selectionImage;
		public final ImageView           m_defaultAccountImageSelectMode;
		public final ImageView           m_defaultAccountImageSetMode;
		/**
		 * Looked up lazily when a pending account is first bound. It then stays set on this
		 * recycled holder, so later non-pending binds can hide it.
		 */
		public TextView m_listExtraTextView;

		public ChildViewHolder(View convertView)
		{
			super(convertView);

			m_convertView = convertView;

			m_accountTextPrimary = convertView.findViewById(R.id.accountTextPrimary1);
			m_accountTextSecondary = convertView.findViewById(R.id.accountTextSecondary1);
			m_selectionImage = convertView.findViewById(R.id.impact_account_check);
			m_defaultAccountImageSelectMode = convertView.findViewById(R.id.default_account_image_select_mode);
			m_defaultAccountImageSetMode = convertView.findViewById(R.id.default_account_image_set_mode);

			// The item is resolved from the binding position at click time, not at bind time, so
			// the tap still hits the right item after rows move.
			convertView.setOnClickListener(v -> {
				ExpandableAllocationChildItem clickedItem = (ExpandableAllocationChildItem) findItem(getBindingAdapterPosition());
				setSelectedItem(clickedItem);
			});
		}

		public void update(ExpandableAllocationChildItem child, boolean isChecked)
		{
			boolean selectAccountMode = m_accountOperationMode == AccountOperationMode.SELECT_ACCOUNT;
			boolean setDefaultAccountMode = m_accountOperationMode == AccountOperationMode.SET_DEFAULT_ACCOUNT;
			boolean isDefaultAccount = BaseUtils.equals(child.account(), m_defaultAccount);

			Oe2AccountSpinnerHolder.Companion.updateAccountLabels(m_accountTextSecondary, m_accountTextPrimary, child.account(), !respectPrivacyMode());

			// Highlights a checked row in SELECT_ACCOUNT mode, or the default-account row in
			// SET_DEFAULT_ACCOUNT mode. For example, the default row that is not checked is
			// highlighted only in set mode.
			m_convertView.setSelected(selectAccountMode && isChecked || setDefaultAccountMode && isDefaultAccount);
			BaseUIUtil.visibleOrGone(m_selectionImage, selectAccountMode && isChecked);
			// Uses invisible rather than gone, so the star keeps its space in select mode and rows
			// stay aligned.
			BaseUIUtil.visibleOrInvisible(m_defaultAccountImageSelectMode, selectAccountMode && isDefaultAccount);
			// The set-mode star may not exist in the layout. When it does, it shows a filled star
			// for the default account and an outlined star otherwise, and it is visible only in
			// set mode.
			if (m_defaultAccountImageSetMode != null)
			{
				m_defaultAccountImageSetMode.setImageResource(isDefaultAccount ? R.drawable.ic_star_filled :
						R.drawable.ic_star_outlined);
				BaseUIUtil.visibleOrGone(m_defaultAccountImageSetMode, setDefaultAccountMode);
			}

			//For PENDING accounts
			boolean isPending = child.account().isPending();
			// The PENDING label is set once, on the first pending bind. Every bind after that only
			// toggles its visibility, because holders are reused across accounts.
			if (isPending && m_listExtraTextView == null)
			{
				m_listExtraTextView = m_convertView.findViewById(R.id.impact_extra_text_id);
				m_listExtraTextView.setText(L.getString(R.string.PENDING));
			}
			if (m_listExtraTextView != null)
			{
				m_listExtraTextView.setVisibility(isPending ? View.VISIBLE : View.GONE);
			}
		}
	}

	public Account defaultAccount()
	{
		return m_defaultAccount;
	}

	/**
	 * Flattens one level. An item whose items() is not judged null by S.isNull is replaced by its
	 * children in order, and other items are kept as they are. For example, group G with children
	 * a and b, followed by leaf c, gives a, b, c.
	 */
	@Override
	public List<ExpandableAllocationBaseItem> getAllocationList()
	{
		List<ExpandableAllocationBaseItem> allocationList = super.getAllocationList();

		List<ExpandableAllocationBaseItem> newAllocationList = new ArrayList<>();

		for (ExpandableAllocationBaseItem item : allocationList)
		{
			if (!S.isNull(item.items()))
			{
				newAllocationList.addAll(item.items());
			}
			else
			{
				newAllocationList.add(item);
			}
		}

		return newAllocationList;
	}
}
