package dev.shark.dvpn.network;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpResponseWrapper {

    private final boolean success;
    private final String response;

    /**
     * success is true for an HTTP 200 answer; response is its body, or the error's text.
     */
    public HttpResponseWrapper(boolean success, String response) {
        this.success = success;
        this.response = response;
    }

    public boolean isAPIResponseSuccess() {
        return success;
    }

    public String getHTTPResponse() {
        return response;
    }

    public JSONObject getJSONResponse() throws JSONException {
        return new JSONObject(response);
    }
}
