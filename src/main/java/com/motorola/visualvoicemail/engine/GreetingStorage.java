/*
 * Reads and writes greeting rows through the content resolver at Greetings.CONTENT_URI. Rows are
 * selected by _id or by greeting _type and hold the server _uid, activation, duration, time, audio
 * path in _data, a second file reference and a mailing list. A type is held by a slot row: a
 * placeholder gets uid -1, and the delete helpers reset columns rather than removing rows, leaving
 * deletePermanently as the only real delete. updateGreeting moves a downloaded greeting's temp
 * file into the private greetings directory, names it after the row id and rewrites that row.
 * Several writers synchronize on the class so their updates do not interleave.
 */
package com.motorola.visualvoicemail.engine;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.motorola.visualvoicemail.engine.clientinteraction.MailServerTransactions;
import com.motorola.visualvoicemail.provider.VvmProvider.Greetings;
import com.motorola.visualvoicemail.utils.VvmSettings;

import java.io.File;
import java.util.HashSet;

public class GreetingStorage {

    private static final String TAG = "GreetingStorage";
    public static final String EXTRA_GREETING_TYPE = "updated_greeting_type";

    private GreetingStorage(Greeting greeting) {

    }

    public static void updateMailingLists(Context ctx, int greetingType, String mdnList) {
        ContentValues values = new ContentValues();
        // The comparisons ignore case, so null, "undefined", "EMPTY" or a blank string such as "
        // " all store SQL NULL instead of text.
        if (mdnList == null || mdnList.equalsIgnoreCase("Undefined")
                || mdnList.equalsIgnoreCase("Empty") || mdnList.trim().length() == 0) {
            values.putNull("_cdg_mdns");
        } else {
            values.put("_cdg_mdns", mdnList);
        }
        ctx.getContentResolver().update(Greetings.CONTENT_URI, values,
                "_type=" + greetingType, null);
    }

    /**
     * Returns at once; the update runs on a new thread, and the caller cannot tell when it
     * finishes or whether it failed.
     */
    public static void activateGreetingAsync(final Context context, final int type,
            final boolean isActive) {
        new Thread(new Runnable() {
            public void run() {
                activateGreetingType(type, isActive, context);
            }
        }).start();
    }

