/*
 * Shows the option exercise positions table and keeps the UI around it in step with a filter view
 * model. onCreateGuarded obtains the view model, and onViewCreatedGuarded, which runs after it,
 * binds the views. It then observes filter state to update the filter label and to resubscribe
 * when an apply-filter event arrives, and it wires the filter pill and the column chooser button.
 * While the fragment is resumed, a listener on the table adapter reads the table model's list
 * state and switches between the progress, list and empty-state views. Tapping a row opens an
 * actions sheet for that position.
 */
package com.lannelor.activity.exercise;

import amc.table.ListState;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.lannelor.activity.columnchooser.WebAppColumnsChooserActivity;
import com.lannelor.activity.main.RootContainerActivity;
import com.lannelor.activity.portfolio.BaseOptionsListFragment;
import com.lannelor.activity.portfolio.BasePortfolioFragmentSubscription;
import com.lannelor.activity.portfolio.PortfolioContainerFragment;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.persistent.IUserPersistentStorage;
import com.lannelor.shared.persistent.UserPersistentStorage;
import com.lannelor.shared.ui.component.AccountChooserAdapter;
import com.lannelor.shared.ui.table.BaseFixedColumnTableRowAdapter;
import com.lannelor.shared.ui.table.BaseLayoutManager;
import com.lannelor.shared.ui.table.Layout;
import com.lannelor.shared.ui.table.OneWayScrollPaceableRecyclerView;
import com.lannelor.shared.util.BaseUIUtil;

import control.Control;

import org.json.JSONException;

import portfolio.Position;

public class OptionExerciseListFragment extends BaseOptionsListFragment<OptionExerciseListSubscription> implements RootContainerActivity.IRootContainerFragment {
    /**
     * Created by setAccountChooser. It stays null inside a PortfolioContainerFragment, or when the
     * container or context was missing, so the resume and pause hooks check it for null.
     */
    protected AccountChooserAdapter m_accountChooser;
    private OneWayScrollPaceableRecyclerView m_recyclerView;
    private ViewGroup m_emptyStateContainer;
    private TextView m_tvEmptyState;
    private ViewGroup m_progressBarContainer;
    /**
     * Assigned in onCreateGuarded only when an activity is attached. It is observed in
     * onViewCreatedGuarded and read by the empty-state branch of extraListener.
     */
    private OptionExerciseFilterViewModel m_filterViewModel;


    @Override
    public Layout getColumnLayout() {
        // The same layout is handed to the column chooser, and OptionExerciseListLogic reads its
        // market data fields, so the columns and the requested fields match.
        return BaseLayoutManager.getOptionExerciseLayout();
    }

    public OptionExerciseListFragment() {
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);

        // When the fragment is nested in a PortfolioContainerFragment, no account chooser is added
        // here.
        if (!(getParentFragment() instanceof PortfolioContainerFragment)) {
            setAccountChooser();
        }

        m_recyclerView = view.findViewById(R.id.option_exercise_list);
        m_emptyStateContainer = view.findViewById(R.id.emptyStateContainer);
        m_tvEmptyState = view.findViewById(R.id.tvEmptyState);
        m_progressBarContainer = view.findViewById(R.id.progressBarContainer);
        TextView tvCurrentFilter = view.findViewById(R.id.tvCurrentFilter);

