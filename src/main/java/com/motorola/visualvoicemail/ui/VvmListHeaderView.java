/*
 * Draws one voicemail list row from a VvmListHeader. bind first reloads the child views that are
 * stored as tags on this row, then sets the check state, flag icons, colours and time fields. It
 * then calls updateNameAndAvatar, which picks the caller name and the badge image from three
 * things: the message type, the contact id in the row's own data tag (getTag() with no key), and
 * the photo cache. Every row shares the circular placeholder drawables, which are built once when
 * the class loads. The static selection list decides whether the badge, star and type icons accept
 * clicks.
 */
package com.motorola.visualvoicemail.ui;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import com.motorola.visualvoicemail.R;
import com.motorola.visualvoicemail.utils.ConsolidatedPhotoCache;
import com.motorola.visualvoicemail.utils.VVMUtils;
import com.motorola.visualvoicemail.utils.VvmTimeUtils;

public class VvmListHeaderView extends LinearLayout {
    private static final String TAG = VvmListHeaderView.class.getSimpleName();
    public static Drawable sUnknownDrwable;
    public static Drawable sTickDrawable;
    private static Drawable sSystemMsgDrawable;
    private static Drawable sDsnDrawable;
    static {
        // Runs once when the class loads, so VvmApplication.getInstance() must already return a
        // live instance; the four circular drawables are then shared by every row.
        Bitmap bitmapPhoto = BitmapFactory.decodeResource(VvmApplication.getInstance().getResources(),
                R.drawable.picture_unknown);
        Bitmap tickBitmap = BitmapFactory.decodeResource(VvmApplication.getInstance().getResources(),
                R.drawable.ic_vvm_selected);
        sUnknownDrwable = VVMUtils.getCircularDrawable(VvmApplication.getInstance(), bitmapPhoto);
        sTickDrawable = VVMUtils.getCircularDrawable(VvmApplication.getInstance(), tickBitmap);
        bitmapPhoto = BitmapFactory.decodeResource(VvmApplication.getInstance().getResources(), R.drawable.ic_thb_system_mess);
        sSystemMsgDrawable = VVMUtils.getCircularDrawable(VvmApplication.getInstance(), bitmapPhoto);

        bitmapPhoto = BitmapFactory.decodeResource(VvmApplication.getInstance().getResources(), R.drawable.ic_vvm_dsn_contact);
        sDsnDrawable = VVMUtils.getCircularDrawable(VvmApplication.getInstance(), bitmapPhoto);
    }
    /**
     * These are not looked up with findViewById; getTagInBindView refills them from this view's
     * keyed tags on every bind.
     */
    CheckBox mCheck;
    QuickContactBadge mContactBadge;
    TextView mName;
    TextView mDuration;
    TextView mArrivalDate;
    TextView mArrivalTime;
    ImageView mPrivacyIcon;
    ImageView mPriorityIcon;
    ImageView mNoteFlagIcon;
    ImageView mStarFlagIcon;
    ImageView mMsgTypeIcon;
    View mMarginView;
    View mRowView;

    /**
     * Stays null until setVvmHeader runs from bind; updateNameAndAvatar reads it back through
     * getListHeader.
     */
    VvmListHeader mListHeader = null;

    public VvmListHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VvmListHeaderView(Context context) {
        super(context);
    }

