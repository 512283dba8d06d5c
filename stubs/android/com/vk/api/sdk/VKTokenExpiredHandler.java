// Stand-in for the VK Android SDK interface com.vk.api.sdk.VKTokenExpiredHandler, not served here:
// told when the API refuses the access token (error 5).
package com.vk.api.sdk;

public interface VKTokenExpiredHandler {
    void onTokenExpired();
}
