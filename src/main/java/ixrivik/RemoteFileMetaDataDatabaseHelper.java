/*
 * SQLite store for remote file metadata, with one table for each FileDataType and the same
 * five-column schema in all three. Building the helper opens the database once so the tables exist
 * at once; onCreate, onUpgrade and onDowngrade reach the same creation code, and the last two drop
 * every table first. Each read or write method opens the database, closes its cursor and the
 * database even on error (adding close failures as suppressed exceptions), and rethrows the
 * original error.
 */
package ixrivik;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lannelor.shared.interfaces.SharedFactory;

import java.util.ArrayList;
import java.util.List;

import utils.S;

public class RemoteFileMetaDataDatabaseHelper extends SQLiteOpenHelper {
     /**
      * Positional order that RemoteFileMetaData.parseImageFromCursor relies on; reorder both
      * together or not at all.
      */
     public static final String[] ALL_COLUMNS = new String[]{"url", "etag", "fileName", "date", "etagCheckDate"};

     public RemoteFileMetaDataDatabaseHelper() {
          // Version 2; any other stored version leads to onUpgrade or onDowngrade, which discard
          // all rows.
          super(SharedFactory.getTwsApp().instance().getApplicationContext(), "atws_remote_file_meta_data", null, 2);
          // Opening here runs onCreate, onUpgrade or onDowngrade as needed, and then the IF NOT
          // EXISTS statements also cover tables that an earlier schema lacked.
          SQLiteDatabase db = this.getWritableDatabase();

          try {
               this.createTablesIfNeeded(db);
          } catch (Throwable e) {
               try {
                    db.close();
               } catch (Throwable closeError) {
                    e.addSuppressed(closeError);
               }

               throw e;
          }

          db.close();
     }

     public void onCreate(SQLiteDatabase db) {
          this.createTablesIfNeeded(db);
     }

     /**
      * Safe to run again, since every statement uses IF NOT EXISTS.
      */
     public final void createTablesIfNeeded(SQLiteDatabase db) {
          createImageTableIfNeeded(db);
          createVideoTableIfNeeded(db);
          createWebappTableIfNeeded(db);
     }

     public static void createImageTableIfNeeded(SQLiteDatabase db) {
          createMediaTableIfNeeded(db, RemoteFileMetaDataDatabaseHelper.FileDataType.ImageFile);
     }

     public static void createVideoTableIfNeeded(SQLiteDatabase db) {
          createMediaTableIfNeeded(db, RemoteFileMetaDataDatabaseHelper.FileDataType.VideoFile);
     }

     /**
      * Image and video tables go through this path and the webapp table does not; they differ only
      * in the index statements issued.
      */
     public static void createMediaTableIfNeeded(SQLiteDatabase db, FileDataType dataType) {
          createFileTableIfNotExists(db, dataType);
          db.execSQL("CREATE INDEX IF NOT EXISTS urlIndex ON " + dataType.tableName() + " (" + "url" + ")");
          db.execSQL("CREATE INDEX IF NOT EXISTS dateIndex ON " + dataType.tableName() + " (" + "date" + ")");
     }

     public static void createWebappTableIfNeeded(SQLiteDatabase db) {
          FileDataType dataType = RemoteFileMetaDataDatabaseHelper.FileDataType.WebAppFile;
          createFileTableIfNotExists(db, dataType);
          db.execSQL("CREATE INDEX IF NOT EXISTS fileNameIndex ON " + dataType.tableName() + " (" + "fileName" + ")");
     }

     /**
      * Every column is NOT NULL, so inserting metadata with a null field throws.
      */
     public static void createFileTableIfNotExists(SQLiteDatabase db, FileDataType dataType) {
          db.execSQL("CREATE TABLE IF NOT EXISTS " + dataType.tableName() + " (" + "url" + " TEXT NOT NULL," + "etag" + " TEXT NOT NULL," + "fileName" + " TEXT NOT NULL," + "date" + " INTEGER NOT NULL," + "etagCheckDate" + " INTEGER NOT NULL" + ")");
     }

