/*
 * Binds a list of Conversation records to RecyclerView rows, styling each row from a
 * ThemeFragment.ThemeConfig and reporting taps to a SdkSession.ItemClickListener.
 * onCreateViewHolder inflates the row layout, and the holder looks up its child views once.
 * onBindViewHolder then reapplies the theme colors, fonts and sizes before it fills in the name,
 * preview, time, unread badge and avatar from the item, because a recycled row keeps whatever its
 * previous bind left. replaceItems swaps the contents of the shared list and triggers a full
 * rebind. The bold and normal typefaces and spans are created lazily on the first "user" row and
 * are reused by all later rows.
 */
package com.mitanix.dimelosdk.main;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import model.Conversation;
import res.DrawableIds;
import res.IdIds;
import res.LayoutIds;
import res.StringIds;
import util.CustomTypefaceSpan;
import util.UiUtils;

public class ConversationAdapter extends RecyclerView.Adapter<ConversationAdapter.ConversationViewHolder> {

    /**
     * This is the same list instance passed to the constructor, and replaceItems mutates it in
     * place, so the caller's reference sees every change.
     */
    private List<Conversation> items;
    private SdkSession.ItemClickListener listener;
    /**
     * Built lazily from the name view's typeface on the first bind of a "user" row and reused
     * afterwards; it stays null if no such row is ever bound.
     */
    private Typeface boldTypeface;
    private Typeface normalTypeface;
    private CustomTypefaceSpan boldSpan;
    private CustomTypefaceSpan normalSpan;
    private ThemeFragment.ThemeConfig theme;

    public ConversationAdapter(List<Conversation> items, SdkSession.ItemClickListener listener, ThemeFragment.ThemeConfig theme) {
        this.items = items;
        this.listener = listener;
        this.theme = theme;
    }

