// Stand-in for the VK Android SDK class com.vk.api.sdk.exceptions.VKApiIllegalResponseException, not
// served here: a reply that could not be read.
package com.vk.api.sdk.exceptions;

public class VKApiIllegalResponseException extends VKApiException {

    public VKApiIllegalResponseException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }
}
