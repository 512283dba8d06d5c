// Stand-in for the VK Android SDK class com.vk.api.sdk.auth.VKAuthenticationResult, not served here:
// the answer of VK.login, Success with a token or Failed.
package com.vk.api.sdk.auth;

public abstract class VKAuthenticationResult {

    private VKAuthenticationResult() {
    }

    public static final class Success extends VKAuthenticationResult {
        private final VKAccessToken mToken;

        public Success(VKAccessToken token) {
            mToken = token;
        }

        public VKAccessToken getToken() {
            return mToken;
        }
    }

    public static final class Failed extends VKAuthenticationResult {
        public Failed() {
        }
    }
}
