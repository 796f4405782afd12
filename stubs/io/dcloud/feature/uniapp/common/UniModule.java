/*
 * Stand-in for the uni-app runtime (not served by any registry): the base class of a native
 * module; the host sets the instance it belongs to before calling the module's methods.
 */
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;
}
