// Part of the backend stand-in: a small server written for this project in place of the school backend.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Random;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * The routes of the backend stand-in, in the app's own "m=<module>&a=<action>" form.
 */
final class Routes {
    /** Wrong passwords in a row after which a login needs the image code. */
    static final int FAILURES_BEFORE_CAPTCHA = 3;
    private static final Random random = new Random();

    private Routes() {
    }

    static void register(final BackendServer backend) {
        HomeRoutes.register(backend);
        NoticeRoutes.register(backend);
        PublishRoutes.register(backend);
        ContactRoutes.register(backend);
        ChatRoutes.register(backend);
        CalendarRoutes.register(backend);
        GiftRoutes.register(backend);
        ProfileRoutes.register(backend);
        BrowserRoutes.register(backend);
        QrRoutes.register(backend);
        SettingRoutes.register(backend);

        // bootstrap: the system config names the server, which then lists the schools and
        // serves each school's cloud config
        backend.route("confInfo", "standin", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) {
                return new JsonPrimitive(backend.url());
            }
        });
        backend.route("confInfo", "getSchoolList", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) {
                JsonArray items = new JsonArray();
                for (JsonElement element : backend.array("schools")) {
                    JsonObject school = element.getAsJsonObject().deepCopy();
                    school.remove("config");
                    items.add(school);
                }
                JsonObject data = new JsonObject();
                data.add("items", items);
                return data;
            }
        });
        backend.route("confInfo", "getSchoolInfo", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                JsonObject school = backend.find("schools", "domain", request.require("domain"));
                if (school == null) {
                    throw new BackendServer.Failure(2, "学校不存在");
                }
                JsonArray items = new JsonArray();
                items.add(cloudConfig(backend, school));
                JsonObject data = new JsonObject();
                data.add("items", items);
                return data;
            }
        });

        // login: the password, and after FAILURES_BEFORE_CAPTCHA wrong ones also the image code
        backend.route("user", "login", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                JsonObject user = account(backend, request);
                int failures = user.has("failures") ? user.get("failures").getAsInt() : 0;
                if (failures >= FAILURES_BEFORE_CAPTCHA && (!user.has("captcha")
                        || !request.get("verfiy_image_code").equalsIgnoreCase(user.get("captcha").getAsString()))) {
                    JsonObject data = new JsonObject();
                    data.addProperty("image", newCaptcha(user));
                    throw new BackendServer.Failure(60061, "请输入验证码", data);
                }
                if (!user.get("password").getAsString().equals(request.require("password"))) {
                    user.addProperty("failures", failures + 1);
                    user.remove("captcha");
                    throw new BackendServer.Failure(60025, "用户名或密码错误");
                }
                user.addProperty("failures", 0);
                user.remove("captcha");
                user.addProperty("verify", UUID.randomUUID().toString().replace("-", ""));
                user.addProperty("skey", UUID.randomUUID().toString().replace("-", ""));
                user.addProperty("login_time", System.currentTimeMillis());
                JsonObject data = new JsonObject();
                data.add("my_info", publicUser(user));
                return data;
            }
        });
        registerSession(backend);
        backend.route("user", "checkVerifyImageCode", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                JsonObject user = account(backend, request);
                JsonObject data = new JsonObject();
                data.addProperty("image", newCaptcha(user));
                return data;
            }
        });
    }

    /** The routes of a logged-in user: profile, authority, update, push id, home page. */
    private static void registerSession(final BackendServer backend) {
        backend.route("orginfo", "getUserInfo", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                JsonObject user = session(backend, request);
                String other = request.get("otheraid");
                if (!other.isEmpty() && !other.equals(user.get("user_id").getAsString())) {
                    user = backend.find("users", "user_id", other);
                    if (user == null) {
                        user = backend.find("users", "jid", other);
                    }
                    if (user == null && backend.state.has("people")) {
                        user = backend.find("people", "user_id", other);
                        if (user == null) {
                            user = backend.find("people", "jid", other);
                        }
                    }
                    if (user == null) {
                        throw new BackendServer.Failure(60020, "用户不存在");
                    }
                }
                JsonObject data = new JsonObject();
                data.add("my_info", publicUser(user));
                return data;
            }
        });
        backend.route("authority", "getUsrAuthority", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                JsonObject authority = session(backend, request).getAsJsonObject("authority").deepCopy();
                // a user may publish unless the data says otherwise
                if (!authority.has("flag")) {
                    authority.addProperty("flag", 1);
                }
                return authority;
            }
        });
        backend.route("user", "userVersionOpt", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) {
                // the package is the file served at url; its md5 and size are the served file's
                JsonObject release = backend.state.getAsJsonObject("release").deepCopy();
                String file = release.remove("file").getAsString();
                byte[] apk;
                byte[] md5;
                try {
                    apk = backend.file(file);
                    md5 = MessageDigest.getInstance("MD5").digest(apk);
                } catch (IOException | NoSuchAlgorithmException e) {
                    throw new IllegalStateException(e);
                }
                release.addProperty("url", backend.url() + "/files/" + file);
                release.addProperty("md5", String.format("%032x", new BigInteger(1, md5)));
                release.addProperty("file_size", apk.length);
                return release;
            }
        });
        backend.route("user", "setClientId", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                session(backend, request).addProperty("client_id", request.get("client_id"));
                session(backend, request).addProperty("client_id_ex", request.get("client_id_ex"));
                return new JsonPrimitive(request.get("client_id"));
            }
        });
        backend.route("statistics", "setFunInfo", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                JsonObject user = session(backend, request);
                JsonArray records = user.has("fun_info") ? user.getAsJsonArray("fun_info") : new JsonArray();
                records.add(request.get("optfun"));
                user.add("fun_info", records);
                return new JsonObject();
            }
        });
        backend.route("orginfo", "getGallery", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                JsonObject school = backend.find("schools", "domain", session(backend, request).get("school").getAsString());
                JsonObject data = new JsonObject();
                data.add("carousel_gallery", school.getAsJsonArray("gallery"));
                return data;
            }
        });
        backend.route("collection", "list", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                // my apps in their saved order, the home block as last saved (until then all of
                // them), and the apps not collected as recommended; "new" counts those new to the
                // user and published after begin_time
                JsonObject user = session(backend, request);
                long since = Long.parseLong(request.require("begin_time"));
                JsonArray collected = new JsonArray();
                for (JsonElement id : user.getAsJsonArray("collection")) {
                    collected.add(HomeRoutes.view(backend, user, HomeRoutes.app(backend, id.getAsString())));
                }
                JsonArray main = collected;
                JsonArray saved = backend.state.getAsJsonObject("main").getAsJsonArray(user.get("user_id").getAsString());
                if (saved != null) {
                    main = new JsonArray();
                    for (JsonElement id : saved) {
                        if (user.getAsJsonArray("collection").contains(id)) {
                            main.add(HomeRoutes.view(backend, user, HomeRoutes.app(backend, id.getAsString())));
                        }
                    }
                }
                JsonArray recommended = new JsonArray();
                for (JsonElement element : backend.array("apps")) {
                    JsonObject app = HomeRoutes.view(backend, user, element.getAsJsonObject());
                    if (app.get("iscollection").getAsInt() == 0) {
                        recommended.add(app);
                    }
                }
                JsonObject data = new JsonObject();
                data.add("collection", appGroup(collected, main, since));
                data.add("recommend", appGroup(recommended, recommended, since));
                return data;
            }
        });
        backend.route("app", "collectCard", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                // the user's cards in their saved order
                JsonObject user = session(backend, request);
                JsonArray cards = new JsonArray();
                for (JsonElement id : user.getAsJsonArray("cards")) {
                    cards.add(HomeRoutes.view(backend, user, HomeRoutes.app(backend, id.getAsString())));
                }
                JsonObject data = new JsonObject();
                data.add("list_data", cards);
                data.addProperty("total", cards.size());
                return data;
            }
        });
        backend.route("optimization", "homePageOptimiz", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                // the sections changed since this user's last look, then the look is recorded
                JsonObject user = session(backend, request);
                long seen = user.has("home_seen") ? user.get("home_seen").getAsLong() : user.get("login_time").getAsLong();
                JsonArray changed = new JsonArray();
                for (java.util.Map.Entry<String, JsonElement> section : backend.state.getAsJsonObject("changed").entrySet()) {
                    if (section.getValue().getAsLong() > seen) {
                        changed.add(section.getKey());
                    }
                }
                user.addProperty("home_seen", System.currentTimeMillis());
                JsonObject data = new JsonObject();
                data.add("changeArr", changed);
                return data;
            }
        });
        backend.route("orginfo", "reSendMsgInfo", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                // the ids of what was sent to the user and not yet fetched
                JsonObject pending = session(backend, request).getAsJsonObject("pending");
                JsonObject data = new JsonObject();
                for (String kind : new String[]{"msg_id", "app_msg_id", "sys_msg_id", "conver_msg_id"}) {
                    data.add(kind, pending.has(kind) ? pending.get(kind) : new JsonArray());
                }
                return data;
            }
        });
    }

    /**
     * A group of apps as the favourites list sends it, with the home block's; new are the apps
     * new to the user (see HomeRoutes.view) published after the time given, in seconds.
     */
    static JsonObject appGroup(JsonArray apps, JsonArray main, long since) {
        int fresh = 0;
        for (JsonElement app : apps) {
            JsonObject shown = app.getAsJsonObject();
            if (shown.get("is_new").getAsInt() == 1 && shown.get("cs_mtime").getAsLong() > since) {
                fresh++;
            }
        }
        JsonObject group = new JsonObject();
        group.add("list_data", apps);
        group.add("main_data", main);
        group.addProperty("total", apps.size());
        group.addProperty("count", apps.size());
        group.addProperty("new_count", fresh);
        group.addProperty("new_app_count", fresh);
        return group;
    }

    /** The user a login names by school and student number. */
    static JsonObject account(BackendServer backend, BackendServer.Request request) throws BackendServer.Failure {
        for (JsonElement element : backend.array("users")) {
            JsonObject user = element.getAsJsonObject();
            if (user.get("student_number").getAsString().equals(request.require("student_number"))
                    && user.get("school").getAsString().equals(request.get("school"))) {
                return user;
            }
        }
        throw new BackendServer.Failure(60020, "账号不存在");
    }

    /** The logged-in user the request names by aid, if its verify code is the current one. */
    static JsonObject session(BackendServer backend, BackendServer.Request request) throws BackendServer.Failure {
        // the Retrofit stack sends the session id in the query under the app's unnamed key
        String aid = request.get("aid").isEmpty() ? request.query.getOrDefault("", "") : request.get("aid");
        JsonObject user = backend.find("users", "user_id", aid);
        if (user == null) {
            throw new BackendServer.Failure(10000, "请先登录");
        }
        if (!request.get("verify").equals(user.get("verify").getAsString())) {
            throw new BackendServer.Failure(10001, "账号已在其他设备登录");
        }
        return user;
    }

    /** The user as the app sees it: everything but the password and login bookkeeping. */
    static JsonObject publicUser(JsonObject user) {
        JsonObject copy = user.deepCopy();
        copy.remove("password");
        copy.remove("failures");
        copy.remove("captcha");
        copy.remove("client_id");
        copy.remove("client_id_ex");
        return copy;
    }

    /** A new four-character image code for the user, as a Base64 PNG. */
    static String newCaptcha(JsonObject user) {
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            code.append(letters.charAt(random.nextInt(letters.length())));
        }
        user.addProperty("captcha", code.toString());
        System.setProperty("java.awt.headless", "true");
        BufferedImage image = new BufferedImage(120, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 120, 48);
        g.setColor(Color.DARK_GRAY);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 28));
        g.drawString(code.toString(), 14, 34);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }

    /** The school's cloud config, with every server URL pointing back at this server. */
    static JsonObject cloudConfig(BackendServer backend, JsonObject school) {
        JsonObject config = school.getAsJsonObject("config").deepCopy();
        config.addProperty("name", school.get("name").getAsString());
        config.addProperty("domain", school.get("domain").getAsString());
        config.addProperty("pinyin", school.get("pinyin").getAsString());
        String base = backend.url();
        config.addProperty("url_main_server", base + BackendServer.PATH);
        config.addProperty("api_server", base + BackendServer.PATH);
        config.addProperty("url_upload", base + "/upload");
        config.addProperty("uploadurl_hx", base + "/upload");
        config.addProperty("uploadvideourl", base + "/upload");
        config.addProperty("url_download", base + "/files/");
        config.addProperty("app_url", base);
        config.addProperty("QRUrl", base + "/qr/");
        // the service agreement and the version notes: pages of SettingRoutes
        config.getAsJsonObject("app_cfg").addProperty("protocol_url", base + "/agreements/");
        config.getAsJsonObject("app_cfg").addProperty("version_url", base + "/versions/");
        return config;
    }
}
