/*
 * Shows an alert's conditions as a vertical stack of inflated rows inside the editor ViewGroup and
 * tracks which rows the user has edited. The outer item owns the list of edited row indices, and
 * the nested ConditionListAdapter keeps m_data and the child views index-aligned. Data enters
 * through update/setData, which either rebuilds every row or refreshes only the unedited ones.
 * addRow, changeRow and removeCondition change the adapter, keep the edited indices aligned, and
 * then notify the callback with codes 1, 2 and 3. invalidate italicises edited rows in edit mode,
 * and tapping a row opens the condition editor for a result.
 */
package com.lannelor.shared.activity.alerts;

import alerts.AlertInfo;
import alerts.ConditionType;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.orders.AOrderParamItem;
import com.lannelor.shared.activity.orders.OrderParamUiResParams;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.util.ActivityRequestCodes;
import com.lannelor.shared.util.BaseUIUtil;

import control.Control;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AlertParamItemConditionsList extends AOrderParamItem<ConditionInfoParcelableWrapper, ConditionInfoParcelableWrapper> {

	public ConditionListAdapter m_adapter;
	
	/**
	 * Indices of rows replaced through changeRow; they drive the italic font in invalidate and
	 * stop setData from overwriting those rows.
	 */
	public List<Integer> m_changedConditions;
	
	public AlertParamItemConditionsList(Activity activity, ArrayList<ConditionInfoParcelableWrapper> data, View container, int editorId, OrderChangeCallback callback, AlertEntryDataHolder dataHolder) {
		super(new OrderParamUiResParams().
				activity(activity).
				data(data).
				container(container).
				editorId(editorId).
				labelId(Integer.MAX_VALUE).
				callback(callback)
				);
		
		m_changedConditions = new ArrayList<Integer>();
		// m_adapter is only assigned in initEditor, so it must already exist here; the delete icon
		// handlers read m_dataHolder only when clicked, so rows built before this line still reach
		// it.
		m_adapter.addDataHolder(dataHolder);
		
	}

    @Override
    public String getString(
        ConditionInfoParcelableWrapper obj) {
        return AlertInfo.getConditionDescription(obj.conditionInfo());
    }

	public final ViewGroup getList(){
		return (ViewGroup) editor();
	}
	
	public int conditionsCount(){
		return m_adapter.data().size();
	}
	
	public boolean allowRepeatable(){
		// An empty list gives false here, although allConditionsAreRepeatable alone would give
		// true for zero rows.
		return m_adapter.data().size() > 0 && m_adapter.allConditionsAreRepeatable();
	}
	
	/**
	 * Unwraps each row's condition info into the model's own list type, in display order.
	 */
	public utils.ArrayList conditions(){
		utils.ArrayList conditions = new utils.ArrayList();
		for (ConditionInfoParcelableWrapper ciw : m_adapter.data()) {
			conditions.add(ciw.conditionInfo());
		}
		return conditions;
	}
	
	@Override
	public void inEditMode(boolean edit) {
		super.inEditMode(edit);
		m_adapter.editMode(edit);
	}
	
	@Override
	public void changedByUser(boolean on) {
		// With the list emptied, the next invalidate drops all italics and the next setData
		// rebuilds every row.
		if (!on){
			//do not detele it! its acts for changing fonts
			m_changedConditions.clear();
		}
		super.changedByUser(on);
	}

	@Override
	public void invalidate() {
		m_adapter.invalidate(m_changedConditions, inEditMode());
		super.invalidate();
			
	}

	@Override
	public void initEditor(Activity activity, List<ConditionInfoParcelableWrapper> data) {
		super.initEditor(activity, data);
		// The adapter takes the current edit mode and the row layout from conditionRowLayout,
		// which subclasses may override.
		m_adapter = new ConditionListAdapter(getList(), activity, inEditMode(), conditionRowLayout());
		setData(data);

	
	}
	
	/**
	 * When no rows are marked as changed, all rows are rebuilt; otherwise only unmarked rows are
	 * replaced, so the user's edits survive a refresh.
	 */
	public void setData(List<ConditionInfoParcelableWrapper> list){
		m_adapter.setData(list, m_changedConditions);
	}

	@Override
	public void processLabel() {
		m_adapter.isLabel(isLabel());	
	}

    @Override
    public void update(
        Object peer) {
            setData(convert(((AlertInfo)peer).conditions()));
    }

    /**
     * A null source yields an empty list; each element must be an AlertInfo.ConditionInfo or the
     * cast fails.
     */
    public static ArrayList<ConditionInfoParcelableWrapper> convert(
        utils.ArrayList data) {
        ArrayList<ConditionInfoParcelableWrapper> res = new ArrayList<ConditionInfoParcelableWrapper>();
        if (data != null) {
            for (Object ci : data) {
                res.add(new ConditionInfoParcelableWrapper((AlertInfo.ConditionInfo) ci));
            }
        }
        return res;

    }
	
	/**
	 * A non-null binder becomes the logic bind of the row that was last before this one.
	 */
	public void addRow(ConditionInfoParcelableWrapper ciw, String binder){
		m_adapter.addCondition(ciw, binder);
		callback().onValueChanged(this, 1);
	}
	
	/**
	 * An index is recorded only once, however often the same row is edited.
	 */
	public void changeRow(int index, ConditionInfoParcelableWrapper ciw){
		m_adapter.changeRow(index, ciw);
		if (!m_changedConditions.contains(index)){
			m_changedConditions.add(index);
		}
		callback().onValueChanged(this, 2);	
	}
	
	/**
	 * Removes the index by value, then shifts later indices down by one so they still match child
	 * positions; for example changed [1,4] after removing row 2 becomes [1,3].
	 */
	public void removeCondition(int index){
		m_adapter.removeCondition(index);
		m_changedConditions.remove(Integer.valueOf(index));
		for (int i = 0; i < m_changedConditions.size(); i++){
			if (m_changedConditions.get(i) > index){
				m_changedConditions.set(i, m_changedConditions.get(i) - 1);
			}
		}
		callback().onValueChanged(this, 3);	
	}
	
	/**
	 * Keeps m_data and the children of m_root in the same order, so index i in m_data is always
	 * child i of the root view.
	 */
	public static class ConditionListAdapter {
		
		public ViewGroup m_root;
		public LayoutInflater m_inflater;
		public Activity m_activity;
		public List<ConditionInfoParcelableWrapper> m_data;
		public boolean m_editMode;
		public boolean m_isLabel;
		public final int m_conditionRowLayout;
		public AlertEntryDataHolder m_dataHolder;
		
		
		public ConditionListAdapter(ViewGroup root, Activity activity, boolean editMode, int conditionRowLayout){
			m_root = root;
			m_inflater = LayoutInflater.from(activity);
			m_activity = activity;
			m_data = new ArrayList<ConditionInfoParcelableWrapper>();
			m_editMode = editMode;
			m_conditionRowLayout = conditionRowLayout;
		}
		
		/**
		 * Context-menu registration is undone for each row before the views are removed.
		 */
		public final void clear() {
			m_data.clear();
			
			int childCount = m_root.getChildCount();
			for (int i = 0; i < childCount; i++) {
				m_activity.unregisterForContextMenu(m_root.getChildAt(i));
			}
			
			m_root.removeAllViews();		
			
			
		}
		
		public final void invalidate(List<Integer> changedRows, boolean editMode){
			int childCount = m_root.getChildCount();
			for (int i = 0; i < childCount; i++) {
				TextView tv = (TextView)m_root.getChildAt(i).findViewById(R.id.text_view_condition);
				// The typeface is first reset to normal so that an earlier italic is dropped, then
				// italic is applied only when the row index is in changedRows and editing is on.
				tv.setTypeface(Typeface.create(tv.getTypeface(), Typeface.NORMAL), changedRows.contains(i) && editMode ? Typeface.ITALIC : Typeface.NORMAL);
			}			
		}
		
		public final void setData(List<ConditionInfoParcelableWrapper> data, List<Integer> changedRows) {
			
			
			// A null or empty changedRows list triggers a full rebuild; with a non-empty list,
			// data must hold at least m_data.size() items, because it is indexed by existing row
			// positions.
			if (changedRows == null || changedRows.isEmpty()){	
				clear();
				if (data != null) {
					for (ConditionInfoParcelableWrapper cipw:data) {
						addCondition(cipw, null);
					}
				}
			}else{	
				for (int i =0; i < m_data.size(); i++){
					if (!changedRows.contains(i)){
						changeRow(i, data.get(i));
					}
				}
			}

		}
		
		/**
		 * The first row hides its separator; with three rows present and boundCond "a", the row at
		 * index 2 gets "a" as its logic bind before the new fourth row is added.
		 */
		public final void addCondition(final ConditionInfoParcelableWrapper map, String boundCond) {
			
			// Inflated with no parent and attached to m_root only after m_data is updated, keeping
			// both in step.
			View conditionView = m_inflater.inflate(m_conditionRowLayout, null);
			
			setConditionText(conditionView, map);
			conditionView.setTag(map);
			conditionView.setOnClickListener(CONDITION_EDITING);
			
			int size = m_data.size();
			
			if (size > 0){
				if (boundCond != null){
					ConditionInfoParcelableWrapper cipw = m_data.get(size - 1);
					View view = m_root.getChildAt(size - 1);
					cipw.conditionInfo().logicBind(boundCond);
					setConditionText(view, cipw);
				}
				
			} else {
				conditionView.findViewById(R.id.separator).setVisibility(View.GONE);
			}
			
			m_data.add(map);
			
			m_root.addView(conditionView);
			
			// The delete icon's visibility is set from the inverse of the edit mode at the moment
			// the row is added.
			BaseUIUtil.visibleOrGone(setupDeleteIcon(map, conditionView), !m_editMode);
			
		}
		
		/**
		 * A null wrapper removes the row instead of replacing it.
		 */
		public final void changeRow(int index, ConditionInfoParcelableWrapper ciw){
			if (ciw == null){
				removeCondition(index);
			}else{
				m_data.set(index, ciw);
				
				View cndView = m_root.getChildAt(index);
				// The tag is swapped so the row's click listener passes the new wrapper to the
				// editor.
				cndView.setTag(ciw);
				setConditionText(cndView, ciw);
				
				// The delete listener is rebuilt because the old one captured the old wrapper,
				// which indexOf would no longer find.
				setupDeleteIcon(ciw, cndView);
				
			}
			
			
		}
		
		public final void removeCondition(int index) {
			
			m_root.getChildAt(index);
			
			m_data.remove(index);
			
			m_root.removeViewAt(index);
			
			// If the first row was removed, the row that is now first hides its separator.
			if (index == 0 && m_root.getChildCount() > 0){
				m_root.getChildAt(0).findViewById(R.id.separator).setVisibility(View.GONE);
			}
			
			int size = m_data.size(); 
			if (size > 0){
				ConditionInfoParcelableWrapper map = m_data.get(size - 1);
				View cndView = m_root.getChildAt(size - 1);
				// The new last row's logic bind is reset to "n", and its text is refreshed to show
				// that.
				map.conditionInfo().logicBind("n");
				setConditionText(cndView, map);
			
			} 
			
		}
		
		/**
		 * Any row bound with "a" blocks repeating; otherwise each row must be a trade condition,
		 * or a margin condition when the feature flag allows it. For example, trade plus margin
		 * with the flag off gives false.
		 */
		public final boolean allConditionsAreRepeatable(){
			boolean allowRepeatableCushionAlerts = Control.instance().allowedFeatures().allowRepeatableCushionAlerts();
			for (ConditionInfoParcelableWrapper ciw : m_data) {
				if ("a".equals(ciw.conditionInfo().logicBind())){
					return false;
				}
				int conditionType = ciw.conditionInfo().type();
				if (conditionType != ConditionType.CONDITION_TRADE.key() &&
						(!allowRepeatableCushionAlerts || conditionType != ConditionType.CONDITION_MARGIN.key())){
					return false;
				}

			}
			
			return true;
		}
		
		public final void setConditionText(View view, ConditionInfoParcelableWrapper cipw){
			((TextView)view.findViewById(R.id.text_view_condition)).setText(getConditionDescription(cipw));
		}
		
		/**
		 * Clicks are ignored in label mode and for two seconds after an accepted click; the index
		 * is looked up through equality on the row's tag.
		 */
		public View.OnClickListener CONDITION_EDITING = new View.OnClickListener() {
			
			public final long DELAY_TIME_IN_MILLIS = TimeUnit.SECONDS.toMillis(2);
			
			public long m_lastClickTimeInMillis = 0;
			
			@Override
			public void onClick(View v) {
				if (!m_isLabel && System.currentTimeMillis() - m_lastClickTimeInMillis > DELAY_TIME_IN_MILLIS){
					m_lastClickTimeInMillis = System.currentTimeMillis();
					ConditionInfoParcelableWrapper cipw = (ConditionInfoParcelableWrapper) v.getTag();
					int index = m_data.indexOf(cipw);
					startConditionEditActivity(cipw, index);
				}		
			}
		};
		
		/**
		 * The row index is looked up only at click time, so it stays correct after earlier rows
		 * are removed; removal goes through the data holder rather than straight to this adapter.
		 */
		public final ImageButton setupDeleteIcon(final ConditionInfoParcelableWrapper ci, View conditionView ) {
			
			final ImageButton button = (ImageButton) conditionView.findViewById(R.id.delete_icon);
			
			button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int index = m_data.indexOf(ci);
					m_dataHolder.removeCondition(index);
					m_dataHolder.checkStates();
					
				}
			});
			
			return button;
			
		}
		
		public final String getConditionDescription(ConditionInfoParcelableWrapper cipw) {
			return  AlertInfo.getConditionDescription(cipw.conditionInfo());
		}
		
		public final void startConditionEditActivity(ConditionInfoParcelableWrapper cipw, int index){
			// The editor activity gets the wrapper, its index and the edit mode as extras, and is
			// started only when the condition type is known and supported; otherwise the tap does
			// nothing.
			Intent intent = new Intent(m_activity, SharedFactory.getClassProvider().getConditionEditActivity());
			intent.putExtra("CONDITION_PARCELABLE", cipw);
			intent.putExtra("CONDITION_INDEX", index);
			intent.putExtra("EDIT_MODE", m_editMode);
			
			ConditionType ct = cipw != null ? ConditionType.getByKey(cipw.conditionInfo().type()) : null;
			boolean isEnabledType = ct != null && ct.supported();
			if (isEnabledType){
				m_activity.startActivityForResult(intent, ActivityRequestCodes.EDIT_CONDITION_REQUEST);
			}
		}
		
		public final void addDataHolder(AlertEntryDataHolder dataHolder){
			m_dataHolder = dataHolder;
		}
		
		public final List<ConditionInfoParcelableWrapper> data(){
			return m_data;
		}
		
		public final void editMode(boolean enabled) {
			m_editMode =  enabled;
		}
		
		public final void isLabel(boolean isLabel) {
			m_isLabel = isLabel;
		}
		
	}

	public int conditionRowLayout() {
		return R.layout.alert_condition_row;
	}

	public List<Integer> changedConditions() {
		return m_changedConditions;
	}

	/**
	 * Replaces the list reference; the adapter receives it on each call rather than keeping its
	 * own copy.
	 */
	public void changedConditions(List<Integer> changedConditions) {
		m_changedConditions = changedConditions;
	}


	@Override
	public ConditionInfoParcelableWrapper getObject(String value) {
		// This item edits a list, not a single value, so the single-value hooks return null or do
		// nothing.
		return null;
	}

	@Override
	public ConditionInfoParcelableWrapper getValue() {
		return null;
	}

	@Override
	public void setEditorValue(ConditionInfoParcelableWrapper obj) {

	}
}
