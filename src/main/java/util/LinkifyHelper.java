/*
 * Turns web, email, phone and map addresses in a TextView into links.
 */
package util;

import android.text.util.Linkify;
import android.widget.TextView;

public class LinkifyHelper {
    public void linkify(TextView textView) {
        Linkify.addLinks(textView, Linkify.ALL);
    }
}
