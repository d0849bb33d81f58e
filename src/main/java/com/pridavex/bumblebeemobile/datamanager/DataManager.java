package com.pridavex.bumblebeemobile.datamanager;

import android.content.Context;
import android.content.SharedPreferences;

import com.pridavex.bumblebeemobile.App;
import com.pridavex.library.modules.bumblebee.model.BumbleBeeMeasures;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the signed-in user's data (user and admin tokens with their expiry dates in seconds since
 * the epoch, user id and name) in the app's shared preferences, so they outlast a restart, and
 * the measures downloaded from the current device in memory.
 */
public class DataManager {

    /**
     * EPC under which this app sends measures to the platform as their gateway.
     */
    public static final String LOCAL_EPC = "BumbleBeeMobile";

    /**
     * Time in ms of the tap that opened a device page; 0 once the waiting page has used it.
     */
    public static long scanStartTime = 0;

    /**
     * While true, the next scan that finds the current device connects to it.
     */
    public static boolean connectBumbleBeeOnScan = false;

    private static final String PREFERENCES_NAME = "bumblebee_user";
    private static final String KEY_USER_ACCESS_TOKEN = "user_access_token";
    private static final String KEY_USER_EXPIRED_DATE = "user_expired_date";
    private static final String KEY_ADMIN_ACCESS_TOKEN = "admin_access_token";
    private static final String KEY_ADMIN_EXPIRED_DATE = "admin_expired_date";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USER_NAME = "user_name";

    private static DataManager _instance = null;

    /**
     * Measures read from the device memory by the last download.
     */
    private final List<BumbleBeeMeasures> measures = new ArrayList<>();

    private DataManager() {
    }

    public synchronized static DataManager newInstance() {
        if (_instance == null) {
            _instance = new DataManager();
        }
        return _instance;
    }

    private SharedPreferences getPreferences() {
        return App.getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    // User

    public void storeUserAccessToken(String token) {
        getPreferences().edit().putString(KEY_USER_ACCESS_TOKEN, token).apply();
    }

    public String getUserAccessToken() {
        return getPreferences().getString(KEY_USER_ACCESS_TOKEN, null);
    }

    public void storeUserExpiredDate(long expiredDate) {
        getPreferences().edit().putLong(KEY_USER_EXPIRED_DATE, expiredDate).apply();
    }

    public void storeUserId(String userId) {
        getPreferences().edit().putString(KEY_USER_ID, userId).apply();
    }

    public String getUserId() {
        return getPreferences().getString(KEY_USER_ID, null);
    }

    public void storeUserName(String userName) {
        getPreferences().edit().putString(KEY_USER_NAME, userName).apply();
    }

    public String getUserName() {
        return getPreferences().getString(KEY_USER_NAME, null);
    }

    // Admin

    public void storeAdminAccessToken(String token) {
        getPreferences().edit().putString(KEY_ADMIN_ACCESS_TOKEN, token).apply();
    }

    public String getAdminAccessToken() {
        return getPreferences().getString(KEY_ADMIN_ACCESS_TOKEN, null);
    }

    public void storeAdminExpiredDate(long expiredDate) {
        getPreferences().edit().putLong(KEY_ADMIN_EXPIRED_DATE, expiredDate).apply();
    }

    public long getAdminExpiredDate() {
        return getPreferences().getLong(KEY_ADMIN_EXPIRED_DATE, 0);
    }

    // Measures

    public List<BumbleBeeMeasures> getMeasures() {
        return measures;
    }

    public void addMeasure(BumbleBeeMeasures measure) {
        measures.add(measure);
    }

    public void clearMeasures() {
        measures.clear();
    }
}
