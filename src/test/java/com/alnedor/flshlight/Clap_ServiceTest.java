/*
 * Robolectric tests that drive Clap_Service through a fake microphone and check the torch on a
 * shadow camera. setUp registers one camera with the torch off and saves clap mode and flash as
 * enabled. It also reports the service as running to ActivityManager, installs an audio source
 * that hands out whatever hear queued exactly once, and then starts the service. hear fills 800
 * samples at one level and advances the main looper by 300 ms, which is enough for one poll. The
 * tests check that a loud sound toggles the torch once, and that destroying the service stops
 * polling and frees its wake lock.
 */
package com.alnedor.flshlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.os.PowerManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class Clap_ServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    /** What the microphone hears until the next read. */
    private short[] heard = new short[0];
    private int reads;
    private ServiceController<Clap_Service> service;

    @Before
    public void setUp() throws Exception {
        shadowOf(cameraManager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        cameraManager.setTorchMode("0", false);
        context.getSharedPreferences("clap", Context.MODE_PRIVATE).edit().putBoolean("main_on", true).putBoolean("flash", true).commit();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(context, Clap_Service.class);
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offset, int size, boolean isBlocking) {
                reads++;
                // Copying at most size samples and then emptying heard means each queued sound
                // reaches exactly one read. Later reads get 0 samples, which Sound_Meter turns
                // into amplitude 0.
                int count = Math.min(size, heard.length);
                System.arraycopy(heard, 0, audioData, offset, count);
                heard = new short[0];
                return count;
            }
        });
        service = Robolectric.buildService(Clap_Service.class).create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        // isFlashOn is static, so without this reset the torch state would carry into the next
        // test.
        Clap_Service.isFlashOn = false;
    }

    private void hear(int level) {
        heard = new short[800];
        Arrays.fill(heard, (short) level);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void clapsToggleTorch() {
        hear(20000);
        assertTrue(shadowOf(cameraManager).getTorchMode("0"));
        hear(20000); // the same loud sound goes on: no second toggle
        assertTrue(shadowOf(cameraManager).getTorchMode("0"));
        // 3000 / 2700 is about 1.1, well under the clap level of 4, so it ends the loud sound
        // without toggling. The next -20000 goes through Math.abs, reads as about 7.4 and counts
        // as a new clap.
        hear(3000);
        assertTrue(shadowOf(cameraManager).getTorchMode("0"));
        hear(-20000);
        assertFalse(shadowOf(cameraManager).getTorchMode("0"));
    }

    @Test
    public void destroyStopsPollingMicrophoneAndWakeLock() {
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        service.startCommand(0, 2); // a second start keeps this sensor and wake lock
        hear(0);
        // A single read after two starts shows that the second startCommand did not add a second
        // polling loop.
        assertEquals(1, reads);
        service.destroy();
        assertFalse(wakeLock.isHeld());
        hear(20000);
        assertEquals(1, reads);
        assertFalse(shadowOf(cameraManager).getTorchMode("0"));
    }
}
