// Part of the backend stand-in: a small server written for this project in place of the school backend.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The backend stand-in's routes for publishing notices: a sent notice is stored under "notices"
 * with the user ids its selection resolves to, and waits in each receiver's pending ids.
 */
final class PublishRoutes {

    private PublishRoutes() {
    }

    static void register(final BackendServer backend) {
        backend.route("authority", "sendAuthMsgInfo", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                JsonObject sender = Routes.session(backend, request);
                // the sender's id comes under the app's unnamed key
                if (!sender.get("user_id").getAsString().equals(request.require(""))) {
                    throw new BackendServer.Failure(60090, "发送人与登录用户不符");
                }
                String content = request.require("msg_content");
                boolean official = "1".equals(request.get("is_authoritative"));
                if (official && sender.getAsJsonObject("authority").get("isAuthor").getAsInt() != 1) {
                    throw new BackendServer.Failure(60091, "没有发布权威通知的权限");
                }
                Set<String> receivers = receivers(backend, JsonParser.parseString(request.require("recv_auth_user_list")).getAsJsonObject());
                if (receivers.isEmpty()) {
                    throw new BackendServer.Failure(60092, "没有接收人");
                }
                if (!backend.state.has("notices")) {
                    backend.state.add("notices", new JsonArray());
                }
                long now = System.currentTimeMillis() / 1000L;
                boolean scheduled = "0".equals(request.get("isSendFlag"));
                JsonObject notice = new JsonObject();
                notice.addProperty("msg_id", String.valueOf(1000 + backend.array("notices").size() + 1));
                notice.addProperty("msg_type", 0);
                notice.addProperty("title", request.get("title"));
                notice.addProperty("msg_content", content);
                notice.addProperty("send_uid", sender.get("user_id").getAsString());
                notice.addProperty("create_time", now);
                notice.addProperty("send_time", scheduled ? Long.parseLong(request.require("send_time")) : now);
                notice.addProperty("is_authoritative", official ? 1 : 0);
                notice.addProperty("is_receipt", request.get("is_receipt").isEmpty() ? 0 : Integer.parseInt(request.get("is_receipt")));
                notice.addProperty("receipt_opt_json", request.get("receipt_opt_json"));
                notice.addProperty("sms_content", request.get("sms_content"));
                JsonArray recipients = new JsonArray();
                for (String receiver : receivers) {
                    recipients.add(receiver);
                    JsonObject user = backend.find("users", "user_id", receiver);
                    if (user != null) {
                        JsonObject pending = user.getAsJsonObject("pending");
                        JsonArray ids = pending.has("msg_id") ? pending.getAsJsonArray("msg_id") : new JsonArray();
                        ids.add(notice.get("msg_id"));
                        pending.add("msg_id", ids);
                    }
                }
                notice.add("recipients", recipients);
                notice.add("read_by", new JsonArray());
                backend.array("notices").add(notice);

                JsonObject sent = notice.deepCopy();
                sent.remove("recipients");
                sent.remove("read_by");
                sent.add("user_info", Routes.publicUser(sender));
                // nobody has read or answered it yet
                JsonObject readState = new JsonObject();
                readState.addProperty("msg_id", notice.get("msg_id").getAsString());
                readState.addProperty("readed_count", 0);
                readState.addProperty("unread_count", receivers.size());
                readState.addProperty("receipted_count", 0);
                readState.addProperty("unreceipt_count", receivers.size());
                readState.addProperty("update_time", now);
                sent.add("readState", readState);
                JsonArray info = new JsonArray();
                info.add(sent);
                JsonObject data = new JsonObject();
                data.add("msg_info", info);
                return data;
            }
        });
    }

    /**
     * The user ids a selection {org: [{org, auth}], user: [...], group: [...]} reaches: the chosen
     * users, the members of the chosen organisations and their sub-organisations, and the members
     * of the chosen custom groups.
     */
    static Set<String> receivers(BackendServer backend, JsonObject selection) {
        Set<String> ids = new LinkedHashSet<>();
        if (selection.has("user")) {
            for (JsonElement user : selection.getAsJsonArray("user")) {
                ids.add(user.getAsString());
            }
        }
        Set<String> orgs = new LinkedHashSet<>();
        if (selection.has("org")) {
            for (JsonElement org : selection.getAsJsonArray("org")) {
                orgs.add(org.getAsJsonObject().get("org").getAsString());
            }
        }
        // a custom group reaches its users and the members of its organisations
        if (selection.has("group") && backend.state.has("custom_groups")) {
            for (JsonElement id : selection.getAsJsonArray("group")) {
                JsonObject group = backend.find("custom_groups", "group_id", id.getAsString());
                for (String kind : new String[]{"user", "org"}) {
                    if (group != null && group.has(kind)) {
                        for (JsonElement member : group.getAsJsonArray(kind)) {
                            (kind.equals("user") ? ids : orgs).add(member.getAsString());
                        }
                    }
                }
            }
        }
        if (!orgs.isEmpty() && backend.state.has("orgs")) {
            // each pass adds the children of the organisations found so far
            for (int size = -1; size != orgs.size(); ) {
                size = orgs.size();
                for (JsonElement element : backend.array("orgs")) {
                    JsonObject org = element.getAsJsonObject();
                    if (orgs.contains(org.get("parent_id").getAsString())) {
                        orgs.add(org.get("organization_id").getAsString());
                    }
                }
            }
            for (JsonElement element : backend.array("orgs")) {
                JsonObject org = element.getAsJsonObject();
                if (orgs.contains(org.get("organization_id").getAsString())) {
                    for (JsonElement member : org.getAsJsonArray("members")) {
                        ids.add(member.getAsString());
                    }
                }
            }
        }
        return ids;
    }
}
