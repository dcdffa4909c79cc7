// Stand-in for the wearable support library's ConfirmationActivity, which no registry here serves.
// It has only what the watch code uses: it shows the message full screen as plain text and
// finishes after a short delay. The animation type is accepted but not drawn.
package android.support.wearable.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class ConfirmationActivity extends Activity {
    public static final String EXTRA_MESSAGE = "com.google.android.wearable.activity.extra.MESSAGE";
    public static final String EXTRA_ANIMATION_TYPE =
            "com.google.android.wearable.activity.extra.ANIMATION_TYPE";
    public static final int FAILURE_ANIMATION = 3;

    private static final long DISPLAY_MS = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView message = new TextView(this);
        message.setGravity(Gravity.CENTER);
        message.setText(getIntent().getCharSequenceExtra(EXTRA_MESSAGE));
        setContentView(message);
        message.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, DISPLAY_MS);
    }
}
