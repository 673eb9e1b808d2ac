/*
 * Both callbacks are empty, so the service takes no action on any event or interrupt; what counts
 * is that the component exists and is enabled.
 */
package com.alnedor.flshlight;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

/**
 * The accessibility service that FlashLightActivity.isAccessibilityEnabled looks for.
 */
public class CustomAccessibilityService extends AccessibilityService {

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }
}
