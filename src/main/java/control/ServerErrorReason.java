/*
 * Defines server error codes as ServerErrorReason constants, each registering itself by code in
 * the static SERVER_ERRORS table so that findError can map a numeric code back to its constant.
 * Only the first instance built for a code is registered, so instances made later, such as those
 * from recreateError, never replace a constant in the table. text() adds code-specific formatting
 * on top of the base text, and the static helpers classify a BaseError by comparing its code with
 * the constants' codes.
 */
package control;

import com.connection.util.BaseError;
import com.connection.util.BaseUtils;

import java.util.Hashtable;

import lang.CL;

public class ServerErrorReason extends ErrorReason {
    /**
     * This table must be declared before the constants, because static initializers run in textual
     * order and each constant's constructor writes into it; moved below them, the table would
     * still be null when the first constant registers.
     */
    public static final Hashtable SERVER_ERRORS = new Hashtable();

    /**
     * The last argument is the showOnUI flag; codes 101 and 200 are built with false and an empty
     * display text.
     */
    public static final ServerErrorReason TST_ST_EXPIRED = new ServerErrorReason(101, "", "TST expired", false);
    public static final ServerErrorReason NSE_USER_REQUIRES_SSL = new ServerErrorReason(100, CL.get(CL.NSE_USER_REQUIRES_SSL), "nse user requires ssl", true);

    public static final ServerErrorReason CONMAN_INVALID_USER = new ServerErrorReason( 1, CL.get(CL.INVALID_USR_OR_PWD), "invalid username or pwd", true);
    public static final ServerErrorReason PROD_PAPER_INVALID_CHOICE = new ServerErrorReason( 14, CL.get(CL.PROD_PAPER_INVALID_CHOICE), "prod/paper invalid choice", true);
    public static final ServerErrorReason NO_PAPER_MAPPING = new ServerErrorReason( 15, CL.get(CL.NO_PAPER_MAPPING), "no paper mapping", true);
    public static final ServerErrorReason MULTIPLE_PAPER_ERROR = new ServerErrorReason( 16, CL.get(CL.MULTIPLE_PAPER_ERROR), "multiple paper error", true);

    public static final ServerErrorReason PAPER_TRADING_NOT_ALLOWED = new ServerErrorReason(17, CL.get(CL.PAPER_TRADING_NOT_ALLOWED), "paper trading is not allowed", true);
    public static final ServerErrorReason INVALID_USERNAME = new ServerErrorReason(18, CL.get(CL.PAPER_TRADING_NOT_ALLOWED), "paper trading is not allowed", true);
    public static final ServerErrorReason PAPER_TRADING_NOT_ALLOWED_2 = new ServerErrorReason(19, CL.get(CL.PAPER_TRADING_NOT_ALLOWED), "paper trading is not allowed", true);
    public static final ServerErrorReason PROD_INVALID_FOR_PREVIEW = new ServerErrorReason(20, CL.get(CL.PROD_INVALID_FOR_PREVIEW), "prod is invalid for paper user", true);
    public static final ServerErrorReason UNCONFIRMED_EMAIL = new ServerErrorReason(22, CL.get(CL.UNCONFIRMED_EMAIL), "unconfirmed email", true);

    public static final ServerErrorReason OUT_OF_RESOURCES_ERROR = new ServerErrorReason(200, "", "out of resources", false);
    /**
     * The two-argument constructor gives a null text and an empty internal text, marks the error
     * as shown, and sets the specific-processing flag.
     */
    public static final ServerErrorReason UNSUPPORTED_ACCOUNT_TYPE = new ServerErrorReason(102, true);
    public static final ServerErrorReason UNSUPPORTED_REGION_FOR_IMPACT_APP = new ServerErrorReason(103, true);

    public String m_errorDescription;
    public boolean m_specificProcessing;
    public String m_title;

    public ServerErrorReason(int code, String text, String internalText, boolean showOnUI) {
        this(code, text, internalText, showOnUI, null);
    }

    public ServerErrorReason(int code, String text, String internalText, boolean showOnUI, String url) {
        super(code, text, internalText, showOnUI, url);

        // register only the first error created for a code
        Integer c = code;
        if (!SERVER_ERRORS.containsKey(c))
            SERVER_ERRORS.put(c, this);
    }

    public ServerErrorReason(int code, boolean processing) {
        this(code, null, "", true, null);
        // The flag is set after registration, which does not matter because the table holds the
        // instance itself.
        m_specificProcessing = processing;
    }

    /**
     * Returns null for a null code or for a code with no registered instance.
     */
    public static ServerErrorReason findError(Integer code) {
        if (code != null && SERVER_ERRORS.containsKey(code))
            return (ServerErrorReason) SERVER_ERRORS.get(code);

        return null;
    }

    /**
     * Copies code, text, internal text and visibility and adds the url; the specific-processing
     * flag, title and error description are not carried over.
     */
    public static ServerErrorReason recreateError(ServerErrorReason reason, String url) {
        return new ServerErrorReason(reason.code(), reason.text(), reason.internalText(), reason.canBeShown(), url);
    }

    @Override public String text() {
        // Code 15 formats the localized text with three arguments: with a url, a "<br/>" line
        // break and an HTML anchor around the link text; without one, "\n" and empty link markers.
        if (code() == NO_PAPER_MAPPING.code()) {
            String url = url();
            String linkBegin = "", linkEnd = "", newLine = "\n";

            if (BaseUtils.isNotNull(url)) {
                linkBegin = "<a href=\""+url+"\">";
                linkEnd = "</a>";
                newLine = "<br/>";
            }

            return CL.get(CL.NO_PAPER_MAPPING, new Object[]{newLine, linkBegin, linkEnd});
        } else if (code() == PROD_INVALID_FOR_PREVIEW.code()) {
            // Code 20 passes the base text through CL.applyWhiteLabeledTags with the
            // "${mobileTws}" tag; every other code returns the base text unchanged.
            return CL.applyWhiteLabeledTags(super.text(), "${mobileTws}");
        } else
            return super.text();
    }

    /**
     * True for code 14 or code 20; a null error gives false.
     */
    public static boolean isProdPaperInvalidLogin(BaseError error) {
        if (error == null) return false;

        return isProdPaperInvalidChoice(error) ||
            error != null && error.code() == PROD_INVALID_FOR_PREVIEW.code();
    }

    public static boolean isProdPaperInvalidChoice(BaseError error) {
        if (error == null) return false;

        return error.code() == PROD_PAPER_INVALID_CHOICE.code();
    }

    /**
     * The constants are shared single instances, so setting a description or title on one is seen
     * by every caller that holds that constant.
     */
    public ServerErrorReason errorDescription(String errorDescription) {
        m_errorDescription = errorDescription;
        return this;
    }

    public String errorDescription() {
        return m_errorDescription;
    }

    public boolean needSpecificProcessing() {
        return m_specificProcessing;
    }

    public ServerErrorReason title(String title) {
        m_title = title;
        return this;
    }

    public String title() {
        return m_title;
    }
}
