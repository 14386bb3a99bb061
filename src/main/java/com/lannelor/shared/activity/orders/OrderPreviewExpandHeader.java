package com.lannelor.shared.activity.orders;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.OrderEntryExpandableHeader;
import com.lannelor.shared.util.IDestroyable;

import control.Control;
import control.Record;

import orders.OrderRulesResponse;
import orders.preview.OrderPreviewMessage;

import utils.S;

/**
 * Manages the Order Entry Panel's Preview section.
 */
public class OrderPreviewExpandHeader extends OrderEntryExpandableHeader implements IDestroyable {
    /** Orders page controller instance */
    public final IOrderEditProvider m_provider;
    /** Utility class that wraps up the Preview component's views. */
    public final OrderPreviewWrapper m_wrapper;

    /** Loading text label */
    public final TextView m_loadingText;
    /** Loading ellipsis */
    public final TextView m_ellipsis;
    /** Loading container */
    public final View m_loadingContainer;
    /** Messages container */
    public final View m_messagesContainer;
    /** Loading counter */
    public int m_loadCount;
    /** Loading animation */
    public AlphaAnimation m_animation;

    /** Animation listener that updates the dots after each animation */
    public final Animation.AnimationListener m_animateListener =new Animation.AnimationListener() {
        // Ending animations restart in a loop while the panel stays expanded; this gives the
        // ellipsis its 200 ms dot cycle.
        public void onAnimationStart(Animation anim) {
        }
        public void onAnimationRepeat(Animation anim) {
        }
        public void onAnimationEnd(Animation anim) {
            // A collapse during the cycle stops the loop at the next animation end.
            if (expanded()) {
                animate();
            } else {
                stopAnimationIfneeded();
            }
        }
    };
    /** the following fields are for reference color support */
    public final TextView m_headerLabel;
    public final View m_coloredContainer;
    public final View m_placeHolder;
    public int m_bgColor;
    
    /** Whether the last preview response succeeded; updated on each preview update. */
    public boolean m_previewLoaded = false;

    public OrderPreviewExpandHeader(IOrderEditProvider p) {
        super(p.findViewById(R.id.preview_panel_full_container), R.id.preview_panel_content, R.id.hidden_focus_requester, L.getString(R.string.PREVIEW), false);
        m_provider = p;

        View root = this.container();
        Record record = p.getRecord();
        m_wrapper = new OrderPreviewWrapper(root, record, m_provider);

        //find access points
        m_loadingText = (TextView) root.findViewById(R.id.loading_label_id);
        m_ellipsis = (TextView) root.findViewById(R.id.loading_label_elipsis_id);
        m_loadingContainer = root.findViewById(R.id.loading_container_id);
        m_messagesContainer = root.findViewById(R.id.messages_panel_container_id);
        
        // Messages and preview views start hidden, and the whole panel stays GONE until
        // expand(true).
        m_messagesContainer.setVisibility(View.GONE);
        hidePreview();

        //find references for header color support
        m_headerLabel = (TextView) root.findViewById(R.id.header_label);
        m_coloredContainer = root.findViewById(R.id.preview_panel_container);
        m_placeHolder = p.findViewById(R.id.placeholder);

        container().setVisibility(View.GONE);
    }

    public TextView amount()
    {
        return m_wrapper.amount();
    }

    @Override
    public void expand(boolean expand) {
        //log
        if (Control.logAll()) {
            S.log(String.format("OrderPreviewExpandHeader %s Preview sub-panel.", (expand ? "expanding" : "collapsing")), true);
        }

        //expand sub panel on
        super.expand(expand);

        //manage preview data
        if (expand) {
            startLoadAnimation();
            // Blocks further expand/collapse until the preview response arrives;
            // updateOderPreviewData and stopAnimationIfneeded release it.
            stopExpandCollapse(true);
            m_provider.requestOrderPreview();
        }
        else {
            //set expand status off
            stopExpandCollapse(false);

            //stop animation
            stopAnimationIfneeded();

            //reset preview data
            m_provider.resetOrderPreviewData();
            if (null != m_wrapper.amount()) {
                //hide preview sections
                hidePreview();
                //reset messages
                m_messagesContainer.setVisibility(View.GONE);
            }
        }

        //transparent place holder color feature
        if (null != m_placeHolder) {
            // Collapsed, the placeholder goes transparent black; expanded, it takes the colour
            // last given to bgColor, which is 0 if bgColor was never called.
            int color = L.getColor(R.color.transparent_black);
            if (expand) {
                color = m_bgColor;
            }
            m_placeHolder.setBackgroundColor(color);
        }

        //other layout modifications
        container().setVisibility((expand ? View.VISIBLE : View.GONE));
    }

