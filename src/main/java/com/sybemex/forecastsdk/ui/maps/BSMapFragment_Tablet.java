package com.sybemex.forecastsdk.ui.maps;

import com.sybemex.forecastsdk.R;

/**
 * The weather map for tablets: the same map with its controls in a column beside it.
 */
public class BSMapFragment_Tablet extends BSMapFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_bsmap_tablet;
    }
}
