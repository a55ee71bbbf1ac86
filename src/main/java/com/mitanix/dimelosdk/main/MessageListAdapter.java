/*
 * Binds a chat transcript held in a caller-supplied list to a RecyclerView and picks one of seven
 * holder classes for each message from its sender type and content flags. getItemViewType maps a
 * message to a kind: 0 for senders other than agent or system, 1 to 6 for agent or system text,
 * status, quick replies, rich card, carousel or template, plus 10 for location messages.
 * onCreateViewHolder inflates the matching layout, and each holder's bind fills it from the
 * message and the adapter-wide ThemeConfig style. Shared helpers such as bindTimestamp,
 * bindAvatar, bindMessageItem and applyTextStyle are called from several holders and index the
 * same items list, so the positions passed to them must be positions in that list. While binding,
 * the adapter also drives the host fragment: it switches input on and off, sends picker actions,
 * opens files and URLs, and runs onTopReached when the first row is bound.
 */
package com.mitanix.dimelosdk.main;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import image.BitmapHolder;

import com.mitanix.dimelosdk.utilities.DMXCollectionPicker.DMXCollectionPicker;
import com.mitanix.dimelosdk.utilities.DMXCustomLinearLayoutManager;
import com.mitanix.dimelosdk.utilities.DMXShapesImage;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.github.rubensousa.gravitysnaphelper.GravitySnapHelper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import maps.MapHelper;

import picker.PickerItem;

import util.GeoUtils;
import util.LinkifyHelper;
import util.UiUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import res.ColorIds;
import res.DimenIds;
import res.DrawableIds;
import res.IdIds;
import res.LayoutIds;
import res.StringIds;
import res.StyleIds;

import model.Attachment;
import model.CarouselItem;
import model.ChatMessage;
import model.ChipOption;
import model.PlaceSelection;

/**
 * The items list is kept by reference, so whoever changes it must also notify the adapter.
 * avatarRequest is the only field that changes after construction; all the others are final.
 */
