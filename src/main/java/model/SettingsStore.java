/*
 * Keeps the welcome message found in the settings object of a registration response, and returns
 * it by key.
 */
package model;

import org.json.JSONObject;

import com.mitanix.dimelosdk.main.SdkSession;

import persistence.Storage;

/**
 * Settings the service sends at registration.
 */
public class SettingsStore {
    private final Storage storage;

    public SettingsStore(Storage storage) {
        this.storage = storage;
    }

    public String getWelcomeMessage() {
        return storage.getString("welcomeMessage");
    }

    public void apply(JSONObject response, SdkSession.StatusCallback callback) {
        JSONObject settings = response.optJSONObject("settings");
        // A response without settings keeps the previous message. Settings without welcomeMessage
        // clear it, because a null value removes the key.
        if (settings != null) {
            storage.putString("welcomeMessage", settings.optString("welcomeMessage", null));
        }
    }

    public void clear() {
        storage.putString("welcomeMessage", null);
    }
}
