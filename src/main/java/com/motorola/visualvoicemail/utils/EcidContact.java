/*
 * Looks up caller-name details for a phone number from an external content provider and keeps them
 * in public fields. doLookup checks its arguments, stores the separator-stripped number in
 * m_number and calls implLookup, which copies the first result row into the fields; getString
 * stores null for both null and empty cells. getContactName prefers the provider's display name
 * and otherwise falls back to getContactDisplayName, which builds a name from first/last name,
 * then company, then name. isECIDAvailable checks once per process whether any package in
 * PROVIDER_NAMES is installed, and caches the answer in two static fields.
 */
package com.motorola.visualvoicemail.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;

import java.io.InputStream;

public class EcidContact {
    private static final String TAG = "VVM-EcidContact";
    private static final String ECID_AOSP_VERSION = "2.5.0.0";

    // Packages that may provide the ECID lookup
    private static final String[] PROVIDER_NAMES = {
            "com.cequint.ecid",
            "com.vzw.ecid",
    };

    // Columns returned from Cequint.
    private static final String NUMBER = "cid_pNumber";
    private static final String DISPLAY_NAME = "cid_pDisplayName";
    private static final String FIRST_NAME = "cid_pFirstName";
    private static final String LAST_NAME = "cid_pLastName";
    private static final String IMAGE = "cid_pImage";
    private static final String NAME = "cid_pName";
    private static final String COMPANY = "cid_pCompany";

    /**
     * implLookup always queries this URI, whichever PROVIDER_NAMES package isECIDAvailable found.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.cequint.ecid/external/lookup/call");
    /**
     * implLookup finds each column with getColumnIndex, so the order here does not matter.
     */
    private static final String[] CNAME_PROJECTION = {
        NUMBER, COMPANY, NAME, FIRST_NAME, LAST_NAME, IMAGE, DISPLAY_NAME};

    /**
     * m_number is the number with separators stripped; m_callerId is the provider's own number
     * column. Every field stays null until a row is found, and stays null for an empty cell.
     */
    public String m_number;
    public String m_callerId;
    public String m_firstName;
    public String m_lastName;
    public String m_urlPicture;
    public String m_cname;
    public String m_bizName;
    public String m_displayName;

    /**
     * Set to true before the package check runs, so every later call returns the cached
     * s_isEcidEnabled, even if a provider package is installed afterwards.
     */
    private static boolean s_alreadyCheckedPackage = false;
    public static boolean s_isEcidEnabled = false;

