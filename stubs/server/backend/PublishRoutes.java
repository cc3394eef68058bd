package backend;

/**
 * The backend stand-in's routes for publishing notices.
 */
final class PublishRoutes {

    private PublishRoutes() {
    }

    static void register(final BackendServer backend) {
    }
}
