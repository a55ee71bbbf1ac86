/*
 * Holds a chat screen's visual theme as one mutable ThemeConfig owned by a Fragment, created on
 * the first getConfig call. loadAttributes fills the config from the app's color and dimension
 * resources and installs six default icons. mergeFrom overlays another config field by field,
 * copying only the values that config actually set. Unset is marked by -2 for most ints, by 0 for
 * dimension-style ints and icon resource ids, and by null for fonts, insets and the date format.
 * The icon getters turn a stored resource id and tint into a wrapped Drawable, tinting only when
 * the tint is not -2. notifyCallback runs an optional Runnable so a holder can react after a
 * change.
 */
package com.mitanix.dimelosdk.main;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import res.ColorIds;
import res.DimenIds;
import res.DrawableIds;

import java.text.SimpleDateFormat;

/**
 * Adds no lifecycle overrides; its only role here is to own one ThemeConfig across getConfig
 * calls.
 */
public class ThemeFragment extends Fragment{

    /**
     * Stays null until getConfig first runs. Read it through getConfig rather than directly, since
     * the field is package-visible and may still be null.
     */
    ThemeConfig config;

    /**
     * Creates the config on first use with a null callback, so notifyCallback does nothing until
     * setCallback supplies one. Later calls return the same instance, so every caller shares and
     * mutates one object.
     */
    public ThemeConfig getConfig() {
        if (config == null) {
            config = new ThemeConfig(null);
        }
        return config;
    }

    /**
     * Mutable bag of theme values with mostly public fields; callers may write fields directly,
     * and loadAttributes and mergeFrom overwrite them in bulk. Because ARGB colors are plain ints,
     * a real color whose value is -2 (0xFFFFFFFE) is indistinguishable from the unset marker.
     */
    public static class ThemeConfig {
        /**
         * Optional listener run by notifyCallback. mergeFrom does not copy it, so each config
         * keeps its own.
         */
        Runnable callback;
        /**
         * Immutable left, top, right and bottom offsets. Since the fields are final, one instance
         * can safely back several inset fields, as loadAttributes does for the chip and picker
         * text insets.
         */
        public static class BoxInsets {
            public final int left;
            public final int top;
            public final int right;
            public final int bottom;

            public BoxInsets(int left, int top, int right, int bottom) {
                this.left = left;
                this.top = top;
                this.right = right;
                this.bottom = bottom;
            }
        }

        public Typeface headerFont;
        public Typeface bodyFont;
        public Typeface titleFont;
        public Typeface subtitleFont;
        public Typeface captionFont;
        public Typeface buttonFont;
        public Typeface labelFont;
        public Typeface inputFont;
        public Typeface hintFont;
        public Typeface footerFont;
        public Typeface boldFont;
        public Typeface mediumFont;
        public Typeface lightFont;
        public Typeface italicFont;
        public Typeface monoFont;
        public Typeface defaultFont;
        public Typeface symbolFont;
        /**
         * From here on, -2 means unset: mergeFrom skips a source field holding -2, and
         * loadTintedDrawable skips tinting when handed -2.
         */
        public int primaryColor = -2;
        public int secondaryColor = -2;
        public int accentColor = -2;
        public int textColor = -2;
        public int borderWidth = -2;
        public int cornerRadius = -2;
        public int iconSize = -2;
        public int iconTint = -2;
        /**
         * These four padding fields are package-private. loadAttributes fills only paddingEnd and
         * paddingTop, so paddingStart and paddingBottom stay -2 unless package code sets them or
         * mergeFrom copies them in.
         */
        int paddingStart = -2;
        int paddingEnd = -2;
        int paddingTop = -2;
        int paddingBottom = -2;
        public int avatarSize = -2;
        public int closeIconTint = -2;
        public int attachIconSize = -2;
        public int spacing = -2;
        public int sendIconSize = -2;
        public int emojiIconSize = -2;
        public int menuIconSize = -2;
        public int headerIconSize = -2;
        /**
         * Defaults to a one-element array holding a color resource id rather than a resolved
         * color. mergeFrom replaces the array reference only when the source array is non-null and
         * non-empty, and the array is then shared, not copied.
         */
        public int[] gradientColors = new int[]{ColorIds.menuIconTint};
        public int dividerHeight = -2;
        public int statusColor = -2;
        public int barColor = -2;
        public int barHeight = -2;
        public int messageTextSize = -2;
        public int titleSize = -2;
        public int subtitleSize = -2;
        /**
         * Despite their names, emojiIconState, headerIconState and sendIconState hold tints.
         * setEmojiIcon, setHeaderIcon and setSendIcon store their tint argument here, and the
         * matching getters pass it to loadTintedDrawable.
         */
        private int emojiIconState = -2;
        private int headerIconState = -2;
        int sendIconState = -2;
        public int lineSpacing = -2;
        public int gravity = -2;
        public int bubbleRadius = -2;
        public int bubbleMarginStart = -2;
        public int bubbleMarginEnd = -2;
        public int headerMarginStart = -2;
        public int headerMarginEnd = -2;
        public int footerMarginStart = -2;
        public int footerMarginEnd = -2;
        public int bubbleColor = -2;
        public int bubbleTint = -2;
        public SimpleDateFormat dateFormat;
        public int buttonSize = -2;
        public int buttonMargin = -2;
        public int buttonPadding = -2;
        public int tabBarHeight = -2;
        public int inputHeight = -2;
        public int sendTint = -2;
        public int attachTint = -2;
        public int emojiTint = -2;
        public int menuTint = -2;
        public int cancelTint = -2;
        public int avatarStart = -2;
        public int avatarEnd = -2;
        /**
         * headerPadding and footerPadding default to 0, like the padding fields below. mergeFrom
         * treats 0 as unset for all of these dimension-style fields, so a deliberate 0 in a source
         * config cannot clear a nonzero value in the target.
         */
        public int headerPadding;
        public int footerPadding;
        /**
         * listPadding through tagPadding start at 0, and loadAttributes overwrites them from
         * dimension resources.
         */
        public int listPadding = 0;
        public int itemPadding = 0;
        public int bubblePadding = 0;
        public int imagePadding = 0;
        public int bubbleGap = 0;
        public int chipPadding = 0;
        public int chipMargin = 0;
        public int tagSpacing = 0;
        public int tagPadding = 0;
        /**
         * Null means unset. mergeFrom copies a source inset only when it is non-null, assigning
         * the same object reference.
         */
        public BoxInsets headerInsets = null;
        public BoxInsets footerInsets = null;
        public BoxInsets bubbleInsets = null;
        public BoxInsets avatarInsets = null;
        public BoxInsets inputInsets = null;
        public BoxInsets contentInsets = null;
        public BoxInsets listInsets = null;
        public BoxInsets imageInsets = null;
        public BoxInsets popupInsets = null;
        public BoxInsets chipInsets = null;
        public BoxInsets tagInsets = null;
        /**
         * toolbarHeight, toolbarPadding and the popup sizes also use 0 as their unset marker in
         * mergeFrom.
         */
        public int toolbarHeight = 0;
        public int toolbarPadding = 0;
        /**
         * The card, tooltip and popup margins and popupHeight default to 0 as ints; loadAttributes
         * fills them from dimension resources.
         */
        public int cardMarginStart;

