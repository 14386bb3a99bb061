/*
 * A plain RelativeLayout, not a config row, that sets its SSL status icon once, at inflation, from
 * the session's certificate info. Later changes to the certificates do not update the icon.
 */
package com.lannelor.shared.activity.config;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lannelor.shared.app.CertificateInfo;

import f6.DrawableIds;
import f6.ViewIds;

import h8.ResourceStrings;

import java.security.cert.X509Certificate;

import k7.CertificateMatcher;

import ob.AppRegistry;

public class SslItemRelativeLayout extends RelativeLayout
{
    public SslItemRelativeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override public void onFinishInflate()
    {
        super.onFinishInflate();
        View view = findViewById(ViewIds.ssl_status_icon);
        // A layout without the status icon is left as it is.
        if(view == null)
            return;
        view.setVisibility(VISIBLE);
        ImageView test = (ImageView) view;
        CertificateInfo certificateInfo = (CertificateInfo) AppRegistry.instance().session().certificateInfo();
        X509Certificate deviceCert = certificateInfo != null ? certificateInfo.deviceCertificate() : null;
        // No device certificate gives ssl_no_certificate. Otherwise the device certificate is
        // matched against the primary certificate and then the secondary one: either match gives
        // ssl_trusted, and no match gives ssl_untrusted.
        test.setImageDrawable(ResourceStrings.getDrawable(
                deviceCert == null ? DrawableIds.ssl_no_certificate :
                        CertificateMatcher.matches(certificateInfo.primaryCertificate(), deviceCert) ||
                                CertificateMatcher.matches(certificateInfo.secondaryCertificate(), deviceCert) ?
                        DrawableIds.ssl_trusted :
                        DrawableIds.ssl_untrusted));
    }
}
