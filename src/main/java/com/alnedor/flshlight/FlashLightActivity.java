/*
 * Drives the camera torch from one full-screen screen in several modes that exclude one another:
 * steady light (flag), shake-toggled light (flagS with the accelerometer listener), blinking on a
 * background thread (flagb), a single short pulse, and a clap mode. The clap mode's state lives in
 * the "clap" preferences, and its work is handed to Clap_Service after device-admin activation.
 * Every button handler first switches off whichever other modes are active and then toggles its
 * own, so at most one of flag, flagS and flagb is 1 after any click. All torch calls go through
 * CameraManager.setTorchMode on the first camera id and do nothing below Android M. A battery
 * broadcast receiver keeps the battery image in step with the charge level, and onDestroy unwinds
 * every mode and both registrations.
 */
package com.alnedor.flshlight;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class FlashLightActivity extends Activity  implements      MediaPlayer.OnPreparedListener,SensorEventListener {
    /**
     * Used by enable_admin, which asks for compName (MyAdmin) to become a device admin, and by
     * disable, which removes it.
     */
    DevicePolicyManager deviceManger;
    ActivityManager activityManager;
    ComponentName compName;
    ImageView btnFlash,btnShakeFlash,btnBlink,btnSingleTapFlash,btnCamera,img_back,img_on,img_flash,img_clap,img_battry;
    DisplayMetrics metrics;
    /**
     * Screen size in pixels, read once from the display metrics in onCreate.
     */
    int screenheight,screenwidth;
    CameraManager cameraManager;
    Thread flashThread;
    /**
     * flag is 1 while the steady torch is on, flagS is 1 while shake mode is armed, and flagb is 1
     * while the blink loop should keep running. They are volatile because the blink thread reads
     * flagb in its loop condition while click handlers on the UI thread change it.
     */
    volatile int flag=0,flagb=0,flagS=0;
    /**
     * Last charge percentage computed by the battery receiver; static, so it keeps the last value
     * across instances of this screen.
     */
    public static int batteryLevel;
    LinearLayout layout_note;
    String  PACKAGE_ACITIVITY,PACKAGE_NAME;
    private Camera camera=null;
    FontTextView tv_start,tv_flash;
    private static final String LOGTAG = "dffgh";
    /**
     * Opened on "ClapPref" in onCreate; public static, so it is reachable without an instance.
     */
    public static SharedPreferences sharedPreferences;
    /**
     * Compared against the accelerometer magnitude after gravity is subtracted, in m/s²: a reading
     * with magnitude 20.1 gives 20.1 - 9.81 = 10.29, which counts as a shake.
     */
    public static final float SHAKE_THRESHOLD = 10.25f;
    /**
     * Minimum gap in milliseconds between two accepted shakes, so one shaking motion toggles the
     * torch once rather than on every sample.
     */
    public static final int MIN_TIME_BETWEEN_SHAKES = 1000;
     private long lastShakeTime = 0;
    /**
     * Torch state as seen by shake mode; torchToggle sets it, and the shake button resets it to
     * false when shake mode is disarmed.
     */
    private boolean isFlashlightOn = false;
    private static final int CAMERA_REQUEST = 123;
    String TITLE;
    /**
     * The "clap" file holds main_on, flash, lock and is_first_time; et is the one editor reused by
     * every handler that changes them.
     */
    SharedPreferences pref;
    SharedPreferences.Editor et;
    IntentFilter intentfilter;
    /**
     * In-memory copies of those preference values, loaded in onCreate and kept in step with each
     * write through et.
     */
    boolean is_first_time=false,is_flash=false,is_lock=false,is_main=false;
    /**
     * Requested with code 100 on Android M and above; onRequestPermissionsResult handles that
     * code.
     */
    String permision[] = {Manifest.permission.RECORD_AUDIO,Manifest.permission.DISABLE_KEYGUARD,Manifest.permission.CAMERA};
    boolean b = true;
    /**
     * Wires the whole screen: sizes views, asks for permissions, registers the battery receiver
     * and the shake listener, loads the stored clap state into the three clap images, and installs
     * one click handler per mode.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clap_to_lock);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        metrics=getResources().getDisplayMetrics();
        screenheight=metrics.heightPixels;
        screenwidth=metrics.widthPixels;

        btnFlash=findViewById(R.id.flash);
        btnSingleTapFlash=findViewById(R.id.singleflash);
        btnBlink=findViewById(R.id.blink);
        btnShakeFlash=findViewById(R.id.shakeflash);
        btnCamera = findViewById(R.id.cameraFlash);
        img_battry = findViewById(R.id.battry);
        img_back = findViewById(R.id.back);
        img_on = findViewById(R.id.img_on);
        img_flash = findViewById(R.id.img_flash);
        img_clap = findViewById(R.id.img_clap);

        Utl.SetUILinear(this, findViewById(R.id.topbar),1080,161);
        Utl.SetUILinearVivo(this, img_back,50,50);

        Utl.SetUILinear(this, findViewById(R.id.bg1),949,1696);

        Utl.SetUILinearVivo(this, btnSingleTapFlash,182,182);
        Utl.SetUILinearVivo(this, btnBlink,182,182);
        Utl.SetUILinearVivo(this, btnShakeFlash,182,182);
        Utl.SetUILinearVivo(this, btnCamera,182,182);
        Utl.SetUILinearVivo(this, img_clap,182,182);
        Utl.SetUILinearVivo(this, img_flash,566,566);
        Utl.SetUILinearVivo(this, img_on,182,182);
        Utl.SetUILinearVivo(this, img_battry,198,337);

        // seek is the pause in milliseconds between torch switches in the blink loop; it is reset
        // to 1 each time this screen is created.
        BlinkActivity.seek=1;

        sharedPreferences = getSharedPreferences("ClapPref",Context.MODE_PRIVATE);
        sharedPreferences.edit();
        // This request uses CAMERA_REQUEST (123), a code the switch in onRequestPermissionsResult
        // has no case for, so its result is not acted on there.
        ActivityCompat.requestPermissions(
                this,
                new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE },
                CAMERA_REQUEST
        );
        // The second request, code 100, is made only when at least one of the three permissions in
        // permision is still missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.DISABLE_KEYGUARD) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(permision, 100);
            }
        }
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver runs with the current
        // level right after registration and again on every change.
        intentfilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(broadcastreceiver, intentfilter);

        // The accelerometer listener stays registered for the life of the screen, even while shake
        // mode is off; a null sensor manager skips registration.
        SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        }

        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        deviceManger = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        compName = new ComponentName(this, MyAdmin.class);

        // Values default to false when the keys were never written, so a first launch shows every
        // clap image unpressed.
        pref = getSharedPreferences("clap", Context.MODE_PRIVATE);
        et = pref.edit();
        is_main = pref.getBoolean("main_on", false);
        is_flash = pref.getBoolean("flash", false);
        is_lock = pref.getBoolean("lock", false);
        is_first_time = pref.getBoolean("is_first_time", false);

        // is_first_time keeps the value read above, while true is stored for every later launch.
        et.putBoolean("is_first_time",true);
        et.commit();
        et.apply();

        if (is_main) {
            img_on.setImageResource(R.drawable.clap_press);
        } else {
            img_on.setImageResource(R.drawable.clap_unpress);
        }

        if (is_lock) {
            img_clap.setImageResource(R.drawable.clap_press);
        } else {
            img_clap.setImageResource(R.drawable.clap_unpress);
        }

        if (is_flash) {
            img_flash.setImageResource(R.drawable.clap_press);
        } else {
            img_flash.setImageResource(R.drawable.clap_unpress);
        }

        // claps toggles clap mode as a whole; flashs toggles only the flash flag of clap mode.
        img_clap.setOnClickListener(new claps());
        img_flash.setOnClickListener(new flashs());

        btnCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // As with the other buttons, clap mode is switched off first. Every other mode is
                // also turned off before CameraActivity starts.
                if(is_lock) { //if clap is on
                    //stop flash which is on
                    flashLightOff();
                    is_lock = false;
                    et.putBoolean("lock",false);
                    is_flash=false;
                    et.putBoolean("flash",false);
                    is_main = false;
                    et.putBoolean("main_on", false);
                    et.commit();
                    et.apply();

                    img_flash.setImageResource(R.drawable.clap_unpress);
                    img_clap.setImageResource(R.drawable.clap_unpress);
                    img_on.setImageResource(R.drawable.clap_unpress);

                    stopService(new Intent(FlashLightActivity.this, Clap_Service.class));

                    flashLightOff();
                }


                if(flagS==1){
                    flashLightOff();
                    btnShakeFlash.setImageResource(R.drawable.shake_unpress);
                    flagS=0;
                }

                if(flag==1){
                    flashLightOff();
                    btnFlash.setImageResource(R.drawable.off);
                    flag=0;
                }
                // blink() is a toggle, so it is called only while flagb is 1, where it stops the
                // blink loop instead of starting one.
                if(flagb==1){
                    blink();
                }
                startActivity(new Intent(FlashLightActivity.this, CameraActivity.class));
            }
        });

        // Arms or disarms shake mode; the torch itself is switched by onSensorChanged, not by this
        // click.
        btnShakeFlash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(is_lock) {
                    flashLightOff();
                    is_lock = false;
                    et.putBoolean("lock",false);
                    is_flash=false;
                    et.putBoolean("flash",false);
                    is_main = false;
                    et.putBoolean("main_on", false);
                    et.commit();
                    et.apply();

                    img_flash.setImageResource(R.drawable.clap_unpress);
                    img_clap.setImageResource(R.drawable.clap_unpress);
                    img_on.setImageResource(R.drawable.clap_unpress);

                    stopService(new Intent(FlashLightActivity.this, Clap_Service.class));

                    flashLightOff();
                }

                if(flag==1){
                    flashLightOff();
                    btnFlash.setImageResource(R.drawable.off);
                    flag=0;
                }
                if(flagb==1){
                    blink();
                }

                // Arming leaves the torch off until the first accepted shake.
                if(flagS==0){
                    btnShakeFlash.setImageResource(R.drawable.shake_press);
                    flagS = 1;
                }
                else{
                    // On disarm flagS is already 0, so torchToggle("off") changes nothing.
                    // flashLightOff turns the torch off, and isFlashlightOn is reset so the next
                    // arming starts from off.
                    btnShakeFlash.setImageResource(R.drawable.shake_unpress);
                    flagS=0;
                    torchToggle("off");
                    flashLightOff();
                    isFlashlightOn = false;
                }

            }
        });

        // Toggles the steady torch after stopping blinking, clap mode and shake mode, in that
        // order.
        btnFlash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(flagb==1){
                    blink();
                }
                if(is_lock) {
                    flashLightOff();
                    is_lock = false;
                    et.putBoolean("lock",false);
                    is_flash=false;
                    et.putBoolean("flash",false);
                    is_main = false;
                    et.putBoolean("main_on", false);
                    et.commit();
                    et.apply();

                    img_flash.setImageResource(R.drawable.clap_unpress);
                    img_clap.setImageResource(R.drawable.clap_unpress);
                    img_on.setImageResource(R.drawable.clap_unpress);

                    stopService(new Intent(FlashLightActivity.this, Clap_Service.class));

                    flashLightOff();
                }

                if(flagS==1){
                    flashLightOff();
                    btnShakeFlash.setImageResource(R.drawable.shake_unpress);
                    flagS=0;
                }

                // flashLightOn swallows camera errors, so an on click that fails to reach the
                // camera still shows the on image and sets flag to 1.
                if(flag==0){
                    btnFlash.setImageResource(R.drawable.on);
                    flashLightOn();
                    flag=1;
                }
                else{
                    btnFlash.setImageResource(R.drawable.off);
                    flashLightOff();
                    flag=0;
                }

            }
        });

        // Stops clap, shake and steady modes, then lets blink() toggle blinking on or off.
        btnBlink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(is_lock) {

                    flashLightOff();
                    is_lock = false;
                    et.putBoolean("lock",false);
                    is_flash=false;
                    et.putBoolean("flash",false);
                    is_main = false;
                    et.putBoolean("main_on", false);
                    et.commit();
                    et.apply();

                    img_flash.setImageResource(R.drawable.clap_unpress);
                    img_clap.setImageResource(R.drawable.clap_unpress);
                    img_on.setImageResource(R.drawable.clap_unpress);

                    stopService(new Intent(FlashLightActivity.this, Clap_Service.class));
                }

                if(flagS==1){
                    flashLightOff();
                    btnShakeFlash.setImageResource(R.drawable.shake_unpress);
                    flagS=0;
                }
                if(flag==1){
                    flashLightOff();
                    btnFlash.setImageResource(R.drawable.off);
                    flag=0;
                }
                blink();
            }
        });


        // Gives one pulse of light about 100 ms long.
        btnSingleTapFlash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(is_lock) {
                    flashLightOff();
                    is_lock = false;
                    et.putBoolean("lock",false);
                    is_flash=false;
                    et.putBoolean("flash",false);
                    is_main = false;
                    et.putBoolean("main_on", false);
                    et.commit();
                    et.apply();

                    img_flash.setImageResource(R.drawable.clap_unpress);
                    img_clap.setImageResource(R.drawable.clap_unpress);
                    img_on.setImageResource(R.drawable.clap_unpress);

                    stopService(new Intent(FlashLightActivity.this, Clap_Service.class));

                }

                if(flagS==1){
                    flashLightOff();
                    btnShakeFlash.setImageResource(R.drawable.shake_unpress);
                    flagS=0;
                }
                if(flag==1){
                    flashLightOff();
                    btnFlash.setImageResource(R.drawable.off);
                    flag=0;
                }
                if(flagb==1){
                    blink();
                }
                // The pulse runs on a new thread so its sleeps do not hold up the UI thread; each
                // tap starts its own thread.
                new Thread(){
                    public void run(){
                        flashLightOn();

                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        flashLightOff();

                        // The second sleep ends the thread 100 ms after the torch goes off;
                        // nothing follows it.
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            }
        });

    }


    /**
     * Toggles blinking. Each call builds a new thread into flashThread. When flagb is 0, it sets
     * flagb to 1, opens BlinkActivity and starts that thread. Otherwise it forces the torch off
     * and sets flagb to 0, and the loop already running sees that value at its next check and
     * leaves.
     */
    public void blink(){
        cameraManager=(CameraManager)getSystemService(Context.CAMERA_SERVICE);
        flashThread=new Thread(new Runnable() {
            @Override
            public void run() {
                // isOn tells which way the next pass switches: false turns the torch off and true
                // turns it on. Passes therefore alternate off, on, off, and one full cycle takes
                // two sleeps of BlinkActivity.seek ms, which is 2 ms at the starting value of 1.
                boolean isOn = false;
                while (flagb == 1) {
                    if (isOn) {
                        try {
                            // Each pass asks for the camera id list again and uses the first id; a
                            // CameraAccessException skips the switch for that pass but still flips
                            // isOn.
                            final String cameraId = cameraManager.getCameraIdList()[0];
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                cameraManager.setTorchMode(cameraId, true);
                            }
                        } catch (CameraAccessException e) {
                            // Ignore
                        }
                        isOn = false;
                    } else {
                        try {
                            final String cameraId = cameraManager.getCameraIdList()[0];
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                cameraManager.setTorchMode(cameraId, false);
                            }
                        } catch (CameraAccessException e) {
                            // Ignore
                        }
                        isOn = true;
                    }
                    try {
                        // An interrupt only ends this sleep early; the loop goes on while flagb is
                        // 1.
                        Thread.sleep(BlinkActivity.seek);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Starting order matters: flagb must be 1 before the thread starts, or its while test
        // fails at once and the thread ends without blinking.
        if(flagb==0){
            btnBlink.setImageResource(R.drawable.disco_press);
            flagb=1;
            startActivity(new Intent(FlashLightActivity.this,BlinkActivity.class));
            flashThread.start();
        }else{
            btnBlink.setImageResource(R.drawable.disco_unpress);
            flashThread.interrupt();
            try {
                final String cameraId = cameraManager.getCameraIdList()[0];
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    cameraManager.setTorchMode(cameraId, false);
                }
            }
            catch (CameraAccessException ex)
            {
                // Ignore
            }
            flagb=0;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Every active mode is switched off and clap mode is cleared in preferences. Clap_Service
        // is stopped so it does not keep running after this screen is destroyed. The battery
        // receiver and the shake listener registered in onCreate are removed.
        unregisterReceiver(broadcastreceiver);
        ((SensorManager) getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
        if(flagb==1){
            blink();
        }
        if(flagS==1){
            flashLightOff();
            btnShakeFlash.setImageResource(R.drawable.shake_unpress);
            flagS=0;
        }

        if(flag==1){
            flashLightOff();
            btnFlash.setImageResource(R.drawable.off);
            flag=0;
        }

        // Clearing clap mode here also writes false for all three clap keys, so the next launch
        // starts with clap mode off.
        if(is_lock) {
            flashLightOff();
            is_lock = false;
            et.putBoolean("lock", false);
            is_flash = false;
            et.putBoolean("flash", false);
            is_main = false;
            et.putBoolean("main_on", false);
            et.commit();
            et.apply();
            img_flash.setImageResource(R.drawable.clap_unpress);
            img_clap.setImageResource(R.drawable.clap_unpress);
            img_on.setImageResource(R.drawable.clap_unpress);
            stopService(new Intent(FlashLightActivity.this, Clap_Service.class));

        }
    }

    /**
     * Turns on the torch of the first camera id; below Android M it does nothing. A
     * CameraAccessException is swallowed, so callers cannot tell whether the torch came on.
     */
    private void flashLightOn() {
        CameraManager camManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            String cameraId = camManager.getCameraIdList()[0];
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                camManager.setTorchMode(cameraId, true);
            }
        } catch (CameraAccessException e) {
        }
    }

    /**
     * Shake detection: readings within MIN_TIME_BETWEEN_SHAKES of the last accepted shake are
     * ignored, and a reading whose net acceleration exceeds SHAKE_THRESHOLD flips the torch
     * through torchToggle.
     */
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            long curTime = System.currentTimeMillis();

            // lastShakeTime starts at 0, so the first reading always passes this check. It moves
            // only when a shake is accepted, so quiet readings do not extend the wait.
            if ((curTime - lastShakeTime) > MIN_TIME_BETWEEN_SHAKES){
                float x = sensorEvent.values[0];
                float y = sensorEvent.values[1];
                float z = sensorEvent.values[2];

                // Magnitude of the three axes minus standard gravity; a phone lying still reads
                // about 9.81 in total and so gives about 0.
                double acceleration = Math.sqrt(Math.pow(x, 2) +
                        Math.pow(y, 2) +
                        Math.pow(z, 2)) - SensorManager.GRAVITY_EARTH;

                if (acceleration > SHAKE_THRESHOLD){
                    // The time is recorded even when flagS is 0 and torchToggle changes nothing,
                    // so a shake while disarmed still starts the one-second wait.
                    lastShakeTime = curTime;
                        // torchToggle changes the torch, and isFlashlightOn with it, only while
                        // flagS is 1.
                        if (!isFlashlightOn) {
                            torchToggle("on");
                        }
                        else {
                            torchToggle("off");
                        }

                }
            }
        }
    }

    /**
     * Sets the torch of the first camera id on for "on" and off for any other action, and keeps
     * isFlashlightOn equal to what it set. It acts only on Android M and above.
     */
    private void torchToggle(String action){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            CameraManager camManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
            try {
                String cameraId = null;
                if (camManager != null) {
                    cameraId = camManager.getCameraIdList()[0];
                }
                if (camManager != null) {
                    if(flagS==1){
                        if(action.equals("on")) { camManager.setTorchMode(cameraId, true); isFlashlightOn = true;}
                        else { camManager.setTorchMode(cameraId, false); isFlashlightOn = false; }
                    }


                }
            } catch (CameraAccessException e) {
                e.getMessage();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    /**
     * Starts a prepared player straight away; a null player is ignored.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp!=null){
            mp.start();
        }
    }

    /**
     * Reports whether CustomAccessibilityService is turned on. Accessibility must be enabled
     * globally, and one entry of the colon-separated ENABLED_ACCESSIBILITY_SERVICES list must
     * equal "<package>/<canonical class name>", ignoring case.
     */
    public boolean isAccessibilityEnabled() {
        String accessibilityService = getPackageName()+ "/" +CustomAccessibilityService.class.getCanonicalName();
        // Stays 0 when the setting is missing, which leads straight to false.
        int  accessibilityEnabled = 0;
        try {
            accessibilityEnabled = Settings.Secure.getInt( getContentResolver(),  Settings.Secure.ACCESSIBILITY_ENABLED);
            Log.d(LOGTAG, "ACCESSIBILITY: " + accessibilityEnabled);
        } catch (Settings.SettingNotFoundException e) {
            Log.d(LOGTAG, "Error finding setting, default accessibility to not found: " +  e.getMessage());
        }
        // Splits on ':'; for example the value "a/b:c/d" yields "a/b" then "c/d", each compared in
        // turn.
        TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');

        if (accessibilityEnabled == 1) {
            Log.d(LOGTAG, "***ACCESSIBILIY IS ENABLED***: ");
            String settingValue = Settings.Secure.getString(getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            Log.d(LOGTAG, "Setting: " + settingValue);
            // A null list, like a list with no matching entry, falls through to false.
            if (settingValue != null) {
                mStringColonSplitter.setString(settingValue);
                while (mStringColonSplitter.hasNext()) {
                    String accessibilityService1 = mStringColonSplitter.next();

                    Log.d(LOGTAG, "Setting: " + accessibilityService1);
                    if (accessibilityService1.equalsIgnoreCase(accessibilityService)) {
                        Log.d(LOGTAG, "We've found the correct setting - accessibility is switched on!");
                        return true;
                    }
                }
            }

            Log.d(LOGTAG, "***END***");
        }
        else {
            Log.d(LOGTAG, "***ACCESSIBILIY IS DISABLED***");
        }
        return false;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 100:
                // Any denied permission finishes the activity. The break leaves only the loop, so
                // Clap_Service.getCamera() still runs after finish(). An empty result array, such
                // as a cancelled prompt, also reaches it.
                for (int x = 0; x < grantResults.length; x++) {
                    // permissions and grantResults are indexed together, one result per requested
                    // permission.
                    Log.e("Pr", permissions[x] + "  " + grantResults[x]);

                    if (grantResults[x] != PackageManager.PERMISSION_GRANTED) {
                        finish();
                        break;
                    }
                }
                Clap_Service.getCamera();
                break;
        }
    }

    /**
     * Handles the device-admin prompt started by enable_admin with request code 1; any other
     * request code is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1:
                // Accepting the prompt is what finally turns the main switch image on and starts
                // Clap_Service.
                if(resultCode == Activity.RESULT_OK){
                    is_main = true;
                    img_on.setImageResource(R.drawable.clap_press);
                    et.putBoolean("main_on", true);
                    et.commit();
                    et.apply();

                    Intent service=new Intent(FlashLightActivity.this, Clap_Service.class);
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
                        // From Android O a service started this way must call startForeground soon
                        // after it starts.
                        startForegroundService(service);
                    } else {
                        startService(service);
                    }
                }else{
                    // The fields, images and the values that claps stored as true are reset.
                    is_main=false;
                    is_lock=false;
                    is_flash=false;
                    et.putBoolean("lock",false);
                    et.putBoolean("flash",false);
                    et.putBoolean("main_on", false);
                    et.commit();
                    img_flash.setImageResource(R.drawable.clap_unpress);
                    img_clap.setImageResource(R.drawable.clap_unpress);
                    img_on.setImageResource(R.drawable.clap_unpress);
                }
                break;
        }
    }

    /**
     * Opens the system prompt that asks the user to activate MyAdmin as a device admin, with the
     * shown explanation text; the answer arrives in onActivityResult under request code 1.
     */
    public void enable_admin(){
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, compName);
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "Additional text explaining why this needs to be added.");
        startActivityForResult(intent, 1);
    }

    /**
     * Deactivates MyAdmin as a device admin through the device policy manager.
     */
    public void disable(){
        deviceManger.removeActiveAdmin(compName);
    }

    /**
     * Turns clap mode on or off. Before that it stops shake, steady and blinking modes, so clap
     * mode never runs together with them.
     */
    class claps implements View.OnClickListener{
        @Override
        public void onClick(View view) {

            if(flagS==1){
                flashLightOff();
                btnShakeFlash.setImageResource(R.drawable.shake_unpress);
                flagS=0;

            }
            if(flag==1){
                flashLightOff();
                btnFlash.setImageResource(R.drawable.off);
                flag=0;

            }
            if(flagb==1){
                blink();
            }

            // Turning off writes false for all three keys, stops Clap_Service and switches the
            // torch off.
            if(is_lock) { //if clap is already on
                is_lock = false;
                et.putBoolean("lock",false);
                is_flash=false;
                et.putBoolean("flash",false);
                is_main = false;
                et.putBoolean("main_on", false);
                et.commit();
                et.apply();

                img_flash.setImageResource(R.drawable.clap_unpress);
                img_clap.setImageResource(R.drawable.clap_unpress);
                img_on.setImageResource(R.drawable.clap_unpress);

                stopService(new Intent(FlashLightActivity.this, Clap_Service.class));

                flashLightOff();
            }
            else { //if clap is off
                // Turning on stores all three keys as true at once but leaves the main image
                // unpressed. The main switch image and Clap_Service start only when
                // onActivityResult sees the admin prompt accepted.
                is_lock = true;
                et.putBoolean("lock",true);
                is_flash=true;
                et.putBoolean("flash",true);
                is_main = true;
                et.putBoolean("main_on", true);
                et.commit();
                et.apply();

                enable_admin();
                img_clap.setImageResource(R.drawable.clap_press);
                img_flash.setImageResource(R.drawable.clap_press);
                img_on.setImageResource(R.drawable.clap_unpress);
                
            }
        }
    }

    /**
     * Counterpart of flashLightOn: turns off the torch of the first camera id on Android M and
     * above, and ignores CameraAccessException.
     */
    private void flashLightOff() {
        CameraManager camManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            String cameraId = camManager.getCameraIdList()[0];
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                camManager.setTorchMode(cameraId, false);
            }
        } catch (CameraAccessException e) {
        }
    }


    /**
     * Toggles only the flash part of clap mode; lock, its image and Clap_Service are left as they
     * are.
     */
    class flashs implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            if(is_flash){
                is_flash=false;
                et.putBoolean("flash",false);
                et.commit();
                et.apply();
                img_flash.setImageResource(R.drawable.clap_unpress);

                // The false value for main_on is put into et after the commit above, so it is
                // written only by a later commit or apply on et. The main switch image is not
                // changed here.
                is_main=false;
                et.putBoolean("main_on",false);
                is_main = false;

            }else{
                is_flash=true;
                et.putBoolean("flash",true);
                et.commit();
                et.apply();
                img_flash.setImageResource(R.drawable.clap_press);

            }
        }
    }

    /**
     * Tries three vendor-specific settings screens for floating windows in turn. Each next attempt
     * runs only if starting the previous one throws, and a failure of the last is only logged.
     */
    private void initOPPO() {
        try {
            Intent intent=new Intent("android.intent.action.MAIN");
            intent.setComponent(new ComponentName("com.oppo.safe","com.oppo.safe.permission.floatwindow.FloatWindowListActivity"));
            startActivity(intent);
        }
        catch (Exception e){
            e.printStackTrace();

            try {
                Intent intent=new Intent("action.coloros.safecenter.FloatWindowListActivity");
                intent.setComponent(new ComponentName("com.coloros.safecenter","com.coloros.safecenter.permission.floatwindow.FloatWindowListActivity"));
                startActivity(intent);
            }catch (Exception ex){
                ex.printStackTrace();

                try {
                    Intent intent=new Intent("com.coloros.safecenter");
                    intent.setComponent(new ComponentName("com.coloros.safecenter","com.coloros.safecenter.sysfloatwindow.FloatWindowListActivity"));
                    startActivity(intent);

                }catch (Exception exx){
                    exx.printStackTrace();
                    
                }
            }
        }
    }

    /**
     * Turns each battery broadcast into a percentage and one of four battery images.
     */
    private BroadcastReceiver broadcastreceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            // Percentage is level divided by scale, times 100, truncated. Level 45 of scale 100
            // gives 45; when both extras are absent, the two defaults of -1 give 100.
            batteryLevel = (int) (((float) intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) / (float) intent
                    .getIntExtra(BatteryManager.EXTRA_SCALE, -1)) * 100.0f);
            Log.i("battry","percentage========"+batteryLevel);
            // Bands: 75 and above shows battery_4, 50 to 74 shows battery_3, 25 to 49 shows
            // battery_2, and anything lower shows battery_1.
            if(batteryLevel >= 75 )
            {
                img_battry.setImageResource(R.drawable.battery_4);
            }
            else if(batteryLevel >= 50 && batteryLevel < 75)
            {
                img_battry.setImageResource(R.drawable.battery_3);
            }
            else if(batteryLevel >= 25 && batteryLevel < 50)
            {
                img_battry.setImageResource(R.drawable.battery_2);
            }
            else
            {
                img_battry.setImageResource(R.drawable.battery_1);
            }
        }
    };
}
