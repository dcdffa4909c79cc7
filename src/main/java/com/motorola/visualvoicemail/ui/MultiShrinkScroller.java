package com.motorola.visualvoicemail.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.motorola.visualvoicemail.R;

/**
 * Header of the player screen. The layout puts the "photo" ImageView inside it; this view adds a
 * scrim over the photo and, at its bottom, the number, the date/time with the urgent and private
 * flags, and the note of the current message. Its background carries the header tint, which shows
 * around the placeholder image and below the photo. It does not scroll: the name is in the
 * activity's Toolbar.
 */
public class MultiShrinkScroller extends FrameLayout {
    // Transparent at the top of the photo, darker at the bottom where the texts are
    private static final int[] GRADIENT_COLORS = {
            0, 0xaa000000
    };
    private static final int PADDING_DP = 16;
    private static final int ICON_DP = 18;

    private View mPhotoView;
    private View mScrim;
    private TextView mNumberView;
    private TextView mDateView;
    private ImageView mUrgentIcon;
    private ImageView mSensitiveIcon;
    private TextView mNoteView;

    public MultiShrinkScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Adds the scrim and the header texts after the children from the layout, so they are drawn
     * over the photo.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        Context context = getContext();
        int padding = dpToPx(PADDING_DP);
        mPhotoView = findViewById(R.id.photo);

        mScrim = new View(context);
        mScrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                GRADIENT_COLORS));
        mScrim.setVisibility(View.GONE);
        addView(mScrim, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mNumberView = newTextView(android.R.style.TextAppearance_Material_Subhead);
        mDateView = newTextView(android.R.style.TextAppearance_Material_Body1);
        mUrgentIcon = newIcon(android.R.drawable.ic_dialog_alert);
        mSensitiveIcon = newIcon(android.R.drawable.ic_secure);
        mNoteView = newTextView(android.R.style.TextAppearance_Material_Body1);
        mNoteView.setEllipsize(TextUtils.TruncateAt.END);

        LinearLayout dateRow = new LinearLayout(context);
        dateRow.setGravity(Gravity.CENTER_VERTICAL);
        dateRow.addView(mDateView);
        dateRow.addView(mUrgentIcon);
        dateRow.addView(mSensitiveIcon);

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setPadding(padding, padding, padding, padding);
        header.addView(mNumberView);
        header.addView(dateRow);
        header.addView(mNoteView);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));
    }

    /**
     * Called after every inflation. The header reports no events, so listener (null from the
     * player) and the second argument are not used. With a transcript on screen, or in a
     * multi-window split, the note gets one line instead of three.
     */
    public void initialize(Object listener, boolean flag, boolean hasTranscript,
            boolean isInMultiWindowMode) {
        mNoteView.setMaxLines(hasTranscript || isInMultiWindowMode ? 1 : 3);
    }

    /**
     * Fixes the photo area from the measured height of this view, at most a square as wide as the
     * view. For example, a 1080 x 1400 header gets a 1080 high photo with the texts under it on
     * the tint, while a short landscape or multi-window header shows the texts over the photo.
     */
    public void initializeLayoutParams(int height) {
        int photoHeight = Math.min(height, getWidth());
        mPhotoView.getLayoutParams().height = photoHeight;
        mScrim.getLayoutParams().height = photoHeight;
        mPhotoView.requestLayout();
        mScrim.requestLayout();
    }

    /**
     * Null or empty texts are hidden.
     */
    public void setHeaderInfo(String number, String dateTime, String note, boolean sensitive,
            boolean urgent) {
        setTextOrHide(mNumberView, number);
        setTextOrHide(mDateView, dateTime);
        setTextOrHide(mNoteView, note);
        mUrgentIcon.setVisibility(urgent ? View.VISIBLE : View.GONE);
        mSensitiveIcon.setVisibility(sensitive ? View.VISIBLE : View.GONE);
    }

    /**
     * The scrim keeps the white texts readable over a contact photo.
     */
    public void setGradientVisibility(boolean visible) {
        mScrim.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setHeaderTintColor(int color) {
        setBackgroundColor(color);
    }

    private TextView newTextView(int textAppearance) {
        TextView view = new TextView(getContext());
        view.setTextAppearance(textAppearance);
        view.setTextColor(Color.WHITE);
        view.setVisibility(View.GONE);
        return view;
    }

    private ImageView newIcon(int drawableId) {
        ImageView view = new ImageView(getContext());
        view.setImageResource(drawableId);
        view.setImageTintList(ColorStateList.valueOf(Color.WHITE));
        view.setVisibility(View.GONE);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dpToPx(ICON_DP),
                dpToPx(ICON_DP));
        params.setMarginStart(dpToPx(PADDING_DP) / 2);
        view.setLayoutParams(params);
        return view;
    }

    private void setTextOrHide(TextView view, String text) {
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    private int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
