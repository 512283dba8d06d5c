// Stand-in for the VK Android SDK interface com.vk.api.sdk.VKApiJSONResponseParser, not served here:
// turns a reply into a result.
package com.vk.api.sdk;

import org.json.JSONObject;

public interface VKApiJSONResponseParser<T> {
    T parse(JSONObject response) throws Exception;
}
