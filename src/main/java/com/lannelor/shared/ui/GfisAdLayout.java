/*
 * A frame that holds one inflated attribution view, chosen by build type and shown only when the
 * allowedFeatures().showGfisAttribution() flag allows it. On creation it asks LinksCache for the
 * "gfis" links. When they arrive, it stores the list and posts, through its handler, a click
 * listener that opens the first link's URL. Every add and remove overload throws, so that single
 * child stays the only content.
 */
package com.lannelor.shared.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lannelor.shared.R;
import com.lannelor.shared.app.BaseClient;

import control.AllowedFeatures;
import control.Control;
import control.LinksCache;

import java.util.List;
import java.util.Map;

import links.ILinksProcessor;
import links.LinkData;

import utils.S;

public class GfisAdLayout extends FrameLayout {
    public GfisAdLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    public List m_linkData;
    /**
     * Created with the looper of the thread that constructs the view, so posted work runs on that
     * thread.
     */
    public Handler m_handler;

    /**
     * setVisibility here goes through the override below, and the link request finishes later on
     * its callback.
     */
    public final void init() {
        m_handler = new Handler();
        setVisibility(Control.instance().allowedFeatures().showGfisAttribution() ? View.VISIBLE : View.GONE);
        View gfisAdView = View.inflate(getContext(), AllowedFeatures.impactBuild() ? R.layout.impact_gfis_ad : R.layout.gfis_ad, null);
        LayoutParams gfisAdViewLayoutParams = generateDefaultLayoutParams();
        requestGfisLinkIfNeeded();
        // Calls the super method because this class's addView overloads all throw.
        super.addView(gfisAdView, ViewGroup.LayoutParams.MATCH_PARENT, gfisAdViewLayoutParams);
    }

    public final void requestGfisLinkIfNeeded() {
        LinksCache.instance().requestLinks("gfis", new ILinksProcessor() {
            @Override
            public void onLinks(Map linksTable) {
                // Stored on the callback's thread. The listener is installed through the handler,
                // so the view is only touched on the thread that created it.
                m_linkData = (List)linksTable.get("gfis");
                m_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Opens only the first link of the "gfis" entry; a missing or empty
                                // entry leaves the click without effect.
                                if (S.isNull(m_linkData)) {
                                    return;
                                }
                                BaseClient.instance().openUrl(((LinkData)m_linkData.get(0)).url());
                            }
                        });
                    }
                });
            }

            @Override
            public void fail(String errorText) {
                // On failure no click listener is set, so clicks on the view do nothing.
                S.err("Failed to get gfis");
            }
        });
    }

    @Override
    public void setVisibility(int v) {
        // Only VISIBLE is rewritten, to GONE when attribution is off. INVISIBLE and GONE pass
        // through unchanged.
        if (v == VISIBLE) {
            v = Control.instance().allowedFeatures().showGfisAttribution() ? VISIBLE : GONE;
        }

        super.setVisibility(v);
    }

    /**
     * This and the overloads below keep the child added in init as the fixed content.
     */
    @Override
    public void addView(View child) {
        throw new UnsupportedOperationException("addView not supported for GfisAdLayout");
    }

    @Override
    public void addView(View child, int index) {
        throw new UnsupportedOperationException("addView not supported for GfisAdLayout");
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        throw new UnsupportedOperationException("addView not supported for GfisAdLayout");
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        throw new UnsupportedOperationException("addView not supported for GfisAdLayout");
    }

    @Override
    public void addView(View child, int width, int height) {
        throw new UnsupportedOperationException("addView not supported for GfisAdLayout");
    }

    @Override
    public void removeView(View view) {
        throw new UnsupportedOperationException("removeView not supported for GfisAdLayout");
    }

    @Override
    public void removeViewAt(int index) {
        throw new UnsupportedOperationException("removeView not supported for GfisAdLayout");
    }

    @Override
    public void removeViews(int start, int count) {
        throw new UnsupportedOperationException("removeView not supported for GfisAdLayout");
    }

    @Override
    public void removeAllViews() {
        throw new UnsupportedOperationException("removeView not supported for GfisAdLayout");
    }
}
