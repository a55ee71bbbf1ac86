// SDK layout resource ids used by the library code.
package res;

/**
 * Layout ids copied from the SDK module's R class for use by other library packages. A removed
 * layout fails to compile here first.
 */
public final class LayoutIds {
    public static final int activityThreadsList = com.mitanix.dimelosdk.main.R.layout.activity_threads_list;
    /**
     * The dmx_card_ fields keep their resource names, one per card layout.
     */
    public static final int dmx_card_carousel = com.mitanix.dimelosdk.main.R.layout.dmx_card_carousel;
    public static final int dmx_card_carousel_item = com.mitanix.dimelosdk.main.R.layout.dmx_card_carousel_item;
    public static final int dmx_card_location = com.mitanix.dimelosdk.main.R.layout.dmx_card_location;
    public static final int dmx_card_map = com.mitanix.dimelosdk.main.R.layout.dmx_card_map;
    public static final int dmx_card_picker = com.mitanix.dimelosdk.main.R.layout.dmx_card_picker;
    public static final int dmx_card_rich_card = com.mitanix.dimelosdk.main.R.layout.dmx_card_rich_card;
    public static final int dmx_card_simple = com.mitanix.dimelosdk.main.R.layout.dmx_card_simple;
    public static final int dmx_card_text = com.mitanix.dimelosdk.main.R.layout.dmx_card_text;
    /**
     * Field and resource names differ here: fragmentChat points at dmx_fragment_chat, and
     * ITEM_CONVERSATION below points at item_conversation.
     */
    public static final int fragmentChat = com.mitanix.dimelosdk.main.R.layout.dmx_fragment_chat;
    public static final int ITEM_CONVERSATION = com.mitanix.dimelosdk.main.R.layout.item_conversation;
}
