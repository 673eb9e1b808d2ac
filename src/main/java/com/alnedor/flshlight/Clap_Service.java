/*
 * A foreground Android service listens for loud sounds and toggles the camera torch on each clap.
 * onStartCommand reads the "clap" preferences into static flags, builds the Sound_Meter and a
 * screen-dim wake lock, and calls start(), which posts PollTask_Run every 300 ms on the service's
 * Handler. Each poll compares the sensor amplitude with tRate. On a rise above it, callForHelp
 * reloads the flags and flips the torch through isStart and isFlashOn. onDestroy calls stop(),
 * which cancels the polling and releases the wake lock, then frees the static camera and media
 * player.
 */
package com.alnedor.flshlight;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.List;

public class Clap_Service extends Service {
    Notification notification;
    Sound_Meter mSensor;
    PowerManager.WakeLock mWakeLock;
    /**
     * Clap threshold, in the units Sound_Meter.getAmplitude returns; set to 4 by
     * initializeApplicationConstants on every start command.
     */
    int tRate;
    /**
     * A no-argument Handler binds to the Looper of the thread that builds the service, so every
     * poll runs on that thread.
     */
    Handler handler = new Handler();
    /**
     * Set by onStartCommand before start() and cleared by stop(), so repeated start commands never
     * post a second poll loop.
     */
    boolean mRunning = false;
    public static Camera camera;
    boolean hasFlash;
    public static Camera.Parameters params;
    static MediaPlayer mediaPlayer;
    DevicePolicyManager deviceManger;
    ComponentName compName;
    /**
     * Static torch state that turnOnFlash and turnOffFlash test but never set; callForHelp assigns
     * it before each torch call.
     */
    public static boolean isFlashOn;
    boolean isRingOn = false;
    Ringtone monitor;
    Vibrator vibrator;
    /**
     * The static get* flags mirror the "clap" preferences; onCreate, onStartCommand,
     * setPrefsToLocal and the change listener each refresh some of them.
     */
    public static boolean getVibration;
    public static boolean getFlash;
    public static boolean getSound;
    public static boolean getLock;
    public static boolean getMain;
    /**
     * Latch set after a loud poll and cleared once the level falls below tRate, so one loud sound
     * toggles only once.
     */
    boolean ampsensor = false;
    /**
     * -1 when "sound_pos" is absent from the preferences.
     */
    int getSoundpos = 0;
    private SharedPreferences.OnSharedPreferenceChangeListener mListener;
    SharedPreferences pref;
    SharedPreferences.OnSharedPreferenceChangeListener chang;
    SharedPreferences.Editor prefEditor;
    Context context;
    AudioManager mAudio;

    public Clap_Service() {
    }

