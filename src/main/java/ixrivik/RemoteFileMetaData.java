/*
 * Row of file metadata, kept both in memory and in SQLite: URL, etag, file name, a timestamp
 * stored as "date", and the last ETag check time. createContentValues and parseImageFromCursor
 * convert the row in both directions, using the same column order as
 * RemoteFileMetaDataDatabaseHelper.ALL_COLUMNS. Only the check date can change after construction.
 */
package ixrivik;

import android.content.ContentValues;
import android.database.Cursor;

public class RemoteFileMetaData {
     public final String m_url;
     public final String m_etag;
     public final String m_fileName;
     public final long m_timeStamp;
     public long m_etagCheckDate;

     public RemoteFileMetaData(String url, String etag, String fileName, long timeStamp, long etagCheckDate) {
          this.m_url = url;
          this.m_etag = etag;
          this.m_fileName = fileName;
          this.m_timeStamp = timeStamp;
          this.m_etagCheckDate = etagCheckDate;
     }

     /**
      * Keys match the table's column names, with m_timeStamp stored under "date". The table
      * declares every column NOT NULL, so a null url, etag or fileName makes an insert fail.
      */
     public ContentValues createContentValues() {
          ContentValues values = new ContentValues();
          values.put("url", this.m_url);
          values.put("etag", this.m_etag);
          values.put("fileName", this.m_fileName);
          values.put("date", this.m_timeStamp);
          values.put("etagCheckDate", this.m_etagCheckDate);
          return values;
     }

     /**
      * Reads columns by position, so the cursor must list url, etag, fileName, date and
      * etagCheckDate first and in that order, as ALL_COLUMNS does.
      */
     public static RemoteFileMetaData parseImageFromCursor(Cursor cursor) {
          int idx = 0;
          return new RemoteFileMetaData(cursor.getString(idx++), cursor.getString(idx++), cursor.getString(idx++), cursor.getLong(idx++), cursor.getLong(idx++));
     }

     /**
      * Example: file "logo.png", url "u", etag "e1" gives "logo.png:u(e1)".
      */
     public String toString() {
          return (new StringBuilder(this.m_fileName)).append(":").append(this.m_url).append("(").append(this.m_etag).append(")").toString();
     }

     public String url() {
          return this.m_url;
     }

     public String etag() {
          return this.m_etag;
     }

     public String fileName() {
          return this.m_fileName;
     }

     public long etagCheckDate() {
          return this.m_etagCheckDate;
     }

     public void etagCheckDate(long etagCheckDate) {
          this.m_etagCheckDate = etagCheckDate;
     }
}
