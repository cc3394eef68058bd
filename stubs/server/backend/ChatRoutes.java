package backend;

/**
 * The backend stand-in's routes for chat users and groups.
 */
final class ChatRoutes {

    private ChatRoutes() {
    }

    static void register(final BackendServer backend) {
    }
}
