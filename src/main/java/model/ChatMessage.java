package model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.UUID;

import image.BitmapHolder;

/**
 * One chat message, sent by the user or received from the service.
 */
public class ChatMessage {
    public String id;
    public long messageId;
    public String uuid;
    public String threadUuid;
    public String structuredReplyUuid;
    public String inReplyToUuid;
    public String sender;
    public String senderType = "user";
    public String type = "text";
    public String text;
    public long createdAt;
    public long timestamp;
    public String title;
    public String subtitle;
    public PlaceSelection location;
    public AttachmentList attachments = new AttachmentList();
    public AttachmentList cardImages = new AttachmentList();
    public MessageContent content = new MessageContent();
    public Attachment agentAvatar;
    public String agentName;
    public boolean read;
    public int retryCount;
    public boolean sendFailed;
    public boolean sendPending;
    public boolean needsSync;
    public boolean autoDownload;
    public boolean showAvatar = true;
    public boolean contentHidden;
    public boolean disablesInput;
    public boolean needsConfirmation;

    /**
     * A new outgoing message. A fresh random uuid is also used as its id, externalId becomes the
     * thread, and null text becomes empty.
     */
    public ChatMessage(String externalId, boolean needsIdentification, String email, BitmapHolder bitmap, String text, PlaceSelection place) {
        this.uuid = UUID.randomUUID().toString();
        this.id = uuid;
        this.threadUuid = externalId;
        this.sender = email;
        this.text = text == null ? "" : text;
        this.location = place;
        this.createdAt = System.currentTimeMillis();
        // Seconds from milliseconds: a createdAt of 1500 gives 1.
        this.timestamp = createdAt / 1000;
        if (bitmap != null) {
            attachments.add(new Attachment(bitmap));
        }
    }

    ChatMessage(JSONObject json) {
        id = json.optString("id");
        // Falls back to id when the JSON has no uuid.
        uuid = json.optString("uuid", id);
        messageId = json.optLong("messageId");
        threadUuid = json.optString("threadUuid", null);
        senderType = json.optString("senderType", "user");
        type = json.optString("type", "text");
        text = json.optString("text", "");
        createdAt = json.optLong("createdAt");
        timestamp = createdAt / 1000;
        agentName = json.optString("agentName", null);
        read = json.optBoolean("read");
        showAvatar = json.optBoolean("showAvatar", true);
        disablesInput = json.optBoolean("disablesInput");
        if (json.optJSONObject("agentAvatar") != null) {
            agentAvatar = new Attachment(json.optJSONObject("agentAvatar"));
        }
        if (json.optJSONObject("location") != null) {
            location = new PlaceSelection(json.optJSONObject("location"));
        }
        attachments = new AttachmentList(json.optJSONArray("attachments"));
        cardImages = new AttachmentList(json.optJSONArray("cardImages"));
        JSONObject body = json.optJSONObject("content");
        if (body != null) {
            // A card is read only when the key is present.
            if (body.has("card")) {
                content.card = new CarouselItem(body.optJSONObject("card"));
            }
            JSONArray items = body.optJSONArray("carouselItems");
            // A missing carouselItems array adds no items.
            for (int i = 0; items != null && i < items.length(); i++) {
                content.carouselItems.add(new CarouselItem(items.optJSONObject(i)));
            }
        }
    }

    public boolean isLocation() {
        return location != null;
    }

    /**
     * Each rich type needs both its type name and its content. A quick_replies message without a
     * card is not treated as quick replies.
     */
    public boolean isQuickReplies() {
        return "quick_replies".equals(type) && content.card != null;
    }

    public boolean isRichCard() {
        return "rich_card".equals(type) && content.card != null;
    }

    public boolean isCarousel() {
        return "carousel".equals(type) && !content.carouselItems.isEmpty();
    }

    public boolean isTemplate() {
        return "template".equals(type) && content.card != null;
    }

    public boolean isStatus() {
        return "status".equals(type);
    }

    /**
     * Any sender type other than agent or system counts as outgoing, including the default "user"
     * and unknown types.
     */
    public boolean isOutgoing() {
        return !"agent".equals(senderType) && !"system".equals(senderType);
    }

    public boolean hasAttachments() {
        return attachments.size() > 0;
    }
}
