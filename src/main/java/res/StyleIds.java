// SDK style resource ids used by the library code.
package res;

public final class StyleIds {
    public static final int TextAppearance_AppCompat_Small = com.mitanix.dimelosdk.main.R.style.dmx_text_appearance_small;
}
