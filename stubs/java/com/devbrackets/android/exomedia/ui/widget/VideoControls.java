// Stand-in for ExoMedia's playback controls (ExoMedia is not served here): a play/pause button and
// a seek bar; a seek the app's listener does not handle pauses, seeks and resumes the video.
package com.devbrackets.android.exomedia.ui.widget;

import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.view.View;

import com.devbrackets.android.exomedia.listener.VideoControlsSeekListener;

/**
 * This stub has only a play/pause button and a seek bar, with no time texts, title or loading
 * indicator. ExoMedia's VideoControls is instead an abstract RelativeLayout built around those
 * views, with a public Context constructor.
 */
public class VideoControls extends LinearLayout {
    private static final int PROGRESS_POLL_MS = 500;

    private final VideoView videoView;
    private final Button playPauseButton;
    private final SeekBar seekBar;
    private VideoControlsSeekListener seekListener;
    private boolean userInteracting, pausedForSeek;
    private long seekToTime;

    private final Runnable progressPoll = new Runnable() {
        @Override
        public void run() {
            if (!userInteracting) {
                seekBar.setProgress((int) videoView.getCurrentPosition());
            }
            if (videoView.isPlaying()) {
                postDelayed(this, PROGRESS_POLL_MS);
            }
        }
    };

    VideoControls(Context context, VideoView view) {
        super(context);
        videoView = view;
        setOrientation(HORIZONTAL);
        playPauseButton = new Button(context);
        playPauseButton.setText("Play");
        playPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoView.isPlaying()) {
                    videoView.pause();
                } else {
                    videoView.start();
                }
            }
        });
        seekBar = new SeekBar(context);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser) {
                    seekToTime = progress;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                userInteracting = true;
                if (seekListener == null || !seekListener.onSeekStarted()) {
                    if (videoView.isPlaying()) {
                        pausedForSeek = true;
                        videoView.pause();
                    }
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                userInteracting = false;
                if (seekListener == null || !seekListener.onSeekEnded(seekToTime)) {
                    videoView.seekTo(seekToTime);
                    if (pausedForSeek) {
                        pausedForSeek = false;
                        videoView.start();
                    }
                }
            }
        });
        addView(playPauseButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(seekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    public void setSeekListener(VideoControlsSeekListener listener) {
        seekListener = listener;
    }

    void setDuration(long duration) {
        seekBar.setMax((int) duration);
    }

    void updatePlaying() {
        boolean playing = videoView.isPlaying();
        playPauseButton.setText(playing ? "Pause" : "Play");
        removeCallbacks(progressPoll);
        if (playing) {
            post(progressPoll);
        }
    }
}
