// Part of the backend stand-in: a small server written for this project in place of the school backend.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.Iterator;
import java.util.UUID;

/**
 * The backend stand-in's routes for chat users and groups.
 */
final class ChatRoutes {

    private ChatRoutes() {
    }

    static void register(final BackendServer backend) {
        backend.data("chat-data.json");
        // the IM stand-in in the app reaches its server, this one, at the address published here
        System.setProperty("im.server", backend.url() + BackendServer.PATH);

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
                    JsonObject user = person(backend, jid.getAsString());
                    if (user != null) {
                        users.add(profile(backend, user));
                    }
                }
                JsonObject data = new JsonObject();
                data.add("user", users);
                data.addProperty("userCount", users.size());
                return data;
            }
        });

        // the IM server's side: chat login with the password made above, and the groups in "im_groups"
        backend.route("im", "login", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                JsonObject user = backend.find("users", "jid", request.require("username"));
                if (user == null) {
                    throw new BackendServer.Failure(204, "用户不存在");
                }
                JsonElement password = backend.state.getAsJsonObject("chat_accounts").get(user.get("user_id").getAsString());
                if (password == null || !password.getAsString().equals(request.get("password"))) {
                    throw new BackendServer.Failure(202, "用户名或密码错误");
                }
                return new JsonObject();
            }
        });
        backend.route("im", "joinedGroups", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                JsonPrimitive user = new JsonPrimitive(request.require("username"));
                JsonArray joined = new JsonArray();
                for (JsonElement group : backend.array("im_groups")) {
                    if (group.getAsJsonObject().getAsJsonArray("members").contains(user)) {
                        joined.add(group);
                    }
                }
                return joined;
            }
        });
        backend.route("im", "group", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                JsonObject group = backend.find("im_groups", "group_id", request.require("groupId"));
                if (group == null) {
                    throw new BackendServer.Failure(600, "群组不存在");
                }
                return group;
            }
        });
        // the relay: a sent message is kept for each receiver (the other user or org-tree person,
        // or the group's other members) until the receiver's device fetches it after logging in
        backend.route("im", "send", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                String from = request.require("username");
                String to = request.require("to");
                if (backend.find("users", "jid", from) == null) {
                    throw new BackendServer.Failure(204, "用户不存在");
                }
                JsonArray receivers = new JsonArray();
                if ("GroupChat".equals(request.require("chat_type"))) {
                    JsonObject group = backend.find("im_groups", "group_id", to);
                    if (group == null) {
                        throw new BackendServer.Failure(600, "群组不存在");
                    }
                    if (!group.getAsJsonArray("members").contains(new JsonPrimitive(from))) {
                        throw new BackendServer.Failure(602, "不在群组中");
                    }
                    receivers.addAll(group.getAsJsonArray("members"));
                    receivers.remove(new JsonPrimitive(from));
                } else if (person(backend, to) == null) {
                    throw new BackendServer.Failure(204, "用户不存在");
                } else {
                    receivers.add(to);
                }
                for (JsonElement receiver : receivers) {
                    JsonObject kept = new JsonObject();
                    kept.addProperty("receiver", receiver.getAsString());
                    kept.addProperty("from", from);
                    kept.addProperty("to", to);
                    for (String key : new String[]{"chat_type", "type", "content", "attributes"}) {
                        kept.addProperty(key, request.require(key));
                    }
                    if (!request.get("length").isEmpty()) {
                        kept.addProperty("length", Integer.parseInt(request.get("length")));
                    }
                    backend.array("im_offline").add(kept);
                }
                return new JsonObject();
            }
        });
        backend.route("im", "fetch", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                String user = request.require("username");
                JsonArray fetched = new JsonArray();
                for (Iterator<JsonElement> it = backend.array("im_offline").iterator(); it.hasNext(); ) {
                    JsonObject kept = it.next().getAsJsonObject();
                    if (user.equals(kept.get("receiver").getAsString())) {
                        fetched.add(kept);
                        it.remove();
                    }
                }
                return fetched;
            }
        });
    }

    /** The user, or else the org-tree person, with the jid; null when there is none. */
    private static JsonObject person(BackendServer backend, String jid) {
        JsonObject user = backend.find("users", "jid", jid);
        return user == null && backend.state.has("people") ? backend.find("people", "jid", jid) : user;
    }

    /** A chat user as others see them: no session keys, with the name of their first org. */
    private static JsonObject profile(BackendServer backend, JsonObject user) {
        JsonObject profile = Routes.publicUser(user);
        for (String key : new String[]{"verify", "skey", "authority", "collection", "cards", "pending"}) {
            profile.remove(key);
        }
        if (!profile.has("org_name")) {
            profile.addProperty("org_name", "");
            for (JsonElement org : backend.state.has("orgs") ? backend.array("orgs") : new JsonArray()) {
                if (org.getAsJsonObject().getAsJsonArray("members").contains(user.get("user_id"))) {
                    profile.addProperty("org_name", org.getAsJsonObject().get("name").getAsString());
                    break;
                }
            }
        }
        return profile;
    }
}
