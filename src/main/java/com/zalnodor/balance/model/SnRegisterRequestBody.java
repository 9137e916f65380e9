package com.zalnodor.balance.model;

/**
 * The JSON body of the API's third-party sign-in calls.
 */
public class SnRegisterRequestBody {
    /**
     * The field names are the JSON keys, so renaming a field changes the body sent.
     */
    private final String token;
    private final String deviceId;

    public SnRegisterRequestBody(String token, String deviceId) {
        this.token = token;
        this.deviceId = deviceId;
    }
}
