package com.sybemex.forecastsdk.ui.ads;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * One ad unit (argument "unit") on a forecast page. "forceBanner" asks for a banner instead of the
 * medium rectangle the page's ad slots otherwise take.
 */
public class AdFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        AdSize adSize = args.getBoolean("forceBanner") ? AdSize.BANNER : AdSize.MEDIUM_RECTANGLE;

        FrameLayout layout = new FrameLayout(getActivity());
        AdView adView = new AdView(getActivity());
        adView.setAdSize(adSize);
        adView.setAdUnitId(args.getString("unit"));
        layout.addView(adView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER_HORIZONTAL));

        adView.loadAd(new AdRequest.Builder().build());
        return layout;
    }
}
