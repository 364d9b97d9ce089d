/*
 * Stand-in for the uni-app SDK (not served): the host's instance that a module reaches through
 * mUniSDKInstance; it gives the host's context.
 */
package io.dcloud.feature.uniapp;

import android.content.Context;

public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
