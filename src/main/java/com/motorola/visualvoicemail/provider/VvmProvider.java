/*
 * Stores voicemail, fax and greeting records in a local SQLite database and serves them to other
 * components through a content provider under the "mails" and "greetings" paths.
 * DataBaseOpenHelper creates the MAILLIST and GREETINGLIST tables, and its upgrade step rewrites
 * stored file paths into the current package's directory. Insert copies in contact details and
 * then renames the incoming media files to names built from the new row id. Delete removes the
 * linked files as well as the rows, and openFile hands out read-only descriptors for the file path
 * stored in a row's "_data" column. Every write notifies a content URI so that cursors returned by
 * query refresh.
 */
package com.motorola.visualvoicemail.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.util.Log;

import com.motorola.visualvoicemail.R;
import com.motorola.visualvoicemail.utils.EcidContact;
import com.motorola.visualvoicemail.utils.VVMUtils;
import com.motorola.visualvoicemail.utils.VvmSettings;

import java.io.File;
import java.io.FileNotFoundException;

public class VvmProvider extends ContentProvider {

    public static final String AUTHORITY = "com.motorola.visualvoicemail.provider";

    /**
     * Groups messages by contact name (case-insensitive), then by number, and puts the newest
     * first within each group.
     */
    public static final String SORT_BY_CALLER_ID = VoiceMails.CONTACT_NAME + " COLLATE NOCASE ASC, "
            + VoiceMails.PHONE_NUMBER + ", " + VoiceMails.TIME + " DESC";

    public static final String SORT_BY_SENSITIVITY =
            VoiceMails.CONFIDENTIAL_FLAG + " DESC, " + VoiceMails.TIME + " DESC";

    public static final String SORT_BY_PRIORITY =
            VoiceMails.URGENT_FLAG + " DESC, " + VoiceMails.TIME + " DESC";

    /**
     * Ascending order puts unseen messages (flag 0, the column default) before seen ones.
     */
    public static final String SORT_BY_HEARD =
            VoiceMails.SEEN_FLAG + " ASC, " + VoiceMails.TIME + " DESC";

    public static final String SORT_BY_STARRED =
            VoiceMails.STAR + " DESC, " + VoiceMails.TIME + " DESC";

    public static final String SORT_BY_MESSAGE_TYPE =
            VoiceMails.TYPE + " ASC, " + VoiceMails.TIME + " DESC";

    /**
     * Newest first; each SORT_BY_ constant also ends with this as its tie-breaker.
     */
    public static final String DEFAULT_SORT_ORDER = VoiceMails.TIME + " DESC";

    private static final String TAG = "VvmProvider";

    /**
     * File name that SQLiteOpenHelper uses for the database in the app's private database
     * directory.
     */
    public static final String DBNAME = "vvmstorage.dat";

    /**
     * Match codes returned by s_uriMatcher; each public method switches on them, and
     * UriMatcher.NO_MATCH (-1) falls through every switch.
     */
    private static final int MAILS_URL = 0;

    private static final int GREETINGS_URL = 1;

    private static final int MAILS_ID = 3;

    private static final int GREETINGS_ID = 4;

    public static final String VVM_DIR_TYPE = "vnd.android.cursor.dir/";

    public static final String VVM_ITEM_TYPE = "vnd.android.cursor.item/";

    /**
     * Routes incoming URIs to the match codes registered in the static block; "#" accepts only a
     * numeric last segment, which is the row id.
     */
    private static final UriMatcher s_uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private DataBaseOpenHelper mOpenHelper;

    /**
     * Absolute path of the app-private "mails" directory, set in onCreate; insert renames every
     * incoming media file into it.
     */
    private String mVoiceMailFilePath;

