/*
 * List adapter for choosing contacts, where each row is a ContactData entry with a checkbox. The
 * selection lives in the static map CDGContactsSelectionActivity.sSelectedContacts. Its key is a
 * guid made from the number stripped and reversed, cut to 10 characters; its value is the stripped
 * number. Tapping a row toggles its entry, up to a maximum read from settings. After each change,
 * the options menu is refreshed and the hosting activity is notified. The context must therefore
 * be a CDGContactsSelectionActivity. getView binds the photo, name, number and type label, and it
 * dims rows whose number is not purely numeric or is longer than 14 characters.
 */
package com.motorola.visualvoicemail.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.visualvoicemail.R;
import com.motorola.visualvoicemail.ui.CDGContactsSelectionActivity.ContactData;
import com.motorola.visualvoicemail.utils.VVMUtils;
import com.motorola.visualvoicemail.utils.VvmSettings;

import java.util.List;
import java.util.Set;

public class CDGContactsAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Viewholder pattern for using in listview. Saved into the item view's tag
     */
    private static class ContactItem {
        TextView contact_name;

        TextView contact_num;

        ImageView contact_badge;

        CheckBox checkbox;
    }

    private List<ContactData> mContactList;
    private Activity mContext;
    private PhotoCache mPhotoCache;
    /**
     * Upper limit on selected contacts. It is read once when the adapter is built, so later
     * changes to the setting are not seen.
     */
    private int mAllowedContacts;
    private static Bitmap sUnknownBitmap;

    static {
        // The circular placeholder is built once when the class loads, so
        // VvmApplication.getInstance() must already be available. It is shown when a row has no
        // photo URL or the cache has no bitmap yet.
        Bitmap defbmp = BitmapFactory.decodeResource(
                VvmApplication.getInstance().getResources(),
                R.drawable.picture_unknown);
        sUnknownBitmap = VVMUtils.getCircularBitmap(VvmApplication.getInstance(), defbmp);
    }

    private static final String TAG = "CDGContactsAdapter";

    public CDGContactsAdapter(Activity mContext, List<ContactData> updatedList, PhotoCache photo) {
        this.mContactList = updatedList;

        this.mContext = mContext;
        mPhotoCache = photo;
        mAllowedContacts = VvmSettings.getCDGMailingListLengthSupported(mContext);
    }

    @Override
    public void onClick(View view) {
        // A null map turns selection off: clicks are ignored and getCount returns 0.
        if (CDGContactsSelectionActivity.sSelectedContacts != null) {
            ContactItem itemInfo = (ContactItem) view.getTag();
            CheckBox checkbox = itemInfo.checkbox;

            // Rows bound with an invisible checkbox, which are the non-numeric or too-long
            // numbers, cannot be selected.
            if (checkbox.getVisibility() != View.VISIBLE) {
                return;
            }

            boolean isSelected = checkbox.isChecked();
            if (!isSelected) {
                if (VvmSettings.DEBUG) {
                    Log.v(TAG,"Selected: " + checkbox.getTag(R.id.checkbox_contact));
                }
                //Check for list size
                if (CDGContactsSelectionActivity.sSelectedContacts.size() >= mAllowedContacts) {
                    Toast.makeText(mContext, R.string.cdg_mailinglist_maxreached, Toast.LENGTH_SHORT).show();
                    return;
                }

                checkbox.setChecked(true);
                // The key is the guid stored as the plain tag, and the value is the stripped
                // number stored under the checkbox_contact key. getView writes both tags.
                CDGContactsSelectionActivity.sSelectedContacts.put((String)checkbox.getTag(),
                        (String)checkbox.getTag(R.id.checkbox_contact));
            } else {
                checkbox.setChecked(false);
                CDGContactsSelectionActivity.sSelectedContacts.remove((String)checkbox.getTag());
                if (VvmSettings.DEBUG) {
                    Log.v(TAG,"UnSelected: " + checkbox.getTag(R.id.checkbox_contact));
                }
            }

            // The menu is refreshed so that it reflects the new selection size before the
            // activity's own handler runs.
            mContext.invalidateOptionsMenu();
            ((CDGContactsSelectionActivity) mContext).onSelectionChanged();
        }
    }

    /**
     * Returns the keys of the selection map, which are guids, not the phone numbers. Returns null
     * when selection is off.
     */
    Set<String> getSelectedNums() {
        return CDGContactsSelectionActivity.sSelectedContacts == null ? null : CDGContactsSelectionActivity.sSelectedContacts.keySet();
    }

    @Override
    public int getCount() {
        int count = 0;
        // While the map is null the list shows no rows, even if mContactList has entries.
        if (CDGContactsSelectionActivity.sSelectedContacts == null) {
            count = 0;
        } else {
            if (VvmSettings.DEBUG) {
                Log.v(TAG,"Other Group Numbers: "+CDGContactsSelectionActivity.sOtherGroups);
            }
            count = mContactList.size();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        return mContactList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint({
            "InflateParams", "NewApi"
    })
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContactItem itemInfo = null;
        if (convertView == null) {
            // The holder is created and attached only for new views; recycled views reuse the
            // holder from their tag.
            convertView = View.inflate(mContext, R.layout.cdg_selectcontactitem, null);
            itemInfo = new ContactItem();
            itemInfo.contact_badge = (ImageView) convertView.findViewById(R.id.contactbadge);
            itemInfo.contact_name = (TextView) convertView.findViewById(R.id.tv_contactname);
            itemInfo.contact_num = (TextView) convertView.findViewById(R.id.tv_phoneno);
            itemInfo.checkbox = (CheckBox) convertView.findViewById(R.id.checkbox_contact);
            // The checkbox cannot be clicked itself, so every tap goes to the row's listener in
            // onClick, which flips the checkbox by hand.
            itemInfo.checkbox.setClickable(false);
            convertView.setOnClickListener(this);
            convertView.setTag(itemInfo);
        }

        itemInfo = (ContactItem) convertView.getTag();
        String phone_num = mContactList.get(position).phone_no;
        String imageUrl = mContactList.get(position).thumbnail_url;
        if (imageUrl != null) {
            // The cache is asked with the row position; a null bitmap falls back to the
            // placeholder.
            Bitmap bmp = mPhotoCache.getBitmap(imageUrl, position);
            if (bmp != null) {
                itemInfo.contact_badge.setImageBitmap(bmp);
            } else {
                itemInfo.contact_badge.setImageBitmap(sUnknownBitmap);
            }
        } else {
            itemInfo.contact_badge.setImageBitmap(sUnknownBitmap);
        }

        String name = mContactList.get(position).name;
        // Visibility is set in both branches because a recycled row may carry state from an
        // earlier binding.
        if (name == null || name.trim().length() == 0) {
            itemInfo.contact_name.setVisibility(View.GONE);
        } else {
            itemInfo.contact_name.setVisibility(View.VISIBLE);
            itemInfo.contact_name.setText(name);
        }
        itemInfo.contact_num.setText(phone_num);
        // The type label is appended only when it is not empty; for example, a mobile number shows
        // as "555-1234 (Mobile)".
        String phoneType = ContactsContract.CommonDataKinds.Phone
                .getTypeLabel(mContext.getResources(), mContactList.get(position).phoneNoType, "").toString();
        if (phoneType.length() > 0) {
            itemInfo.contact_num.append(" (" + phoneType + ")");
        }
        String phoneNumStripped = PhoneNumberUtils.stripSeparators(phone_num);
        // The guid is the number stripped and reversed, then cut to 10 characters. For example,
        // "1-555-123-4567" gives "76543215551", which becomes "7654321555". The same number
        // without the leading 1 gives the same key.
        String guid = PhoneNumberUtils.getStrippedReversed(phone_num);
        String phoneNumStripped_s1 = phoneNumStripped;

        // A leading '+' is removed only for the numeric test; the stored value keeps it.
        if (phoneNumStripped_s1.startsWith("+")) {
            phoneNumStripped_s1 = phoneNumStripped.substring(1);
        }

        if (guid.length() > 10) {
            guid = guid.substring(0, 10);
        }

        // A row is enabled only when the digits parse as a long and the stripped number has at
        // most 14 characters. For example, "*86" fails to parse and an empty string throws inside
        // isNumaric, so both rows are dimmed.
        if (isNumaric(phoneNumStripped_s1) && phoneNumStripped.length() <= 14) {
            if (CDGContactsSelectionActivity.sOtherGroups.containsKey(guid)) {
                int OtherGroupID = CDGContactsSelectionActivity.sOtherGroups.get(guid);
                String display_name = CDGContactsSelectionActivity.sGroupDetailsMap.get(OtherGroupID).display_name;
                convertView.setAlpha(1.0f);
                itemInfo.checkbox.setVisibility(View.VISIBLE);
            } else {
                convertView.setAlpha(1.0f);
                itemInfo.checkbox.setVisibility(View.VISIBLE);
            }
        } else {
            // Half opacity plus an invisible checkbox; onClick ignores rows in this state.
            convertView.setAlpha(0.5f);
            itemInfo.checkbox.setVisibility(View.INVISIBLE);

        }

        // Tags are rewritten on every bind so that a recycled row reports the guid and number of
        // the contact it now shows.
        itemInfo.checkbox.setTag(guid);
        itemInfo.checkbox.setTag(R.id.checkbox_contact, phoneNumStripped);
        if(CDGContactsSelectionActivity.sSelectedContacts != null) {
            // The checked state is restored from the map, because a recycled checkbox keeps the
            // state of its previous contact.
            itemInfo.checkbox.setChecked(CDGContactsSelectionActivity.sSelectedContacts.containsKey(guid));
        }
        return convertView;
    }

    /**
     * Returns true only if Long.parseLong accepts the whole string; any NumberFormatException
     * gives false.
     */
    private boolean isNumaric(String phoneNo) {
        boolean retVal = false;
        try {
            Long.parseLong(phoneNo);
            retVal = true;
        } catch (NumberFormatException nfe) {
            retVal = false;
        }
        return retVal;
    }

    /**
     * @param updatedList update local it's list variable
     */
    @SuppressLint("NewApi")
    public void updateList(List<ContactData> updatedList) {
        // The given list replaces the reference that getView reads, and notifyDataSetChanged
        // redraws the rows from it.
        mContactList = updatedList;
        notifyDataSetChanged();
    }

}
