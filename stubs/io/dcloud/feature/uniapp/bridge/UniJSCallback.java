/*
 * Stand-in for the uni-app SDK (not served): the JS callback that a module method receives.
 */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