    static {
        // A bare collection URI gives a list or bulk operation; the numeric forms address one row
        // by its _id.
        s_uriMatcher.addURI(AUTHORITY, "mails", MAILS_URL);
        s_uriMatcher.addURI(AUTHORITY, "greetings", GREETINGS_URL);
        s_uriMatcher.addURI(AUTHORITY, "mails/#", MAILS_ID);
        s_uriMatcher.addURI(AUTHORITY, "greetings/#", GREETINGS_ID);
    }

    /**
     * Column names and value constants for MAILLIST; the names must match the CREATE TABLE
     * statement in DataBaseOpenHelper.onCreate.
     */
    public static class VoiceMails {
        public static final String MAILS_TABLE = "MAILLIST";

        public static final String UID = "_uid";

        public static final String PHONE_NUMBER = "_phone_number";

        public static final String TIME = "_time";

        public static final String DURATION = "_duration";

        /**
         * Holds the absolute path of the audio file; openFile reads this column and delete removes
         * the file it names.
         */
        public static final String FILE_REFERENCE = "_data";

        public static final String VM2T_FILE = "_vm2t_file";

        public static final String VM2T_STATE = "_vm2t_state";

        public static final String VM2T_TEXT = "_vm2t_text";

        public static final String SEEN_FLAG = "_seen_flag";

        public static final String URGENT_FLAG = "_urgent_flag";

        public static final String DELETED_FLAG = "_deleted";

        public static final String CONFIDENTIAL_FLAG = "_confidential_flag";

        public static final String TYPE = "_type";

        public static final String STAR = "_star";

        public static final String NOTE = "_note";

        public static final String _ID = "_id";

        public static final String SIZE = "_size";

        public static final String EXPIRY = "_expiry";

        public static final String SAVED = "_saved";

        public static final String FOLDER_ID = "_folder_id";

        /**
         * The constant name and the column name differ; callers must go by the column string
         * "_downloading".
         */
        public static final String OBSERVED = "_downloading";

        public static final String CONTACT_NAME = "_contact_name";

        public static final String CONTACT_ID = "_contact_id";

        public static final String PHONE_LABEL = "_phone_label";

        public static final String PDF_FILE = "_pdf_file";

        /**
         * Clients pass this URI for mail queries and inserts; the provider also notifies it after
         * single-row mail changes.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + "mails");

        // Flag values
        public static final int FLAG_URGENCY_NORMAL = 0;

        public static final int FLAG_URGENCY_URGENT = 1;

        public static final int FLAG_CONF_NORMAL = 0;

        public static final int FLAG_CONF_CONFIDENTIAL = 1;

        public static final int VM2T_ST_SUCCESS = 1;

        public static final int VM2T_ST_PARTIAL = 2;

        public static final int VM2T_ST_ERROR = 3;

        public static final int VM2T_ST_INTRANSCRIPTABLE = 4;

        // Values for type
        public static final int TYPE_VOICEMAIL = 501;

        public static final int TYPE_FAX = 502;

        public static final int TYPE_DSN = 503;

        // Values for providing folder structure
        public static final int FOLDER_INBOX = 0;

        public static final int FOLDER_DELETED = 1;

        public static final int FOLDER_ARCHIVES = 2;

        /**
         * Stored in _contact_id, which is also the column default, when the caller's number is not
         * matched in the contacts book.
         */
        public static final int INVALID_CONTACT_ID = -1;
    }

    /**
     * Column names for GREETINGLIST; FILE_REFERENCE shares the "_data" name with the mail table,
     * so openFile can read either table with the same column.
     */
    public static class Greetings {
        public static final String GREETINGS_TABLE = "GREETINGLIST";

        public static final String UID = "_uid";

        public static final String FILE_REFERENCE = "_data";

        /**
         * When this column is set on insert, the greeting file named in _data is left at its given
         * path instead of being renamed.
         */
        public static final String FILE_REF_2 = "_file_ref2";

        public static final String DISPLY_NAME = "_displayname";

        public static final String TIME = "_time";

        public static final String DURATION = "_duration";

        public static final String PRELOADED = "_pre_loaded";

        public static final String ACTIVATED = "_activated";

