// SDK theme attribute resource ids used by the library code.
package res;

public final class AttrIds {
    public static final int toolbarBackgroundColor = com.mitanix.dimelosdk.main.R.attr.toolbar_background_color;
}
