// Part of the backend stand-in: a small server written for this project in place of the school backend.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The backend stand-in's routes for my info and head photos.
 */
final class ProfileRoutes {
    /** What a user may not change about themselves. */
    private static final List<String> FIXED = Arrays.asList("user_id", "school", "student_number", "password",
            "jid", "verify", "skey", "identity", "authority", "collection", "cards", "pending");

    private ProfileRoutes() {
    }

    static void register(final BackendServer backend) {
        // stores each field of the JSON "param" the user may change; a new head photo's address
        // (photo_live) becomes the head everyone is shown
        backend.route("orginfo", "setUserInfo", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                JsonObject user = Routes.session(backend, request);
                JsonObject param = JsonParser.parseString(request.require("param")).getAsJsonObject();
                for (Map.Entry<String, JsonElement> field : param.entrySet()) {
                    if (FIXED.contains(field.getKey())) {
                        throw new BackendServer.Failure(60030, "不能修改 " + field.getKey());
                    }
                }
                for (Map.Entry<String, JsonElement> field : param.entrySet()) {
                    user.add(field.getKey().equals("photo_live") ? "head" : field.getKey(), field.getValue());
                }
                return new JsonPrimitive("");
            }
        });
    }
}
