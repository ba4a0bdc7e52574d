/*
 * Stores login credentials, tokens, vehicle details, the last position and speed, a timeout and a
 * remote log level as key-value pairs in one private SharedPreferences file named after the app
 * package. Every accessor is static and reaches that file through getSharedPreferences, so values
 * outlive restarts and are shared by all callers. No call order is needed, and a getter for a key
 * never set returns its own fixed default.
 */
package gr.norveto.totalschooldevelopmentdriver.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import gr.norveto.totalschooldevelopmentdriver.TotalSchoolDevelopmentDriver;

public class GlobalSettings {
    /**
     * Looked up again on each call through the application's master context, so any class can use
     * these accessors without passing in a Context.
     */
    private static SharedPreferences getSharedPreferences() {
        return TotalSchoolDevelopmentDriver.getMasterContext().getSharedPreferences(
                TotalSchoolDevelopmentDriver.getMasterContext().getPackageName(), Context.MODE_PRIVATE);
    }

    public static String getEmail() {
        return getSharedPreferences().getString("email", "");
    }

    public static void setEmail(String newEmail) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString("email", newEmail);
        // commit writes to disk synchronously before returning, unlike the apply calls in most
        // setters below; its boolean success result is discarded here.
        editor.commit();
    }

    public static String getPassword() {
        return getSharedPreferences().getString("password", "");
    }

    public static void setPassword(String newPassword) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString("password", newPassword);
        editor.commit();
    }

    public static String getAuthKey() {
        return getSharedPreferences().getString("auth_key", "");
    }

    public static void setAuthKey(String newAuthKey) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString("auth_key", newAuthKey);
        // apply updates the in-memory values at once, so a following getAuthKey already sees the
        // new key, while the disk write happens in the background.
        editor.apply();
    }

    /**
     * Coordinates are kept as strings, so callers format and parse them; an unset value reads as
     * the empty string.
     */
    public static String getLatitude() {
        return getSharedPreferences().getString("latitude", "");
    }

    public static void setLatitude(String latitude) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString("latitude", latitude);
        editor.apply();
    }

    public static String getLongitude() {
        return getSharedPreferences().getString("longitude", "");
    }

    public static void setLongitude(String longitude) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString("longitude", longitude);
        editor.apply();
    }

    /**
     * This key must only ever be written with putFloat, since reading a value of another type
     * through getFloat throws.
     */
    public static float getSpeed() {
        return getSharedPreferences().getFloat("speed", 0.0f);
    }

    public static void setSpeed(float speed) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putFloat("speed", speed);
        editor.apply();
    }

    public static String getVehicleId() {
        return getSharedPreferences().getString("vehicle_id", "");
    }

    public static void setVehicleId(String vehicle_id) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString("vehicle_id", vehicle_id);
        editor.apply();
    }

    public static String getLicensePlate() {
        // Defaults to a dash rather than an empty string, as the bus number does, so an unset
        // value can be shown as it is.
        return getSharedPreferences().getString("license_plate", "-");
    }

    public static void setLicensePlate(String licensePlate) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString("license_plate", licensePlate);
        editor.apply();
    }

    public static String getBusNumber() {
        return getSharedPreferences().getString("bus_number", "-");
    }

    public static void setBusNumber(String busNumber) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString("bus_number", busNumber);
        editor.apply();
    }

    public static String getRefreshToken() {
        return getSharedPreferences().getString("refreshToken", "");
    }

    public static void setRefreshToken(String refreshToken) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString("refreshToken", refreshToken);
        editor.apply();
    }

    public static int getTimeout() {
        // Returns 30 until a value is stored; the setter's parameter name gives the unit as
        // seconds.
        return  getSharedPreferences().getInt("timeout", 30);
    }

    public static void setTimeout(int timeoutSeconds) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt("timeout", timeoutSeconds);
        editor.apply();
    }

    public static int getRemoteLogLevel() {
        // Returns 2 until a level is stored.
        return  getSharedPreferences().getInt("remote_log_level", 2);
    }

    public static void setRemoteLogLevel(int logLevel) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt("remote_log_level", logLevel);
        editor.apply();
    }
}
