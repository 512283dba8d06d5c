// Stand-in for the VK Android SDK class com.vk.api.sdk.internal.ApiCommand, not served here: a call
// that VK.execute runs on a background thread.
package com.vk.api.sdk.internal;

import com.vk.api.sdk.VKApiManager;
import com.vk.api.sdk.exceptions.VKApiException;

import java.io.IOException;

public abstract class ApiCommand<T> {

    /** Runs the command; called by VK.execute off the main thread. */
    public final T execute(VKApiManager manager) throws InterruptedException, IOException, VKApiException {
        return onExecute(manager);
    }

    protected abstract T onExecute(VKApiManager manager) throws InterruptedException, IOException, VKApiException;
}
