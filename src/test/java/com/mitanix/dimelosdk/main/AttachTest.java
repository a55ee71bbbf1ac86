package com.mitanix.dimelosdk.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import res.IdIds;

@RunWith(RobolectricTestRunner.class)
public class AttachTest extends ServiceTestBase {
    // a 1x1 PNG
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

    public static class AskingFragment extends Fragment {
        int answered = -1;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            answered = requestCode;
        }
    }

    private ThreadsListActivity activity;
    private ChatFragment chat;
    private RecyclerView list;
    private Intent request;

    @Before
    public void setUp() throws Exception {
        activity = TestSupport.launch(TestSupport.hostIntent(true), 3);
        chat = TestSupport.openChat(activity, 0, 7);
        list = TestSupport.messages(chat);
    }

    // Taps a button of the attachment sheet and starts the provider the chat asked for
    private StartAndValidateAttachmentProvider openProvider(int button, String permission) {
        chat.getView().findViewById(IdIds.dmx_attach).performClick();
        assertTrue(chat.isSheetOpen());
        chat.getView().findViewById(button).performClick();
        request = shadowOf(activity).getNextStartedActivityForResult().intent;
        if (permission != null) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        }
        return Robolectric.buildActivity(StartAndValidateAttachmentProvider.class, request).setup().get();
    }

    // Answers the picker the provider started, then hands the provider's result back to the chat
    private void answer(StartAndValidateAttachmentProvider provider, Intent data) {
        ShadowActivity shadow = shadowOf(provider);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
        assertTrue(provider.isFinishing());
        shadowOf(activity).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
    }

    @Test
    public void cameraPhotoIsSentAsAnImagePart() throws Exception {
        StartAndValidateAttachmentProvider provider = openProvider(IdIds.dmx_attach_camera, Manifest.permission.CAMERA);
        Intent camera = shadowOf(provider).peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        try (FileOutputStream out = new FileOutputStream(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
            out.write(PNG);
        }
        answer(provider, null);

        TestSupport.pumpUntil(() -> service.messages().size() == 9);
        JSONObject file = lastSent().getJSONArray("attachments").getJSONObject(0);
        assertEquals("image/jpeg", file.getString("mimeType"));
        assertTrue(file.getString("fileName").endsWith(".jpg"));
        assertTrue(file.getLong("size") > 0);
        assertTrue(!chat.isSheetOpen());

        // the photo, still held in memory, opens in another app through the file provider
        TestSupport.bind(list, 7).findViewById(IdIds.dmx_preview).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("content", opened.getData().getScheme());
        assertEquals("image/jpeg", opened.getType());
        assertTrue((opened.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void galleryImageAndPickedPlaceAreSent() throws Exception {
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(PNG));
        StartAndValidateAttachmentProvider gallery = openProvider(IdIds.dmx_attach_gallery, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(Intent.ACTION_PICK, shadowOf(gallery).peekNextStartedActivityForResult().intent.getAction());
        answer(gallery, new Intent().setData(picked));
        TestSupport.pumpUntil(() -> service.messages().size() == 9);
        assertEquals("image/jpeg", lastSent().getJSONArray("attachments").getJSONObject(0).getString("mimeType"));

        int rows = list.getAdapter().getItemCount();
        StartAndValidateAttachmentProvider places = openProvider(IdIds.dmx_attach_place, Manifest.permission.ACCESS_FINE_LOCATION);
        answer(places, new Intent().putExtra("place_name", "Louvre").putExtra("place_address", "Paris")
                .putExtra("place_latitude", 48.8606).putExtra("place_longitude", 2.3376)
                .putExtra("bounds_sw_lat", 48.859).putExtra("bounds_sw_lng", 2.336)
                .putExtra("bounds_ne_lat", 48.862).putExtra("bounds_ne_lng", 2.339));
        TestSupport.pumpUntil(() -> service.messages().size() == 10);
        assertEquals("Louvre", lastSent().getJSONObject("location").getString("name"));
        assertEquals(48.8606, lastSent().getJSONObject("location").getDouble("latitude"), 1e-9);
        assertEquals("t-orders", lastSent().getString("threadUuid"));
        TestSupport.pumpUntil(() -> list.getAdapter().getItemCount() == rows + 1);
    }

    @Test
    public void deniedPermissionOrBackCancelsAndBackClosesTheSheet() throws Exception {
        StartAndValidateAttachmentProvider denied = openProvider(IdIds.dmx_attach_place, null);
        String[] asked = shadowOf(denied).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
        denied.onRequestPermissionsResult(shadowOf(denied).getLastRequestedPermission().requestCode, asked,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Activity.RESULT_CANCELED, shadowOf(denied).getResultCode());
        assertNull(StartAndValidateAttachmentProvider.takePendingPlace());
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        StartAndValidateAttachmentProvider back = openProvider(IdIds.dmx_attach_camera, Manifest.permission.CAMERA);
        back.onBackPressed();
        assertTrue(back.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());

        activity.onBackPressed();
        assertTrue(!chat.isSheetOpen());
        assertTrue(chat.isAdded());
    }

    @Test
    public void rationaleShowsTheExplanationThenAsksAgain() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        StartAndValidateAttachmentProvider provider = openProvider(IdIds.dmx_attach_camera, null);
        assertNull(shadowOf(provider).getLastRequestedPermission());
        Dialog explanation = ShadowDialog.getLatestDialog();
        assertTrue(explanation.isShowing());
        ((androidx.appcompat.app.AlertDialog) explanation).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.CAMERA, shadowOf(provider).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void aFragmentsExplainedRequestAnswersTheFragment() throws Exception {
        Field states = PermissionRequester.class.getDeclaredField("permissionStateCache");
        states.setAccessible(true);
        states.set(null, null);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        AskingFragment asking = new AskingFragment();
        activity.getSupportFragmentManager().beginTransaction().add(asking, "asking").commitNow();

        assertFalse(PermissionRequester.requestPermission(asking, PermissionRequester.PermissionType.LOCATION));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(PermissionRequester.PermissionType.LOCATION.ordinal(), asking.answered);
    }

    @Test
    public void imageAttachmentIsDownloadedWithAuthAndReused() throws Exception {
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 1);
        list.getAdapter().bindViewHolder(holder, 2);
        ViewFlipper flipper = holder.itemView.findViewById(IdIds.dmx_attachment_view_flipper);
        TestSupport.pumpUntil(() -> flipper.getDisplayedChild() == 1);
        int downloads = service.requestCount("/attachments/img1");
        assertTrue(downloads > 0);

        list.getAdapter().bindViewHolder(holder, 2);
        assertEquals(1, flipper.getDisplayedChild());
        assertEquals(downloads, service.requestCount("/attachments/img1"));
    }

    @Test
    public void fileShowsNameAndSizeAndOpensAndAFailingPreviewGivesUp() throws Exception {
        TestSupport.agentSays(new JSONObject().put("threadUuid", "t-orders").put("text", "Your invoice")
                .put("attachments", new JSONArray().put(new JSONObject().put("id", "doc1"))));
        TestSupport.agentSays(new JSONObject().put("threadUuid", "t-orders").put("text", "A lost preview")
                .put("attachments", new JSONArray().put(new JSONObject().put("fileName", "lost.pdf").put("mimeType", "application/pdf")
                        .put("previewUrl", "https://localhost/api/1.0/attachments/gone/preview").put("thumbnail", "yes"))));
        SdkSession.getInstance().applyToConversations(true);
        TestSupport.pumpUntil(() -> list.getAdapter().getItemCount() == 9);

        View file = TestSupport.bind(list, 7);
        assertEquals("invoice.pdf", ((TextView) file.findViewById(IdIds.dmx_file_name)).getText().toString());
        assertEquals("4 KB", ((TextView) file.findViewById(IdIds.dmx_file_size)).getText().toString());
        file.findViewById(IdIds.dmx_preview_placeholder_view).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("application/pdf", opened.getType());

        TestSupport.pumpUntil(() -> list.findViewHolderForAdapterPosition(8) != null);
        ImageView shown = list.findViewHolderForAdapterPosition(8).itemView.findViewById(IdIds.dmx_preview);
        TestSupport.pumpUntil(() -> shown.getDrawable() != null);
        assertEquals(12, service.requestCount("/attachments/gone/preview"));
    }
}
