/*
 * Subscription behind a portfolio fragment. It owns the table model's data feed and keeps the row
 * web widget across fragment rebinds. Construction registers it with SubscriptionMgr. Binding
 * calls the fragment's bindTable before the base bind, and unbinding calls unbindTable before the
 * base post-unbind. Subscribing starts model data, clears the loading hourglass and requests
 * available currencies; unsubscribing stops model data and drops the widget reference.
 */
package com.lannelor.activity.portfolio;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.handydsa.SubscriptionMgr;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.ExpandedRowSubscription;
import com.lannelor.shared.activity.base.ParentSubscription;
import com.lannelor.shared.activity.base.StatefullSubscription;

import contract.ContractDetailsOpenLogic;

import beltevia.AvailableCurrenciesDataManager;

import java.util.List;

import portfolio.Position;

public abstract class BasePortfolioFragmentSubscription
        extends ParentSubscription
        implements IBasePortfolioSubscription {
	/**
	 * The hourglass callback finishes the bound activity when there is one.
	 */
	public final StatefullSubscription.HourglassState m_loadingState = new StatefullSubscription.HourglassState(true, () -> {
        final Activity activity = activity();
        if (activity != null) {
            activity.finish();
        }
    });

    public BasePortfolioTableModel m_model;
    public PortfolioWebFragment m_portfolioWebWidget;

	public BasePortfolioFragmentSubscription(BasePortfolioTableModel model, BaseSubscription.SubscriptionKey parentKey) {
		super(parentKey);

		SubscriptionMgr.setSubscription(this);
		m_model = model;
	}

	@Override
	public ExpandedRowSubscription expandedRowSubscription() {
		// The child subscription must be an ExpandedRowSubscription or null, or the cast fails.
		return (ExpandedRowSubscription) childSubscription();
	}

	@Override
	public void preBind(IBaseFragment frag) {
		((BasePortfolioFragment) frag).bindTable();
		super.preBind(frag);
	}

	@Override
	public void postUnbind(IBaseFragment frag) {
		((BasePortfolioFragment) frag).unbindTable();
		super.postUnbind(frag);
	}

	@Override
	public void onSubscribe() {
		m_model.subscribeData();
		clearLoadingState();

		logger().log(".onSubscribe", true);
        // Both callbacks discard what they receive. done(Object) only forwards to the List
        // overload, which is empty, so this call's only effect is whatever the manager does to get
        // or request the data.
        AvailableCurrenciesDataManager.INSTANCE.getOrRequestAvailableCurrenciesForBaseCurrency(new AvailableCurrenciesDataManager.AvailableCurrencyCallback() {
            @Override
            public void done(Object data) {
                done((List) data);
            }

            public void done(List data) {
            }

            @Override
            public void fail(String error) {
            }
        });

        super.onSubscribe();
	}

	@Override
	public void onUnsubscribe() {
		super.onUnsubscribe();

		m_model.unsubscribeData();
        // After this, portfolioWebWidget returns null until a new widget is saved.
        m_portfolioWebWidget = null;

		clearLoadingState();

		logger().log(".onUnsubscribe", true);
	}

	@Override
	public void cleanup(IBaseFragment frag) {
		// Stops model data here as well, so cleanup stops the feed whether or not onUnsubscribe
		// ran first.
		m_model.unsubscribeData();

		super.cleanup(frag);
	}

	@Override
	public void resubscribe() {
		final IBaseFragment fragment = fragment();
		// With no bound fragment or no usable activity, the request is marked as ignored, but
		// super.resubscribe still runs and decides what that mark means.
		if (fragment == null) {
			logger().log("BasePortfolioFragmentSubscription.resubscribe: " +
					"ignoreSubscribeRequest since no bound fragment", true);
			ignoreSubscribeRequest();
		} else if (fragment.getActivityIfSafe() == null) {
			logger().log("BasePortfolioFragmentSubscription.resubscribe: " +
					"ignoreSubscribeRequest since fragment is not active", true);
			ignoreSubscribeRequest();
		}

		super.resubscribe();
	}

	@Override
	public StatefullSubscription.HourglassState loadingState() {
		return m_loadingState;
	}

	@Override
	public void clearLoadingState() {
		clearStateSync(m_loadingState);
	}

    /**
     * Opens details through ContractDetailsOpenLogic with a fresh hourglass state and hands onFail
     * to it. For any other activity type the problem is only logged, and onFail is not run.
     */
    public void openContractDetails(Position position, Runnable onFail) {
        final Activity activity = activity();
        if (activity instanceof FragmentActivity) {
            new ContractDetailsOpenLogic().open(
                    new StatefullSubscription.MdRequestHourglassState(),
                    (FragmentActivity) activity,
                    position,
                    onFail
            );
        } else {
            logger().err(".openContractDetails can't open contract details. Activity is not instance of FragmentActivity. Activity: " + activity);
        }
    }

    public BasePortfolioTableModel model() {
        return m_model;
    }

    public void model(BasePortfolioTableModel model) {
        m_model = model;
    }

    public PortfolioWebFragment portfolioWebWidget() {
        return m_portfolioWebWidget;
    }

    public void portfolioWebWidget(PortfolioWebFragment portfolioWebWidget) {
        m_portfolioWebWidget = portfolioWebWidget;
    }

    @Override
    public void preBind(Activity activity) {
    }

    @Override
    public void postUnbind(Activity activity) {
    }
}
