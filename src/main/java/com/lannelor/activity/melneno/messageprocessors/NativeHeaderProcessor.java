package com.lannelor.activity.melneno.messageprocessors;

import column.WebAppColumnsDescriptorWrapper;

import com.connection.util.ILog;

import mktdata.FlagsHolder;
import mktdata.MktDataField;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.NamedLogger;

/**
 * Generic javascript to native header processor.
 *
 * Expected format:
 *
 * "title" - object name is returned by {@link #headerObjectName()}
 * "config_page" - boolean flag
 * "quote_details" - object name is returned by {@link #quoteDetailsName()}
 * "left" - object name is returned by {@link #leftObjectName()}
 * "right" - object name is returned by {@link #rightObjectName()}
 * The arguments are passed as part of array of json objects under key name of the top property,
 * e.g
 * "right".
 *
 * The passing contract includes calling the corresponding methods. Their default implementations
 * do nothing. Passing an empty buttons array will call
 * {@link #onEmptyLeftButtons()} and {@link #onEmptyRightButtons()} respectively.
 *
 * <p/> The processing starts with calling {@link #onTitle(String)} which is called even if there is no title provided
 * (in which case onTitle is called with an empty string).
 *
 * <p/> Then {@link #onConfigPage(Boolean)} is called.
 *
 * <p/> After that {@link #onLeftButton(String, String, String)} will be called for every element in the array of left buttons.
 * If a valid array isn't provided, then {@link #onMissingLeftButtons()} will be called, or
 * {@link #onEmptyLeftButtons()} will be called if the valid array is empty.
 *
 * <p/> If the array of right buttons is not empty, {@link #onRightButtonsUpdate()} will be called. After that a call to
 * {@link #onRightButton(String, String, String)} for every element in the array of right buttons will be called. If a valid array isn't provided, then {@link #onMissingRightButtons()} will be called, or
 * {@link #onEmptyRightButtons()} will be called if the valid array is empty.
 *
 * <p/> At the end {@link #onQuoteDetails(String, String, FlagsHolder)} will be called if valid object is contained in the js message.
 *
 */
public abstract class NativeHeaderProcessor {
    /**
     * Baseline fields always requested for header quote details; run copies this holder so the
     * shared constant is never mutated.
     */
    public static final FlagsHolder HEADER_QUOTE_DETAILS_FLAGS = new FlagsHolder(
            MktDataField.SYMBOL,
            MktDataField.SEC_TYPE,
            MktDataField.LAST_PRICE,
            MktDataField.CHANGE_PRICE,
            MktDataField.CHANGE_PERCENT,
            MktDataField.DIRECTED_EXCHANGE,
            MktDataField.LISTING_EXCHANGE);

    public final ILog m_logger = new NamedLogger(NativeHeaderProcessor.class.getSimpleName());

    public void run(JSONObject json){
        // Everything is read from the nested "data" object; without it no callback fires and only
        // an error is logged.
        JSONObject data = json.optJSONObject("data");
        if(data != null){
            // optString gives an empty string when the title is absent, so onTitle always runs
            // with a non-null value.
            String title = data.optString(headerObjectName());
            // Right and left arrays are read before any callback, but the callbacks run left
            // first.
            JSONArray rightBtns = data.optJSONArray(rightObjectName());
            JSONArray leftBtns = data.optJSONArray(leftObjectName());
            JSONObject quoteDetails = data.optJSONObject(quoteDetailsName());

            onTitle(title);
            // A missing or non-boolean "config_page" defaults to false.
            onConfigPage(data.optBoolean("config_page", false));

            if(leftBtns != null){
                if(leftBtns.length() > 0){
                    // One try covers the whole loop, so a button missing "COD" or "TXT" stops
                    // processing of the rest of that side while earlier buttons stay applied.
                    try {
                        for (int i = 0; i < leftBtns.length(); i++) {
                            JSONObject btnObj = leftBtns.getJSONObject(i);
                            onLeftButton(
                                    btnObj.getString("COD"),
                                    btnObj.getString("TXT"),
                                    btnObj.optString("ICN")
                            );
                        }
                    } catch (JSONException e) {
                        m_logger.err(".run. JSON exception while processing left:" + e.getMessage());
                    }
                } else {
                    onEmptyLeftButtons();
                }
            } else {
                onMissingLeftButtons();
            }

            if(rightBtns != null){
                if(rightBtns.length() > 0) {
                    // Called once before the first right button so implementations can clear
                    // earlier right buttons.
                    onRightButtonsUpdate();

                    try {
                        for (int i = 0; i < rightBtns.length(); i++) {
                            JSONObject btnObj = rightBtns.getJSONObject(i);
                            onRightButton(
                                    btnObj.getString("COD"),
                                    btnObj.getString("TXT"),
                                    btnObj.optString("ICN")
                            );
                        }
                    } catch (JSONException e) {
                        m_logger.err(".run. JSON exception while processing right:" + e.getMessage());
                    }
                } else {
                    onEmptyRightButtons();
                }
            } else {
                onMissingRightButtons();
            }

            if(quoteDetails != null){
                try {
                    // "conidEx" and "secType" are required; if either is missing onQuoteDetails is
                    // skipped entirely.
                    String conidEx = quoteDetails.getString("conidEx");
                    String secType = quoteDetails.getString("secType");
                    JSONArray fields = quoteDetails.optJSONArray("fields");

                    FlagsHolder flagsHolder = new FlagsHolder(HEADER_QUOTE_DETAILS_FLAGS);

                    if (null != fields && fields.length() > 0) {
                        for (int i = 0; i < fields.length(); i++) {
                            // Each entry must be a string id; a non-string entry throws and drops
                            // the whole quote details callback.
                            String id = fields.getString(i);

                            WebAppColumnsDescriptorWrapper.FieldDescriptor fieldDescriptor =
                                    WebAppColumnsDescriptorWrapper.instance().findFieldDescriptorById(id);

                            if (null != fieldDescriptor) {
                                // Unknown ids are skipped with a log entry rather than failing, so
                                // the request still carries the baseline fields.
                                flagsHolder.add(fieldDescriptor.maskId());

                            } else {
                                m_logger.err(".run. field with id " + id + " will not be requested from iServer. It was not found in columns.json");
                            }
                        }
                    }

                    onQuoteDetails(conidEx, secType, flagsHolder);
                } catch (JSONException e) {
                    m_logger.err(".run. JSON exception while processing quote_details: " + e.getMessage());
                }
            }
        } else {
            m_logger.err("run. data object not found in JSON " + json);
        }
    }

    public void onTitle(String title){ }
    public void onConfigPage(Boolean config){}

    public void onLeftButton(String code, String text, String icon){}
    public void onEmptyLeftButtons(){}
    public void onMissingLeftButtons(){}

    public void onRightButtonsUpdate(){}
    public void onRightButton(String code, String text, String icon){}
    public void onEmptyRightButtons(){}
    public void onMissingRightButtons(){}

    public void onQuoteDetails(String conidEx, String secType, FlagsHolder fields) { }

    /**
     * Key names can be overridden by subclasses to read a different message layout.
     */
    public String headerObjectName() {
        return "title";
    }
    public String leftObjectName() {
        return "left";
    }
    public String rightObjectName() {
        return "right";
    }
    public String quoteDetailsName() { return "quote_details"; }
}
