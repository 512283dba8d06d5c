// Stand-in for the VK Android SDK interface com.vk.api.sdk.VKApiCallback, not served here: the result
// of VK.execute, called on the main thread.
package com.vk.api.sdk;

public interface VKApiCallback<T> {
    void success(T result);
    void fail(Exception error);
}
