/*
 * Reads one conversation row from JSON: id is required, every other field is optional.
 */
package model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One row of the threads list.
 */
public class Conversation {
    public String id;
    public String name;
    public String nameType;
    public String lastMessagePreview;
    public int unreadCount;
    public Long timestamp;
    public boolean showAvatar;

    public Conversation(JSONObject json) throws JSONException {
        // getString throws JSONException when id is missing, so a row without an id is rejected.
        id = json.getString("id");
        name = json.optString("name", null);
        nameType = json.optString("nameType", null);
        lastMessagePreview = json.optString("lastMessagePreview", null);
        unreadCount = json.optInt("unreadCount");
        // Null, not zero, when there is no timestamp. showAvatar defaults to true.
        timestamp = json.has("timestamp") ? json.getLong("timestamp") : null;
        showAvatar = json.optBoolean("showAvatar", true);
    }
}
