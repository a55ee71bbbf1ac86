package model;

import org.json.JSONObject;

/**
 * What the service says of the source (channel) the SDK talks to.
 */
public class SourceInfo {
    public JSONObject info = new JSONObject();

    public void update(JSONObject info) {
        this.info = info;
    }
}
