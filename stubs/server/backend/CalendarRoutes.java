// Part of the backend stand-in: a small server written for this project in place of the school backend.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The backend stand-in's routes for the calendar's agendas and to-dos. Each user's agendas are kept
 * under the state's "agendas" object by user id, as the app sends them (times in seconds; repeat,
 * finishDays and delDays as they come), each with the id the server gave it.
 */
final class CalendarRoutes {

    private CalendarRoutes() {
    }

    static void register(final BackendServer backend) {
        backend.data("calendar-data.json");

        backend.route("schedule", "getAgendaList", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                long start = Long.parseLong(request.require("start_time"));
                long end = Long.parseLong(request.require("end_time"));
                JsonArray agenda = new JsonArray();
                JsonArray repeat = new JsonArray();
                JsonArray todo = new JsonArray();
                for (JsonElement element : agendas(backend, request)) {
                    JsonObject item = element.getAsJsonObject();
                    long startTime = item.get("startTime").getAsLong();
                    long endTime = Math.max(startTime, item.get("endTime").getAsLong());
                    long repeatEnd = item.get("repeatEndTime").getAsLong();
                    if (item.get("agendaType").getAsInt() == 1) {
                        todo.add(item);
                    } else if (item.get("repeats").getAsInt() != 0) {
                        if (startTime < end && (repeatEnd == 0 || repeatEnd > start)) {
                            repeat.add(item);
                        }
                    } else if (startTime < end && endTime >= start) {
                        agenda.add(item);
                    }
                }
                JsonObject data = new JsonObject();
                data.add("agenda", agenda);
                data.add("appList", new JsonArray());
                data.add("birthday", new JsonArray());
                data.add("agendaRepeat", repeat);
                data.add("todo", todo);
                return data;
            }
        });
        backend.route("schedule", "getAgenda", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                return agenda(backend, request, request.require("id"));
            }
        });
        backend.route("schedule", "createAgenda", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                JsonObject data = new JsonObject();
                data.addProperty("id", create(backend, request, request.require("schedule_info")));
                return data;
            }
        });
        backend.route("schedule", "updateAgenda", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                update(backend, request, request.require("id"), request.require("schedule_info"));
                return new JsonObject();
            }
        });
        backend.route("schedule", "updateRepeatAgenda", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                // the series keeps its id with the old info; the new info becomes another agenda
                update(backend, request, request.require(""), request.require("schedule_info_old"));
                JsonObject data = new JsonObject();
                data.addProperty("id", create(backend, request, request.require("schedule_info_new")));
                return data;
            }
        });
        backend.route("schedule", "delAgenda", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                // the detail screen sends the id under the unnamed key, the data manager as "id"
                String id = request.get("id").isEmpty() ? request.require("") : request.get("id");
                agendas(backend, request).remove(agenda(backend, request, id));
                return new JsonObject();
            }
        });
    }

    /** The logged-in user's agendas. */
    private static JsonArray agendas(BackendServer backend, BackendServer.Request request) throws BackendServer.Failure {
        String userId = Routes.session(backend, request).get("user_id").getAsString();
        JsonObject all = backend.state.getAsJsonObject("agendas");
        if (!all.has(userId)) {
            all.add(userId, new JsonArray());
        }
        return all.getAsJsonArray(userId);
    }

    private static JsonObject agenda(BackendServer backend, BackendServer.Request request, String id) throws BackendServer.Failure {
        for (JsonElement element : agendas(backend, request)) {
            if (element.getAsJsonObject().get("id").getAsString().equals(id)) {
                return element.getAsJsonObject();
            }
        }
        throw new BackendServer.Failure(60301, "日程不存在");
    }

    /** The agenda the app sent, without the series a copy travels with. */
    private static JsonObject parse(String info) throws BackendServer.Failure {
        JsonObject agenda;
        try {
            agenda = JsonParser.parseString(info).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new BackendServer.Failure(1, "日程格式错误");
        }
        if (!agenda.has("title") || agenda.get("title").getAsString().trim().isEmpty()) {
            throw new BackendServer.Failure(60300, "日程内容不能为空");
        }
        agenda.remove("raw");
        return agenda;
    }

    private static int create(BackendServer backend, BackendServer.Request request, String info) throws BackendServer.Failure {
        JsonObject agenda = parse(info);
        JsonArray agendas = agendas(backend, request);
        int id = backend.state.get("agenda_next_id").getAsInt();
        backend.state.addProperty("agenda_next_id", id + 1);
        agenda.addProperty("id", id);
        agendas.add(agenda);
        return id;
    }

    private static void update(BackendServer backend, BackendServer.Request request, String id, String info) throws BackendServer.Failure {
        JsonObject stored = agenda(backend, request, id);
        JsonObject agenda = parse(info);
        for (String key : agenda.keySet()) {
            if (!key.equals("id")) {
                stored.add(key, agenda.get(key));
            }
        }
    }
}
