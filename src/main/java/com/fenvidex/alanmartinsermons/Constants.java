/*
 * Holds the ids, user-visible names and descriptions of two notification channels: one for the
 * playback notification and one for daily push messages.
 */
package com.fenvidex.alanmartinsermons;

public interface Constants {
    /**
     * AudioService posts its foreground notification on this channel id.
     */
    public static final String CHANNEL_ID = "daniel_reyes_no_sound";
    public static final String CHANNEL_NAME = "Daniel Reyes - Player Notification";
    public static final String CHANNEL_DESCRIPTION = "For more information, please open this link: http://www.sermons.example";
    public static final String PUSH_CHANNEL_ID = "daniel_reyes";
    public static final String PUSH_CHANNEL_NAME = "Daniel Reyes Daily Push Notification";
    public static final String PUSH_CHANNEL_DESCRIPTION = "For more information, please open this link: http://www.sermons.example";
}
