package backend;

/**
 * The backend stand-in's routes for the calendar's agendas and to-dos.
 */
final class CalendarRoutes {

    private CalendarRoutes() {
    }

    static void register(final BackendServer backend) {
    }
}