     /**
      * Stored metadata is thrown away, not migrated; the cached files then look unknown to the
      * downloader.
      */
     public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
          S.log("atws_remote_file_meta_data is upgraded.");
          this.recreateDb(db);
     }

     public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
          S.log("atws_remote_file_meta_data is downgraded.");
          this.recreateDb(db);
     }

     /**
      * Drops all three tables, then onCreate rebuilds them and issues the index statements again.
      */
     public final void recreateDb(SQLiteDatabase db) {
          db.execSQL("DROP TABLE IF EXISTS " + RemoteFileMetaDataDatabaseHelper.FileDataType.ImageFile.tableName());
          db.execSQL("DROP TABLE IF EXISTS " + RemoteFileMetaDataDatabaseHelper.FileDataType.VideoFile.tableName());
          db.execSQL("DROP TABLE IF EXISTS " + RemoteFileMetaDataDatabaseHelper.FileDataType.WebAppFile.tableName());
          this.onCreate(db);
     }

     /**
      * Returns every row that matches and then deletes the same selection, so a null selection
      * empties the table. The given columns must follow ALL_COLUMNS order, because rows are parsed
      * by position. The result is an empty list when nothing matches.
      */
     public List retrieveAndDeleteRecords(String tableName, String[] columns, String selection, String[] selectionArgs) {
          List records = null;
          SQLiteDatabase db = this.getWritableDatabase();

          try {
               Cursor result = db.query(tableName, columns, selection, selectionArgs, null, null, null);

               try {
                    records = new ArrayList();

                    while(result.moveToNext()) {
                         RemoteFileMetaData record = RemoteFileMetaData.parseImageFromCursor(result);
                         records.add(record);
                    }

                    // Runs only after all rows have been read, so the returned list holds exactly
                    // what was deleted unless another writer changes the table in between.
                    db.delete(tableName, selection, selectionArgs);
               } catch (Throwable e) {
                    if (result != null) {
                         try {
                              result.close();
                         } catch (Throwable closeError) {
                              e.addSuppressed(closeError);
                         }
                    }

                    throw e;
               }

               result.close();
          } catch (Throwable e) {
               try {
                    db.close();
               } catch (Throwable closeError) {
                    e.addSuppressed(closeError);
               }

               throw e;
          }

          db.close();
          return records;
     }

     public void insertOrUpdateFileByUrl(RemoteFileMetaData image, FileDataType dataType) {
          this.insertOrUpdateRecentRecord(image, dataType, "url = ?", new String[]{image.url()});
     }

     /**
      * Upserts: if any row matches the filter it updates every matching row, otherwise it inserts
      * a new one.
      */
     public final void insertOrUpdateRecentRecord(RemoteFileMetaData image, FileDataType dataType, String filterClause, String[] filterArgs) {
          String tableName = dataType.tableName();
          SQLiteDatabase db = this.getWritableDatabase();

          try {
               // The limit of "1" only tests whether a row exists; the update below is not
               // limited.
               Cursor result = db.query(tableName, ALL_COLUMNS, filterClause, filterArgs, null, null, null, "1");

               try {
                    if (result.getCount() > 0) {
                         db.update(tableName, image.createContentValues(), filterClause, filterArgs);
                    } else {
                         // insertOrThrow raises an SQLException instead of returning -1, so a
                         // constraint failure reaches the caller.
                         db.insertOrThrow(tableName, null, image.createContentValues());
                    }
               } catch (Throwable e) {
                    if (result != null) {
                         try {
                              result.close();
                         } catch (Throwable closeError) {
                              e.addSuppressed(closeError);
                         }
                    }

                    throw e;
               }

               result.close();
          } catch (Throwable e) {
               try {
                    db.close();
               } catch (Throwable closeError) {
                    e.addSuppressed(closeError);
               }

               throw e;
          }

          db.close();
     }

     public RemoteFileMetaData selectRecordByUrl(String url, FileDataType dataType) {
          // This is an exact match on the URL. With a null url the first row of the table is
          // returned.
          String selection = url == null ? null : "url = ?";
          return this.selectRecord(dataType, selection, url == null ? null : new String[]{url});
     }

     /**
      * Returns null when nothing matches.
      */
     public final RemoteFileMetaData selectRecord(FileDataType dataType, String selection, String[] selectionArgs) {
          SQLiteDatabase db = this.getReadableDatabase();

          RemoteFileMetaData data;
          try {
               Cursor cursor = db.query(dataType.tableName(), ALL_COLUMNS, selection, selectionArgs, null, null, null, "1");

               RemoteFileMetaData found;
               try {
                    found = null;

                    // With the limit of "1" the loop runs at most once, so found holds the first
                    // matching row.
                    while(cursor.moveToNext()) {
                         found = RemoteFileMetaData.parseImageFromCursor(cursor);
                    }
               } catch (Throwable e) {
                    if (cursor != null) {
                         try {
                              cursor.close();
                         } catch (Throwable closeError) {
                              e.addSuppressed(closeError);
                         }
                    }

                    throw e;
               }

               cursor.close();
               data = found;
          } catch (Throwable e) {
               try {
                    db.close();
               } catch (Throwable closeError) {
                    e.addSuppressed(closeError);
               }

               throw e;
          }

          db.close();
          return data;
     }

     /**
      * Each constant supplies its own table name, used for creating, dropping and querying the
      * table.
      */
     public static enum FileDataType {
          ImageFile {
               public String tableName() {
                    return "metaImage";
               }
          },
          VideoFile {
               public String tableName() {
                    return "metaVideo";
               }
          },
          WebAppFile {
               public String tableName() {
                    return "webAppFileMetaData";
               }
          };

          private FileDataType() {
          }

          public abstract String tableName();
     }
}
