/*
 * Shows a live preview from the legacy camera held in Clap_Service's static field. onCreate asks
 * Clap_Service for the camera and registers this activity as the surface callback. surfaceCreated
 * then attaches the holder and starts the preview once the surface exists. onDestroy stops,
 * releases and clears the shared camera.
 */
package com.alnedor.flshlight;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the live preview of the legacy camera that Clap_Service shares, and releases it on close
 * so that the torch works again.
 */
public class CameraActivity extends Activity implements SurfaceHolder.Callback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        Clap_Service.getCamera();
        SurfaceView preview = findViewById(R.id.preview);
        preview.getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // With no camera, nothing is attached and the surface just stays empty.
        if (Clap_Service.camera != null) {
            try {
                Clap_Service.camera.setPreviewDisplay(holder);
                Clap_Service.camera.startPreview();
            } catch (IOException e) {
                Log.e("Camera Error ", e.getMessage());
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (Clap_Service.camera != null) {
            Clap_Service.camera.stopPreview();
            Clap_Service.camera.release();
            // Clearing the shared field keeps later null checks, such as the one in
            // surfaceCreated, from using a released camera.
            Clap_Service.camera = null;
        }
    }
}
