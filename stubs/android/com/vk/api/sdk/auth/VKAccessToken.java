// Stand-in for the VK Android SDK class com.vk.api.sdk.auth.VKAccessToken, not served here: the token a
// sign-in gives.
package com.vk.api.sdk.auth;

public class VKAccessToken {

    private final String mAccessToken;

    public VKAccessToken(String accessToken) {
        mAccessToken = accessToken;
    }

    public String getAccessToken() {
        return mAccessToken;
    }
}