    /**
     * Returns null when ctx is null or the number is empty. Otherwise it always returns a contact,
     * with its fields left null if nothing was found. For example, "(555) 123-4567" is stored as
     * "5551234567".
     */
    public static EcidContact doLookup(Context ctx, String phone_number) {
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "ECID AOSP VERSION: " + ECID_AOSP_VERSION);
        }

        if (ctx != null && !TextUtils.isEmpty(phone_number)) {
            EcidContact contact = new EcidContact();
            contact.m_number = PhoneNumberUtils.stripSeparators(phone_number);
            if (VvmSettings.DEBUG) Log.d(TAG, "Lookup start " + contact.m_number);
            // implLookup queries by m_number and uses the raw number only for logging.
            contact.implLookup(ctx, phone_number);
            return contact;
        } else {
            if (VvmSettings.DEBUG) {
                Log.d(TAG, "doLookup Invalid Args: ctx: " + ctx + " number: " + phone_number);
            }
            return null;
        }
    }

    /**
     * Expects m_number to be set first, as doLookup does. It passes m_number as the selection and
     * {"system"} as the selection arguments, and reads only the first row. A query exception is
     * not caught here.
     */
    public void implLookup(Context ctx, String calling_number) {
        ContentResolver resolver = ctx.getContentResolver();
        String accessLevel[] = {"system"};

        Cursor cursor = resolver.query(CONTENT_URI, CNAME_PROJECTION, m_number, accessLevel, null);
        // With a null cursor or no rows, the fields keep their previous values, which are all null
        // for a new contact.
        if (cursor != null && cursor.moveToFirst()) {
            m_callerId = getString(cursor, cursor.getColumnIndex(NUMBER));
            m_bizName = getString(cursor, cursor.getColumnIndex(COMPANY));
            m_cname = getString(cursor, cursor.getColumnIndex(NAME));
            m_firstName = getString(cursor, cursor.getColumnIndex(FIRST_NAME));
            m_lastName = getString(cursor, cursor.getColumnIndex(LAST_NAME));
            m_urlPicture = getString(cursor, cursor.getColumnIndex(IMAGE));
            m_displayName = getString(cursor, cursor.getColumnIndex(DISPLAY_NAME));

            if (VvmSettings.DEBUG) {
                Log.d(TAG, "implLookup - m_displayName : " + m_displayName);
            }

            if (VvmSettings.DEBUG) {
                Log.d(TAG, "m_callerId: " + strOrNull(m_callerId));
                Log.d(TAG, "m_bizName: " + strOrNull(m_bizName));
                Log.d(TAG, "m_firstName: " + strOrNull(m_firstName));
                Log.d(TAG, "m_lastName: " + strOrNull(m_lastName));
                Log.d(TAG, "m_cname: " + strOrNull(m_cname));
                Log.d(TAG, "m_displayName: " + strOrNull(m_displayName));
                Log.d(TAG, "m_urlPicture: " + strOrNull(m_urlPicture));
            }

            if (VvmSettings.DEBUG)
                Log.d(TAG, "Look up completed: number: " + calling_number);
        }

        // The cursor is closed whether or not a row was read.
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * A null cell gives 0.
     */
    static int getInt(Cursor cursor, int columnIndex) {
        return cursor.isNull(columnIndex) ? 0 : cursor.getInt(columnIndex);
    }

    /**
     * A null cell and an empty string both give null, so callers only need a null check. For
     * example, "" becomes null.
     */
    static String getString(Cursor cursor, int columnIndex) {
        if (!cursor.isNull(columnIndex)) {
            String value = cursor.getString(columnIndex);
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Example: if the display name is empty, the first name is "Ann" and the last name is null,
     * the result is "Ann". Returns null if no name field is set.
     */
    public String getContactName() {
        if (VvmSettings.DEBUG) Log.d(TAG, "getContactName() for phone:" + m_number);

        String strName = !TextUtils.isEmpty(m_displayName)
                ? m_displayName
                : getContactDisplayName();
        if (VvmSettings.DEBUG) {
            Log.d(TAG, String.format("getContactName: num: %s name: %s", m_number, strName));
        }
        return strName;
    }

    public String getDisplayName() {
        return m_displayName;
    }

    /**
     * m_urlPicture is parsed as a URI and read through the ContentResolver. The method returns
     * null when there is no URL, or when opening or decoding throws.
     */
    public Bitmap getImage(Context c) {
        if (VvmSettings.DEBUG) Log.d(TAG, "getImage: " + m_urlPicture);

        Bitmap rtnBitmap = null;
        try {
            if (!TextUtils.isEmpty(m_urlPicture)) {
                ContentResolver resolver = c.getContentResolver();
                InputStream is = resolver.openInputStream(Uri.parse(m_urlPicture));
                rtnBitmap = BitmapFactory.decodeStream(is);
                is.close();
            }
        } catch (Exception ex) {
            if (VvmSettings.DEBUG) Log.d(TAG, "Error getting image from: " + m_urlPicture);
        }
        return rtnBitmap;
    }

    /**
     * @param name -- name to compare
     * @param num -- number to compare
     * @return true if name and num are they same, false otherwise
     */
    static boolean isNameThePhoneNumber(String name,String num) {
        // Both values must be non-empty; null or empty gives false. Example: "555-1234" and
        // "5551234" both strip to "5551234", so the result is true.
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(num)) {
            return PhoneNumberUtils.stripSeparators(name).equals(PhoneNumberUtils.stripSeparators(num));
        }
        return false;
    }

    /**
     * Priority: first and last name joined by one space, or whichever of the two exists; otherwise
     * company; otherwise name. For example, "Ann" and "Lee" give "Ann Lee", and only a company
     * "Acme" gives "Acme". Returns null when every field is empty.
     */
    public String getContactDisplayName() {
        boolean bHasFName = !TextUtils.isEmpty(m_firstName);
        boolean bHasLName = !TextUtils.isEmpty(m_lastName);
        boolean bHasBizName = !TextUtils.isEmpty(m_bizName);
        boolean bHasName = !TextUtils.isEmpty(m_cname);

        StringBuilder sb = new StringBuilder();

        if (bHasFName || bHasLName) {
            if (bHasFName) {
                sb.append(m_firstName);
                if (bHasLName) {
                    sb.append(" ");
                }
            }

            if (bHasLName) {
                sb.append(m_lastName);
            }
        } else if (bHasBizName) {
            sb.append(m_bizName);
        } else if (bHasName) {
            sb.append(m_cname);
        }

        if (VvmSettings.DEBUG) Log.d(TAG, "gDN len " + sb.length());
        String ret = null;
        if (sb.length() > 0) {
            ret = sb.toString();
        } else if (VvmSettings.DEBUG) {
            Log.d(TAG, "null Contact Display Name");
        }
        return ret;
    }

    /**
     * Returns null for an empty string as well as for null.
     */
    public String getBizName() {
        return !TextUtils.isEmpty(m_bizName) ? m_bizName : null;
    }

    /**
     * Used only to make nulls visible in debug logs.
     */
    static String strOrNull(String s) {
        return s == null ? "(NULL)" : s;
    }

    /**
     * Packages are tried in PROVIDER_NAMES order, and the loop stops at the first installed one.
     * If PackageManager is null, the result is false but still counts as checked.
     */
    public static boolean isECIDAvailable(Context context) {
        if (!s_alreadyCheckedPackage) {
            s_alreadyCheckedPackage = true;
            s_isEcidEnabled = false;
            if (VvmSettings.DEBUG) {
                Log.d(TAG, "Check whether ECID is available");
            }
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                for (String pkgName : PROVIDER_NAMES) {
                    try {
                        pm.getPackageInfo(pkgName, 0);
                        s_isEcidEnabled = true;
                        if (VvmSettings.DEBUG) {
                            Log.d(TAG, pkgName + " ECID provider exists");
                        }
                        break;
                    } catch (NameNotFoundException ex) {
                        // Reset for each missing package. Only the final value matters, because a
                        // found package breaks the loop.
                        s_isEcidEnabled = false;
                        if (VvmSettings.DEBUG) {
                            Log.d(TAG, pkgName + " ECID provider does not exist");
                        }
                    }
                }
            }
        }
        return s_isEcidEnabled;
    }
}
