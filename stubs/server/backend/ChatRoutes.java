// Part of the backend stand-in: a small server written for this project in place of the school backend.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.UUID;

/**
 * The backend stand-in's routes for chat users and groups.
 */
final class ChatRoutes {

    private ChatRoutes() {
    }

    static void register(final BackendServer backend) {
        backend.data("chat-data.json");

        // the chat account's password, made on the first ask and kept per user_id
        backend.route("orginfo", "getEaseUseEn", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                JsonObject user = Routes.session(backend, request);
                JsonObject accounts = backend.state.getAsJsonObject("chat_accounts");
                String userId = user.get("user_id").getAsString();
                if (!accounts.has(userId)) {
                    accounts.addProperty(userId, UUID.randomUUID().toString().replace("-", ""));
                }
                return new JsonPrimitive(accounts.get(userId).getAsString());
            }
        });

        // the profiles of chat users, by jid: recv_user_list is {"user":[jids]}
        backend.route("imInfo", "getUserInfo", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                Routes.session(backend, request);
                JsonArray jids;
                try {
                    jids = JsonParser.parseString(request.require("recv_user_list")).getAsJsonObject()
                            .getAsJsonArray("user");
                } catch (RuntimeException e) {
                    throw new BackendServer.Failure(1, "recv_user_list 格式错误");
                }
                JsonArray users = new JsonArray();
                for (JsonElement jid : jids) {
                    JsonObject user = backend.find("users", "jid", jid.getAsString());
                    if (user == null && backend.state.has("people")) {
                        user = backend.find("people", "jid", jid.getAsString());
                    }
                    if (user != null) {
                        users.add(Routes.publicUser(user));
                    }
                }
                JsonObject data = new JsonObject();
                data.add("user", users);
                data.addProperty("userCount", users.size());
                return data;
            }
        });
    }
}
