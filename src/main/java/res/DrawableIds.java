// SDK drawable resource ids used by the library code.
package res;

/**
 * Each constant copies a drawable id from the SDK module's R class, so packages outside
 * com.mitanix.dimelosdk.main can reach drawables through this class. Renaming or deleting a
 * drawable resource breaks the matching line here at compile time.
 */
public final class DrawableIds {
    public static final int accentDrawable = com.mitanix.dimelosdk.main.R.drawable.accent_drawable;
    /**
     * Default value of Attachment.iconResId for every new attachment.
     */
    public static final int attachIcon = com.mitanix.dimelosdk.main.R.drawable.attach_icon;
    public static final int backgroundDrawable = com.mitanix.dimelosdk.main.R.drawable.background_drawable;
    public static final int bodyDrawable = com.mitanix.dimelosdk.main.R.drawable.body_drawable;
    public static final int closeIcon = com.mitanix.dimelosdk.main.R.drawable.close_icon;
    /**
     * Field names need not follow resource names: this one is in constant case, while the dmx_
     * entries below keep their resource names unchanged.
     */
    public static final int DEFAULT_AVATAR_ICON = com.mitanix.dimelosdk.main.R.drawable.default_avatar_icon;
    public static final int dividerDrawable = com.mitanix.dimelosdk.main.R.drawable.divider_drawable;
    public static final int dmx_attachment_background_right = com.mitanix.dimelosdk.main.R.drawable.dmx_attachment_background_right;
    public static final int dmx_preview_background = com.mitanix.dimelosdk.main.R.drawable.dmx_preview_background;
    public static final int dmx_preview_background_right = com.mitanix.dimelosdk.main.R.drawable.dmx_preview_background_right;
    /**
     * Seven dmx_shape_ ids follow, one per shape resource. Adding a variant means adding both the
     * resource and a field here.
     */
    public static final int dmx_shape_attachment_default = com.mitanix.dimelosdk.main.R.drawable.dmx_shape_attachment_default;
    public static final int dmx_shape_card_bottom = com.mitanix.dimelosdk.main.R.drawable.dmx_shape_card_bottom;
    public static final int dmx_shape_card_bottom_button = com.mitanix.dimelosdk.main.R.drawable.dmx_shape_card_bottom_button;
    public static final int dmx_shape_card_bottom_button_full_image = com.mitanix.dimelosdk.main.R.drawable.dmx_shape_card_bottom_button_full_image;
    public static final int dmx_shape_card_bottom_full_image = com.mitanix.dimelosdk.main.R.drawable.dmx_shape_card_bottom_full_image;
    public static final int dmx_shape_card_button_last = com.mitanix.dimelosdk.main.R.drawable.dmx_shape_card_button_last;
    public static final int dmx_shape_card_rich_card_button_last = com.mitanix.dimelosdk.main.R.drawable.dmx_shape_card_rich_card_button_last;
    public static final int emojiIcon = com.mitanix.dimelosdk.main.R.drawable.emoji_icon;
    public static final int headerIcon = com.mitanix.dimelosdk.main.R.drawable.header_icon;
    public static final int menuIcon = com.mitanix.dimelosdk.main.R.drawable.menu_icon;
    public static final int sendIcon = com.mitanix.dimelosdk.main.R.drawable.send_icon;
    public static final int titleDrawable = com.mitanix.dimelosdk.main.R.drawable.title_drawable;
}