        // Runs for each filter state emitted while the view lifecycle is active. It refreshes the
        // label first, then handles any pending apply event.
        m_filterViewModel.addStateObserver(getViewLifecycleOwner(), optionExerciseFilterViewState -> {
            switch (optionExerciseFilterViewState.getSelectedOptionFilter()) {
                case STRATEGY:
                    tvCurrentFilter.setText(L.getString(R.string.GROUPED_BY_STRATEGY));
                    break;
                case LONG_AND_SHORT:
                    tvCurrentFilter.setText(L.getString(R.string.LONG_AND_SHORT_POSITIONS));
                    break;
                case UPCOMING_EXP_AND_DIV:
                    tvCurrentFilter.setText(L.getString(R.string.UPCOMING_EXP_AND_DIV));
                    break;
                case EXP_IN_DAYS:
                    // The label carries the stored day count; for example, a stored 7 gives
                    // EXPIRING_IN_X_DAYS formatted with 7. If storage is not yet available, the
                    // label is left as it was.
                    IUserPersistentStorage storage = UserPersistentStorage.instance();
                    if (storage != null) {
                        tvCurrentFilter.setText(L.getString(R.string.EXPIRING_IN_X_DAYS, storage.optionExerciseExpiringInDays()));
                    }
                default:
                    break;
            }

            // A non-null apply event triggers a resubscribe, which re-issues the portfolio
            // request. OptionExerciseListLogic builds that request's OE parameter from the stored
            // filter.
            if (optionExerciseFilterViewState.getApplyOptionFilterEvent() != null) {
                BasePortfolioFragmentSubscription subscription = getSubscription();
                if (subscription != null) {
                    subscription.resubscribe();
                } else {
                    logger().err(".m_filterSpinner.setOnItemSelectedListener can't resubscribe. Subscription was not found");
                }

                // Reported back to the view model after the resubscribe attempt, whether or not a
                // subscription was found.
                m_filterViewModel.applyOptionFilterEventReceived();
            }
        });

        //Apply filter.
        ViewGroup optionFilterPillView = view.findViewById(R.id.optionFilterPill);
        optionFilterPillView.setOnClickListener(v -> {
            if (getActivity() != null) {
                FragmentManager fragmentManager = getChildFragmentManager();

                // The tag lookup keeps a second filter sheet from being shown while one is already
                // attached to the child fragment manager.
                if (fragmentManager.findFragmentByTag("OptionExerciseFilterBottomSheetDialogFragment") == null) {
                    OptionExerciseFilterBottomSheetDialogFragment
                            .Companion
                            .newInstance()
                            .show(fragmentManager, "OptionExerciseFilterBottomSheetDialogFragment");
                }
            }
        });

