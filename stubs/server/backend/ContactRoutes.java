package backend;

/**
 * The backend stand-in's routes for contacts, the org tree, custom groups and classes.
 */
final class ContactRoutes {

    private ContactRoutes() {
    }

    static void register(final BackendServer backend) {
    }
}
