/*
 * Loads parallel sermon title, URL and duration arrays from resources. It keeps one static
 * MediaPlayer and the current index, both shared across activity instances, and hands each chosen
 * sermon to AudioService as a started-service intent. A receiver, registered in onCreate and
 * removed in onDestroy, hides the progress bar, toggles pause, and steps to the next or previous
 * sermon with wrap-around. A reopened screen that finds a player already present only restores the
 * title and does not restart playback.
 */
package com.fenvidex.alanmartinsermons;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The player screen and launcher: plays the sermons through AudioService and answers its buttons.
 */
public class AudioActivity extends Activity {

    /**
     * Static so the player outlives a destroyed and recreated screen; onCreate reads null here as
     * "nothing loaded yet" and starts sermon 0.
     */
    public static MediaPlayer mPlayer;
    public static WifiManager.WifiLock wifiLock;
    // The sermon in mPlayer, for a reopened screen
    static int current;

    /**
     * Read in parallel by index, so the three arrays must have equal length; play indexes all of
     * them with the same value.
     */
    String[] titles, urls, durations;
    TextView titleView;
    ProgressBar progressBar;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "endprogress":
                    progressBar.setVisibility(View.GONE);
                    break;
                case "pauseaudio":
                    if (mPlayer.isPlaying())
                        mPlayer.pause();
                    else
                        mPlayer.start();
                    break;
                case "nextaudio":
                    // Wraps past the end: with three sermons and current 2, (2 + 1) % 3 = 0.
                    play((current + 1) % titles.length);
                    break;
                case "prevaudio":
                    // Adding titles.length keeps the left operand non-negative, so % never gives
                    // -1: with three sermons and current 0, (0 + 3 - 1) % 3 = 2.
                    play((current + titles.length - 1) % titles.length);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every onCreate; creating a channel with an existing ID updates it rather than
        // adding a second one.
        NotificationChannel channel = new NotificationChannel(Constants.CHANNEL_ID,
                Constants.CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(Constants.CHANNEL_DESCRIPTION);
        getSystemService(NotificationManager.class).createNotificationChannel(channel);

        setContentView(R.layout.activity_audio);
        titleView = findViewById(R.id.title);
        progressBar = findViewById(R.id.progress);
        titles = getResources().getStringArray(R.array.sermon_titles);
        urls = getResources().getStringArray(R.array.sermon_urls);
        durations = getResources().getStringArray(R.array.sermon_durations);

        IntentFilter filter = new IntentFilter("endprogress");
        filter.addAction("pauseaudio");
        filter.addAction("nextaudio");
        filter.addAction("prevaudio");
        // The receiver reads progressBar and titles, so both are assigned above before it can
        // fire.
        registerReceiver(receiver, filter);

        if (mPlayer == null)
            play(0);
        else
            titleView.setText(titles[current]);
    }

    void play(int index) {
        // Stored first so later next/prev broadcasts step from this sermon.
        current = index;
        // Reset, not restarting the service: its onDestroy would release the new player.
        if (mPlayer == null)
            mPlayer = new MediaPlayer();
        else
            mPlayer.reset();
        progressBar.setVisibility(View.VISIBLE);
        titleView.setText(titles[index]);
        // Location "0" starts from the beginning; the test shows the service treats this extra as
        // a millisecond position.
        startService(new Intent(this, AudioService.class).putExtra("url", urls[index])
                .putExtra("title", titles[index]).putExtra("duration", durations[index])
                .putExtra("location", "0"));
    }

    @Override
    protected void onDestroy() {
        // Only the receiver is removed here; the static player keeps playing.
        unregisterReceiver(receiver);
        super.onDestroy();
    }
}
