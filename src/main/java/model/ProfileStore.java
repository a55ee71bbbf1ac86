/*
 * Writes session values into Storage, each under its own key, reading them from SdkSession. The
 * service response is kept whole, as JSON text, under profile. Nothing here reads the values back.
 * clear removes only the profile entry and leaves every host-configured key in place.
 */
package model;

import org.json.JSONObject;

import com.mitanix.dimelosdk.main.SdkSession;

import persistence.Storage;

/**
 * The persisted session profile: what the host configured and what the service answered.
 */
public class ProfileStore {
    private final Storage storage;

    public ProfileStore(Storage storage) {
        this.storage = storage;
    }

    public void saveProfile(JSONObject response, SdkSession.StatusCallback callback) {
        // Stored as the response's JSON text; the callback is not invoked.
        storage.putString("profile", response.toString());
    }

    public void saveDomainName(SdkSession session) {
        storage.putString("domainName", session.getDomainName());
    }

    public void saveHostName(SdkSession session) {
        storage.putString("hostName", session.getHostName());
    }

    public void saveApiKey(SdkSession session) {
        storage.putString("apiKey", session.getApiKey());
    }

    public void saveApiSecret(SdkSession session) {
        storage.putString("apiSecret", session.getSecretKeyString());
    }

    public void saveAuthenticationInfo(SdkSession session) {
        JSONObject info = session.getAuthenticationInfo();
        // A null info is stored as null, which removes the key from SharedPreferences.
        storage.putString("authenticationInfo", info == null ? null : info.toString());
    }

    public void saveMessageContextInfo(SdkSession session) {
        JSONObject info = session.getMessageContextInfo();
        storage.putString("messageContextInfo", info == null ? null : info.toString());
    }

    public void saveAutoUpload(SdkSession session) {
        // Stored as the text "true" or "false", since Storage holds only strings.
        storage.putString("autoUpload", String.valueOf(session.isAutoUpload()));
    }

    public void saveLanguage(SdkSession session) {
        storage.putString("language", session.getLanguage());
    }

    public void saveUserId(SdkSession session) {
        storage.putString("userId", session.getUserId());
    }

    public void saveUserName(SdkSession session) {
        storage.putString("userName", session.getUserName());
    }

    public void clear() {
        storage.putString("profile", null);
    }
}
