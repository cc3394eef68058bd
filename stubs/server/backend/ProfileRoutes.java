package backend;

/**
 * The backend stand-in's routes for my info and head photos.
 */
final class ProfileRoutes {

    private ProfileRoutes() {
    }

    static void register(final BackendServer backend) {
    }
}
