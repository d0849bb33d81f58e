/*
 * Sends a GET authorised with the signed-in user's token and, on a 2xx reply, saves the returned
 * id and name in DataManager. Unlike the device tasks, it uses the user token, so the reply
 * describes whoever signed in.
 */
package com.pridavex.bumblebeemobile.services;

import com.pridavex.bumblebeemobile.datamanager.DataManager;

import java.io.IOException;

import okhttp3.Headers;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gets the signed-in user (the owner of the user access token) and stores the user's id and name
 * in DataManager.
 */
public class GetUserService extends AbstractOkHttpService {

    private static final Logger logger = LoggerFactory.getLogger(GetUserService.class);

    private static final DataManager dataManager = DataManager.newInstance();

    public GetUserService(TaskDelegate delegate) {
        super(delegate);
    }

    @Override
    public String getURL() {
        return "https://api.vendor.example/api/v1/users/me";
    }

    @Override
    public Headers getHeaders() {
        // The user token is read when the request is built.
        String authorization = "Bearer " + dataManager.getUserAccessToken();
        return new Headers.Builder().add("Accept", "application/json").add("Authorization", authorization).build();
    }

    @Override
    public RequestBody getBody() {
        // No body: executeGET never calls getBody.
        return null;
    }

    @Override
    public void handleResponse(ResponseBody response) throws IOException, JSONException {
        JSONObject json = new JSONObject(response.string());
        // The id is stored before name is read, so a reply without a name keeps the new id and is
        // reported as a failure.
        dataManager.storeUserId(json.getString("id"));
        dataManager.storeUserName(json.getString("name"));
        logger.debug("User {} stored", json.getString("id"));
    }
}
