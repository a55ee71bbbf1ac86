/*
 * Ordered list of attachments, filled from a JSON array or one at a time. It is searched by id and
 * written back as an array of each attachment's toJson.
 */
package model;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The attachments (or card images) of a message.
 */
public class AttachmentList {
    private final List<Attachment> items = new ArrayList<>();

    AttachmentList() {
    }

    AttachmentList(JSONArray json) {
        // A null array gives an empty list.
        for (int i = 0; json != null && i < json.length(); i++) {
            items.add(new Attachment(json.optJSONObject(i)));
        }
    }

    void add(Attachment attachment) {
        items.add(attachment);
    }

    public int size() {
        return items.size();
    }

    public List<Attachment> getAll() {
        // Returns the live list, so changes made by the caller change this list.
        return items;
    }

    public Attachment find(String id) {
        for (Attachment attachment : items) {
            // The first match in list order wins; null when none matches.
            if (attachment.id.equals(id)) {
                return attachment;
            }
        }
        return null;
    }

    public JSONArray toJson() throws JSONException {
        JSONArray json = new JSONArray();
        for (Attachment attachment : items) {
            json.put(attachment.toJson());
        }
        return json;
    }
}
