/*
 * Tailors the partitioned portfolio screen. It adjusts the app bar and list, keeps the list
 * title's info-icon tooltip in step with accessibility state, redraws rows when IA partition logos
 * finish downloading, and opens conversion options when a cash position is tapped and that feature
 * is allowed. Listeners are paired with the lifecycle: the accessibility listener is added in
 * create and removed in destroy, and the logo callback is registered on attach and unregistered on
 * detach.
 */
package com.lannelor.impact.portfolio;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.view.accessibility.AccessibilityManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.activity.base.TradeLaunchpadActivity;
import com.lannelor.activity.partitions.BasePartitionedPortfolioFragment;
import com.lannelor.handydsa.R;
import com.lannelor.impact.converter.ImpactConversionOptionsBottomSheetDialog;
import com.lannelor.shared.activity.partitions.ia.IAPartitionLogoLoader;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.OneWayScrollPaceableRecyclerView;
import com.lannelor.shared.util.AccessibilityUtils;
import com.lannelor.shared.util.FAQUtils;
import com.lannelor.util.UIUtil;
import com.google.android.material.appbar.AppBarLayout;

import control.Control;

import org.json.JSONException;

import portfolio.Position;

import ixrivik.BaseRemoteFileDownloader;

public class ImpactPartitionedPortfolioFragment extends BasePartitionedPortfolioFragment
{
    private ImpactPortfolioListTitle m_listTitle;
    // tooltip for the info icon of the list title
    private final TappableTooltipHolder m_tappableTooltipHolder = new TappableTooltipHolder();
    /**
     * Rebuilds the tooltip whenever accessibility is switched on or off.
     */
    private final  AccessibilityManager.AccessibilityStateChangeListener m_accessibilityStateChangeListener = enabled -> setupTappableColumnTooltipForInfoIcon();

    /**
     * Redraws every row once any logo download completes, since the downloaded file's name is not
     * used to find the affected row; it does nothing if the adapter is not set yet.
     */
    private final BaseRemoteFileDownloader.IRemoteFileDownloadCallback m_imageLoadCallback = (name, file) -> {
        RecyclerView.Adapter<?> adapter = adapter();
        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onCreateGuarded(@Nullable Bundle savedInstanceState)
    {
        super.onCreateGuarded(savedInstanceState);
        AccessibilityUtils.addAccessibilityListener(getContext(), m_accessibilityStateChangeListener);
    }

    @Override
    public void onViewCreatedGuarded(@NonNull View view, @Nullable Bundle savedInstanceState) throws JSONException
    {
        super.onViewCreatedGuarded(view, savedInstanceState);

        AppBarLayout appBarLayout = view.findViewById(R.id.appBarLayout);
        if (appBarLayout != null)
        {
            UIUtil.forceDragAppBar(appBarLayout);
            // A null outline provider gives the app bar no outline, so it casts no elevation
            // shadow.
            appBarLayout.setOutlineProvider(null);
        }
        else
        {
            logger().err("ImpactPartitionedPortfolioFragment.onViewCreatedGuarded appBarLayout was not found");
        }

        // The list title is built from the view stub here, and the tooltip setup reads its info
        // icon, so it needs this step first.
        m_listTitle = new ImpactPortfolioListTitle((ViewStub)view.findViewById(R.id.portfolio_list_title));

        final OneWayScrollPaceableRecyclerView recyclerView = getRecyclerView();
        if(recyclerView != null)
        {
            recyclerView.allowHorizontalScroll(false);
            // Drops the first item decoration, so the list must already hold at least one at this
            // point.
            recyclerView.removeItemDecorationAt(0);
            // Scrolling shrinks or expands the floating button only when the host is a
            // TradeLaunchpadActivity; other hosts ignore scrolls.
            recyclerView.setOnScrollChangeListener((v, scrollX, scrollY, oldScrollX, oldScrollY) ->
            {
                FragmentActivity activity = getActivity();
                if (activity instanceof TradeLaunchpadActivity)
                {
                    ((TradeLaunchpadActivity) activity).shrinkExpandFab(v);
                }
            });

            AccessibilityUtils.setDummyDelegate(recyclerView);
        }
        else
        {
            logger().warning(".onViewCreatedGuarded recyclerView is not initialized");
        }
    }

    @Override
    public void onResumeGuarded()
    {
        super.onResumeGuarded();
        // Redone on each resume so the tooltip matches the accessibility state on return to the
        // screen.
        setupTappableColumnTooltipForInfoIcon();
    }

    @Override
    public int inset()
    {
        // Twice the general gap; for example, a gap of 8 pixels gives an inset of 16.
        return L.getDimensionPixels(R.dimen.general_gap) * 2;
    }

    @Override
    public void onPositionClickAction(Position position)
    {
        // The conversion sheet opens only when the feature is allowed and the position is a
        // single-currency cash row, not the total cash row; every other tap falls back to the base
        // behaviour.
        if(Control.instance().allowedFeatures().allowBelteVia() && position.isCash() && !position.isTotalCashPosition())
        {
            ImpactConversionOptionsBottomSheetDialog dialog = ImpactConversionOptionsBottomSheetDialog.newInstance(position.symbol());
            dialog.show(getChildFragmentManager(), "");
        }
        else
        {
            super.onPositionClickAction(position);
        }
    }

    @Override
    public String fxConvFAQTag()
    {
        return FAQUtils.fixConvTag();
    }

    @Override
    public void onAttachGuarded(@NonNull Context context)
    {
        // Registered before the base attach runs, and removed again in onDetach so the loader
        // stops calling back into a detached fragment.
        IAPartitionLogoLoader.INSTANCE.registerCallback(m_imageLoadCallback);
        super.onAttachGuarded(context);
    }

    @Override
    public void onDetach()
    {
        IAPartitionLogoLoader.INSTANCE.unregisterCallback(m_imageLoadCallback);
        super.onDetach();
    }

    private void setupTappableColumnTooltipForInfoIcon()
    {
        // Ties the tooltip to the title's info icon within the current activity.
        m_tappableTooltipHolder.setupTappableColumnTooltipForInfoIcon(m_listTitle.getInfoIcon(), getBaseActivity());
    }

    @Override
    public void onDestroyGuarded()
    {
        super.onDestroyGuarded();
        AccessibilityUtils.removeAccessibilityListener(getContext(), m_accessibilityStateChangeListener);
    }

    @Override
    public int layoutResId()
    {
        return R.layout.impact_partitioned_portfolio_no_chart;
    }
    @Override
    public String loggerName()
    {
        return "ImpactPartitionedPortfolioFragment";
    }
}
