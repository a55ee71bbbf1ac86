// Own image loader settings.
package c3;

import java.util.Map;

public final class ImageLoaderConfig {

    public interface HeaderProvider {
        Map<String, String> getHeaders();
    }
}
