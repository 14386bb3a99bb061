/*
 * Supplies the links for the help menu. For the "private_label" link type it asks Control for
 * private-label info and then adds the phone entries, followed by the web links, on the UI thread;
 * any other type uses the base request. Before links reach the base, a CN build drops the first
 * contact-us link. When the provider reports no bulletins, every bulletins item is removed from
 * the adapter data. Opening a link hands URLs to the base and sends phone entries to the dialer.
 */
package com.lannelor.activity.navmenu;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.links.ILinksListProvider;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;
import com.connection.util.BaseUtils;

import control.AllowedFeatures;
import control.Control;

import java.util.ArrayList;
import java.util.List;

import links.LinkData;

import privatelabel.IPrivateLabelsProcessor;

import utils.ArrayUtils;
import utils.BaseLinkUtil;
import utils.S;
import utils.StringUtils;

public class HelpListMenuExpandableHelper extends MenuExpandableLinksHelper {

    /**
     * Reusable copy of the adapter data with bulletins items removed; it is cleared and refilled
     * on each setAdapterData call that finds no bulletins.
     */
    public final List m_dataWithoutBulletins = new ArrayList<>();
    
    @Override
    public void requestLinks() {
        if (BaseUtils.equals(m_linksType, "private_label")) {
            Control.instance().requestPrivateLabelInfo(new IPrivateLabelsProcessor() {

                @Override
                public void onPrivateLabelInfo(final List links, final List phones) {                    
                    S.log(StringUtils.concatAll("requestPrivateLabelInfo.OK: ", 
                        "links=", (null != links && !links.isEmpty() ? links : "empty list"),
                        "phones=", (null != phones && !phones.isEmpty() ? phones : "empty list"))
                    );
                    
                    HelpListMenuExpandableHelper.this.runOnUiThread(() -> {
                        // Phones are added before links, so phone entries come first in the menu;
                        // a null list from either side is skipped.
                        final List allLinks = new ArrayList<>();
                        if (null != phones) {
                            allLinks.addAll(phones);
                        }
                        if (null != links) {
                            allLinks.addAll(links);
                        }
                        addLinks(allLinks);
                    });
                }

                @Override
                public void fail(String errorMessage) {
                    S.warning("requestPrivateLabelInfo.failed: " + errorMessage);
                    // On failure an empty list is still added; like the success path, this runs
                    // on the UI thread.
                    HelpListMenuExpandableHelper.this.runOnUiThread(() -> addLinks(new ArrayList()));
                }
            });
        } else {
            super.requestLinks();
        }
    }
    
    @Override
    public void addLinks(List links) {
        // Only the first contact-us link is removed, since indexOf stops at the first match, and
        // the list passed in is changed in place; for example [a, contactUs, b] becomes [a, b]
        // before reaching the base.
        if (AllowedFeatures.cnBuild()) {
            int contactUsFlagIndex = ArrayUtils.indexOf(links, 
                obj -> BaseLinkUtil.isContactUsLink(((LinkData) obj).url()));
            if (contactUsFlagIndex > -1) {
                links.remove(contactUsFlagIndex);
            }                
        }
        super.addLinks(links);
    }
    
    @Override
    public void setAdapterData(List data) {
        final ILinksListProvider provider = provider();
        // A null provider is handled like a provider without bulletins.
        if (provider != null && provider.hasBulletins()) {
            super.setAdapterData(data);
        } else {
            m_dataWithoutBulletins.clear();
            if (!data.isEmpty()) {
                m_dataWithoutBulletins.addAll(data);
            }
            
            // The outer check only skips the loop when no item matches; the loop removes every
            // item equal to BULLETNS_ITEM_CRITERIA, repeating until indexOf returns -1.
            if (m_dataWithoutBulletins.indexOf(LinkData.BULLETNS_ITEM_CRITERIA) >= 0) {
                int bulletnsLinkIndex;
                while (0 <= (bulletnsLinkIndex = m_dataWithoutBulletins.indexOf(LinkData.BULLETNS_ITEM_CRITERIA))) {
                    m_dataWithoutBulletins.remove(bulletnsLinkIndex);
                }
            }
            super.setAdapterData(m_dataWithoutBulletins);
        }
    }

    @Override
    public boolean allowNseLinks() {
        return true;
    }

    @Override
    public void openUrl(Context context, LinkData link) {
        // Links whose url counts as null under BaseUtils.isNull are ignored, as are links that are
        // neither a URL nor a phone.
        if (link != null && !BaseUtils.isNull(link.url())) {
            if (link.isUrl()) {
                super.openUrl(context, link);
            } else if (link.isPhone()) {
                makeCall(link.url());
            }
        }
    }
    
    public final void makeCall(String url) {
        try {
            // fromParts builds a tel: URI from the raw number, and ACTION_DIAL opens the dialer
            // with that number filled in rather than placing the call.
            Uri phoneUri = Uri.fromParts("tel", url, null);
            final Intent intent = new Intent(Intent.ACTION_DIAL, phoneUri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            S.err("Activity to make a call could not be created", e);
            final String message = L.getString(R.string.FAILED_TO_CALL) + " " + url;
            Toast.makeText(SharedFactory.getTwsApp().instance(), message, Toast.LENGTH_SHORT).show();
        }        
    }
    
}
