package com.lannelor.shared.ui.component;

import android.content.Context;
import android.widget.Toast;

import com.lannelor.shared.R;
import com.lannelor.shared.util.BaseUIUtil;

import utils.S;

/**
 * Performs opening external URL's in an user convenient way.
 *
 */
public abstract class BrowserNavigationHelper
{

    /**
     * Opens the URL in an appropriate application if possible. <br>
     * <br>
     *
     * Shows error toast and logs an error if there is no appropriate application found.
     *
     * @param ctx Android context to interact with app environment.
     * @param url URL of the web page to open.
     */
    public static void openURL(Context ctx, String url)
    {
        // Shows the toast only when no app can handle the URL.
        if (!BaseUIUtil.openUrlIfPossible(ctx, url))
        {
            showErrorToast(ctx, url);
        }
    }

    /**
     * Shows error toast and logs an error message.
     *
     * @param ctx Android context to interact with app environment.
     * @param url Web page URL
     */
    public static void showErrorToast(Context ctx, String url)
    {
        Toast.makeText(ctx, R.string.FAILED_TO_OPEN_LINK_NO_APPLICATION, Toast.LENGTH_LONG).show();
        // The URL is logged in the error message.
        S.err(String.format("Failed to open URL %s since no appropriate application found.", url));
    }

}
