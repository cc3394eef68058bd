// Part of the backend stand-in: a small server written for this project in place of the school backend.
package backend;

/**
 * The backend stand-in's routes for the in-app browser's JS bridge.
 */
final class BrowserRoutes {

    private BrowserRoutes() {
    }

    static void register(final BackendServer backend) {
    }
}
