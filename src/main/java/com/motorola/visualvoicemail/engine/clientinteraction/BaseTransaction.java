/*
 * Base for queued mail server operations. Each one is a pair of a type ordinal and a data string,
 * kept as one row in the transactions table under the columns TYPE and _data1. Subclasses
 * implement executeTransaction, and some override addTransaction to merge with rows already queued
 * by using isPresent and deleteTransaction.
 */
package com.motorola.visualvoicemail.engine.clientinteraction;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.motorola.visualvoicemail.engine.MailServerConnection;
import com.motorola.visualvoicemail.engine.MailServerException;

public abstract class BaseTransaction {

    /**
     * Matches rows on both type and data; the arguments must be given in that order.
     */
    public static String DEFAULT_SELECTION = "TYPE=? AND _data1=?";

    private int mTrnsactionType;

    private String mData;
    private Context mContext;

    public BaseTransaction(Context ctx, int transactionType, String data) {
        mTrnsactionType = transactionType;
        mData = data;
        mContext = ctx;
    }

    public int getType() {
        return mTrnsactionType;
    }

    public String getData() {
        return mData;
    }

    protected Context getContext() {
        return mContext;
    }

    @Override
    public String toString() {
        // The stored type is used as an index into TransactionType.values(), so it must be a valid
        // ordinal or this throws.
        return MailServerTransactions.TransactionType.values()[mTrnsactionType].toString() + " : " + mData;
    }

    abstract public void executeTransaction(MailServerConnection server) throws MailServerException;

    public void addTransaction(SQLiteDatabase db) {
        // Insertion is skipped when the same type and data are already queued, so adding twice
        // leaves one row.
        if (!isPresent(db, mTrnsactionType, mData)) {
            ContentValues values = new ContentValues();
            values.put("TYPE", mTrnsactionType);
            values.put("_data1", mData);
            db.insert("transactions", null, values);
        }
    }

    // Check if transaction already present in DB
    public static boolean isPresent(SQLiteDatabase db, int type, String data) {
        boolean flag = false;
        String[] colums = new String[] { "TYPE",
                "_data1" };
        String[] selectionArgs = new String[] { String.valueOf(type), data };
        Cursor c = db.query("transactions", colums,
                DEFAULT_SELECTION, selectionArgs, null, null, null);
        if (c != null) {
            // A null cursor counts as not present.
            flag = (c.getCount() > 0);
            c.close();
        }
        return flag;
    }

    // delete old transaction in DB
    // return true if any transaction removed.
    public static boolean deleteTransaction(SQLiteDatabase db, int type, String data) {
        String where = "TYPE=? AND _data1=?";
        String[] Whereargs= new String[] { String.valueOf(type), data };
        int rows = db.delete("transactions", where, Whereargs);
        // Every matching row is deleted; the result is true if at least one was removed.
        return (rows != 0);
    }


}