    /**
     * Walks every entry from getRunningServices and reports true as soon as one has the given
     * class name; returns false if none match.
     */
    private boolean ServiceStatus(Class<?> serviceClass) {

        ActivityManager mana = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : mana.getRunningServices(Integer.MAX_VALUE)) {

            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }

        }
        return false;
    }

    /**
     * Rebuilds and registers the preference listener, reloads the main, flash and lock flags, and
     * acts only when "main_on" is true.
     */
    private void callForHelp() {
        Log.e("start", "help");
        setOnPreferenceChange();
        setPrefsToLocal();
        pref.registerOnSharedPreferenceChangeListener(mListener);
        if (getMain) {
            Log.e("val", "" + isStart);
            // isStart tells whether the torch is on after this clap. isFlashOn is set before the
            // torch calls to the state before it, because turnOnFlash and turnOffFlash both check
            // it: the first clap turns the torch on, the next one off.
            if (isStart) {
                isStart = false;
                isFlashOn = true;
            } else {
                isStart = true;
                isFlashOn = false;
            }
            Log.e("flash=================", "" + isFlashOn);
            // Trace from a fresh service: the first clap sets isStart true and isFlashOn false, so
            // turnOnFlash runs if getFlash is set. The second clap sets isFlashOn true, so
            // turnOffFlash runs.
            if (isFlashOn) {
                Log.i("Clapservice", "pref_flash==OFF============" + isFlashOn);
                turnOffFlash();
            } else {
                if (getFlash) {
                    boolean pref_f = getSharedPreferences("clap", Context.MODE_PRIVATE).getBoolean("flash", false);
                    Log.i("Clapservice", "pref_flash==ONN============" + pref_f);
                    turnOnFlash();
                }
            }
            if (isLock) {
                Log.e("isLock", "" + isLock);
                turnOffFlash();
            } else {
                if (getLock) {
                    Log.e("lock", "" + getSharedPreferences("clap", Context.MODE_PRIVATE).getBoolean("lock", false));
                    turnOnFlash();
                }
            }
        }
    }
    boolean isStart = false;
    boolean isFlash = false;
    boolean isLock = false;
    boolean isVibrate = false;

    private void flashLightOn() {
        CameraManager cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            String cameraId = cameraManager.getCameraIdList()[0];
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                cameraManager.setTorchMode(cameraId, true);
            }
        } catch (CameraAccessException e) {
        }
    }

    private void flashLightOff() {
        CameraManager cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            String cameraId = cameraManager.getCameraIdList()[0];
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                cameraManager.setTorchMode(cameraId, false);
            }
        } catch (CameraAccessException e) {
        }
    }

    /**
     * Opens the legacy Camera only once and caches it and its parameters in static fields. If
     * opening throws, the error is logged and camera stays null, so a later call tries again.
     */
    public static void getCamera() {
        if (camera == null) {
            try {
                camera = Camera.open();
                params = camera.getParameters();
            } catch (RuntimeException e) {
                Log.e("Camera Error ", e.getMessage());
            }
        }
    }

    List ringtonesNames = new ArrayList();
    List<Uri> ringtonesUri = new ArrayList<Uri>();
    /**
     * Calls start() when run; stop() removes any pending post of it.
     */
    Runnable screenoff = new ScreenOff_Run();

    private void initializeApplicationConstants() {
        // With tRate 4, a reading above 4 counts as a clap. The sensor re-arms when a reading
        // drops back below tRate.
        tRate = 4;
    }

    /**
     * Builds a listener that copies "lock", "main_on", "flash" and "sound_pos" into fields as they
     * change. "vibrate" and "sound" are not tracked here and refresh only on the next start
     * command.
     */
    private void setOnPreferenceChange() {
        mListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

            public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
                if ("lock".equals(key)) {
                    getLock = pref.getBoolean("lock", false);
                } else if ("main_on".equals(key)) {

                    getMain = pref.getBoolean("main_on", false);

                } else if ("flash".equals(key)) {
                    getFlash = pref.getBoolean("flash", true);

                }
                else if ("sound_pos".equals(key)) {
                    getSoundpos = pref.getInt("sound_pos", -1);
                }
                // Keeps the service's pref field pointing at the instance that reported the
                // change.
                Clap_Service.this.pref = pref;
            }
        };
    }

    /**
     * Needs pref to be set already, which onCreate does before any poll can run.
     */
    private void setPrefsToLocal() {
        getMain = pref.getBoolean("main_on", false);
        getFlash = pref.getBoolean("flash", false);
        getLock = pref.getBoolean("lock", false);
    }

    class PollTask_Run implements Runnable {
        public void run() {
            // Reads the current level from the sensor that start() opened; mSensor must be
            // non-null here.
            double amp = mSensor.getAmplitude();
            updateDisplay("Monitoring Voice...", amp);
            // ampsensor latches after a loud reading, so a sound that stays loud toggles only once.
            // The sensor is restarted once the level falls back below the re-arm threshold.
            if ((amp > tRate) && !ampsensor) {
                Log.e("call=======", "help======");
                // The toggle only happens while the service lookup finds this class running.
                if (ServiceStatus(Clap_Service.class)) {
                    // Service is running
                    callForHelp();
                }

                ampsensor = true;

            }
            // Example with tRate 4: readings 2, 6, 7, 3 toggle at 6, ignore 7 and re-arm at 3. A
            // reading of exactly 4 matches neither test, so the latch keeps its state.
            if (amp < tRate && ampsensor == true) {
                mSensor.stop();
                ampsensor = false;
                // Restarting the sensor after stop() gives the next clap a fresh reading.
                mSensor.start(Clap_Service.this);
            }
            // Runnable(mPollTask) will again execute after 300 ms
            handler.postDelayed(mPollTask, 300);
        }
    }

    class ScreenOff_Run implements Runnable {
        public void run() {
            start();
        }
    }

    Runnable mPollTask = new PollTask_Run();

    /**
     * Needs mSensor and context, which only onStartCommand sets. The first poll comes 300 ms after
     * the sensor starts.
     */
    private void start() {
        mSensor.start(context);
        if (mWakeLock != null && !mWakeLock.isHeld()) {
            mWakeLock.acquire();
        }
        handler.postDelayed(mPollTask, 300);
        Log.e("startsensor", "sensor");
    }

    /**
     * Removes both runnables before stopping the sensor so no queued poll reads from a stopped
     * sensor. The null check covers onDestroy arriving before any start command created the
     * sensor.
     */
    private void stop() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        handler.removeCallbacks(screenoff);
        handler.removeCallbacks(mPollTask);
        if (mSensor != null)
            mSensor.stop();
        updateDisplay("stopped...", 0.0);
        mRunning = false;
    }

    /**
     * On API 26 and above a channel must exist before a notification can use it, so the channel is
     * created before startForeground. Both branches promote the service with the same notification
     * id and text.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        pref = getSharedPreferences("clap",
                Context.MODE_PRIVATE);
        prefEditor = pref.edit();
        getMain = pref.getBoolean("main_on", false);
        getVibration = pref.getBoolean("vibrate", true);
        getSound = pref.getBoolean("sound", false);
        getFlash = pref.getBoolean("flash", false);
        getLock = pref.getBoolean("lock", false);
        getSoundpos = pref.getInt("sound_pos", -1);
        Intent notificationIntent = new Intent(context, FlashLightActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel
                    mChannel = new NotificationChannel(
                    Utill.NOTIFICATION_CHANNEL_ID, Utill.NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);

            NotificationManager
                    mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.createNotificationChannel(mChannel);

            notification = new NotificationCompat.Builder(context, Utill.NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentIntent(pendingIntent)
                    .setContentText(getResources().getString(R.string.not_text))
                    .build();


            startForeground(Utill.NOTIFICATION_ID, notification);
        } else {

            notification = new NotificationCompat.Builder(context)
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentIntent(pendingIntent)
                    .setContentText(getResources().getString(R.string.not_text))
                    .build();

            startForeground(Utill.NOTIFICATION_ID, notification);
        }
    }

    /**
     * Stops polling first, then releases the static camera and media player and nulls them so a
     * later service instance opens fresh ones.
     */
    @Override
    public void onDestroy() {
        stop();
        if (camera != null) {
            camera.release();
            camera = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (monitor != null) {
            monitor.stop();
        }
    }

    /**
     * Returning null means clients cannot bind; the service runs only through start commands.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }


    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    /**
     * Rereads every preference flag on each start command, so values changed outside the listener
     * take effect here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        context = this;
        pref = getSharedPreferences("clap",
                Context.MODE_PRIVATE);
        prefEditor = pref.edit();
        getMain = pref.getBoolean("main_on", false);
        getVibration = pref.getBoolean("vibrate", true);
        getSound = pref.getBoolean("sound", false);
        getFlash = pref.getBoolean("flash", false);
        getLock = pref.getBoolean("lock", false);
        getSoundpos = pref.getInt("sound_pos", -1);
        deviceManger = (DevicePolicyManager) getSystemService(
                Context.DEVICE_POLICY_SERVICE);
        compName = new ComponentName(context, MyAdmin.class);
        mAudio = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);
        hasFlash = context
                .getPackageManager()
                .hasSystemFeature(
                        PackageManager.FEATURE_CAMERA_FLASH);
        // A later start command keeps the running sensor and wake lock, which stop() releases.
        if (mSensor == null) {
            mSensor = new Sound_Meter();
        }
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (mWakeLock == null) {
            // A screen-dim wake lock, created once and reused; start() acquires it and stop()
            // releases it.
            mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
                    "NoiseAlert");
        }
        initializeApplicationConstants();
        if (!mRunning) {
            mRunning = true;
            start();
        }
        // START_STICKY asks the system to recreate the service after it is killed. The intent is
        // not read, so a null redelivered intent is harmless.
        return START_STICKY;
    }

    private void updateDisplay(String status, double signalEMA) {
    }

    /**
     * Turns on only the first id from getCameraIdList, and only on API 23 and above, where
     * setTorchMode exists. Camera access errors are swallowed.
     */
    public void turnOnFlash() {

        Log.e("is", "" + isFlashOn);
        // If flash is off
        if (!isFlashOn) {
            CameraManager cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
            if (cameraManager != null) {
                try {
                    String cameraId = cameraManager.getCameraIdList()[0];
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                        cameraManager.setTorchMode(cameraId, true);
                    }
                } catch (CameraAccessException e) {
                }
            } else {
                Log.e("camera", "" + isFlashOn);
            }
        }
    }

    /**
     * Mirrors turnOnFlash: it acts only when isFlashOn is true and leaves the flag for the caller
     * to update.
     */
    public void turnOffFlash() {

        if (isFlashOn) {
            CameraManager cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
            if (cameraManager != null) {
                try {
                    String cameraId = cameraManager.getCameraIdList()[0];
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        cameraManager.setTorchMode(cameraId, false);
                    }
                } catch (CameraAccessException e) {
                }
            }
        }
    }

    /**
     * Sets the music stream to the stored "volume", falling back to the stream maximum. Either
     * value of getSoundpos leads to the default notification sound.
     */
    private void turnOnRing() {
        Log.e("sound", "start");
        mAudio.setStreamVolume(AudioManager.STREAM_MUSIC, pref
                        .getInt("volume",
                                mAudio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)),
                0);
        Uri ringUri = null;
        try {
            int posRing = getSoundpos;
            Log.e("pos1", "" + posRing);


            if (posRing == -1) {

                ringUri = RingtoneManager
                        .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            } else {
                ringUri = RingtoneManager
                        .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            }


            // The static player is created once and loops until turnOffRing or onDestroy releases
            // it. If MediaPlayer.create returns null, the setLooping call throws and the catch
            // logs it.
            if (mediaPlayer == null) {
                mediaPlayer = MediaPlayer.create(context, ringUri);
                mediaPlayer.setLooping(true);
                mediaPlayer.start();
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("player", "" + e.toString());
        }
    }

    /**
     * Nulling the player after release lets the next turnOnRing build a new one.
     */
    private void turnOffRing() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Disables the keyguard and wakes the screen with a full wake lock. ACQUIRE_CAUSES_WAKEUP
     * turns the screen on at acquire time.
     */
    public void un_lock_device() {
        KeyguardManager.KeyguardLock key;
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        key = km.newKeyguardLock("MyKeyguardLock");
        key.disableKeyguard();

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(
                PowerManager.FULL_WAKE_LOCK
                        | PowerManager.ACQUIRE_CAUSES_WAKEUP
                        | PowerManager.ON_AFTER_RELEASE, "MyWakeLock");
        wakeLock.acquire();
    }

    /**
     * Needs deviceManger and compName, which onStartCommand sets. The screen locks only while
     * MyAdmin is an active device admin; otherwise the call just logs false.
     */
    public void lock_device() {
        boolean active = deviceManger.isAdminActive(compName);
        Log.e("lock_active", "" + active);
        if (active) {
            deviceManger.lockNow();
        }
    }

}
