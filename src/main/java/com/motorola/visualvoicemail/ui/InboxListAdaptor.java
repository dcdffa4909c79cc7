package com.motorola.visualvoicemail.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ResourceCursorAdapter;

import com.motorola.visualvoicemail.R;
import com.motorola.visualvoicemail.engine.clientinteraction.MailServerTransactions;
import com.motorola.visualvoicemail.provider.VvmProvider;
import com.motorola.visualvoicemail.provider.VvmProvider.VoiceMails;
import com.motorola.visualvoicemail.utils.ConsolidatedPhotoCache;
import com.motorola.visualvoicemail.utils.PhotoHolder;
import com.motorola.visualvoicemail.utils.PhotosCacheListener;
import com.motorola.visualvoicemail.utils.VVMUtils;
import com.motorola.visualvoicemail.utils.VvmSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;

/**
 * Cursor-backed adapter for the inbox rows. It keeps the ids of checked rows in mCheckedItemsList
 * and redraws the list when the photo cache reports a change.
 */
public class InboxListAdaptor extends ResourceCursorAdapter implements View.OnClickListener, PhotosCacheListener{
    private static final String TAG = "VvmInboxListAdaptor";
    private static final int SIMPLE_LIST = R.layout.inbox_list_item;
    private static final int REDRAW_LIST = 0;

    private ImageView mStarClick;
    private ImageView mMsgTypeIcon;
    private LinearLayout mMessageArrivalTime;
    private ConsolidatedPhotoCache mPhotoCache;
    private Context mContext;
    public ArrayList<Long> mCheckedItemsList = new ArrayList<Long>();
    private Dialog mProgressDialog;

