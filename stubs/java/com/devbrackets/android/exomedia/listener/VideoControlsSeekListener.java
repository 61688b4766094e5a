// Stand-in for ExoMedia (not served here): told when the user drags the seek bar; returning true
// means the listener handled the seek itself.
package com.devbrackets.android.exomedia.listener;

public interface VideoControlsSeekListener {
    boolean onSeekStarted();

    boolean onSeekEnded(long seekTime);
}