        public int cardMarginEnd;
        public int tooltipMargin;
        public int tooltipPadding;
        public int popupMargin;
        public int popupElevation = 0;
        public int popupRadius = 0;
        public int popupWidth = 0;
        public int popupHeight;
        /**
         * pageMargin and the picker fields use -2 as unset again, unlike the 0-based dimension
         * fields above, even though loadAttributes fills several of them from dimension resources.
         */
        public int pageMargin = -2;
        public Typeface nameFont;
        public Typeface timeFont;
        public Typeface systemFont;
        public Typeface pickerFont;
        public int matIconTint = -2;
        public int agentBubbleColor = -2;
        public int userBubbleColor = -2;
        public int systemTextSize = -2;
        public int pickerTextSize = -2;
        public int pickerTextColor = -2;
        public int pickerSelectedTextColor = -2;
        public int pickerBorderWidth = -2;
        public int pickerBorderColor = -2;
        public int pickerSelectedBorderColor = -2;
        public int pickerBackgroundColor = -2;
        public int pickerPressedBackgroundColor = -2;
        public int pickerHorizontalMargin = -2;
        public int pickerVerticalMargin = -2;
        public BoxInsets nameInsets = null;
        public BoxInsets agentAttachmentInsets = null;
        public BoxInsets systemBubbleInsets = null;
        public BoxInsets systemAttachmentInsets = null;
        public BoxInsets userBubbleInsets = null;
        public BoxInsets userAttachmentInsets = null;
        public BoxInsets pickerTextInsets = null;
        /**
         * These five hold drawable resource ids, not colors, despite the Ref names. Neither
         * loadAttributes nor mergeFrom touches them, so they keep these defaults unless written
         * directly.
         */
        public int titleColorRef = DrawableIds.titleDrawable, bodyColorRef = DrawableIds.bodyDrawable, accentColorRef = DrawableIds.accentDrawable;
        public int backgroundColorRef = DrawableIds.backgroundDrawable, dividerColorRef = DrawableIds.dividerDrawable;

        /**
         * mergeFrom copies this unconditionally, so merging any config, even a fresh one, resets
         * it to that config's value (true by default).
         */
        public boolean autoHide = true;
        /**
         * One holder per icon, each pairing a drawable resource id with an enabled flag. The
         * matching set*Icon method fills it, and the get*Icon and has*Icon methods read it.
         */
        private final ThemeState menuIconState = new ThemeState();
        private final ThemeState closeIconState = new ThemeState();
        private final ThemeState attachIconState = new ThemeState();
        private final ThemeState emojiIconStateHolder = new ThemeState();
        private final ThemeState headerIconStateHolder = new ThemeState();
        private final ThemeState sendIconStateHolder = new ThemeState();

        /**
         * value is a drawable resource id where 0 means none chosen, matching Android's rule that
         * 0 is never a valid resource id. enabled selects between the tinted and untinted load in
         * the icon getters.
         */
        private static class ThemeState {
            private int value = 0;
            private boolean enabled = true;
        }

        /**
         * Package-private, so configs are built through getConfig or by package code; the callback
         * may be null.
         */
        ThemeConfig(Runnable callback) {
            this.setCallback(callback);
        }

        /**
         * Loads the resource and wraps it for DrawableCompat without applying any tint. It serves
         * icons whose enabled flag is false and the untinted bubble backgrounds.
         * ContextCompat.getDrawable throws Resources.NotFoundException for an id that does not
         * resolve.
         */
        private Drawable loadDrawable(Context context, int resId) {
            return DrawableCompat.wrap(ContextCompat.getDrawable(context, resId));
        }

