/*
 * POSTs the raw JPEG bytes of the file at the device's photo path as the whole request body. It
 * goes to the photo endpoint of the identifier that GetDeviceService set. The id the platform
 * returns is kept on the same BumbleBee. The identifier and the path are both read when
 * executePOST builds the request.
 */
package com.pridavex.bumblebeemobile.services;

import com.pridavex.bumblebeemobile.datamanager.DataManager;
import com.pridavex.library.modules.bumblebee.model.BumbleBee;

import java.io.File;
import java.io.IOException;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uploads the device's photo (the JPEG file at its photo path) to the platform device the
 * identifier names, and keeps the photo id the platform gives back.
 */
public class SynchroImageService extends AbstractOkHttpService {

    private static final Logger logger = LoggerFactory.getLogger(SynchroImageService.class);

    /**
     * The same type is declared in the header and on the body.
     */
    private static final MediaType JPEG = MediaType.parse("image/jpeg");
    private static final DataManager dataManager = DataManager.newInstance();
    private final BumbleBee currentBumbleBee;

    public SynchroImageService(TaskDelegate delegate, BumbleBee bumbleBee) {
        super(delegate);
        this.currentBumbleBee = bumbleBee;
    }

    @Override
    public String getURL() {
        // The identifier is the one that GetDeviceService's handleResponse set on this BumbleBee.
        return "https://api.vendor.example/api/v1/devices/" + currentBumbleBee.getIdentifier() + "/photo";
    }

    @Override
    public Headers getHeaders() {
        String authorization = "Bearer " + dataManager.getAdminAccessToken();
        return new Headers.Builder().add("Content-Type", "image/jpeg").add("Accept", "application/json").add("Authorization", authorization).build();
    }

    @Override
    public RequestBody getBody() {
        // The file is read only while the request is being sent. A missing file ends as an
        // IOException in onFailure, which the base class reports as NO_INTERNET_CONNECTION (101).
        return RequestBody.create(JPEG, new File(currentBumbleBee.getPhotoPath()));
    }

    @Override
    public void handleResponse(ResponseBody response) throws IOException, JSONException {
        JSONObject json = new JSONObject(response.string());
        // The returned id is kept on the device object, not in DataManager.
        currentBumbleBee.setPhotoId(json.getString("id"));
        logger.debug("Photo of {} uploaded as {}", currentBumbleBee.getIdentifier(), currentBumbleBee.getPhotoId());
    }
}
