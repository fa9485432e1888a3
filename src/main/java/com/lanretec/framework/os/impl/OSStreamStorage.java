/*
 * Stores numbered binary records for one named table inside a single SQLite database that all
 * instances share. Each record is a row holding an entryId and a Body blob. addRecord hands out
 * ids from a counter kept in per-table SharedPreferences. Data is written through an output stream
 * that buffers in memory and, on close, calls updateRecord to insert or update the row. Reading
 * loads the whole blob into memory. The database handle is static and opened once under a class
 * lock; the table is created by the constructor because that helper's onCreate and onUpgrade do
 * nothing.
 */
package com.lanretec.framework.os.impl;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanretec.app.TheApp;
import com.lanretec.framework.os.StorageInputStream;
import com.lanretec.framework.os.StorageOutputStream;
import com.lanretec.framework.os.StreamStorage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

class OSStreamStorage extends StreamStorage{
    static final String LOG_TAG = "FW_STOR";
   /**
    * One handle shared by every instance and table, opened lazily by the first constructor and
    * never closed here.
    */
   private static SQLiteDatabase db;

    private SharedPreferences sharedPref;
    /**
     * Values put through this editor reach storage only when commit is called, as addRecord does.
     */
    private SharedPreferences.Editor sharedPrefEditor;
    private static final String SHARED_PREF_MAX_ID = "max_id";
    /**
     * Ids returned by addRecord whose row has not been written yet; updateRecord inserts these
     * directly instead of trying an UPDATE first.
     */
    private Hashtable addedIds;

   /** The name of the records column in the database */
   public static final String KEY_ID = "_id";

   /** The name of the database file on the file system */
   private static final String DATABASE_NAME = "vvm.db";

   /** The version of the database that this class understands. */
   private static final int    DATABASE_VERSION = 1;
   private MyDBHelper dbHelper;

   /**
    * Highest id handed out so far; the next addRecord returns maxId + 1.
    */
   private int maxId = 0;

   private String tableName;

   /**
    * tableName is concatenated into every SQL statement, so it must be a valid SQL identifier.
    */
   public OSStreamStorage(String tableName) {
       this.tableName = tableName;
       sharedPref = OSContext.getContext().getSharedPreferences(TheApp.PRODUCT_IDENTIFIER + "_" + tableName,
               Context.MODE_PRIVATE);
       sharedPrefEditor = sharedPref.edit();
       addedIds = new Hashtable();

       // The class-level lock makes concurrent constructors open only one database handle between
       // them.
       synchronized(OSStreamStorage.class) {
           if(db == null) {
               SQLiteOpenHelper dbHelper = new SQLiteOpenHelper(OSContext.getContext(), DATABASE_NAME, null, DATABASE_VERSION) {

                   @Override
                   public void onCreate(SQLiteDatabase db) {
                       // do nothing
                   }

                   @Override
                   public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                       // do nothing
                   }

               };

               db = dbHelper.getWritableDatabase();
               // WAL mode is requested by method name through the reflection wrapper rather than
               // by a direct call.
               UtilsOS.ReflectionWrapper rfSqliteDb = new UtilsOS.ReflectionWrapper(db);
               rfSqliteDb.invokeMethod("enableWriteAheadLogging", null);

           }
       }
       // entryId is UNIQUE, so a second insert with an existing id fails and insert returns -1.
       String dbCreate = "CREATE TABLE IF NOT EXISTS " + tableName + "(" +
               KEY_ID + " INTEGER PRIMARY KEY," +
               "entryId INTEGER Unique," +
               "Body DATA);";



       db.execSQL(dbCreate);

