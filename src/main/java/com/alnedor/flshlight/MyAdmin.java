package com.alnedor.flshlight;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device admin component that FlashLightActivity asks the user to enable, so that
 * Clap_Service may lock the screen.
 */
public class MyAdmin extends DeviceAdminReceiver {
}
