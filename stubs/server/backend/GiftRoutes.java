package backend;

/**
 * The backend stand-in's routes for gifts and points.
 */
final class GiftRoutes {

    private GiftRoutes() {
    }

    static void register(final BackendServer backend) {
    }
}
