/*
 * Stand-in for the uni-app runtime (not served by any registry): the JavaScript callback a module
 * method receives; invoke hands data back to the script.
 */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
