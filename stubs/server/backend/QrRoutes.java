package backend;

/**
 * The backend stand-in's routes for QR codes, QR login and the campus card.
 */
final class QrRoutes {

    private QrRoutes() {
    }

    static void register(final BackendServer backend) {
    }
}