        public static final String TYPE = "_type";

        public static final String CDG_MDNS = "_cdg_mdns";

        public static final String _ID = "_id";

        public static final int TYPE_NORMAL_GREETING = 1000;

        public static final int TYPE_VOICE_SIGNATURE = 1001;

        public static final Uri CONTENT_URI =
                Uri.parse("content://" + AUTHORITY + "/" + "greetings");
    }

    /**
     * Opens the database at version 2; SQLiteOpenHelper calls onCreate for a fresh file and
     * onUpgrade when an older version is found on disk.
     */
    private static class DataBaseOpenHelper extends SQLiteOpenHelper {

        private static final int DBVERSION = 2;

        private Context mContext;

        public DataBaseOpenHelper(Context context) {
            super(context, DBNAME, null, DBVERSION);
            mContext = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                // Columns left out of an insert take these defaults: flags 0, type TYPE_VOICEMAIL,
                // folder 0 (FOLDER_INBOX) and contact id -1.
                db.execSQL("create table if not exists MAILLIST(_id integer primary key," +
                        "_uid integer,_phone_number text  not null,_time integer not null," +
                        "_duration integer,_seen_flag integer default 0," +
                        "_urgent_flag integer default 0,_confidential_flag integer default 0," +
                        "_data text,_type integer default " + VoiceMails.TYPE_VOICEMAIL + "," +
                        "_deleted integer default 0,_star integer default 0, _note text," +
                        " _saved integer default 0, _size integer, _expiry integer," +
                        " _downloading integer default 0, _folder_id integer default 0," +
                        " _vm2t_file text, _contact_id integer default " +
                        VoiceMails.INVALID_CONTACT_ID + ", _contact_name text," +
                        " _phone_label text, _pdf_file text, _vm2t_state integer default 0," +
                        " _vm2t_text text)");

                db.execSQL("create table if not exists GREETINGLIST(_id integer primary key," +
                        "_uid integer,_displayname text,_time integer default 0," +
                        "_duration integer default 0,_pre_loaded integer default 1," +
                        "_activated integer default 0,_data text,_file_ref2 text," +
                        "_type integer not null, _cdg_mdns text)");
            } catch (SQLException sqle) {
                // The exception is rethrown after logging, so the failure reaches the caller that
                // opened the database.
                Log.e(TAG, "Exception during creating a DB: " + sqle.toString());
                throw (sqle);
            }
        }

