/*
 * Runs runtime permission requests for the camera, fine location and external storage writes, with
 * an optional explanation dialog before the request. Both requestPermission overloads look up a
 * static PermissionState by the PermissionType ordinal and return true at once if the permission
 * is already granted. Otherwise they either show the explanation dialog or issue the system
 * request, using the ordinal as the request code. The dialog's confirm button calls
 * requestPermission again, and that call then takes the request branch. Each explanationState
 * persists in the static cache for the life of the process and is shared by all callers.
 */
package com.mitanix.dimelosdk.main;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import res.StringIds;

public class PermissionRequester extends AppCompatActivity{

    // Kept between calls so that each permission's explanation state survives across requests
    private static PermissionState[] permissionStateCache;

    /**
     * Pairs a permission with its explanation string id and tracks where the explanation cycle
     * stands; it starts at askWithoutExplanation.
     */
    private static class PermissionState{
        String permission;
        int explanationResId;
        ExplanationState explanationState;

        enum ExplanationState {
            displayExplanation,//Call ActivityCompat.shouldShowRequestPermissionRationale is true, display explanation
            askWithoutExplanation, //Call ActivityCompat.shouldShowRequestPermissionRationale is false first time, do not display explanation
            askWithExplanation //Permission requested again after the explanation was displayed
        }

        PermissionState(String permission, int explanationResId){
            this.permission = permission;
            this.explanationState = ExplanationState.askWithoutExplanation;
            this.explanationResId = explanationResId;
        }
    }

    /**
     * Ordinal order must match the array order in getPermissionStates, and the ordinal is also the
     * request code: CAMERA 0, LOCATION 1, WRITE_EXTERNAL_STORAGE 2.
     */
    public enum PermissionType {
        CAMERA,
        LOCATION,
        WRITE_EXTERNAL_STORAGE
    }

    /**
     * Returns true only when the permission is already granted; false means a dialog or a system
     * request was started, and the outcome arrives later through the activity's permission result
     * callback.
     */
    public static Boolean requestPermission(final Activity activity, PermissionType permissionType) {
        final int permissionStateIndex = permissionType.ordinal();
        PermissionState[] permissionStates = getPermissionStates(activity);
        PermissionState permissionState = permissionStates[permissionStateIndex];
        if(ActivityCompat.checkSelfPermission(activity, permissionState.permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            // Trace: the first denied call that has a rationale shows the dialog and moves to
            // displayExplanation. Confirming calls back here, takes the else branch, requests, and
            // moves to askWithExplanation. A later call also requests and resets to
            // askWithoutExplanation, so the dialog can show again on the call after that.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissionState.permission) && permissionState.explanationState == PermissionState.ExplanationState.askWithoutExplanation) {
                showExplanation(activity, null, permissionType, permissionState);
                permissionState.explanationState = PermissionState.ExplanationState.displayExplanation;
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(activity, new String[]{permissionState.permission}, permissionStateIndex);
                permissionState.explanationState = (permissionState.explanationState == PermissionState.ExplanationState.displayExplanation) ? PermissionState.ExplanationState.askWithExplanation : PermissionState.ExplanationState.askWithoutExplanation;
            }
        }
        return false;
    }

    /**
     * Same flow as the activity overload, but the rationale check goes through the fragment, and
     * the fragment must be attached because its activity is used for the check and the dialog;
     * when it has a parent fragment, the request is issued on the parent so that the parent
     * receives the result.
     */
    public static Boolean requestPermission(final Fragment fragment, PermissionType permissionType){
        final int permissionStateIndex = permissionType.ordinal();
        PermissionState[] permissionStates = getPermissionStates(fragment.getActivity());
        PermissionState permissionState = permissionStates[permissionStateIndex];
        if(ActivityCompat.checkSelfPermission(fragment.getActivity(), permissionState.permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            if (fragment.shouldShowRequestPermissionRationale(permissionState.permission) && permissionState.explanationState == PermissionState.ExplanationState.askWithoutExplanation) {
                showExplanation(fragment.getActivity(), fragment, permissionType, permissionState);
                permissionState.explanationState = PermissionState.ExplanationState.displayExplanation;
            } else {
                // No explanation needed, we can request the permission.
                if( fragment.getParentFragment() != null )
                    fragment.getParentFragment().requestPermissions(new String[]{permissionState.permission}, permissionStateIndex);
                else
                    fragment.requestPermissions(new String[]{permissionState.permission}, permissionStateIndex);
                permissionState.explanationState = (permissionState.explanationState == PermissionState.ExplanationState.displayExplanation) ? PermissionState.ExplanationState.askWithExplanation : PermissionState.ExplanationState.askWithoutExplanation;
            }
        }
        return false;
    }

    /**
     * The dialog has only a confirm button. Dismissing it any other way issues no request and
     * leaves the state at displayExplanation, so the next call goes straight to the system
     * request.
     */
    private static void showExplanation(final Activity activity, final Fragment fragment, final PermissionType permissionType, PermissionState permissionState) {
        new AlertDialog.Builder(activity)
                .setTitle(SdkSession.getInstance().getLocalizedString(activity, "permission_explanation_title", StringIds.PERMISSION_EXPLANATION_TITLE_ID))
                .setMessage(activity.getResources().getString(permissionState.explanationResId))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    // Re-enters through the overload that matches the original caller, so a
                    // fragment request still routes its result through the fragment.
                    public void onClick(DialogInterface dialog, int which) {
                        if (fragment != null)
                            requestPermission(fragment, permissionType);
                        else
                            requestPermission(activity, permissionType);
                    }
                })
                .show();
    }

    /**
     * Builds the cache once, resolving explanation string ids through SdkSession with the first
     * context passed, and later contexts are ignored; entries follow PermissionType ordinal order.
     */
    private static PermissionState[] getPermissionStates(Context context) {
        if (permissionStateCache == null) {
            permissionStateCache = new PermissionState[] {
                    new PermissionState(Manifest.permission.CAMERA, SdkSession.getInstance().getStringResourceId(context, "permission_camera_explanation", StringIds.PERMISSION_CAMERA_EXPLANATION_ID)),
                    new PermissionState(Manifest.permission.ACCESS_FINE_LOCATION, SdkSession.getInstance().getStringResourceId(context, "permission_location_explanation", StringIds.PERMISSION_LOCATION_EXPLANATION_ID)),
                    new PermissionState(Manifest.permission.WRITE_EXTERNAL_STORAGE, SdkSession.getInstance().getStringResourceId(context, "permission_library_explanation", StringIds.PERMISSION_LIBRARY_EXPLANATION_ID))
            };
        }
        return permissionStateCache;
    }
}
