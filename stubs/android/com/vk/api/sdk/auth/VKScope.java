// Stand-in for the VK Android SDK enum com.vk.api.sdk.auth.VKScope, not served here: access rights
// asked for at sign-in.
package com.vk.api.sdk.auth;

public enum VKScope {
    PHOTOS,
    OFFLINE
}