        /**
         * Changes no schema; it only rewrites file paths in MAILLIST that still contain the old
         * package name, so files stay reachable after the package name change.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion == newVersion) {
                return;
            }
            if (VvmSettings.DEBUG)
                Log.d(TAG, "onUpgrade oldV: " + oldVersion + " newV: " + newVersion);
            // Reads every row, because any of the three file columns may hold an outdated path.
            Cursor c = db.query("MAILLIST", new String[] {
                    "_id", "_data", "_pdf_file", "_vm2t_file"
            }, null, null, null, null, null);

            if (c != null && c.moveToFirst()) {
                do {
                    ContentValues cv = new ContentValues();
                    int id = c.getInt(c.getColumnIndex("_id"));
                    String path = updatePath(c.getString(c.getColumnIndex("_data")));
                    if (path != null) {
                        cv.put("_data", path);
                    }
                    path = updatePath(c.getString(c.getColumnIndex("_pdf_file")));
                    if (path != null) {
                        cv.put("_pdf_file", path);
                    }
                    path = updatePath(c.getString(c.getColumnIndex("_vm2t_file")));
                    if (path != null) {
                        cv.put("_vm2t_file", path);
                    }
                    // A row whose paths need no change gives an empty ContentValues and is
                    // skipped, so only changed rows are written.
                    if (cv.size() > 0) {
                        db.update("MAILLIST", cv, "_id = " + id, null);
                    }
                } while (c.moveToNext());
            }
            if (c != null) {
                c.close();
            }
        }

        /**
         * Returns the path with the old package name replaced, or null when the path is null or
         * needs no change; callers use null to mean "leave the column as it is". Example:
         * "/data/data/com.motorola.vzw.vvm/app_mails/voicemail3.amr" becomes
         * "/data/data/com.motorola.visualvoicemail/app_mails/voicemail3.amr".
         */
        private String updatePath(String path) {
            final String oldPackageName = "com.motorola.vzw.vvm";
            if (path != null && path.contains(oldPackageName)) {
                return path.replace(oldPackageName, "com.motorola.visualvoicemail");
            }
            return null;
        }

    }

    /**
     * Looks up the stored path of one mail or greeting row and opens it read-only, whatever mode
     * the caller asks for.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int match = s_uriMatcher.match(uri);

        File file = null;
        int fMode = ParcelFileDescriptor.MODE_READ_ONLY;
        // The id is parsed before the match check, so it is taken from the URI's last path
        // segment.
        long id = ContentUris.parseId(uri);
        ParcelFileDescriptor fd = null;
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        if (db == null) {
            return null;
        }

        Cursor c = null;
        // Only single-row URIs are accepted here; both tables keep the path in a column named
        // "_data".
        switch (match) {
            case MAILS_ID:
                c = db.query(VoiceMails.MAILS_TABLE, new String[] {
                        VoiceMails.FILE_REFERENCE
                }, VoiceMails._ID + "=" + id, null, null, null, null);
                break;
            case GREETINGS_ID:
                c = db.query(Greetings.GREETINGS_TABLE, new String[] {
                        VoiceMails.FILE_REFERENCE
                }, Greetings._ID + "=" + id, null, null, null, null);
                break;
            default:
                Log.e(TAG, uri.toString() + "Can not understand the Uri");
                throw new FileNotFoundException();
        }

        // If no row matches, file stays null and the check below throws FileNotFoundException.
        if (c != null) {
            if (c.moveToFirst()) {
                String path = c.getString(0);
                if (path == null || path.trim().length() == 0) // no file stored for this row
                {
                    c.close();
                    throw new FileNotFoundException();
                } else {
                    file = new File(path);
                }

            }
            c.close();
        }

        if (file != null) {
            fd = ParcelFileDescriptor.open(file, fMode);
        } else {
            throw new FileNotFoundException();
        }

        return fd;
    }

    /**
     * Deletes the files linked to the rows before or after removing the rows, depending on the
     * table; collection greeting URIs and unknown URIs delete nothing and return 0.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        int match = s_uriMatcher.match(uri);
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        if (db == null) {
            return 0;
        }

        String myFile = null;
        int rowsNum = 0;
        Cursor c = null;
        switch (match) {
            case MAILS_URL:
                // All three file columns are read so that audio, fax PDF and transcript files are
                // all removed with their row.
                String[] projection = new String[] {
                        VoiceMails.FILE_REFERENCE, VoiceMails.PDF_FILE,
                        VoiceMails.VM2T_FILE
                };
                // The caller's selection is applied first to find the files, then reused for the
                // row delete so both act on the same set of rows.
                c = db.query(VoiceMails.MAILS_TABLE, projection, selection, selectionArgs, null, null, null);
                if (c != null && c.moveToFirst()) {
                    do {
                        for (int index = 0; index < projection.length; index++) {
                            myFile = c.getString(index);
                            deleteFile(myFile);
                        }
                    } while (c.moveToNext());
                }
                if (c != null) {
                    c.close();
                }
                rowsNum = db.delete(VoiceMails.MAILS_TABLE, selection, selectionArgs);
                // Notifies the URI that was passed in, which for this case is the mails collection
                // URI.
                getContext().getContentResolver().notifyChange(uri, null);
                break;

            case MAILS_ID:
                long id = ContentUris.parseId(uri);
                projection = new String[] {
                        VoiceMails.FILE_REFERENCE, VoiceMails.PDF_FILE,
                        VoiceMails.VM2T_FILE
                };
                // The id from the URI replaces any caller selection for a single-row delete.
                c = db.query(VoiceMails.MAILS_TABLE, projection, VoiceMails._ID + "=" + id, null, null, null, null);

                if (c != null && c.moveToFirst()) {
                    for (int index = 0; index < projection.length; index++) {
                        myFile = c.getString(index);
                        deleteFile(myFile);
                    }
                }
                if (c != null) {
                    c.close();
                }
                rowsNum = db.delete(VoiceMails.MAILS_TABLE, VoiceMails._ID + "=" + id, null);

                // Notifies the collection URI so that list cursors opened on "mails" refresh after
                // a single-row delete.
                getContext().getContentResolver().notifyChange(VoiceMails.CONTENT_URI, null);
                break;

            case GREETINGS_ID:
                id = ContentUris.parseId(uri);
                projection = new String[] {
                    VoiceMails.FILE_REFERENCE
                };
                c = db.query(Greetings.GREETINGS_TABLE, projection, Greetings._ID + "=" + id, null, null, null, null);

                /* Delete the table entry first, then the associated file */
                if (c == null || c.getCount() == 0) {
                    if (c != null) {
                        c.close();
                    }
                    rowsNum = 0;
                    break;
                }

                c.moveToFirst();
                myFile = c.getString(0);
                c.close();

                rowsNum = db.delete(Greetings.GREETINGS_TABLE, Greetings._ID + "=" + id, null);
                if (rowsNum != 0 && myFile != null && myFile.trim().length() != 0) {
                    deleteFile(myFile);
                }
                getContext().getContentResolver().notifyChange(Greetings.CONTENT_URI, null);
                break;
        }
        return rowsNum;
    }

    /**
     * Ignores null or empty paths and files that are already gone; a failed delete is only logged,
     * so the row delete still goes ahead.
     */
    private void deleteFile(String myFile) {
        if (myFile != null && myFile.length() > 0) {
            File file = new File(myFile);
            if ((file != null) && file.exists()) {
                if (!file.delete()) {
                    Log.e(TAG, "Couldn't delete voicemail file!");
                }
            }
        }
    }

    @Override
    public String getType(Uri uri) {
        int match = s_uriMatcher.match(uri);
        String retValue = null;
        switch (match) {
            case MAILS_URL:
                retValue = VVM_DIR_TYPE + "voicemail_amr";
                break;

            case MAILS_ID:
                retValue = VVM_ITEM_TYPE + "voicemail_amr";
                break;


            case GREETINGS_ID:
                retValue = VVM_ITEM_TYPE + "greeting_amr";
                break;
            case GREETINGS_URL:
                retValue = VVM_DIR_TYPE + "greeeting_amr";
                break;
        }
        return retValue;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (values == null) {
            Log.e(TAG, "values passed are NULL");
            return null;
        }

        Uri returl = null;
        int match = s_uriMatcher.match(uri);
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        String ext;
        int type;
        switch (match) {
            case MAILS_URL:
                // Contact id, name and phone label are added to values before the insert, so they
                // are stored with the row.
                populateContactDetails(values);
                // Must run before the insert: it removes "_extn", which is not a table column.
                ext = getExt(values);

                type = values.getAsInteger(VoiceMails.TYPE);
                String file = values.getAsString(VoiceMails.FILE_REFERENCE);
                String fax_file = values.getAsString(VoiceMails.PDF_FILE);
                String transcript_file = values.getAsString(VoiceMails.VM2T_FILE);
                // A voicemail needs an audio file and a fax needs a PDF; other types, such as
                // delivery notices, may arrive with no file.
                if ((type == VoiceMails.TYPE_VOICEMAIL && file == null)
                        || ((type == VoiceMails.TYPE_FAX) && (fax_file == null))) {
                    return null;
                }
                if(type == VoiceMails.TYPE_DSN){
                    // Delivery notices show a fixed title from resources in place of a contact
                    // name, overwriting the name set just above.
                    String dsnTitle = getContext().getString(R.string.dsn_title);
                    values.put(VoiceMails.CONTACT_NAME, dsnTitle);
                }

                // The row is inserted first because its id is needed to name the files.
                final long rowId = insertInto(db, VoiceMails.MAILS_TABLE, values, uri);
                if (rowId == -1) {
                    return null;
                }

                ContentValues newUpdate = new ContentValues();
                if (file != null) {
                    // Example: rowId 12 with ext "amr" gives "<mails dir>/voicemail12.amr"; the
                    // fax and transcript files follow the same pattern as fax12.pdf and
                    // transcript12.txt.
                    String newPath = mVoiceMailFilePath + "/voicemail" + rowId + "." + ext;
                    // A failed rename is only logged, so the new path is stored even if the file
                    // was not moved.
                    renameFile(file, newPath);
                    newUpdate.put(VoiceMails.FILE_REFERENCE, newPath);
                }

                if (fax_file != null) {
                    String newPath = mVoiceMailFilePath + "/fax" + rowId + "." + "pdf";
                    renameFile(fax_file, newPath);
                    newUpdate.put(VoiceMails.PDF_FILE, newPath);
                }

                if (transcript_file != null) {
                    String newPath = mVoiceMailFilePath + "/transcript" + rowId + "." + "txt";
                    // The transcript text is read from the original path before the rename moves
                    // the file away, and it is cached in _vm2t_text so lists can show it without
                    // reading the file.
                    String vm2tText = VVMUtils.readFileToString(transcript_file);
                    renameFile(transcript_file, newPath);
                    newUpdate.put(VoiceMails.VM2T_FILE, newPath);
                    if (vm2tText != null) {
                        newUpdate.put(VoiceMails.VM2T_TEXT, vm2tText);
                    }
                }

                // Writes the renamed paths back into the row that was just inserted.
                db.update(VoiceMails.MAILS_TABLE, newUpdate, VoiceMails._ID + "=" + rowId, null);
                returl = ContentUris.withAppendedId(uri, rowId);
                getContext().getContentResolver().notifyChange(VoiceMails.CONTENT_URI, null);
                break;

            case GREETINGS_URL:
                ext = getExt(values);
                long id = insertInto(db, Greetings.GREETINGS_TABLE, values, uri);
                if (id == -1) {
                    return null;
                }
                // Only greetings given a _data path and no _file_ref2 are renamed into the mails
                // directory as greeting<id>.<ext>; all others keep the paths they were given.
                if (values.getAsString(Greetings.FILE_REF_2) == null
                        && values.getAsString(Greetings.FILE_REFERENCE) != null) {
                    String newFilePath = mVoiceMailFilePath + "/greeting" + id + "." + ext;
                    String oldFilePath = values.getAsString(Greetings.FILE_REFERENCE);
                    // The row is already inserted at this point; a blank path makes the method
                    // return null but leaves the row in the table.
                    if (oldFilePath == null || oldFilePath.trim().length() == 0) {
                        return null;
                    }
                    updateFile(db, Greetings.GREETINGS_TABLE, oldFilePath, newFilePath, id);
                    returl = ContentUris.withAppendedId(uri, id);
                }
                else
                    returl = ContentUris.withAppendedId(uri, id);

                getContext().getContentResolver().notifyChange(Greetings.CONTENT_URI, null);
                break;
        }
        return returl;
    }

    /**
     * Takes the file extension from the "_extn" key and removes the key, since the table has no
     * such column and an insert containing it would fail; defaults to "amr".
     */
    private String getExt(ContentValues values) {
        String ext = values.getAsString("_extn");
        values.remove("_extn");
        if (ext == null) {
            ext = "amr";
        }
        return ext;
    }

    /**
     * Moves the file and then points the row's _data column at the new path; the column is updated
     * even if the rename failed.
     */
    private void updateFile(SQLiteDatabase db, String table, String oldFilePath, String newFilePath,
            long id) {
        renameFile(oldFilePath, newFilePath);
        ContentValues cv = new ContentValues();
        cv.put(Greetings.FILE_REFERENCE, newFilePath);
        db.update(table, cv, Greetings._ID + " = " + id, null);
    }

    /**
     * Does nothing when the source file does not exist; a failed rename is only logged when
     * debugging is on.
     */
    private void renameFile(String oldFilePath, String newFilePath) {
        File file = new File(oldFilePath);
        if (file.exists()) {
            File newPathFile = new File(newFilePath);
            if (file.renameTo(newPathFile)) {
            } else if (VvmSettings.DEBUG) {
                Log.d(TAG, "Could not rename voicemail file");
            }
        }
    }

    /**
     * Returns the new row id, or -1 when the insert fails. A full database is logged and rethrown
     * to the caller; any other exception is logged and turned into -1.
     */
    private long insertInto(SQLiteDatabase db, String table, ContentValues values, Uri uri) {
        boolean is_error = true;
        long rowId = -1;
        try {
            rowId = db.insertOrThrow(table, null, values);
            is_error = (rowId == -1 ? true : false);
            if (is_error)
                return rowId;
        } catch (SQLiteFullException sqle) {
            Log.e("VoiceMailsProvider", "Memory exception: " + sqle.toString());
            throw (sqle);
        } catch (Exception e) {
            Log.e("VoiceMailsProvider", "SQL exception: " + e.toString());
        } finally {
            if (is_error) {
                String path = values.getAsString(VoiceMails.FILE_REFERENCE);
                if (path != null && path.trim().length() == 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }
        }
        return rowId;
    }

    /**
     * Builds the database helper and resolves the mails directory; getDir creates the directory if
     * it does not exist. Returning false reports that the provider failed to start.
     */
    @Override
    public boolean onCreate() {
        boolean res = true;
        try {
            mOpenHelper = new DataBaseOpenHelper(getContext());
            mVoiceMailFilePath = getContext().getDir("mails", 0).getAbsolutePath();
        } catch (Exception e) {
            Log.e(TAG, "Unable to create VoiceMailsProvider");
            res = false;
        }
        return res;
    }

    /**
     * Serves only the two collection URIs; an id URI or an unknown URI returns a null cursor.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {

        int match = s_uriMatcher.match(uri);
        Cursor c = null;
        String table = null;
        switch (match) {
            case MAILS_URL:
                table = VoiceMails.MAILS_TABLE;
                break;

            case GREETINGS_URL:
                table = Greetings.GREETINGS_TABLE;
                break;
        }
        if (table != null) {
            SQLiteDatabase db = mOpenHelper.getReadableDatabase();
            if (db == null) {
                return null;
            }
            c = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
            // Registers the cursor on the request URI so the notifyChange calls in insert, update
            // and delete tell open cursors to refresh.
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return c;
    }

    /**
     * Updates rows in the table chosen by the URI; for a single mail the id from the URI replaces
     * the caller's selection.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = 0;
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int match = s_uriMatcher.match(uri);
        String table = null;
        long id = 0;
        switch (match) {
            case MAILS_URL:
                table = VoiceMails.MAILS_TABLE;
                // When a new transcript file path is supplied, its text is read and stored in
                // _vm2t_text as well, so the cached text stays in step with the file.
                if (values.containsKey(VoiceMails.VM2T_FILE)
                        && values.getAsString(VoiceMails.VM2T_FILE) != null) {
                    String vm2tText = VVMUtils.readFileToString(values
                            .getAsString(VoiceMails.VM2T_FILE));
                    if (vm2tText != null) {
                        values.put(VoiceMails.VM2T_TEXT, vm2tText);
                    }
                }
                break;
            case MAILS_ID:
                table = VoiceMails.MAILS_TABLE;
                id = ContentUris.parseId(uri);
                selection = VoiceMails._ID + "=" + id;
                if (values.containsKey(VoiceMails.VM2T_FILE)
                        && values.getAsString(VoiceMails.VM2T_FILE) != null) {
                    String vm2tText = VVMUtils.readFileToString(values
                            .getAsString(VoiceMails.VM2T_FILE));
                    if (vm2tText != null) {
                        values.put(VoiceMails.VM2T_TEXT, vm2tText);
                    }
                }
                // Notification goes to the mails collection URI instead of the item URI, so list
                // cursors registered on "mails" refresh.
                uri = VoiceMails.CONTENT_URI;
                break;
            case GREETINGS_URL:
                table = Greetings.GREETINGS_TABLE;
                break;
        }
        // Single greeting URIs match no case, so table stays null for them.
        count = db.update(table, values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Fills _contact_id, _contact_name and, when a contact is found, _phone_label in the values
     * before a mail insert.
     */
    private void populateContactDetails(ContentValues values) {
        long contact_id = VoiceMails.INVALID_CONTACT_ID;
        String contact_Name = null;
        String contact_Label = null;

        String mdn = values.getAsString(VoiceMails.PHONE_NUMBER);
        // With no caller number, the row is stored with the literal name "UNKNOWN" and the invalid
        // contact id.
        if (mdn == null || mdn.trim().length() == 0) {
            values.put(VoiceMails.CONTACT_ID, VoiceMails.INVALID_CONTACT_ID);
            values.put(VoiceMails.CONTACT_NAME, "UNKNOWN");
            return;
        }

        // Only the first matching contact is used when several share the number.
        Cursor cursor = VVMUtils.getContactCursorByPhoneNumber(getContext(), mdn);
        if ((cursor != null) && (cursor.moveToFirst())) {
            if (VvmSettings.DEBUG)
                Log.v(TAG, "contact found in contact book");
            contact_id = cursor.getLong(cursor.getColumnIndex("_id"));

            values.put(VoiceMails.CONTACT_ID, contact_id);

            contact_Name = cursor.getString(cursor.getColumnIndex("display_name"));
            // Falls back to the phone number when the contact has no usable display name, as
            // judged by VVMUtils.hasValidName.
            if ( contact_Name == null || contact_Name.trim().length() == 0 ||
                    !VVMUtils.hasValidName(getContext(), String.valueOf(contact_id), contact_Name)) {
                    contact_Name = mdn;
            }
            values.put(VoiceMails.CONTACT_NAME, contact_Name);

            // Turns the phone type and custom label into display text, such as a mobile or work
            // label, using the platform's resources.
            contact_Label = ContactsContract.CommonDataKinds.Phone.getTypeLabel(getContext().getResources(), cursor
                    .getInt(cursor.getColumnIndex("type")), cursor.getString(
                    cursor.getColumnIndex("label"))).toString();

            values.put(VoiceMails.PHONE_LABEL, contact_Label);
        } else {
            if (VvmSettings.DEBUG) {
                Log.v(TAG, "contact not found in contact book");
            }
            // Without a contacts match the number is shown as the name, unless the ECID lookup
            // finds a caller name.
            contact_Name = values.getAsString(VoiceMails.PHONE_NUMBER);
            if (EcidContact.isECIDAvailable(getContext())) {
                // See if we have ECID for this caller
                EcidContact ecidContact = EcidContact.doLookup(getContext(), mdn);
                if ((ecidContact != null) && ecidContact.getContactName() != null) {
                    contact_Name = ecidContact.getContactName();
                    if (VvmSettings.DEBUG)
                        Log.d(TAG, "Contact name in ECID" + contact_Name);
                }
            }
            values.put(VoiceMails.CONTACT_ID, VoiceMails.INVALID_CONTACT_ID);
            values.put(VoiceMails.CONTACT_NAME, contact_Name);
        }

        if (cursor != null) {
            cursor.close();
        }
    }

}