       // Seeds the counter from preferences, else from the table, e.g. rows with entryId 3 and 7
       // give maxId 7, so addRecord next returns 8. A failed query leaves it at 0.
       if(sharedPref.contains(SHARED_PREF_MAX_ID)) {
           maxId = sharedPref.getInt(SHARED_PREF_MAX_ID, 0);
       } else {

           Cursor c = null;

           try{
               c = db.rawQuery("SELECT Max(entryId) FROM " + tableName, null);
               if (c != null && c.moveToFirst()) {
                   maxId = c.getInt(0);
               }
           }catch(Exception e){

           }finally{
               if (c != null){
                   c.close();
               }
           }

           // Not committed here; the value is persisted with the next addRecord commit.
           sharedPrefEditor.putInt(SHARED_PREF_MAX_ID, maxId);
       }
   }


   
   /**
    * Only reserves an id; no row exists until updateRecord or a closed output stream writes one.
    * Committing before returning keeps ids unique across restarts, and deleted ids are never
    * handed out again.
    */
   public synchronized int addRecord() {
       FactoryLogger.getLogger().write(LOG_TAG, "addRecord");

       maxId ++;

       sharedPrefEditor.putInt(SHARED_PREF_MAX_ID, maxId);
       sharedPrefEditor.commit();

       Integer newId = new Integer(maxId);
       addedIds.put(newId, newId);
       return maxId;
   }

   
   public boolean deleteRecord(int rid) {
      try {
          // Dropping the pending mark makes a later updateRecord for this id take the
          // update-then-insert path.
          addedIds.remove(new Integer(rid));
          // True only if a matching row was removed; no row or any exception gives false.
          return db.delete(tableName, "entryId=" + Integer.valueOf(rid).toString(), null) > 0;
      }
      catch(Exception ex) {
        return false;
      }
   }

   public void update(String sqlQuery) {
      FactoryLogger.getLogger().write(LOG_TAG, "update");
       // sqlQuery follows the table name directly, so it must begin with a space, as in " SET
       // Body=... WHERE ...".
       db.execSQL("UPDATE " + tableName + sqlQuery);
   }

   /**
    * Returns every stored entryId in query order; ids reserved by addRecord but not yet written
    * are absent. On an error the entries gathered so far are returned.
    */
   public Vector<Integer> enumerate() {
      
      Vector<Integer> entries = new Vector<Integer>();
      
      
      Cursor c = null;
      try {
          // Find all the entry ids in the table
          c = db.query(tableName, new String[] { "entryId" }, null, null, null, null, null);
          if (c != null && c.moveToFirst()) {
              do {
                  entries.addElement(c.getInt(0));
              } while (c.moveToNext());
          }
      } catch (Exception e) {
          FactoryLogger.getLogger().write(LOG_TAG, "enumerate() exception");
      } finally {
          if(c != null) {
              c.close();
          }
      }
      
      return entries;
      
   }

   public boolean clearTable(){
       // True if at least one row was removed; unlike deleteAllRecords, pending ids in addedIds
       // are kept.
       return db.delete(tableName, null, null) > 0;
   }
    
   /**
    * The stream reads the whole Body blob at construction, so later row changes are not seen by
    * it.
    */
   public StorageInputStream getRecord(int rid) {
        return new AndroidInputStream(rid);
   }

    /**
     * Builds the same fully loaded stream as getRecord.
     */
    public StorageInputStream getRecordProgressive(int rid) {
        return new AndroidInputStream(rid);
    }

    public boolean updateRecord(int rid, InputStream r){
        // The data goes through a fresh buffered output stream for rid, which stores it via
        // updateRecord when closed.
        return openOutputStream(rid).copyFrom(r);
    }

   /**
    * Writes r as the body of rid. Example: addRecord returns 5, so 5 is pending and the row is
    * inserted; 5 is then unmarked so the next call updates. For rid 9 that was never reserved and
    * has no row, the UPDATE matches 0 rows and an insert follows.
    */
   public boolean updateRecord(int rid, byte[] r) {
      boolean ret;
      try {
          FactoryLogger.getLogger().write(LOG_TAG, "updateRecord()");


          ContentValues values = new ContentValues();


          values.put("Body", r);

          Integer id = new Integer(rid);
          // Short-circuit: a pending id skips the UPDATE entirely.
          if (addedIds.get(id) != null || db.update(tableName, values, "entryId=" + Integer.valueOf(rid).toString(), null) == 0) {
              addedIds.remove(id);
              values.put("entryId", rid);
              // -1 means the insert failed, for example on a duplicate entryId.
              if (db.insert(tableName, null, values) == -1) {
                  return false;
              }

          }

          ret = true;
      } catch (Exception e) {
          FactoryLogger.getLogger().write(e);
          ret = false;

      }

      return ret;
   }

   /**
    * Returns fixed figures that do not depend on the database contents.
    */
   public static long getUsedSpace() {
      return 0;
   }

   public static long getFreeSpace() {
      return 100;
   }
   
	
	   
   /**
    * Removes every row and every pending id and asks SQLite to release spare memory; maxId is not
    * reset, so new ids continue after the last one.
    */
   public void deleteAllRecords() {
               db.delete(tableName, null, null);
           SQLiteDatabase.releaseMemory();

           addedIds.clear();
   }
   
   
   /**
    * Returns 0 when a row with entryId rid exists and 1 when it does not or the query fails, the
    * reverse of a boolean-style flag.
    */
   public int hasRecord(int rid) {
      int retVal = 1;
      Cursor c = null;
      try {

          FactoryLogger.getLogger().write(LOG_TAG, "hasRecord()");
          c = db.query(tableName, new String[] {"entryId"}, "entryId = " + Integer.valueOf(rid).toString(), null, null, null, null);
          
          // Test if the record exists
          if (c.moveToFirst()) {
             retVal = 0;
              c.getInt(0);
              
          }
      } catch (Exception e) {
          FactoryLogger.getLogger().write(LOG_TAG, "hasRecord() exception");
      } finally {
          if(c != null) {
              c.close();
          }
      }
      return retVal;
   }

    /**
     * Each call gets its own empty buffer; nothing reaches the table until that stream is closed.
     */
    public StorageOutputStream openOutputStream(int pos) {
        return new OSStreamStorage.AndroidOutputStream(db, pos);
    }

    /**
     * Serves a record's body from an in-memory copy. If no row matches, mBais stays null and the
     * read, mark, skip and available calls throw NullPointerException, so hasRecord can be checked
     * first.
     */
    private class AndroidInputStream extends StorageInputStream {
        private ByteArrayInputStream mBais;
        /**
         * Counts bytes returned by the read methods only; skip and reset leave it unchanged.
         */
        private int mPostion;

        public AndroidInputStream(int rid) {
            Cursor c = null;
            try {
                c = db.query(tableName, new String[] {"Body"}, "entryId = " + Integer.valueOf(rid).toString(), null, null, null, null);

                if (c.moveToFirst()) {
                    byte[] record = c.getBlob(0);

                    mBais = new ByteArrayInputStream(record);
                    if (mBais == null) {
                        FactoryLogger.getLogger().write(1, LOG_TAG, "AndroidInputStream problem, mBais = null");
                    }
                } else {
                    FactoryLogger.getLogger().write(1, LOG_TAG, "AndroidInputStream problem, mBais will be null");
                }
                c.close();
            } catch (Exception e) {
                FactoryLogger.getLogger().write(1, LOG_TAG, "AndroidInputStream exception");
                FactoryLogger.getLogger().write(1, LOG_TAG, e);
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }



        public boolean markSupported() {
            return true;
        }
        public void mark(int readlimit) {
            mBais.mark(readlimit);
        }
        public void reset() throws IOException {
            mBais.reset();
        }
        public long skip(long n) throws IOException {
            return mBais.skip(n);
        }
        public int available() throws IOException {
            return mBais.available();
        }

        public int read(byte[] b) throws IOException {
            int readBytes = mBais.read(b);
            if(readBytes != -1) {
                mPostion += readBytes;
            }
            return readBytes;
        }
        public int read(byte[] b, int off, int len) throws IOException {
            int readBytes = mBais.read(b, off, len);
            if(readBytes != -1) {
                mPostion += readBytes;
            }
            return readBytes;
        }
        public int read() throws IOException {
            int ret = mBais.read();
            if(ret != -1){
                mPostion ++;
            }
            return ret;
        }

        /**
         * Dropping the buffer frees the copied blob; reads after close throw NullPointerException.
         */
        public void close() throws IOException {
            if (mBais != null) {
                mBais.close();
                mBais = null;
            }
             super.close();

        }

        public int getPosition() {
            return mPostion;
        }

        /**
         * Changes only the counter, not where the next read starts.
         */
        public void setPosition(int newPos) throws IOException {
            mPostion = newPos;
        }
    }


    /**
     * Collects written bytes in memory and on close stores them as the body of mId through
     * updateRecord, which inserts or updates as needed.
     */
    private class AndroidOutputStream extends StorageOutputStream {

        private int mId;
        private ByteArrayOutputStream baos;
        public AndroidOutputStream(SQLiteDatabase db, int id) {
            this.mId=id;

            baos = new ByteArrayOutputStream();
        }

        public void write(byte[] b) throws IOException {
            baos.write(b);
        }

        public void write(byte[] b, int off, int len) throws IOException {
            baos.write(b, off, len);
        }

        public void write(int b) throws IOException {
            baos.write(b);
        }

        /**
         * Copies in 20 KB chunks until read returns 0 or -1.
         */
        public void write(InputStream is) throws IOException{
            int numread;
            final int bufsize = 20*1024;
            byte[] buf = new byte[bufsize];

            while((numread = is.read(buf)) > 0 )
            {
                write(buf, 0,numread);
            }
        }

        /**
         * A failed store throws IOException and keeps the buffer, so close can be retried. After a
         * successful store the buffer is nulled, so a second close only calls super.close.
         */
        public void close() throws IOException {
            if (baos != null) {
                byte[] b = baos.toByteArray();
                if (!updateRecord(mId, b)) {
                    throw new IOException("updateRecord failed for id " + mId);
                }
                baos.close();
                baos = null;
            }
            super.close();
        }
    }

    /**
     * Runs creationString when the database is created and on every open, and drops and recreates
     * the table on a version change.
     */
    private static class MyDBHelper extends SQLiteOpenHelper {

        private String creationString;
        private String tableName;

        public MyDBHelper(String name,
                          SQLiteDatabase.CursorFactory factory,
                          int version, String tableName, String creationString) {
            super(OSContext.getContext(), name, factory, version);
            this.creationString = creationString;
            this.tableName = tableName;
        }

        public void onCreate(SQLiteDatabase db) {
            // Create all the tables
            db.execSQL(creationString);
        }

        public void onUpgrade(SQLiteDatabase db,
                              int oldVersion,
                              int newVersion) {
            // Upgrade policy: drop the old table and recreate it.
            FactoryLogger.getLogger().write(
                    2,
                    LOG_TAG,
                    "Upgrading from version {0} to {1}, which will destroy all old data",
                    new Object[] { new Integer(oldVersion), new Integer(newVersion)});

            // Every row in the table is lost on a version change before onCreate rebuilds it
            // empty.
            db.execSQL("DROP TABLE IF EXISTS " + tableName);
            onCreate(db);
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            //Make sure the table exists
            db.execSQL(creationString);
        }
    }


}
