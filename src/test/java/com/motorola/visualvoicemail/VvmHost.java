package com.motorola.visualvoicemail;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.media.MediaRecorder;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.os.PowerManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.motorola.visualvoicemail.ui.ChangePasswordActivity;
import com.motorola.visualvoicemail.ui.GreetingSelectionActivity;
import com.motorola.visualvoicemail.ui.InboxActivity;
import com.motorola.visualvoicemail.ui.LanguageSelectionActivity;
import com.motorola.visualvoicemail.ui.PromptSelectionActivity;
import com.motorola.visualvoicemail.ui.SetupCompleteActivity;
import com.motorola.visualvoicemail.ui.SetupInstructionActivity;
import com.motorola.visualvoicemail.ui.TandCActivity;
import com.motorola.visualvoicemail.ui.WelcomeScreenActivity;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

import vvmstub.Account;
import vvmstub.VvmStubServer;

/**
 * Host glue for the tests and the start command: plays the phone's part for the app under
 * Robolectric. It gives the device its directed-SMS proxy feature, the granted permissions, a SIM
 * with a line number, mobile data and a cellular network; carries the app's SMS to the voicemail
 * stand-in and the stand-in's texts back as the proxy's DIRECTED_SMS_RECEIVED broadcast; and,
 * as the platform would, starts the activities, services and jobs the app asks for and hands
 * activity results back to their callers.
 */
public class VvmHost {
    public static final String MDN = "5551230000";
    public static final String ICCID = "8901410000000000001";
    public static final String USER = "alice";
    public static final String PASSWORD = "secret";
    public static final String PIN = "10000";

    /** How long a wait may take: generous, for a loaded machine. */
    private static final long TIMEOUT_MILLIS = 60000;

    private static VvmHost sCurrent;

    public final Application app = RuntimeEnvironment.getApplication();
    public final VvmStubServer server = new VvmStubServer();
    public final Account account;
    /** The intents the app sent to other apps, which the host does not start. */
    public final List<Intent> outsideIntents = new ArrayList<>();
    /** Every intent the app started a service of its own with, in order. */
    public final List<Intent> startedServices = new ArrayList<>();

    private final ConcurrentLinkedQueue<String[]> mSmsToApp = new ConcurrentLinkedQueue<>();
    private final List<Screen> mStack = new ArrayList<>();
    private final Map<Class<?>, ServiceController<? extends Service>> mServices = new HashMap<>();
    private final Set<Object> mSeen = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Network mCellular = ShadowNetwork.newInstance(100);
    private boolean mConnected = true;
    private boolean mIdle;
    private boolean mIdleOnRequest;
    private boolean mDataSaver;
    private volatile boolean mUsable = true;
    private NetworkInfo.DetailedState mShownState;
    private int mStartId;

    private static class Screen {
        ActivityController<? extends Activity> controller;
        Intent intent;
        int requestCode = -1;
        boolean stopped;
    }

    public VvmHost() throws IOException {
        sCurrent = this;
        System.setProperty("javax.xml.parsers.SAXParserFactory",
                AndroidSaxParserFactory.class.getName());
        shadowOf(app.getPackageManager())
                .setSystemFeature("com.motorola.software.DirectedSMSProxy", true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS,
                Manifest.permission.READ_CONTACTS, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setSimSerialNumber(ICCID);
        shadowOf(tm).setLine1Number(MDN);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setDataEnabled(true);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).addNetwork(mCellular, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
                NetworkInfo.State.CONNECTED));

