/*
 * Runs JavaScript in a WebView and builds the scripts that hand settings to a web app.
 * makeInjections runs a list of scripts strictly one after another, starting each only when the
 * WebView reports the previous one finished, then runs an optional completion task. The prepare
 * methods turn feature flags, the DynamicWebAppParams values and extra maps into JSON and merge
 * each into $app.option. The comm lists define the page functions that post data back to the
 * native side.
 */
package com.lannelor.shared.web;

import android.content.Context;
import android.webkit.WebView;

import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.util.MobileTool;
import com.connection.util.ILog;

import control.AllowedFeatures;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JSInjector {

    /**
     * Defines sendToNativeApp in the page, which serializes its argument and hands the string to
     * the native bridge object $app.
     */
    public static final List s_mainCommFuncsList = Collections.singletonList("javascript:function sendToNativeApp(data) {var str = JSON.stringify(data); console.debug('sendToNativeApp data: '+ str); $app.sendJSON(str); }");
    /**
     * The same bridge function plus nativeHttpRequest, which forwards its argument as JSON to the
     * native side.
     */
    public static final List s_extCommFuncsList = Collections.unmodifiableList(Arrays.asList(
            "javascript:function sendToNativeApp(data) {var str = JSON.stringify(data); console.debug('sendToNativeApp data: '+ str); $app.sendJSON(str); }",
            "javascript:function nativeHttpRequest(data) { $app.nativeHttpRequest(JSON.stringify(data)); }")
    );

    public static void makeInjections(WebView webView,
                                      List jsInjections,
                                      Optional<Runnable> onAllInjectionsAreDone,
                                      Optional<ILog> logger) {
        // Works on a copy because the recursive step removes each script as it completes, which
        // leaves the caller's list intact.
        List copyJsInjections = new ArrayList<>(jsInjections);
        makeInjectionsInt(webView, copyJsInjections, onAllInjectionsAreDone, logger);
    }

    public static void startBlobDownload(WebView webView
            , String blobUrl
            , String fileName) {
        // Names are inserted as escaped string literals, so quotes in either value stay part of
        // the value.
        String blobURLJs = "javascript: var xhr = new XMLHttpRequest();xhr.open('GET', $BLOB_URL$, true);xhr.setRequestHeader('Content-type','application/pdf');xhr.responseType = 'blob';xhr.onload = function(e) {    if (this.status == 200) {        var blobPdf = this.response;        var reader = new FileReader();        reader.readAsDataURL(blobPdf);        reader.onloadend = function() {            base64data = reader.result;            $blobSupport.saveBlobData(base64data, $FILE_NAME$);        }    }};xhr.send();"
                .replace("$BLOB_URL$", JSONObject.quote(blobUrl))
                .replace("$FILE_NAME$", JSONObject.quote(fileName));
        // The script's result is not needed, so no callback is passed; the data arrives later
        // through $blobSupport.
        webView.evaluateJavascript(blobURLJs, null);
    }

    /**
     * Runs only the head script and recurses from its completion callback, so scripts never
     * overlap; an empty list runs the completion task at once. The list is mutated, so it must be
     * mutable.
     */
    public static void makeInjectionsInt(WebView webView,
                                          List jsInjections,
                                          Optional<Runnable> onAllInjectionsAreDone,
                                          Optional<ILog> logger) {
        if (!jsInjections.isEmpty()) {
            String f = (String) jsInjections.get(0);
            logger.filter(ILog::logAll).ifPresent(log -> log.log("JSInjector.makeJSinjectionInt injection: " + f));
            webView.evaluateJavascript(f, value -> {
                // Removes the head just run; remove(Object) drops the first equal entry, which is
                // this one.
                jsInjections.remove(f);
                makeInjectionsInt(webView, jsInjections, onAllInjectionsAreDone, logger);
            });
        } else {
            onAllInjectionsAreDone.ifPresent(Runnable::run);
        }
    }

    /**
     * Keys must be DynamicWebAppParams, and null values are left out. It returns an empty list for
     * null or empty input, or when a JSON error is logged. Otherwise it returns one script that
     * merges the values into $app.option under their page-side names.
     */
    public static List prepareJSInjectionsForWebAppParams(Map jsOptionParams, ILog log) {
        List injections = new ArrayList<>();
        if (jsOptionParams == null || jsOptionParams.isEmpty()) {
            return injections;
        }

        JSONObject json = new JSONObject();
        try {
            Set<DynamicWebAppParams> paramNames = jsOptionParams.keySet();

            for (DynamicWebAppParams paramName : paramNames) {
                Object paramValue = jsOptionParams.get(paramName);
                if (paramValue != null) {
                    json.put(paramName.paramName(), paramValue);
                }
            }
            String JSFunctionCall = "$app.option = { ...$app.option, ...{json_data} }";
            injections.add(JSFunctionCall.replace("{json_data}", json.toString()));
        } catch (JSONException e) {
            log.err(" static prepareJSInjectionsForOptions JSON exception occurred", e);
        }
        return injections;
    }

    /**
     * Returns up to three scripts, in order: feature flags plus SSO support, then the current
     * dynamic params, then additionalParams when given. Later merges overwrite earlier keys of the
     * same name.
     */
    public static List paramsInjectionsForPageLoaded(IGen2WebappProcessor uiComponent
            , Map additionalParams, ILog log) {
        List injections = new ArrayList<>();

        String JSFunctionCall;
        JSONObject json = new JSONObject();
        MobileTool.getToolsFeatureFlags()
                .forEach(flag -> {
                    try {
                        json.put(flag.first, flag.second);
                    } catch (JSONException e) {
                        log.err("JSInjector.shortListOfInjections flag was not added", e);
                    }
                });
        // available features from AllowedFeatures
        try {
            json.put("supportsSSOAction", AllowedFeatures.canRequestSSO());
        } catch (JSONException e) {
            log.err("JSInjector.shortListOfInjections flag was not added", e);
        }
        JSFunctionCall = "$app.option = { ...$app.option, ...{json_data} }";
        injections.add(JSFunctionCall.replace("{json_data}", json.toString()));

        // Without a component or its activity, values are read from the application context, so
        // PRIVACY_MODE reports false unless that context implements the privacy-mode holder.
        Context context = (uiComponent != null) ? uiComponent.getActivity() : null;
        Map initialWebAppParams = DynamicWebAppParams.asMap(context != null ? context : SharedFactory.getTwsApp().instance().getApplicationContext());
        injections.addAll(prepareJSInjectionsForWebAppParams(initialWebAppParams, log));

        if (additionalParams != null) {
            JSFunctionCall = "$app.option = { ...$app.option, ...{json_data} }";
            injections.add(JSFunctionCall.replace("{json_data}", mapToJSON(additionalParams, log).toString()));
        }

        return injections;
    }

    public static List extendedCommFuncsList() {
        return s_extCommFuncsList;
    }

    public static List mainCommFuncsList() {
        return s_mainCommFuncsList;
    }

    /**
     * Keys must be Strings; nested maps become nested objects through recursion, and null values
     * are logged and left out instead of being written.
     */
    public static JSONObject mapToJSON(Map src, ILog log) {
        JSONObject json = new JSONObject();
        for (Object k : src.keySet()) {
            String name = (String) k;
            Object value = src.get(name);
            if (value != null) {

                try {
                    if (value instanceof Map) {
                        json.put(name, mapToJSON((Map) value, log));
                    } else
                        json.put(name, value);
                } catch (JSONException e) {
                    log.err(".mapToJSON Error occurred while encoding map to JSON object for key name " + name + ": " + e.getMessage());
                }
            } else {
                log.err(".mapToJSON Error occurred while encoding map to JSON object for key name " + name + ": value is null");
            }
        }
        return json;
    }
}
