/*
 * Wraps one private SharedPreferences file holding setup state, app version, login credentials,
 * member number, session id, registration id and a device id. Each getter returns a default when
 * its key is absent. Each setter writes through apply, so the value is visible in memory at once
 * and written to disk in the background.
 */
package com.quamelia.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class AppPreferences {

    private final SharedPreferences preferences;

    public AppPreferences(Context context) {
        preferences = context.getSharedPreferences("app", Context.MODE_PRIVATE);
    }

    public boolean isSetupDone() {
        return preferences.getBoolean("setupDone", false);
    }

    public void setSetupDone() {
        preferences.edit().putBoolean("setupDone", true).apply();
    }

    public String getAppVersion() {
        // "0" until a home page has been stored for the first time.
        return preferences.getString("appVersion", "0");
    }

    public void setAppVersion(String appVersion) {
        preferences.edit().putString("appVersion", appVersion).apply();
    }

    public String getUsername() {
        // null means no login is stored; removeLoginCredential returns this to null.
        return preferences.getString("username", null);
    }

    public String getPassword() {
        return preferences.getString("password", null);
    }

    public void updateUsernamePassword(String username, String password) {
        // Both values are written in one edit, so they change together.
        preferences.edit().putString("username", username).putString("password", password).apply();
    }

    public void removeLoginCredential() {
        preferences.edit().remove("username").remove("password").apply();
    }

    public String getMemberNumber() {
        return preferences.getString("memberNumber", null);
    }

    public void setMemberNumber(String memberNumber) {
        preferences.edit().putString("memberNumber", memberNumber).apply();
    }

    public String getSID() {
        return preferences.getString("SID", null);
    }

    public void setSID(String sid) {
        preferences.edit().putString("SID", sid).apply();
    }

    public String getRegId() {
        return preferences.getString("regId", null);
    }

    public void setRegId(String regId) {
        preferences.edit().putString("regId", regId).apply();
    }

    /**
     * Registration is inferred only from a stored regId; there is no separate flag.
     */
    public boolean isDeviceRegistered() {
        return getRegId() != null;
    }

    public String getDeviceId() {
        // The id is generated on the first call and kept from then on. apply updates memory
        // immediately, so the read below returns the new value.
        if (!preferences.contains("deviceId")) {
            preferences.edit().putString("deviceId", UUID.randomUUID().toString()).apply();
        }
        return preferences.getString("deviceId", null);
    }
}
