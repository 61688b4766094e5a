/*
 * Streams audio from a URL inside a started service that is driven by intents. The static helpers
 * play, pause, stop and volume send action intents, and onStartCommand dispatches them to the
 * instance methods. Playing requests audio focus, creates a wifi lock and a MediaPlayer, then
 * prepares the stream asynchronously; onPrepared starts it and moves the service to the foreground
 * when focus is gained or duckable. playerState mirrors the player's lifecycle and gates every
 * player call, while audioFocusState and volume decide the applied level. destroyMediaPlayer is
 * the shared teardown for stop, completion, errors and IllegalStateException.
 */
package com.bradanor.mobilemet.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.bradanor.mobilemet.activities.LandingPageActivity;
import com.bradanor.mobilemet.application.SybeMexApplication;
import com.bradanor.mobilemet.utils.Logger;
import com.tennesseevalleynow.R;

public class MediaPlayerService extends Service implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener {

    /**
     * Integer codes for the player lifecycle held in playerState; every check compares these
     * values directly.
     */
    private static final class PlaybackState {
        public final static int IDLE = 1,
                INITIALIZED = 2,
                PREPARING = 3,
                PREPARED = 4,
                STARTED = 5,
                STOPPED = 6,
                PAUSED = 7,
                COMPLETED = 8,
                RELEASED = 9,
                ERROR = 10;
        private final static int[] ALL_STATES = {IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, STOPPED, PAUSED, COMPLETED, RELEASED, ERROR};
    }

    /**
     * Declares no members of its own, so a client bound through onBind gets no methods on the
     * service from it.
     */
    public static class MediaPlayerBinder extends Binder {
    }

    private final IBinder binder = new MediaPlayerBinder();

    private MediaPlayer mediaPlayer = null;
    private AudioManager audioManager = null;
    private WifiManager.WifiLock wifiLock = null;
    /**
     * The level the caller asked for, kept so adjustVolume can restore it after ducking; default
     * is full volume.
     */
    private float volume = 1.0f;
    /**
     * URL of the current stream, which play compares against a new request to choose between
     * resuming, ignoring and restarting; it is cleared by destroyMediaPlayer and when
     * setDataSource fails.
     */
    private String streamUrl = null;
    /**
     * Replaced on each Play intent, so either may be null; setupForeground reads both when
     * building the notification.
     */
    private String notifyTitle = null;
    private String notifySubtitle = null;

    // -1 until audio focus has been requested
    private int audioFocusState = -1;
    /**
     * Tracks MediaPlayer's own state machine, so each method can check it before calling a player
     * method that is only valid in certain states.
     */
    private int playerState = PlaybackState.IDLE;

