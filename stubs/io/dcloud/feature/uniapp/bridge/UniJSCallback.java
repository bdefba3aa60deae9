// Stand-in for the uni-app runtime (the host program, not served): a page's JavaScript callback.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
