/*
 * Sends a GET, authorised with the stored admin token, that looks a device up by its serial
 * number. On a 2xx reply the JSON fields epc and id are written into the BumbleBee passed in. The
 * photo and location tasks build their URLs from that identifier. The token is read when
 * executeGET builds the request.
 */
package com.pridavex.bumblebeemobile.services;

import com.pridavex.bumblebeemobile.datamanager.DataManager;
import com.pridavex.library.modules.bumblebee.model.BumbleBee;
import com.pridavex.library.utils.CommonUtil;

import java.io.IOException;

import okhttp3.Headers;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Looks the device up on the platform by the serial number it advertises, and keeps the serial
 * (EPC) and identifier the platform knows it by.
 */
public class GetDeviceService extends AbstractOkHttpService {

    private static final Logger logger = LoggerFactory.getLogger(GetDeviceService.class);

    private static final DataManager dataManager = DataManager.newInstance();
    private final BumbleBee currentBumbleBee;

    public GetDeviceService(TaskDelegate delegate, BumbleBee bumbleBee) {
        super(delegate);
        this.currentBumbleBee = bumbleBee;
    }

    @Override
    public String getURL() {
        return "https://api.vendor.example/api/v1/devices?serialNumber=" + CommonUtil.encodeURLString(currentBumbleBee.getSerialNumber());
    }

    @Override
    public Headers getHeaders() {
        // The admin token is read here, when the request is built.
        String authorization = "Bearer " + dataManager.getAdminAccessToken();
        return new Headers.Builder().add("Accept", "application/json").add("Authorization", authorization).build();
    }

    @Override
    public RequestBody getBody() {
        // No body: executeGET never calls getBody.
        return null;
    }

    @Override
    public void handleResponse(ResponseBody response) throws IOException, JSONException {
        // The reply is parsed as one JSON object. The serial is set before id is read, so a reply
        // without id changes the serial but not the identifier, and it is reported as a failure.
        JSONObject json = new JSONObject(response.string());
        currentBumbleBee.setSerial(json.getString("epc"));
        currentBumbleBee.setIdentifier(json.getString("id"));
        logger.debug("Device {} is {} on the platform", currentBumbleBee.getSerialNumber(), currentBumbleBee.getIdentifier());
    }
}
