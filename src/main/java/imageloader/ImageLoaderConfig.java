package imageloader;

import java.util.Map;

// Own image loader settings.
public final class ImageLoaderConfig {

    public interface HeaderProvider {
        Map<String, String> getHeaders();
    }
}
