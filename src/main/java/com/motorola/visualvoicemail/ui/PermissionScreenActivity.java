/*
 * Holds the user here until every permission that VVMUtils.getPermissionsRequired reports is
 * granted; a null result means nothing is left to request. The continue button either asks for the
 * missing permissions or, once the user can no longer be asked, opens the app's info page.
 * onResume and onRequestPermissionsResult both move on to VvmMainActivity as soon as that list
 * becomes null. mIsPermissionsRequested stops onResume from leaving while a system request is
 * open. updateButtonText switches mReqType, the button label and the message between the two
 * modes.
 */
package com.motorola.visualvoicemail.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.motorola.visualvoicemail.R;
import com.motorola.visualvoicemail.utils.VVMUtils;
import com.motorola.visualvoicemail.utils.VvmSettings;

public class PermissionScreenActivity extends Activity {
	private final String TAG = "PermissionSActivity";
	private final int VVM_MANDATORY_PERMISSIONS = 1;
	private Button mBtnContinue;
	private static final int REQ_TYPE_PERMISSIONS = 1;
	private static final int REQ_TYPE_APP_INFO = 2;
	// This will indicate wether permissions are currently requested from user
	// or not.
	private boolean mIsPermissionsRequested = false;
	/**
	 * Starts in request mode; updateButtonText may switch it to REQ_TYPE_APP_INFO, and nothing in
	 * this class sets it back.
	 */
	private int mReqType = REQ_TYPE_PERMISSIONS;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.perm_screen);
		if (VvmSettings.DEBUG) {
			Log.v(TAG, "onCreate of Permission screen");
		}
		mBtnContinue = (Button) findViewById(R.id.perm_continue);
		TextView tv = (TextView) findViewById(R.id.perm_message);
		// getDetailMessage(true) appends the continue action text, which matches request mode.
		tv.setText(VVMUtils.getHtmlFormatted(getDetailMessage(true)));
		updateButtonText();

		mBtnContinue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String[] permissions = VVMUtils
						.getPermissionsRequired(PermissionScreenActivity.this);
				if (permissions == null) {
					startVvm();
					finish();
				} else {
					switch (mReqType) {
					case REQ_TYPE_PERMISSIONS:
						requestPermissions(permissions,
								VVM_MANDATORY_PERMISSIONS);
						// There will be a callback with result
						mIsPermissionsRequested = true;
						break;
					case REQ_TYPE_APP_INFO:
						// In settings mode the permissions have to be granted by hand on the app
						// info page, and this screen is finished so it is not left behind.
						VVMUtils.launchAppInfo(PermissionScreenActivity.this);
						finish();
						break;
					}
				}
			}
		});

		Button btnCloseVoicemail = (Button) findViewById(R.id.btn_close_voice_mail);
		btnCloseVoicemail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (VvmSettings.DEBUG) {
					Log.d(TAG,
							"close voice mail selected in permission screen");
				}
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (VvmSettings.DEBUG) {
			Log.d(TAG, "in onResume()");
		}
		// Exit this screen in case permissions are enabled and no
		// request is pending.
		if (!mIsPermissionsRequested && VVMUtils.getPermissionsRequired(this) == null) {
			startVvm();
			finish();
		} else {
			updateButtonText();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case VVM_MANDATORY_PERMISSIONS: {
                	// The flag is cleared first so a later onResume can move on. The first result
                	// also records that mandatory permissions were asked, which updateButtonText
                	// needs before it can switch to settings mode.
                	mIsPermissionsRequested = false;
			// Ignore results, when it comes here, we will check
			// using VVMUtils.getPermissionsRequired()
                        if (!VvmSettings.isMandatoryPermissionsRequested(this)) {
                            VvmSettings.setMandatoryPermissionsRequested(this, true);
                        }
                        if(VVMUtils.getPermissionsRequired(this) == null) {
                            startVvm();
                            finish();
                        } else {
                            updateButtonText();
                        }
			break;
			}
                }
    	}

	private void updateButtonText() {
		String[] permissions = VVMUtils.getPermissionsRequired(this);
		// To handle mandatory use cases perfectly, both the following conditions need to be checked together.
        if (VvmSettings.isMandatoryPermissionsRequested(this) && permissions !=null) {
            for (String permission : permissions) {
                if (!shouldShowRequestPermissionRationale(permission)) {
                    mReqType = REQ_TYPE_APP_INFO;
                    break;  // No more check required
                }
            }
            if (mReqType == REQ_TYPE_APP_INFO) {
                mBtnContinue.setText(R.string.btn_label_settings);
                ((TextView) findViewById(R.id.perm_message)).setText(VVMUtils.getHtmlFormatted(getDetailMessage(false)));
            } else {
			    mBtnContinue.setText(R.string.continue_label);
			    ((TextView) findViewById(R.id.perm_message)).setText(VVMUtils.getHtmlFormatted(getDetailMessage(true)));
		    }
         }
    }

	private void startVvm() {
		Intent startVvmItnent = new Intent(this, VvmMainActivity.class);
		startVvmItnent
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(startVvmItnent);
	}

	private String getDetailMessage(boolean canRequestPermissions) {
		StringBuilder builder = new StringBuilder();
		String msg_detail = null;
		// Subscription types 6 and 7 get the premium detail text. The action text is then appended
		// with no separator between the two.
		if (VvmSettings.getTypeOfSubscription(this) == 6
				|| VvmSettings.getTypeOfSubscription(this) == 7) {
			msg_detail = getString(R.string.perm_missing_msg_detail_premium);
		} else {
			msg_detail = getString(R.string.perm_missing_msg_detail);
		}

		String action = null;
		if (canRequestPermissions) {
			action = getString(R.string.perm_missing_msg_action_continue);
		} else {
			action = getString(R.string.perm_missing_msg_action_settings);
		}
		builder.append(msg_detail).append(action);
		return builder.toString();
	}
}
