/*
 * Wraps one private SharedPreferences file of string values. It also creates a random device id on
 * first request, which stays until reset.
 */
package persistence;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Local key-value persistence of the SDK, in its own shared preferences.
 */
public class Storage {
    private final SharedPreferences preferences;

    public Storage(Context context) {
        preferences = context.getSharedPreferences("mitanix_storage", Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public void putString(String key, String value) {
        // apply writes asynchronously. A null value removes the key.
        preferences.edit().putString(key, value).apply();
    }

    public String getDeviceId() {
        String deviceId = getString("deviceId");
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            putString("deviceId", deviceId);
        }
        return deviceId;
    }

    public void reset() {
        // Clears every key, deviceId included, so the next getDeviceId call generates a new id.
        preferences.edit().clear().apply();
    }
}
