package backend;

/**
 * The backend stand-in's routes for the home tab, app center, my apps, cards and subscriptions.
 */
final class HomeRoutes {

    private HomeRoutes() {
    }

    static void register(final BackendServer backend) {
    }
}
