/*
 * Plays one video in a full-screen activity with the action bar hidden. onCreate reads the "url"
 * and "mimetype" extras first, then init binds the VideoView, hands it the parsed URL and
 * registers this class as the seek listener on its controls.
 */
package com.bradanor.mobilemet.activities;

import android.net.Uri;
import android.os.Bundle;

import com.sybemex.forecastsdk.core.BaseActivity;
import com.devbrackets.android.exomedia.listener.VideoControlsSeekListener;
import com.devbrackets.android.exomedia.ui.widget.VideoView;
import com.tennesseevalleynow.R;

public class ExoVideoPlayerActivity extends BaseActivity implements VideoControlsSeekListener {

    /**
     * Stays "" when the intent has no extras at all.
     */
    String url = "";
    String mimetype;

    protected VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_exoplayer);

        if(getSupportActionBar() != null)
            getSupportActionBar().hide();

        // Must run before init, since init builds the video URI from url.
        retrieveExtras();

        init();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    protected void retrieveExtras() {
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            url = extras.getString("url");
            mimetype = extras.getString("mimetype");
        }
    }

    protected void init() {
        videoView = (VideoView) findViewById(R.id.video_play_activity_video_view);
        // With false passed here, this activity does not ask the VideoView to manage audio focus.
        videoView.setHandleAudioFocus(false);
        videoView.getVideoControls().setSeekListener(this);
        videoView.setVideoURI(Uri.parse(url));
    }

    // Both leave the seek to the video controls (false: not handled here).
    @Override
    public boolean onSeekStarted() {
        return false;
    }

    @Override
    public boolean onSeekEnded(long seekTime) {
        return false;
    }
}
