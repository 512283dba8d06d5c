// Stand-in for the VK Android SDK class com.vk.api.sdk.requests.VKRequest, not served here: one VK API
// method call with its parameters.
package com.vk.api.sdk.requests;

import com.vk.api.sdk.VKApiManager;
import com.vk.api.sdk.exceptions.VKApiException;
import com.vk.api.sdk.exceptions.VKApiIllegalResponseException;
import com.vk.api.sdk.internal.ApiCommand;

import org.json.JSONObject;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Calls the method with its params and the API version "v"; parse gets the whole JSON reply,
 * whose result is under "response".
 */
public abstract class VKRequest<T> extends ApiCommand<T> {

    private final String mMethod;
    private final Map<String, String> mParams = new LinkedHashMap<>();

    public VKRequest(String method, String apiVersion) {
        mMethod = method;
        mParams.put("v", apiVersion);
    }

    public VKRequest<T> addParam(String name, String value) {
        if (value != null)
            mParams.put(name, value);
        return this;
    }

    public VKRequest<T> addParam(String name, int value) {
        mParams.put(name, Integer.toString(value));
        return this;
    }

    public VKRequest<T> addParam(String name, long value) {
        mParams.put(name, Long.toString(value));
        return this;
    }

    @Override
    protected T onExecute(VKApiManager manager) throws InterruptedException, IOException, VKApiException {
        JSONObject reply = manager.callMethod(mMethod, mParams);
        try {
            return parse(reply);
        } catch (VKApiException e) {
            throw e;
        } catch (Exception e) {
            throw new VKApiIllegalResponseException(e);
        }
    }

    public abstract T parse(JSONObject responseJson) throws Exception;
}
