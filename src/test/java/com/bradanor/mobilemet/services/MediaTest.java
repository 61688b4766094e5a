/*
 * Plays the configured stream on a phone, from the Radio page, and on a tablet, from the home
 * media tile. Each button click is expected to send MediaPlayerService a command Intent, which the
 * test reads back with nextCommand and hands to the service itself, numbering the start ids 1, 2,
 * 3 in order. Play goes through playing(), which registers the stream with the shadow player,
 * starts the service and waits for its foreground notification. The checks then cover the
 * notification's title and tab, audio focus, volume and the release on stop.
 */
package com.bradanor.mobilemet.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.SeekBar;

import com.bradanor.mobilemet.activities.MobileMetActivity;
import com.bradanor.mobilemet.fragments.MediaView;
import com.bradanor.mobilemet.fragments.TabletHomePage;
import com.bradanor.mobilemet.utils.config.SybeMexConfig.HomePage.Tile;
import com.tennesseevalleynow.Harness;
import com.tennesseevalleynow.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * STD_MEDIA: the Radio page (phone) and the home media tile play the config's stream through MediaPlayerService, with
 * its notification, audio focus and volume.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    /** The served config's media_map stream "radio". */
    private static final String STREAM = "http://localhost:18080/content/stream.wav";

    @BeforeClass
    public static void server() {
        Harness.server();
    }

    @Test
    public void phoneRadioPagePlaysTheStreamAndStopReleasesTheAudioFocus() {
        MobileMetActivity main = Harness.launch(null).get();
        Harness.pickPage(main, "Radio");
        Fragment radio = Harness.shownPage(main);
        // On a phone, the Radio page is a MediaView fragment inside the main screen.
        assertEquals(MediaView.class, radio.getClass());

        radio.getView().findViewById(R.id.play).performClick();
        Intent play = nextCommand("Play");
        assertEquals(STREAM, play.getDataString());
        // A one-element array lets the lambda below store the player the service creates, because
        // a captured local can't be reassigned.
        MediaPlayer[] player = new MediaPlayer[1];
        // The listener has to be installed before the service starts, or the player it creates
        // would be missed.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
        MediaPlayerService service = playing(play);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("TVN Weather Radio", notification.extras.getString(Notification.EXTRA_TITLE));
        // The notification's tap opens the media tab on a phone.
        assertEquals("STD_MEDIA", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("tab"));
        ShadowAudioManager audio = shadowOf((AudioManager) service.getSystemService(Context.AUDIO_SERVICE));
        // Audio focus was requested with the service itself as the listener.
        assertSame(service, audio.getLastAudioFocusRequest().listener);

        // the user drags the volume to 40
        SeekBar volume = (SeekBar) radio.getView().findViewById(R.id.volume);
        // The listener is called directly with fromUser set to true, as a drag by the user would.
        shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 40, true);
        // The Volume command the page sent is delivered by hand, as start id 2 after Play's 1.
        service.onStartCommand(nextCommand("Volume"), 0, 2);
        // Progress 40 is expected to become 40 / 100 = 0.4 on the player, within 0.001.
        assertEquals(0.4f, shadowOf(player[0]).getLeftVolume(), 0.001f);

        radio.getView().findViewById(R.id.stop).performClick();
        // Stop is delivered as start id 3.
        service.onStartCommand(nextCommand("Stop"), 0, 3);
        // END is the state a player reaches once it has been released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player[0]).getState());
        assertTrue(shadowOf(service).isForegroundStopped());
        // the focus is given back under the listener it was asked with
        assertSame(service, audio.getLastAbandonedAudioFocusListener());
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletHasNoRadioPageAndTheHomeTilePlaysTheConfiguredStream() {
        MobileMetActivity main = Harness.launch(null).get();
        Harness.pickPage(main, "Radio");
        // On a tablet, picking Radio leaves the home page showing.
        assertEquals(TabletHomePage.class, Harness.shownPage(main).getClass());
        // No separate activity is opened for the radio either.
        assertNull(shadowOf(main).getNextStartedActivity());

        View tile = Harness.homeTile(main, Tile.Type.STD_MEDIA);
        tile.findViewById(R.id.play).performClick();
        Intent play = nextCommand("Play");
        assertEquals(STREAM, play.getDataString());
        Notification notification = shadowOf(playing(play)).getLastForegroundNotification();
        assertEquals("TVN Weather Radio", notification.extras.getString(Notification.EXTRA_TITLE));
        // On a tablet, the notification opens the tiles tab rather than the media tab.
        assertEquals("STD_TILES", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("tab"));
    }

    /** The next command the app sent MediaPlayerService, which must be this action (its last word). */
    private static Intent nextCommand(String action) {
        Intent command = Harness.nextStartedService(MediaPlayerService.class);
        // A command's action is this prefix plus one word, for example
        // "...MediaPlayerService.Play".
        assertEquals("com.bradanor.mobilemet.MediaPlayerService." + action, command.getAction());
        return command;
    }

    /** Starts the service with the play command (the stream known to the device's player) until it plays. */
    private static MediaPlayerService playing(Intent play) {
        // Registers the stream with the shadow player as 600000 ms long with a preparation delay
        // of 0, so the player knows the data source it is given.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(play.getDataString()), new ShadowMediaPlayer.MediaInfo(600000, 0));
        // create() and then the start command with start id 1 run the Play intent the way the
        // system would.
        MediaPlayerService service = Robolectric.buildService(MediaPlayerService.class, play).create().startCommand(0, 1).get();
        // A foreground notification is taken as the sign that playback has begun.
        assertTrue(Harness.waitFor(() -> shadowOf(service).getLastForegroundNotification() != null, 3000));
        return service;
    }
}
