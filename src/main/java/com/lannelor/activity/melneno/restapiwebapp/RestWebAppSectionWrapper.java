/*
 * Builds the contract-details section view for a REST SSO web app and keeps its subscription in
 * step with the section's expand and collapse. The subscription is looked up through the helper by
 * section wrapper each time it is needed, not stored. A "show more" link is added to the section
 * title; its visibility is recomputed after each expand or collapse animation and after each page
 * load without error. When the section remains open after an animation, the subscription is marked
 * expanded and then subscribed.
 */
package com.lannelor.activity.melneno.restapiwebapp;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannelor.activity.contractdetails2.BaseWebViewCdSectionWrapper;
import com.lannelor.activity.contractdetails2.ICdSectionHelper;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.persistent.CdSectionWrapperId;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import contract.ContractInfo;

import control.Record;

import melneno.WebAppType;

public class RestWebAppSectionWrapper extends BaseWebViewCdSectionWrapper
{
    public final CdSectionWrapperId m_sectionWrapper;
    public TextView m_showMoreLink;

    @Override
    public WebAppType webAppType() {
        return WebAppType.RestApi_SSO;
    }

    @Override
    public void init(Object extra) {

    }

    public RestWebAppSectionWrapper(CdSectionWrapperId sectionWrapper, ViewGroup cdSectionLayout, ICdSectionHelper helper, ContractInfo contractInfo, final int index) {
        super( sectionWrapper.id(), cdSectionLayout, helper, contractInfo, index, sectionWrapper.caption() );
        m_sectionWrapper = sectionWrapper;
    }

    @Override
    public View initTitle(String title)
    {
        View titleView = super.initTitle( title );

        ViewGroup extraContainer = titleView.findViewById(R.id.sectionTitleExtraContainer);
        final LayoutInflater inflater = LayoutInflater.from( titleView.getContext() );

        // Inflating into extraContainer attaches the layout and returns the container, so the link
        // is found within it.
        m_showMoreLink = (TextView)inflater.inflate( R.layout.reuters_section_extra_header, extraContainer ).findViewById( R.id.show_more_link);
        // Hidden until updateShowMoreState decides it may show.
        m_showMoreLink.setVisibility( View.GONE);
        m_showMoreLink.setOnClickListener(v -> {
                // Resolved at click time, with the header title passed as the origin of the new
                // screen.
                RestWebAppSectionSubscription subscription =  getSectionSubscription() ;
                if( subscription != null )
                    subscription.openMoreUrl(  helper().headerTitle().toString() );
            });
        return titleView;
    }

    @Override
    public void onAnimationFinished(boolean remained) {

        super.onAnimationFinished(remained);

        // Updates the expanded flag before subscribing, so the subscription's readiness check sees
        // the new state.
        BaseSubscription sub = updateSectionStateInSubscription( remained );

        if (remained && sub != null && !sub.subscribed() ) {
            sub.setSubscribed(true);
        }
        updateShowMoreState(remained);
    }

    public final RestWebAppSectionSubscription updateSectionStateInSubscription(boolean active)
    {
        RestWebAppSectionSubscription subscription =  getSectionSubscription() ;
        if( subscription!=null )
            subscription.sectionExpanded(active);
        return subscription;
    }

    public final void updateShowMoreState(boolean expanding)
    {
        RestWebAppSectionSubscription subscription =  getSectionSubscription() ;

        // The link shows only while expanding, expanded, with a non-empty more-URL and successful
        // authentication; it is left unchanged when no subscription exists.
        if( subscription != null )
            BaseUIUtil.visibleOrGone(m_showMoreLink,  expanding && isExpanded() && BaseUtils.isNotNull( m_sectionWrapper.url().moreUrl() ) && subscription.isAuthSucceeded() );
    }

    public RestWebAppSectionSubscription getSectionSubscription() {
        return helper().getSubscription().getRestApiWebappSubscription( m_sectionWrapper );
    }

    @Override
    public void onPageLoaded(Integer errorCode )
    {
        // A non-null error code leaves the link as it is, so only a successful load can reveal it.
        if( errorCode == null )
            updateShowMoreState(true);
    }

    public RestWebAppSectionSubscription createSubscription(CdSectionWrapperId sectionWrapper, boolean isExpanded, Record record) {
        return new RestWebAppSectionSubscription( sectionWrapper, isExpanded,  record  );
    }

    public void storagePermissionsChanged( final  boolean isGranted )
    {
        // The download restarts only when permission was granted and a web view holder exists.
        if( webViewHolder()!=null && isGranted )
            webViewHolder().webAppProcessor().restartDownload();
    }

}
