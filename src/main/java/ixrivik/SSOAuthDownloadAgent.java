/*
 * Fetches an image through an SSO parameter request and hands it to a data processor as PNG bytes.
 * downloadFile wraps the href in a logo callback and passes that callback to the SSO parameter
 * manager. On success the callback re-encodes the Bitmap and calls processData. On failure it only
 * logs, so the processor is never called. sendEtagRequest is empty.
 */
package ixrivik;

import torvenia.PairedTorveNia;

import android.graphics.Bitmap;

import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.logos.CompanyLogoImageSSOCallback;

import java.io.ByteArrayOutputStream;

import ssoserver.RestWebAppSsoParamsMgr;

import utils.ICallback;
import utils.S;

public class SSOAuthDownloadAgent implements BaseRemoteFileDownloader.IFileDownloadAgent {

    // getting image from SSO
    @Override
    public void downloadFile(String href, final PairedTorveNia.IDataProcessor dataProcessor) {
        CompanyLogoImageSSOCallback callback = new CompanyLogoImageSSOCallback(href, new ICallback() {

            @Override
            public void done(Object result) {
                Bitmap bitmap = (Bitmap) result;
                // The untyped result is cast to Bitmap, so a result of any other type throws here
                // before the Bitmap overload runs.
                done(bitmap);
            }

            public void done(Bitmap imageBitmap) {
                S.log("SSOAuthDownloadAgent: Company Logo image request successful. Result: " + imageBitmap);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                final byte[] data = baos.toByteArray();
                // PNG is lossless, so quality 100 has no effect; the key sent with the bytes is
                // the Bitmap's hashCode written in decimal.
                dataProcessor.processData(data, "image/png", Integer.toString(imageBitmap.hashCode()));
            }

            @Override
            public void fail(String failureMessage) {
                S.err("SSOAuthDownloadAgent: Company Logo image request failed. Reason: " + failureMessage);
            }
        });

        RestWebAppSsoParamsMgr.requestOrGetSsoParams(SharedFactory.getTwsApp().instance(),
                RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2, callback);
    }

    @Override
    public void sendEtagRequest(String href, String etag, PairedTorveNia.IDataProcessor dataProcessor) {
        // do nothing
    }
}