    /**
     * Reads each child view from a tag stored on this row under that child's resource id, so those
     * tags must be set before bind; a missing tag leaves a null field and the calls that follow
     * fail. The badge listener is replaced on each bind.
     */
    private void getTagInBindView() {
        mCheck = (CheckBox) this.getTag(R.id.checkBox);
        mName = (TextView) this.getTag(R.id.contact_name);
        mDuration = (TextView) this.getTag(R.id.message_duration);
        mArrivalDate = (TextView) this.getTag(R.id.message_arrival_date);
        mArrivalTime = (TextView) this.getTag(R.id.message_arrival_time);
        mPriorityIcon = (ImageView) this.getTag(R.id.priority_icon);
        mPrivacyIcon = (ImageView) this.getTag(R.id.privacy_icon);
        mNoteFlagIcon = (ImageView) this.getTag(R.id.note_flag_icon);
        mStarFlagIcon = (ImageView) this.getTag(R.id.star_icon);
        mMsgTypeIcon = (ImageView) this.getTag(R.id.msg_type_icon);
        mMarginView = (View) this.getTag(R.id.left_margin);
        mContactBadge = (QuickContactBadge) this.getTag(R.id.contact_badge);
        mRowView = (View) this.getTag(R.id.vvmListItem);

        mContactBadge.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
              Log.d(TAG, "QCB onClick");

              // The no-key tag is the row data tag; a contact id of -1 means the number matched no
              // contact.
              InboxListAdaptor.ViewItemDataTag tag =
                  (InboxListAdaptor.ViewItemDataTag)getTag();

              // For a known contact, the badge's own click handling opens the contact assigned in
              // updateNameAndAvatar. For an unknown one, the number is formatted and sent as a
              // tel: URI with the show-or-create-contact action.
              if (tag.mContactId != -1L) {
                 ((QuickContactBadge) view).onClick(view);
              } else {
                 String formattedFrom = VVMUtils.formatPhoneNumber(getContext(), tag.mPhoneNumber);
                 Uri addNewContact = Uri.fromParts("tel", formattedFrom, null);
                 Intent addContactIntent = new Intent("com.android.contacts.action.SHOW_OR_CREATE_CONTACT",
                                                      addNewContact);
                 VVMUtils.startActivity(getContext(), addContactIntent, "add to contacts", true);
              }
            }
        });
    }


    public void setVvmHeader(VvmListHeader listheader) {
        mListHeader = listheader;
    }

    public VvmListHeader getListHeader() {
        return mListHeader;
    }

    public void bind(VvmListHeader listheader, boolean checked, ConsolidatedPhotoCache
        consolidatedPhotoCache) {

        getTagInBindView();

        setVvmHeader(listheader);

        // Each flag is written in both directions because a reused row still carries the previous
        // message's state.
        mCheck.setChecked(checked);
        mPrivacyIcon.setVisibility(listheader.getSensitivity() ? View.VISIBLE : View.GONE);
        mPriorityIcon.setVisibility(listheader.getPriority() ? View.VISIBLE : View.GONE);
        mNoteFlagIcon.setVisibility(listheader.getNoteFlag() ? View.VISIBLE : View.GONE);
        mStarFlagIcon.setImageResource(listheader.getStarFlag() ? R.drawable.ic_vvm_star_on
                : R.drawable.ic_vvm_star_off);
        // A selected row gets a gray background; updateNameAndAvatar also swaps its avatar for the
        // tick.
        if (listheader.isSelected()) {
            mRowView.setBackgroundResource(R.color.whitish_gray);
        } else {
            mRowView.setBackgroundResource(R.color.white);
        }
        if (listheader.getStarFlag()) {
            mStarFlagIcon.setContentDescription(getContext().getString(R.string
                .content_desc_starred));
        } else {
            mStarFlagIcon.setContentDescription(getContext().getString(R.string
                .content_desc_unstarred));
        }
        int color;
        // Unheard messages show the name in bold with the unread colour, and heard ones in normal
        // weight with the subhead colour.
        if (!listheader.isHeard()) {
            color = getContext().getColor(R.color.msg_unread_text);
            mName.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            mName.setTextColor(color);
        } else {
            color = getContext().getColor(R.color.subhead_color);
            mName.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            mName.setTextColor(color);
        }
        // This must come after setVvmHeader, because updateNameAndAvatar reads the header back
        // through getListHeader.
        updateNameAndAvatar(consolidatedPhotoCache);

        mDuration.setText(VvmTimeUtils.secsToMinSecStr(listheader
                .getDuration(), getContext()));
        mArrivalDate.setText(listheader.getLocalRecvDate());
        mArrivalTime.setText(listheader.getLocalRecvTime());
        // The icon is made visible and then hidden again for non-fax messages; INVISIBLE keeps its
        // layout space so the columns stay aligned.
        mMsgTypeIcon.setVisibility(View.VISIBLE);
        if (listheader.isFaxMessage()) {
            mMsgTypeIcon.setImageResource(R.drawable.ic_vvm_fax);
            mMsgTypeIcon.setContentDescription(getContext().getString(R.string
                .content_desc_icon_fax));
        } else {
            mMsgTypeIcon.setVisibility(View.INVISIBLE);
        }

        /* Disable the Contact Avatar, Star Flag and the message type icon when items are
        * selected. As when item is selected the avatar is hidden by tick icon.
        */
        boolean isClickable = (VvmListHeader.sSelectedUidList.size() == 0);
        // isClickable is true only when the static selected-UID list is empty, so one selected row
        // anywhere turns off these clicks on every row bound afterwards.
        mContactBadge.setClickable(isClickable);
        mStarFlagIcon.setClickable(isClickable);
        mMsgTypeIcon.setClickable(isClickable);
    }

    /**
     * Picks the name text and badge image by case. Messages that are neither voice nor fax get
     * fixed system art. Rows with a contact id get the contact name or number plus a cached photo.
     * Rows with only a usable number get a phone lookup. Anything else shows "unknown". A selected
     * row then has its image replaced by the tick.
     */
    private void updateNameAndAvatar(ConsolidatedPhotoCache consolidatedPhotoCache) {
        InboxListAdaptor.ViewItemDataTag tag =
            (InboxListAdaptor.ViewItemDataTag)getTag();
        VvmListHeader listHeader = getListHeader();
        // The overlay, contact URI and enabled state are reset first, because each branch below
        // sets only what it needs and a reused view would otherwise keep the last row's values.
        mContactBadge.setOverlay(null);
        mContactBadge.assignContactUri(null);
        mContactBadge.setEnabled(true);
        if (!listHeader.isVoiceMsg() && !listHeader.isFaxMessage()) {
            if (listHeader.isDeliveryStatus()) {
                mName.setText(R.string.dsn_title);
                mContactBadge.setImageDrawable(sDsnDrawable);
                mContactBadge.setEnabled(false);
            } else {
                mName.setText(R.string.unknown_message_type);
                mContactBadge.setImageDrawable(sSystemMsgDrawable);
                mContactBadge.setEnabled(false);
            }
        } else if (tag.mContactId != -1L) {
            String name = listHeader.getName();

            if (!TextUtils.isEmpty(name)) {
                mName.setText(name);
                mContactBadge.assignContactUri(
                              ContentUris.withAppendedId(VVMUtils.CONTACTS_URI, tag.mContactId));
            } else if (!TextUtils.isEmpty(listHeader.getMdn())) {
                mName.setText(VVMUtils.formatPhoneNumber(getContext(), listHeader.getMdn()));
                mContactBadge.assignContactUri(
                              ContentUris.withAppendedId(VVMUtils.CONTACTS_URI, tag.mContactId));
            } else {
                mName.setText(R.string.unknown);
            }

            Bitmap photo = null;
            if (consolidatedPhotoCache != null) {
                // The photo holder is cached on the row tag. If refreshHolder returns false for
                // it, a fresh holder is fetched for the same contact id and refreshed once more
                // before its photo is read.
                if (tag.mPhotoHolder == null) {
                      tag.mPhotoHolder =
                               consolidatedPhotoCache.getHolder(tag.mContactId);
                }

                if (!consolidatedPhotoCache.refreshHolder(tag.mContactId, tag.mPhotoHolder)) {
                    tag.mPhotoHolder =
                            consolidatedPhotoCache.getHolder(tag.mContactId);
                    consolidatedPhotoCache.refreshHolder(tag.mContactId, tag.mPhotoHolder);
                }

                photo = tag.mPhotoHolder.getPhoto();
            }

            if (photo != null) {
                mContactBadge.setImageBitmap(photo);
            } else {
                mContactBadge.setImageDrawable(sUnknownDrwable);
            }
        } else if (!TextUtils.isEmpty(listHeader.getMdn())
                   && !listHeader.getMdn().equalsIgnoreCase("UNKNOWN")) {
            String formattedMdn = VVMUtils.formatPhoneNumber(getContext(), listHeader.getMdn());
            mContactBadge.assignContactFromPhone(formattedMdn, true);
            // A name is shown only when it differs from the raw number; for example, a name equal
            // to the number falls through to the formatted number with the placeholder avatar.
            if (listHeader.getName() != null && !listHeader.getName().equals(listHeader.getMdn())) {
                mName.setText(listHeader.getName());
                Bitmap photo = consolidatedPhotoCache.getPhoto(listHeader.getMdn());
                if (photo != null) {
                    mContactBadge.setImageBitmap(photo);
                } else {
                    mContactBadge.setImageDrawable(sUnknownDrwable);
                }
            } else {
                mName.setText(formattedMdn);
                mContactBadge.setImageDrawable(sUnknownDrwable);
            }
        } else {
            // With no usable number the badge is disabled, so tapping it does nothing.
            mName.setText(R.string.unknown);
            mContactBadge.setEnabled(false);
            mContactBadge.setImageDrawable(sUnknownDrwable);
        }

        // This runs last so that the tick overrides whatever avatar the branches above chose.
        if (listHeader.isSelected()) {
            mContactBadge.setImageDrawable(sTickDrawable);
            mContactBadge.setBackgroundResource(R.color.transparent);
        }
    }
}
