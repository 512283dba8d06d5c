// Stand-in for the VK Android SDK class com.vk.api.sdk.exceptions.VKApiException, not served here:
// the base of the errors a VK call reports.
package com.vk.api.sdk.exceptions;

public class VKApiException extends Exception {

    public VKApiException(String message) {
        super(message);
    }

    public VKApiException(String message, Throwable cause) {
        super(message, cause);
    }
}
