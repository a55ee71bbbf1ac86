package imageloader;

import java.util.Map;

// Image loader settings.
public final class ImageLoaderConfig {

    /**
     * Supplies headers for image requests; it is asked anew for each request.
     */
    public interface HeaderProvider {
        Map<String, String> getHeaders();
    }
}
