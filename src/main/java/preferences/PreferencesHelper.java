package preferences;

// One-time SDK initialisation flag, set before the first image load
public class PreferencesHelper {
    private static boolean initialized;

    public static synchronized boolean isInitialized() {
        return initialized;
    }

    public static synchronized void initialize(boolean verbose) {
        initialized = true;
    }
}
