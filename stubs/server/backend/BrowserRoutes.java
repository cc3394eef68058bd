// Part of the backend stand-in: a small server written for this project in place of the school backend.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The backend stand-in's routes for the in-app browser's JS bridge.
 */
final class BrowserRoutes {

    private BrowserRoutes() {
    }

    static void register(final BackendServer backend) {
        // startNativePage's chat: the user of the caller's school with this student number
        backend.route("orginfo", "getUserInfoByStudentNum", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                JsonObject me = Routes.session(backend, request);
                String number = request.require("student_number");
                for (JsonElement element : backend.array("users")) {
                    JsonObject user = element.getAsJsonObject();
                    if (number.equals(user.get("student_number").getAsString())
                            && me.get("school").getAsString().equals(user.get("school").getAsString())) {
                        JsonObject data = new JsonObject();
                        data.add("my_info", Routes.publicUser(user));
                        return data;
                    }
                }
                throw new BackendServer.Failure(60020, "用户不存在");
            }
        });
    }
}
