/*
 * Streams one audio item from a URL through the MediaPlayer kept in the static
 * AudioActivity.mPlayer field, and runs as a foreground service with a media-style notification.
 * onStartCommand reads the intent extras into fields, sets up the shared player and a Wi-Fi lock,
 * and starts asynchronous preparation. onPrepared later seeks to the saved position and starts
 * playback. onDestroy resets and releases that player and the lock, and nulls the field, so a
 * player must be placed there again before the next start command.
 */
package com.fenvidex.alanmartinsermons;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.io.IOException;

public class AudioService extends Service implements OnPreparedListener {

    private static final String START_PROGRESSBAR = "startprogress";
    private static final String END_PROGRESSBAR = "endprogress";
    String audioUrl;
    String audioTitle;
    String audioDuration;
    String audioLocation;

    public AudioService() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started use is supported; binding always throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Default start position is 0 ms; it is kept only when no intent is delivered.
        audioLocation = "0";

        if (intent != null) {
            audioUrl = intent.getStringExtra("url");
            audioTitle = intent.getStringExtra("title");
            audioDuration = intent.getStringExtra("duration");
            // Drop leading zeros of the hour part, e.g. "00:05:12" -> "5:12"
            audioDuration = audioDuration.replaceAll("^0(?:0:0?)?", "");
            audioLocation = intent.getStringExtra("location");
        }

        AudioActivity.mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        AudioActivity.mPlayer.setOnPreparedListener(this);
        // Set only after prepareAsync returns, so any of the four caught exceptions leaves it
        // false.
        boolean preparing = false;
        try {
            AudioActivity.mPlayer.setDataSource(audioUrl);
            AudioActivity.mPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            // The lock is stored on AudioActivity so onDestroy can release it later.
            AudioActivity.wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                    .createWifiLock(WifiManager.WIFI_MODE_FULL, "sermonlock");
            AudioActivity.wifiLock.acquire();
            AudioActivity.mPlayer.prepareAsync();
            preparing = true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        // Without preparation nothing will ever call onPrepared, so the service ends before
        // posting any notification.
        if (!preparing) {
            stopSelf();
            return START_NOT_STICKY;
        }

        Bitmap icon = BitmapFactory.decodeResource(this.getResources(),R.drawable.alanmartin512);
        Intent notificationIntent = new Intent(getApplicationContext(),AudioActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(),0,notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);

        // The three broadcast PendingIntents share request code 0 but differ by action, so each
        // stays a separate intent.
        Intent broadcastIntentNext = new Intent("nextaudio");
        PendingIntent playNext = PendingIntent.getBroadcast(getApplicationContext(), 0,
                broadcastIntentNext, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent broadcastIntentPrev = new Intent("prevaudio");
        PendingIntent playPrev = PendingIntent.getBroadcast(getApplicationContext(),0,
                broadcastIntentPrev,PendingIntent.FLAG_UPDATE_CURRENT);

        Intent broadcastIntentPause = new Intent("pauseaudio");
        PendingIntent playPause = PendingIntent.getBroadcast(getApplicationContext(),0,
                broadcastIntentPause,PendingIntent.FLAG_UPDATE_CURRENT);

        // MediaStyle's compact view indices 0, 1, 2 refer to the actions in the order added: prev,
        // pause, next.
        Notification notification = new NotificationCompat.Builder(this, Constants.CHANNEL_ID)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_action_play)
                .setLargeIcon(icon)
                .setContentTitle(audioTitle)
                .setContentText(audioDuration)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setContentIntent(contentIntent)
                .addAction(R.drawable.ic_action_prev, "prev", playPrev)
                .addAction(R.drawable.ic_action_pause, "pause", playPause)
                .addAction(R.drawable.ic_action_next, "next",playNext)
                .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                        .setShowActionsInCompactView(0,1,2)
                )
                .build();
        // Promotes the service to the foreground under notification id 1, so the ongoing
        // notification stays while it runs.
        startForeground(1, notification);

        // The system will not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Intent intent = new Intent();
        // Tells receivers of this action that preparation has finished.
        intent.setAction(END_PROGRESSBAR);
        sendBroadcast(intent);
        // The location extra is read as milliseconds, the unit seekTo takes; "90000" resumes at
        // 1:30.
        int audioSeekTo = Integer.parseInt(audioLocation);
        mp.seekTo(audioSeekTo);
        mp.start();
        Toast.makeText(AudioService.this, "Now playing " + audioTitle, Toast.LENGTH_SHORT).show();

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (AudioActivity.mPlayer != null) {
            // Reset returns the player to its idle state before its resources are freed.
            AudioActivity.mPlayer.reset();
            AudioActivity.mPlayer.release();
            AudioActivity.mPlayer = null;
        }
        // The isHeld check skips releasing a lock that was never acquired, which happens when the
        // service stopped before acquire ran.
        if (AudioActivity.wifiLock != null && AudioActivity.wifiLock.isHeld())
            AudioActivity.wifiLock.release();
    }

}
