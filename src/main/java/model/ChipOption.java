package model;

import org.json.JSONObject;

/**
 * A quick reply or card button; sent back as a structured reply.
 */
public class ChipOption {
    public String title;
    public String payload;
    public String messageId;

    ChipOption(JSONObject json) {
        title = json.optString("title");
        payload = json.optString("payload");
    }
}
