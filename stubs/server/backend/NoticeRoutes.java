// Part of the backend stand-in: a small server written for this project in place of the school backend.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * The backend stand-in's routes for reading notices, system and app messages, and for the
 * sender's list of his notices with who has read and answered them. Every message is an
 * object of the state's "notices" array (msg_type 0 notice, 2 app message, 3 system message) with
 * its "recipients" and "read_by" user ids, "receipts" the answers, and "deleted" set when its
 * sender deletes it. What is sent to a user waits among the ids of the user's "pending" record
 * until fetched. A notice's SMS copy ("sms_content") goes out at its time to those who have not
 * read it ("sms_sent_to") unless cancelled ("sms_cancel"); answers mailed as a sheet are kept
 * in the state's "mails".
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
                if (flag(notice, "deleted") == 1) {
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
                info.addProperty("title", text(notice, "title"));
                info.addProperty("msg_content", text(notice, "msg_content"));
                info.addProperty("receipt_opt_json", text(notice, "receipt_opt_json"));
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
                if (!notice.has("receipts")) {
                    notice.add("receipts", new JsonArray());
                }
                notice.getAsJsonArray("receipts").add(receipt);
                return data;
            }
        });
        // the sender's side: the sent list, deleting one, who has read and answered it
        backend.route("notice", "getMsgList", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                String userId = Routes.session(backend, request).get("user_id").getAsString();
                JsonArray items = new JsonArray();
                for (JsonElement element : backend.array("notices")) {
                    JsonObject notice = element.getAsJsonObject();
                    if (!userId.equals(notice.get("send_uid").getAsString()) || flag(notice, "deleted") == 1
                            || notice.get("msg_type").getAsInt() > 1) {
                        continue;
                    }
                    JsonObject item = new JsonObject();
                    for (String key : new String[]{"msg_id", "msg_type", "send_uid", "send_time", "is_receipt",
                            "is_authoritative"}) {
                        item.add(key, notice.get(key));
                    }
                    item.add("create_time", notice.has("create_time") ? notice.get("create_time") : notice.get("send_time"));
                    item.addProperty("isSendFlag", notice.get("send_time").getAsLong() > System.currentTimeMillis() / 1000L ? 0 : 1);
                    item.addProperty("isCancel", flag(notice, "isCancel"));
                    item.addProperty("title", text(notice, "title"));
                    item.addProperty("receipt_opt_json", text(notice, "receipt_opt_json"));
                    int receipted = answers(notice).size();
                    int recipients = notice.getAsJsonArray("recipients").size();
                    item.addProperty("receipted_count", receipted);
                    item.addProperty("unreceipt_count", recipients - receipted);
                    JsonObject unread = new JsonObject();
                    unread.addProperty("count", recipients - notice.getAsJsonArray("read_by").size());
                    JsonArray unreadState = new JsonArray();
                    unreadState.add(unread);
                    item.add("unRead", unreadState);
                    items.add(item);
                }
                JsonObject data = new JsonObject();
                data.add("msg_info", items);
                return data;
            }
        });
        backend.route("notice", "msgDelOpt", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                JsonObject notice = sent(backend, request);
                notice.addProperty("deleted", 1);
                return new JsonPrimitive(true);
            }
        });
        backend.route("notice", "countReadPeople", new PeopleRoute(backend, "readed", true));
        backend.route("notice", "countUnreadPeople", new PeopleRoute(backend, "unread", false));
        backend.route("receipt", "countMsgReceiptEdState", new PeopleRoute(backend, "receipted", true));
        backend.route("receipt", "countMsgUnReceiptState", new PeopleRoute(backend, "unreceipt", false));

        // the SMS copy of a notice: its failed list and cancelling it before it goes out
        backend.route("notice", "getFailSMSList", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                JsonObject notice = sent(backend, request);
                JsonArray failed = new JsonArray();
                smsState(backend, notice);
                if (notice.has("sms_sent_to")) {
                    for (JsonElement id : notice.getAsJsonArray("sms_sent_to")) {
                        JsonObject user = person(backend, id.getAsString());
                        if (!user.has("celphone") || user.get("celphone").getAsString().isEmpty()) {
                            user.addProperty("sms_send_flag", "2");
                            failed.add(user);
                        }
                    }
                }
                JsonObject data = new JsonObject();
                data.addProperty("num", failed.size());
                data.add("list", page(request, failed));
                return data;
            }
        });
        backend.route("notice", "cancelSMSSend", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                JsonObject notice = sent(backend, request);
                int status = smsState(backend, notice).get("sms_status").getAsInt();
                if (status == 0 || status == 4) {
                    throw new BackendServer.Failure(60093, "该通知没有待发的短信");
                }
                if (status != 1) {
                    throw new BackendServer.Failure(60094, "短信已发出，无法取消");
                }
                notice.addProperty("sms_cancel", 1);
                return new JsonObject();
            }
        });

        // the answers of a receipt notice: who chose one option, and all of them mailed as a sheet
        backend.route("receipt", "getReceiptOptInfoDetail", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                JsonObject notice = sent(backend, request);
                String option = request.require("receipt_opt");
                JsonArray people = new JsonArray();
                if (notice.has("receipts")) {
                    for (JsonElement element : notice.getAsJsonArray("receipts")) {
                        JsonObject receipt = element.getAsJsonObject();
                        if (option.equals(receipt.get("receipt_opt").getAsString())) {
                            JsonObject user = person(backend, receipt.get("user_id").getAsString());
                            user.add("u_id", receipt.get("user_id"));
                            user.addProperty("receipt_opt_info", encode(receipt.get("receipt_opt_info")));
                            people.add(user);
                        }
                    }
                }
                JsonObject data = new JsonObject();
                data.add("opt_user_list", page(request, people));
                return data;
            }
        });
        backend.route("receipt", "sendReceiptToUser", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                JsonObject notice = sent(backend, request);
                if (notice.get("is_receipt").getAsInt() != 2) {
                    throw new BackendServer.Failure(60090, "该通知没有回执");
                }
                String mail = request.require("mail");
                if (!mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                    throw new BackendServer.Failure(60095, "邮箱格式不正确");
                }
                JsonArray options = options(decode(text(notice, "receipt_opt_json")));
                JsonArray rows = new JsonArray();
                for (JsonElement id : notice.getAsJsonArray("recipients")) {
                    JsonObject receipt = receiptOf(notice, id.getAsString());
                    JsonObject row = new JsonObject();
                    row.add("name", person(backend, id.getAsString()).get("name"));
                    if (receipt != null) {
                        int index = receipt.get("receipt_opt").getAsInt();
                        row.add("option", index < options.size() ? options.get(index) : receipt.get("receipt_opt"));
                        row.add("note", receipt.get("receipt_opt_info"));
                    }
                    rows.add(row);
                }
                JsonObject sheet = new JsonObject();
                sheet.addProperty("to", mail);
                sheet.addProperty("msg_id", notice.get("msg_id").getAsString());
                sheet.addProperty("title", decode(text(notice, "title")));
                sheet.add("rows", rows);
                if (!backend.state.has("mails")) {
                    backend.state.add("mails", new JsonArray());
                }
                backend.array("mails").add(sheet);
                return new JsonObject();
            }
        });
    }

    /** The option texts of a receipt_opt_json, none when it has none. */
    private static JsonArray options(String json) {
        if (!json.startsWith("{")) {
            return new JsonArray();
        }
        JsonObject receipt = JsonParser.parseString(json).getAsJsonObject();
        return receipt.has("receipt_opt_ary") ? receipt.getAsJsonArray("receipt_opt_ary") : new JsonArray();
    }

    /**
     * The SMS state of a sent notice: sms_status 0 none, 1 waiting (sms_time, seconds), 3 sent,
     * 4 cancelled; all_success 1 when every SMS was delivered. The SMS copy (sms_content, JSON
     * {time_type, send_time, content}: send_time seconds after the notice when time_type is 0, the
     * time itself when 1) goes at its time to the receivers who have not read the notice by then;
     * it fails for those without a phone number. Once gone its receivers stay in "sms_sent_to".
     */
    private static JsonObject smsState(BackendServer backend, JsonObject notice) {
        JsonObject state = new JsonObject();
        JsonElement value = notice.get("sms_content");
        String json = value == null || value.isJsonNull() ? "" : value.isJsonPrimitive() ? value.getAsString() : value.toString();
        if (!json.isEmpty() && !json.startsWith("{")) {
            json = decode(json);
        }
        if (json.isEmpty()) {
            state.addProperty("sms_status", 0);
            return state;
        }
        JsonObject sms = JsonParser.parseString(json).getAsJsonObject();
        long at = (long) sms.get("send_time").getAsDouble();
        if (sms.has("time_type") && sms.get("time_type").getAsInt() == 0) {
            at += notice.get("send_time").getAsLong();
        }
        state.addProperty("sms_time", at);
        if (flag(notice, "sms_cancel") == 1) {
            state.addProperty("sms_status", 4);
        } else if (at > System.currentTimeMillis() / 1000L) {
            state.addProperty("sms_status", 1);
        } else {
            if (!notice.has("sms_sent_to")) {
                JsonArray to = new JsonArray();
                for (JsonElement id : notice.getAsJsonArray("recipients")) {
                    if (!notice.getAsJsonArray("read_by").contains(id)) {
                        to.add(id);
                    }
                }
                notice.add("sms_sent_to", to);
            }
            boolean allDelivered = true;
            for (JsonElement id : notice.getAsJsonArray("sms_sent_to")) {
                JsonObject user = person(backend, id.getAsString());
                allDelivered &= user.has("celphone") && !user.get("celphone").getAsString().isEmpty();
            }
            state.addProperty("sms_status", 3);
            state.addProperty("all_success", allDelivered ? 1 : 0);
        }
        return state;
    }

    /** The public record of a user or of a person of the school's directory, empty if unknown. */
    private static JsonObject person(BackendServer backend, String userId) {
        JsonObject user = backend.find("users", "user_id", userId);
        if (user == null && backend.state.has("people")) {
            user = backend.find("people", "user_id", userId);
        }
        return user == null ? new JsonObject() : Routes.publicUser(user);
    }

    /** The page (offset, limit) of the request out of these items. */
    private static JsonArray page(BackendServer.Request request, JsonArray items) {
        int offset = request.get("offset").isEmpty() ? 0 : Integer.parseInt(request.get("offset"));
        int limit = request.get("limit").isEmpty() ? items.size() : Integer.parseInt(request.get("limit"));
        JsonArray page = new JsonArray();
        for (int i = offset; i < items.size() && i < offset + limit; i++) {
            page.add(items.get(i));
        }
        return page;
    }

    /**
     * One page (offset, limit) of the receivers of the sender's notice who have ("readed",
     * "receipted") or have not ("unread", "unreceipt") read or answered it, as {kind}_usrlist with
     * the {kind}_count of them all.
     */
    private static final class PeopleRoute implements BackendServer.Route {
        private final BackendServer backend;
        private final String kind;
        private final boolean done;

        PeopleRoute(BackendServer backend, String kind, boolean done) {
            this.backend = backend;
            this.kind = kind;
            this.done = done;
        }

        @Override
        public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
            JsonObject notice = sent(backend, request);
            JsonArray marked = kind.contains("receipt") ? answers(notice) : notice.getAsJsonArray("read_by");
            JsonArray people = new JsonArray();
            for (JsonElement id : notice.getAsJsonArray("recipients")) {
                if (marked.contains(id) == done) {
                    people.add(person(backend, id.getAsString()));
                }
            }
            JsonObject data = smsState(backend, notice);
            data.addProperty("msg_id", notice.get("msg_id").getAsString());
            data.addProperty(kind + "_count", people.size());
            data.add(kind + "_usrlist", page(request, people));
            data.addProperty("isSendFlag", notice.get("send_time").getAsLong() > System.currentTimeMillis() / 1000L ? 0 : 1);
            data.addProperty("send_status", 1);
            data.addProperty("delete_flag", flag(notice, "deleted"));
            return data;
        }
    }

    /** The ids of the receivers who answered the notice. */
    private static JsonArray answers(JsonObject notice) {
        JsonArray ids = new JsonArray();
        if (notice.has("receipts")) {
            for (JsonElement receipt : notice.getAsJsonArray("receipts")) {
                ids.add(receipt.getAsJsonObject().get("user_id"));
            }
        }
        return ids;
    }

    /** A 0/1 field of the message, 0 when a notice published in the run doesn't have it. */
    private static int flag(JsonObject notice, String key) {
        return notice.has(key) ? notice.get(key).getAsInt() : 0;
    }

    /** The message the request names, which the logged-in user must have sent. */
    private static JsonObject sent(BackendServer backend, BackendServer.Request request) throws BackendServer.Failure {
        String userId = Routes.session(backend, request).get("user_id").getAsString();
        JsonObject notice = notice(backend, request.require("msg_id"));
        if (!userId.equals(notice.get("send_uid").getAsString())) {
            throw new BackendServer.Failure(60201, "该通知不是你发送的");
        }
        return notice;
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
        if (flag(notice, "deleted") == 1) {
            throw new BackendServer.Failure(60200, "该通知已被删除");
        }
        if (!notice.getAsJsonArray("recipients").contains(new JsonPrimitive(userId))) {
            throw new BackendServer.Failure(60201, "该通知不属于你");
        }
        return notice;
    }

    private static JsonObject receiptOf(JsonObject notice, String userId) {
        if (!notice.has("receipts")) {
            return null;
        }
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

    /**
     * A text or JSON field of the message URL-encoded, as the app reads it: a notice published in
     * the run (it has a create_time) keeps its texts as the app sent them, already encoded.
     */
    private static String text(JsonObject notice, String key) {
        JsonElement value = notice.get(key);
        if (notice.has("create_time") && value != null && value.isJsonPrimitive()) {
            return value.getAsString();
        }
        return encode(value);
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
