/*
 * Callback that receives stored metadata records found for a file lookup.
 */
package ixrivik;

import java.util.List;

public interface MetaFileCallback {
     void onResult(List<RemoteFileMetaData> records);
}