        // 2 GiB free of 4 GiB on the phone's data partition and its storage.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19,
                1 << 19);
        // Media played from a descriptor is known by its size; from a path, by the file's.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                return "bytes:" + (new FileInputStream(fd).getChannel().size() - offset);
            } catch (IOException e) {
                return "bytes:0";
            }
        });
        // The phone's shared storage is mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        ShadowMediaPlayer.setMediaInfoProvider(source ->
                new ShadowMediaPlayer.MediaInfo(durationOf(source), 0));

        server.setSmsListener((toMdn, originator, text) ->
                mSmsToApp.add(new String[] {originator, text}));
        server.start(0, 0);
        account = server.addAccount(MDN, USER, PASSWORD, PIN);
    }

    public static VvmHost current() {
        return sCurrent;
    }

    public void stop() {
        server.stop();
        sCurrent = null;
    }

    /** Starts the app from its launcher icon. */
    public void launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, "com.motorola.visualvoicemail.ui.VvmMainActivity")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app.startActivity(intent);
        pump();
    }

    /**
     * Starts the app and walks the setup wizard, taking the default choices and the PIN 2580,
     * until a screen of the given class shows.
     */
    public <T extends Activity> T walkSetupTo(Class<T> cls) {
        launch();
        Class<?>[] steps = {WelcomeScreenActivity.class, TandCActivity.class,
                SetupInstructionActivity.class, LanguageSelectionActivity.class,
                ChangePasswordActivity.class, GreetingSelectionActivity.class,
                PromptSelectionActivity.class, SetupCompleteActivity.class};
        for (Class<?> step : steps) {
            Activity screen = waitFor(step.asSubclass(Activity.class));
            if (step == cls) {
                return cls.cast(screen);
            }
            if (screen instanceof TandCActivity) {
                screen.findViewById(R.id.btn_accept).performClick();
            } else if (screen instanceof ChangePasswordActivity) {
                ((EditText) screen.findViewById(R.id.password_field)).setText("2580");
                ((EditText) screen.findViewById(R.id.confirm_password_field)).setText("2580");
                screen.findViewById(R.id.save_password_button).performClick();
            } else if (screen instanceof GreetingSelectionActivity) {
                screen.findViewById(R.id.radio_phone_no).performClick();
                screen.findViewById(R.id.button_next).performClick();
            } else if (screen instanceof LanguageSelectionActivity
                    || screen instanceof PromptSelectionActivity) {
                screen.findViewById(R.id.next_btn).performClick();
            } else {
                screen.findViewById(R.id.continue_btn).performClick();
            }
        }
        return waitFor(cls);
    }

    /**
     * Completes setup with the phone-number greeting, for an account offered neither the free
     * trial nor premium, and returns the inbox that opens.
     */
    public InboxActivity completeSetup() {
        account.ftEligible = false;
        account.premiumEligible = false;
        return walkSetupTo(InboxActivity.class);
    }

    /** The activity the user sees: the top one that is not finishing. */
    public Activity top() {
        for (int i = mStack.size() - 1; i >= 0; i--) {
            Activity a = mStack.get(i).controller.get();
            if (!a.isFinishing()) {
                return a;
            }
        }
        return null;
    }

    /** Runs the host until the top screen is of the given class, for at most 60 s. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T waitFor(Class<T> cls) {
        long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (System.currentTimeMillis() < end) {
            pump();
            if (cls.isInstance(top())) {
                return (T) top();
            }
            sleep(20);
        }
        throw new AssertionError("Timed out waiting for " + cls.getSimpleName() + ", top is "
                + top());
    }

    /** Runs the host until the condition holds, for at most 60 s. */
    public void waitUntil(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out; top is " + top());
            }
            pump();
            sleep(20);
        }
    }

    /** Does whatever is due: texts, network requests, services, jobs, activities and results. */
    public void pump() {
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            updateNetwork();
            busy = deliverSms() | serveNetworkRequests() | startServices() | runJobs()
                    | startActivities() | finishActivities();
        }
    }

    private boolean deliverSms() {
        boolean any = false;
        String[] sms;
        while ((sms = mSmsToApp.poll()) != null) {
            Intent intent = new Intent("verizon.intent.action.DIRECTED_SMS_RECEIVED")
                    .setPackage(app.getPackageName())
                    .putExtra("originator", sms[0])
                    .putExtra("parameters", sms[1]);
            app.sendBroadcast(intent);
            any = true;
        }
        return any;
    }

    private boolean serveNetworkRequests() {
        boolean any = false;
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        if (!mConnected) {
            return false;
        }
        for (ConnectivityManager.NetworkCallback callback :
                new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
            if (mSeen.add(callback)) {
                if (mIdleOnRequest) {
                    mIdleOnRequest = false;
                    setIdle(true);
                }
                callback.onAvailable(mCellular);
                any = true;
            }
        }
        // Requests filed with a PendingIntent get it sent, with the network, once it is there.
        for (PendingIntent operation : new ArrayList<>(shadowOf(cm)
                .getNetworkCallbackPendingIntents())) {
            if (mSeen.add(operation)) {
                try {
                    operation.send(app, 0,
                            new Intent().putExtra(ConnectivityManager.EXTRA_NETWORK, mCellular));
                } catch (PendingIntent.CanceledException e) {
                    // Replaced by the app since; the platform drops such a request.
                }
                any = true;
            }
        }
        return any;
    }

    /**
     * Loses the cellular network, or brings it back: the requests still filed are then answered
     * again, as the platform does when a network comes up.
     */
    public void setNetworkConnected(boolean connected) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        if (connected && !mConnected) {
            mSeen.removeAll(shadowOf(cm).getNetworkCallbacks());
            mSeen.removeAll(shadowOf(cm).getNetworkCallbackPendingIntents());
        }
        mConnected = connected;
        pump();
    }

    /**
     * Doze. Idle, the PowerManager says so, the app's network is blocked (it shows as BLOCKED and
     * host names do not resolve) and its jobs wait; when Doze ends they run. With atNextRequest,
     * Doze begins only as the app next asks for a network, as when a maintenance window closes
     * under a sync that is running.
     */
    public void setDeviceIdle(boolean idle, boolean atNextRequest) {
        if (idle && atNextRequest) {
            mIdleOnRequest = true;
        } else {
            setIdle(idle);
        }
        pump();
    }

    private void setIdle(boolean idle) {
        mIdle = idle;
        shadowOf(app.getSystemService(PowerManager.class)).setIsDeviceIdleMode(idle);
        updateNetwork();
    }

    /**
     * Data Saver. While on, the app's network is blocked whenever none of its screens is started;
     * turning it off tells the app's registered receivers, as the platform does.
     */
    public void setDataSaver(boolean on) {
        mDataSaver = on;
        shadowOf(app.getSystemService(ConnectivityManager.class)).setRestrictBackgroundStatus(on
                ? ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED
                : ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED);
        updateNetwork();
        app.sendBroadcast(new Intent(ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED)
                .addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY));
        pump();
    }

    /** Shows the app its network as it is now: connected, blocked or disconnected. */
    private void updateNetwork() {
        boolean started = false;
        for (Screen screen : mStack) {
            started |= !screen.stopped && !screen.controller.get().isFinishing();
        }
        mUsable = mConnected && !mIdle && !(mDataSaver && !started);
        NetworkInfo.DetailedState state = mUsable ? NetworkInfo.DetailedState.CONNECTED
                : mConnected ? NetworkInfo.DetailedState.BLOCKED
                : NetworkInfo.DetailedState.DISCONNECTED;
        if (state != mShownState) {
            mShownState = state;
            shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                    ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_MOBILE, 0, true,
                    mUsable ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        }
    }

    /**
     * Sends a broadcast as the platform does and runs what it started. An intent with data goes to
     * each manifest receiver whose filter resolves it, data included (Robolectric alone matches
     * manifest receivers by action only).
     */
    public void broadcast(Intent intent) {
        if (intent.getData() == null) {
            app.sendBroadcast(intent);
        } else {
            for (android.content.pm.ResolveInfo receiver :
                    app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
                app.sendBroadcast(new Intent(intent).setClassName(app,
                        receiver.activityInfo.name));
            }
        }
        pump();
    }

    private boolean startServices() {
        boolean any = false;
        ShadowApplication shadowApp = shadowOf(app);
        Intent intent;
        while ((intent = shadowApp.getNextStoppedService()) != null) {
            // stopService: the platform destroys the service if it runs.
            ServiceController<? extends Service> stopped = mServices.remove(classOf(intent));
            if (stopped != null && !shadowOf(stopped.get()).isStoppedBySelf()) {
                stopped.destroy();
            }
            any = true;
        }
        while ((intent = shadowApp.getNextStartedService()) != null) {
            startedServices.add(intent);
            service(classOf(intent)).withIntent(intent).startCommand(0, ++mStartId);
            any = true;
        }
        return any;
    }

    private boolean runJobs() {
        boolean any = false;
        JobScheduler js = app.getSystemService(JobScheduler.class);
        if (mIdle) {
            return false;
        }
        for (JobInfo job : js.getAllPendingJobs()) {
            if (!mSeen.add(job)) {
                continue;
            }
            ((JobService) service(classOf(new Intent().setComponent(job.getService()))).get())
                    .onStartJob(new JobParameters(null, null,
                    job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null,
                    mCellular));
            any = true;
        }
        return any;
    }

    /** The running instance of a service, created when it is not running. */
    private ServiceController<? extends Service> service(Class<?> cls) {
        ServiceController<? extends Service> controller = mServices.get(cls);
        if (controller == null || shadowOf(controller.get()).isStoppedBySelf()) {
            controller = Robolectric.buildService(cls.asSubclass(Service.class)).create();
            mServices.put(cls, controller);
        }
        return controller;
    }

    private boolean startActivities() {
        boolean any = false;
        ShadowApplication shadowApp = shadowOf(app);
        Intent intent;
        while ((intent = shadowApp.getNextStartedActivity()) != null) {
            any = true;
            if (intent.getComponent() == null) {
                // For another app: the dialer, a browser, the permission dialog...
                outsideIntents.add(intent);
                continue;
            }
            Screen screen = new Screen();
            screen.intent = intent;
            if (!mStack.isEmpty()) {
                ShadowActivity caller = shadowOf(mStack.get(mStack.size() - 1).controller.get());
                ShadowActivity.IntentForResult forResult =
                        caller.peekNextStartedActivityForResult();
                if (forResult != null && forResult.intent == intent) {
                    caller.getNextStartedActivityForResult();
                    screen.requestCode = forResult.requestCode;
                }
            }
            Class<? extends Activity> cls = classOf(intent).asSubclass(Activity.class);
            int flags = intent.getFlags();
            if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                while (!mStack.isEmpty()) {
                    destroy(mStack.remove(mStack.size() - 1));
                }
            } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || isSingleTop(cls)) {
                Screen existing = null;
                for (Screen s : mStack) {
                    if (cls.isInstance(s.controller.get()) && !s.controller.get().isFinishing()) {
                        existing = s;
                    }
                }
                boolean onTop = existing != null && existing == mStack.get(mStack.size() - 1);
                if (existing != null && (onTop || (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)) {
                    while (mStack.get(mStack.size() - 1) != existing) {
                        destroy(mStack.remove(mStack.size() - 1));
                    }
                    existing.controller.newIntent(intent);
                    resume(existing);
                    continue;
                }
            }
            if (!mStack.isEmpty()) {
                Screen below = mStack.get(mStack.size() - 1);
                if (!below.stopped && !below.controller.get().isFinishing()) {
                    below.controller.pause().stop();
                    below.stopped = true;
                }
            }
            screen.controller = Robolectric.buildActivity(cls, intent);
            mStack.add(screen);
            screen.controller.setup();
        }
        return any;
    }

    private boolean finishActivities() {
        boolean any = false;
        for (int i = mStack.size() - 1; i >= 0; i--) {
            Screen screen = mStack.get(i);
            Activity activity = screen.controller.get();
            if (!activity.isFinishing()) {
                continue;
            }
            any = true;
            mStack.remove(i);
            destroy(screen);
            if (screen.requestCode >= 0 && i > 0) {
                ShadowActivity shadow = shadowOf(activity);
                shadowOf(mStack.get(i - 1).controller.get()).callOnActivityResult(
                        screen.requestCode, shadow.getResultCode(), shadow.getResultIntent());
            }
        }
        if (any && !mStack.isEmpty()) {
            resume(mStack.get(mStack.size() - 1));
        }
        return any;
    }

    private void resume(Screen screen) {
        if (screen.stopped && !screen.controller.get().isFinishing()) {
            screen.stopped = false;
            screen.controller.restart().resume();
        }
    }

    private void destroy(Screen screen) {
        if (!screen.stopped) {
            screen.controller.pause().stop();
        }
        screen.controller.destroy();
    }

    private boolean isSingleTop(Class<?> cls) {
        try {
            return app.getPackageManager().getActivityInfo(
                    new android.content.ComponentName(app, cls), 0).launchMode
                    == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TOP;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts the user can see on the top screen, its dialogs included, in layout order. */
    public List<String> visibleTexts() {
        List<String> texts = new ArrayList<>();
        if (top() != null) {
            collectTexts(top().getWindow().getDecorView(), texts, false);
        }
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collectTexts(dialog.getWindow().getDecorView(), texts, false);
        }
        return texts;
    }

    /** Whether this test's app has a sync thread running; an earlier test's app may have one. */
    public static boolean syncRunning() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getClass()
                .getSimpleName().equals("DownloadNewMessagesThread")
                && t.getClass().getClassLoader() == VvmHost.class.getClassLoader());
    }

    /** The texts under a view that its layout gives a width to, that is, that are drawn. */
    public static List<String> drawnTexts(View root) {
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts, true);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts, boolean drawnOnly) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && (!drawnOnly || view.getWidth() > 0)) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts, drawnOnly);
            }
        }
    }

    /** Grants what the app asked for in the system's permission dialog, as a user would. */
    public void grantRequestedPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request =
                shadowOf(activity).getLastRequestedPermission();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                results);
        pump();
    }

    /** Lets real time pass while the host keeps running, e.g. while a recording goes on. */
    public void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            pump();
            sleep(20);
        }
    }

    /**
     * The alarm service at a given wall-clock time: delivers the PendingIntent of every alarm that
     * is due by then (RTC alarms by that time, elapsed-time alarms by the same distance from now),
     * earliest first, and runs what they start. Returns how many fired.
     */
    public int fireAlarms(long rtcMillis) {
        ShadowAlarmManager alarms =
                shadowOf(app.getSystemService(AlarmManager.class));
        long elapsed = SystemClock.elapsedRealtime()
                + (rtcMillis - System.currentTimeMillis());
        int fired = 0;
        List<ShadowAlarmManager.ScheduledAlarm> due = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a
                : alarms.getScheduledAlarms()) {
            boolean rtc = a.type == AlarmManager.RTC
                    || a.type == AlarmManager.RTC_WAKEUP;
            if (a.triggerAtTime <= (rtc ? rtcMillis : elapsed)) {
                due.add(a);
            }
        }
        Collections.sort(due, (x, y) -> Long.compare(x.triggerAtTime, y.triggerAtTime));
        for (ShadowAlarmManager.ScheduledAlarm a : due) {
            if (alarms.getScheduledAlarms().contains(a)) {
                alarms.fireAlarm(a);
                fired++;
                pump();
            }
        }
        return fired;
    }

    /** Moves the platform's clock on, running the app's delayed work that falls due meanwhile. */
    public void advanceClock(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        pump();
    }

    /** Silent AMR-NB audio of the given length: the header and 20 ms frames of 32 bytes. */
    public static byte[] amr(int millis) {
        byte[] audio = new byte[AMR_HEADER.length + millis / 20 * 32];
        System.arraycopy(AMR_HEADER, 0, audio, 0, AMR_HEADER.length);
        for (int i = AMR_HEADER.length; i < audio.length; i += 32) {
            audio[i] = 0x3c;
        }
        return audio;
    }

    /** An AMR-NB file lasts 20 ms for each 32-byte frame after its 6-byte header. */
    private static int durationOf(DataSource source) {
        String name = String.valueOf(ReflectionHelpers.<Object>getField(source, "dataSource"));
        long size = name.startsWith("bytes:") ? Long.parseLong(name.substring(6))
                : new File(name).length();
        return (int) Math.max(0, (size - AMR_HEADER.length) / 32 * 20);
    }

    private static final byte[] AMR_HEADER = "#!AMR\n".getBytes();

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Runs each test in its own sandbox, as a new app process: the app's static state (its
     * singletons, counters and caches) starts afresh for every test, as after a real launch.
     */
    public static class NewProcessRunner extends RobolectricTestRunner {
        public NewProcessRunner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquireClass("process." + method.getDeclaringClass().getName() + "."
                            + method.getName())
                    .build();
        }
    }

    /**
     * Resolves host names through the JVM (and its hosts file) on the app's cellular network;
     * none while the app's network is blocked.
     */
    @Implements(Network.class)
    public static class HostNetwork extends ShadowNetwork {
        @Implementation
        protected InetAddress getByName(String host) throws UnknownHostException {
            if (sCurrent != null && !sCurrent.mUsable) {
                throw new UnknownHostException(host + ": the network is blocked");
            }
            return InetAddress.getByName(host);
        }
    }

    /** The microphone: a recording holds silent AMR-NB frames for as long as it ran. */
    @Implements(MediaRecorder.class)
    public static class HostMediaRecorder extends ShadowMediaRecorder {
        private long mStarted;

        @Implementation
        @Override
        protected void start() {
            super.start();
            mStarted = System.currentTimeMillis();
        }

        @Implementation
        @Override
        protected void stop() {
            super.stop();
            try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
                out.write(AMR_HEADER);
                byte[] frame = new byte[32];
                frame[0] = 0x3c;
                for (long t = mStarted; t < System.currentTimeMillis(); t += 20) {
                    out.write(frame);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * An app's external files directory is Android/data/<package>/files on the shared storage,
     * as on a phone.
     */
    @Implements(className = "android.app.ContextImpl")
    public static class HostContextImpl extends ShadowContextImpl {
        @Implementation
        @Override
        protected File getExternalFilesDir(String type) {
            File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/"
                    + RuntimeEnvironment.getApplication().getPackageName() + "/files");
            dir = type == null ? dir : new File(dir, type);
            dir.mkdirs();
            return dir;
        }
    }

    /** The SIM card is present unless its state says it is absent. */
    @Implements(TelephonyManager.class)
    public static class HostTelephonyManager extends ShadowTelephonyManager {
        @Implementation
        protected boolean hasIccCard() {
            return getSimState() != TelephonyManager.SIM_STATE_ABSENT;
        }
    }

    /** The platform's SAX parser factory: as on Android, it processes namespaces by default. */
    public static class AndroidSaxParserFactory extends SAXParserFactory {
        private final SAXParserFactory mDelegate = SAXParserFactory.newDefaultInstance();

        public AndroidSaxParserFactory() {
            mDelegate.setNamespaceAware(true);
        }

        @Override
        public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
            return mDelegate.newSAXParser();
        }

        @Override
        public void setFeature(String name, boolean value) throws ParserConfigurationException,
                SAXNotRecognizedException, SAXNotSupportedException {
            mDelegate.setFeature(name, value);
        }

        @Override
        public boolean getFeature(String name) throws ParserConfigurationException,
                SAXNotRecognizedException, SAXNotSupportedException {
            return mDelegate.getFeature(name);
        }
    }

    /** The modem: the app's texts go to the voicemail stand-in. */
    @Implements(SmsManager.class)
    public static class HostSmsManager extends ShadowSmsManager {
        @Implementation
        @Override
        protected void sendTextMessage(String destinationAddress, String scAddress, String text,
                PendingIntent sentIntent, PendingIntent deliveryIntent) {
            super.sendTextMessage(destinationAddress, scAddress, text, sentIntent, deliveryIntent);
            if (sCurrent != null) {
                sCurrent.server.handleAppSms(destinationAddress, text, MDN);
            }
        }
    }
}
