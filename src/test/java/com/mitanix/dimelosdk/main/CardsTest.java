/*
 * Robolectric tests that open a chat and bind single rows of its message list to check how
 * structured messages render and react: quick replies, a rich card, a carousel, and a location
 * shown either as a map or as tappable text. Each test drives the bound views with clicks or touch
 * events, then waits on the stub `service` from the base class until the reply is stored or a new
 * row appears. Replies are checked through lastSent(), the newest message that service holds.
 */
package com.mitanix.dimelosdk.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.mitanix.dimelosdk.utilities.DMXCollectionPicker.DMXCollectionPicker;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import maps.MapHelper;
import res.IdIds;
import util.GeoUtils;

@RunWith(RobolectricTestRunner.class)
public class CardsTest extends ServiceTestBase {
    private ThreadsListActivity activity;
    private ChatFragment chat;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        // Every test starts from a fresh activity, chat and list. The tests below expect rows up
        // to position 6 to exist, and the list to reach 8 items once one more message arrives.
        activity = TestSupport.launch(TestSupport.hostIntent(true), 3);
        chat = TestSupport.openChat(activity, 0, 7);
        list = TestSupport.messages(chat);
    }

    /**
     * Shorthand for binding one row of the chat list; the assertions search the returned view.
     */
    private View bind(int position) {
        return TestSupport.bind(list, position);
    }

    /**
     * Depth-first search that returns the first TextView whose text equals `text` exactly. The
     * root is checked before its children, and children are checked in index order. It returns
     * null when nothing matches, so a caller that clicks the result fails on a missing label.
     */
    private static View withText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = withText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void quickRepliesPickerSendsTheStructuredReply() throws Exception {
        // Before the answer, the quick-replies row at position 6 has view type 3. The end of the
        // test checks that it becomes type 1.
        assertEquals(3, list.getAdapter().getItemViewType(6));
        View row = bind(6);
        DMXCollectionPicker picker = row.findViewById(IdIds.dmx_picker);
        // Masking with HORIZONTAL_GRAVITY_MASK drops the vertical bits, so only horizontal
        // centering is checked.
        assertEquals(Gravity.CENTER_HORIZONTAL, picker.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        // The text input stays disabled while the quick replies wait for an answer. Picking one
        // enables it again.
        assertFalse(chat.getView().findViewById(IdIds.dmx_input).isEnabled());

        withText(picker, "Yes").performClick();
        assertTrue(chat.getView().findViewById(IdIds.dmx_input).isEnabled());
        // The service holds eight messages at this point, so a ninth one means the reply has
        // arrived.
        TestSupport.pumpUntil(() -> service.messages().size() == 9);
        assertEquals("Yes", lastSent().getString("text"));
        // The reply carries the chosen option's id and the uuid of the message it answers, not
        // only its text.
        assertEquals("qr-yes", lastSent().getString("structuredReplyUuid"));
        assertEquals("m-quick", lastSent().getString("inReplyToUuid"));

        // Once answered, the list grows to 8 rows and the picker row changes to view type 1.
        TestSupport.pumpUntil(() -> list.getAdapter().getItemCount() == 8);
        assertEquals(1, list.getAdapter().getItemViewType(6));
    }

    @Test
    public void richCardShowsItsPartsOpensItsLinkAndSendsItsOption() throws Exception {
        View card = bind(3);
        assertEquals("Spring offer", ((TextView) card.findViewById(IdIds.dmx_text_title)).getText().toString());
        assertEquals("20% off your next order", ((TextView) card.findViewById(IdIds.dmx_text_subtitle)).getText().toString());
        assertEquals("See the offer", ((TextView) card.findViewById(IdIds.dmx_text_price)).getText().toString());
        assertEquals(View.VISIBLE, card.findViewById(IdIds.dmx_message_options_layout).getVisibility());
        // Waits until the card image has been requested from /attachments/card1 before the clicks.
        TestSupport.pumpUntil(() -> service.requestCount("/attachments/card1") > 0);

        // Tapping the footer starts an ACTION_VIEW intent for the card's link.
        card.findViewById(IdIds.dmx_card_footer).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/offer", opened.getDataString());

        // Card options are sent the same way as quick replies, with the option id and the card
        // message's uuid.
        withText(card, "No thanks").performClick();
        TestSupport.pumpUntil(() -> service.messages().size() == 9);
        assertEquals("No thanks", lastSent().getString("text"));
        assertEquals("offer-decline", lastSent().getString("structuredReplyUuid"));
        assertEquals("m-card", lastSent().getString("inReplyToUuid"));
    }

    @Test
    public void carouselShowsItsCardsSideBySideWithoutImages() throws Exception {
        // Row 4's carousel shows three items laid out horizontally. Item 1 has no image, and its
        // options layout is GONE.
        RecyclerView carousel = bind(4).findViewById(IdIds.dmx_carousel);
        assertEquals(3, carousel.getAdapter().getItemCount());
        assertEquals(RecyclerView.HORIZONTAL, ((LinearLayoutManager) carousel.getLayoutManager()).getOrientation());
        View item = TestSupport.bind(carousel, 1);
        assertEquals("Standard delivery", ((TextView) item.findViewById(IdIds.dmx_text_title)).getText().toString());
        assertEquals(View.GONE, item.findViewById(IdIds.dmx_message_options_layout).getVisibility());

        // a later card with an image, after a first card without one
        TestSupport.agentSays(new JSONObject().put("threadUuid", "t-orders").put("type", "carousel").put("text", "")
                .put("cardImages", new JSONArray().put(new JSONObject().put("id", "card1")))
                .put("content", new JSONObject().put("carouselItems", new JSONArray()
                        .put(new JSONObject().put("title", "Plain"))
                        .put(new JSONObject().put("title", "Pictured").put("imageId", "card1")))));
        SdkSession.getInstance().applyToConversations(true);
        TestSupport.pumpUntil(() -> list.getAdapter().getItemCount() == 8);
        // The second item of the new carousel in row 7 has an image, so its options layout must be
        // visible even though the first item had none.
        View pictured = TestSupport.bind((RecyclerView) bind(7).findViewById(IdIds.dmx_carousel), 1);
        assertEquals(View.VISIBLE, pictured.findViewById(IdIds.dmx_message_options_layout).getVisibility());
    }

    @Test
    public void locationShowsTheMapCenteredOnThePlace() throws Exception {
        View row = bind(5);
        // The MapView is the first child of the map frame layout.
        MapView map = (MapView) ((FrameLayout) row.findViewById(IdIds.dmx_public_map_layout)).getChildAt(0);
        assertEquals(View.VISIBLE, map.getVisibility());
        GoogleMap[] maps = new GoogleMap[1];
        // The callback result goes into a one-element array because a lambda cannot assign a local
        // variable. The test reads it right away, so it relies on the callback running
        // synchronously here.
        map.getMapAsync(ready -> maps[0] = ready);
        GoogleMap googleMap = maps[0];
        // The expected bounds come from the same helper with a 150 radius. Index 0 is compared
        // with the southwest latitude, and index 3 with the northeast longitude.
        double[] bounds = GeoUtils.boundsAround(48.8584, 2.2945, 150);
        assertEquals(bounds[0], googleMap.camera.bounds.southwest.latitude, 1e-9);
        assertEquals(bounds[3], googleMap.camera.bounds.northeast.longitude, 1e-9);
        LatLng marker = googleMap.markers.get(0).getPosition();
        assertEquals(48.8584, marker.latitude, 1e-9);
        assertEquals(2.2945, marker.longitude, 1e-9);
    }

    @Test
    public void withoutMapsTheLocationShowsThePlaceAndATapOpensItOnce() throws Exception {
        // a message whose avatar and location are JSON nulls is read too
        TestSupport.agentSays(new JSONObject().put("threadUuid", "t-orders").put("text", "No place")
                .put("agentAvatar", JSONObject.NULL).put("location", JSONObject.NULL));
        SdkSession.getInstance().applyToConversations(true);
        TestSupport.pumpUntil(() -> list.getAdapter().getItemCount() == 8);
        // The message whose avatar and location are JSON nulls still becomes row 7, with view type
        // 1.
        assertEquals(1, list.getAdapter().getItemViewType(7));

        // Registers an activity that handles ACTION_VIEW for geo: URIs, so the tap below has
        // somewhere to resolve.
        ComponentName maps = new ComponentName("maps", "maps.MapsActivity");
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addDataScheme("geo");
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(maps);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(maps, geo);
        // Sets MapHelper's static `available` field to false through reflection, which forces the
        // no-map layout. The finally block sets it back to null.
        Field available = MapHelper.class.getDeclaredField("available");
        available.setAccessible(true);
        available.set(null, false);
        try {
            View row = bind(5);
            TextView place = row.findViewById(IdIds.dmx_content);
            assertEquals("Eiffel Tower, Champ de Mars, 5 Avenue Anatole France, 75007 Paris", place.getText().toString());
            assertEquals(View.VISIBLE, row.findViewById(IdIds.dmx_text_content_layout).getVisibility());
            // Sends a full down, move and up sequence at 0,0, the way a real tap is delivered.
            for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
                place.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
            }
            assertEquals("geo:0,0?q=48.8584,2.2945(Eiffel Tower)", shadowOf(activity).getNextStartedActivity().getDataString());
            // A second read returning null proves that the tap started exactly one activity.
            assertNull(shadowOf(activity).getNextStartedActivity());
        } finally {
            available.set(null, null);
        }
    }
}
