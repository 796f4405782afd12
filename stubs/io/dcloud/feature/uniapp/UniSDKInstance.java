/*
 * Stand-in for the uni-app runtime, the host that loads PhoneModule (not served by any registry):
 * the page instance a module belongs to, holding the host's context.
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