public class MessageListAdapter
    extends RecyclerView.Adapter<MessageListAdapter.BaseViewHolder> {

  final ChatFragment host;
  final SdkSession.AppInfo session;
  final ThemeFragment.ThemeConfig style;
  /**
   * Optional callback; onBindViewHolder runs it only when position 0 is bound and the list holds
   * more than one message. Passing null turns it off.
   */
  private final Runnable onTopReached;

  private final List<ChatMessage> items;

  /**
   * Built lazily from the first bound message that carries an agentAvatar and never reset
   * afterwards, so every later avatar is loaded from that first request, whatever URL the later
   * message holds.
   */
  private RequestBuilder<Bitmap> avatarRequest;

  public MessageListAdapter(ChatFragment host, SdkSession.AppInfo session, ThemeFragment.ThemeConfig style,
      List<ChatMessage> items,
      Runnable onTopReached) {
    this.host = host;
    this.session = session;
    this.style = style;
    this.items = items;
    this.onTopReached = onTopReached;
  }

  @Override public int getItemCount() {
    return items.size();
  }

  /**
   * The location offset keeps location and non-location messages of the same kind apart. Example:
   * an agent rich card that is also a location gets 4 + 10 = 14, and an outgoing location gets 0 +
   * 10 = 10; onCreateViewHolder sends both to its default branch.
   */
  @Override public int getItemViewType(int position) {
    ChatMessage item = items.get(position);

    int typeIndex = getMessageKind(item);

    // location messages use the types above 10
    if (item.isLocation()) {
      typeIndex += 10;
    }

    return typeIndex;
  }

  /**
   * The order of the checks decides ties. Quick replies win only on the last item; a quick-reply
   * message elsewhere in the list falls through to the later checks and becomes plain text (1)
   * unless another flag matches. A message flagged both as rich card and as carousel gets 4.
   * senderType must not be null, because a switch on a null String throws NullPointerException.
   */
  private int getMessageKind(ChatMessage item) {
    int typeIndex;
    switch (item.senderType) {
      case "system":
      case "agent":
        // indexOf returns the first element equal to item under ChatMessage.equals and scans the
        // list each time, so the last-item test costs a linear search for every agent or system
        // message.
        int index = items.indexOf(item);
        if (item.isQuickReplies() && index == items.size() - 1) {
          typeIndex = 3;
        } else if (item.isRichCard()) {
          typeIndex = 4;
        } else if (item.isCarousel()) {
          typeIndex = 5;
        } else if (item.isTemplate()) {
          typeIndex = 6;
        } else if (item.isStatus()) {
          typeIndex = 2;
        } else {
          typeIndex = 1;
        }
        break;
      default:
        typeIndex = 0;
        break;
    }
    return typeIndex;
  }

  /**
   * Kinds 4 and 6 share the rich card layout. Kind 0 covers every non-agent, non-system message
   * that is not a location, and LocationViewHolder renders plain user text as well. Every value of
   * 10 or more falls into the default branch.
   */
  @Override
  public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    BaseViewHolder holder;

    switch (viewType) {
      case 1: {
        holder = new TextMessageViewHolder(
            LayoutInflater.from(parent.getContext()).inflate(LayoutIds.dmx_card_text, parent, false));
        break;
      }
      case 2: {
        holder = new SimpleMessageViewHolder(
            LayoutInflater.from(parent.getContext())
                .inflate(LayoutIds.dmx_card_simple, parent, false));
        break;
      }
      case 3: {
        holder = new PickerViewHolder(
            LayoutInflater.from(parent.getContext())
                .inflate(LayoutIds.dmx_card_picker, parent, false));
        break;
      }
      case 5: {
        holder = new CarouselViewHolder(
            LayoutInflater.from(parent.getContext())
                .inflate(LayoutIds.dmx_card_carousel, parent, false));
        break;
      }
      case 4:
      case 6: {
        holder = new RichCardViewHolder(
            LayoutInflater.from(parent.getContext())
                .inflate(LayoutIds.dmx_card_rich_card, parent, false));
        break;
      }
      case 0: {
        holder = new LocationViewHolder(LayoutInflater.from(parent.getContext())
            .inflate(LayoutIds.dmx_card_location, parent, false));
        break;
      }
      default: {
        // Without map support, location kinds reuse the location layout, so agent and user
        // locations still get a holder.
        if (MapHelper.isMapAvailable()) {
          holder = new MapViewHolder(
              LayoutInflater.from(parent.getContext()).inflate(LayoutIds.dmx_card_map, parent, false));
        } else {
          holder = new LocationViewHolder(LayoutInflater.from(parent.getContext())
              .inflate(LayoutIds.dmx_card_location, parent, false));
        }
        break;
      }
    }

    return holder;
  }

  /**
   * Works only on BaseMessageViewHolder and PickerViewHolder. Any other holder fails the cast in
   * the else branch with ClassCastException. Text size is applied in raw pixels taken from
   * style.headerPadding.
   */
  private void applyTextStyle(BaseViewHolder holder) {
    TextView textView;
    View bubbleLayout;

    if (holder instanceof BaseMessageViewHolder) {
      BaseMessageViewHolder h = (BaseMessageViewHolder) holder;
      textView = h.contentText;
      bubbleLayout = h.textPreviewRowLayout;
    } else {
      PickerViewHolder h = (PickerViewHolder) holder;
      textView = h.contentText;
      bubbleLayout = h.textPreviewRowLayout;
    }

    // When inputInsets is null, the bubble keeps whatever padding it already has, which on a
    // recycled view may be padding set by an earlier bind.
    ThemeFragment.ThemeConfig.BoxInsets insets = style.inputInsets;
    if (insets != null) {
      bubbleLayout.setPadding(insets.left, insets.top, insets.right, insets.bottom);
    }

    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.headerPadding);
    textView.setTextColor(style.matIconTint);
    textView.setLinkTextColor(style.matIconTint);

    // Typefaces are compared by reference, so setTypeface is skipped when the view already holds
    // the same Typeface object.
    if (style.italicFont != null && textView.getTypeface() != style.italicFont) {
      textView.setTypeface(style.italicFont);
    }
  }

  /**
   * Replaces any earlier click listener on clickableObject. objectToToggle may be null, as
   * MapViewHolder passes it; the adapter, both views and the message are handed to
   * ConfirmClickListener.
   */
  private void setupClickToggle(final ChatMessage item, View clickableObject,
      final View objectToToggle) {
    clickableObject.setOnClickListener(
        new ConfirmClickListener(this, clickableObject, objectToToggle, item));
  }

  /**
   * Returns true only when a previous message exists and exactly one of the two is outgoing.
   * Example: previous outgoing and current incoming gives true; two outgoing messages give false;
   * position 0 always gives false.
   */
  private boolean isSenderChanged(ChatMessage item, int position) {
    ChatMessage prevMessage = position == 0 ? null : items.get(position - 1);
    return prevMessage != null
        && (item.isOutgoing() && !prevMessage.isOutgoing()
        || !item.isOutgoing() && prevMessage.isOutgoing());
  }

  /**
   * Looks up the avatar views for each holder type. Only the carousel holder supplies cardLayout
   * and bubbleContent, so the padding changes below affect carousels alone. The holder must be one
   * of the five listed types, otherwise the final cast to TextMessageViewHolder throws.
   */
  private void bindAvatar(final ChatMessage item, RecyclerView.ViewHolder holder) {

    LinearLayout cardLayout = null;

    FrameLayout avatarContainer;
    ImageView avatarView;
    ViewGroup bubbleContent = null;

    boolean isCarousel;
    boolean isRichCard;
    boolean isPicker;
    boolean isSimpleCard;

    isCarousel = holder instanceof CarouselViewHolder;
    isRichCard = holder instanceof RichCardViewHolder;
    isPicker = holder instanceof PickerViewHolder;
    isSimpleCard = holder instanceof SimpleMessageViewHolder;

    if (isCarousel) {
      CarouselViewHolder h = (CarouselViewHolder) holder;

      bubbleContent = h.carouselView;
      avatarContainer = h.avatarCard;
      avatarView = h.avatarImage;
      cardLayout = h.bubbleLayout;
    } else if (isRichCard) {
      RichCardViewHolder h = (RichCardViewHolder) holder;
      avatarContainer = h.avatarCard;
      avatarView = h.avatarImage;
    } else if (isPicker) {
      PickerViewHolder h = (PickerViewHolder) holder;
      avatarContainer = h.avatarCard;
      avatarView = h.avatarImage;
    } else if (isSimpleCard) {
      SimpleMessageViewHolder h = (SimpleMessageViewHolder) holder;
      avatarContainer = h.avatarCard;
      avatarView = h.avatarImage;
    } else {
      TextMessageViewHolder h = (TextMessageViewHolder) holder;
      avatarContainer = h.avatarCard;
      avatarView = h.avatarImage;
    }

    // With style.autoHide false the avatar is always hidden. When it is true, the avatar is shown
    // subject to the welcome-message and showAvatar checks below.
    if (style.autoHide) {

      // the avatar request is built once and reused for every message
      if (item.agentAvatar != null && avatarRequest == null) {

        // The URL is the avatar url plus a signature from SdkSession as the jwt query parameter.
        // The bitmap is decoded at dmx_card_avatar_size in both dimensions, cached as source data
        // and shown without a fade.
        SdkSession.initPreferences();
        RequestBuilder<Bitmap> request =
            Glide.with(avatarView.getContext()).asBitmap().load(
                item.agentAvatar.url + "?jwt=" + SdkSession.getInstance().computeSignature());

        avatarRequest = request.override(
            avatarView.getContext().getResources().getDimensionPixelSize(DimenIds.dmx_card_avatar_size),
            avatarView.getContext().getResources().getDimensionPixelSize(DimenIds.dmx_card_avatar_size))
            .diskCacheStrategy(DiskCacheStrategy.DATA).dontAnimate();
      }

      // avatarRequest is non-null once any bound message has had an avatar, so from then on every
      // message in this branch loads that image, even one whose own agentAvatar is null.
      if (avatarRequest != null) {
        if (cardLayout != null) {
          cardLayout.setPadding(cardLayout.getPaddingLeft(),
              cardLayout.getContext().getResources().getDimensionPixelSize(DimenIds.dmx_avatar_padding_half),
              cardLayout.getPaddingRight(),
              cardLayout.getPaddingBottom());
        }

        avatarRequest.into(avatarView);

        if (bubbleContent != null) {
          // Shifts carousel content right past the avatar. Example: with dmx_avatar_padding = 8 px
          // and dmx_card_avatar_size = 32 px, the left padding is 8 * 2 + 32 = 48 px; without an
          // avatar it is only 8 px.
          bubbleContent.setPadding(
              bubbleContent.getContext().getResources().getDimensionPixelSize(DimenIds.dmx_avatar_padding) * 2
                  + bubbleContent.getContext()
                  .getResources()
                  .getDimensionPixelSize(DimenIds.dmx_card_avatar_size), 0, 0, 0);
        }
      } else {
        if (cardLayout != null) {
          cardLayout.setPadding(cardLayout.getPaddingLeft(), 0,
              cardLayout.getPaddingRight(),
              cardLayout.getPaddingBottom());
        }

        if (bubbleContent != null) {
          bubbleContent.setPadding(
              bubbleContent.getContext().getResources().getDimensionPixelSize(DimenIds.dmx_avatar_padding), 0,
              0, 0);
        }
      }

      // item.text must be non-null here. The welcome message never shows an avatar, and any other
      // message shows one only if its showAvatar flag is set. The image is loaded into the view
      // even when its container ends up GONE.
      if (!item.text.equals(session.manager.getSettings().getWelcomeMessage()) && item.showAvatar) {
        avatarContainer.setVisibility(View.VISIBLE);
      } else {
        avatarContainer.setVisibility(View.GONE);
      }
    } else {
      if (cardLayout != null) {
        cardLayout.setPadding(cardLayout.getPaddingLeft(), 0,
            cardLayout.getPaddingRight(),
            cardLayout.getPaddingBottom());
      }

      avatarContainer.setVisibility(View.GONE);

      if (bubbleContent != null) {
        bubbleContent.setPadding(
            bubbleContent.getContext().getResources().getDimensionPixelSize(DimenIds.dmx_avatar_padding), 0,
            0, 0);
      }
    }
  }

  /**
   * Shared by rich cards and carousel items. holder must be a RichCardViewHolder or a
   * CarouselItemViewHolder, because every view is read through one of those two casts.
   * carouselItem supplies the content and item supplies the cardImages lookup. firstItem, which is
   * null for rich cards, fixes the image height so that all cards of one carousel match.
   */
  private void bindMessageItem(final ChatMessage item, final CarouselItem carouselItem,
      final CarouselItem firstItem, RecyclerView.ViewHolder holder) {

    TextView titleText;
    TextView subtitleText;
    TextView priceText;
    LinearLayout priceLayout;
    LinearLayout actionLayout;
    final DMXShapesImage productImage;
    ImageView actionIcon;
    View divider;
    RelativeLayout optionsLayout;
    LinearLayout footerLayout;
    LinearLayout cardLayout;
    LinearLayout buttonLayout;
    View separator;
    final View parent;

    final boolean isCarousel = holder instanceof CarouselViewHolder.CarouselAdapter.CarouselItemViewHolder;

    titleText = isCarousel ? ((CarouselViewHolder.CarouselAdapter.CarouselItemViewHolder) holder).titleText
        : ((RichCardViewHolder) holder).titleText;
    subtitleText = isCarousel ? ((CarouselViewHolder.CarouselAdapter.CarouselItemViewHolder) holder).subtitleText
        : ((RichCardViewHolder) holder).subtitleText;
    priceText = isCarousel ? ((CarouselViewHolder.CarouselAdapter.CarouselItemViewHolder) holder).priceText
        : ((RichCardViewHolder) holder).priceText;
    priceLayout = isCarousel ? ((CarouselViewHolder.CarouselAdapter.CarouselItemViewHolder) holder).priceLayout
        : ((RichCardViewHolder) holder).priceLayout;
    actionLayout = isCarousel ? ((CarouselViewHolder.CarouselAdapter.CarouselItemViewHolder) holder).actionLayout
        : ((RichCardViewHolder) holder).actionLayout;
    productImage = isCarousel ? ((CarouselViewHolder.CarouselAdapter.CarouselItemViewHolder) holder).productImage
        : ((RichCardViewHolder) holder).productImage;
    actionIcon = isCarousel ? ((CarouselViewHolder.CarouselAdapter.CarouselItemViewHolder) holder).actionIcon
        : ((RichCardViewHolder) holder).actionIcon;
    divider = isCarousel ? ((CarouselViewHolder.CarouselAdapter.CarouselItemViewHolder) holder).divider
        : ((RichCardViewHolder) holder).divider;
    optionsLayout = isCarousel ? ((CarouselViewHolder.CarouselAdapter.CarouselItemViewHolder) holder).optionsLayout
        : ((RichCardViewHolder) holder).optionsLayout;
    footerLayout = isCarousel ? ((CarouselViewHolder.CarouselAdapter.CarouselItemViewHolder) holder).footerLayout
        : ((RichCardViewHolder) holder).footerLayout;
    cardLayout = isCarousel ? ((CarouselViewHolder.CarouselAdapter.CarouselItemViewHolder) holder).cardLayout
        : ((RichCardViewHolder) holder).cardLayout;
    buttonLayout = isCarousel ? ((CarouselViewHolder.CarouselAdapter.CarouselItemViewHolder) holder).buttonLayout
        : ((RichCardViewHolder) holder).buttonLayout;
    separator = isCarousel ? ((CarouselViewHolder.CarouselAdapter.CarouselItemViewHolder) holder).separator
        : ((RichCardViewHolder) holder).separator;
    parent = holder.itemView;

    // Colours and pixel text sizes come from ThemeConfig fields as they are named, for example
    // chipPadding used as the title size.
    titleText.setTextColor(style.sendTint);
    subtitleText.setTextColor(style.attachTint);
    priceText.setTextColor(style.emojiTint);

    titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.chipPadding);
    subtitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.chipMargin);
    priceText.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.tagSpacing);

    if (style.buttonFont != null && titleText.getTypeface() != style.buttonFont) {
      titleText.setTypeface(style.buttonFont);
    }

    if (style.labelFont != null && subtitleText.getTypeface() != style.labelFont) {
      subtitleText.setTypeface(style.labelFont);
    }

    if (style.inputFont != null && priceText.getTypeface() != style.inputFont) {
      priceText.setTypeface(style.inputFont);
    }

    // The card layout's background must be a GradientDrawable, or the cast throws. Its stroke is
    // set to dmx_border_size in style.iconTint.
    GradientDrawable cardBg = (GradientDrawable) cardLayout.getBackground();
    cardBg.setStroke(parent.getContext().getResources().getDimensionPixelSize(DimenIds.dmx_border_size),
        style.iconTint);
    cardLayout.setBackground(cardBg);

    separator.setBackgroundColor(style.iconTint);

    // When style.cornerRadius equals the colour of dmx_transparent, the button area is filled with
    // style.textColor; otherwise with style.cornerRadius itself.
    boolean isModern = style.cornerRadius == ContextCompat.getColor(parent.getContext(),
        ColorIds.dmx_transparent);

    GradientDrawable optionBg = (GradientDrawable) buttonLayout.getBackground();
    optionBg.setColor(isModern ? style.textColor : style.cornerRadius);
    buttonLayout.setBackground(optionBg);

    // A null or empty title hides the view rather than showing blank space; the subtitle follows
    // the same rule.
    if (carouselItem.title != null && carouselItem.title.length() > 0) {
      titleText.setVisibility(View.VISIBLE);
      titleText.setText(carouselItem.title);
    } else {
      titleText.setVisibility(View.GONE);
    }

    if (carouselItem.subtitle != null && carouselItem.subtitle.length() > 0) {
      subtitleText.setVisibility(View.VISIBLE);
      subtitleText.setText(carouselItem.subtitle);

      LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) subtitleText.getLayoutParams();
      lp.setMargins(0, style.toolbarHeight, 0, 0);
      subtitleText.setLayoutParams(lp);
    } else {
      subtitleText.setVisibility(View.GONE);
    }

    // The image is looked up by the item's imageId and may be null. It decides the background
    // shapes, the image area and the image click below.
    final Attachment image = item.cardImages.find(carouselItem.imageId);
    // When a URL is present, the price row shows the link title, or else only the host part of the
    // URL. If the URL cannot be parsed by java.net.URL, the raw string is shown instead. Both the
    // footer and a ready image then open the URL.
    if (carouselItem.url != null && carouselItem.url.length() > 0) {
      priceLayout.setVisibility(View.VISIBLE);
      if (carouselItem.linkTitle != null && carouselItem.linkTitle.length() > 0) {
        priceText.setText(carouselItem.linkTitle);
      } else {
        try {
          priceText.setText(new URL(carouselItem.url).getHost());
        } catch (MalformedURLException e) {
          e.printStackTrace();
          priceText.setText(carouselItem.url);
        }
      }
      footerLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          openUrl(carouselItem.url);
        }
      });
      // The image opens the link only when the image exists and needsDownload is false; an image
      // still to be downloaded keeps its action icon for loading instead.
      if (image != null && !image.needsDownload()) {
        productImage.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            openUrl(carouselItem.url);
          }
        });
      }

      LinearLayout.LayoutParams priceLp = (LinearLayout.LayoutParams) priceLayout.getLayoutParams();
      priceLp.setMargins(0, style.toolbarPadding, 0, 0);
      priceLayout.setLayoutParams(priceLp);
    } else {
      priceLayout.setVisibility(View.GONE);
      footerLayout.setOnClickListener(null);
      if (image != null && !image.needsDownload()) {
        productImage.setOnClickListener(null);
      }
    }

    // There are four bottom shapes, chosen by two facts: whether the item has options (button
    // variants) and whether it has an image (full_image variants).
    int backgroundRes;
    if (carouselItem.options != null && carouselItem.options.size() > 0) {
      backgroundRes = image == null ? DrawableIds.dmx_shape_card_bottom_button
          : DrawableIds.dmx_shape_card_bottom_button_full_image;
    } else {
      backgroundRes = image == null ? DrawableIds.dmx_shape_card_bottom
          : DrawableIds.dmx_shape_card_bottom_full_image;
    }
    footerLayout.setBackgroundResource(backgroundRes);

    LinearLayout.LayoutParams footerLp = (LinearLayout.LayoutParams) footerLayout.getLayoutParams();

    // Read back after setBackgroundResource, so this is the drawable just set from the chosen
    // resource. It must be a GradientDrawable for the cast to succeed.
    GradientDrawable footerBg = (GradientDrawable) footerLayout.getBackground();

    ViewGroup.LayoutParams cardSizeParams = cardLayout.getLayoutParams();

    // An image counts only when it exists and has a non-empty url. Otherwise the image area is
    // hidden and the widths depend on whether there are options.
    if (image != null && image.url != null && image.url.length() > 0) {
      optionsLayout.setVisibility(View.VISIBLE);

      ViewGroup.LayoutParams imageSizeParams = optionsLayout.getLayoutParams();
      int imageHeight;
      // carousel items take the height of the first item so that all cards match
      if (isCarousel && firstItem != null && item.cardImages.find(firstItem.imageId) != null) {
        if (item.cardImages.find(firstItem.imageId).isSquare()) {
          imageHeight = parent.getContext().getResources().getDimensionPixelSize(DimenIds.dmx_card_image_size_square);
        } else {
          imageHeight = parent.getContext().getResources().getDimensionPixelSize(DimenIds.dmx_card_image_size_rectangular);
        }
      } else {
        if (image.isSquare()) {
          imageHeight = parent.getContext().getResources().getDimensionPixelSize(DimenIds.dmx_card_image_size_square);
        } else {
          imageHeight = parent.getContext().getResources().getDimensionPixelSize(DimenIds.dmx_card_image_size_rectangular);
        }
      }

      imageSizeParams.height = imageHeight;
      optionsLayout.setLayoutParams(imageSizeParams);

      // The same signed-URL pattern as the avatar, sized to the card width and the chosen height,
      // with a placeholder shown while the image loads.
      SdkSession.initPreferences();
      RequestBuilder<Bitmap> request = Glide.with(parent.getContext()).asBitmap()
          .load(image.url + "?jwt=" + SdkSession.getInstance().computeSignature());
      request
          .override(parent.getContext().getResources().getDimensionPixelSize(DimenIds.dmx_card_width),
              imageHeight)
          .diskCacheStrategy(DiskCacheStrategy.DATA)
          .placeholder(DrawableIds.dmx_shape_attachment_default)
          .dontAnimate()
          .into(productImage);

      footerBg.setColor(style.textColor);
      // The footer sits inside the card's border on both sides. Example: a 240 px card width and a
      // 1 px border give a footer width of 240 - 1 * 2 = 238 px.
      footerLp.width = parent.getContext()
          .getResources()
          .getDimensionPixelSize(DimenIds.dmx_card_width)
          - parent.getContext().getResources().getDimensionPixelSize(DimenIds.dmx_border_size) * 2;
      footerLayout.setLayoutParams(footerLp);

      cardSizeParams.width = parent.getContext()
          .getResources()
          .getDimensionPixelSize(DimenIds.dmx_card_width);
      cardLayout.setLayoutParams(cardSizeParams);

      // Images that still need downloading show the divider and action icon; tapping the icon
      // hides both and loads the image.
      divider.setVisibility(image.needsDownload() ? View.VISIBLE : View.GONE);
      actionIcon.setVisibility(image.needsDownload() ? View.VISIBLE : View.GONE);

      // The reload repeats the signed load without a placeholder. imageHeight is captured from
      // this bind, so the reload keeps the height chosen above.
      actionIcon.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          actionIcon.setVisibility(View.GONE);
          divider.setVisibility(View.GONE);

          SdkSession.initPreferences();
          Glide.with(parent.getContext()).asBitmap().load(
              image.url + "?jwt=" + SdkSession.getInstance().computeSignature()).override(
              parent.getContext().getResources().getDimensionPixelSize(DimenIds.dmx_card_width),
                  imageHeight)
              .diskCacheStrategy(DiskCacheStrategy.DATA)
              .dontAnimate()
              .into(productImage);
        }
      });

      // footerLp is the object the footer already holds, so the margin edits here and in the
      // options step below are read from it without another setLayoutParams call.
      footerLp.setMargins(footerLp.leftMargin, 0, footerLp.rightMargin, footerLp.bottomMargin);
    } else {

      // Without an image, cards with options keep the fixed card width so that their buttons line
      // up, while cards without options shrink to their content.
      if (carouselItem.options != null && carouselItem.options.size() > 0) {
        footerLp.width = parent.getContext()
            .getResources()
            .getDimensionPixelSize(DimenIds.dmx_card_width)
            - parent.getContext().getResources().getDimensionPixelSize(DimenIds.dmx_border_size) * 2;
        cardSizeParams.width = parent.getContext()
            .getResources()
            .getDimensionPixelSize(DimenIds.dmx_card_width);
      } else {
        footerLp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        cardSizeParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
      }

      footerLayout.setLayoutParams(footerLp);
      cardLayout.setLayoutParams(cardSizeParams);

      // A 1 dp top margin separates the footer from the card top only when there is no image; with
      // an image it is 0.
      footerLp.setMargins(footerLp.leftMargin, UiUtils.dpToPx(parent.getContext(), 1),
          footerLp.rightMargin, footerLp.bottomMargin);

      footerBg.setColor(style.secondaryColor);

      optionsLayout.setVisibility(View.GONE);
    }

    footerLayout.setBackground(footerBg);

    // Recycled holders still contain the option views from an earlier bind, so they are removed
    // before new ones are added.
    actionLayout.removeAllViews();
    if (carouselItem.options != null && carouselItem.options.size() > 0) {
      buttonLayout.setVisibility(View.VISIBLE);

      // Each option becomes a styled TextView. A separator view of dmx_border_size height is added
      // after every option except the last, so 3 options add 5 children.
      for (final ChipOption option : carouselItem.options) {
        View optionSeparator = new View(actionLayout.getContext());
        optionSeparator.setBackgroundColor(style.iconTint);
        optionSeparator.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            parent.getContext().getResources().getDimensionPixelSize(DimenIds.dmx_border_size)));

        TextView optionView = new TextView(actionLayout.getContext());
        if (style.hintFont != null && optionView.getTypeface() != style.hintFont) {
          optionView.setTypeface(style.hintFont);
        }

        optionView.setTextColor(style.menuTint);
        optionView.setText(option.title);
        optionView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        optionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.tagPadding);
        optionView.setPadding(style.chipInsets.left, style.chipInsets.top, style.chipInsets.right,
            style.chipInsets.bottom);

        buttonLayout.setBackground(optionBg);

        // Only the last option gets the "last" button shape, with a different resource for
        // carousel cards and for rich cards.
        if (carouselItem.options.indexOf(option) == carouselItem.options.size() - 1) {
          optionView.setBackgroundResource(
              isCarousel ? DrawableIds.dmx_shape_card_button_last
                  : DrawableIds.dmx_shape_card_rich_card_button_last);
        }

        // ChipClickListener receives the adapter, the option, the message, the option view, the
        // card item and the row view.
        optionView.setOnClickListener(
            new ChipClickListener(this, option, item, optionView, carouselItem, parent));

        actionLayout.addView(optionView);

        if (carouselItem.options.indexOf(option) != carouselItem.options.size() - 1) {
          actionLayout.addView(optionSeparator);
        }
      }

      // The bottom margin is 0 when buttons follow the footer and 1 dp when the footer is the
      // bottom of the card.
      footerLp.setMargins(footerLp.leftMargin, footerLp.topMargin, footerLp.rightMargin, 0);
    } else {
      footerLp.setMargins(footerLp.leftMargin, footerLp.topMargin, footerLp.rightMargin,
          UiUtils.dpToPx(parent.getContext(), 1));
      buttonLayout.setVisibility(View.GONE);
    }

    footerLayout.setPadding(style.tagInsets.left, style.tagInsets.top, style.tagInsets.right,
        style.tagInsets.bottom);
  }

  /**
   * holder.bind runs first, so any input state a holder sets while binding, as PickerViewHolder
   * does, can still be overridden by the checks below.
   */
  @Override public void onBindViewHolder(BaseViewHolder holder, int position) {
    final ChatMessage item = items.get(position);

    holder.bind(item, position);

    View itemView = holder.itemView;
    // The row's top padding uses dmx_separator_spacing when the outgoing flag flips from the
    // previous message and dmx_avatar_spacing otherwise. Left, right and bottom padding are kept.
    if (isSenderChanged(item, position)) {
      itemView.setPadding(itemView.getPaddingLeft(),
          itemView.getContext().getResources().getDimensionPixelSize(DimenIds.dmx_separator_spacing),
          itemView.getPaddingRight(), itemView.getPaddingBottom());
    } else {
      itemView.setPadding(itemView.getPaddingLeft(),
          itemView.getContext().getResources().getDimensionPixelSize(DimenIds.dmx_avatar_spacing),
          itemView.getPaddingRight(), itemView.getPaddingBottom());
    }

    // Runs every time position 0 is bound, including rebinds, but never for a list of one message.
    if (position == 0 && items.size() > 1 && onTopReached != null) {
      onTopReached.run();
    }

    // The last row turns input back on unless it holds quick replies. The disablesInput check runs
    // after it, so a message that disables input wins even on the last row.
    if (position == items.size() - 1 && !item.isQuickReplies()) {
      host.setInputDisabled(false);
    }

    if (item.disablesInput) {
      host.setInputDisabled(true);
    }
  }

  /**
   * updateMapCamera adds a marker on every bind, so the map is cleared here to keep one message's
   * marker from showing on the next message bound to this holder.
   */
  @Override public void onViewRecycled(BaseViewHolder holder) {
    if (holder instanceof MapViewHolder) {
      GoogleMap googleMap = ((MapViewHolder) holder).googleMap;
      if (googleMap != null) {
        googleMap.clear();
      }
    }

    super.onViewRecycled(holder);
  }

  /**
   * Timestamps are in seconds, as the * 1000 conversion to Date shows. Example: a previous message
   * at 1000 and this one at 1301 differ by 301 > 300, so a header is shown; at 1300 the header is
   * hidden.
   */
  void bindTimestamp(final ChatMessage item, TextView header, TextView timestamp,
      LinearLayout container, int position) {
    // consecutive messages within five minutes share one header
    if (position == 0 || item.timestamp - items.get(position - 1).timestamp > 300) {
      Date date = new Date(item.timestamp * 1000);
      String headerText;
      String timestampText;

      // A custom dateFormat puts all the text in the header and leaves the time label empty,
      // although the label is still made visible below.
      if (style.dateFormat != null) {
        headerText = style.dateFormat.format(date);
        timestampText = "";
      } else {
        // The default path first resets the header's text appearance; the size, colour and font
        // set after the branch then override it.
        TextViewCompat.setTextAppearance(header, StyleIds.TextAppearance_AppCompat_Small);
        if (DateUtils.isToday(date.getTime())) {
          headerText = header.getContext().getResources().getString(StringIds.dmx_today);
        } else {
          // Dates from the current year omit the year and older dates include it. The time label
          // shows the short time format of the default locale.
          headerText = UiUtils.isThisYear(date) ? DateUtils.formatDateTime(header.getContext(),
              date.getTime(),
              DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR) : DateUtils.formatDateTime(
              header.getContext(), date.getTime(),
              DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
        }
        timestampText = DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
      }

      header.setText(headerText);
      timestamp.setText(timestampText);

      if (style.footerFont != null && header.getTypeface() != style.footerFont) {
        header.setTypeface(style.footerFont);
      }
      header.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.imagePadding);
      header.setTextColor(style.inputHeight);

      if (style.lightFont != null && timestamp.getTypeface() != style.lightFont) {
        timestamp.setTypeface(style.lightFont);
      }
      timestamp.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.bubblePadding);
      timestamp.setTextColor(style.tabBarHeight);

      header.setVisibility(View.VISIBLE);
      timestamp.setVisibility(View.VISIBLE);
      container.setVisibility(View.VISIBLE);
    } else {
      header.setVisibility(View.GONE);
      timestamp.setVisibility(View.GONE);
      container.setVisibility(View.GONE);
    }
  }

  /**
   * If no activity can handle the URL, the exception is caught and nothing happens.
   */
  private void openUrl(String url) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    try {
      host.startActivity(intent);
    } catch (ActivityNotFoundException e) {
    }
  }

  /**
   * Base of every row holder. The adapter's onBindViewHolder calls bind with the message and its
   * position in the adapter's list.
   */
  public abstract static class BaseViewHolder
      extends RecyclerView.ViewHolder {
    public BaseViewHolder(View itemView) {
      super(itemView);
    }

    /**
     * All holders set backgrounds through this one method, passing the drawable from the theme or
     * from a resource.
     */
    protected void setViewBackground(View view, Drawable drawable) {
      view.setBackground(drawable);
    }

    protected abstract void bind(ChatMessage item, int position);
  }

  /**
   * Agent and system text messages (kind 1). The superclass bind fills text, attachments and the
   * timestamp header, and this class adds the name row, attachment styling, bubble background,
   * fonts and avatar.
   */
  private class TextMessageViewHolder
      extends BaseMessageViewHolder {

    protected final TextView nameText;
    protected final TextView nameTimeText;
    protected final ImageView avatarImage;
    protected final CardView avatarCard;

    public TextMessageViewHolder(View itemView) {
      super(itemView);

      nameText = (TextView) itemView.findViewById(IdIds.dmx_title);
      nameTimeText = (TextView) itemView.findViewById(IdIds.dmx_header_time);
      avatarImage = (ImageView) itemView.findViewById(IdIds.dmx_avatar_image);
      avatarCard = (CardView) itemView.findViewById(IdIds.dmx_avatar_card);
    }

    @Override protected void bind(ChatMessage item, int position) {
      // Runs first so that the attachment views and texts exist before they are styled.
      super.bind(item, position);

      // The name and its short time appear only for a non-empty agentName, with sizes in pixels
      // and colours taken from style fields.
      if (item.agentName != null && !item.agentName.equals("")) {
        nameText.setVisibility(View.VISIBLE);
        nameText.setText(item.agentName);
        nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.listPadding);
        nameText.setTextColor(style.dividerHeight);
        nameTimeText.setVisibility(View.VISIBLE);
        nameTimeText.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(item.timestamp * 1000)));
        nameTimeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.itemPadding);
        nameTimeText.setTextColor(style.buttonPadding);
      } else {
        nameText.setVisibility(View.GONE);
        nameTimeText.setVisibility(View.GONE);
      }

      if (style.nameInsets != null) {
        ThemeFragment.ThemeConfig.BoxInsets insets = style.nameInsets;
        nameText.setPadding(insets.left, insets.top, insets.right, insets.bottom);
      }

      if (style.bubbleInsets != null) {
        ThemeFragment.ThemeConfig.BoxInsets insets = style.bubbleInsets;
        nameTimeText.setPadding(insets.left, insets.top, insets.right, insets.bottom);
      }

      // A rounded attachment gets a 20 dp card radius and the agent attachment colour. Otherwise
      // the image gets dmx_bubble_margin on all four sides inside a flat, transparent card.
      if (item.hasAttachments()) {
        if (style.isAgentAttachmentRounded()) {
          imageCard.setRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
              imageCard.getResources().getDisplayMetrics()));
          imageCard.setCardBackgroundColor(style.getAgentAttachmentColor());
        } else {
          RelativeLayout.LayoutParams bubbleParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
          bubbleParams.setMargins(
              imageView.getContext().getResources().getDimensionPixelSize(DimenIds.dmx_bubble_margin), imageView
                  .getContext()
                  .getResources()
                  .getDimensionPixelSize(DimenIds.dmx_bubble_margin), imageView
                  .getContext()
                  .getResources()
                  .getDimensionPixelSize(DimenIds.dmx_bubble_margin), imageView
                  .getContext()
                  .getResources()
                  .getDimensionPixelSize(DimenIds.dmx_bubble_margin));
          imageView.setLayoutParams(bubbleParams);

          imageCard.setRadius(0f);
          imageCard.setCardBackgroundColor(Color.TRANSPARENT);
        }

        setViewBackground(attachmentFullRowLayout, style.getAgentAttachmentDrawable(itemView.getContext()));

        if (style.agentAttachmentInsets != null) {
          ThemeFragment.ThemeConfig.BoxInsets insets = style.agentAttachmentInsets;
          attachmentFullRowLayout.setPadding(insets.left, insets.top, insets.right, insets.bottom);
        }
      }

      // A coloured bubble reloads the preview background and tints it with agentBubbleColor;
      // otherwise the theme supplies the whole drawable.
      if (style.isAgentBubbleColored()) {
        textPreviewRowLayout.setBackgroundResource(DrawableIds.dmx_preview_background);
        GradientDrawable bubbleBg = (GradientDrawable) textPreviewRowLayout.getBackground();
        bubbleBg.setColor(style.agentBubbleColor);
        textPreviewRowLayout.setBackground(bubbleBg);
      } else {
        setViewBackground(textPreviewRowLayout, style.getAgentBubbleDrawable(itemView.getContext()));
      }

      // Called after the background is set, because setting a background whose drawable has
      // padding replaces the view's padding, and applyTextStyle applies inputInsets.
      applyTextStyle(this);

      if (style.nameFont != null && nameText.getTypeface() != style.nameFont) {
        nameText.setTypeface(style.nameFont);
      }

      if (style.timeFont != null && nameTimeText.getTypeface() != style.timeFont) {
        nameTimeText.setTypeface(style.timeFont);
      }

      // 4 dp of top padding separates attachments from text only when the message has both.
      if (item.hasAttachments() && !item.text.isEmpty()) {
        attachmentFlipper.setPadding(0, UiUtils.dpToPx(itemView.getContext(), 4), 0, 0);
      } else {
        attachmentFlipper.setPadding(0, 0, 0, 0);
      }

      bindAvatar(item, this);
    }
  }

  /**
   * Status messages (kind 2). The constructor hides the name permanently and zeroes the time
   * label's margins; bind either centres the welcome message without a bubble or draws a system
   * bubble.
   */
  private class SimpleMessageViewHolder
      extends BaseMessageViewHolder {

    protected final LinearLayout contentRow;
    protected final RelativeLayout rowLayout;
    protected final TextView nameText;
    protected final TextView nameTimeText;
    protected final ImageView avatarImage;
    protected final CardView avatarCard;

    public SimpleMessageViewHolder(View itemView) {
      super(itemView);

      contentRow = (LinearLayout) itemView.findViewById(IdIds.dmx_layout_row_content);
      rowLayout = (RelativeLayout) itemView.findViewById(IdIds.dmx_row_layout);
      nameText = (TextView) itemView.findViewById(IdIds.dmx_title);
      nameText.setVisibility(View.GONE);
      nameTimeText = (TextView) itemView.findViewById(IdIds.dmx_header_time);

      LinearLayout.LayoutParams timeParams = (LinearLayout.LayoutParams) nameTimeText.getLayoutParams();
      timeParams.setMargins(0, 0, 0, 0);
      nameTimeText.setLayoutParams(timeParams);

      avatarImage = (ImageView) itemView.findViewById(IdIds.dmx_avatar_image);
      avatarCard = (CardView) itemView.findViewById(IdIds.dmx_avatar_card);
    }

    @Override protected void bind(ChatMessage item, int position) {
      super.bind(item, position);

      nameTimeText.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(item.timestamp * 1000)));
      nameTimeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.itemPadding);
      nameTimeText.setTextColor(style.buttonPadding);

      if (style.bubbleInsets != null) {
        ThemeFragment.ThemeConfig.BoxInsets insets = style.bubbleInsets;
        nameTimeText.setPadding(insets.left, insets.top, insets.right, insets.bottom);
      }

      // Both branches below edit these two LayoutParams objects, and they are applied together
      // after the branch.
      ViewGroup.LayoutParams rowParams = contentRow.getLayoutParams();
      LinearLayout.LayoutParams cardParams = (LinearLayout.LayoutParams) textPreviewRowLayout.getLayoutParams();

      // the welcome message is shown centered without a bubble
      if (item.text.equals(session.manager.getSettings().getWelcomeMessage())) {
        rowLayout.setGravity(Gravity.CENTER);

        textPreviewRowLayout.setBackgroundResource(0);

        cardParams.gravity = Gravity.CENTER;
        cardParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        rowParams.height = ViewGroup.LayoutParams.MATCH_PARENT;

        nameTimeText.setVisibility(View.GONE);
        dateLayout.setVisibility(View.GONE);

        contentText.setGravity(Gravity.CENTER);
        contentText.setTextColor(style.buttonSize);
      } else {
        rowLayout.setGravity(Gravity.START);

        cardParams.gravity = Gravity.START;
        cardParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        rowParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        nameTimeText.setVisibility(View.VISIBLE);
        dateLayout.setVisibility(View.VISIBLE);

        contentText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        contentText.setTextColor(style.bubbleTint);

        // A coloured system bubble tints the preview background with style.sendIconState;
        // otherwise the theme supplies the drawable.
        if (style.isSystemBubbleColored()) {
          textPreviewRowLayout.setBackgroundResource(DrawableIds.dmx_preview_background);
          GradientDrawable backgroundDrawable = (GradientDrawable) textPreviewRowLayout.getBackground();
          backgroundDrawable.setColor(style.sendIconState);
          textPreviewRowLayout.setBackground(backgroundDrawable);
        } else {
          setViewBackground(textPreviewRowLayout, style.getSystemBubbleDrawable(itemView.getContext()));
        }
      }

      textPreviewRowLayout.setLayoutParams(cardParams);
      contentRow.setLayoutParams(rowParams);

      // System attachments are either rounded to 20 dp or left square; there is no margin step as
      // in the agent holder.
      if (item.hasAttachments()) {
        if (style.isSystemAttachmentRounded()) {
          imageCard.setRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
              imageCard.getResources().getDisplayMetrics()));
        } else {
          imageCard.setRadius(0f);
        }

        setViewBackground(attachmentFullRowLayout, style.getSystemAttachmentDrawable(itemView.getContext()));

        if (style.systemAttachmentInsets != null) {
          ThemeFragment.ThemeConfig.BoxInsets insets = style.systemAttachmentInsets;
          attachmentFullRowLayout.setPadding(insets.left, insets.top, insets.right, insets.bottom);
        }
      }

      // Applied after the background has been chosen, so these insets are not replaced by a
      // drawable's padding.
      if (style.systemBubbleInsets != null) {
        ThemeFragment.ThemeConfig.BoxInsets insets = style.systemBubbleInsets;
        textPreviewRowLayout.setPadding(insets.left, insets.top, insets.right, insets.bottom);
      }

      contentText.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.systemTextSize);
      contentText.setLinkTextColor(style.bubbleTint);

      if (style.systemFont != null && contentText.getTypeface() != style.systemFont) {
        contentText.setTypeface(style.systemFont);
      }

      bindAvatar(item, this);
    }
  }

  /**
   * Base of the text, status and location holders. The constructor looks up the shared text,
   * attachment and date views, and bind fills the text, the attachments and the timestamp header
   * in that order.
   */
  private abstract class BaseMessageViewHolder
      extends BaseViewHolder {
    protected final View textPreviewRowLayout;
    protected final TextView contentText;
    protected final ViewFlipper attachmentFlipper;
    protected final View attachmentRowLayout;
    protected final View attachmentPlaceholderRowLayout;
    protected final View attachmentFullRowLayout;
    protected final ImageView imageView;
    protected final CardView imageCard;
    protected final ImageView iconImageView;
    protected final View imageBackgroundView;
    protected final TextView dateText;
    protected final TextView timeText;
    protected final LinearLayout dateLayout;
    protected final TextView captionText;
    protected final LinearLayout layoutDownloadAttachment;
    protected final TextView senderText;

    protected final TextView fileNameText;
    protected final TextView fileSizeText;
    protected final LinearLayout attachmentLayout;
    protected final ImageView fileIconImageView;

    protected final ImageView placeholderIconImageView;
    protected final LinearLayout rowContentLayout;

    /**
     * currentBitmap is the last high-quality bitmap shown, and the next setImageBitmapKeep call
     * recycles it. currentItem is the message most recently bound, which
     * LocationViewHolder.onTouch reads.
     */
    protected Bitmap currentBitmap;
    protected ChatMessage currentItem;

    public BaseMessageViewHolder(View itemView) {
      super(itemView);

      textPreviewRowLayout = itemView.findViewById(IdIds.dmx_text_content_layout);
      contentText = (TextView) itemView.findViewById(IdIds.dmx_content);
      attachmentFlipper = (ViewFlipper) itemView.findViewById(IdIds.dmx_attachment_view_flipper);
      attachmentRowLayout = itemView.findViewById(IdIds.dmx_preview_card_view);
      attachmentPlaceholderRowLayout = itemView.findViewById(IdIds.dmx_preview_placeholder_view);
      attachmentFullRowLayout = itemView.findViewById(IdIds.dmx_preview_content_view);
      imageView = (ImageView) itemView.findViewById(IdIds.dmx_preview);
      imageCard = (CardView) itemView.findViewById(IdIds.dmx_preview_card);

      iconImageView = (ImageView) itemView.findViewById(IdIds.dmx_preview_download_icon);
      // Content descriptions come from SdkSession under the keys attachment_img and reload_img,
      // together with string resource ids.
      imageView.setContentDescription(
          SdkSession.getInstance()
              .getLocalizedString(imageView.getContext(), "attachment_img",
                  StringIds.dmx_attachment_content_description));
      iconImageView.setContentDescription(
          SdkSession.getInstance()
              .getLocalizedString(imageView.getContext(), "reload_img",
                  StringIds.dmx_reload_image_content_description));

      imageBackgroundView = itemView.findViewById(IdIds.dmx_preview_background);
      dateText = (TextView) itemView.findViewById(IdIds.dmx_date);
      timeText = (TextView) itemView.findViewById(IdIds.dmx_time);
      dateLayout = (LinearLayout) itemView.findViewById(IdIds.dmx_date_layout);

      captionText = (TextView) itemView.findViewById(IdIds.dmx_caption);
      layoutDownloadAttachment =
          (LinearLayout) itemView.findViewById(IdIds.dmx_layout_download_attachment);
      senderText = (TextView) itemView.findViewById(IdIds.dmx_sender);
      // The font is loaded from the TrebuchetBold.ttf asset every time a holder is created.
      senderText.setTypeface(
          Typeface.createFromAsset(itemView.getContext().getAssets(), "TrebuchetBold.ttf"));

      // Only for uncoloured agent bubbles with input insets: the sender label's bottom margin is
      // derived from inputInsets.bottom.
      if (!style.isAgentBubbleColored() && style.inputInsets != null) {
        LinearLayout.LayoutParams senderParams = (LinearLayout.LayoutParams) senderText.getLayoutParams();
        senderParams.setMargins(0, 0, 0, style.inputInsets.bottom - 8);
        senderText.setLayoutParams(senderParams);
      }

      fileNameText = (TextView) itemView.findViewById(IdIds.dmx_file_name);
      fileSizeText = (TextView) itemView.findViewById(IdIds.dmx_file_size);
      attachmentLayout = (LinearLayout) itemView.findViewById(IdIds.dmx_attchment);
      fileIconImageView = (ImageView) itemView.findViewById(IdIds.dmx_preview_file_icon);

      placeholderIconImageView = (ImageView) itemView.findViewById(IdIds.dmx_prev_icon);
      rowContentLayout = (LinearLayout) itemView.findViewById(IdIds.dmx_layout_row_content);

      currentItem = null;
    }

    /**
     * All attachments write into the same set of views, so with several attachments the texts and
     * listeners left set are those of the last one. There are three paths: images, videos or
     * documents that have a thumbnail, and an icon placeholder for everything else.
     */
    private void bindAttachments(final ChatMessage item) {

      attachmentLayout.setVisibility(View.VISIBLE);
      for (final Attachment attachment : item.attachments.getAll()) {
        NumberFormat decimalFormat = NumberFormat.getInstance();
        decimalFormat.setMaximumFractionDigits(2);
        // Sizes of at least 1024 * 1024 = 1,048,576 are shown in megabytes, smaller ones in
        // kilobytes, with at most two fraction digits.
        String fileSize =
            attachment.size >= 1024 * 1024 ? decimalFormat.format(attachment.size / (1024 * 1024))
                + " " + itemView.getContext()
                .getResources()
                .getString(StringIds.dmx_size_megabytes)
            : decimalFormat.format(attachment.size / 1024)
                + " " + itemView.getContext()
                .getResources()
                .getString(StringIds.dmx_size_kilobytes);

        fileNameText.setText(attachment.fileName);
        fileSizeText.setText(fileSize);

        captionText.setText(attachment.fileName + " - " + fileSize);
        captionText.setVisibility(View.VISIBLE);

        fileIconImageView.setImageResource(attachment.iconResId);

        // Set before any load starts so the attachment can be opened even while loading; the image
        // path sets the listener again once the bitmap arrives.
        imageView.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View v) {
            host.openFile(v, attachment);
          }
        });

        // Images hide the caption and file row. The download layout is shown only while
        // needsDownload is true.
        if (attachment.isImage()) {
          if (attachment.needsDownload()) {
            layoutDownloadAttachment.setVisibility(View.VISIBLE);
          } else {
            layoutDownloadAttachment.setVisibility(View.GONE);
          }
          captionText.setVisibility(View.GONE);

          attachmentRowLayout.setVisibility(View.VISIBLE);
          attachmentPlaceholderRowLayout.setVisibility(View.GONE);
          attachmentLayout.setVisibility(View.GONE);

          // On failure the flipper shows child 0. On success the image is sized from the
          // attachment, shown, and the flipper switches to child 1, with the background and file
          // icon following contentHidden.
          session.manager.loadAttachmentBitmap(item, attachment, itemView.getContext(), new ChatManager.BitmapCallback() {
            @Override public void onStart() {
            }

            @Override public void onComplete() {
            }

            @Override public void onFailure(ApiClient.ApiError failure) {
              attachmentFlipper.setDisplayedChild(0);
            }

            @Override
            public void onImageLoaded(BitmapHolder holder, boolean fullScale) {
              applyImageSize(attachment);
              setImageBitmapKeep(holder.bitmap, imageView, fullScale, !item.contentHidden);
              attachmentFlipper.setDisplayedChild(1);
              imageBackgroundView.setVisibility(item.contentHidden ? View.GONE : View.VISIBLE);
              fileIconImageView.setVisibility(!item.contentHidden ? View.VISIBLE : View.GONE);
              imageView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                  host.openFile(v, attachment);
                }
              });
            }
          });
        } else if (attachment.thumbnail != null && (attachment.isVideo() || attachment.isDocument())) {
          session.manager.loadAttachmentBitmap(item, attachment, itemView.getContext(), new ChatManager.BitmapCallback() {
            @Override public void onStart() {
            }

            @Override public void onComplete() {
            }

            @Override public void onFailure(ApiClient.ApiError failure) {
              attachmentRowLayout.setVisibility(View.VISIBLE);
              attachmentPlaceholderRowLayout.setVisibility(View.GONE);

              Bitmap errorBitmap =
                  BitmapFactory.decodeResource(itemView.getContext().getResources(),
                      DrawableIds.dmx_shape_attachment_default);
              showBitmap(errorBitmap, true, true);
            }

            @Override
            public void onImageLoaded(BitmapHolder holder, boolean fullScale) {
              attachmentFlipper.setDisplayedChild(1);
              imageBackgroundView.setVisibility(item.contentHidden ? View.GONE : View.VISIBLE);
              attachmentRowLayout.setVisibility(View.VISIBLE);
              attachmentPlaceholderRowLayout.setVisibility(View.GONE);
              showBitmap(holder.bitmap, fullScale, !item.contentHidden);
            }
          });
        } else {
          // The fallback shows the attachment's icon in the placeholder row; tapping that row
          // opens the file.
          attachmentRowLayout.setVisibility(View.GONE);
          attachmentPlaceholderRowLayout.setVisibility(View.VISIBLE);

          showIconResource(attachment.iconResId);
          attachmentFlipper.setDisplayedChild(1);
          imageBackgroundView.setVisibility(View.GONE);

          attachmentPlaceholderRowLayout.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
              host.openFile(v, attachment);
            }
          });
        }
      }
    }

    /**
     * Uses the attachment's dimensions array, index 0 as width and index 1 as height, when
     * present. Otherwise only the height is fixed at dmx_max_attachment_size. The content row
     * always wraps.
     */
    private void applyImageSize(Attachment image) {

      ViewGroup.LayoutParams imageParams = imageView.getLayoutParams();
      ViewGroup.LayoutParams contentParams = attachmentFullRowLayout.getLayoutParams();

      if (image.dimensions != null) {
        applySizeParams(imageParams, image.dimensions[0], image.dimensions[1], true);
      } else {
        imageParams.height =
            itemView.getContext().getResources().getDimensionPixelSize(DimenIds.dmx_max_attachment_size);
      }

      contentParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
      contentParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

      imageView.setLayoutParams(imageParams);
      attachmentFullRowLayout.setLayoutParams(contentParams);
    }

    /**
     * A null bitmap leaves the image and size unchanged but still resets the scale type, switches
     * the flipper to child 1 and hides the background.
     */
    private void showBitmap(Bitmap bitmap, boolean highQuality, boolean fullSize) {
      ViewGroup.LayoutParams imageParams = imageView.getLayoutParams();
      ViewGroup.LayoutParams layoutParams = attachmentLayout.getLayoutParams();
      ViewGroup.LayoutParams contentParams = attachmentFullRowLayout.getLayoutParams();

      if (bitmap != null) {
        setImageBitmapKeep(bitmap, imageView, highQuality, fullSize);
        applySizeParams(imageParams, bitmap.getWidth(), bitmap.getHeight(), true);
        applySizeParams(layoutParams, bitmap.getWidth(), bitmap.getHeight(), false);
      }

      imageView.setLayoutParams(imageParams);
      imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
      attachmentLayout.setLayoutParams(layoutParams);
      attachmentFlipper.setDisplayedChild(1);
      imageBackgroundView.setVisibility(View.GONE);

      contentParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
      contentParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
      attachmentFullRowLayout.setLayoutParams(contentParams);
    }

    /**
     * Landscape and square images get a fixed width and a wrapped height; portrait images get a
     * fixed height and a wrapped width. Example: 800 x 600 sets width = dmx_min_attachment_size;
     * 600 x 800 sets height = dmx_max_attachment_size.
     */
    private void applySizeParams(ViewGroup.LayoutParams params, int width, int height, boolean image) {
      if (width >= height) {
        params.width =
            itemView.getContext().getResources().getDimensionPixelSize(DimenIds.dmx_min_attachment_size);
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
      } else {
        params.height =
            itemView.getContext().getResources().getDimensionPixelSize(DimenIds.dmx_max_attachment_size);
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
      }
    }

    /**
     * The holder owns only bitmaps passed with hq true. The previously kept one is recycled before
     * the new one is shown, so a kept bitmap must not be displayed anywhere else after this
     * holder's next call.
     */
    private void setImageBitmapKeep(Bitmap bitmap, ImageView imageView, boolean hq, boolean square) {
      if (currentBitmap != null) {
        currentBitmap.recycle();
        currentBitmap = null;
      }

      if (hq) {
        currentBitmap = bitmap;
      }

      imageView.setImageBitmap(bitmap);
    }

    private void showIconResource(final int iconResourceId) {
      LightingColorFilter cf = new LightingColorFilter(0xFF000000, 0xFF000000);
      placeholderIconImageView.setColorFilter(cf);
      placeholderIconImageView.setImageResource(iconResourceId);
    }

    /**
     * currentItem is set before anything else so that touch handlers see the message being bound.
     * Empty text hides the bubble; otherwise the text is set and then linkified.
     */
    @Override protected void bind(final ChatMessage item, final int position) {
      currentItem = item;

      if (item.text.isEmpty()) {
        textPreviewRowLayout.setVisibility(View.GONE);
      } else {
        textPreviewRowLayout.setVisibility(View.VISIBLE);

        contentText.setText(item.text);
        new LinkifyHelper().linkify(contentText);
      }

      // The flipper is hidden for messages without attachments, so views left from an earlier bind
      // stay out of sight.
      if (item.hasAttachments()) {
        attachmentFlipper.setVisibility(View.VISIBLE);
        bindAttachments(item);
      } else {
        attachmentFlipper.setVisibility(View.GONE);
      }

      bindTimestamp(item, dateText, timeText, dateLayout, position);
    }
  }

  /**
   * Quick-reply messages (kind 3), used only while the message is the last in the list. The
   * options are shown as a picker whose tap sends the chosen option back through the host.
   */
  private class PickerViewHolder
      extends BaseViewHolder {

    protected final View textPreviewRowLayout;
    protected final TextView contentText;
    protected final View imageBackgroundView;
    protected final TextView dateText;
    protected final TextView timeText;
    protected final LinearLayout dateLayout;
    protected final DMXCollectionPicker picker;
    protected final ImageView avatarImage;
    protected final CardView avatarCard;

    public PickerViewHolder(View itemView) {
      super(itemView);

      textPreviewRowLayout = itemView.findViewById(IdIds.dmx_text_content_layout);
      contentText = (TextView) itemView.findViewById(IdIds.dmx_content);
      imageBackgroundView = itemView.findViewById(IdIds.dmx_preview_background);
      dateText = (TextView) itemView.findViewById(IdIds.dmx_date);
      timeText = (TextView) itemView.findViewById(IdIds.dmx_time);
      dateLayout = (LinearLayout) itemView.findViewById(IdIds.dmx_date_layout);
      picker = (DMXCollectionPicker) itemView.findViewById(IdIds.dmx_picker);

      // The style is adapter-wide, so the picker is styled once per holder in the constructor
      // rather than on every bind.
      picker.setTextSize(style.pickerTextSize);
      picker.setTextColor(style.pickerTextColor);
      picker.setSelectedTextColor(style.pickerSelectedTextColor);
      picker.setBorderWidth(style.pickerBorderWidth);
      picker.setBorderColor(style.pickerBorderColor);
      picker.setSelectedBorderColor(style.pickerSelectedBorderColor);
      picker.setLayoutBackgroundColorNormal(style.pickerBackgroundColor);
      picker.setLayoutBackgroundColorPressed(style.pickerPressedBackgroundColor);
      picker.setItemHorizontalMargin(style.pickerHorizontalMargin);
      picker.setItemVerticalMargin(style.pickerVerticalMargin);
      picker.setTextPaddingLeft(style.pickerTextInsets.left);
      picker.setTextPaddingRight(style.pickerTextInsets.right);
      picker.setTextPaddingTop(style.pickerTextInsets.top);
      picker.setTextPaddingBottom(style.pickerTextInsets.bottom);

      picker.setTextFont(style.pickerFont);

      avatarImage = (ImageView) itemView.findViewById(IdIds.dmx_avatar_image);
      avatarCard = (CardView) itemView.findViewById(IdIds.dmx_avatar_card);
    }

    /**
     * Picker items are built in the same order as the card's options, which lets the click handler
     * map a picker index straight back to its ChipOption.
     */
    @Override protected void bind(final ChatMessage item, int position) {
      List<PickerItem> pickerItems = new ArrayList<>();
      for (ChipOption option : item.content.card.options) {
        pickerItems.add(new PickerItem(option.payload, option.title));
      }

      // centerItems centres the options; otherwise they are right-aligned.
      int gravity = item.content.card.centerItems ? Gravity.CENTER_HORIZONTAL : Gravity.RIGHT;
      picker.setGravity(gravity);
      picker.setItems(pickerItems);
      picker.setOnItemClickListener(new DMXCollectionPicker.OnItemClickListener() {
        @Override public void onClick(PickerItem pickerItem, int index) {
          ChipOption option = item.content.card.options.get(index);
          option.messageId = item.id;

          // The picker is disabled before the option, tagged with the message id, is sent. Input
          // is turned back on and the selection cleared; the picker itself is not re-enabled in
          // this handler.
          picker.setEnabled(false);
          host.sendAction(option);
          host.setInputDisabled(false);
          picker.clearSelection();
        }
      });
      // Input follows the card's flag at bind time. onBindViewHolder does not re-enable it for a
      // quick-reply last row, but it may still disable it if the message's own disablesInput is
      // set.
      host.setInputDisabled(item.content.card.disablesInput);

      if (item.text.isEmpty()) {
        textPreviewRowLayout.setVisibility(View.GONE);
      } else {
        textPreviewRowLayout.setVisibility(View.VISIBLE);

        contentText.setText(item.text);
        new LinkifyHelper().linkify(contentText);
      }

      bindTimestamp(item, dateText, timeText, dateLayout, position);
      if (style.isAgentBubbleColored()) {
        textPreviewRowLayout.setBackgroundResource(DrawableIds.dmx_preview_background);
        GradientDrawable background = (GradientDrawable) textPreviewRowLayout.getBackground();
        background.setColor(style.agentBubbleColor);
        textPreviewRowLayout.setBackground(background);
      } else {
        setViewBackground(textPreviewRowLayout, style.getAgentBubbleDrawable(itemView.getContext()));
      }

      // The avatar is bound before the text style, and applyTextStyle sets the bubble padding
      // last.
      bindAvatar(item, this);
      applyTextStyle(this);
    }
  }

  /**
   * Carousel messages (kind 5): a horizontal RecyclerView of cards that snaps to its start, with
   * the name, timestamp header and avatar around it.
   */
  private class CarouselViewHolder
      extends BaseViewHolder {

    protected ArrayList<CarouselItem> carouselItems;
    /**
     * One pool per holder, shared by the new CarouselAdapter created on each bind, so card views
     * can be reused across rebinds of this holder.
     */
    protected final RecyclerView.RecycledViewPool recycledPool =
        new RecyclerView.RecycledViewPool();
    protected final TextView nameText;
    protected final TextView nameTimeText;
    protected final LinearLayout dateLayout;
    protected final ImageView avatarImage;
    protected final CardView avatarCard;
    protected final LinearLayout bubbleLayout;
    protected final TextView dateText;
    protected final TextView timeText;
    protected final RecyclerView carouselView;

    public CarouselViewHolder(View itemView) {
      super(itemView);

      nameText = (TextView) itemView.findViewById(IdIds.dmx_title);
      nameTimeText = (TextView) itemView.findViewById(IdIds.dmx_header_time);
      dateLayout = (LinearLayout) itemView.findViewById(IdIds.dmx_date_layout);
      avatarImage = (ImageView) itemView.findViewById(IdIds.dmx_avatar_image);
      avatarCard = (CardView) itemView.findViewById(IdIds.dmx_avatar_card);
      bubbleLayout = (LinearLayout) itemView.findViewById(IdIds.dmx_carousel_layout);
      dateText = (TextView) itemView.findViewById(IdIds.dmx_date);
      timeText = (TextView) itemView.findViewById(IdIds.dmx_time);
      carouselView = (RecyclerView) itemView.findViewById(IdIds.dmx_carousel);
      carouselView.setHasFixedSize(false);
      carouselView.setLayoutManager(new DMXCustomLinearLayoutManager(itemView.getContext(), carouselView,
          RecyclerView.HORIZONTAL, false));

      carouselView.setItemAnimator(null);

      // Snaps the leftmost card to the start edge, with fling capped at one full width, and also
      // snaps the last card.
      GravitySnapHelper snapHelper =
          new GravitySnapHelper(Gravity.START);
      snapHelper.setScrollMsPerInch(50);
      snapHelper.setMaxFlingSizeFraction(1.0f);
      snapHelper.setSnapLastItem(true);
      snapHelper.attachToRecyclerView(carouselView);
    }

    /**
     * A fresh adapter is created for every bind, so no card state carries over from an earlier
     * message.
     */
    @Override protected void bind(ChatMessage item, int position) {
      this.carouselItems = item.content.carouselItems;
      carouselView.setAdapter(new CarouselAdapter(carouselItems, item));
      carouselView.setRecycledViewPool(recycledPool);

      if (item.agentName != null && !item.agentName.equals("")) {
        nameText.setVisibility(View.VISIBLE);
        nameText.setText(item.agentName);
        nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.listPadding);
        nameText.setTextColor(style.dividerHeight);
        nameTimeText.setVisibility(View.VISIBLE);
        nameTimeText.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(item.timestamp * 1000)));
        nameTimeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.itemPadding);
        nameTimeText.setTextColor(style.buttonPadding);
      } else {
        nameText.setVisibility(View.GONE);
        nameTimeText.setVisibility(View.GONE);
      }

      if (style.nameInsets != null) {
        ThemeFragment.ThemeConfig.BoxInsets insets = style.nameInsets;
        nameText.setPadding(insets.left, insets.top, insets.right, insets.bottom);
      }

      if (style.bubbleInsets != null) {
        ThemeFragment.ThemeConfig.BoxInsets insets = style.bubbleInsets;
        nameTimeText.setPadding(insets.left, insets.top, insets.right, insets.bottom);
      }

      if (style.nameFont != null && nameText.getTypeface() != style.nameFont) {
        nameText.setTypeface(style.nameFont);
      }

      if (style.timeFont != null && nameTimeText.getTypeface() != style.timeFont) {
        nameTimeText.setTypeface(style.timeFont);
      }

      bindTimestamp(item, dateText, timeText, dateLayout, position);
      bindAvatar(item, this);
    }

    /**
     * Inner adapter for one carousel. Each card is bound through the outer bindMessageItem with
     * the message for image lookup and the first card for image height.
     */
    private class CarouselAdapter
        extends RecyclerView.Adapter<CarouselAdapter.CarouselItemViewHolder> {
      private List<CarouselItem> items;
      private ChatMessage message;

      public CarouselAdapter(List<CarouselItem> items, ChatMessage message) {
        this.items = items;
        this.message = message;
      }

      @Override public CarouselAdapter.CarouselItemViewHolder onCreateViewHolder(
          ViewGroup parent, int viewType) {
        return new CarouselAdapter.CarouselItemViewHolder(
            LayoutInflater.from(parent.getContext())
                .inflate(LayoutIds.dmx_card_carousel_item, parent, false));
      }

      @Override public void onBindViewHolder(CarouselItemViewHolder holder, int position) {
        CarouselItem item = items.get(position);
        // onBindViewHolder is only called while getItemCount, equal to items.size(), is above
        // zero, so items.get(0) always exists here.
        CarouselItem firstItem = items.get(0);

        bindMessageItem(message, item, firstItem, holder);
      }

      @Override public int getItemCount() {
        return items.size();
      }

      private class CarouselItemViewHolder
          extends RecyclerView.ViewHolder {

        protected final LinearLayout cardLayout;
        protected final TextView titleText;
        protected final TextView subtitleText;
        protected final LinearLayout priceLayout;
        protected final TextView priceText;
        protected final LinearLayout actionLayout;
        protected final DMXShapesImage productImage;
        protected final ImageView actionIcon;
        protected final View divider;
        protected final RelativeLayout optionsLayout;
        protected final LinearLayout footerLayout;
        protected final LinearLayout buttonLayout;
        protected final View separator;

        public CarouselItemViewHolder(View itemView) {
          super(itemView);

          cardLayout = (LinearLayout) itemView.findViewById(IdIds.dmx_card_message);
          titleText = (TextView) itemView.findViewById(IdIds.dmx_text_title);
          subtitleText = (TextView) itemView.findViewById(IdIds.dmx_text_subtitle);
          priceLayout = (LinearLayout) itemView.findViewById(IdIds.dmx_layout_price);
          priceText = (TextView) itemView.findViewById(IdIds.dmx_text_price);
          actionLayout = (LinearLayout) itemView.findViewById(IdIds.dmx_card_action);
          productImage = (DMXShapesImage) itemView.findViewById(IdIds.dmx_message_image);
          // The image's shape drawable is set once here; the per-bind background changes in
          // bindMessageItem act on the card and footer, not on this shape.
          productImage.setShapeDrawable(itemView.getResources()
              .getDrawable(DrawableIds.dmx_shape_card_bottom_button));
          actionIcon = (ImageView) itemView.findViewById(IdIds.dmx_message_action_icon);
          divider = itemView.findViewById(IdIds.divider);
          optionsLayout = (RelativeLayout) itemView.findViewById(IdIds.dmx_message_options_layout);
          footerLayout = (LinearLayout) itemView.findViewById(IdIds.dmx_card_footer);
          buttonLayout = (LinearLayout) itemView.findViewById(IdIds.dmx_message_buttons_layout);
          separator = itemView.findViewById(IdIds.dmx_separator);
        }
      }
    }
  }

  /**
   * Rich card and template messages (kinds 4 and 6). A single card is bound through the shared
   * bindMessageItem, after the name row, timestamp header and avatar.
   */
  private class RichCardViewHolder
      extends BaseViewHolder {

    protected final TextView nameText;
    protected final TextView nameTimeText;
    protected final TextView dateText;
    protected final TextView timeText;
    protected final LinearLayout dateLayout;
    protected final LinearLayout cardLayout;
    protected final TextView titleText;
    protected final TextView subtitleText;
    protected final LinearLayout priceLayout;
    protected final TextView priceText;
    protected final LinearLayout actionLayout;
    protected final DMXShapesImage productImage;
    protected final ImageView actionIcon;
    protected final View divider;
    protected final RelativeLayout optionsLayout;
    protected final LinearLayout footerLayout;
    protected final LinearLayout buttonLayout;
    protected final View separator;
    protected final ImageView avatarImage;
    protected final CardView avatarCard;

    public RichCardViewHolder(View itemView) {
      super(itemView);

      nameText = (TextView) itemView.findViewById(IdIds.dmx_title);
      nameTimeText = (TextView) itemView.findViewById(IdIds.dmx_header_time);
      dateText = (TextView) itemView.findViewById(IdIds.dmx_date);
      timeText = (TextView) itemView.findViewById(IdIds.dmx_time);
      dateLayout = (LinearLayout) itemView.findViewById(IdIds.dmx_date_layout);
      cardLayout = (LinearLayout) itemView.findViewById(IdIds.dmx_card_message);
      titleText = (TextView) itemView.findViewById(IdIds.dmx_text_title);
      subtitleText = (TextView) itemView.findViewById(IdIds.dmx_text_subtitle);
      priceLayout = (LinearLayout) itemView.findViewById(IdIds.dmx_layout_price);
      priceText = (TextView) itemView.findViewById(IdIds.dmx_text_price);
      actionLayout = (LinearLayout) itemView.findViewById(IdIds.dmx_card_action);
      productImage = (DMXShapesImage) itemView.findViewById(IdIds.dmx_message_image);
      productImage.setShapeDrawable(itemView.getResources()
          .getDrawable(DrawableIds.dmx_shape_card_bottom_button));
      actionIcon = (ImageView) itemView.findViewById(IdIds.dmx_message_action_icon);
      divider = itemView.findViewById(IdIds.divider);
      optionsLayout = (RelativeLayout) itemView.findViewById(IdIds.dmx_message_options_layout);
      footerLayout = (LinearLayout) itemView.findViewById(IdIds.dmx_card_footer);
      buttonLayout = (LinearLayout) itemView.findViewById(IdIds.dmx_message_buttons_layout);
      separator = itemView.findViewById(IdIds.dmx_separator);
      avatarImage = (ImageView) itemView.findViewById(IdIds.dmx_avatar_image);
      avatarCard = (CardView) itemView.findViewById(IdIds.dmx_avatar_card);
    }

    @Override protected void bind(ChatMessage item, int position) {
      if (item.agentName != null && !item.agentName.equals("")) {
        nameText.setVisibility(View.VISIBLE);
        nameText.setText(item.agentName);
        nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.listPadding);
        nameText.setTextColor(style.dividerHeight);
        nameTimeText.setVisibility(View.VISIBLE);
        nameTimeText.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(item.timestamp * 1000)));
        nameTimeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.itemPadding);
        nameTimeText.setTextColor(style.buttonPadding);
      } else {
        nameText.setVisibility(View.GONE);
        nameTimeText.setVisibility(View.GONE);
      }

      if (style.nameInsets != null) {
        ThemeFragment.ThemeConfig.BoxInsets insets = style.nameInsets;
        nameText.setPadding(insets.left, insets.top, insets.right, insets.bottom);
      }

      if (style.bubbleInsets != null) {
        ThemeFragment.ThemeConfig.BoxInsets insets = style.bubbleInsets;
        nameTimeText.setPadding(insets.left, insets.top, insets.right, insets.bottom);
      }

      if (style.nameFont != null && nameText.getTypeface() != style.nameFont) {
        nameText.setTypeface(style.nameFont);
      }

      if (style.timeFont != null && nameTimeText.getTypeface() != style.timeFont) {
        nameTimeText.setTypeface(style.timeFont);
      }

      bindTimestamp(item, dateText, timeText, dateLayout, position);
      bindAvatar(item, this);
      // A null firstItem makes bindMessageItem size the image from this card's own image.
      bindMessageItem(item, item.content.card, null, this);
    }
  }

  /**
   * Location messages when map support is available. The map view is created once per holder, the
   * GoogleMap arrives asynchronously, and each bind moves the camera to the message's area and
   * drops a marker.
   */
  private class MapViewHolder
      extends BaseViewHolder {
    /**
     * googleMap is set by the getMapAsync callback. latitude, longitude and radius hold the latest
     * bind's values and are read by updateMapCamera, even when it runs later from that callback.
     */
    protected GoogleMap googleMap;
    double latitude;
    double longitude;
    float radius;
    protected final View bubbleLayout;
    protected final CardView mapCard;
    protected final MapView mapView;
    protected final TextView dateText;
    protected final TextView timeText;
    protected final LinearLayout layoutDate;
    /**
     * Ensures MapView.onCreate runs only once per holder; rebinding a recycled holder skips it.
     */
    private boolean needsCreate;
    protected final ImageView locateIcon;

    public MapViewHolder(View itemView) {
      super(itemView);

      bubbleLayout = itemView.findViewById(IdIds.dmx_layout_bubble);
      mapCard = (CardView) itemView.findViewById(IdIds.dmx_card_map);

      MapView m = null;
      if (MapHelper.isMapAvailable()) {

        FrameLayout publicMapLayout =
            (FrameLayout) itemView.findViewById(IdIds.dmx_public_map_layout);
        // A layout that already holds a child reuses that map view instead of creating a second
        // one.
        if (publicMapLayout.getChildCount() == 0) {

          // applyDimension with 0 dp gives 0 px at any density, so the map is created without
          // padding.
          int paddingPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f,
              itemView.getResources().getDisplayMetrics());

          m = MapHelper.createMapView(itemView.getContext(), publicMapLayout, paddingPx,
              itemView.getContext().getResources().getDimensionPixelSize(DimenIds.dmx_min_attachment_size),
              itemView.getContext()
                  .getResources()
                  .getDimensionPixelSize(DimenIds.dmx_max_attachment_size));

          // Hidden until updateMapCamera first runs, so an uncentred map is never shown.
          m.setVisibility(View.INVISIBLE);
          m.setForegroundGravity(Gravity.CENTER);
        } else {
          m = (MapView) publicMapLayout.getChildAt(0);
        }
      }

      mapView = m;
      dateText = (TextView) itemView.findViewById(IdIds.dmx_date);
      timeText = (TextView) itemView.findViewById(IdIds.dmx_time);
      layoutDate = (LinearLayout) itemView.findViewById(IdIds.dmx_date_layout);
      needsCreate = true;
      locateIcon = (ImageView) itemView.findViewById(IdIds.dmx_locate_button);

      // mutate() gives this icon its own drawable state, so the tint does not change other views
      // sharing the same drawable.
      Drawable ld = locateIcon.getDrawable();
      ld.mutate();
      ld.setColorFilter(style.gravity, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Card radius, background and timestamp are applied before the map checks, so they appear even
     * when no map view exists.
     */
    @Override protected void bind(final ChatMessage item, int position) {
      PlaceSelection location = item.location;
      latitude = location.latitude;
      longitude = location.longitude;
      radius = location.radius;

      if (style.isUserAttachmentRounded()) {
        mapCard.setRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
            mapCard.getResources().getDisplayMetrics()));
      } else {
        mapCard.setRadius(0f);
      }

      setViewBackground(bubbleLayout, style.getUserAttachmentDrawable(itemView.getContext()));

      bindTimestamp(item, dateText, timeText, layoutDate, position);

      // mapView is null when MapHelper reported no map support in the constructor; the bubble then
      // shows only its styling and timestamp.
      if (mapView == null) {
        return;
      }

      if (needsCreate) {
        mapView.onCreate(null);
        needsCreate = false;
      }

      // The first bind asks for the map asynchronously. Later binds already have googleMap and
      // move the camera at once.
      if (googleMap == null) {
        mapView.getMapAsync(new OnMapReadyCallback() {
          @Override public void onMapReady(GoogleMap map) {
            MapViewHolder.this.googleMap = map;
            updateMapCamera();
          }
        });
      } else {
        updateMapCamera();
      }

      // Messages that need confirmation show the locate icon with a click toggle that has no
      // target view.
      if (item.needsConfirmation) {
        locateIcon.setVisibility(View.VISIBLE);
        setupClickToggle(item, locateIcon, null);
      } else {
        locateIcon.setVisibility(View.GONE);
      }
    }

    /**
     * googleMap must be non-null. GeoUtils.boundsAround returns two corner points, elements 0–1
     * and 2–3, around the radius; the camera fits them with 1 px padding, and a marker is added at
     * the centre on every call.
     */
    void updateMapCamera() {
      mapView.setVisibility(View.VISIBLE);

      double[] bounds = GeoUtils.boundsAround(latitude, longitude, radius);

      LatLngBounds.Builder builder = new LatLngBounds.Builder();
      builder.include(new LatLng(bounds[0], bounds[1]));
      builder.include(new LatLng(bounds[2], bounds[3]));

      googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 1));
      googleMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)));
    }
  }

  /**
   * Row holder for every kind 0 message, meaning all user-side text and attachments, and for
   * location kinds when map support is missing. Location text opens a map app on tap, and
   * confirmation flags show toggle icons.
   */
  private class LocationViewHolder
      extends BaseMessageViewHolder
      implements View.OnTouchListener {

    final View placeCard;
    final ImageView iconLeft;
    final ImageView iconRight;

    public LocationViewHolder(View itemView) {
      super(itemView);

      placeCard = itemView.findViewById(IdIds.dmx_place_card);
      iconLeft = (ImageView) itemView.findViewById(IdIds.dmx_place_left);
      iconRight = (ImageView) itemView.findViewById(IdIds.dmx_place_right);

      // Both icons are mutated before tinting so that the tint stays local to this holder.
      Drawable ld = iconLeft.getDrawable();
      ld.mutate();
      ld.setColorFilter(style.gravity, PorterDuff.Mode.SRC_IN);

      Drawable rd = iconRight.getDrawable();
      rd.mutate();
      rd.setColorFilter(style.gravity, PorterDuff.Mode.SRC_IN);
    }

    @Override protected void bind(final ChatMessage item, int position) {
      super.bind(item, position);

      // A location message always shows its bubble with the location's string form and gets this
      // holder as touch listener; other messages have any earlier touch listener removed.
      if (item.isLocation()) {
        textPreviewRowLayout.setVisibility(View.VISIBLE);
        contentText.setText(item.location.toString());
        contentText.setOnTouchListener(this);
      } else {
        contentText.setOnTouchListener(null);
      }

      if (item.hasAttachments()) {
        applyUserAttachmentStyle(item);
      }

      // Attachment-only messages use the right icon to toggle the image background, while anything
      // with text or a location uses the left icon to toggle the place card and gets user bubble
      // styling. Without confirmation, contentHidden decides visibility.
      if (item.text.isEmpty() && !item.isLocation()) {
        if (item.needsConfirmation) {
          imageBackgroundView.setVisibility(View.GONE);
          iconRight.setVisibility(View.VISIBLE);

          setupClickToggle(item, iconRight, imageBackgroundView);
        } else {
          imageBackgroundView.setVisibility(item.contentHidden ? View.GONE : View.VISIBLE);
          iconRight.setVisibility(View.GONE);
        }

        placeCard.setVisibility(View.GONE);
        iconLeft.setVisibility(View.GONE);
      } else {
        if (item.needsConfirmation) {
          placeCard.setVisibility(View.GONE);
          iconLeft.setVisibility(View.VISIBLE);

          setupClickToggle(item, iconLeft, placeCard);
        } else {
          placeCard.setVisibility(item.contentHidden ? View.GONE : View.VISIBLE);
          iconLeft.setVisibility(View.GONE);
        }

        iconRight.setVisibility(View.GONE);

        applyUserBubbleStyle(item);
      }
    }

    /**
     * Every touch is consumed. Only ACTION_UP opens the map, using currentItem, which the
     * superclass bind set to the message on this row.
     */
    @Override public boolean onTouch(View v, MotionEvent event) {
      if (event.getAction() != MotionEvent.ACTION_UP) {
        return true;
      }
      // A geo URI that queries the message's coordinates and puts the place name in parentheses as
      // its label.
      Uri gmmIntentUri = Uri.parse(
          "geo:0,0?q=" + currentItem.location.latitude + "," + currentItem.location.longitude
              + "(" + currentItem.location.name + ")");
      Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);

      // The activity starts only if some installed app resolves the intent, so a device without a
      // map app simply ignores the tap.
      if (mapIntent.resolveActivity(contentText.getContext().getPackageManager()) != null) {
        contentText.getContext().startActivity(mapIntent);
      }

      return true;
    }

    /**
     * A coloured user bubble tints the right-side preview background with userBubbleColor;
     * otherwise the theme supplies the drawable. Font, insets and colours follow, and the text
     * size uses style.headerPadding in pixels.
     */
    private void applyUserBubbleStyle(ChatMessage item) {
      if (style.isUserBubbleColored()) {
        textPreviewRowLayout.setBackgroundResource(DrawableIds.dmx_preview_background_right);
        GradientDrawable backgroundDrawable = (GradientDrawable) textPreviewRowLayout.getBackground();
        backgroundDrawable.setColor(style.userBubbleColor);
        textPreviewRowLayout.setBackground(backgroundDrawable);
      } else {
        setViewBackground(textPreviewRowLayout, style.getUserBubbleDrawable(itemView.getContext()));
      }

      if (style.italicFont != null && contentText.getTypeface() != style.italicFont) {
        contentText.setTypeface(style.italicFont);
      }

      if (style.userBubbleInsets != null) {
        ThemeFragment.ThemeConfig.BoxInsets insets = style.userBubbleInsets;
        textPreviewRowLayout.setPadding(insets.left, insets.top, insets.right, insets.bottom);
      }

      contentText.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.headerPadding);
      contentText.setTextColor(style.bodyColorRef);
      contentText.setLinkTextColor(style.bodyColorRef);
    }

    /**
     * Rounded attachments get a 20 dp card radius; square ones get dmx_bubble_margin on all sides
     * of the image and no radius. Both then take the theme's user attachment drawable and the
     * optional insets.
     */
    private void applyUserAttachmentStyle(ChatMessage item) {
      if (style.isUserAttachmentRounded()) {
        attachmentFullRowLayout.setBackgroundResource(DrawableIds.dmx_attachment_background_right);

        imageCard.setRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
            imageCard.getResources().getDisplayMetrics()));
      } else {
        RelativeLayout.LayoutParams bubbleParams =
            (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        bubbleParams.setMargins(
            imageView.getContext().getResources().getDimensionPixelSize(DimenIds.dmx_bubble_margin), imageView
                .getContext()
                .getResources()
                .getDimensionPixelSize(DimenIds.dmx_bubble_margin), imageView.getContext()
                .getResources()
                .getDimensionPixelSize(DimenIds.dmx_bubble_margin), imageView.getContext()
                .getResources()
                .getDimensionPixelSize(DimenIds.dmx_bubble_margin));
        imageView.setLayoutParams(bubbleParams);

        imageCard.setRadius(0f);
      }

      setViewBackground(attachmentFullRowLayout, style.getUserAttachmentDrawable(itemView.getContext()));
      if (style.userAttachmentInsets != null) {
        ThemeFragment.ThemeConfig.BoxInsets insets = style.userAttachmentInsets;
        attachmentFullRowLayout.setPadding(insets.left, insets.top, insets.right, insets.bottom);
      }
    }
  }
}
