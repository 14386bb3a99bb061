/*
 * Shows an option exercise list as a portfolio page backed by a recycler view. The subscription is
 * obtained when the fragment is created and fetched again once the view exists, where its model
 * feeds a new OptionExerciseListAdapter that is stored in m_adapter and installed on the list. The
 * same adapter answers viewport, row-click and adapter lookups, so those calls do nothing useful
 * before the view is created. The view's lifecycle also owns a local broadcast observer that
 * smooth-scrolls the list, and the adapter is detached from the list when the view is destroyed.
 */
package com.lannelor.activity.portfolio;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.activity.columnchooser.WebAppColumnsChooserActivity;
import com.lannelor.activity.exercise.OptionExerciseListAdapter;
import com.lannelor.activity.exercise.OptionExerciseListRow;
import com.lannelor.activity.exercise.OptionExerciseListTableModel;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.configmenu.PageConfigContext;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.BaseFixedColumnTableRowAdapter;
import com.lannelor.shared.ui.table.BaseLayoutManager;
import com.lannelor.shared.ui.table.IBaseTableModelAdapter;
import com.lannelor.shared.ui.table.OneWayScrollPaceableRecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;

import org.json.JSONException;

import utils.TwsLocalBroadcastObserver;

public abstract class BaseOptionsListFragment<BPFS extends BasePortfolioFragmentSubscription> extends BaseRegularPortfolioFragment<BPFS>
{

  protected OptionExerciseListAdapter m_adapter;

  @Override
  public void onCreateGuarded(Bundle savedInstanceState)
  {
    // Creates the subscription early; view setup later asks for it again to build the adapter.
    getOrCreateSubscription();
  }

  @Override
  public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException
  {
    super.onViewCreatedGuarded(view, savedInstanceState);
    // The recycler view must be set up before the adapter is attached, so the scroll and row-click
    // listeners are in place for the first layout.
    RecyclerView recyclerView = initRecyclerView();
    BPFS subscription = getOrCreateSubscription();
    // The subscription's model is cast to OptionExerciseListTableModel in setTableAdapter, so a
    // subscription with any other model type throws ClassCastException here.
    setTableAdapter(view, recyclerView, subscription);
    // Tying the observer to the view lifecycle rather than the fragment's stops the broadcasts
    // when the view is destroyed. The handler looks the list up again by listId(), and it returns
    // Unit.INSTANCE because the callback is a Kotlin function type.
    getViewLifecycleOwner().getLifecycle().addObserver(new TwsLocalBroadcastObserver(Collections.singletonList("com.lannelor.SCROLL_UP_ACTION"), (context, intent) -> {
      OneWayScrollPaceableRecyclerView recyclerView1 = view.findViewById(listId());
      recyclerView1.smoothScrollToPosition(-10);
      return Unit.INSTANCE;
    }));
  }

  @Override
  public void onDestroyView()
  {
    // Detaching the adapter before super tears the view down keeps the old list from holding it;
    // m_adapter itself is left set until the next view replaces it.
    RecyclerView rv = getRecyclerView();
    if (rv != null)
      rv.setAdapter(null);
    super.onDestroyView();
  }

  @Override
  public boolean useStaticSubscriptionKey() {
    return false;
  }

  @Override
  public void onViewportPositionChanged(int num)
  {
    if (m_adapter != null) {
      // Viewport moves go to the table model, not to the adapter; with no adapter the event is
      // only logged.
      m_adapter.optionExerciseTableModel().onViewportPositionChanged(num, false);
    } else
      logger().err(".onViewportPositionChanged can't process event. Adapter is absent");
  }

  public void onRowClick(int rowPos)
  {
    if (m_adapter == null) {
      logger().err(".onRowClick Can't process click. Adapter is absent");
      return;
    }
    // Only the upper bound is checked: with 5 rows, a click on position 5 is logged and dropped.
    int rowCount = m_adapter.rows().size();
    if (rowPos < rowCount) {
      OptionExerciseListRow row = (OptionExerciseListRow) m_adapter.getRowItem(rowPos);
      // Cash and section rows are not positions, so only ordinary rows reach onPositionItemClick,
      // together with their position object.
      if (!row.isCashRow() && !row.isSectionRow()) {
        onPositionItemClick(rowPos, row, row.position());
      }
    } else
      logger().err(".onRowClick ignored click on row num " + rowPos + " since out of rows num=" + rowCount);
  }

  @Override
  public OneWayScrollPaceableRecyclerView initRecyclerView()
  {
    OneWayScrollPaceableRecyclerView listContainer = super.initRecyclerView();
    listContainer.addOnScrollListener(new ScrollListener());
    // The clicked view is ignored; only the adapter position is passed on.
    BaseFixedColumnTableRowAdapter.RowClickListener onRowClickListener = (pos, v) -> onRowClick(pos);
    listContainer.setOnRowClickListener(onRowClickListener);

    return listContainer;
  }

  private void setTableAdapter(View view, RecyclerView recyclerView, BPFS subscription)
  {
    // Each view creation builds a fresh adapter, which replaces any earlier one in m_adapter.
    m_adapter = new OptionExerciseListAdapter(this, subscription, (OptionExerciseListTableModel) subscription.model());
    recyclerView.setAdapter(m_adapter);
  }

  @Override
  public List<PageConfigContext> configItemsList() {
    List<PageConfigContext> services = new ArrayList<>();
    // The activity is read when the menu action runs, not when the list is built, so a fragment
    // that is detached by then only logs.
    Runnable serv = () -> {
      FragmentActivity activity = getActivity();
      if (activity != null) {
        WebAppColumnsChooserActivity.startActivityForResult(activity, BaseLayoutManager.getOptionExerciseLayout());
      } else
        logger().err(".configItemsList can't open Columns webapp. Activity is null");
    };
    services.add(new PageConfigContext(L.getString(R.string.MANAGE_COLUMNS), PageConfigContext.PageConfigType.ACTION, serv, null, "EditColumns", R.drawable.ic_manage_columns));
    return services;
  }

  @Override
  public boolean configItemsPresent()
  {
    return true;
  }

  @Override
  public int listId()
  {
    return R.id.option_exercise_list;
  }

  @Override
  public IBaseTableModelAdapter adapter() {
    // This and regularPortfolioAdapter() return the same object, and both return null until the
    // view has been created.
    return m_adapter;
  }

  @Override
  public BaseRegularPortfolioAdapter regularPortfolioAdapter() {
    return m_adapter;
  }

  @Override
  public int layoutResId()
  {
    return R.layout.option_exercise_list;
  }

}