    /**
     * Builds headers without date or duration. Since headers are equal by type, a later row of a
     * type already in the set is dropped by HashSet.add, so the first row returned for each type
     * wins.
     */
    public static HashSet<GreetingHeader> getLocalGreetingHeaders(Context context) {
        String[] projections = {
                "_id", "_uid", "_type", "_activated"
        };

        Cursor cursor = context.getContentResolver().query(Greetings.CONTENT_URI,
                projections, null, null, null);
        HashSet<GreetingHeader> greetingHeaders = new HashSet<GreetingHeader>();

        if (cursor != null && cursor.moveToFirst()) {
            do {
                long id = cursor
                        .getLong(cursor
                        .getColumnIndex("_id"));
                // Inside a do-while, continue jumps to the moveToNext condition, so rows with a
                // negative id are skipped without stalling the loop.
                if (id < 0) continue;
                GreetingHeader gh = new GreetingHeader(id, cursor
                        .getLong(cursor.getColumnIndex("_uid")), cursor
                                .getInt(cursor.getColumnIndex("_activated")) == 1,
                        cursor.getInt(cursor.getColumnIndex("_type")));
                greetingHeaders.add(gh);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        return greetingHeaders;
    }

    /**
     * Returns one uid per row in provider order, including the -1 of placeholder rows; a null or
     * empty cursor gives an empty array, never null.
     */
    public static long[] getLocalUids(Context context) {
        String[] projections = {
                "_uid"
        };
        Cursor cursor = context.getContentResolver().query(Greetings.CONTENT_URI,
                projections, null, null, null);
        long uidList[];
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            uidList = new long[cursor.getCount()];
            int counter = 0;
            do {
                uidList[counter++] = cursor.getLong(0);
            } while (cursor.moveToNext());
            cursor.close();
        } else {
            if (cursor != null) {
                cursor.close();
            }
            uidList = new long[0];
        }
        return uidList;
    }

    public static void deActivateGreeting(final Context ctx, final int greetingType) {
        // The local update runs on AsyncTask's serial executor, while the server transaction below
        // is queued at once on the calling thread, so it may be queued before the row changes.
        AsyncTask.execute(new Runnable() {
            public void run() {
                ContentValues values = new ContentValues();
                values.put("_activated", 0);
                String where = "_type=" + greetingType;
                ctx.getContentResolver().update(Greetings.CONTENT_URI, values, where, null);
            }
        });
        MailServerTransactions.getInstance().addDeactivateGreetingTransaction(ctx, greetingType);
    }

    /**
     * Looks only at types 1000 and 1001 and returns the type of the last activated row in cursor
     * order, or -1. For example rows (1000, 0) and (1001, 1) give 1001.
     */
    public static int getActiveGreetingType(Context ctx) {

        String projections[] = new String[] {
                "_type", "_activated"
        };
        String selection = "_type=? OR _type=?";

        String selectionArgs[] = new String[] {
                String.valueOf(1000),
                String.valueOf(1001)
        };

        Cursor c = ctx.getContentResolver().query(Greetings.CONTENT_URI, projections,
                selection, selectionArgs, null);
        int activeGreeting = -1;
        if (c != null && c.moveToFirst()) {
            do {
                // An inactive row moves on to the next one without changing the result.
                if (c.getInt(1) == 0) continue;
                activeGreeting = c.getInt(0);
            } while (c.moveToNext());
        }
        if (c != null) {
            c.close();
        }
        return activeGreeting;
    }

    /**
     * Inserts a new row rather than filling an existing slot. getDuration may open the audio file
     * here, and any failure during the insert deletes that file so that no row-less audio is left
     * behind.
     */
    public static void addGreeting(Greeting greeting, Context context) {

        ContentValues values = new ContentValues();
        try {
            values.put("_uid", greeting.getUid());
            values.put("_activated", greeting.IsActive());
            values.put("_duration", greeting.getDuration());
            values.put("_time", greeting.getTime());
            values.put("_data", greeting.getAudioFilePath());
            values.put("_type", greeting.getGreetingType());
            context.getContentResolver().insert(Greetings.CONTENT_URI, values);
        } catch (Exception e) {
            File greetingFile = new File(greeting.getAudioFilePath());
            try {
                if (greetingFile.exists()) {
                    greetingFile.delete();
                }
            } catch (Exception ee) {
                // ignoring the exception in file deleting
            }
            Log.e(TAG, "MailStorage update failed due to exception");
        }
    }

    public static void addGreetingPlaceHolder(int greetingType, Context context) {

        ContentValues values = new ContentValues();
        // A uid of -1 marks the slot for this type as holding no server greeting.
        values.put("_uid", -1);
        values.put("_type", greetingType);
        context.getContentResolver().insert(Greetings.CONTENT_URI, values);
    }

    /**
     * Changes only the single row with this id.
     */
    public static synchronized void activateGreeting(long id, boolean activated,
            Context context) {
        ContentValues values = new ContentValues();
        values.put("_activated", activated ? 1 : 0);
        context.getContentResolver().update(Greetings.CONTENT_URI, values,
                "_id="
                        + id, null);
    }

    /**
     * Changes every row of this type, unlike activateGreeting, which targets one row id.
     */
    public static synchronized void activateGreetingType(int type, boolean activated,
            Context context) {
        ContentValues values = new ContentValues();
        values.put("_activated", activated ? 1 : 0);
        context.getContentResolver().update(Greetings.CONTENT_URI, values,
                "_type="
                        + type, null);
    }

    /**
     * Sets only the second file reference of one row and leaves _data untouched.
     */
    public static synchronized void updateFileRef2(String filePath, Context context, long rowId) {
        ContentValues values = new ContentValues();
        values.put("_file_ref2", filePath);
        context.getContentResolver().update(Greetings.CONTENT_URI, values,
                "_id=" + rowId, null);
    }

    /**
     * This function moves the greeting's audio file into the greetings
     * directory and updates the local entry of its type with it
     * 
     * @param greeting
     * @param context
     */
    public static synchronized void updateGreeting(Greeting greeting, Context context) {
        if (VvmSettings.DEBUG) {
            Log.v(TAG, "updateGreeting() :: called");
        }
        String projections[] = new String[] {
                "_id", "_data"
        };

        try {
            Cursor cursor = context.getContentResolver().query(Greetings.CONTENT_URI,
                    projections, "_type="
                            + greeting.getGreetingType(), null, null);
            String greetingPath = null;
            String newfilename = null;
            long rowid = -1;

            // Only the first row of the type is used; with no such row the greeting is not stored
            // and its temp file stays where it is.
            if (cursor != null && cursor.getCount() >= 1) {
                cursor.moveToFirst();
                rowid = cursor.getLong(cursor.getColumnIndex("_id"));
                if (VvmSettings.DEBUG) {
                    Log.d(TAG, "updateGreeting() got rowId = " + rowid);
                }
                greetingPath = cursor.getString(cursor.getColumnIndex("_data"));
                cursor.close();
            } else {
                Log.e(TAG, "Could not save the greeting curser empty or null");
                if (cursor != null) {
                    cursor.close();
                }
                return;
            }

            if (VvmSettings.DEBUG) {
                Log.d(TAG, "updateGreeting():: got the old file ref: " + greetingPath);
            }

            /* Get the duration of the greeting */
            int duration = greeting.getDuration();

            /* now rename the old temp file with the new name */
            File tempFile = new File(greeting.getAudioFilePath());
            // The duration was read above, while the audio was still at the temp path that
            // getDuration opens. For example, row 7 with extension amr becomes greeting7.amr.
            newfilename = "greeting" + rowid + "." + greeting.getExt();
            File newFile = new File(context.getDir("greetings", Context.MODE_PRIVATE), newfilename);

            /* Now rename the file */
            if (!tempFile.renameTo(newFile)) {
                // renameTo reports failure instead of throwing; the row is then left as it was.
                Log.e(TAG, "Could not save the greeting, temp file not renamed");
                return;
            }
            if (VvmSettings.DEBUG) {
                Log.v(TAG, "updateGreeting():: temp file renamed");
            }

            ContentValues values = new ContentValues();
            values.put("_uid", greeting.getUid());
            if (VvmSettings.DEBUG) {
                Log.d(TAG, "uid: " + greeting.getUid());
            }
            values.put("_activated", greeting.IsActive());
            if (VvmSettings.DEBUG) {
                Log.d(TAG, "activated: " + greeting.IsActive());
            }
            values.put("_duration", duration);
            values.put("_time", greeting.getTime());
            if (VvmSettings.DEBUG) {
                Log.d(TAG, "time: " + greeting.getTime());
            }
            values.put("_data", newFile.getAbsolutePath());
            if (VvmSettings.DEBUG) {
                Log.d(TAG, "path: " + newFile.getAbsolutePath());
            }
            // Cleared because the moved file now lives in _data.
            values.putNull("_file_ref2");

            if (VvmSettings.DEBUG) {
                Log.v(TAG, "updateGreeting():: calling resolver.update()");
            }
            context.getContentResolver().update(Greetings.CONTENT_URI, values,
                    "_id=" + rowid, null);
            /* call it from here so that its sync with others */
            if (greeting.getGreetingType() == 1000) {
                // Done inside this synchronized method so the reset happens in step with the row
                // update.
                VvmSettings.setRecordGreetingAttempts(context, 0);
            }
        } catch (Exception e) {
            // Any failure is logged and swallowed, so callers cannot tell whether the greeting was
            // stored.
            Log.e(TAG, "Error while storing the greeting");
            e.printStackTrace();
        }
    }

    public static void deletePermanently(long rowId, Context ctx) {
        if (VvmSettings.DEBUG) {
            Log.v(TAG, "deleting the greeting from DB, rowId: " + rowId);
        }
        String selection = "_id=" + rowId;
        // The row is selected both by the id appended to the URI and by the selection, and the row
        // is removed outright.
        Uri rowUri = ContentUris.withAppendedId(Greetings.CONTENT_URI, rowId);
        ctx.getContentResolver().delete(rowUri, selection, null);
    }

    /**
     * Resets the row to an empty slot but keeps its _type and mailing list; the audio file on disk
     * is not removed.
     */
    public static synchronized void deleteGreeting(long rowId, Context context) {
        ContentValues values = new ContentValues();
        values.put("_uid", -1);
        values.put("_activated", 0);
        values.put("_duration", 0);
        values.putNull("_data");
        values.putNull("_file_ref2");
        values.put("_time", 0);
        context.getContentResolver().update(Greetings.CONTENT_URI, values,
                "_id=" + rowId, null);
    }

    public static void deleteGreetingByType(int greetingType, Context context) {
        ContentValues values = new ContentValues();
        values.put("_uid", -1);
        values.put("_activated", 0);
        values.put("_duration", 0);
        values.putNull("_data");
        values.putNull("_file_ref2");
        values.put("_time", 0);
        // Unlike deleteGreeting, this also clears the mailing list, and it affects every row of
        // the type.
        values.putNull("_cdg_mdns");
        context.getContentResolver().update(Greetings.CONTENT_URI, values,
                "_type=" + greetingType, null);
    }

    public static synchronized void deleteAllGreetings(Context context) {
        ContentValues values = new ContentValues();
        // Sets the uid to NULL rather than the -1 of a placeholder, and keeps each row's type and
        // mailing list.
        values.putNull("_uid");
        values.put("_activated", 0);
        values.put("_duration", 0);
        values.putNull("_data");
        values.putNull("_file_ref2");
        values.put("_time", 0);
        context.getContentResolver().update(Greetings.CONTENT_URI, values, null, null);
    }

    /**
     * Success handling is just the normal store step, run under this class lock.
     */
    public static synchronized void updateOnActivationSuccess(Context context, Greeting greeting) {
        updateGreeting(greeting, context);
    }

    /**
     * This function marks a greeting type as not activated and removes its
     * _file_ref2 reference if that type has a file
     * 
     * @param context
     * @param currentRow the greeting type
     */
    public static synchronized void updateOnActivationFailure(Context context, int currentRow) {
        String projections[] = new String[] {
                "_id", "_type", "_data"
        };
        boolean fileRefPresentForCurrentGreeting = false;
        Cursor cursor = context.getContentResolver().query(Greetings.CONTENT_URI,
                projections, null, null, null);

        if (cursor != null) {
            // With an empty table nothing is changed, and a null cursor also returns silently.
            if (cursor.getCount() <= 0) {
                cursor.close();
                return;
            } else {
                cursor.moveToFirst();
                // Scans every row to learn whether any row of the given type has a non-empty audio
                // path.
                do {
                    int temp = cursor.getInt(cursor.getColumnIndex("_type"));
                    String filePath = cursor.getString(cursor.getColumnIndex("_data"));
                    if (temp == currentRow && filePath != null && filePath.length() > 0) {
                        fileRefPresentForCurrentGreeting = true;
                    }
                } while (cursor.moveToNext());
                cursor.close();

                ContentValues cv = new ContentValues();
                // The Boolean is put as is, and the provider stores it in the _activated column.
                cv.put("_activated", false);
                // The second file reference is cleared only when the type actually has an audio
                // file.
                if (fileRefPresentForCurrentGreeting == true) {
                    cv.putNull("_file_ref2");
                }
                context.getContentResolver().update(Greetings.CONTENT_URI, cv,
                        "_type= ?",
                        new String[] {
                            Integer
                                .toString(currentRow)
                        });

                // Unset the active greeting everywhere.
                if (currentRow < 1000) {
                    // Types below 1000 are also deactivated through deActivateGreeting, which
                    // repeats the local update in the background and queues a server deactivation.
                    deActivateGreeting(context, currentRow);
                }
            }
        }
    }

    /**
     * The function returns the uid of the greeting based on the type
     * 
     * @param context
     * @param greetingType
     * @return UID of the greeting, 0 if none is found
     */
    public static long getGreetingUid(Context context, int greetingType) {
        // Stays 0 when no row of the type exists; a placeholder row yields its stored -1.
        long uid = 0;
        String projections[] = new String[] {
            "_uid"
        };
        String where = "_type = ?";
        String selectionArgs[] = new String[] {
            Integer.toString(greetingType)
        };
        Cursor cursor = context.getContentResolver().query(Greetings.CONTENT_URI,
                projections, where, selectionArgs, null);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            // Only the first matching row is read.
            uid = cursor.getLong(cursor.getColumnIndex("_uid"));
        }
        if (cursor != null) {
            cursor.close();
        }
        return uid;
    }
}
