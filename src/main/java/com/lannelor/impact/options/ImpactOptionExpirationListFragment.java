/*
 * Portfolio-style fragment that lists option exercise rows on the option expiration screen. When
 * the view is created, it sets up the recycler view and gets or creates the subscription. It then
 * builds an OptionExerciseListAdapter over the subscription's table model and wires the empty
 * view, the scroll listener and row clicks to that adapter. m_adapter is only assigned in
 * onViewCreatedGuarded, so onViewportPositionChanged, onRowClick and the adapter accessors depend
 * on that having run. Clicks are filtered here and forwarded to the base class's
 * onPositionItemClick.
 */
package com.lannelor.impact.options;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.activity.exercise.OptionExerciseListAdapter;
import com.lannelor.activity.exercise.OptionExerciseListRow;
import com.lannelor.activity.exercise.OptionExerciseListSubscription;
import com.lannelor.activity.exercise.OptionExerciseListTableModel;
import com.lannelor.activity.portfolio.BaseRegularPortfolioAdapter;
import com.lannelor.activity.portfolio.BaseRegularPortfolioFragment;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.ui.table.IBaseTableModelAdapter;
import com.lannelor.shared.ui.table.OneWayScrollPaceableRecyclerView;

import utils.S;

public class ImpactOptionExpirationListFragment extends BaseRegularPortfolioFragment<OptionExerciseListSubscription> {
    private OptionExerciseListAdapter m_adapter;

    @Override
    public void onViewportPositionChanged(int viewportPosition) {
        m_adapter.optionExerciseTableModel().onViewportPositionChanged(viewportPosition, false);
    }

    @Override
    public void onCreateGuarded(@Nullable Bundle savedInstanceState) {
        // silent
    }

    @Override
    public void onViewCreatedGuarded(@NonNull View view, @Nullable Bundle savedInstanceState) {
        initRecyclerView();

        // The subscription must exist before the adapter, which is built from it. Its model is
        // cast to OptionExerciseListTableModel, so any other model type fails here with
        // ClassCastException.
        OptionExerciseListSubscription s = getOrCreateSubscription();

        m_adapter = new OptionExerciseListAdapter(this, s, (OptionExerciseListTableModel) s.model());

        TextView emptyView = view.findViewById(R.id.empty_view);
        m_adapter.setEmptyView(emptyView);

        RecyclerView recyclerView = getRecyclerView();
        recyclerView.setAdapter(m_adapter);

        // This is the same recycler view as above, held through its
        // OneWayScrollPaceableRecyclerView type to reach the scroll and row-click hooks.
        final OneWayScrollPaceableRecyclerView r = getRecyclerView();

        // scrolling
        r.addOnScrollListener(new ScrollListener());

        // click handling
        r.setOnRowClickListener((position, adapter) -> onRowClick(position));
    }

    @Override
    public OptionExerciseListSubscription createSubscription(BaseSubscription.SubscriptionKey subscriptionKey, Object... initParams) {
        // Only the key is used; initParams are ignored and null is passed as the first constructor
        // argument.
        return new OptionExerciseListSubscription(null, subscriptionKey);
    }

    /**
     * Valid indices run from 0 to rowsNum - 1. With 5 rows, position 5 goes to the error branch
     * and is only logged.
     */
    public void onRowClick(int position) {
        final int rowsNum = m_adapter.rows().size();

        if (position < rowsNum) {
            OptionExerciseListRow row = (OptionExerciseListRow) m_adapter.getRowItem(position);
            if (row.isCashRow() || row.isSectionRow()) {
                // do not process clicks on cash and section rows
                return;
            }

            // Passes the adapter index together with the row's own position object.
            onPositionItemClick(position, row, row.position());
        }
        else {
            S.err("ignored click on row num " + position + " since out of rows num=" + rowsNum);
        }
    }

    @Override
    public IBaseTableModelAdapter adapter() {
        // One adapter instance serves as both the table-model adapter and the regular portfolio
        // adapter.
        return m_adapter;
    }

    @Override
    public int layoutResId() {
        return R.layout.impact_option_expiration_list;
    }

    @Override
    public int listId() {
        return R.id.impact_option_expiration_list;
    }

    @Override
    public boolean useStaticSubscriptionKey() {
        return false;
    }

    @Override
    public BaseRegularPortfolioAdapter regularPortfolioAdapter() {
        return m_adapter;
    }
}