    @Override
    public void onAudioFocusChange(int focusChange) {
        Logger.dLog("BaronWx:MediaPService", "onAudioFocusChange");
        try {
            // Stored before acting because gain and duck reach adjustVolume, which reads this
            // field to pick the level.
            audioFocusState = focusChange;
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    gain();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    // Permanent loss stops the stream and, through destroyMediaPlayer, also
                    // abandons focus.
                    stop();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // A started stream pauses; a stream still preparing is stopped instead, as
                    // pause does for any state other than STARTED or PAUSED.
                    pause();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // Ducking lowers the level to 0.1 through adjustVolume, since audioFocusState
                    // was just set.
                    duck();
                    break;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            destroyMediaPlayer();
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A finished stream releases everything, so a later play of the same URL prepares it
        // again.
        playerState = PlaybackState.COMPLETED;
        // Stream ended; release the player and its resources
        destroyMediaPlayer();
    }
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        playerState = PlaybackState.ERROR;
        destroyMediaPlayer();
        return true;
    }
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // False means the info event is not handled here.
        return false;
    }
    @Override
    public void onPrepared(MediaPlayer player) {
        playerState = PlaybackState.PREPARED;
        Logger.dLog("BaronWx:MediaPService", ".onPrepared");
        try {
            // initMediaPlayer sets focus to gained, so this normally holds; otherwise the player
            // stays PREPARED and gain starts it once focus returns.
            if ((audioFocusState == AudioManager.AUDIOFOCUS_GAIN) || (audioFocusState == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)) {
                adjustVolume();
                player.start();
                playerState = PlaybackState.STARTED;
                // Foreground only begins once sound actually starts; destroyMediaPlayer ends it.
                setupForeground();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            destroyMediaPlayer();
        }
    }

    /**
     * The URI travels as the intent's data and the titles as extras, added only when non-null;
     * startService delivers the intent to onStartCommand.
     */
    public static void play(Context c, Uri u, String notifyTitle, String notifySubtitle) {
        Intent i = new Intent(c, MediaPlayerService.class);
        i.setAction("com.bradanor.mobilemet.MediaPlayerService.Play");
        i.setData(u);
        if (notifyTitle!=null)
            i.putExtra("notify_title",notifyTitle);
        if (notifySubtitle!=null)
            i.putExtra("notify_subtitle",notifySubtitle);
        c.startService(i);
    }
    
    public static void pause(Context c) {
        Intent i = new Intent(c, MediaPlayerService.class);
        i.setAction("com.bradanor.mobilemet.MediaPlayerService.Pause");
        c.startService(i);
    }
    
    public static void stop(Context c) {
        Intent i = new Intent(c, MediaPlayerService.class);
        i.setAction("com.bradanor.mobilemet.MediaPlayerService.Stop");
        c.startService(i);
    }

    /**
     * The level goes into the "volume" extra; onStartCommand falls back to 1.0 if it is missing.
     */
    public static void volume(Context c, float vol) {
        Intent i = new Intent(c, MediaPlayerService.class);
        i.setAction("com.bradanor.mobilemet.MediaPlayerService.Volume");
        i.putExtra("volume",vol);
        c.startService(i);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Logger.dLog("BaronWx:MediaPService", "onCreate()");

        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the service.
        registerReceiver(noisyReceiver, iFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Logger.dLog("BaronWx:MediaPService", "onDestroy()");

        unregisterReceiver(noisyReceiver);
    }

    // Determine if wifi is connected
    // If it is not, no point in acquiring a wifi lock
    protected boolean hasWifi() {
        // True as soon as any connected network reports the wifi type; with no networks, the
        // result is false.
        boolean res = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            res = false;
            NetworkInfo[] infos = connectivityManager.getAllNetworkInfo();
            if (infos != null) {
                for (NetworkInfo info : infos) {
                    if (info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI) {
                        res = true;
                        break;
                    }
                }
            }
        } else {
            // No way to check for wifi; assume it is available
            res = true;
        }
        return res;
    }

    // Acquire locks based on requirement during playback
    @SuppressWarnings("ConstantConditions")
    protected void acquireLocks() {
        Logger.dLog("BaronWx:MediaPService", "acquireLocks");
        // wifiLock exists only after initMediaPlayer, and it is taken only while wifi is
        // connected.
        if (wifiLock != null && hasWifi())
            wifiLock.acquire();
    }
    // Release locks
    protected void releaseLocks() {
        Logger.dLog("BaronWx:MediaPService", "releaseLocks");
        // The isHeld check lets teardown and pause call this even when the lock was never
        // acquired.
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    // Call it before playing to perform basic initialization for player
    protected boolean initMediaPlayer() {

        // A non-null audioManager means focus is already held, so focus is requested once per
        // player lifetime; destroyMediaPlayer clears it to force a new request.
        if (audioManager==null) {
            audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
            int focusGranted = audioManager.requestAudioFocus(this,AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN);
            if (focusGranted!=AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                audioFocusState = AudioManager.AUDIOFOCUS_GAIN;
            }
            else {
                Logger.dLog("BaronWx:MediaPService", "Audio focus request failed");
                // Cleared on refusal so the next play asks for focus again; returning false makes
                // play do nothing.
                audioManager = null;
                return false;
            }
        }

        if (wifiLock==null) {
            // Hold the wifi connection while streaming
            WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL,"baronwx_wifi_lock");
        }

        if (mediaPlayer==null) {
            mediaPlayer = new MediaPlayer();
            // A partial wake lock keeps the CPU running while the screen is off and the stream
            // plays.
            mediaPlayer.setWakeMode(getApplicationContext(),PowerManager.PARTIAL_WAKE_LOCK);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setOnInfoListener(this);
            // A fresh player starts in the idle state, matching MediaPlayer's own.
            playerState = PlaybackState.IDLE;
        }
        return true;
    }

    // Call it after stopping to reduce resource
    protected void destroyMediaPlayer() {
        // Locks are released before the references are dropped; the wifi lock is set to null only
        // after release so it is not left held.
        releaseLocks();

        if (mediaPlayer!=null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (audioManager!=null) {
            audioManager.abandonAudioFocus(this);
            audioManager = null;
        }
        if (wifiLock!=null) {
            wifiLock = null;
        }

        // Passing true also removes the ongoing notification posted by setupForeground.
        stopForeground(true);
        playerState = PlaybackState.IDLE;
        // Clearing the URL makes the next play of the same stream start fresh instead of being
        // ignored.
        streamUrl = null;
    }

    // Run in the foreground with an ongoing notification that leads back to LandingPageActivity
    protected void setupForeground() {

        Intent mainActivityIntent = new Intent(getApplicationContext(), LandingPageActivity.class);

        // The tablet_mode flag chooses which tab the landing page opens when the notification is
        // tapped.
        if (getApplicationContext().getResources().getBoolean(R.bool.tablet_mode)) {
            mainActivityIntent.putExtra("tab", SybeMexApplication.TabType.STD_TILES.toString());
        } else {
            mainActivityIntent.putExtra("tab", SybeMexApplication.TabType.STD_MEDIA.toString());
        }
        
        mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses any existing pending intent and replaces
        // its extras with this tab choice.
        PendingIntent pendingMainActivityIntent = PendingIntent.getActivity(getApplicationContext(), 0, mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(getApplicationContext());
        if (notifyTitle!=null)
            notifyBuilder.setContentTitle(notifyTitle);
        if (notifySubtitle!=null)
            notifyBuilder.setContentText(notifySubtitle);
        notifyBuilder.setSmallIcon(R.drawable.ic_launcher);
        notifyBuilder.setOngoing(true);
        notifyBuilder.setContentIntent(pendingMainActivityIntent);

        // Ongoing notification id 1 ties the service's life to the visible notification until
        // stopForeground.
        startForeground(1, notifyBuilder.build());
    }

    // Broadcast receiver for the intent sent when audio is about to become noisy (e.g. headphones unplugged)
    private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            Logger.dLog("BaronWx:MediaPService", intent.getAction());

            final String action = intent.getAction();
            if ((action!=null) && action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
            {
                // Audio would switch to the speaker, so pause the stream
                MediaPlayerService.pause(context);
            }
        }
    };

    protected void play(String u) {
        Logger.dLog("BaronWx:MediaPService", String.format("Play %s",u));

        // For example, a paused "A" followed by play("A") resumes it, a playing "A" with play("A")
        // is ignored, and a playing "A" with play("B") tears down and prepares "B".
        if (mediaPlayer!=null && playerState != PlaybackState.IDLE) {
            if (streamUrl!=null && streamUrl.compareTo(u)==0) {
                if (playerState == PlaybackState.PAUSED) {
                    unpause();
                } else {
                    Logger.dLog("BaronWx:MediaPService","Already playing requested url. Ignoring play command");
                }
                return;
            } else {
                Logger.dLog("BaronWx:MediaPService","Cleanup existing stream");
                destroyMediaPlayer();
            }
        }

        // Performs asynchronous buffering for stream
        if (initMediaPlayer()) {
            // Locks are taken before buffering starts; the catch releases them if setting the
            // source or preparing fails.
            acquireLocks();
            try {
                streamUrl = u;
                mediaPlayer.setDataSource(streamUrl);
                playerState = PlaybackState.INITIALIZED;
                // Preparation finishes on a callback; onPrepared or gain then starts playback.
                mediaPlayer.prepareAsync();
                playerState = PlaybackState.PREPARING;
            }
            catch (Exception e) {
                // Clearing the URL keeps a retry of the same URL from being ignored as already
                // playing.
                streamUrl = null;
                releaseLocks();
                e.printStackTrace();
            }
        }
    }

    // Put an end to things
    protected void stop() {
        if (mediaPlayer!=null) {
            // MediaPlayer.stop is called only from these states; the player is released in every
            // case.
            if (playerState == PlaybackState.STARTED ||
                    playerState == PlaybackState.PREPARED ||
                    playerState == PlaybackState.PAUSED) {
                mediaPlayer.stop();
            }
            destroyMediaPlayer();
        }
    }

    // Pause a started stream without releasing the player; a stream in any other state (except paused) is stopped
    protected void pause() {
        if (mediaPlayer!=null) {
            if (playerState == PlaybackState.STARTED) {
                mediaPlayer.pause();
                playerState = PlaybackState.PAUSED;
                // Wifi is not needed while paused; unpause acquires the lock again.
                releaseLocks();
            }
            else if (playerState != PlaybackState.PAUSED)
                stop();
        }
    }

    // Unpause stream
    protected void unpause() {
        // Only a paused player resumes, with locks and volume restored first.
        if (mediaPlayer!=null && playerState == PlaybackState.PAUSED) {
            acquireLocks();
            adjustVolume();
            mediaPlayer.start();
            playerState = PlaybackState.STARTED;
        }
    }

    // We no longer hold audio focus, but we still allow MediaPlayer to play
    protected void duck() {
        adjustVolume();
    }

    // Okay, we got the audio focus back and we are allowed to play as we wish
    protected void gain() {
        if (mediaPlayer!=null) {
            // PREPARED here means preparation finished while focus was lost, so playback and the
            // foreground notification start now.
            if (playerState == PlaybackState.PREPARED) {
                Logger.dLog("BaronWx:MediaPService", "gained audio focus - state is prepared");
                adjustVolume();
                mediaPlayer.start();
                playerState = PlaybackState.STARTED;
                setupForeground();
            } else if (playerState == PlaybackState.PAUSED) {
                Logger.dLog("BaronWx:MediaPService", "gained audio focus - state is paused");
                unpause();
            }
        }
    }

    protected void volume(float vol) {
        // The level is stored first so that a later gain or unpause reapplies it through
        // adjustVolume.
        volume = vol;
        setVolume(vol);
    }

    protected void setVolume(float vol) {
        // PREPARING, RELEASED and ERROR are left out of the list, so no volume call reaches a
        // player in those states.
        if (mediaPlayer!=null &&
                (playerState==PlaybackState.IDLE || playerState == PlaybackState.INITIALIZED || playerState == PlaybackState.STOPPED ||
                playerState==PlaybackState.PREPARED || playerState == PlaybackState.STARTED || playerState == PlaybackState.PAUSED || playerState == PlaybackState.COMPLETED)) {
            mediaPlayer.setVolume(vol, vol);
        }
    }

    protected void adjustVolume() {
        // With volume 0.8, gained focus sets 0.8 and duckable focus sets 0.1; any other focus
        // value, including -1, leaves the level unchanged.
        if (audioFocusState==AudioManager.AUDIOFOCUS_GAIN)
            setVolume(volume);
        else if (audioFocusState==AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
            setVolume(0.1f);
    }

    // Entry point for starting service from intents
    @Override public int onStartCommand(Intent intent, int flags, int startId) {

        // A sticky service can be restarted with a null intent; nothing is dispatched then.
        if (intent!=null && intent.getAction()!=null) {

            Logger.dLog("BaronWx:MediaPService", String.format(".onStartCommand %s",intent.getAction()));

            try {
                if (intent.getAction().equals("com.bradanor.mobilemet.MediaPlayerService.Play")) {
                    // Both titles are overwritten on every Play, becoming null when the extra is
                    // absent.
                    notifyTitle = intent.getStringExtra("notify_title");
                    notifySubtitle = intent.getStringExtra("notify_subtitle");
                    play(intent.getDataString());
                }
                else if (intent.getAction().equals("com.bradanor.mobilemet.MediaPlayerService.Stop")) {
                    stop();
                }
                else if (intent.getAction().equals("com.bradanor.mobilemet.MediaPlayerService.Volume")) {
                    volume(intent.getFloatExtra("volume",1.0f));
                }
                else if (intent.getAction().equals("com.bradanor.mobilemet.MediaPlayerService.Pause")) {
                    pause();
                }
            }
            catch (IllegalStateException e) {
                e.printStackTrace();
                destroyMediaPlayer();
            }
        }

        // Sticky: the system restarts the service after killing it, without redelivering the last
        // intent.
        return START_STICKY; // Run until explicitly stopped.
    }
    
    // Required for Binder connection
    @Override
    public IBinder onBind(Intent intent) {
        Logger.dLog("BaronWx:MediaPService", ".onBind");
        return binder;
    }
}