        //Pick columns.
        ImageButton manageColoumnsImageButton = view.findViewById(R.id.manageColoumsImageButton);
        manageColoumnsImageButton.setOnClickListener(v -> {
            FragmentActivity context = getActivity();
            // When the fragment is detached, a tap does nothing; otherwise the column chooser
            // opens for result with this table's layout.
            if (context != null) {
                Layout layout = getColumnLayout();
                WebAppColumnsChooserActivity.startActivityForResult(context, layout);
            }
        });
    }

    /**
     * Creates the chooser only once. If the container or context is missing, the field stays null,
     * so a later call would try again.
     */
    private void setAccountChooser() {
        ViewGroup accChooserContainer = (ViewGroup) findViewById(R.id.account_selector_container);
        if (m_accountChooser == null) {
            Context context = getContext();
            if (context != null && accChooserContainer != null) {
                m_accountChooser = AccountChooserAdapter.createGeneralAccountChooserAdapter(context);
                m_accountChooser.setSendRequest(false);
                m_accountChooser.addIntoContainer(accChooserContainer);
            }
        }
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        if (getActivity() != null) {
            // Scoped to this fragment through ViewModelProvider(this), so repeated calls within
            // this fragment's lifetime return the same instance.
            m_filterViewModel = (new ViewModelProvider(this)).get(OptionExerciseFilterViewModel.class);
        }
    }

    @Override
    public OptionExerciseListSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... holders) {
        // The subscription is built with a null table model, and any holders passed in are
        // ignored.
        return new OptionExerciseListSubscription(null, key);
    }

    /**
     * Called when clicked on row with clicked row position.
     */
    @Override
    public void onPositionClickAction(Position pos) {
        // The sheet is shown in the child fragment manager with a parcelable built from the tapped
        // position.
        OptionExerciseActionsBottomSheetFragment
                .showOptionExerciseActionSheet(
                        getChildFragmentManager(),
                        ContractSelectedParcelable.createFromPosition(pos));
    }


    @Override
    public String getTitle() {
        // The title switches to the exercise/roll text when the option roll feature is allowed.
        return L.getString(Control.instance().allowedFeatures().allowOptionRoll() ? R.string.OPTION_EXERCISE_ROLL : R.string.OPTION_EXERCISE);
    }

    @Override
    public String loggerName() {
        return "OptionExerciseListFragment";
    }

    @Override
    public void onResumeGuarded() {
        // The extra listener is added on each resume and removed in onPauseGuarded, so visibility
        // is only updated while the fragment is resumed.
        if (m_accountChooser != null) {
            m_accountChooser.onResume();
        }
        super.onResumeGuarded();

        ((BaseFixedColumnTableRowAdapter) adapter()).addExtraListener(extraListener);
    }

    @Override
    public void onPauseGuarded() {
        if (m_accountChooser != null) {
            m_accountChooser.onPause();
        }
        super.onPauseGuarded();
        ((BaseFixedColumnTableRowAdapter) adapter()).removeExtraListener(extraListener);
    }

    /**
     * Called by the table adapter. LOADING shows only the progress container, LOADED shows only
     * the list, and EMPTY shows only the empty-state container, with text chosen by the current
     * filter. A null model or any other state leaves visibility unchanged.
     */
    private final Runnable extraListener = () -> {
        OptionExerciseListTableModel model = (OptionExerciseListTableModel) adapter().tableModel();
        if (model != null) {
            final ListState listState = model.listState();
            if (listState == ListState.LOADING) {
                BaseUIUtil.visibleOrGone(m_emptyStateContainer, false);
                BaseUIUtil.visibleOrGone(m_recyclerView, false);
                BaseUIUtil.visibleOrGone(m_progressBarContainer, true);
            }
            if (listState == ListState.LOADED) {
                BaseUIUtil.visibleOrGone(m_emptyStateContainer, false);
                BaseUIUtil.visibleOrGone(m_recyclerView, true);
                BaseUIUtil.visibleOrGone(m_progressBarContainer, false);
            }
            if (listState == ListState.EMPTY) {
                BaseUIUtil.visibleOrGone(m_progressBarContainer, false);
                BaseUIUtil.visibleOrGone(m_emptyStateContainer, true);
                BaseUIUtil.visibleOrGone(m_recyclerView, false);

                String text = "";
                // When the view model has no current state, the empty-state label gets the blank
                // text set just above.
                OptionExerciseFilterViewState currentState = m_filterViewModel.getCurrentState();
                if (currentState != null) {
                    switch (currentState.getSelectedOptionFilter()) {
                        // STRATEGY and LONG_AND_SHORT share the general empty text. EXP_IN_DAYS
                        // formats the stored day count, just like the filter label.
                        case STRATEGY: {
                            text = L.getString(R.string.OPTIONS_LIST_EMPTY_TEXT_GENERAL);
                            break;
                        }
                        case LONG_AND_SHORT: {
                            text = L.getString(R.string.OPTIONS_LIST_EMPTY_TEXT_GENERAL);
                            break;
                        }
                        case UPCOMING_EXP_AND_DIV:  {
                            text = L.getString(R.string.OPTIONS_LIST_EMPTY_TEXT_UPCOMING_EXP_DIV);
                            break;
                        }
                        case EXP_IN_DAYS: {
                            IUserPersistentStorage storage = UserPersistentStorage.instance();
                            if (storage != null) {
                                text = L.getString(R.string.OPTIONS_LIST_EMPTY_TEXT_DAYS_TILL_EXP, storage.optionExerciseExpiringInDays());
                            }
                        }
                    }
                }
                m_tvEmptyState.setText(text);
            }
        }
    };
}