    /**
     * A Handler built with no Looper is bound to the thread that creates the adapter. Cache
     * callbacks post REDRAW_LIST here so notifyDataSetChanged runs on that thread, not on the
     * callback's thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REDRAW_LIST:
                    notifyDataSetChanged();
                    break;

                default:
                    break;
            }
        }
    };
    public InboxListAdaptor(Context context, Cursor c) {
        super(context, SIMPLE_LIST, c,0);
        mContext = context;
        mPhotoCache = new ConsolidatedPhotoCache(context, true , false);
        mPhotoCache.addListener(this);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // setTags stores each child view on the root under its own id. Later lookups then use
        // getTag(id) instead of findViewById.
        View v = View.inflate(context, SIMPLE_LIST, null);
        setTags(v);
        // These fields only hold the views of the row inflated most recently. Every row gets this
        // adapter as its click listener, so onClick works out the row from the clicked view, not
        // from these fields.
        mMessageArrivalTime = (LinearLayout)v.getTag(R.id.LayoutMessageArrivalTime);
        mMsgTypeIcon = (ImageView)v.getTag(R.id.msg_type_icon);
        if(mMsgTypeIcon != null){
            mMsgTypeIcon.setOnClickListener(this);
        }

        mStarClick = ((ImageView)v.getTag(R.id.star_icon));
        if(mStarClick!=null) {
            mStarClick.setOnClickListener(this);
        }
        CheckBox checkBox = (CheckBox)v.getTag(R.id.checkBox);
        if (checkBox != null) {
             // A tap does not toggle the checkbox by itself. Its checked state comes from
             // mCheckedItemsList, which bindView passes in.
             checkBox.setClickable(false);
        }
        // This is the view's plain tag; the keyed tags from setTags are kept separately. It
        // records which message and contact the view was built for, so bindView can tell when a
        // recycled view now shows a different row.
        final ViewItemDataTag dataTag =  new  ViewItemDataTag();
        dataTag.mPhotoHolder = null ;
        dataTag.mMessageId = cursor.getInt(cursor.getColumnIndex("_id"));
        dataTag.mContactId = cursor.getLong(cursor.getColumnIndex("_contact_id"));
        dataTag.mPhoneNumber = cursor.getString(cursor.getColumnIndex("_phone_number"));
        v.setTag(dataTag);
        return v ;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The root of inbox_list_item must be a VvmListHeaderView, or this cast fails.
        VvmListHeaderView vv = (VvmListHeaderView)view;
        ViewItemDataTag dataTag = (ViewItemDataTag)vv.getTag();
        // The tag is refreshed only when a recycled view is reused for another message id or
        // contact id.
        if(cursor.getInt(cursor.getColumnIndex("_id")) != dataTag.mMessageId ||
                dataTag.mContactId != cursor.getInt(cursor.getColumnIndex("_contact_id"))){
            dataTag.refresh(cursor);
        }
        // Column 0 is taken as the row id. It must match the ids stored in mCheckedItemsList,
        // which come from getItemId.
        vv.bind(VvmListHeader.getListHeader(cursor), isItemChecked(cursor.getLong(0)), mPhotoCache);
    }

    private void setTags(View v) {
        v.setTag(R.id.vvmListItem, v.findViewById(R.id.vvmListItem));
        v.setTag(R.id.LayoutStar, v.findViewById(R.id.LayoutStar));
        v.setTag(R.id.LayoutMessageArrivalTime, v.findViewById(R.id.LayoutMessageArrivalTime));
        v.setTag(R.id.LayoutStarClick, v.findViewById(R.id.LayoutStarClick));
        v.setTag(R.id.checkBox, v.findViewById(R.id.checkBox));
        v.setTag(R.id.contact_name, v.findViewById(R.id.contact_name));
        v.setTag(R.id.message_duration, v.findViewById(R.id.message_duration));
        v.setTag(R.id.message_arrival_date, v.findViewById(R.id.message_arrival_date));
        v.setTag(R.id.message_arrival_time, v.findViewById(R.id.message_arrival_time));
        v.setTag(R.id.priority_icon, v.findViewById(R.id.priority_icon));
        v.setTag(R.id.privacy_icon, v.findViewById(R.id.privacy_icon));
        v.setTag(R.id.note_flag_icon, v.findViewById(R.id.note_flag_icon));
        v.setTag(R.id.star_icon, v.findViewById(R.id.star_icon));
        v.setTag(R.id.left_margin, v.findViewById(R.id.left_margin));
        v.setTag(R.id.contact_badge, v.findViewById(R.id.contact_badge));
        v.setTag(R.id.msg_type_icon, v.findViewById(R.id.msg_type_icon));
    }

    @Override
    public void onClick(View view) {
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "in onClick(), view id = " + view.getId());
        }
        if (view.getId() == R.id.star_icon) {
             // Walks four parents up from the star icon to reach the row view. This depends on the
             // nesting depth in inbox_list_item; changing the layout breaks the cast.
             VvmListHeaderView vvmHeaderView = (VvmListHeaderView)((View)view.getParent().getParent().getParent()).getParent();
             VvmListHeader vvmHeader = vvmHeaderView.getListHeader();
             String where = "_id = " + vvmHeader.getId();
             ContentValues values = new ContentValues();
             // Writes the opposite of the current star flag, as 1 or 0.
             values.put("_star", vvmHeader.getStarFlag() ? 0 : 1);
             mContext.getContentResolver().update(VvmProvider.VoiceMails.CONTENT_URI, values, where,
                    null);
        } else if(view.getId() == R.id.msg_type_icon) {
             if (VvmSettings.DEBUG) {
                  Log.v(TAG, "clicked fax/vm2t/dsn");
             }
             VvmListHeaderView vvmHeaderView = (VvmListHeaderView)((View)view.getParent().getParent().getParent()).getParent();
             VvmListHeader vvmHeader = vvmHeaderView.getListHeader();
             if (vvmHeader.isFaxMessage()) {
                  if (VvmSettings.DEBUG) {
                        Log.v(TAG, "clicked fax");
                  }
                  // Only fax messages with a stored file location open a viewer. Any other type
                  // does nothing on this click.
                  if(vvmHeader.mFaxLocation != null) {
                        launchPdfReader(vvmHeader.mFaxLocation);
                  }
             }
        }
    }

    /**
     * Runs on its own thread so the provider write and the server transaction stay off the
     * caller's thread. The local seen flag is written before the seen transaction is queued. id is
     * the provider row; currentUid is the server uid.
     */
    private void markAsHeard(final long id , final long currentUid) {
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                ContentValues values = new ContentValues();
                values.put("_seen_flag", 1);
                mContext.getApplicationContext().getContentResolver()
                        .update(ContentUris.withAppendedId(VvmProvider.VoiceMails.CONTENT_URI, id), values, null,
                                null);
                MailServerTransactions.getInstance().addSeenTransaction(
                        mContext.getApplicationContext(), currentUid);
            }
        });
        t.start();
    }

    /**
     * Copies the fax into the app's files directory and opens it through FileProvider. The viewer
     * gets a content URI with a read grant rather than the private source path.
     */
    private void launchPdfReader(final String uri) {
        (new AsyncTask<Void,Void,File>(){

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showProgressDialog();
            }

            @Override
            protected File doInBackground(Void... arg0) {
                String path = mContext.getFilesDir().getAbsolutePath();
                // The name is fixed, so each launch overwrites the previous copy.
                File file = new File(path+"/fax_temp.pdf");
                if (VvmSettings.DEBUG) {
                    Log.v(TAG, "copying to public loc: "+file.getAbsolutePath());
                }
                try {
                        IOUtils.copy(new FileInputStream(uri), new FileOutputStream(file));
                        return file;
                } catch (FileNotFoundException e) {
                        e.printStackTrace();
                } catch (IOException e) {
                        e.printStackTrace();
                }
                // Returns null if the copy fails. onPostExecute then only dismisses the dialog.
                return null;
            }

            @Override
            protected void onPostExecute(File faxFile) {
                super.onPostExecute(faxFile);
                dismissProgressDialog();
                if (faxFile != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The authority must match the FileProvider declared for this app, or
                    // getUriForFile throws.
                    intent.setData(FileProvider.getUriForFile(mContext,
                            "com.motorola.visualvoicemail.fileprovider", faxFile));
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // NO_HISTORY keeps the viewer off the back stack once the user leaves it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    boolean hasPdfReader = VVMUtils.startActivity(mContext, intent ,"No pdf reader found" ,  false);
                    // A false result is taken to mean no app could open the PDF.
                    if (!hasPdfReader) {
                        boolean playstoreAvilable = VVMUtils.checkIfPlaystoreAvailable();
                        if (playstoreAvilable) {
                            // The dialog is shown only when the context is one of these two
                            // activities. Any other context shows nothing.
                            if (mContext instanceof InboxActivity)
                            ((InboxActivity) mContext).showNoPdfDialog();
                            else if (mContext instanceof ArchiveFolderActivity)
                            ((ArchiveFolderActivity) mContext).showNoPdfDialog();
                        } else {
                            VVMUtils.showNoSupportedAppToast();
                        }
                    }
                }
            }
        }).execute();
     }

    private void showProgressDialog() {
        // Created once on first use, then reused for later launches.
        if(mProgressDialog == null){
            mProgressDialog = new ProgressDialog(mContext);
        }
        mProgressDialog.show();
    }

    private void dismissProgressDialog() {
        if(mProgressDialog != null){
            mProgressDialog.dismiss();
        }
    }

    /**
     * Counts non-fax rows. Returns 0 for a null or empty cursor. The cursor position is restored
     * afterwards because the adapter binds from the same cursor.
     */
    public int getMailsCount() {
        int cnt = 0;
        Cursor cursor = getCursor();
        if ((cursor != null) && (cursor.getCount() > 0)) {
            int position = cursor.getPosition();
            if(cursor.moveToFirst()){
                do {
                    int voiceMailType = cursor.getInt(cursor.getColumnIndex("_type"));
                    // 502 is the fax message type
                    if (voiceMailType != VoiceMails.TYPE_FAX) {
                        cnt++;
                    }
                } while (cursor.moveToNext());
            }
            cursor.moveToPosition(position);
        }
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "in getMailsCount(), Total mail count = " + cnt);
        }
        return cnt;
    }

    /**
     * Counts rows whose _seen_flag is 0, fax messages included.
     */
    public int getUnreadCount() {
        int cnt = 0;
        Cursor cursor = getCursor();
        if ((cursor != null) && (cursor.getCount() > 0)) {
            cursor.moveToFirst();
            do {
                int unseenFlag = cursor.getInt(cursor.getColumnIndex("_seen_flag"));
                if (unseenFlag == 0) {
                    cnt++;
                }
            } while (cursor.moveToNext());
        }
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "in getUnreadCount(), Unread count = " + cnt);
        }
        return cnt;
    }

    /**
     * Same as getUnreadCount, but rows of type 502 are left out.
     */
    public int getUnreadCountFaxExcluded() {
        int cnt = 0;
        Cursor cursor = getCursor();
        if ((cursor != null) && (cursor.getCount() > 0)) {
            cursor.moveToFirst();
            do {
                int seenFlag = cursor.getInt(cursor.getColumnIndex("_seen_flag"));
                if (seenFlag == 0) {
                    int voiceMailType = cursor.getInt(cursor.getColumnIndex("_type"));
                    if (voiceMailType != VoiceMails.TYPE_FAX) {
                        cnt++;
                    }
                }
            } while (cursor.moveToNext());
        }
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "in getUnreadCountFaxExcluded(), Unread count, fax excluded = " + cnt);
        }
        return cnt;
    }

    boolean isItemChecked(Long id){
        return mCheckedItemsList.contains(id);
    }

    /**
     * With id -1, returns the contact of the first unread non-fax row. Otherwise it returns the
     * contact of the row whose _id equals id. Returns -1 when nothing matches or the cursor is
     * empty.
     */
    public long getContactIdFromVvmId(long id){
         long contactId = -1;
         Cursor cursor = getCursor();
         if ((cursor != null) && (cursor.getCount() > 0)) {
                int position = cursor.getPosition();
                if(cursor.moveToFirst()){
                    if (id != -1) {
                        do {
                            int vvmId = cursor.getInt(cursor.getColumnIndex("_id"));
                            if (vvmId == id) {
                                contactId = cursor.getLong(cursor.getColumnIndex("_contact_id"));
                                break;
                            }
                        } while (cursor.moveToNext());
                    } else {
                        do {
                            int unseenFlag = cursor.getInt(cursor.getColumnIndex("_seen_flag"));
                            if (unseenFlag == 0) {
                                int voiceMailType = cursor.getInt(cursor.getColumnIndex("_type"));
                                if (voiceMailType != VoiceMails.TYPE_FAX) {
                                    contactId = cursor.getLong(cursor.getColumnIndex("_contact_id"));
                                    break;
                                }
                            }
                        } while (cursor.moveToNext());
                    }
                }
                cursor.moveToPosition(position);
            }
        return contactId;
    }

    void selectAllItems(){
        int size = getCount();
        long id;
        for (int i = 0; i < size; i++) {
            id = this.getItemId(i);
            // The contains check keeps each id in the list only once when select-all is repeated.
            if(!mCheckedItemsList.contains(id)){
                mCheckedItemsList.add(id);
            }
        }
        notifyDataSetChanged();
    }

    void unselectAllItems(){
        mCheckedItemsList.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns null when the cursor is empty or nothing is checked. Otherwise it returns a list of
     * _uid values, which may be empty. Callers must handle null here, unlike
     * getUidsForCheckedItem.
     */
    ArrayList<Long> getUnreadInCheckedItem() {
        ArrayList<Long> uidsList = null;
        ArrayList<Long> idsList = mCheckedItemsList;
        Cursor cursor = getCursor();
        if ((cursor != null) && (cursor.getCount() > 0) && (idsList.size() > 0)) {
            if(cursor.moveToFirst()){
                uidsList = new ArrayList<Long>();
                do {
                    int unseenFlag = cursor.getInt(cursor.getColumnIndex("_seen_flag"));
                    if ((unseenFlag == 0) && isItemChecked(cursor.getLong(cursor
                            .getColumnIndex("_id")))) {
                        long voiceMailUId = cursor.getLong(cursor.getColumnIndex("_uid"));
                        uidsList.add(voiceMailUId);
                    }
                } while (cursor.moveToNext());
            }
        }
        return uidsList;
    }

    /**
     * Stops at the first checked row that is unread.
     */
    boolean isUnreadInSelected() {
       boolean isUnread = false;
       ArrayList<Long> idsList = mCheckedItemsList;
       Cursor cursor = getCursor();
       if ((cursor != null) && (cursor.getCount() > 0) && (idsList.size() > 0)) {
           cursor.moveToFirst();
           do {
                int unseenFlag = cursor.getInt(cursor.getColumnIndex("_seen_flag"));
                if ((unseenFlag == 0) && (idsList.contains(Long.valueOf(cursor.getLong(cursor
                        .getColumnIndex("_id")))))) {
                      isUnread = true;
                      break;
                }
            } while (cursor.moveToNext());
        }
        return isUnread;
    }

    /**
     * Returns {primary, secondary}. Returns null when id is -1, the cache has been released, or
     * the cache has no holder for id.
     */
    int[] getPrimaryAndSecondaryColor(long id) {
        int colors[] = null;
        if ((id != -1) && (mPhotoCache != null)) {
                final PhotoHolder holder = mPhotoCache.getHolder(id);
                if (holder != null) {
                        colors = new int[2];
                        colors[0] = holder.getPrimaryColor();
                        colors[1] = holder.getSecondaryColor();
                }
        }
        return colors;
    }

    /**
     * Returns the _uid of every checked row in cursor order. The list is empty, never null, when
     * nothing matches.
     */
    ArrayList<Long> getUidsForCheckedItem() {
        ArrayList<Long> uids = new ArrayList<Long>();
        ArrayList<Long> idsList = mCheckedItemsList;
        Cursor cursor = getCursor();
        if ((cursor != null) && (cursor.getCount() > 0) && (idsList.size() > 0)) {
                int position = cursor.getPosition();
                if(cursor.moveToFirst()){
                    do {
                        if (idsList.contains(Long.valueOf(cursor.getLong(cursor
                                .getColumnIndex("_id"))))) {
                            if (VvmSettings.DEBUG) {
                                Log.d("VvmInboxActivity", "uid:" + cursor.getLong(cursor
                                        .getColumnIndex("_uid")));
                            }
                            uids.add(cursor.getLong(cursor.getColumnIndex("_uid")));
                        }
                    } while (cursor.moveToNext());
                }
                cursor.moveToPosition(position);
        }
        return uids;
    }

    ArrayList<Long> getAllUids() {
        ArrayList<Long> uids = new ArrayList<Long>();
        Cursor cursor = getCursor();
        if ((cursor != null) && (cursor.getCount() > 0)) {
            int position = cursor.getPosition();
            if(cursor.moveToFirst()){
                do {
                    uids.add(cursor.getLong(cursor.getColumnIndex("_uid")));
                } while (cursor.moveToNext());
            }
            cursor.moveToPosition(position);
        }
        return uids;
    }
    /**
     * After this, mPhotoCache is null, and bindView passes null to the row views. A second call
     * does nothing.
     */
    public void release(){
         if (mPhotoCache != null) {
             mPhotoCache.release();
             mPhotoCache = null;
         }
    }

    @Override
    public void onPhotoStateChange(long lookupKey, boolean tableChanged, int cacheID) {

    }

    @Override
    public void onCacheChanged(int cacheID) {
        mHandler.sendEmptyMessage(REDRAW_LIST);
    }

    /**
     * Records which message, contact and number a row view was last bound to. mPhotoHolder is only
     * ever set to null here.
     */
    static final class ViewItemDataTag{
        long mContactId;
        String mPhoneNumber;
        PhotoHolder mPhotoHolder;
        int mMessageId;
        void refresh(Cursor cursor){
            mMessageId = cursor.getInt(cursor.getColumnIndex("_id"));
            mContactId = cursor.getInt(cursor.getColumnIndex("_contact_id"));
            mPhoneNumber = cursor.getString(cursor.getColumnIndex("_phone_number"));
        }
    }

    @Override
    public void onPhotoStateChanged(final String number) {
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "in onPhotoStateChanged, number = " + number);
        }
        mHandler.sendEmptyMessage(REDRAW_LIST);
    }
}
