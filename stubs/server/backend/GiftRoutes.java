// Part of the backend stand-in: a small server written for this project in place of the school backend.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * The backend stand-in's routes for gifts and points. A user's score is what the tasks earned
 * (gift_tasks, by user_id) less the prices of the gifts sent (gifts_sent).
 */
final class GiftRoutes {

    private GiftRoutes() {
    }

    static void register(final BackendServer backend) {
        backend.data("gift-data.json");

        backend.route("gift", "getScore", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                String userId = Routes.session(backend, request).get("user_id").getAsString();
                int unread = 0;
                for (JsonElement element : backend.array("gifts_sent")) {
                    JsonObject sent = element.getAsJsonObject();
                    if (sent.get("to").getAsString().equals(userId) && sent.get("is_read").getAsInt() == 0) {
                        unread++;
                    }
                }
                JsonObject data = new JsonObject();
                data.addProperty("score", String.valueOf(score(backend, userId)));
                data.addProperty("unread_count", unread);
                return data;
            }
        });
        backend.route("gift", "getScoreList", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                // "out" lists the gifts sent, anything else the points the tasks earned
                String userId = Routes.session(backend, request).get("user_id").getAsString();
                JsonObject data = new JsonObject();
                if ("out".equals(request.get("type"))) {
                    data.add("send_list", page(request, giftsOf(backend, "from", userId)));
                } else {
                    JsonObject byUser = backend.state.getAsJsonObject("gift_tasks");
                    data.add("task_list", page(request, byUser.has(userId) ? byUser.getAsJsonArray(userId) : new JsonArray()));
                }
                return data;
            }
        });
        backend.route("gift", "getGiftList", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                Routes.session(backend, request);
                JsonObject data = new JsonObject();
                data.add("gift_list", page(request, backend.array("gift_store")));
                data.addProperty("count", backend.array("gift_store").size());
                return data;
            }
        });
        backend.route("gift", "getUserRecvGift", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                String userId = Routes.session(backend, request).get("user_id").getAsString();
                JsonObject data = new JsonObject();
                data.add("recv_list", page(request, giftsOf(backend, "to", userId)));
                return data;
            }
        });
        backend.route("gift", "getUserSendGift", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                String userId = Routes.session(backend, request).get("user_id").getAsString();
                JsonObject data = new JsonObject();
                data.add("send_list", page(request, giftsOf(backend, "from", userId)));
                return data;
            }
        });
        backend.route("gift", "getUserRecvGiftDetail", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                // only the receiver sees it; type 1 marks it read
                String userId = Routes.session(backend, request).get("user_id").getAsString();
                JsonObject sent = backend.find("gifts_sent", "recv_gift_id", request.require("recv_gift_id"));
                if (sent == null || !sent.get("to").getAsString().equals(userId)) {
                    throw new BackendServer.Failure(2, "礼物不存在");
                }
                if ("1".equals(request.get("type"))) {
                    sent.addProperty("is_read", 1);
                }
                JsonObject data = new JsonObject();
                data.add("recv_gift", gift(backend, sent, "from"));
                return data;
            }
        });
        backend.route("gift", "sendGift", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                // the store's price is spent, and only when the sender's score covers it
                String userId = Routes.session(backend, request).get("user_id").getAsString();
                JsonObject gift = backend.find("gift_store", "gift_id", request.require("gift_id"));
                if (gift == null) {
                    throw new BackendServer.Failure(2, "礼物不存在");
                }
                String receiverId = request.require("recv_user_id");
                if (person(backend, receiverId) == null || receiverId.equals(userId)) {
                    throw new BackendServer.Failure(3, "收礼人不存在");
                }
                int price = gift.get("price").getAsInt();
                int score = score(backend, userId);
                if (price > score) {
                    throw new BackendServer.Failure(4, "积分不足");
                }
                String words;
                try {
                    // the app sends the words URL-encoded once more
                    words = URLDecoder.decode(request.get("words"), "UTF-8");
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    throw new BackendServer.Failure(1, "赠言有误");
                }
                JsonObject sent = new JsonObject();
                sent.addProperty("recv_gift_id", String.valueOf(backend.array("gifts_sent").size() + 1));
                sent.addProperty("gift_id", gift.get("gift_id").getAsString());
                sent.addProperty("from", userId);
                sent.addProperty("to", receiverId);
                sent.addProperty("prevail_price", price);
                sent.addProperty("send_words", words);
                sent.addProperty("create_time", System.currentTimeMillis() / 1000);
                sent.addProperty("is_read", 0);
                backend.array("gifts_sent").add(sent);
                JsonObject data = new JsonObject();
                data.addProperty("recv_gift_id", sent.get("recv_gift_id").getAsString());
                data.addProperty("score", score - price);
                return data;
            }
        });
    }

    /** What the user's tasks earned less what the user's gifts cost. */
    private static int score(BackendServer backend, String userId) {
        int score = 0;
        JsonObject byUser = backend.state.getAsJsonObject("gift_tasks");
        if (byUser.has(userId)) {
            for (JsonElement task : byUser.getAsJsonArray(userId)) {
                score += task.getAsJsonObject().get("score").getAsInt();
            }
        }
        for (JsonElement element : backend.array("gifts_sent")) {
            JsonObject sent = element.getAsJsonObject();
            if (sent.get("from").getAsString().equals(userId)) {
                score -= sent.get("prevail_price").getAsInt();
            }
        }
        return score;
    }

    /** The gifts the user sent ("from") or received ("to"), newest first, as the app reads them. */
    private static JsonArray giftsOf(BackendServer backend, String side, String userId) {
        JsonArray gifts = new JsonArray();
        for (JsonElement element : backend.array("gifts_sent")) {
            JsonObject sent = element.getAsJsonObject();
            if (sent.get(side).getAsString().equals(userId)) {
                gifts.add(gift(backend, sent, "from".equals(side) ? "to" : "from"));
            }
        }
        return gifts;
    }

    /** A sent gift with the store's gift and, as su_info, the user on the other side. */
    private static JsonObject gift(BackendServer backend, JsonObject sent, String otherSide) {
        JsonObject gift = backend.find("gift_store", "gift_id", sent.get("gift_id").getAsString()).deepCopy();
        for (String key : sent.keySet()) {
            gift.add(key, sent.get(key));
        }
        JsonObject other = person(backend, sent.get(otherSide).getAsString());
        JsonObject info = new JsonObject();
        for (String key : new String[]{"user_id", "name", "jid", "sex", "identity", "head"}) {
            if (other.has(key)) {
                info.add(key, other.get(key));
            }
        }
        gift.add("su_info", info);
        return gift;
    }

    /** A user of the app or, when the contacts' data is loaded, a person of the address book. */
    private static JsonObject person(BackendServer backend, String userId) {
        JsonObject user = backend.find("users", "user_id", userId);
        if (user == null && backend.state.has("people")) {
            user = backend.find("people", "user_id", userId);
        }
        return user;
    }

    /**
     * Newest first (the items are kept in the order they happened), from offset, at most limit
     * of them.
     */
    private static JsonArray page(BackendServer.Request request, JsonArray items) {
        int offset = request.get("offset").isEmpty() ? 0 : Integer.parseInt(request.get("offset"));
        int limit = request.get("limit").isEmpty() ? items.size() : Integer.parseInt(request.get("limit"));
        JsonArray page = new JsonArray();
        for (int i = items.size() - 1 - offset; i >= 0 && page.size() < limit; i--) {
            page.add(items.get(i));
        }
        return page;
    }
}
