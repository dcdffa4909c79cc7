/*
 * Keeps a queue of pending mail-server transactions in a SQLite table with two columns: TYPE holds
 * a MailServerTransactions.TransactionType ordinal, and _data1 holds the transaction's argument as
 * text. Each BaseTransaction writes its own row through addTransaction. getNextTransaction
 * rebuilds one row into the matching subclass, and deleteTransaction removes rows by type and
 * data. Each method opens a database handle through DBHelper per call and closes it on its normal
 * path, so no handle is kept between calls.
 */
package com.motorola.visualvoicemail.engine.clientinteraction;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.motorola.visualvoicemail.utils.VvmSettings;

import java.util.HashSet;
import java.util.Set;

public class TransactionDatabase {
    
    
    private static final String TAG = "TransactionDatabase";

    public static final String DATABASE_TABLE_NAME = "transactions";
    
    
    public static final String TYPE = "TYPE";
    /**
     * Text column holding a numeric argument, such as a message uid. It is parsed back with
     * Long.parseLong or Integer.parseInt, depending on the row's type.
     */
    public static final String  DATA1  = "_data1" ;
   
    private DBHelper dbHelper;
    /**
     * Kept only so that rebuilt transactions in getNextTransaction can be given a Context.
     */
    private Context mContext;
    
    
    public TransactionDatabase(Context ctx) {
        mContext = ctx;
        dbHelper = new DBHelper(ctx);
    }

    public void addTransaction(BaseTransaction transaction) {
        if(VvmSettings.DEBUG)
            Log.d(TAG, "addTransaction " + transaction);
        
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        try {
            // The transaction inserts its own row. The finally closes the handle even if that
            // insert throws.
            transaction.addTransaction(db);   
        } finally {
            db.close();
        }
        
    }
    
    public BaseTransaction getNextTransaction() {
        String data1;
        BaseTransaction trans = null;
        int type;
        
        if(VvmSettings.DEBUG)
            Log.v(TAG, "popTransaction");
        
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String[] projection = { TYPE, DATA1};
        // No selection or ordering is given, so the row used is whichever one SQLite returns
        // first. Nothing is removed here, and the row stays queued until deleteTransaction deletes
        // it.
        Cursor cursor = db.query(DATABASE_TABLE_NAME, projection, 
                null, null, null, null, null);
        
        if (cursor != null) {
            try {
            if(cursor.moveToFirst()){

                type = cursor.getInt(cursor.getColumnIndex(TYPE));
                data1 = cursor.getString(cursor.getColumnIndex(DATA1));
                trans = null;
                // The stored TYPE must be a valid TransactionType ordinal, or values()[type]
                // throws. Types without a case leave trans null and are only logged. For example,
                // a row holding DELETE's ordinal and "42" becomes a MarkasDeleteTransaction for
                // uid 42.
                switch(MailServerTransactions.TransactionType.values()[type]) {
                    case MARK_AS_SEEN:
                        // A non-numeric _data1 makes the parse throw NumberFormatException. The
                        // finally still closes the cursor.
                        trans = new MarkasSeenTransaction(mContext, Long.parseLong(data1));
                        break;
                    case DELETE:
                        trans = new MarkasDeleteTransaction(mContext, Long.parseLong(data1));
                        break; 
                    case ACTIVATE_GREETING:
                        trans = new ActivateGreetingTransaction(mContext, Integer.parseInt(data1));
                        break;    
                    case MODIFY_CDG_GROUP:
                        trans = new ModifyCDGMailingListTransaction(mContext, Integer.parseInt(data1));
                        break;
                    case DELETE_CDG_GROUP:
                        trans = new DeleteCDGMailingListTransaction(mContext, Integer.parseInt(data1));
                        break;
                    case DELETE_GREETING:
                        trans = new DeleteGreetingTransaction(mContext, Long.parseLong(data1));
                        break;
                    case DEACTIVATE_GREETING:
                        trans = new DeactivateGreetingTransaction(mContext, Integer.parseInt(data1));
                        break;    
                     default:
                         if(VvmSettings.DEBUG) {
                             Log.d(TAG, "Invalid transaction type: " + type);
                         }
                         break;                            
                }
            }
            } finally {
                cursor.close();
            }
            db.close();
            if(VvmSettings.DEBUG)
                Log.d(TAG, "popTransaction returns " + trans);
        }
        
        return trans;
    }

    public boolean isEmpty() {
        if(VvmSettings.DEBUG)
            Log.v(TAG, "isEmpty");

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        
        String[] projection = { TYPE};
        Cursor cursor = db.query(DATABASE_TABLE_NAME, projection, 
                        null, null, null, null, null); 
        
        // Counts every queued row of any type, so a single queued row makes the result false.
        int count = cursor.getCount();
        cursor.close();
        
        db.close();
        
        if(VvmSettings.DEBUG)
            Log.d(TAG, "isEmpty counts " + count);        
        
        return  (count == 0);
    }
    
    void deleteAllTransactions() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        if(db != null) {
            // A null where clause removes every row in the table.
            db.delete(DATABASE_TABLE_NAME, null, null);
            db.close();
        }
    }

    Set<Long> getDeletedMessages() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Set<Long> uids = new HashSet<Long>();

        String[] projection = { DATA1 };
        // Builds a selection such as "TYPE=n", where n is DELETE's ordinal, so only queued
        // deletions are read. The Set merges any duplicate uids.
        String selection = TYPE + "=" + MailServerTransactions.TransactionType.DELETE.ordinal();
        Cursor cursor = db.query(DATABASE_TABLE_NAME, projection, 
                selection, null, null, null, null);
        
        if (cursor != null) {
            if(cursor.moveToFirst()){
                do {
                    // Index 0 is _data1, because it is the only projected column.
                    uids.add(Long.parseLong(cursor.getString(0)) );
                } while(cursor.moveToNext());                
            } 
            cursor.close();
        }
        db.close();
        
        return uids;
    }
    

    public void deleteTransaction(BaseTransaction transaction) {

        
        // With type 1 and data "42", the clause becomes "TYPE=1 AND _data1=42". With null data,
        // every row of that type matches.
        String where = TYPE + "=" + transaction.getType();
        String data = transaction.getData();
        if(data != null) {
            where = where + " AND " + DATA1 + "=" + data;
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Deletes every matching row, so queued duplicates of one transaction are removed
        // together.
        db.delete(DATABASE_TABLE_NAME, where, null);
        db.close();
        
    }    
    
    /**
     * Creates the table on the first open of the transactions.dat file. Version 1 is the value
     * that onUpgrade compares against.
     */
    private static class DBHelper extends SQLiteOpenHelper {
        private static final String DATABASE_CREATE =
                "CREATE TABLE " + DATABASE_TABLE_NAME + " (" +
                TYPE + " integer not null," +
                DATA1 + " text"  + ");";

        private static final String DATABASE_NAME = "transactions.dat";
        private static final int DATABASE_VERSION = 1;


        public DBHelper(Context ctx) {
            super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                               + newVersion + ", which will destroy all old data");
            // Dropping and recreating the table discards every queued transaction on any version
            // change.
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_NAME);
            onCreate(db);
        }

    }    

}
