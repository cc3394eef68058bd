package backend;

/**
 * The backend stand-in's routes for settings, account and password.
 */
final class SettingRoutes {

    private SettingRoutes() {
    }

    static void register(final BackendServer backend) {
    }
}
