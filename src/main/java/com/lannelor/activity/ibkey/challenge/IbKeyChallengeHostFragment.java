/*
 * Builds the challenge controller from the Intent stored in the arguments, choosing between three
 * kinds of parameters. A seamless auth URL comes from a VIEW deep link, whose "S" query parameter
 * holds URL-safe Base64 JSON that PushRegistrationManager parses, or from an explicit extra.
 * Without one, a challenge extra produces params with verifier, read-only and multiple-factor
 * flags. Otherwise the params carry only the contact-us-PIN flag. The resulting
 * IbKeyChallengeParams go to IbKeyChallengeController together with the saved state and login
 * request.
 */
package com.lannelor.activity.ibkey.challenge;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import com.lannelor.activity.ibkey.IbKeyHostFragment;
import com.lannelor.push.PushRegistrationManager;
import com.connection.util.BaseUtils;
import com.ib.ibkey.model.challenge.IbKeyChallengeModel;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class IbKeyChallengeHostFragment extends IbKeyHostFragment<IbKeyChallengeController, IbKeyChallengeModel> {

    private static final String PAYLOAD_QUERY_PARAM = "S";

    private final static String ARGUMENTS = "com.lannelor.activity.ibkey.challenge" + ".Arguments";

    /**
     * The Intent is stored whole, so createController can read both its action and its extras
     * later.
     */
    public static Bundle createBundle(Intent intent) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(ARGUMENTS, intent);
        return bundle;
    }

    @Override
    public IbKeyChallengeController createController(Bundle savedInstanceState, int ibKeyLoginRequest) {
        // Relies on the arguments having been built by createBundle; a missing Intent would fail
        // at getAction below.
        Intent intent = getArguments().getParcelable(ARGUMENTS);

        String seamlessAuthUrl = null;
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            LOG.debug(getClass().getSimpleName() + ".createController(...) - Implicit intent - uri=" + uri);
            seamlessAuthUrl = getSeamlessAuthUrlFromDeepLink(uri);
        } else {
            seamlessAuthUrl = intent.getStringExtra("com.lannelor.auth.seamless.auth_url");
            LOG.debug(getClass().getSimpleName() + ".createController(...) - Explicit intent - seamlessAuthUrl=" + seamlessAuthUrl);
        }

        IbKeyChallengeParams params;
        if (BaseUtils.isNotNull(seamlessAuthUrl)) {
            // When no arrival time was sent, the current wall-clock time is used.
            long arrivalTime = intent.getLongExtra("com.lannelor.auth.seamless.notification_time", System.currentTimeMillis());
            params = new IbKeyChallengeParams(null).seamlessAuthUrl(seamlessAuthUrl).seamlessArrivalTime(arrivalTime);
        } else {
            String challengeString = intent.getStringExtra("com.lannelor.auth.challenge");
            if (BaseUtils.isNotNull(challengeString)) {
                params = new IbKeyChallengeParams(challengeString)
                        .verifier(intent.getStringExtra("com.lannelor.auth.verifier"))
                        .allowRo(intent.getBooleanExtra("com.lannelor.form.login.ro", false))
                        .multipleSecondFactor(intent.getBooleanExtra("com.lannelor.auth.multiplesecondfactor", false));
            } else {
                // With neither a seamless URL nor a challenge, the challenge stays null and only
                // the contact-us-PIN flag is carried.
                params = new IbKeyChallengeParams(null).contactUsPin(intent.getBooleanExtra("com.lannelor.auth.contact.us.pin", false));
            }
        }
        return new IbKeyChallengeController(savedInstanceState, this, ibKeyLoginRequest, params);
    }

    private String getSeamlessAuthUrlFromDeepLink(Uri uri) {
        if (uri != null) {
            String encodedSeamlessUrlPayload = uri.getQueryParameter(PAYLOAD_QUERY_PARAM);
            if (encodedSeamlessUrlPayload != null) {
                Charset charset = StandardCharsets.UTF_8;
                try {
                    // Base64.decode throws IllegalArgumentException on bad input, which is caught
                    // below and leads to a null result.
                    byte[] bytes = Base64.decode(encodedSeamlessUrlPayload.getBytes(charset), Base64.URL_SAFE);
                    JSONObject json = PushRegistrationManager.parseJson(new String(bytes, charset));
                    if (json != null) {
                        return PushRegistrationManager.getAuthUrl(json);
                    }
                } catch (IllegalArgumentException e) {
                    LOG.err("Invalid seamless payload encoding in DeepLink: " + e);
                }
            }
        }
        // Reached whenever the uri, the parameter or the JSON is missing or the payload is not valid
        // Base64, so the caller falls back to the non-seamless branches.
        LOG.err("Failed to extract seamlessAuthUrl from DeepLink. Uri=" + uri);
        return null;
    }

}
