/*
 * Base for contract details sections that host a web app. The section root is hidden as soon as
 * the layout is inflated. The web view wrapper is built lazily the first time showSection runs,
 * using the helper's activity. destroy clears listeners and marks the wrapper destroyed.
 * Subclasses supply the web app type and may change the wrapper layout.
 */
package com.lannelor.activity.contractdetails2;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.lannelor.activity.performancedetails.PerformanceDetailsWebViewWrapper;
import com.lannelor.activity.melneno.IWebpageEventListener;
import com.lannelor.handydsa.R;
import com.lannelor.shared.i18n.L;

import contract.ContractInfo;

import utils.S;

import melneno.WebAppType;

public abstract class BaseWebViewCdSectionWrapper extends BaseCdSectionWrapper implements IWebpageEventListener {
    public PerformanceDetailsWebViewWrapper m_webViewHolder;

    @Override
    public void init(Object params) {

    }

    @Override
    public void destroy() {
        // Listeners are cleared first; the holder is then marked destroyed and dropped, so a later
        // createWebViewHolder would build a new one.
        super.destroy();
        if (m_webViewHolder != null) {
            m_webViewHolder.setDestroyed();
            m_webViewHolder = null;
        }
    }

    public BaseWebViewCdSectionWrapper(String id, ViewGroup root, ICdSectionHelper helper,
                                       ContractInfo contractInfo, int sectionResId, int titleResId) {
        super(id, root, helper, contractInfo, sectionResId, L.getString(titleResId), true);
    }

    public BaseWebViewCdSectionWrapper(String id, ViewGroup root, ICdSectionHelper helper,
                                       ContractInfo contractInfo, int sectionResId, String title) {
        super(id, root, helper, contractInfo, sectionResId, title, true);
    }


    /**
     * Creates the holder before revealing the root; the holder is built only once.
     */
    public void showSection() {
        View v = sectionRoot();
        createWebViewHolder();
        if (v.getVisibility() != View.VISIBLE) {
            v.setVisibility(View.VISIBLE);
        }
    }

    public void createWebViewHolder() {
        if (m_webViewHolder == null) {
            Activity act = helper().activity();
            // Without an activity nothing is built and an error is logged; the holder stays null,
            // so the next call tries again.
            if (act != null) {
                (m_webViewHolder = new PerformanceDetailsWebViewWrapper(sectionRoot(), act, webAppType(), webViewWrapperLayoutId()) {
                    // Both scroll bars of the embedded web view are hidden.
                    @Override
                    public boolean isWebViewVScrollVisible() {
                        return false;
                    }

                    @Override
                    public boolean isWebViewHScrollVisible() {
                        return false;
                    }
                }).webpageEventListener(this);
                View wv = m_webViewHolder.webView();
                ViewGroup.LayoutParams lp = (wv != null) ? wv.getLayoutParams() : null;
                // The right gap is applied only when the web view's layout params support margins.
                if (lp instanceof ViewGroup.MarginLayoutParams) {
                    ((ViewGroup.MarginLayoutParams)lp).rightMargin = L.getDimensionPixels(R.dimen.component_med_gap);
                }

            } else {
                S.err("BaseWebViewCdSectionWrapper.showSection can't inflate Performance details webapp due activity is null");
            }
        }
    }

    public boolean isSectionVisible() {
        // Same check as sectionVisible but without the null guard.
        return sectionRoot().getVisibility() == View.VISIBLE;
    }

    public int webViewWrapperLayoutId() { return R.layout.web_driven_layout_section;}

    public abstract WebAppType webAppType();

    @Override
    public void onInflated() {
        // Runs from the base constructor's inflateIfNeeded, so the section starts hidden until
        // showSection is called.
        sectionRoot().setVisibility(View.GONE);
    }

    public PerformanceDetailsWebViewWrapper webViewHolder() {
        return m_webViewHolder;
    }

    @Override
    public void onPageLoaded(Integer frameId) { }
}
