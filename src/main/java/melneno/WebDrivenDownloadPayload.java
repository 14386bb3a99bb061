/*
 * Holds a download request's version, file list and flags. toString serializes them to JSON shaped
 * as {"T":"DL","V":...,"P":{"FG":...,"FL":[{"FN":...,"FV":...}]}}, leaving out each optional part
 * that is null.
 */
package melneno;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.S;

/**
 * used to request webapps json descriptors
 */
public class WebDrivenDownloadPayload {

    public final String m_version;
    public final List<WebDrivenFilePayload> m_fileList;
    public final List<String> m_flags;

    public WebDrivenDownloadPayload(String version, List<WebDrivenFilePayload> fileList, List<String> flags) {
        m_version = version;
        m_fileList = fileList;
        m_flags = flags;
    }

    @Override
    public String toString() {
        final JSONObject jData = new JSONObject();

        try {
            jData.put("T", "DL");

            // "V" is omitted when the version is null.
            if (m_version != null) {
                jData.put("V", m_version);
            }

            final JSONObject topObject = new JSONObject();
            // Flags are joined with commas, and the trailing comma is trimmed, so ["W","NOCDS"]
            // becomes "W,NOCDS".
            if (!S.isNull(m_flags)) {
                final StringBuilder sb = new StringBuilder();
                for (String flag : m_flags) {
                    sb.append(flag).append(",");
                }
                sb.setLength(sb.length() - 1); //remove last ,
                topObject.put("FG", sb.toString());
            }

            if (m_fileList != null) {

                final JSONArray fileArray = new JSONArray();
                for (WebDrivenFilePayload filePayload : m_fileList) {
                    final JSONObject fileObj = new JSONObject();

                    fileObj.put("FN", filePayload.name());
                    // "FV" is omitted for a file whose version is null, while "FN" is always
                    // written.
                    if (filePayload.version() != null) {
                        fileObj.put("FV", filePayload.version());
                    }

                    fileArray.put(fileObj);
                }
                topObject.put("FL", fileArray);
            }

            // "P" is always present, even as an empty object when there are no flags and no file
            // list.
            jData.put("P", topObject);

        } catch (JSONException e) {
            S.log("Error creating download payload: " + e.getMessage(), true);
            // On JSONException the result is null instead of a string, so callers must check for
            // null.
            return null;
        }

        return jData.toString();
    }

}
