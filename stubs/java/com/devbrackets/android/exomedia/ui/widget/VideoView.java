// Stand-in for ExoMedia's VideoView (ExoMedia is not served here): plays the URI through the
// platform's android.widget.VideoView, with VideoControls below it.
package com.devbrackets.android.exomedia.ui.widget;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class VideoView extends RelativeLayout {
    private final android.widget.VideoView player;
    private final VideoControls videoControls;

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        player = new android.widget.VideoView(context);
        videoControls = new VideoControls(context, this);
        LayoutParams playerParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        playerParams.addRule(CENTER_IN_PARENT);
        addView(player, playerParams);
        LayoutParams controlsParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        controlsParams.addRule(ALIGN_PARENT_BOTTOM);
        addView(videoControls, controlsParams);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                videoControls.setDuration(player.getDuration());
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                videoControls.updatePlaying();
            }
        });
    }

    public void setHandleAudioFocus(boolean handleAudioFocus) {
        player.setAudioFocusRequest(handleAudioFocus ? AudioManager.AUDIOFOCUS_GAIN : AudioManager.AUDIOFOCUS_NONE);
    }

    public VideoControls getVideoControls() {
        return videoControls;
    }

    public void setVideoURI(Uri uri) {
        player.setVideoURI(uri);
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public void start() {
        player.start();
        videoControls.updatePlaying();
    }

    public void pause() {
        player.pause();
        videoControls.updatePlaying();
    }

    /**
     * ExoMedia's seekTo takes a long, but the platform player takes int milliseconds, so this stub
     * narrows the position to int here.
     */
    public void seekTo(long milliSeconds) {
        player.seekTo((int) milliSeconds);
    }

    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }
}
