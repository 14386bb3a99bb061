/*
 * Requests a company logo image with SSO authentication and hands the caller a Bitmap.
 * readInputStream decodes the downloaded stream to a Bitmap, re-encodes it as lossless PNG and
 * carries it as a Base64 string through the string-based response. done then decodes that string
 * back into a Bitmap for the caller. The caller's callback sits inside a CallbackProxy, so cancel
 * can cut it off.
 */
package com.lannelor.shared.logos;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import cqe.BaseHttpCallback;
import cqe.BaseHttpCallbackResult;
import cqe.HttpRequestExecutorProvider;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import utils.ICallback;
import utils.S;

public class CompanyLogoImageSSOCallback extends BaseSSOAuthCallback {
    public CompanyLogoImageSSOCallback(String url, ICallback callback) {
        super("CompanyLogoImageRequest", url, null, null,
                new CallbackProxy(callback), HttpRequestExecutorProvider.RequestType.COMPANY_LOGO);
    }

    @Override
    public BaseHttpCallback createHttpCallback(ICallback callback) {
        // This request object itself is passed as the SSO listener, so it is the one unregistered
        // when the response completes.
        return new BaseSSOAuthHttpCallback("CompanyLogoMetadataSSOCallback", callback, this) {
            @Override
            public void done(BaseHttpCallbackResult result) {
                // Runs first so the SSO listener is unregistered before the result is delivered.
                super.done(result);
                String imageDataStr = result.responseData();
                try {
                    byte[] decodedString = Base64.decode(imageDataStr, Base64.DEFAULT);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    if (bitmap != null)
                        m_callback.done(bitmap);
                    else
                        m_callback.fail("CompanyLogoImageSSOCallback: Service response error, bitmap is null. Service response: "
                                + imageDataStr);
                }
                catch (Exception ex) {
                    S.err(ex.getMessage(), ex);
                    m_callback.fail("CompanyLogoImageSSOCallback: Service response ("
                            + imageDataStr + ") processing error: " + ex.getMessage());
                }
            }

            @Override
            public boolean isDownloadRequest() {
                return true;
            }

            @Override
            public String readInputStream(InputStream in) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap != null) {
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                    byte[] b = byteArrayOutputStream.toByteArray();
                    return Base64.encodeToString(b, Base64.DEFAULT);
                }
                S.err("CompanyLogoImageSSOCallback: cannot encode bitmap image, InputStream=" + in);
                // An empty string makes done decode zero bytes, get a null bitmap and report the
                // "bitmap is null" failure.
                return "";
            }
        };
    }
}