    /**
     * Set the preview's background color.
     */
    public void bgColor(int color)
    {
        m_bgColor = color;
        m_coloredContainer.setBackgroundColor(color);
    }

    /**
     * Set the preview's foreground color.
     */
    public void fgColor(int color)
    {
        m_headerLabel.setTextColor(color);
    }

    /**
     * Hides all the information in the preview section.
     */
    public final void hidePreview()
    {
        // With all inputs null, no early return or scroll happens, so this only clears the views
        // and stops loading.
        updateOderPreviewData(null, null, null);
    }

    /**
     * Updates the preview data with the response provided.
     */
    public void updateOderPreviewData(OrderPreviewMessage.OrderPreviewMessageResponse resp, OrderAccountRelatedData data, OrderRulesResponse rulesData)
    {
        stopExpandCollapse(false);
        stopAnimationIfneeded();
        
        // Set before the collapsed check, so a late response still updates the loaded flag even
        // though its data is dropped.
        m_previewLoaded = resp != null && resp.isSucceeded();

        //ignore responses arriving while the preview is collapsed
        if (null != resp && !expanded()) {
            if (Control.logAll()) {
                S.log(String.format("OrderPreviewExpandHeader ignored %s since already collapsed.", resp), true);
            }
            m_provider.resetOrderPreviewData();
            return;
        }

        //log
        if (Control.logAll()) {
            S.log("OrderPreviewExpandHeader received response " + resp, true);
        }

        //set expand status collapsed on any errors
        if (null != resp && (!resp.isOK() || !resp.errors().isEmpty())) {
            // Errors collapse the panel, which resets preview data, before the wrapper is updated
            // with this response.
            expand(false);
        }

        //update buttons
        if (null != resp) {
            m_provider.checkButtons();
        }

        //calculate cash data
        final boolean hasCashData = (null != resp && null != resp.cashAccountData());

        //update the wrapped preview views
        m_wrapper.updateOderPreviewData(resp, data, rulesData);

        //scroll down portion
        if (hasCashData || OrderPreviewMessage.OrderPreviewMessageResponse.hasAlignmentData(resp)) {
            //scroll down portion after layout updates
            container().post(new Runnable() {
                public void run() {
                    m_provider.scrollToBottom();
                }
            });
        }
    }

    /**
     * Cancels the animation in case its running.
     */
    public final void stopAnimationIfneeded()
    {
        // m_animation being null means no loading cycle is running, which makes this safe to call
        // more than once.
        if (null == m_animation) {
            //already stopped
            return;
        }
        //cancel loading animation
        m_animation.setAnimationListener(null);
        m_loadingContainer.setVisibility(View.GONE);
        m_animation.cancel();
        m_loadingText.clearAnimation();
        m_animation = null;
        //safe to not re-send expand event
        stopExpandCollapse(false);
    }

    /**
     * Starts the animation for displaying loading elipsis.
     */
    public final void startLoadAnimation()
    {
        // The loading overlay is sized to the coloured container after its next layout, so only
        // when it is not already shown.
        if (m_loadingContainer.getVisibility() != View.VISIBLE) {
            m_coloredContainer.post(new Runnable() {
                public void run() {
                    m_loadingContainer.getLayoutParams().height = m_coloredContainer.getHeight();
                }
            });
        }

        m_loadingContainer.setVisibility(View.VISIBLE);
        // Alpha goes from 1 to 1, so nothing fades; the animation only works as a 200 ms timer for
        // the dot cycle.
        m_animation = new AlphaAnimation(1.0f, 1.0f);
        m_animation.setDuration(200);
        m_animation.setAnimationListener(m_animateListener);
        animate();
    }

    /**
     * Animates the loading indicator.
     */
    public final void animate()
    {
        // The counter runs 1, 2, 3, 1..., showing ".", "..", "..." in turn.
        if (++m_loadCount > 3){
            m_loadCount = 1;
        }

        String dots = "";
        for(int i = 0 ; i < m_loadCount ; i ++){
            dots += ".";
        }
        m_ellipsis.setText(dots);
        m_loadingText.startAnimation(m_animation);
    }

    @Override
    public void destroy() {
        this.stopAnimationIfneeded();
        m_wrapper.destroy();
    }

    public boolean previewLoaded() {
        return m_previewLoaded;
    }
}
