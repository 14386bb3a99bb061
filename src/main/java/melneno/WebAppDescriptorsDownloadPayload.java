/*
 * Builds the download request for web app config files and handles the reply. The constructor
 * fixes the request version "1", the file list from WebAppDescriptorsMetaData, and three flags.
 * handleFileDescriptorResponse walks the returned file list and saves each file whose content
 * parses as a JSON object. Afterwards it reloads all files from persistence.
 */
package melneno;

import com.connection.util.BaseUtils;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.S;

/**
 * support for DL api for webapp config files
 */
public class WebAppDescriptorsDownloadPayload extends WebDrivenDownloadPayload {
    /**
     * WebDrivenDownloadPayload.toString writes the version as "V" and joins the flags with commas
     * into "FG", giving "W,NOCDS,COMBINE_NEWLINE".
     */
    public WebAppDescriptorsDownloadPayload() {
        super(
                "1",
                WebAppDescriptorsMetaData.Companion.filePayloadsList(),
                Arrays.asList("W", "NOCDS", "COMBINE_NEWLINE"));
    }

    /**
     * getString, getJSONObject and getJSONArray throw JSONException when "T", "P", "FL", "FN" or
     * "FV" is missing. That aborts the response midway: files saved before the failure stay saved,
     * but loadAllFromPersistence is not run.
     */
    public static void handleFileDescriptorResponse(JSONObject data) throws JSONException {
        final String type = data.getString("T");
        if (type.equals("DL")) {
            final JSONObject payload = data.getJSONObject("P");
            final JSONArray fileList = payload.getJSONArray("FL");
            for (int i = 0; i < fileList.length(); i++) {
                final JSONObject fileDescriptor = fileList.getJSONObject(i);
                final String fileName = fileDescriptor.getString("FN");
                final WebAppDescriptorsMetaData metaData = WebAppDescriptorsMetaData.Companion.byFileName(fileName);
                final String version = fileDescriptor.getString("FV");
                // A file is handled as changed only when its name is known and it carries "JD".
                // Otherwise its name and version are logged, and only when S.extLogEnabled()
                // returns true.
                if (metaData != null && fileDescriptor.has("JD")) {
                    final String content = fileDescriptor.getString("JD");
                    if (!BaseUtils.isNull(content)) {
                        try {
                            // The content is parsed only to check that it is a JSON object. The
                            // original string, not the parsed object, is saved together with the
                            // version.
                            new JSONObject(content);
                            metaData.saveFile(version, content);
                        } catch (JSONException e) {
                            S.err(String.format(
                                    "WebAppDescriptorsDownloadPayload: failed to save \"%s\" with wrong json " +
                                            "format:%s", fileDescriptor, content));
                            S.err(e);
                        }
                    } else {
                        S.err(String.format(
                                "Received file contents are null! file=%s( data= %s)",
                                fileName, data));
                    }
                } else if (S.extLogEnabled()) {
                    S.log(String.format(
                            "WebAppDescriptorsDownloadPayload.handleFileDescriptorResponse:" +
                                    " file=%s was not changed. Version:%s ",
                            fileName, version));
                }
            }
            // This runs after the loop whatever number of files was saved, including none.
            WebAppDescriptorsMetaData.Companion.loadAllFromPersistence();
        } else {
            S.err(String.format(
                    "WebAppDescriptorsDownloadPayload.handleFileDescriptorResponse: " +
                            "unexpected type=%s( data= %s)",
                    type, data));
        }
    }
}
