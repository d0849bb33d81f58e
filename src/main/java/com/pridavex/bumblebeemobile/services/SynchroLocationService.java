/*
 * POSTs a JSON object with latitude and longitude to the location endpoint of the identifier that
 * GetDeviceService set. Success needs only a 2xx status: handleResponse does not read the reply,
 * and the base class closes it.
 */
package com.pridavex.bumblebeemobile.services;

import com.pridavex.bumblebeemobile.datamanager.DataManager;
import com.pridavex.library.modules.bumblebee.model.BumbleBee;

import java.io.IOException;

import okhttp3.Headers;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends the device's location (latitude and longitude in degrees) to the platform device the
 * identifier names.
 */
public class SynchroLocationService extends AbstractOkHttpService {

    private static final Logger logger = LoggerFactory.getLogger(SynchroLocationService.class);

    private static final DataManager dataManager = DataManager.newInstance();
    private final BumbleBee currentBumbleBee;

    public SynchroLocationService(TaskDelegate delegate, BumbleBee bumbleBee) {
        super(delegate);
        this.currentBumbleBee = bumbleBee;
    }

    @Override
    public String getURL() {
        return "https://api.vendor.example/api/v1/devices/" + currentBumbleBee.getIdentifier() + "/location";
    }

    @Override
    public Headers getHeaders() {
        String authorization = "Bearer " + dataManager.getAdminAccessToken();
        return new Headers.Builder().add("Content-Type", "application/json;charset=UTF-8").add("Accept", "application/json").add("Authorization", authorization).build();
    }

    @Override
    public RequestBody getBody() {
        JSONObject body = new JSONObject();
        try {
            // put rejects non-finite numbers with a JSONException. The catch below lets the
            // request go on with only the fields added before the failure, e.g. a NaN latitude
            // leaves the body as {}.
            body.put("latitude", currentBumbleBee.getLatitude());
            body.put("longitude", currentBumbleBee.getLongitude());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The body uses the base class's JSON media type, UTF-8.
        return RequestBody.create(JSON, body.toString());
    }

    @Override
    public void handleResponse(ResponseBody response) throws IOException, JSONException {
        // The reply body is left unread.
        logger.debug("Location of {} sent to platform.", currentBumbleBee.getIdentifier());
    }
}
