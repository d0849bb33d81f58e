/*
 * Sends BumbleBee measurements to a fixed ingest URL by supplying the URL, headers and JSON body
 * that AbstractOkHttpService asks for. It is built with either one ready JSON record or a list of
 * BumbleBeeMeasures, and getBody uses the record if one was given, otherwise the list. Both
 * builders produce a header object plus a data array with one device object. That object's values
 * map each measure's timestamp to the rest of the measure, after checkBumblebeeType adds a
 * type-named copy of the raw value. The response content is not read.
 */
package com.pridavex.bumblebeemobile.services;

import com.pridavex.bumblebeemobile.datamanager.DataManager;
import com.pridavex.library.modules.bumblebee.model.BumbleBee;
import com.pridavex.library.modules.bumblebee.model.BumbleBeeMeasures;

import java.io.IOException;
import java.util.List;

import okhttp3.Headers;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SynchroRecordService extends AbstractOkHttpService {

    private static final Logger logger = LoggerFactory.getLogger(SynchroRecordService.class);

    /**
     * Query parameter names and value joined by getURL; the gateway EPC value comes from
     * DataManager.LOCAL_EPC, which each body header also carries.
     */
    private static final String VERSION_PARAM = "version";
    private static final String GATEWAY_EPC_PARAM = "gatewayEPC";
    private static final String VERSION_PARAM_VALUE = "1.0";

    public static final int MAX_UPLOAD_DATA_SIZE = 10;
    private static final DataManager dataManager = DataManager.newInstance();
    /**
     * Only one of payload and measures is set, depending on the constructor; the other stays null
     * and getBody tests payload first.
     */
    private JSONObject payload;
    private List<BumbleBeeMeasures> measures;
    private final BumbleBee currentBumbleBee;

    /**
     * The given payload object itself is changed when the body is built: its timestamp field is
     * removed and a type-named value field may be added.
     */
    public SynchroRecordService(TaskDelegate delegate, BumbleBee bumbleBee, JSONObject payload) {
        super(delegate);
        this.payload = payload;
        this.currentBumbleBee = bumbleBee;
    }

    public SynchroRecordService(TaskDelegate delegate, BumbleBee bumbleBee, List<BumbleBeeMeasures> records) {
        super(delegate);
        this.measures = records;
        this.currentBumbleBee = bumbleBee;
    }

    @Override
    public String getURL() {
        return "https://ingest.example/jsonMessage?" + GATEWAY_EPC_PARAM + "=" + DataManager.LOCAL_EPC + "&" + VERSION_PARAM + "=" + VERSION_PARAM_VALUE;
    }

    @Override
    public Headers getHeaders() {
        // The admin token is read on every call, so a token updated in DataManager is used by the
        // next request.
        String authorization = "Bearer " + dataManager.getAdminAccessToken();
        return new Headers.Builder().add("Content-Type", "application/json;charset=UTF-8").add("Accept", "application/json").add("Authorization", authorization).build();
    }

    @Override
    public RequestBody getBody() {
        // An empty list leaves the body as {}, and the size check also keeps createJSONSBody from
        // reading element 0 of an empty list.
        String jsonBody = new JSONObject().toString();
        if (payload != null) {
            jsonBody = createJSONBody(payload).toString();
        } else {
            if (measures.size() != 0){
                logger.info("Measures size: {}", measures.size());
                jsonBody = createJSONSBody(measures).toString();
            }
        }
        return RequestBody.create(JSON, jsonBody);
    }

    private JSONObject createJSONSBody(List<BumbleBeeMeasures> records) {
        JSONObject body = new JSONObject();
        JSONArray data = new JSONArray();
        try {
            String id;
            // The header id is the first record's id, or "1" when that id is -1; records with ids
            // 42 and 43 give id "42".
            if (records.get(0).getId() != -1)
                id = String.valueOf(records.get(0).getId());
            else
                id = "1";
            JSONObject header = new JSONObject();
            header.put("id", id);
            header.put("timestamp", System.currentTimeMillis());
            header.put("gatewayEPC", DataManager.LOCAL_EPC);
            header.put("configVersion", "1");

            JSONObject values = new JSONObject();

            // Each measure's own timestamp is moved out of its JSON and used as its key in values;
            // two measures with the same timestamp leave only the later one, since put replaces
            // the earlier entry.
            for (BumbleBeeMeasures measure : records) {
                JSONObject json = measure.toJSON();

                String timestamp = json.get("timestamp").toString();
                json.remove("timestamp");
                checkBumblebeeType(json);
                values.put(timestamp, json);
            }
            JSONObject deviceObj = new JSONObject();
            deviceObj.put("epc", currentBumbleBee.getSerial());
            deviceObj.put("cls", "pridavex_device@125");
            deviceObj.put("values", values);
            data.put(deviceObj);

            body.put("header", header);
            body.put("data", data);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        logger.info("===> JSON records to synchro: \n{}", body.toString());
        return body;
    }
    /**
     * Generate JSON request body
     * @return JSONObject instance
     */
    private JSONObject createJSONBody(JSONObject record) {
        JSONObject body = new JSONObject();
        JSONArray data = new JSONArray();
        try {
            String id;
            if (record.has("reccordindex"))
                id = record.getString("reccordindex");
            else
                id = "1";
            JSONObject header = new JSONObject();
            header.put("id", id);
            header.put("timestamp", System.currentTimeMillis());
            header.put("gatewayEPC", DataManager.LOCAL_EPC);
            header.put("configVersion", "1");

            JSONObject values = new JSONObject();
            String timestamp = record.get("timestamp").toString();
            record.remove("timestamp");
            checkBumblebeeType(record);
            values.put(timestamp, record);

            JSONObject deviceObj = new JSONObject();
            deviceObj.put("epc", currentBumbleBee.getSerial());
            deviceObj.put("cls", "pridavex_device@125");
            deviceObj.put("values", values);
            data.put(deviceObj);

            body.put("header", header);
            body.put("data", data);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        logger.debug("JSON body: \n{}", body.toString());
        return body;
    }

    /**
     * Copy the raw value into a field named after the current bumblebee type
     * @param record raw BumbleBee measures record
     * @throws JSONException if the record lacks the expected fields
     */
    private void checkBumblebeeType(JSONObject record) throws JSONException {
        // Only records whose device_type is "0" change: for a Temperature BumbleBee,
        // {device_type:"0", value:"21.5"} gains temperature:"21.5"; other types leave the record
        // as is. A missing device_type throws, as does a missing value when the type is "0".
        String type = record.getString("device_type");
        if (type.equals("0")) {
            String value = record.getString("value");
            if (currentBumbleBee.getBumblebeeType().equals("Temperature")) {
                record.put("temperature", value);
            } else if (currentBumbleBee.getBumblebeeType().equals("Pressure")) {
                record.put("pressure", value);
            }
        }
    }

    @Override
    public void handleResponse(ResponseBody response) throws IOException, JSONException {
        // The reply content is ignored; reaching this method only logs that the measures were
        // sent.
        logger.debug("BumbleBee measurements data already sent to platform.");
    }
}
