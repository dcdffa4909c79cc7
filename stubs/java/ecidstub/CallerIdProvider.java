// Stand-in for the carrier's caller-name ID app (package com.cequint.ecid), which can't be had here:
// its caller-ID directory and the lookup provider other apps query it through.
package ecidstub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The caller-ID app's lookup provider. A query on {@link #LOOKUP_URI} with the number as the
 * selection answers one row for a number in the directory (columns cid_pNumber, cid_pCompany,
 * cid_pName, cid_pFirstName, cid_pLastName, cid_pImage, cid_pDisplayName) and none otherwise.
 * Each change to the directory notifies {@link #CHANGE_URI}.
 */
public class CallerIdProvider extends ContentProvider {
    public static final String PACKAGE = "com.cequint.ecid";
    public static final Uri LOOKUP_URI = Uri.parse("content://com.cequint.ecid/external/lookup/call");
    public static final Uri CHANGE_URI = Uri.parse("content://com.cequint.ecid/lookup");

    private static final String[] COLUMNS = {"cid_pNumber", "cid_pCompany", "cid_pName",
            "cid_pFirstName", "cid_pLastName", "cid_pImage", "cid_pDisplayName"};

    private final Map<String, String> names = new LinkedHashMap<>(); // digits -> display name

    /** Installs the caller-ID app on the phone and returns its provider. */
    public static CallerIdProvider install(Context context) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        Shadows.shadowOf(context.getPackageManager()).installPackage(info);
        return Robolectric.setupContentProvider(CallerIdProvider.class, "com.cequint.ecid");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Sets the caller name shown for a number; null removes the number from the directory. */
    public void setName(String number, String name) {
        synchronized (names) {
            if (name == null) {
                names.remove(digits(number));
            } else {
                names.put(digits(number), name);
            }
        }
        getContext().getContentResolver().notifyChange(CHANGE_URI, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        if (!LOOKUP_URI.equals(uri) || selection == null) {
            return null;
        }
        MatrixCursor result = new MatrixCursor(projection != null ? projection : COLUMNS);
        synchronized (names) {
            for (Map.Entry<String, String> entry : names.entrySet()) {
                if (PhoneNumberUtils.compare(entry.getKey(), digits(selection))) {
                    MatrixCursor.RowBuilder row = result.newRow();
                    row.add("cid_pNumber", entry.getKey());
                    row.add("cid_pDisplayName", entry.getValue());
                    row.add("cid_pName", entry.getValue());
                    break;
                }
            }
        }
        return result;
    }

    private static String digits(String number) {
        return number.replaceAll("[^0-9]", "");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
