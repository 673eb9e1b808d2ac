package com.alnedor.flshlight;

/**
 * Constants for the notification that keeps Clap_Service in the foreground.
 */
public class Utill {
    public static final String NOTIFICATION_CHANNEL_ID = "clap_service";
    public static final String NOTIFICATION_CHANNEL_NAME = "Clap detection";
    // startForeground refuses 0.
    public static final int NOTIFICATION_ID = 1;
}
