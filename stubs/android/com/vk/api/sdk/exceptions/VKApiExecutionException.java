// Stand-in for the VK Android SDK class com.vk.api.sdk.exceptions.VKApiExecutionException, not served
// here: an "error" object in a VK API reply.
package com.vk.api.sdk.exceptions;

public class VKApiExecutionException extends VKApiException {

    /** VK error code 5: the access token is not valid any more. */
    public static final int ERROR_AUTH_FAILED = 5;

    private final int mCode;

    public VKApiExecutionException(int code, String message) {
        super(message);
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }
}
