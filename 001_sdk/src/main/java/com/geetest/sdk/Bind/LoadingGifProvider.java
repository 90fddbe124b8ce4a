/*
 * Returns the resource id of the raw loading animation gt3_loading.
 */
package com.geetest.sdk.Bind;

import com.geetest.sdk.R;

/**
 * Raw resource of the loading animation.
 */
public class LoadingGifProvider {

    public int getResource() {
        return R.raw.gt3_loading;
    }
}
