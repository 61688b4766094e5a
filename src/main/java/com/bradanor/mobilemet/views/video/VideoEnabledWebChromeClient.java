package com.bradanor.mobilemet.views.video;

import android.media.MediaPlayer;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.bradanor.mobilemet.utils.Logger;

/**
 * This class serves as a client to be used in conjunction with a {@link VideoEnabledWebView} in order to support the operation of videos in an embedded browser.
 * Unless used as described, neither this class nor {@link VideoEnabledWebView} should be used.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener
{
    /**
     * Both views are swapped when a custom view is shown or hidden. The non-video view is hidden
     * and the video view is shown, and then the reverse.
     */
    private View activityNonVideoView;
    private ViewGroup activityVideoView;
    private View loadingView;
    private VideoEnabledWebView webView;

    /**
     * Set before the toggle callback fires in both directions, so isVideoFullscreen() already
     * reports the new state inside that callback.
     */
    private boolean isVideoFullscreen; // Indicates if the video is being displayed using a custom view (typically full-screen)
    private FrameLayout videoViewContainer;
    private WebChromeClient.CustomViewCallback videoViewCallback;
    private ToggledFullscreenCallback toggledFullscreenCallback;

    /**
     * Public constructor
     */
    public VideoEnabledWebChromeClient()
    {
    }

    /**
     * Public constructor
     *
     * @param activityNonVideoView A View representing all the normal, non-video elements in the activity's layout. Cannot be <code>null</code>.
     * @param activityVideoView    A ViewGroup that will be used to display the video. Cannot be <code>null</code>.
     */
    public VideoEnabledWebChromeClient(View activityNonVideoView, ViewGroup activityVideoView)
    {
        // Without a loading view, getVideoLoadingProgressView falls back to the platform default.
        // Without a webView, the HTML5 'ended' event is not watched.
        this.activityNonVideoView = activityNonVideoView;
        this.activityVideoView = activityVideoView;
        this.loadingView = null;
        this.webView = null;
        this.isVideoFullscreen = false;
    }

    /**
     * Public constructor
     *
     * @param activityNonVideoView A View representing all the normal, non-video elements in the activity's layout. Cannot be <code>null</code>.
     * @param activityVideoView    A ViewGroup that will be used to display the video. Cannot be <code>null</code>.
     * @param loadingView          A View to be shown while the video is loading (typically a progress bar). Will be shown and hidden as needed. Can be <code>null</code>.
     */
    public VideoEnabledWebChromeClient(View activityNonVideoView, ViewGroup activityVideoView, View loadingView)
    {
        this.activityNonVideoView = activityNonVideoView;
        this.activityVideoView = activityVideoView;
        this.loadingView = loadingView;
        this.webView = null;
        this.isVideoFullscreen = false;
    }

    /**
     * Public constructor
     *
     * @param activityNonVideoView A View representing all the normal, non-video elements in the activity's layout. Cannot be <code>null</code>.
     * @param activityVideoView    A ViewGroup that will be used to display the video. Cannot be <code>null</code>.
     * @param loadingView          A View to be shown while the video is loading (typically a progress bar). Will be shown and hidden as needed. Can be <code>null</code>.
     * @param webView              The owner VideoEnabledWebView. Passing it will enable the VideoEnabledWebChromeClient to detect the HTML5 video ended event and exit full-screen.
     *                             Note: The web page must only contain one video tag in order for the HTML5 video ended event to work.
     */
    public VideoEnabledWebChromeClient(View activityNonVideoView, ViewGroup activityVideoView, View loadingView,
                                       VideoEnabledWebView webView)
    {
        this.activityNonVideoView = activityNonVideoView;
        this.activityVideoView = activityVideoView;
        this.loadingView = loadingView;
        this.webView = webView;
        this.isVideoFullscreen = false;
    }

    /**
     * Indicates if the video is being displayed using a custom view (typically full-screen)
     *
     * @return true it the video is being displayed using a custom view (typically full-screen)
     */
    public boolean isVideoFullscreen()
    {
        return isVideoFullscreen;
    }

    /**
     * Set a callback that will be fired when the video starts or finishes displaying using a custom view (typically full-screen)
     *
     * @param callback A VideoEnabledWebChromeClient.ToggledFullscreenCallback callback
     */
    public void setOnToggledFullscreen(ToggledFullscreenCallback callback)
    {
        this.toggledFullscreenCallback = callback;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback)
    {
        // Only a FrameLayout is taken over. Any other view is ignored: its callback is not kept
        // and the full-screen state does not change.
        if (view instanceof FrameLayout)
        {
            // A video wants to be shown
            FrameLayout frameLayout = (FrameLayout) view;
            // Read before the frame is re-parented below, because the focused child decides how
            // the end of playback is detected.
            View focusedChild = frameLayout.getFocusedChild();

            // Save video related variables
            this.isVideoFullscreen = true;
            this.videoViewContainer = frameLayout;
            this.videoViewCallback = callback;

            // Hide the non-video view, add the video view, and show it
            activityNonVideoView.setVisibility(View.INVISIBLE);
            // The non-video view is made INVISIBLE rather than GONE, so it keeps its layout size
            // while this frame fills the video container.
            activityVideoView.addView(videoViewContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            activityVideoView.setVisibility(View.VISIBLE);

            if (focusedChild instanceof VideoView)
            {
                // Handle videos having a VideoView as the focused child in their view hierarchy
                VideoView videoView = (VideoView) focusedChild;
                // Prepared hides the loading view. Completion leaves full-screen, and so do
                // errors, because onError returns false.
                videoView.setOnPreparedListener(this);
                videoView.setOnCompletionListener(this);
                videoView.setOnErrorListener(this);
            }
            else
            {
                // Other videos will have a custom view other than a VideoView as the focused child in their view hierarchy

                if (this.webView != null && this.webView.getSettings().getJavaScriptEnabled() && focusedChild instanceof SurfaceView)
                {
                    // Handle HTML5 video ended event only if the class was instantiated with a webView parameter and JavaScript support is enabled
                    String js = "javascript:";
                    // A repeated var declaration keeps the existing value, so
                    // _ytrp_html5_video_last survives later injections on the same page. This
                    // means the 'ended' listener is added only once per video element. Only the
                    // first video element on the page is watched.
                    js += "var _ytrp_html5_video_last;";
                    js += "var _ytrp_html5_video = document.getElementsByTagName('video')[0];";
                    js += "if (_ytrp_html5_video != undefined && _ytrp_html5_video != _ytrp_html5_video_last) {";
                    {
                        js += "_ytrp_html5_video_last = _ytrp_html5_video;";
                        js += "function _ytrp_html5_video_ended() {";
                        {
                            js += "_VideoEnabledWebView.notifyVideoEnd();"; // Must match Javascript interface method of VideoEnabledWebView
                        }
                        js += "}";
                        js += "_ytrp_html5_video.addEventListener('ended', _ytrp_html5_video_ended);";
                    }
                    js += "}";

                    // Runs the script in the current page through the javascript: scheme.
                    webView.loadUrl(js);
                }
            }

            // Fired after the state above is set.
            if (this.toggledFullscreenCallback != null)
            {
                this.toggledFullscreenCallback.toggledFullscreen(true);
            }
        }
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback)
    {
        // requestedOrientation is ignored, and the view is shown the same way as in the
        // two-argument form.
        onShowCustomView(view, callback);
    }

    @Override
    public void onHideCustomView()
    {
        // Does nothing unless a custom view is showing, so a second call (for example back press
        // followed by completion) has no effect.
        if (this.isVideoFullscreen)
        {
            // Hide the video view, remove it, and show the non-video view
            activityVideoView.setVisibility(View.INVISIBLE);
            activityVideoView.removeView(videoViewContainer);
            activityNonVideoView.setVisibility(View.VISIBLE);

            // Call back, except for chromium callbacks
            if (this.videoViewCallback != null && !this.videoViewCallback.getClass().getName().contains(".chromium."))
            {
                // Callbacks whose class name contains ".chromium." are never told the view was
                // hidden; all other callbacks are.
                this.videoViewCallback.onCustomViewHidden();
            }

            // Reset video related variables
            this.isVideoFullscreen = false;
            // Cleared before the toggle callback runs, so the listener sees the non-full-screen
            // state.
            this.videoViewContainer = null;
            this.videoViewCallback = null;

            if (this.toggledFullscreenCallback != null)
            {
                this.toggledFullscreenCallback.toggledFullscreen(false);
            }
        }
    }

    @Override
    public View getVideoLoadingProgressView()
    {
        if (this.loadingView != null)
        {
            // Shown each time the platform asks for it. Only onPrepared hides it again, and
            // onPrepared is reached only on the VideoView path.
            loadingView.setVisibility(View.VISIBLE);
            return this.loadingView;
        }
        else
        {
            return super.getVideoLoadingProgressView();
        }
    }

    /**
     * Notifies the class that the back key has been pressed by the user.
     * This must be called from the Activity's onBackPressed(), and if it returns false, the activity itself should handle it. Otherwise don't do anything.
     *
     * @return Returns true if the event was handled, and false if was not (video view is not visible)
     */
    public boolean onBackPressed()
    {
        if (this.isVideoFullscreen)
        {
            // Restores the non-video view and reports false to the toggle callback.
            this.onHideCustomView();
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        Logger.eLog("", "");
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        onHideCustomView();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false makes MediaPlayer call onCompletion, so an error also leaves
        // full-screen.
        return false;
    }

    /**
     * Callback called when the video view is toggled to full-screen or non-full-screen
     */
    public interface ToggledFullscreenCallback
    {
        /**
         * @param fullscreen Indicates if the video view is now full-screen or not
         */
        void toggledFullscreen(boolean fullscreen);
    }
}
