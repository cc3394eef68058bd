package backend;

/**
 * The backend stand-in's routes for reading notices, system and app messages.
 */
final class NoticeRoutes {

    private NoticeRoutes() {
    }

    static void register(final BackendServer backend) {
    }
}
