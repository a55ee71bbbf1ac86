// SDK string resource ids used by the library code.
package res;

/**
 * String ids copied from the SDK module's R class. The text itself lives in the string resources
 * and can be localised there without touching this class.
 */
public final class StringIds {
    public static final int A_FILE = com.mitanix.dimelosdk.main.R.string.a_file;
    /**
     * Points at assigned_to, even though the field name carries an _ID suffix.
     */
    public static final int ASSIGNED_TO_ID = com.mitanix.dimelosdk.main.R.string.assigned_to;
    public static final int confirmDialogMessage = com.mitanix.dimelosdk.main.R.string.confirm_dialog_message;
    public static final int confirmDialogNegative = com.mitanix.dimelosdk.main.R.string.confirm_dialog_negative;
    public static final int confirmDialogPositive = com.mitanix.dimelosdk.main.R.string.confirm_dialog_positive;
    public static final int dmx_attachment_content_description = com.mitanix.dimelosdk.main.R.string.dmx_attachment_content_description;
    public static final int dmx_reload_image_content_description = com.mitanix.dimelosdk.main.R.string.dmx_reload_image_content_description;
    /**
     * The kilobyte and megabyte size strings are separate resources; which one to show is left to
     * the caller.
     */
    public static final int dmx_size_kilobytes = com.mitanix.dimelosdk.main.R.string.dmx_size_kilobytes;
    public static final int dmx_size_megabytes = com.mitanix.dimelosdk.main.R.string.dmx_size_megabytes;
    public static final int dmx_today = com.mitanix.dimelosdk.main.R.string.dmx_today;
    /**
     * The four permission strings map to resources with an rc_ prefix, which the field names drop.
     */
    public static final int PERMISSION_CAMERA_EXPLANATION_ID = com.mitanix.dimelosdk.main.R.string.rc_permission_camera_explanation;
    public static final int PERMISSION_EXPLANATION_TITLE_ID = com.mitanix.dimelosdk.main.R.string.rc_permission_explanation_title;
    public static final int PERMISSION_LIBRARY_EXPLANATION_ID = com.mitanix.dimelosdk.main.R.string.rc_permission_library_explanation;
    public static final int PERMISSION_LOCATION_EXPLANATION_ID = com.mitanix.dimelosdk.main.R.string.rc_permission_location_explanation;
}
