package com.mitanix.dimelosdk.main;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.libraries.places.compat.Place;
import com.google.android.libraries.places.compat.ui.PlacePicker;

import java.io.IOException;

import helper.CaptureUtils;
import image.BitmapCompressor;
import image.BitmapHolder;
import model.PlaceSelection;
import permission.PermissionChecker;
import util.Logger;
import util.MediaUtils;
import util.RetainedFragment;

/**
 * Supports the process of attaching an image or a location to a message.
 * Depending on the mode, opens the camera, the gallery picker or the place picker.
 */
public class StartAndValidateAttachmentProvider extends AppCompatActivity {

    // Temporary Image kept until the attachment is being sent or cancelled.
    private static BitmapHolder pendingImage;
    /**
     * Set only for gallery picks, so camera results carry no data Uri.
     */
    private String bitmapUri;
    // Temporary Location kept until the attachment is being sent or cancelled.
    static private PlaceSelection pendingPlace;

    // Get the stored image when communicating with the SdkSession
    public static BitmapHolder getPendingImage() {
        // Unlike takePendingPlace, this leaves the image in place, so repeated calls return the
        // same holder.
        return pendingImage;
    }

    // Get the selected place when communicating with the SdkSession
    public static PlaceSelection takePendingPlace() {
        // Take and clear, so each place is handed out once and a second call returns null.
        PlaceSelection result = pendingPlace;
        pendingPlace = null;
        return result;
    }

    // Return the selected image or location to the caller
    private void sendResult() {
        Intent result = new Intent();
        if (bitmapUri != null) {
            result.setData(Uri.parse(bitmapUri));
        }

        // A recycled bitmap cannot be compressed, so absent, invalid or recycled images skip this
        // step.
        if (pendingImage != null && pendingImage.isValid() && !pendingImage.bitmap.isRecycled()) {
            /*
             * Compress picture to a jpeg to reduce memory
             */
            try {
                BitmapCompressor.compress(pendingImage, Bitmap.CompressFormat.JPEG, 100);
            } catch (OutOfMemoryError e) {
                // On OutOfMemoryError the result is still returned, with the image uncompressed.
                Logger.warn("Failed to compress image (OutOfMemoryError), it will be sent without compression");
            }
        }
        setResult(RESULT_OK, result);

        // Reset the RetainedFragment: drops the data to return
        resetRetainedFragment();
        finish();
    }

    // Clear the data held by the RetainedFragment
    void resetRetainedFragment() {
        // The fragment under this tag is added in onCreate.
        RetainedFragment<Object> retainedFragment = (RetainedFragment) getSupportFragmentManager().findFragmentByTag("mitanix_start_and_validate_attachment_retained_fragment");
        retainedFragment.setData(null);
    }

    // Get the mode param, in order to know what to open: Camera, gallery or location picker
    int readModeParam() {
        Bundle extras = getIntent().getExtras();
        // -1 matches no mode, so nothing is launched. With extras but no "param" key, getInt
        // yields 0, which is camera mode.
        int result = -1;
        if (extras != null) {
            result = extras.getInt("param");
        }
        return result;
    }

    // Open the camera activity
    void launchCamera() {
        // Request codes 2, 3 and 4 must match the cases in onActivityResult.
        CaptureUtils.captureImage(this, 2);
    }

