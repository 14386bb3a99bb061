/*
 * Drives a dismissible intro banner in order entry for conditional orders, OCA, or both. Callers
 * report availability through updateConditions and updateOca, and each call reruns update. update
 * shows the banner only for features that are available and that OrderEntryIntro still allows,
 * picks the combined or single title and text, and wires the close icon and banner taps.
 * Visibility and text changes go through BaseUIUtil.invokeInUiThreadIfNeeded.
 */
package com.lannelor.shared.activity.orders;

import android.view.View;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.persistent.OrderEntryIntro;
import com.lannelor.shared.util.BaseUIUtil;

public class OrderEntryIntroWrapper 
{
    public final View m_container;
    public final TextView m_title;
    public final TextView m_text;
    public final View m_close;
    public final Runnable m_condOrdersAction;
    public final Runnable m_ocaAction;
    public final Boolean m_closeOnClick;

    /**
     * Flags last reported by callers. Both start false, so the banner stays hidden until one is
     * reported true.
     */
    public boolean m_conditionsListAvailable;
    public boolean m_ocaAvailable;

	public OrderEntryIntroWrapper(View container, Runnable condOrdersAction, Runnable ocaAction, Boolean closeOnClick) 
	{
		m_container = container;
		m_title = (TextView)container.findViewById(R.id.tvTitle);
		m_text = (TextView)container.findViewById(R.id.tvDesc);
		m_close = container.findViewById(R.id.ivClose);
		m_condOrdersAction = condOrdersAction;
		m_ocaAction = ocaAction;
		m_closeOnClick = closeOnClick;
	}
	
	public void updateConditions(boolean conditionsAvailable) 
	{
		m_conditionsListAvailable = conditionsAvailable;
		update();
	}

	public void updateOca(boolean ocaAvailable) 
	{
		m_ocaAvailable = ocaAvailable;
		update();
	}

	public final void update() 
	{
		// A feature counts only when it is both available and allowed by its intro. For example,
		// conditions that are available but whose intro can no longer be shown leave only OCA, if
		// OCA qualifies.
		final boolean condOrdersListAtUI = m_conditionsListAvailable && OrderEntryIntro.CONDITIONAL_ORDERS.canBeShown();
		final boolean ocaListAtUI = m_ocaAvailable && OrderEntryIntro.OCA.canBeShown();
		
		final int title;
		final int text;
		final Runnable action;
		final Runnable closeAction;
		
    	if (condOrdersListAtUI && ocaListAtUI) {
    		title = R.string.INTRODUCING_OCA_AND_CONDITIONS;
    		text = R.string.INTRODUCING_OCA_AND_CONDITIONS_DESC;    		
    		// With both intros a tap on the banner runs the OCA action; with one, it runs that
    		// intro's own action.
    		action = m_ocaAction;
    		closeAction = () -> {
        		OrderEntryIntro.CONDITIONAL_ORDERS.close();
        		OrderEntryIntro.OCA.close();    			
    		};
    	} else if (condOrdersListAtUI) {
    		title = OrderEntryIntro.CONDITIONAL_ORDERS.titleRes();
    		text = OrderEntryIntro.CONDITIONAL_ORDERS.textRes();
    		action = m_condOrdersAction;
    		closeAction = OrderEntryIntro.CONDITIONAL_ORDERS::close;
    	} else if (ocaListAtUI) {
    		title = OrderEntryIntro.OCA.titleRes();
    		text = OrderEntryIntro.OCA.textRes();
    		action = m_ocaAction;
    		closeAction = OrderEntryIntro.OCA::close;
    	} else {
    		// When nothing can be shown the container is hidden, on the UI thread as below.
    		BaseUIUtil.invokeInUiThreadIfNeeded(this::close);
    		return;
    	}
		BaseUIUtil.invokeInUiThreadIfNeeded(() -> {
	    	m_container.setVisibility(View.VISIBLE);
			m_title.setText(L.getString(title));
			m_text.setText(BaseUIUtil.convertToStyledText(L.getString(text)));
			// The close icon hides the banner and runs closeAction, which closes each intro the
			// banner was showing, both in the combined case.
			m_close.setOnClickListener(v -> {
				close();
				closeAction.run();
			});
			m_container.setOnClickListener(v -> {
				// m_closeOnClick is a Boolean that is unboxed here, so it must not be null. When
				// true, a tap also closes the intros before running the action.
				if (m_closeOnClick) {
					close();
					closeAction.run();
				}
				action.run();
			});
		});
	}
	
	public final void close() 
	{
		m_container.setVisibility(View.GONE);
	}	
}
