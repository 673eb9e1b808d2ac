/*
 * Robolectric tests that launch FlashLightActivity against one shadow camera with id "0" and a
 * shadow accelerometer, then press its buttons. They check torch state, button drawables, the
 * "clap" SharedPreferences, started and stopped activities and services, and the shared
 * Clap_Service.camera field. The helpers read the torch from the shadow CameraManager, poll it for
 * changes made by background threads, read the resource behind an ImageView and fake shakes along
 * z. tearDown clears the static camera so one test's camera does not reach the next.
 */
package com.alnedor.flshlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class FlashLightActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private Sensor accelerometer;
    private ActivityController<FlashLightActivity> controller;
    private FlashLightActivity activity;

    @Before
    public void setUp() throws Exception {
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameraManager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        // The torch starts off in every test, so the first click is expected to switch it on.
        cameraManager.setTorchMode("0", false);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
    }

    @After
    public void tearDown() {
        Clap_Service.camera = null;
    }

    private void launch() {
        // setup runs the full create, start and resume sequence, so listeners, receivers and the
        // permission request are in place before a test acts.
        controller = Robolectric.buildActivity(FlashLightActivity.class).setup();
        activity = controller.get();
    }

    private boolean torch() {
        return shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).getTorchMode("0");
    }

    /** Waits for a torch state that a background thread sets. */
    private boolean torchBecomes(boolean on) throws InterruptedException {
        // A 2 second deadline bounds the wait. Polling every 0.2 ms (0 ms plus 200000 ns) makes a
        // short on or off phase unlikely to be missed.
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; ) {
            if (torch() == on) {
                return true;
            }
            Thread.sleep(0, 200000);
        }
        return false;
    }

    private int image(int id) {
        // getCreatedFromResId gives the drawable resource the image was loaded from, so tests can
        // compare it with R.drawable ids.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private SharedPreferences clapPrefs() {
        return context.getSharedPreferences("clap", Context.MODE_PRIVATE);
    }

    @Test
    public void launchShowsSavedClapStateAndRequestsPermissions() {
        // With lock false and main_on and flash true, the on and flash buttons should show pressed
        // and the clap button unpressed.
        clapPrefs().edit().putBoolean("main_on", true).putBoolean("lock", false).putBoolean("flash", true).commit();
        launch();
        assertEquals(R.drawable.clap_press, image(R.id.img_on));
        assertEquals(R.drawable.clap_unpress, image(R.id.img_clap));
        assertEquals(R.drawable.clap_press, image(R.id.img_flash));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Request code 100 is the one the permission result test passes back into
        // onRequestPermissionsResult.
        assertEquals(100, request.requestCode);
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
    }

    @Test
    public void batteryIconFollowsLevel() {
        launch();
        // A level of 80 of 100 should show battery_4 and 10 of 100 battery_1. The looper is idled
        // so the queued broadcast reaches the receiver before the icon is read.
        context.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.battery_4, image(R.id.battry));
        context.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 10).putExtra(BatteryManager.EXTRA_SCALE, 100));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.battery_1, image(R.id.battry));
    }

    @Test
    public void torchButtonTogglesTorch() {
        launch();
        click(R.id.flash);
        assertTrue(torch());
        assertEquals(R.drawable.on, image(R.id.flash));
        click(R.id.flash);
        assertFalse(torch());
        assertEquals(R.drawable.off, image(R.id.flash));
    }

    @Test
    public void singleFlashTurnsTorchOnBriefly() throws InterruptedException {
        launch();
        long start = System.currentTimeMillis();
        // The single flash is driven off the test thread, so the test waits for the torch to go on
        // and then off. It then checks that at least 100 ms passed since the click.
        click(R.id.singleflash);
        assertTrue(torchBecomes(true));
        assertTrue(torchBecomes(false));
        assertTrue(System.currentTimeMillis() - start >= 100);
    }

    private void shake(float z) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] {0f, 0f, z}).build());
    }

    @Test
    public void shakeModeTogglesTorchOnStrongShakes() throws InterruptedException {
        launch();
        shake(25f); // shake mode off: nothing changes
        assertFalse(torch());
        // Waiting MIN_TIME_BETWEEN_SHAKES plus 100 ms ensures that any shake time recorded by the
        // earlier event has expired before shake mode is tested.
        Thread.sleep(FlashLightActivity.MIN_TIME_BETWEEN_SHAKES + 100);
        click(R.id.shakeflash);
        assertEquals(R.drawable.shake_press, image(R.id.shakeflash));
        // A value of 12 leaves the torch off while 25 turns it on, so the shake threshold lies
        // between them.
        shake(12f);
        assertFalse(torch());
        shake(25f);
        assertTrue(torch());
        shake(25f); // within 1000 ms of the last shake
        assertTrue(torch());
        click(R.id.shakeflash);
        assertEquals(R.drawable.shake_unpress, image(R.id.shakeflash));
        assertFalse(torch());
    }

    @Test
    public void backFinishesAndDestroyClearsClapMode() {
        launch();
        click(R.id.img_clap);
        assertTrue(clapPrefs().getBoolean("lock", false));
        click(R.id.back);
        assertTrue(activity.isFinishing());
        // Destroying after back must undo clap mode: it should unregister the sensor listener,
        // clear the lock and main_on flags and stop Clap_Service.
        controller.pause().stop().destroy();
        assertFalse(shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).hasListener(activity));
        assertFalse(clapPrefs().getBoolean("lock", true));
        assertFalse(clapPrefs().getBoolean("main_on", true));
        assertEquals(Clap_Service.class.getName(),
                shadowOf(activity).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void permissionResultOpensCameraOrFinishes() {
        launch();
        String[] permissions = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
        int granted = PackageManager.PERMISSION_GRANTED;
        // Both grants let the activity continue and open the shared camera; a denied CAMERA result
        // finishes it.
        activity.onRequestPermissionsResult(100, permissions, new int[] {granted, granted});
        assertFalse(activity.isFinishing());
        assertNotNull(Clap_Service.camera);
        activity.onRequestPermissionsResult(100, permissions, new int[] {granted, PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
    }

    @Test
    public void blinkAlternatesTorchAtSeekBarSpeed() throws InterruptedException {
        launch();
        // Blink mode opens BlinkActivity for the speed and runs the blink off the test thread, so
        // the torch is awaited going on and then off.
        click(R.id.blink);
        assertEquals(R.drawable.disco_press, image(R.id.blink));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(BlinkActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(torchBecomes(true));
        assertTrue(torchBecomes(false));
        BlinkActivity blink = Robolectric.buildActivity(BlinkActivity.class, started).setup().get();
        ((SeekBar) blink.findViewById(R.id.seekbar)).setProgress(199);
        assertEquals(200, BlinkActivity.seek);
        click(R.id.blink);
        assertEquals(R.drawable.disco_unpress, image(R.id.blink));
        assertFalse(torch());
        // Half a second is more than two 200 ms phases, so a loop that was still running would
        // have turned the torch on again.
        Thread.sleep(500);
        assertFalse(torch());
    }

    @Test
    public void cameraButtonStopsTorchAndPreviewsCamera() {
        launch();
        click(R.id.flash);
        click(R.id.cameraFlash);
        assertFalse(torch());
        assertEquals(R.drawable.off, image(R.id.flash));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), started.getComponent().getClassName());

        ActivityController<CameraActivity> camera = Robolectric.buildActivity(CameraActivity.class, started).setup();
        SurfaceView preview = camera.get().findViewById(R.id.preview);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // The test fires surfaceCreated itself on every callback registered with the fake holder,
        // which makes CameraActivity attach and start the preview.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Keep a reference, because onDestroy releases the camera and sets the shared field to
        // null.
        Camera opened = Clap_Service.camera;
        assertTrue(shadowOf(opened).isPreviewing());
        camera.pause().stop().destroy();
        assertTrue(shadowOf(opened).isReleased());
        assertNull(Clap_Service.camera);

        // Clicking clap stores lock as true before any admin result arrives, which is enough for
        // the camera button to treat clap mode as on.
        click(R.id.img_clap);
        click(R.id.cameraFlash); // with clap mode on, the camera button turns it off
        assertFalse(clapPrefs().getBoolean("lock", true));
        assertEquals(Clap_Service.class.getName(),
                shadowOf(activity).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void clapButtonAsksForAdminThenStartsService() {
        launch();
        click(R.id.img_clap);
        // Clap mode first asks for device admin and already stores lock and main_on as true. A
        // cancelled result rolls both back, resets both buttons and starts no service.
        ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, prompt.intent.getAction());
        assertTrue(clapPrefs().getBoolean("lock", false) && clapPrefs().getBoolean("main_on", false));
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_CANCELED, null);
        assertFalse(clapPrefs().getBoolean("lock", true) || clapPrefs().getBoolean("main_on", true));
        assertEquals(R.drawable.clap_unpress, image(R.id.img_clap));
        assertEquals(R.drawable.clap_unpress, image(R.id.img_flash));
        assertNull(shadowOf(activity).getNextStartedService());

        click(R.id.img_clap);
        prompt = shadowOf(activity).getNextStartedActivityForResult();
        // With RESULT_OK the service is started. Building it shows that the foreground
        // notification uses Utill's channel, the not_text string and a content intent that reopens
        // FlashLightActivity.
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, null);
        assertEquals(R.drawable.clap_press, image(R.id.img_on));
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(Clap_Service.class.getName(), service.getComponent().getClassName());
        Clap_Service clapService = Robolectric.buildService(Clap_Service.class, service).create().get();
        Notification notification = shadowOf(clapService).getLastForegroundNotification();
        assertEquals(Utill.NOTIFICATION_CHANNEL_ID, notification.getChannelId());
        assertEquals(context.getString(R.string.not_text),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(FlashLightActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // A further click on the pressed clap button turns main_on off and stops the service.
        click(R.id.img_clap);
        assertFalse(clapPrefs().getBoolean("main_on", true));
        assertEquals(Clap_Service.class.getName(),
                shadowOf(activity).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void flashOptionToggles() {
        launch();
        // The flash option flips its stored flag and its drawable on each click.
        click(R.id.img_flash);
        assertTrue(clapPrefs().getBoolean("flash", false));
        assertEquals(R.drawable.clap_press, image(R.id.img_flash));
        click(R.id.img_flash);
        assertFalse(clapPrefs().getBoolean("flash", true));
        assertEquals(R.drawable.clap_unpress, image(R.id.img_flash));
    }
}