    @Override
    public void onBindViewHolder(final ConversationViewHolder holder, final int position) {
        Conversation item = items.get(position);

        // background color
        holder.containerView.setBackgroundColor(theme.emojiIconSize);

        //colors
        holder.previewView.setTextColor(theme.statusColor);
        holder.nameView.setTextColor(theme.barColor);
        holder.timeView.setTextColor(theme.barHeight);
        holder.unreadView.setTextColor(theme.menuIconSize);
        // The cast requires the badge's layout background to be a GradientDrawable, and any other
        // drawable type throws ClassCastException here; its fill is recolored on every bind.
        GradientDrawable bgShape = (GradientDrawable) holder.unreadView.getBackground();
        bgShape.setColor(theme.headerIconSize);
        holder.unreadView.setBackground(bgShape);
        // Each font is applied only when the theme sets it and the view does not already use it,
        // so a null theme font leaves the layout's typeface in place.
        if( theme.headerFont  != null && holder.unreadView.getTypeface() != theme.headerFont )
            holder.unreadView.setTypeface( theme.headerFont );
        if( theme.titleFont != null && holder.previewView.getTypeface() != theme.titleFont )
            holder.previewView.setTypeface( theme.titleFont );
        if( theme.subtitleFont != null && holder.nameView.getTypeface() != theme.subtitleFont )
            holder.nameView.setTypeface( theme.subtitleFont );
        if( theme.captionFont != null && holder.timeView.getTypeface() != theme.captionFont )
            holder.timeView.setTypeface( theme.captionFont );

        // COMPLEX_UNIT_PX makes these theme values raw pixels rather than scaled sp units.
        holder.unreadView.setTextSize( TypedValue.COMPLEX_UNIT_PX ,theme.pageMargin );
        holder.previewView.setTextSize( TypedValue.COMPLEX_UNIT_PX ,theme.tooltipMargin );
        holder.nameView.setTextSize( TypedValue.COMPLEX_UNIT_PX ,theme.tooltipPadding );
        holder.timeView.setTextSize( TypedValue.COMPLEX_UNIT_PX ,theme.popupMargin );

        if( item.name != null && !item.name.isEmpty()) {
            if( item.nameType != null && item.nameType.equals("user") ){
                // The typefaces derive from the name view's current typeface, which the block
                // above may just have set to theme.subtitleFont; once cached they are not rebuilt,
                // even if a later theme differs.
                if( boldTypeface == null ){
                    boldTypeface = Typeface.create(holder.nameView.getTypeface(), Typeface.BOLD);
                }
                if( normalTypeface == null )
                    normalTypeface = Typeface.create(holder.nameView.getTypeface(), Typeface.NORMAL);
                if( boldSpan == null ) {
                    boldSpan = new CustomTypefaceSpan(boldTypeface);
                }
                if( normalSpan == null )
                    normalSpan = new CustomTypefaceSpan(normalTypeface);
                Resources res = holder.nameView.getContext().getResources();
                String boldText = res.getString(StringIds.ASSIGNED_TO_ID);
                String normalText = " "+item.name;
                // Example: an 11-character localized prefix and the name "Ann" give normalText "
                // Ann" (4 characters), so the bold span covers 0 to 11 and the normal span covers
                // 11 to 15.
                Spannable word = new SpannableString(boldText + normalText);
                word.setSpan(boldSpan, 0, boldText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                word.setSpan(normalSpan, boldText.length(), boldText.length() + normalText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.nameView.setText(word);
            } else {
                holder.nameView.setText(item.name);
                // A name that is not a "user" name is bolded only when the conversation has unread
                // messages.
                holder.nameView.setTypeface(theme.subtitleFont, item.unreadCount > 0 ? Typeface.BOLD : Typeface.NORMAL);
            }
        } else {
            holder.nameView.setText("");
        }

        // A null, empty or literal "null" preview counts as missing and is replaced by the
        // localized StringIds.A_FILE text.
        if (item.lastMessagePreview != null && !item.lastMessagePreview.isEmpty() && !item.lastMessagePreview.equals("null")) {
            holder.previewView.setText(item.lastMessagePreview);
        } else {
            holder.previewView.setText(holder.itemView.getContext().getString(StringIds.A_FILE));
        }

        // This runs after the font check above, so the preview weight always follows unreadCount.
        holder.previewView.setTypeface(theme.titleFont, item.unreadCount > 0 ? Typeface.BOLD : Typeface.NORMAL);

        if (item.timestamp != null) {
            String dateResult;
            // The timestamp is treated as seconds, so 90 becomes 90000 ms; the 1000L keeps the
            // multiplication in long arithmetic.
            long dateMillis = item.timestamp * 1000L;
            // Today shows only a short time; other days show the date without the year, and a date
            // outside the current year (per UiUtils.isThisYear) switches to month and year without
            // the day.
            if (DateUtils.isToday(dateMillis)) {
                dateResult = DateFormat.getTimeInstance(DateFormat.SHORT).format(dateMillis);
            } else {
                dateResult = DateUtils.formatDateTime(holder.timeView.getContext(), dateMillis, DateUtils.FORMAT_NO_YEAR);
                String monthYearText = DateUtils.formatDateTime(holder.timeView.getContext(), dateMillis, DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_YEAR);
                if (!UiUtils.isThisYear(new Date(dateMillis))) {
                    dateResult = monthYearText;
                }
            }
            holder.timeView.setText(dateResult);
        } else {
            holder.timeView.setText("");
        }

        // Counts above 99 are capped, so 150 shows "99+" and 7 shows "7"; a zero count still gets
        // the text "0", but the badge is hidden.
        holder.unreadView.setText(item.unreadCount > 99 ? "99+" : String.valueOf(item.unreadCount));
        holder.unreadView.setVisibility(item.unreadCount == 0 ? View.GONE : View.VISIBLE);
        UiUtils.adjustCountBadge(holder.unreadView, item.unreadCount);

        try {
            // theme.dividerColorRef is used as a drawable resource id; if no such resource exists,
            // the default avatar icon is shown instead.
            holder.avatarView.setImageResource(theme.dividerColorRef);
        } catch (Resources.NotFoundException e) {
            holder.avatarView.setImageResource(DrawableIds.DEFAULT_AVATAR_ICON);
        }

        Drawable avatarDrawable = holder.avatarView.getDrawable();
        // mutate() gives this view its own drawable state, so the tint below does not spread to
        // other users of the same resource.
        avatarDrawable.mutate();
        avatarDrawable.setColorFilter(theme.titleSize, PorterDuff.Mode.SRC_IN);

        holder.statusView.setBackground(UiUtils.createBackgroundDrawable(Color.TRANSPARENT, theme.subtitleSize));
        // The avatar shows only for conversations with no unread messages whose item allows it.
        holder.avatarView.setVisibility((item.unreadCount > 0 || !item.showAvatar) ? View.GONE : View.VISIBLE);
        // Each bind sets a new listener that replaces the one from the row's previous position,
        // and it reports the position captured at bind time together with true.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClicked(position, true);
            }
        });
    }

    @Override
    public ConversationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ConversationViewHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutIds.ITEM_CONVERSATION, parent, false));
    }

    /**
     * Clears and refills the list held since construction, then redraws all rows; the argument's
     * elements are copied into that list and the argument itself is not kept.
     */
    public void replaceItems(List<Conversation> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Ids equal positions, so they identify slots rather than conversations.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returning the position makes every row its own view type, so RecyclerView reuses a holder
     * only for the same position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * Looks up the row's child views once when the layout is inflated; the layout must contain all
     * seven ids, or a field stays null and binding throws.
     */
    class ConversationViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private TextView previewView;
        private TextView timeView;
        private TextView unreadView;
        private ImageView avatarView;
        private View containerView;
        private View statusView;

        ConversationViewHolder(View view) {
            super(view);
            nameView = (TextView) view.findViewById(IdIds.VIEW_CONV_NAME);
            previewView = (TextView) view.findViewById(IdIds.VIEW_CONV_PREVIEW);
            timeView = (TextView) view.findViewById(IdIds.VIEW_CONV_TIME);
            unreadView = (TextView) view.findViewById(IdIds.VIEW_CONV_COUNT);
            avatarView = (ImageView) view.findViewById(IdIds.VIEW_AVATAR);
            containerView = view.findViewById(IdIds.VIEW_CONTAINER);
            statusView = view.findViewById(IdIds.VIEW_AVATAR_STATUS);
        }
    }
}
