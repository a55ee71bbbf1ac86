/*
 * Builds a card from service JSON. Text fields are null when absent and both flags default to
 * false. Each entry of the options array becomes a ChipOption, in order.
 */
package model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A rich card, one card of a carousel, or the quick replies of a message.
 */
public class CarouselItem {
    public String title;
    public String subtitle;
    public String url;
    public String linkTitle;
    public String imageId;
    public List<ChipOption> options = new ArrayList<>();
    public boolean centerItems;
    public boolean disablesInput;

    CarouselItem(JSONObject json) {
        title = json.optString("title", null);
        subtitle = json.optString("subtitle", null);
        url = json.optString("url", null);
        linkTitle = json.optString("linkTitle", null);
        imageId = json.optString("imageId", null);
        centerItems = json.optBoolean("centerItems");
        disablesInput = json.optBoolean("disablesInput");
        JSONArray list = json.optJSONArray("options");
        // A missing options array leaves the list empty, never null.
        for (int i = 0; list != null && i < list.length(); i++) {
            options.add(new ChipOption(list.optJSONObject(i)));
        }
    }
}
