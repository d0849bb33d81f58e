/*
 * Sends a password-grant form POST and, on a 2xx reply, parses the token JSON and stores the token
 * and an absolute expiry in DataManager. The base class calls handleResponse before
 * onTaskCompleted, so a delegate can read the new token from DataManager inside onTaskCompleted.
 */
package com.pridavex.bumblebeemobile.services;

import com.pridavex.bumblebeemobile.datamanager.DataManager;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gets the admin access token (password grant of the admin account) and stores it with its
 * expiry date, in seconds since the epoch, in DataManager.
 */
public class AuthService extends AbstractOkHttpService {

    private static final Logger logger = LoggerFactory.getLogger(AuthService.class);

    private static final String CLIENT_ID = "YOUR_CLIENT_ID";
    private static final String ADMIN_USERNAME = "admin@vendor.example";
    private static final String ADMIN_PASSWORD = "YOUR_ADMIN_PASSWORD";

    private static final DataManager dataManager = DataManager.newInstance();

    public AuthService(TaskDelegate delegate) {
        super(delegate);
    }

    @Override
    public String getURL() {
        return "https://oauth.vendor.example/oauth/token";
    }

    @Override
    public Headers getHeaders() {
        // This Content-Type matches the form-encoded body that getBody builds.
        return new Headers.Builder().add("Content-Type", "application/x-www-form-urlencoded").add("Accept", "application/json").build();
    }

    @Override
    public RequestBody getBody() {
        // FormBody URL-encodes each name and value.
        return new FormBody.Builder()
                .add("grant_type", "password")
                .add("client_id", CLIENT_ID)
                .add("username", ADMIN_USERNAME)
                .add("password", ADMIN_PASSWORD)
                .build();
    }

    @Override
    public void handleResponse(ResponseBody response) throws IOException, JSONException {
        // The token is stored before expires_in is read, so a reply without expires_in keeps the
        // new token with the old expiry and is reported as a failure.
        JSONObject json = new JSONObject(response.string());
        dataManager.storeAdminAccessToken(json.getString("access_token"));
        // Milliseconds become whole seconds, truncated, to match the expires_in unit.
        long current = System.currentTimeMillis() / 1000;
        // Turns the relative lifetime into an absolute time: now 1000 s with expires_in 3600
        // stores 4600.
        dataManager.storeAdminExpiredDate(json.getLong("expires_in") + current);
        logger.debug("Admin token stored, expires in {} s", json.getLong("expires_in"));
    }
}