    // Create and launch the gallery picker
    void pickImage() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, 3);
    }

    // Create and launch the place picker
    void pickPlace() {
        try {
            PlacePicker.IntentBuilder intentBuilder =
                    new PlacePicker.IntentBuilder();
            Intent intent = intentBuilder.build(this);
            startActivityForResult(intent, 4);
            // Start the Intent by requesting a result
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }
    }

    // Handle the result of the camera, the gallery picker or the place picker
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK falls through to RESULT_CANCELED.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Request to the camera
                case 2:
                    // Request to the gallery picker
                case 3:
                    // The previous image is freed before it is replaced. The isRecycled check
                    // keeps it from being recycled twice.
                    if (pendingImage != null && pendingImage.isValid() && !pendingImage.bitmap.isRecycled()) {
                        pendingImage.bitmap.recycle();
                    }
                    pendingImage = null;
                    if (requestCode == 3) {
                        try {
                            // On IOException pendingImage stays null, and the activity ends with
                            // RESULT_CANCELED.
                            pendingImage = MediaUtils.loadBitmap(this, data.getData());
                            bitmapUri = data.getDataString();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // The camera result is read through CaptureUtils rather than from the
                        // returned intent. finishCapture runs only after the bitmap has been
                        // created.
                        pendingImage = new BitmapHolder(CaptureUtils.createBitmap(), null);
                        CaptureUtils.finishCapture(this);
                    }
                    // Only a loaded image is stored and returned. The return skips the
                    // cancellation below.
                    if (pendingImage != null) {
                        RetainedFragment<Object> retainedFragment = (RetainedFragment) getSupportFragmentManager().findFragmentByTag("mitanix_start_and_validate_attachment_retained_fragment");
                        retainedFragment.setData(pendingImage);
                        sendResult();
                        return;
                    }
                    break;
                    // Request to the place picker
                case 4:
                    Place place = PlacePicker.getPlace(data, this);
                    LatLngBounds bounds = PlacePicker.getLatLngBounds(data);
                    // Both place and bounds are required. If either is missing, the result is a
                    // cancel.
                    if (place != null && bounds != null) {
                        pendingPlace = new PlaceSelection(place, bounds);
                        RetainedFragment<Object> retainedFragment = (RetainedFragment) getSupportFragmentManager().findFragmentByTag("mitanix_start_and_validate_attachment_retained_fragment");
                        retainedFragment.setData(pendingPlace);

                        sendResult();
                        return;
                    }
                    break;
                default:
                    // Unknown request codes return without setting a result or finishing.
                    return;
            }
        }
        // Send back a negative result if no data retrieved
        setResult(RESULT_CANCELED);
        finish();
    }

    // Pressing back releases the image data and close the activity
    @Override
    public void onBackPressed() {

        // pendingImage keeps its reference. The isRecycled checks elsewhere stop the freed bitmap
        // from being reused.
        if (pendingImage != null && pendingImage.isValid() && !pendingImage.bitmap.isRecycled()) {
            pendingImage.bitmap.recycle();
        }
        pendingPlace = null;
        resetRetainedFragment();

        super.onBackPressed();
    }

    // Launch activity, set the RetainedFragment to capture the returned data when the activity will send it back
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mode is read on every creation, including recreation.
        mode = readModeParam();

        // The Fragment helps to keep some data during the recreation of the activity (such as changing orientation)
        RetainedFragment<Object> attachmentReadyRetainedFragment;
        FragmentManager fm = getSupportFragmentManager();
        attachmentReadyRetainedFragment = (RetainedFragment<Object>) fm.findFragmentByTag("mitanix_start_and_validate_attachment_retained_fragment");
        if (attachmentReadyRetainedFragment == null) {
            attachmentReadyRetainedFragment = new RetainedFragment<>();
            // Created only when no fragment with this tag exists, so a recreated activity finds
            // the one it had. commitAllowingStateLoss avoids an exception if state was already
            // saved.
            fm.beginTransaction()
                    .add(attachmentReadyRetainedFragment, "mitanix_start_and_validate_attachment_retained_fragment")
                    .commitAllowingStateLoss();
        }

        // Check the permissions, and open the corresponding activity
        if (savedInstanceState == null) {
            switch (mode) {
                case 0:
                    // Both checks must pass to launch now. Otherwise launching is left to
                    // onRequestPermissionsResult.
                    if (PermissionChecker.hasCameraPermission(this)
                            && PermissionRequester.requestPermission(this, PermissionRequester.PermissionType.CAMERA)) {
                        launchCamera();
                    }
                    break;
                case 1:
                    if (PermissionChecker.hasStoragePermission()
                            && PermissionRequester.requestPermission(this, PermissionRequester.PermissionType.WRITE_EXTERNAL_STORAGE)) {
                        pickImage();
                    }
                    break;
                case 2:
                    if (PermissionChecker.hasLocationPermission(this)
                            && PermissionRequester.requestPermission(this, PermissionRequester.PermissionType.LOCATION)) {
                        pickPlace();
                    }
                    break;
            }
        }
    }

    // Launch the corresponding activity after the permission is obtained, or cancel
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is used as the PermissionType ordinal, so reordering the enum changes
        // the mapping. A code outside the enum range throws ArrayIndexOutOfBoundsException.
        PermissionRequester.PermissionType permissionType = PermissionRequester.PermissionType.values()[requestCode];
        // An empty grantResults, as for an interrupted request, counts as a denial.
        if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        switch (permissionType) {
            case CAMERA:
                launchCamera();
                break;
            case WRITE_EXTERNAL_STORAGE:
                pickImage();
                break;
            case LOCATION:
                pickPlace();
        }
    }

    // Save the selected image uri
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (bitmapUri != null) {
            // Kept under "bitmap_uri_key" only when a gallery Uri exists.
            outState.putString("bitmap_uri_key", bitmapUri);
        }
    }

    int mode;
}
