// Part of the backend stand-in: a small server written for this project in place of the school backend.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The backend stand-in's routes for the home tab, app center, my apps, cards and subscriptions.
 * The school's apps are backend-data.json's "apps" and home-data.json's subscription accounts;
 * their popularity, comments, follows and cards are kept in home-data.json.
 */
final class HomeRoutes {
    /** The status of an app that is switched off: using it is refused with this code. */
    static final int APP_DISABLED = 60082;

    private HomeRoutes() {
    }

    static void register(final BackendServer backend) {
        backend.data("home-data.json");

        // the app center: a page of the usable apps of a category, by popularity or by time
        backend.route("app", "opening", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                JsonObject user = Routes.session(backend, request);
                String category = request.get("category");
                List<JsonObject> apps = new ArrayList<>();
                int fresh = 0;
                for (JsonElement element : backend.array(listOf(request.get("list_type")))) {
                    JsonObject app = element.getAsJsonObject();
                    if ("opening".equals(app.get("status").getAsString())
                            && (category.isEmpty() || "all".equals(category)
                            || category.equals(app.get("category").getAsString()))) {
                        JsonObject shown = view(backend, user, app);
                        apps.add(shown);
                        fresh += shown.get("is_new").getAsInt();
                    }
                }
                final String order = "time".equals(request.get("type")) ? "cs_mtime" : "popularity";
                Collections.sort(apps, new Comparator<JsonObject>() {
                    @Override
                    public int compare(JsonObject a, JsonObject b) {
                        return Long.compare(b.get(order).getAsLong(), a.get(order).getAsLong());
                    }
                });
                int offset = request.get("offset").isEmpty() ? 0 : Integer.parseInt(request.get("offset"));
                int limit = request.get("limit").isEmpty() ? apps.size() : Integer.parseInt(request.get("limit"));
                JsonArray page = new JsonArray();
                for (int i = offset; i < apps.size() && i < offset + limit; i++) {
                    page.add(apps.get(i));
                }
                JsonObject data = appList(page, apps.size());
                data.addProperty("new_app_count", fresh);
                return data;
            }
        });
        backend.route("app", "search", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                JsonObject user = Routes.session(backend, request);
                String name = request.get("name").toLowerCase();
                boolean cards = "card".equals(request.get("type"));
                JsonArray found = new JsonArray();
                for (JsonElement element : backend.array(listOf(request.get("list_type")))) {
                    JsonObject app = element.getAsJsonObject();
                    if (app.get("app_name").getAsString().toLowerCase().contains(name)
                            && (!cards || offersCard(backend, app))) {
                        found.add(view(backend, user, app));
                    }
                }
                return appList(found, found.size());
            }
        });
        backend.route("app", "detail", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                // a switched-off app is still described, with its status, for the app to say so;
                // once the user has seen it, it is no longer new to them
                JsonObject user = Routes.session(backend, request);
                JsonObject app = app(backend, request.require("app_id"));
                JsonArray seen = userList(backend, "seen", user);
                if (!seen.contains(app.get("app_id"))) {
                    seen.add(app.get("app_id"));
                }
                return view(backend, user, app);
            }
        });
        backend.route("app", "setAppPV", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                Routes.session(backend, request);
                JsonObject app = usable(backend, request.require("app_id"));
                JsonObject stats = stats(backend, app);
                stats.addProperty("popularity", stats.get("popularity").getAsLong() + 1);
                JsonObject data = new JsonObject();
                data.addProperty("is_alert", 0);
                data.addProperty("notice", "");
                return data;
            }
        });
        backend.route("app", "setFollowApp", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                JsonObject user = Routes.session(backend, request);
                JsonObject app = usable(backend, request.require("app_id"));
                JsonArray follows = userList(backend, "follows", user);
                follows.remove(app.get("app_id"));
                if ("1".equals(request.get("type"))) {
                    follows.add(app.get("app_id"));
                }
                return new JsonObject();
            }
        });
        backend.route("app", "cancelRecommendApp", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                JsonObject user = Routes.session(backend, request);
                JsonArray cancelled = userList(backend, "recommend_cancelled", user);
                JsonElement id = app(backend, request.require("app_id")).get("app_id");
                if (!cancelled.contains(id)) {
                    cancelled.add(id);
                }
                return new JsonObject();
            }
        });
        backend.route("app", "reCancelRecommendApp", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                JsonObject user = Routes.session(backend, request);
                userList(backend, "recommend_cancelled", user).remove(app(backend, request.require("app_id")).get("app_id"));
                return new JsonObject();
            }
        });

        // my apps: collect, uncollect, and the saved order (old screen: sortApp; new: addMain)
        backend.route("collection", "add", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                JsonArray collection = Routes.session(backend, request).getAsJsonArray("collection");
                JsonElement id = usable(backend, request.require("app_id")).get("app_id");
                if (!collection.contains(id)) {
                    collection.add(id);
                }
                return new JsonObject();
            }
        });
        backend.route("collection", "remove", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                JsonObject user = Routes.session(backend, request);
                JsonElement id = app(backend, request.require("app_id")).get("app_id");
                user.getAsJsonArray("collection").remove(id);
                JsonArray main = backend.state.getAsJsonObject("main").getAsJsonArray(user.get("user_id").getAsString());
                if (main != null) {
                    main.remove(id);
                }
                return new JsonObject();
            }
        });
        backend.route("app", "sortApp", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                // my apps in the order sent, without those removed ("del")
                JsonObject user = Routes.session(backend, request);
                JsonArray removed = removed(request.get("del"));
                JsonArray order = sorted(request.require("data"));
                for (JsonElement id : user.getAsJsonArray("collection")) {
                    if (!order.contains(id)) {
                        order.add(id);
                    }
                }
                for (JsonElement id : removed) {
                    order.remove(id);
                }
                user.add("collection", order);
                return new JsonObject();
            }
        });
        backend.route("collection", "addMain", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                // the home block: the apps sent, in their order; those taken out ("del") stay
                // among my apps
                JsonObject user = Routes.session(backend, request);
                JsonArray main = userList(backend, "main", user);
                JsonArray order = sorted(request.require("data"));
                for (JsonElement id : removed(request.get("del"))) {
                    order.remove(id);
                }
                for (JsonElement id : order) {
                    if (!user.getAsJsonArray("collection").contains(id)) {
                        throw new BackendServer.Failure(2, "请先收藏该应用");
                    }
                }
                while (main.size() > 0) {
                    main.remove(0);
                }
                main.addAll(order);
                return new JsonObject();
            }
        });

        // home cards: the user's cards, the cards still to add, add, remove and order
        backend.route("app", "uncollectCard", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                JsonObject user = Routes.session(backend, request);
                JsonArray cards = new JsonArray();
                for (JsonElement element : backend.array("apps")) {
                    JsonObject app = element.getAsJsonObject();
                    if (offersCard(backend, app) && !user.getAsJsonArray("cards").contains(app.get("app_id"))) {
                        cards.add(view(backend, user, app));
                    }
                }
                JsonObject data = new JsonObject();
                data.add("list_data", cards);
                data.addProperty("total", cards.size());
                return data;
            }
        });
        backend.route("app", "addCard", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                JsonArray cards = Routes.session(backend, request).getAsJsonArray("cards");
                JsonObject app = usable(backend, request.require("app_id"));
                if (!offersCard(backend, app)) {
                    throw new BackendServer.Failure(2, "该应用没有卡片");
                }
                if (!cards.contains(app.get("app_id"))) {
                    cards.add(app.get("app_id"));
                }
                return new JsonObject();
            }
        });
        backend.route("app", "delCard", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                Routes.session(backend, request).getAsJsonArray("cards").remove(app(backend, request.require("app_id")).get("app_id"));
                return new JsonObject();
            }
        });
        backend.route("app", "sortCard", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                JsonObject user = Routes.session(backend, request);
                JsonArray order = sorted(request.require("data"));
                for (JsonElement id : user.getAsJsonArray("cards")) {
                    if (!order.contains(id)) {
                        order.add(id);
                    }
                }
                user.add("cards", order);
                return new JsonObject();
            }
        });

        backend.page("/card/", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                // the card of the app the path names, for the user whose verify code it carries
                JsonObject user = signedOn(backend, request);
                JsonObject card = backend.state.getAsJsonObject("card_data")
                        .getAsJsonObject(request.path.substring("/card/".length()));
                if (card == null) {
                    throw new BackendServer.Failure(2, "该应用没有卡片");
                }
                return cardPage(backend, user, card, request.get("tab"), request.get("span"));
            }
        });

        backend.page("/sso/", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                // the pages of the web apps signed on through the school (websso): the one whose
                // url this is, for the user whose verify code it carries
                JsonObject user = signedOn(backend, request);
                for (java.util.Map.Entry<String, JsonElement> stats : backend.state.getAsJsonObject("app_stats").entrySet()) {
                    JsonElement url = stats.getValue().getAsJsonObject().get("url");
                    if (url != null && url.getAsString().equals(request.path)) {
                        return BackendServer.html(app(backend, stats.getKey()).get("app_name").getAsString(),
                                user.get("name").getAsString());
                    }
                }
                throw new BackendServer.Failure(2, "页面不存在");
            }
        });

        // comments: the list with the rating spread, and one comment per user and app
        backend.route("comment", "list", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                JsonObject user = Routes.session(backend, request);
                JsonArray comments = comments(backend, app(backend, request.require("app_id")));
                int offset = request.get("offset").isEmpty() ? 0 : Integer.parseInt(request.get("offset"));
                int limit = request.get("limit").isEmpty() ? comments.size() : Integer.parseInt(request.get("limit"));
                JsonArray page = new JsonArray();
                JsonObject spread = new JsonObject();
                for (int score = 1; score <= 5; score++) {
                    spread.addProperty(String.valueOf(score), 0);
                }
                int iscomment = 0;
                for (int i = comments.size() - 1; i >= 0; i--) {
                    JsonObject comment = comments.get(i).getAsJsonObject();
                    String score = comment.get("score").getAsString();
                    spread.addProperty(score, spread.get(score).getAsInt() + 1);
                    if (comment.get("user_id").getAsString().equals(user.get("user_id").getAsString())) {
                        iscomment = 1;
                    }
                    int position = comments.size() - 1 - i;
                    if (position >= offset && position < offset + limit) {
                        JsonObject shown = comment.deepCopy();
                        JsonObject author = backend.find("users", "user_id", comment.get("user_id").getAsString());
                        shown.addProperty("jid", author.get("jid").getAsString());
                        shown.add("user_info", Routes.publicUser(author));
                        page.add(shown);
                    }
                }
                JsonObject statistics = new JsonObject();
                statistics.addProperty("average", average(comments));
                statistics.add("score", spread);
                JsonObject data = new JsonObject();
                data.add("list_data", page);
                data.addProperty("total", comments.size());
                data.add("statistics", statistics);
                data.addProperty("iscomment", iscomment);
                return data;
            }
        });
        backend.route("comment", "add", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                JsonObject user = Routes.session(backend, request);
                JsonArray comments = comments(backend, usable(backend, request.require("app_id")));
                for (JsonElement element : comments) {
                    if (element.getAsJsonObject().get("user_id").equals(user.get("user_id"))) {
                        throw new BackendServer.Failure(60028, "您已评论过此应用");
                    }
                }
                int score = Integer.parseInt(request.require("score"));
                if (score < 1 || score > 5) {
                    throw new BackendServer.Failure(2, "请评分");
                }
                JsonObject comment = new JsonObject();
                comment.add("user_id", user.get("user_id"));
                comment.addProperty("score", score);
                comment.addProperty("comment", request.get("comment"));
                comment.addProperty("reply_info", "");
                comment.addProperty("add_time", String.valueOf(System.currentTimeMillis() / 1000));
                comments.add(comment);
                return new JsonPrimitive("ok");
            }
        });
    }

    /**
     * A card as its app serves it: the tab asked for (the first if none) with its template and
     * rows, the tab names when there are several, and the badge and action of the card. A calendar
     * tab's rows are the days of the span asked for (yyyyMMdd-yyyyMMdd, else this week from
     * Sunday) with the events of its weekly timetable; an apps tab lists the user's apps.
     */
    private static JsonObject cardPage(BackendServer backend, JsonObject user, JsonObject card, String tab,
                                       String span) throws BackendServer.Failure {
        JsonArray tabs = card.getAsJsonArray("tabs");
        int index = tab.isEmpty() ? 0 : Integer.parseInt(tab);
        if (index < 0 || index >= tabs.size()) {
            throw new BackendServer.Failure(2, "没有这个页签");
        }
        JsonObject page = tabs.get(index).getAsJsonObject();
        JsonObject reply = new JsonObject();
        JsonObject meta = new JsonObject();
        meta.add("template", page.get("template"));
        reply.add("meta", meta);
        reply.add("global", card.get("global"));
        if (tabs.size() > 1) {
            JsonArray names = new JsonArray();
            for (JsonElement each : tabs) {
                JsonObject name = new JsonObject();
                name.add("name", each.getAsJsonObject().get("name"));
                names.add(name);
            }
            JsonObject strip = new JsonObject();
            strip.add("data", names);
            reply.add("tabs", strip);
        }
        if (page.has("timetable")) {
            reply.add("data", days(page.getAsJsonObject("timetable"), span));
        } else if (page.has("collected_apps")) {
            JsonArray apps = new JsonArray();
            for (JsonElement id : user.getAsJsonArray("collection")) {
                JsonObject app = view(backend, user, backend.find("apps", "app_id", id.getAsString()));
                JsonObject item = new JsonObject();
                item.add("icon", app.get("icon"));
                item.add("name", app.get("app_name"));
                item.add("url", app.get("url"));
                apps.add(item);
            }
            reply.add("data", apps);
        } else {
            reply.add("data", page.get("data"));
        }
        return reply;
    }

    /** One calendar row per day of the span: the day (seconds, local midnight) and its events. */
    private static JsonArray days(JsonObject timetable, String span) {
        java.time.LocalDate from;
        java.time.LocalDate to;
        java.time.format.DateTimeFormatter format = java.time.format.DateTimeFormatter.BASIC_ISO_DATE;
        if (span.contains("-")) {
            from = java.time.LocalDate.parse(span.substring(0, span.indexOf('-')), format);
            to = java.time.LocalDate.parse(span.substring(span.indexOf('-') + 1), format);
        } else {
            java.time.LocalDate today = java.time.LocalDate.now();
            from = today.minusDays(today.getDayOfWeek().getValue() % 7);
            to = from.plusDays(6);
        }
        JsonArray days = new JsonArray();
        for (java.time.LocalDate day = from; !day.isAfter(to); day = day.plusDays(1)) {
            String weekday = String.valueOf(day.getDayOfWeek().getValue());
            JsonObject row = new JsonObject();
            row.addProperty("day", day.atStartOfDay(java.time.ZoneId.systemDefault()).toEpochSecond());
            row.add("events", timetable.has(weekday) ? timetable.get(weekday) : new JsonArray());
            days.add(row);
        }
        return days;
    }

    /** The user whose verify code a page's request carries. */
    private static JsonObject signedOn(BackendServer backend, BackendServer.Request request) throws BackendServer.Failure {
        JsonObject user = backend.find("users", "verify", request.require("verify"));
        if (user == null) {
            throw new BackendServer.Failure(10001, "账号已在其他设备登录");
        }
        return user;
    }

    /** The apps of a list type: the subscription accounts, or the school's apps. */
    private static String listOf(String listType) {
        return "subscription".equals(listType) ? "subscription_apps" : "apps";
    }

    static JsonObject app(BackendServer backend, String appId) throws BackendServer.Failure {
        JsonObject app = backend.find("apps", "app_id", appId);
        if (app == null) {
            app = backend.find("subscription_apps", "app_id", appId);
        }
        if (app == null) {
            throw new BackendServer.Failure(2, "应用不存在");
        }
        return app;
    }

    /** The app, if it is switched on. */
    private static JsonObject usable(BackendServer backend, String appId) throws BackendServer.Failure {
        JsonObject app = app(backend, appId);
        if (!"opening".equals(app.get("status").getAsString())) {
            throw new BackendServer.Failure(APP_DISABLED, "该应用已停用");
        }
        return app;
    }

    private static JsonObject stats(BackendServer backend, JsonObject app) {
        return backend.state.getAsJsonObject("app_stats").getAsJsonObject(app.get("app_id").getAsString());
    }

    private static boolean offersCard(BackendServer backend, JsonObject app) {
        return backend.state.getAsJsonObject("card_data").has(app.get("app_id").getAsString());
    }

    /** The user's entry in one of the per-user lists of home-data.json, made when first needed. */
    private static JsonArray userList(BackendServer backend, String name, JsonObject user) {
        JsonObject lists = backend.state.getAsJsonObject(name);
        String userId = user.get("user_id").getAsString();
        if (!lists.has(userId)) {
            lists.add(userId, new JsonArray());
        }
        return lists.getAsJsonArray(userId);
    }

    private static JsonArray comments(BackendServer backend, JsonObject app) {
        JsonObject all = backend.state.getAsJsonObject("comments");
        String appId = app.get("app_id").getAsString();
        if (!all.has(appId)) {
            all.add(appId, new JsonArray());
        }
        return all.getAsJsonArray(appId);
    }

    private static double average(JsonArray comments) {
        double sum = 0;
        for (JsonElement comment : comments) {
            sum += comment.getAsJsonObject().get("score").getAsInt();
        }
        return comments.size() == 0 ? 0 : Math.round(sum / comments.size() * 10) / 10.0;
    }

    /**
     * The app as this user sees it: its numbers, and whether it is collected, followed, a card, and
     * new to the user (its detail not yet opened).
     */
    static JsonObject view(BackendServer backend, JsonObject user, JsonObject app) {
        JsonObject copy = app.deepCopy();
        JsonObject stats = stats(backend, app);
        JsonObject developer = new JsonObject();
        developer.add("name", stats.get("developer"));
        JsonObject score = new JsonObject();
        score.addProperty("average", average(comments(backend, app)));
        copy.add("developer", developer);
        copy.add("score", score);
        copy.addProperty("popularity", stats.get("popularity").getAsString());
        copy.add("cs_mtime", stats.get("cs_mtime"));
        if (stats.has("url")) {
            // a web app signed on through the school (websso): its page is on this server
            copy.add("type", stats.get("type"));
            copy.addProperty("url", backend.url() + stats.get("url").getAsString());
        }
        copy.addProperty("iscollection", user.getAsJsonArray("collection").contains(app.get("app_id")) ? 1 : 0);
        copy.addProperty("issubscription", userList(backend, "follows", user).contains(app.get("app_id")) ? 1 : 0);
        copy.addProperty("is_add_card", user.getAsJsonArray("cards").contains(app.get("app_id")) ? 1 : 0);
        copy.addProperty("is_new", userList(backend, "seen", user).contains(app.get("app_id")) ? 0 : 1);
        if (offersCard(backend, app)) {
            copy.addProperty("card_url", backend.url() + "/card/" + app.get("app_id").getAsString());
        }
        return copy;
    }

    private static JsonObject appList(JsonArray apps, int total) {
        JsonObject data = new JsonObject();
        data.add("list_data", apps);
        data.addProperty("total", total);
        data.addProperty("count", apps.size());
        return data;
    }

    /** The app ids of a [{"app_id": [ids]}] list. */
    private static JsonArray removed(String del) {
        JsonArray ids = new JsonArray();
        if (!del.isEmpty()) {
            for (JsonElement element : JsonParser.parseString(del).getAsJsonArray()) {
                ids.addAll(element.getAsJsonObject().getAsJsonArray("app_id"));
            }
        }
        return ids;
    }

    /** The app ids of a [{app_id, sort}] list, the largest sort first. */
    private static JsonArray sorted(String data) {
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement element : JsonParser.parseString(data).getAsJsonArray()) {
            items.add(element.getAsJsonObject());
        }
        Collections.sort(items, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Integer.compare(b.get("sort").getAsInt(), a.get("sort").getAsInt());
            }
        });
        JsonArray ids = new JsonArray();
        for (JsonObject item : items) {
            ids.add(item.get("app_id"));
        }
        return ids;
    }
}
