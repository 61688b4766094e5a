package com.bradanor.mobilemet.views.video;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * A WebView that lets its {@link VideoEnabledWebChromeClient} leave full-screen when the page's
 * HTML5 video ends: the client's script calls _VideoEnabledWebView.notifyVideoEnd().
 */
public class VideoEnabledWebView extends WebView
{
    public class VideoEndInterface
    {
        @JavascriptInterface
        public void notifyVideoEnd()
        {
            // Called on the JavaScript thread; the views are changed on the UI thread.
            post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (videoEnabledWebChromeClient != null)
                        videoEnabledWebChromeClient.onHideCustomView();
                }
            });
        }
    }

    private VideoEnabledWebChromeClient videoEnabledWebChromeClient;

    public VideoEnabledWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        addJavascriptInterface(new VideoEndInterface(), "_VideoEnabledWebView");
    }

    @Override
    public void setWebChromeClient(WebChromeClient client)
    {
        videoEnabledWebChromeClient = client instanceof VideoEnabledWebChromeClient ? (VideoEnabledWebChromeClient) client : null;
        super.setWebChromeClient(client);
    }
}