        /**
         * Same load as loadDrawable, then applies tint as the drawable's tint color unless tint is
         * -2. For example, agentBubbleColor left at -2 yields the untinted background, while any
         * resolved color tints it.
         */
        private Drawable loadTintedDrawable(Context context, int resId, int tint) {
            Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, resId));
            // -2 is the unset marker shared with mergeFrom. Any other int, including 0 (fully
            // transparent), is applied as the tint.
            if (tint != -2) {
                DrawableCompat.setTint(drawable, tint);
            }
            return drawable;
        }

        /**
         * Copies the field into a local first, so the null check and the run call see the same
         * reference even if setCallback replaces it in between.
         */
        public void notifyCallback() {
            Runnable callbackRef = this.callback;
            if (callbackRef != null) {
                callbackRef.run();
            }
        }

        /**
         * When the header holder is enabled, tints with headerIconState, the tint stored by
         * setHeaderIcon; otherwise returns the plain drawable. Each call goes back to the
         * resources, so callers that need a stable instance should keep the result.
         */
        public Drawable getHeaderIcon(Context context) {
            if (headerIconStateHolder.enabled) {
                return loadTintedDrawable(context, headerIconStateHolder.value, headerIconState);
            } else {
                return loadDrawable(context, headerIconStateHolder.value);
            }
        }

        /**
         * The tint comes from closeIconTint, which setCloseIcon writes and getCloseIconTint
         * exposes.
         */
        public Drawable getCloseIcon(Context context) {
            if (closeIconState.enabled) {
                return loadTintedDrawable(context, closeIconState.value, closeIconTint);
            } else {
                return loadDrawable(context, closeIconState.value);
            }
        }

        public int getCloseIconTint() {
            return closeIconTint;
        }

        /**
         * Tinted with sendIconState, the tint setSendIcon stored. isSystemBubbleColored and
         * getSystemAttachmentDrawable read that same field.
         */
        public Drawable getSendIcon(Context context) {
            if (sendIconStateHolder.enabled) {
                return loadTintedDrawable(context, sendIconStateHolder.value, sendIconState);
            } else {
                return loadDrawable(context, sendIconStateHolder.value);
            }
        }

        /**
         * setAttachIcon stores its tint in attachIconSize, so that field is the tint read here.
         * Writing attachIconSize directly, or through mergeFrom, changes this icon's tint.
         */
        public Drawable getAttachIcon(Context context) {
            if (attachIconState.enabled) {
                return loadTintedDrawable(context, attachIconState.value, attachIconSize);
            } else {
                return loadDrawable(context, attachIconState.value);
            }
        }

        /**
         * Tinted with emojiIconState, which setEmojiIcon writes and mergeFrom copies when it is
         * not -2.
         */
        public Drawable getEmojiIcon(Context context) {
            if (emojiIconStateHolder.enabled) {
                return loadTintedDrawable(context, emojiIconStateHolder.value, emojiIconState);
            } else {
                return loadDrawable(context, emojiIconStateHolder.value);
            }
        }

        /**
         * setMenuIcon stores its tint in avatarSize, so avatarSize is the tint used here. For
         * example, after setMenuIcon(id, 0xFF000000) this returns the icon tinted opaque black.
         */
        public Drawable getMenuIcon(Context context) {
            if (menuIconState.enabled) {
                return loadTintedDrawable(context, menuIconState.value, avatarSize);
            } else {
                return loadDrawable(context, menuIconState.value);
            }
        }

        /**
         * Fills the config from the app's resources. The icon getters read ids that stay 0 until
         * this method or a set*Icon call runs. Values come either from ContextCompat.getColor,
         * which returns a resolved ARGB int and throws Resources.NotFoundException for a missing
         * id, or from Resources.getDimension, which returns pixels as a float.
         */
        void loadAttributes(Context context, Resources resources) {
            primaryColor=ContextCompat.getColor(context,ColorIds.primaryColor);
            secondaryColor=ContextCompat.getColor(context,ColorIds.secondaryColor);
            accentColor=ContextCompat.getColor(context,ColorIds.accentColor);
            textColor=ContextCompat.getColor(context,ColorIds.textColor);
            // Every int up to avatarEnd, including the size-, radius- and spacing-named ones, is
            // read with getColor. Only the fields from cardMarginStart onward, and the later
            // picker sizes, use getDimension.
            borderWidth=ContextCompat.getColor(context,ColorIds.borderWidth);
            cornerRadius=ContextCompat.getColor(context,ColorIds.cornerRadius);
            iconSize=ContextCompat.getColor(context,ColorIds.iconSize);
            iconTint=ContextCompat.getColor(context,ColorIds.iconTint);
            paddingEnd=ContextCompat.getColor(context,ColorIds.paddingEnd);
            paddingTop=ContextCompat.getColor(context,ColorIds.paddingTop);
            // Each set*Icon call stores the DrawableIds default, marks the holder enabled and
            // stores the resolved tint. This is what makes the has*Icon checks return true
            // afterwards.
            setMenuIcon(DrawableIds.menuIcon, ContextCompat.getColor(context,ColorIds.menuIconTint));
            setCloseIcon(DrawableIds.closeIcon, ContextCompat.getColor(context,ColorIds.closeIconTint));
            setAttachIcon(DrawableIds.attachIcon, ContextCompat.getColor(context,ColorIds.attachIconTint));
            setEmojiIcon(DrawableIds.emojiIcon, ContextCompat.getColor(context,ColorIds.emojiIconTint));
            setHeaderIcon(DrawableIds.headerIcon, ContextCompat.getColor(context,ColorIds.headerIconTint));
            setSendIcon(DrawableIds.sendIcon, ContextCompat.getColor(context,ColorIds.sendIconTint));
            // Clears these fonts and dateFormat to null on every load, discarding values set
            // earlier. defaultFont, nameFont, timeFont, systemFont and pickerFont are left as they
            // were. A merge applied after this call keeps the non-null fonts of the other config.
            boldFont = null;
            mediumFont = null;
            lightFont = null;
            headerFont = null;
            bodyFont = null;
            titleFont = null;
            subtitleFont = null;
            captionFont = null;
            buttonFont = null;
            labelFont = null;
            inputFont = null;
            hintFont = null;
            italicFont = null;
            monoFont = null;
            footerFont = null;
            symbolFont = null;
            dateFormat = null;

            spacing = ContextCompat.getColor(context,ColorIds.spacing);
            sendIconSize = ContextCompat.getColor(context,ColorIds.sendIconSize);
            emojiIconSize = ContextCompat.getColor(context,ColorIds.emojiIconSize);
            menuIconSize = ContextCompat.getColor(context,ColorIds.menuIconSize);
            headerIconSize = ContextCompat.getColor(context,ColorIds.headerIconSize);
            statusColor = ContextCompat.getColor(context,ColorIds.statusColor);
            barColor = ContextCompat.getColor(context,ColorIds.barColor);
            barHeight = ContextCompat.getColor(context,ColorIds.barHeight);
            lineSpacing = ContextCompat.getColor(context,ColorIds.lineSpacing);
            messageTextSize = ContextCompat.getColor(context,ColorIds.messageTextSize);
            titleSize = ContextCompat.getColor(context,ColorIds.titleSize);
            subtitleSize = ContextCompat.getColor(context,ColorIds.subtitleSize);
            dividerHeight = ContextCompat.getColor(context,ColorIds.dividerHeight);
            gravity = ContextCompat.getColor(context,ColorIds.gravity);
            bubbleRadius = ContextCompat.getColor(context,ColorIds.bubbleRadius);
            bubbleMarginStart = ContextCompat.getColor(context,ColorIds.bubbleMarginStart);
            bubbleMarginEnd = ContextCompat.getColor(context,ColorIds.bubbleMarginEnd);
            headerMarginStart = ContextCompat.getColor(context,ColorIds.headerMarginStart);
            headerMarginEnd = ContextCompat.getColor(context,ColorIds.headerMarginEnd);
            footerMarginStart = ContextCompat.getColor(context,ColorIds.footerMarginStart);
            footerMarginEnd = ContextCompat.getColor(context,ColorIds.footerMarginEnd);
            bubbleColor = ContextCompat.getColor(context,ColorIds.bubbleColor);
            bubbleTint = ContextCompat.getColor(context,ColorIds.bubbleTint);
            buttonSize = ContextCompat.getColor(context,ColorIds.buttonSize);
            buttonMargin = ContextCompat.getColor(context,ColorIds.buttonMargin);
            buttonPadding = ContextCompat.getColor(context,ColorIds.buttonPadding);
            tabBarHeight = ContextCompat.getColor(context,ColorIds.tabBarHeight);
            sendTint = ContextCompat.getColor(context,ColorIds.sendTint);
            attachTint = ContextCompat.getColor(context,ColorIds.attachTint);
            emojiTint = ContextCompat.getColor(context,ColorIds.emojiTint);
            // Chained assignment: menuTint and cancelTint both receive the single menuTint color.
            cancelTint = menuTint = ContextCompat.getColor(context,ColorIds.menuTint);
            inputHeight = ContextCompat.getColor(context,ColorIds.inputHeight);
            avatarStart = ContextCompat.getColor(context,ColorIds.avatarStart);
            avatarEnd = ContextCompat.getColor(context,ColorIds.avatarEnd);
            // getDimension returns pixels as a float scaled for the display, and the int cast
            // truncates toward zero, so 12.75 becomes 12.
            cardMarginStart = (int) resources.getDimension(DimenIds.cardMarginStart);
            cardMarginEnd = (int) resources.getDimension(DimenIds.cardMarginEnd);
            tooltipMargin = (int) resources.getDimension(DimenIds.tooltipMargin);
            tooltipPadding = (int) resources.getDimension(DimenIds.tooltipPadding);
            popupMargin = (int) resources.getDimension(DimenIds.popupMargin);
            popupHeight = (int) resources.getDimension(DimenIds.popupHeight);
            headerPadding=(int) resources.getDimension(DimenIds.headerPadding);
            footerPadding=(int) resources.getDimension(DimenIds.footerPadding);
            listPadding=(int) resources.getDimension(DimenIds.listPadding);
            itemPadding=(int)resources.getDimension(DimenIds.itemPadding);
            bubblePadding=(int)resources.getDimension(DimenIds.bubblePadding);
            imagePadding=(int) resources.getDimension(DimenIds.imagePadding);
            bubbleGap=(int)resources.getDimension(DimenIds.bubbleGap);
            chipPadding=(int) resources.getDimension(DimenIds.chipPadding);
            chipMargin=(int)resources.getDimension(DimenIds.chipMargin);
            tagSpacing = (int)resources.getDimension(DimenIds.tagSpacing);
            tagPadding = (int) resources.getDimension(DimenIds.tagPadding);
            toolbarHeight =(int) resources.getDimension(DimenIds.toolbarHeight);
            toolbarPadding = (int)resources.getDimension(DimenIds.toolbarPadding);
            popupElevation = (int)resources.getDimension(DimenIds.popupElevation);
            popupRadius = (int)resources.getDimension(DimenIds.popupRadius);
            popupWidth = (int) resources.getDimension(DimenIds.popupWidth);

            // Each box is a new BoxInsets built from four truncated dimension reads, in left, top,
            // right, bottom order to match the constructor.
            headerInsets = new BoxInsets((int) resources.getDimension(DimenIds.headerInsetLeft),(int) resources.getDimension(DimenIds.headerInsetTop),
                    (int) resources.getDimension(DimenIds.headerInsetRight),
                    (int) resources.getDimension(DimenIds.headerInsetBottom));
            footerInsets = new BoxInsets((int) resources.getDimension(DimenIds.footerInsetLeft),(int) resources.getDimension(DimenIds.footerInsetTop),
                    (int) resources.getDimension(DimenIds.footerInsetRight),
                    (int) resources.getDimension(DimenIds.footerInsetBottom));
            bubbleInsets = new BoxInsets((int) resources.getDimension(DimenIds.bubbleInsetLeft),(int) resources.getDimension(DimenIds.bubbleInsetTop),(int) resources.getDimension(DimenIds.bubbleInsetRight),
                    (int) resources.getDimension(DimenIds.bubbleInsetBottom));
            avatarInsets = new BoxInsets((int) resources.getDimension(DimenIds.avatarInsetLeft),(int) resources.getDimension(DimenIds.avatarInsetTop),
                    (int) resources.getDimension(DimenIds.avatarInsetRight),
                    (int) resources.getDimension(DimenIds.avatarInsetBottom));
            inputInsets = new BoxInsets((int) resources.getDimension(DimenIds.inputInsetLeft),(int) resources.getDimension(DimenIds.inputInsetTop),
                    (int) resources.getDimension(DimenIds.inputInsetRight),
                    (int) resources.getDimension(DimenIds.inputInsetBottom));
            chipInsets = new BoxInsets((int) resources.getDimension(DimenIds.chipInsetLeft),(int) resources.getDimension(DimenIds.chipInsetTop),(int) resources.getDimension(DimenIds.chipInsetRight),
                    (int) resources.getDimension(DimenIds.chipInsetBottom));
            tagInsets = new BoxInsets((int) resources.getDimension(DimenIds.tagInsetLeft),(int) resources.getDimension(DimenIds.tagInsetTop),(int) resources.getDimension(DimenIds.tagInsetRight),
                    (int) resources.getDimension(DimenIds.tagInsetBottom));
            contentInsets = new BoxInsets((int) resources.getDimension(DimenIds.contentInsetLeft),(int) resources.getDimension(DimenIds.contentInsetTop),
                    (int) resources.getDimension(DimenIds.contentInsetRight),
                    (int) resources.getDimension(DimenIds.contentInsetBottom));
            listInsets = new BoxInsets((int) resources.getDimension(DimenIds.listInsetLeft),(int) resources.getDimension(DimenIds.listInsetTop),
                    (int) resources.getDimension(DimenIds.listInsetRight),
                    (int) resources.getDimension(DimenIds.listInsetBottom));
            imageInsets = new BoxInsets((int) resources.getDimension(DimenIds.imageInsetLeft),(int) resources.getDimension(DimenIds.imageInsetTop),
                    (int) resources.getDimension(DimenIds.imageInsetRight),
                    (int) resources.getDimension(DimenIds.imageInsetBottom));
            popupInsets = new BoxInsets((int) resources.getDimension(DimenIds.popupInsetLeft),(int) resources.getDimension(DimenIds.popupInsetTop),
                    (int) resources.getDimension(DimenIds.popupInsetRight),
                    (int) resources.getDimension(DimenIds.popupInsetBottom));
            // Reuses the chip inset instance rather than reading picker-specific dimensions.
            // nameInsets and the agent, system and user bubble and attachment insets are not set
            // here, so they stay null unless merged in or assigned.
            pickerTextInsets = chipInsets;
            matIconTint = ContextCompat.getColor(context, ColorIds.matIconTint);
            agentBubbleColor = ContextCompat.getColor(context, ColorIds.agentBubbleColor);
            userBubbleColor = ContextCompat.getColor(context, ColorIds.userBubbleColor);
            pickerTextColor = ContextCompat.getColor(context, ColorIds.pickerTextColor);
            pickerSelectedTextColor = ContextCompat.getColor(context, ColorIds.pickerSelectedTextColor);
            pickerBorderColor = ContextCompat.getColor(context, ColorIds.pickerBorderColor);
            pickerSelectedBorderColor = ContextCompat.getColor(context, ColorIds.pickerSelectedBorderColor);
            pickerBackgroundColor = ContextCompat.getColor(context, ColorIds.pickerBackgroundColor);
            pickerPressedBackgroundColor = ContextCompat.getColor(context, ColorIds.pickerPressedBackgroundColor);
            // These picker and text-size fields use -2 as unset in mergeFrom. Any non-negative
            // dimension truncates to something other than -2, so values loaded here always count
            // as set when this config is merged into another.
            pageMargin = (int) resources.getDimension(DimenIds.pageMargin);
            systemTextSize = (int) resources.getDimension(DimenIds.systemTextSize);
            pickerTextSize = (int) resources.getDimension(DimenIds.pickerTextSize);
            pickerBorderWidth = (int) resources.getDimension(DimenIds.pickerBorderWidth);
            pickerHorizontalMargin = (int) resources.getDimension(DimenIds.pickerHorizontalMargin);
            pickerVerticalMargin = (int) resources.getDimension(DimenIds.pickerVerticalMargin);
        }

        /**
         * True whenever agentBubbleColor holds anything but -2. After loadAttributes that holds
         * unless the resolved color is itself -2.
         */
        public boolean isAgentBubbleColored() {
            return agentBubbleColor != -2;
        }

        /**
         * Returns the untinted preview background whatever agentBubbleColor holds; only the
         * attachment variant applies the color.
         */
        public Drawable getAgentBubbleDrawable(Context context) {
            return loadDrawable(context, DrawableIds.dmx_preview_background);
        }

        /**
         * Rounding follows the bubble color: attachments are reported rounded exactly when the
         * agent bubble is colored.
         */
        public boolean isAgentAttachmentRounded() {
            return isAgentBubbleColored();
        }

        public int getAgentAttachmentColor() {
            return agentBubbleColor;
        }

        /**
         * Same preview background as the agent bubble, tinted with agentBubbleColor, or left
         * untinted when that color is -2.
         */
        public Drawable getAgentAttachmentDrawable(Context context) {
            return loadTintedDrawable(context, DrawableIds.dmx_preview_background, agentBubbleColor);
        }

        /**
         * Reads sendIconState, the tint stored by setSendIcon, rather than a system-specific
         * color. Changing the send icon's tint therefore also changes this result and the system
         * attachment tint.
         */
        public boolean isSystemBubbleColored() {
            return sendIconState != -2;
        }

        public Drawable getSystemBubbleDrawable(Context context) {
            return loadDrawable(context, DrawableIds.dmx_preview_background);
        }

        public boolean isSystemAttachmentRounded() {
            return isSystemBubbleColored();
        }

        /**
         * Tints the preview background with sendIconState; with -2 the background comes back
         * untinted.
         */
        public Drawable getSystemAttachmentDrawable(Context context) {
            return loadTintedDrawable(context, DrawableIds.dmx_preview_background, sendIconState);
        }

        /**
         * True whenever userBubbleColor is anything but -2.
         */
        public boolean isUserBubbleColored() {
            return userBubbleColor != -2;
        }

        /**
         * Uses the right-hand preview background, untinted.
         */
        public Drawable getUserBubbleDrawable(Context context) {
            return loadDrawable(context, DrawableIds.dmx_preview_background_right);
        }

        public boolean isUserAttachmentRounded() {
            return isUserBubbleColored();
        }

        /**
         * Uses a different drawable from getUserBubbleDrawable, the right-hand attachment
         * background, tinted with userBubbleColor unless that is -2.
         */
        public Drawable getUserAttachmentDrawable(Context context) {
            return loadTintedDrawable(context, DrawableIds.dmx_attachment_background_right, userBubbleColor);
        }

        /**
         * True only while the holder still has the default id from DrawableIds. After setCloseIcon
         * with any other id this returns false. Before any setter runs the id is 0, which no valid
         * resource id equals, so it is false then too. The other has*Icon methods follow the same
         * pattern.
         */
        public boolean hasCloseIcon() {
            return closeIconState.value == DrawableIds.closeIcon;
        }

        public boolean hasAttachIcon() {
            return attachIconState.value == DrawableIds.attachIcon;
        }

        public boolean hasHeaderIcon() {
            return headerIconStateHolder.value == DrawableIds.headerIcon;
        }

        public boolean hasSendIcon() {
            return sendIconStateHolder.value == DrawableIds.sendIcon;
        }

        public boolean hasEmojiIcon() {
            return emojiIconStateHolder.value == DrawableIds.emojiIcon;
        }

        public boolean hasMenuIcon() {
            return menuIconState.value == DrawableIds.menuIcon;
        }

        /**
         * Sets the id and tint and forces enabled to true, so a holder that mergeFrom disabled is
         * tinted again. The tint goes into headerIconState.
         */
        public void setHeaderIcon(int value, int tint) {
            headerIconStateHolder.value = value;
            headerIconStateHolder.enabled = true;
            this.headerIconState = tint;
        }

        /**
         * Also updates closeIconTint, which mergeFrom copies separately from the id.
         */
        public void setCloseIcon(int value, int tint) {
            closeIconState.value = value;
            closeIconState.enabled = true;
            this.closeIconTint = tint;
        }

        /**
         * Overlays other onto this config in place, copying each field only if other holds a set
         * value. Set means not -2 for most ints, not 0 for the dimension-style ints and icon ids,
         * and not null for objects. other is only read. Fonts, insets, dateFormat and
         * gradientColors are shared by reference afterwards. callback and the five *Ref fields are
         * never copied.
         */
        void mergeFrom(ThemeConfig other) {
            if (other.avatarStart != -2) {
                avatarStart = other.avatarStart;
            }
            if (other.avatarEnd != -2) {
                avatarEnd = other.avatarEnd;
            }
            if (other.primaryColor != -2) {
                this.primaryColor = other.primaryColor;
            }
            if (other.secondaryColor != -2) {
                this.secondaryColor = other.secondaryColor;
            }
            if (other.accentColor != -2) {
                this.accentColor = other.accentColor;
            }
            if (other.textColor != -2) {
                this.textColor = other.textColor;
            }
            if (other.borderWidth != -2) {
                this.borderWidth = other.borderWidth;
            }
            if (other.cornerRadius != -2) {
                this.cornerRadius = other.cornerRadius;
            }
            if (other.iconSize != -2) {
                this.iconSize = other.iconSize;
            }
            if (other.iconTint != -2) {
                this.iconTint = other.iconTint;
            }
            if (other.paddingEnd != -2) {
                this.paddingEnd = other.paddingEnd;
            }
            if (other.paddingStart != -2) {
                this.paddingStart = other.paddingStart;
            }
            if (other.paddingTop != -2) {
                this.paddingTop = other.paddingTop;
            }
            if (other.paddingBottom != -2) {
                this.paddingBottom = other.paddingBottom;
            }
            if (other.sendIconSize != -2) {
                this.sendIconSize = other.sendIconSize;
            }
            if (other.emojiIconSize != -2) {
                this.emojiIconSize = other.emojiIconSize;
            }
            if (other.menuIconSize != -2) {
                this.menuIconSize = other.menuIconSize;
            }
            if (other.headerIconSize != -2) {
                this.headerIconSize = other.headerIconSize;
            }
            // An empty source array is treated like unset, so the target keeps its current colors.
            if (other.gradientColors != null && other.gradientColors.length > 0) {
                this.gradientColors = other.gradientColors;
            }
            if (other.statusColor != -2) {
                this.statusColor = other.statusColor;
            }
            if (other.barColor != -2) {
                this.barColor = other.barColor;
            }
            if (other.barHeight != -2) {
                this.barHeight = other.barHeight;
            }
            if (other.dividerHeight != -2) {
                this.dividerHeight = other.dividerHeight;
            }
            if (other.spacing != -2) {
                this.spacing = other.spacing;
            }
            // Icon ids use 0 as unset, matching ThemeState's default, so an id is copied only if
            // other set one.
            if (other.menuIconState.value != 0) {
                menuIconState.value = other.menuIconState.value;
            }
            if (other.closeIconState.value != 0) {
                closeIconState.value = other.closeIconState.value;
            }
            if (other.attachIconState.value != 0) {
                attachIconState.value = other.attachIconState.value;
            }
            if (other.avatarSize != -2) {
                this.avatarSize = other.avatarSize;
            }
            if (other.closeIconTint != -2) {
                this.closeIconTint = other.closeIconTint;
            }
            if (other.attachIconSize != -2) {
                this.attachIconSize = other.attachIconSize;
            }
            // The enabled flags are copied unconditionally, unlike the ids and tints around them.
            // Merging a config whose holder is disabled disables this one, even when other's id
            // was 0 and this config's id was kept.
            menuIconState.enabled = other.menuIconState.enabled;
            closeIconState.enabled = other.closeIconState.enabled;
            attachIconState.enabled = other.attachIconState.enabled;
            if (other.emojiIconStateHolder.value != 0) {
                emojiIconStateHolder.value = other.emojiIconStateHolder.value;
            }
            if (other.headerIconStateHolder.value != 0) {
                headerIconStateHolder.value = other.headerIconStateHolder.value;
            }
            if (other.sendIconStateHolder.value != 0) {
                sendIconStateHolder.value = other.sendIconStateHolder.value;
            }
            // These three are the emoji, header and send tints; -2 means the other config set no
            // tint.
            if (other.emojiIconState != -2) {
                emojiIconState = other.emojiIconState;
            }
            if (other.headerIconState != -2) {
                headerIconState = other.headerIconState;
            }
            if (other.sendIconState != -2) {
                sendIconState = other.sendIconState;
            }
            emojiIconStateHolder.enabled = other.emojiIconStateHolder.enabled;
            headerIconStateHolder.enabled = other.headerIconStateHolder.enabled;
            sendIconStateHolder.enabled = other.sendIconStateHolder.enabled;

            // Fonts are copied only when non-null, so a null in other can never clear a font
            // already set here.
            if (other.defaultFont != null) {
                defaultFont = other.defaultFont;
            }
            if (other.headerFont != null) {
                headerFont = other.headerFont;
            }
            if (other.bodyFont != null) {
                bodyFont = other.bodyFont;
            }
            if (other.titleFont != null) {
                titleFont = other.titleFont;
            }
            if (other.subtitleFont != null) {
                subtitleFont = other.subtitleFont;
            }
            if (other.captionFont != null) {
                captionFont = other.captionFont;
            }
            if (other.buttonFont != null) {
                buttonFont = other.buttonFont;
            }
            if (other.labelFont != null) {
                labelFont = other.labelFont;
            }
            if (other.inputFont != null) {
                inputFont = other.inputFont;
            }
            if (other.hintFont != null) {
                hintFont = other.hintFont;
            }
            if (other.boldFont != null) {
                boldFont = other.boldFont;
            }
            if (other.mediumFont != null) {
                mediumFont = other.mediumFont;
            }
            if (other.lightFont != null) {
                lightFont = other.lightFont;
            }
            if (other.italicFont != null) {
                italicFont = other.italicFont;
            }
            if (other.monoFont != null) {
                monoFont = other.monoFont;
            }
            if (other.footerFont != null) {
                footerFont = other.footerFont;
            }
            if (other.symbolFont != null) {
                symbolFont = other.symbolFont;
            }
            if (other.dateFormat != null) {
                dateFormat = other.dateFormat;
            }
            if (other.bubbleRadius != -2) {
                bubbleRadius = other.bubbleRadius;
            }
            if (other.bubbleMarginStart != -2) {
                bubbleMarginStart = other.bubbleMarginStart;
            }
            if (other.bubbleMarginEnd != -2) {
                bubbleMarginEnd = other.bubbleMarginEnd;
            }
            if (other.bubbleColor != -2) {
                bubbleColor = other.bubbleColor;
            }
            if (other.bubbleTint != -2) {
                bubbleTint = other.bubbleTint;
            }
            if (other.buttonSize != -2) {
                buttonSize = other.buttonSize;
            }
            if (other.buttonMargin != -2) {
                buttonMargin = other.buttonMargin;
            }
            if (other.buttonPadding != -2) {
                buttonPadding = other.buttonPadding;
            }
            if (other.tabBarHeight != -2) {
                tabBarHeight = other.tabBarHeight;
            }
            if (other.sendTint != -2) {
                sendTint = other.sendTint;
            }
            if (other.attachTint != -2) {
                attachTint = other.attachTint;
            }
            if (other.emojiTint != -2) {
                emojiTint = other.emojiTint;
            }
            if (other.menuTint != -2) {
                menuTint = other.menuTint;
            }
            if (other.cancelTint != -2) {
                cancelTint = other.cancelTint;
            }
            if (other.inputHeight != -2) {
                inputHeight = other.inputHeight;
            }
            if (other.headerMarginStart != -2) {
                headerMarginStart = other.headerMarginStart;
            }
            if (other.headerMarginEnd != -2) {
                headerMarginEnd = other.headerMarginEnd;
            }
            if (other.footerMarginStart != -2) {
                footerMarginStart = other.footerMarginStart;
            }
            if (other.footerMarginEnd != -2) {
                footerMarginEnd = other.footerMarginEnd;
            }
            if (other.lineSpacing != -2) {
                lineSpacing = other.lineSpacing;
            }
            if (other.messageTextSize != -2) {
                messageTextSize = other.messageTextSize;
            }
            if (other.titleSize != -2) {
                titleSize = other.titleSize;
            }
            if (other.subtitleSize != -2) {
                subtitleSize = other.subtitleSize;
            }
            if (other.gravity != -2) {
                gravity = other.gravity;
            }
            // From here to the insets, the unset marker is 0, not -2. A source value of -2 is
            // copied, while a source value of 0 is ignored.
            if (other.cardMarginStart !=0) {
                cardMarginStart = other.cardMarginStart;
            }
            if (other.cardMarginEnd !=0) {
                cardMarginEnd = other.cardMarginEnd;
            }
            if (other.tooltipMargin !=0) {
                tooltipMargin = other.tooltipMargin;
            }
            if (other.tooltipPadding !=0) {
                tooltipPadding = other.tooltipPadding;
            }
            if (other.popupMargin !=0) {
                popupMargin = other.popupMargin;
            }
            if (other.popupHeight !=0) {
                popupHeight = other.popupHeight;
            }
            if (other.headerPadding !=0) {
                headerPadding = other.headerPadding;
            }
            if (other.footerPadding !=0) {
                footerPadding = other.footerPadding;
            }
            if (other.listPadding !=0) {
                listPadding = other.listPadding;
            }
            if (other.itemPadding !=0) {
                itemPadding = other.itemPadding;
            }
            if (other.bubblePadding !=0) {
                bubblePadding = other.bubblePadding;
            }
            if (other.imagePadding !=0) {
                imagePadding = other.imagePadding;
            }
            if (other.bubbleGap !=0) {
                bubbleGap = other.bubbleGap;
            }
            if (other.chipPadding !=0) {
                chipPadding = other.chipPadding;
            }
            if (other.chipMargin !=0) {
                chipMargin = other.chipMargin;
            }
            if (other.tagSpacing !=0) {
                tagSpacing = other.tagSpacing;
            }
            if (other.tagPadding !=0) {
                tagPadding = other.tagPadding;
            }

            if (other.popupElevation !=0) {
                popupElevation = other.popupElevation;
            }
            if (other.popupRadius !=0) {
                popupRadius = other.popupRadius;
            }
            if (other.popupWidth !=0) {
                popupWidth = other.popupWidth;
            }

            if (other.toolbarHeight !=0) {
                toolbarHeight = other.toolbarHeight;
            }
            if (other.toolbarPadding !=0) {
                toolbarPadding = other.toolbarPadding;
            }

            // Inset boxes are assigned by reference. Since BoxInsets is immutable, the two configs
            // cannot alter each other's boxes, only replace them.
            if (other.headerInsets !=null) {
                headerInsets = other.headerInsets;
            }
            if (other.footerInsets !=null) {
                footerInsets = other.footerInsets;
            }
            if (other.bubbleInsets !=null) {
                bubbleInsets = other.bubbleInsets;
            }
            if (other.avatarInsets !=null) {
                avatarInsets = other.avatarInsets;
            }
            if (other.inputInsets !=null) {
                inputInsets = other.inputInsets;
            }

            if (other.chipInsets !=null) {
                chipInsets = other.chipInsets;
            }
            if (other.tagInsets !=null) {
                tagInsets = other.tagInsets;
            }

            if (other.contentInsets !=null) {
                contentInsets = other.contentInsets;
            }
            if (other.listInsets !=null) {
                listInsets = other.listInsets;
            }
            if (other.imageInsets !=null) {
                imageInsets = other.imageInsets;
            }
            if (other.popupInsets !=null) {
                popupInsets = other.popupInsets;
            }

            // Back to -2 as unset for pageMargin and the picker, text-size and bubble-color
            // fields.
            if (other.pageMargin != -2) {
                pageMargin = other.pageMargin;
            }
            if (other.matIconTint != -2) {
                matIconTint = other.matIconTint;
            }
            if (other.agentBubbleColor != -2) {
                agentBubbleColor = other.agentBubbleColor;
            }
            if (other.userBubbleColor != -2) {
                userBubbleColor = other.userBubbleColor;
            }
            if (other.systemTextSize != -2) {
                systemTextSize = other.systemTextSize;
            }
            if (other.pickerTextSize != -2) {
                pickerTextSize = other.pickerTextSize;
            }
            if (other.pickerTextColor != -2) {
                pickerTextColor = other.pickerTextColor;
            }
            if (other.pickerSelectedTextColor != -2) {
                pickerSelectedTextColor = other.pickerSelectedTextColor;
            }
            if (other.pickerBorderWidth != -2) {
                pickerBorderWidth = other.pickerBorderWidth;
            }
            if (other.pickerBorderColor != -2) {
                pickerBorderColor = other.pickerBorderColor;
            }
            if (other.pickerSelectedBorderColor != -2) {
                pickerSelectedBorderColor = other.pickerSelectedBorderColor;
            }
            if (other.pickerBackgroundColor != -2) {
                pickerBackgroundColor = other.pickerBackgroundColor;
            }
            if (other.pickerPressedBackgroundColor != -2) {
                pickerPressedBackgroundColor = other.pickerPressedBackgroundColor;
            }
            if (other.pickerHorizontalMargin != -2) {
                pickerHorizontalMargin = other.pickerHorizontalMargin;
            }
            if (other.pickerVerticalMargin != -2) {
                pickerVerticalMargin = other.pickerVerticalMargin;
            }
            if (other.nameFont != null) {
                nameFont = other.nameFont;
            }
            if (other.timeFont != null) {
                timeFont = other.timeFont;
            }
            if (other.systemFont != null) {
                systemFont = other.systemFont;
            }
            if (other.pickerFont != null) {
                pickerFont = other.pickerFont;
            }
            if (other.nameInsets != null) {
                nameInsets = other.nameInsets;
            }
            if (other.agentAttachmentInsets != null) {
                agentAttachmentInsets = other.agentAttachmentInsets;
            }
            if (other.systemBubbleInsets != null) {
                systemBubbleInsets = other.systemBubbleInsets;
            }
            if (other.systemAttachmentInsets != null) {
                systemAttachmentInsets = other.systemAttachmentInsets;
            }
            if (other.userBubbleInsets != null) {
                userBubbleInsets = other.userBubbleInsets;
            }
            if (other.userAttachmentInsets != null) {
                userAttachmentInsets = other.userAttachmentInsets;
            }
            if (other.pickerTextInsets != null) {
                pickerTextInsets = other.pickerTextInsets;
            }

            // Copied even when other kept the default true, so this flag always ends up equal to
            // other's.
            autoHide = other.autoHide;
        }

        /**
         * Stores the tint in sendIconState, which also drives isSystemBubbleColored and
         * getSystemAttachmentDrawable.
         */
        public void setSendIcon(int value, int tint) {
            sendIconStateHolder.value = value;
            sendIconStateHolder.enabled = true;
            this.sendIconState = tint;
        }

        /**
         * Stores the tint in attachIconSize, which getAttachIcon reads as its tint.
         */
        public void setAttachIcon(int value, int tint) {
            attachIconState.value = value;
            attachIconState.enabled = true;
            this.attachIconSize = tint;

        }

        /**
         * Replaces any previous callback; passing null makes notifyCallback do nothing.
         */
        void setCallback(Runnable callback) {
            this.callback = callback;
        }

        /**
         * The tint goes into emojiIconState, which getEmojiIcon reads.
         */
        public void setEmojiIcon(int value, int tint) {
            emojiIconStateHolder.value = value;
            emojiIconStateHolder.enabled = true;
            emojiIconState = tint;
        }



        /**
         * Stores the tint in avatarSize, the field getMenuIcon passes to loadTintedDrawable.
         */
        public void setMenuIcon(int value, int tint) {
            menuIconState.value = value;
            menuIconState.enabled = true;
            this.avatarSize = tint;

        }
    }
}
