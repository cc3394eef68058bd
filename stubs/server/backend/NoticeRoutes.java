// Part of the backend stand-in: a small server written for this project in place of the school backend.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * The backend stand-in's routes for reading notices, system and app messages. Every message is an
 * object of the state's "notices" array (msg_type 0 notice, 2 app message, 3 system message) with
 * its "recipients" and "read_by" user ids, "receipts" the answers, and "deleted" set when its
 * sender deletes it. What is sent to a user waits among the ids of the user's "pending" record
 * until fetched.
 */
final class NoticeRoutes {
    private NoticeRoutes() {
    }

    static void register(final BackendServer backend) {
        backend.data("notice-data.json");

        backend.route("orginfo", "getMsgInfo", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                JsonObject user = Routes.session(backend, request);
                String userId = user.get("user_id").getAsString();
                JsonObject notice = notice(backend, request.require("msg_id"));
                if (notice.get("deleted").getAsInt() == 1) {
                    throw new BackendServer.Failure(60200, "该通知已被删除");
                }
                boolean sender = userId.equals(notice.get("send_uid").getAsString());
                if (!sender && !notice.getAsJsonArray("recipients").contains(new JsonPrimitive(userId))) {
                    throw new BackendServer.Failure(60201, "该通知不属于你");
                }
                // fetched: no longer among the ids reSendMsgInfo lists for the user
                if (user.has("pending")) {
                    for (java.util.Map.Entry<String, JsonElement> ids : user.getAsJsonObject("pending").entrySet()) {
                        ids.getValue().getAsJsonArray().remove(notice.get("msg_id"));
                    }
                }
                JsonObject info = new JsonObject();
                for (String key : new String[]{"msg_id", "msg_type", "send_uid", "send_time", "is_receipt",
                        "is_authoritative", "isCancel"}) {
                    info.add(key, notice.get(key));
                }
                info.addProperty("create_time", notice.get("send_time").getAsLong());
                info.addProperty("title", encode(notice.get("title")));
                info.addProperty("msg_content", encode(notice.get("msg_content")));
                info.addProperty("receipt_opt_json", encode(notice.get("receipt_opt_json")));
                JsonObject senderUser = backend.find("users", "user_id", notice.get("send_uid").getAsString());
                if (senderUser != null) {
                    info.add("user_info", Routes.publicUser(senderUser));
                }
                if (notice.has("app_id")) {
                    info.add("app_id", notice.get("app_id"));
                    JsonObject app = backend.find("apps", "app_id", notice.get("app_id").getAsString());
                    if (app != null) {
                        info.add("app_info", app);
                    }
                }
                JsonObject receipt = receiptOf(notice, userId);
                info.addProperty("is_receipted_flag", receipt == null ? 0 : notice.get("is_receipt").getAsInt());
                if (receipt != null) {
                    info.add("receipt_opt", receipt.get("receipt_opt"));
                    info.addProperty("receipt_opt_info", encode(receipt.get("receipt_opt_info")));
                }
                JsonArray items = new JsonArray();
                items.add(info);
                JsonObject data = new JsonObject();
                data.add("msg_info", items);
                return data;
            }
        });
        backend.route("orginfo", "setMsgReadState", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                JsonObject notice = received(backend, request);
                JsonArray readBy = notice.getAsJsonArray("read_by");
                JsonPrimitive userId = new JsonPrimitive(request.get("aid"));
                if (!readBy.contains(userId)) {
                    readBy.add(userId);
                }
                return new JsonPrimitive(readBy.size());
            }
        });
        backend.route("orginfo", "setMsgReceiptState", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                JsonObject notice = received(backend, request);
                if (notice.get("is_receipt").getAsInt() == 0) {
                    throw new BackendServer.Failure(60090, "该通知无需回执");
                }
                // an answer already given is sent back instead of taking a second one
                JsonArray data = new JsonArray();
                JsonObject receipt = receiptOf(notice, request.get("aid"));
                if (receipt != null) {
                    data.add(receipt);
                    return data;
                }
                receipt = new JsonObject();
                receipt.addProperty("user_id", request.get("aid"));
                receipt.addProperty("receipt_opt", request.get("receipt_opt"));
                // the app sends the note URL-encoded
                receipt.addProperty("receipt_opt_info", decode(request.get("receipt_opt_info")));
                notice.getAsJsonArray("receipts").add(receipt);
                return data;
            }
        });
    }

    /** The message with this id, or failure 60025. */
    private static JsonObject notice(BackendServer backend, String msgId) throws BackendServer.Failure {
        JsonObject notice = backend.find("notices", "msg_id", msgId);
        if (notice == null) {
            throw new BackendServer.Failure(60025, "通知不存在");
        }
        return notice;
    }

    /** The message the request names, which must have been sent to the logged-in user. */
    private static JsonObject received(BackendServer backend, BackendServer.Request request) throws BackendServer.Failure {
        String userId = Routes.session(backend, request).get("user_id").getAsString();
        JsonObject notice = notice(backend, request.require("msg_id"));
        if (notice.get("deleted").getAsInt() == 1) {
            throw new BackendServer.Failure(60200, "该通知已被删除");
        }
        if (!notice.getAsJsonArray("recipients").contains(new JsonPrimitive(userId))) {
            throw new BackendServer.Failure(60201, "该通知不属于你");
        }
        return notice;
    }

    private static JsonObject receiptOf(JsonObject notice, String userId) {
        for (JsonElement element : notice.getAsJsonArray("receipts")) {
            if (userId.equals(element.getAsJsonObject().get("user_id").getAsString())) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A stored text or JSON value URL-encoded, as the app sends and reads it. */
    private static String encode(JsonElement value) {
        String text = value == null || value.isJsonNull() ? "" : value.isJsonPrimitive() ? value.getAsString() : value.toString();
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
