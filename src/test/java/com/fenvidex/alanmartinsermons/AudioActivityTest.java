/*
 * Robolectric tests that run AudioActivity and AudioService together. Launching the activity
 * yields a started-service intent, and start() feeds that intent into a real AudioService built by
 * Robolectric. The tests then inspect the static player and Wi-Fi lock. Because those statics
 * outlive every activity and service instance, setUp clears them. It also registers every sermon
 * URL with ShadowMediaPlayer so that preparing any of them succeeds.
 */
package com.fenvidex.alanmartinsermons;

import static com.fenvidex.alanmartinsermons.AudioActivity.mPlayer;
import static com.fenvidex.alanmartinsermons.AudioActivity.wifiLock;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class AudioActivityTest {

    /**
     * Read at construction, from the application rather than an activity, so setUp can register
     * media before any activity exists.
     */
    private final String[] urls = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.sermon_urls);
    private AudioActivity activity;

    @Before
    public void setUp() {
        mPlayer = null;
        wifiLock = null;
        for (String url : urls)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3600000, 0));
    }

    private Intent startedService() {
        // The activity is built once per test; later calls only drain the looper and pop the next
        // service intent, which is how the tests see play() calls triggered by notification
        // buttons.
        if (activity == null)
            activity = Robolectric.setupActivity(AudioActivity.class);
        idle();
        return shadowOf(activity.getApplication()).getNextStartedService();
    }

    private static AudioService start(Intent intent) {
        // startCommand(0, 1) passes flags 0 and start ID 1.
        return Robolectric.buildService(AudioService.class, intent).create().startCommand(0, 1).get();
    }

    private static void idle() {
        // Runs posted work such as player callbacks and broadcast delivery; playback assertions
        // must come after it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchCreatesTheChannelAndStartsTheFirstSermon() {
        Intent intent = startedService();
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel(Constants.CHANNEL_ID));
        assertEquals(urls[0], intent.getStringExtra("url"));
        assertEquals(activity.titles[0], intent.getStringExtra("title"));
        assertEquals("00:42:17", intent.getStringExtra("duration"));
        assertEquals("0", intent.getStringExtra("location"));
        assertTrue(activity.progressBar.isShown());
    }

    @Test
    public void serviceStreamsInTheForegroundFromTheGivenLocation() {
        // Overrides the extras to check formatting and seeking: "00:05:12" should show as "5:12",
        // and playback should begin at 90000 ms.
        Intent intent = startedService().putExtra("duration", "00:05:12").putExtra("location", "90000");
        Notification n = shadowOf(start(intent)).getLastForegroundNotification();
        assertEquals(activity.titles[0], n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("5:12", n.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(n.getLargeIcon());
        assertEquals(3, n.actions.length);
        assertEquals(AudioActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // Expected to be held right after start, before the looper has run the prepare callback.
        assertTrue(wifiLock.isHeld());
        idle();
        assertTrue(mPlayer.isPlaying());
        assertEquals(90000, mPlayer.getCurrentPosition());
        assertEquals("Now playing " + activity.titles[0], ShadowToast.getTextOfLatestToast());
        // The activity hides the bar only in its "endprogress" case, so this shows that broadcast
        // arrived.
        assertFalse(activity.progressBar.isShown());
    }

    @Test
    public void notificationButtonsPauseResumeAndWrapAround() throws Exception {
        // Index 0 is previous, 1 is pause/resume and 2 is next, as the sends below rely on.
        Notification.Action[] actions = shadowOf(start(startedService())).getLastForegroundNotification().actions;
        actions[1].actionIntent.send();
        idle();
        assertFalse(mPlayer.isPlaying());
        actions[1].actionIntent.send();
        idle();
        assertTrue(mPlayer.isPlaying());

        // Previous from sermon 0 wraps to index 2, so the expectation implies three sermons: (0 +
        // 3 - 1) % 3 = 2.
        actions[0].actionIntent.send();
        Intent previous = startedService();
        assertEquals(urls[2], previous.getStringExtra("url"));
        // A non-zero hour is kept in the text without its leading zero.
        assertEquals("1:02:03", shadowOf(start(previous)).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
        idle();
        assertTrue(mPlayer.isPlaying());
        // A newly selected sermon starts at 0 because play always sends location "0".
        assertEquals(0, mPlayer.getCurrentPosition());

        // Next from index 2 wraps back: (2 + 1) % 3 = 0.
        actions[2].actionIntent.send();
        assertEquals(urls[0], startedService().getStringExtra("url"));
    }

    @Test
    public void destroyingTheServiceReleasesPlayerAndWifiLock() {
        AudioService service = start(startedService());
        idle();
        // The shadow is taken first because onDestroy sets the static mPlayer to null.
        ShadowMediaPlayer player = shadowOf(mPlayer);
        service.onDestroy();
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertNull(mPlayer);
        assertFalse(wifiLock.isHeld());
    }

    @Test
    public void unplayableUrlStopsTheService() {
        // Makes setting the first URL as the data source throw, so the service cannot start
        // playback.
        ShadowMediaPlayer.addException(DataSource.toDataSource(urls[0]), new IOException());
        AudioService service = start(startedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Still null from setUp, so the service stops before it creates the lock.
        assertNull(wifiLock);
    }
}
